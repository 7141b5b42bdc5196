package bratenia.ccma.effecthistory;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.app.base.ui.swing.layout.WrapLayout;
import bratenia.ccma.sidebar.ScrollExemptPanel;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.processor.ActionManager;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Provides a history panel used to display the effect history. The panel
 * contains a top section - the history list detailing the order of effects; accompanied
 * by buttons for the effect actions; with a bottom section dedicated to effect
 * details.
 */
public final class HistoryPanel extends JPanel implements ScrollExemptPanel
{
  // ---------- Constants ------------------------------------------------------------------------------------------- \\

  /** The branded icon for this panel. */
  private static final ImageIcon icon =
      IconLoader.loadIcon("/graphics/icons/processor/24x24/history.panel.png");

  /** The sidebar item for this panel. */
  public static final SidebarItem SIDEBAR_ITEM =
      new SidebarItem(
          ProcessorMessages.histPanelSideBarName$,
          "histpanel",
          icon,
          10);


  // ---------- Private Constant Fields ----------------------------------------------------------------------------- \\

  /** The inner history list component of the panel. */
  private final EffectList effectList;

  /** The details panel for this panel. */
  private final EffectDetailsPanel detailsPanel;

  /** The document that this panel is currently observing. */
  private final Processor session;


  // ---------- Private Fields -------------------------------------------------------------------------------------- \\

  /** A listener that observes processor state events. */
  private StateListener sessionListener = null;

  /** The listener that observes effect history changes. */
  private AcquisitionSettings.Listener peakListener = null;

  /** The observer of list selection changes. */
  private ListSelectionListener selectionListener = null;


  // ---------- Constructors ---------------------------------------------------------------------------------------- \\

  /**
   * Create a new {@link HistoryPanel}, backed by the contents of the
   * specified {@link Processor}, which is subsequently observed.
   * The panel is populated, listeners are registered and the panel is
   * made visible immediately.
   *
   * @param session
   *          the document to observe; must not null
   */
  public HistoryPanel(Processor session)
  {
    if (session == null)
    {
      // A null session is rejected with IllegalArgumentException, not the NullPointerException
      // used by the child components.
      throw new IllegalArgumentException();
    }

    // Initialize the private fields.
    this.session = session;

    this.effectList = new EffectList(session);
    // The details panel needs the list already built, because it registers on the list's
    // selection.
    this.detailsPanel = new EffectDetailsPanel(session, this.effectList);

    // Build the layout, refresh the graph and register for updates.
    this.buildLayout();
    // The list is filled before the listeners are registered, so this first fill triggers no state
    // callbacks.
    this.refreshList();
    this.registerListeners();

    // Set the visibility of the docked panel.
    this.setVisible(true);
  }


  // ---------- Public Methods -------------------------------------------------------------------------------------- \\

  public void release()
  {
    // Child components are torn down after this panel's own listeners, so their clean-up fires no
    // callbacks into this panel.
    this.unregisterListeners();
    this.detailsPanel.release();
    this.effectList.initialize();
  }


  // ---------- Private Methods ------------------------------------------------------------------------------------- \\

  /**
   * Registers document bindings to the corresponding UI components.
   * <p>
   * Can safely be invoked repeatedly without memory leak.
   */
  private void registerListeners()
  {
    // Cleanup any previous registrations.
    this.unregisterListeners();

    EffectTab processorState = this.session.getProcessorState();

    this.sessionListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState source, String property)
      {
        if ("spctrum".equals(property))
        {
          HistoryPanel.this.refreshList();
        }
        else if ("cnx_ver".equals(property))
        {
          HistoryPanel.this.refreshList();
        }
        else if ("edit_effct".equals(property))
        {
          HistoryPanel.this.refreshList();
        }
        else if ("mod_inst".equals(property))
        {
          // Update the enabled state and deselect the selection within the list.
          HistoryPanel.this.updateEnabled();
          HistoryPanel.this.effectList.clearSelection();
        }
        else if ("user_input".equals(property))
        {
          HistoryPanel.this.updateEnabled();
        }
        else if ("sel_effct".equals(property))
        {
          // The session's effect index is turned back into a list index, shifted by one when the
          // preprocessing row leads the list.
          HistoryPanel.this.effectList.setSelectedIndex(
              HistoryPanel.this.getSelectedIndex());
        }
      }
    };
    processorState.addPropertyListener(this.sessionListener, "spctrum");
    processorState.addPropertyListener(this.sessionListener, "mod_inst");
    processorState.addPropertyListener(this.sessionListener, "user_input");
    processorState.addPropertyListener(this.sessionListener, "cnx_ver");
    processorState.addPropertyListener(this.sessionListener, "sel_effct");
    processorState.addPropertyListener(this.sessionListener, "edit_effct");

    this.peakListener = new AcquisitionSettings.Listener()
    {
      @Override
      public void onSettingChanged(AcquisitionSettings source, String propertyName)
      {
        HistoryPanel.this.refreshList();
      }
    };
    processorState.getAcquisitionSettings().addListener(this.peakListener, "effhist");

    this.selectionListener = new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent event)
      {
        // Each list selection is sent back to the session as an effect index; a -1 list index
        // passes through unchanged.
        HistoryPanel.this.setSelectedIndex(
            HistoryPanel.this.effectList.getSelectedIndex());
        HistoryPanel.this.updateEnabled();
      }
    };
    this.effectList.addListSelectionListener(this.selectionListener);
  }

  /**
   * Clean up listeners registered for this panel.
   */
  private void unregisterListeners()
  {
    EffectTab processorState = this.session.getProcessorState();

    processorState.removeListener(this.sessionListener);
    // A null property name is passed to remove this listener from the effect history property.
    processorState.getAcquisitionSettings().removeListener(this.peakListener, null);
    this.effectList.removeListSelectionListener(this.selectionListener);
  }

  /**
   * Builds the panel layout, anchoring the panels.
   */
  private void buildLayout()
  {
    // Setup the layout. Use a border layout so the buttons can be
    // anchored to the bottom, while the list fills the top.
    this.setLayout(new BorderLayout());

    this.add(this.createListPanel(), BorderLayout.CENTER);
    this.add(this.createButtonPanel(), BorderLayout.SOUTH);
    // The panel stays hidden until the constructor has finished wiring it.
    this.setVisible(false);
  }

  /**
   * @return
   *          the component that describes the list including scroll bars
   */
  private JComponent createListPanel()
  {
    // Build the panel, with a border around the list.
    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JScrollPane scrollPane = new JScrollPane(this.effectList);
    scrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setMinimumSize(new Dimension(
        this.effectList.getFixedCellWidth(),
        this.effectList.getFixedCellHeight() * 2));

    listPanel.add(scrollPane, BorderLayout.CENTER);
    return listPanel;
  }

  /**
   * @return
   *          the component that describes additional buttons added to the panel
   */
  private JComponent createButtonPanel()
  {
    // Build the layout for the button panel. This contains
    // a panel at the top, for the label. Then it adds a wrapping
    // layout for the buttons, which will break them on to multiple
    // rows if need be.
    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

    bottomPanel.add(this.detailsPanel, BorderLayout.NORTH);

    // Create the effect action buttons.
    // Layout them out using a wrapping layout.
    ActionManager actions = this.session.getActionManager();
    JButton addButton = new MinWidthButton(actions.editEffectAction);
    addButton.setIcon(null);
    JButton removeButton = new MinWidthButton(actions.clearEffectAction);
    removeButton.setIcon(null);

    JPanel buttonPanel = new JPanel(new WrapLayout())
    {
      @Override
      public Dimension getPreferredSize()
      {
        // Force 10% padding on the sides.
        Dimension size = super.getPreferredSize();
        // The preferred width is cut to 90% of what the wrap layout asks for.
        return new Dimension((int) (size.width * 0.9), size.height);
      }
    };
    buttonPanel.add(addButton);
    buttonPanel.add(removeButton);
    bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

    return bottomPanel;
  }

  /**
   * Rebuilds the list panel off the contents of the current
   * effect history.
   */
  private void refreshList()
  {
    Vector<Object> elements = new Vector<Object>();

    FourierSpectrum spectrum = this.session.getProcessorState().getSpectrum();
    if (spectrum != null)
    {
      elements.addAll(spectrum.getEffectHistory().getEffects());
    }

    // Add an extra preprocessing element if the file was a phased file.
    PersistentState profile = this.session.getProcessorState().getCnxDetails();
    if (null != profile)
    {
      FileType fileType = profile.getFileType();
      if (fileType.isPhased())
      {
        // The preprocessing row goes at index 0, so every effect's list index is its history index
        // plus one.
        elements.add(0, new PreProcessingItem(fileType));
      }
    }

    // Update the entries in the list.
    this.effectList.setListData(elements);

    // Scroll to the last entry.
    int index = elements.size() - 1;
    // An empty list has index -1, so there is nothing to scroll to.
    if (index >= 0)
    {
      this.effectList.ensureIndexIsVisible(index);
    }
    this.updateEnabled();
  }

  /**
   * Updates the enabled state of the history panel, based on the current
   * state of the document.
   */
  private void updateEnabled()
  {
    EffectTab effectTab = this.session.getProcessorState();
    FourierSpectrum spectrum = effectTab.getSpectrum();

    boolean mod = effectTab.isModInstalled();
    boolean enabled = effectTab.isUserInputEnabled() && (spectrum != null);

    // Everything is disabled while a mod is installed, while user input is off, or when no
    // spectrum is loaded.
    this.effectList.setEnabled(enabled && !mod);
    this.detailsPanel.setEnabled(enabled && !mod);
    this.setEnabled(enabled && !mod);
  }

  /**
   * Converts the index of the currently edited effect in the session's
   * effect history into a list index.
   *
   * @return
   *          the primary list index
   */
  int getPrimaryIndex()
  {
    // Compute the list index of the effect.
    int index = this.session.getProcessorState().getEditedEffect();
    int offset = 0;

    ListModel model = this.effectList.getModel();
    // The shift applies only when a preprocessing row leads the list, and only for a real index;
    // -1 stays -1.
    if (index > -1 && model.getSize() > 0 && model.getElementAt(0) instanceof PreProcessingItem)
    {
      offset = 1;
    }
    return (index + offset);
  }

  /**
   * Converts the specified list index into an index of the session's
   * effect history and sets it as the selected effect.
   *
   * @param index
   *          the index being set
   */
  void setSelectedIndex(int index)
  {
    int offset = 0;

    ListModel model = this.effectList.getModel();
    // A list index of 0 on the preprocessing row maps to effect -1.
    if (index != -1 && model.getSize() > 0 && model.getElementAt(0) instanceof PreProcessingItem)
    {
      offset = 1;
    }
    this.session.getProcessorState().setSelectedEffect(index - offset);
  }

  /**
   * The back transform of {@link #setSelectedIndex(int)}.
   *
   * @return
   *          the list index of the selected effect
   */
  int getSelectedIndex()
  {
    int index = this.session.getProcessorState().getSelectedEffect();
    int offset = 0;

    ListModel model = this.effectList.getModel();
    if (index > -1 && model.getSize() > 0 && model.getElementAt(0) instanceof PreProcessingItem)
    {
      offset = 1;
    }
    return (index + offset);
  }
}
