package bratenia.ccma.effecthistory;

import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.SearchableList;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.g.commands.effect.EditEffectCommand;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements the inner component of the {@link HistoryPanel}, that being,
 * the list component that builds out a graphical representation of the
 * effect history.
 */
final class EffectList extends SearchableList
{
  // ---------- Private Constant Fields ------------------------------------------------------------------------- \\

  /** The {@link Processor} controlling the panel containing this list. */
  private final Processor session;


  // ---------- Private Fields ---------------------------------------------------------------------------------- \\

  /** The context menu for this effects list. */
  private PopupMenuBase contextMenu;

  /** The listener that observes selection changes. */
  private ListSelectionListener selectionListener;

  /** The listener that observes {@link EffectTab} changes. */
  private StateListener sessionListener;

  /** The listener that observes double clicks. */
  private MouseListener doubleClickListener;

  /** The listener that observes presses on the CNX file view. */
  private MouseListener mouseListener;

  /** The listener that observes range changes of the CNX file view. */
  private GraphViewListener documentListener;


  // ---------- Constructors ------------------------------------------------------------------------------------ \\

  /**
   * Create a new {@link EffectList} that observes the specified session.
   * Listeners are registered immediately; {@link #initialize()} removes them.
   *
   * @param session
   *          the session affected when changes are made to the list. Must not be null
   * @throws NullPointerException
   *           if {@code session} is null
   */
  EffectList(Processor session)
  {
    // The session is checked first because the context menu and all listeners read it.
    Preconditions.checkNotNull(session);
    this.session = session;

    // Instantiate the context menu.
    this.contextMenu = new PopupMenuBase()
    {
      @Override
      protected void onAfterPopulate(Component parent, Point point)
      {
        super.onAfterPopulate(parent, point);
        // The edit and remove actions are added after the base items each time the menu is
        // populated.
        this.add(EffectList.this.session.getActionManager().editEffectAction);
        this.add(EffectList.this.session.getActionManager().clearEffectAction);
      }
    };
    this.setPopupMenu(this.contextMenu);

    // Configure and register to listen to event changes.
    this.configure();
    // Configuration comes before registration so the renderer and single selection mode are in
    // place before any event arrives.
    this.registerListeners();
  }


  // ---------- Public Methods ---------------------------------------------------------------------------------- \\

  /**
   * This object and all its observers is cleaned up, and ready for garbage
   * collection. Something else's observation of this object should cease
   * once this method is invoked.
   */
  public void initialize()
  {
    // Listeners are removed first, so clearing the list data below triggers no selection handling
    // in this class.
    this.unregisterListeners();
    this.setListData(new String[0]);
    this.contextMenu.release();
    // After this call the list has no context menu, and calling initialize again would fail on the
    // null menu.
    this.contextMenu = null;
  }

  /**
   * Registers the selection, state, graph and mouse listeners.
   */
  private void registerListeners()
  {
    this.selectionListener = new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent event)
      {
        // Repainting when the selection settles updates the enabled look of the rows after the
        // selected row.
        if (!event.getValueIsAdjusting())
        {
          EffectList.this.repaint();
        }
      }
    };
    this.getSelectionModel().addListSelectionListener(this.selectionListener);

    this.mouseListener = new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent event)
      {
        // A press on the file view clears the list selection.
        EffectList.this.clearSelection();
      }
    };
    this.session.getProcessorPipeline().addMouseListener(this.mouseListener);

    this.sessionListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState source, String property)
      {
        EffectList.this.clearSelection();
      }
    };
    EffectTab processorDocument = this.session.getProcessorState();
    // Switching or showing either sidebar, or installing a mod, clears the selection.
    processorDocument.addPropertyListener(this.sessionListener, "right_sidebar_item");
    processorDocument.addPropertyListener(this.sessionListener, "left_sidebar_item");
    processorDocument.addPropertyListener(this.sessionListener, "show_left_sidebar");
    processorDocument.addPropertyListener(this.sessionListener, "show_right_sidebar");
    processorDocument.addPropertyListener(this.sessionListener, "mod_inst");

    this.documentListener = new EmptyGraphListener()
    {
      @Override
      public void onRangeChanged(ViewBox range)
      {
        // Range changes that come from zooming keep the selection; other range changes clear it.
        if (!EffectList.this.session.getProcessorPipeline().getZoomController().isAnimating())
        {
          EffectList.this.clearSelection();
        }
      }
    };
    this.session.getProcessorPipeline().addListener(this.documentListener);

    this.doubleClickListener = new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent event)
      {
        // First select the element, then invoke the edit effect action.
        if (2 == event.getClickCount())
        {
          // The double-clicked row is selected before the edit action runs, so the action works on
          // that row.
          int mouseClick = EffectList.this.locationToIndex(event.getPoint());
          EffectList.this.getSelectionModel().setSelectionInterval(mouseClick, mouseClick);

          // The edit action runs only when the command reports it is supported for this session.
          if (EditEffectCommand.isSupported(EffectList.this.session))
          {
            EffectList.this.session.getActionManager().editEffectAction.performAction();
          }
        }
      }
    };
    this.addMouseListener(this.doubleClickListener);
  }

  /**
   * Unregisters the listeners defined in {@link #registerListeners()}.
   */
  private void unregisterListeners()
  {
    this.getSelectionModel().removeListSelectionListener(this.selectionListener);
    this.session.getProcessorPipeline().removeMouseListener(this.mouseListener);
    this.session.getProcessorState().removeListener(this.sessionListener);
    this.session.getProcessorPipeline().removeListener(this.documentListener);
    this.removeMouseListener(this.doubleClickListener);
  }

  /**
   * Configures the list cell renderer, selection mode, and prototype cell value.
   */
  private void configure()
  {
    this.setCellRenderer(new EffectCellRenderer());
    // Single selection is what EffectDetailsPanel relies on when it reads only the lowest selected
    // index.
    this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Also set a prototype cell value for performance tuning (to avoid recalculation of cell size)
    this.setPrototypeCellValue(new PreProcessingItem(FileType.JCAMP));
  }
}
