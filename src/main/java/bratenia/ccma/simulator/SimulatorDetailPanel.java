package bratenia.ccma.simulator;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.overlay2.NoOpOverlayListener;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.commands.edit.EditFrequencyCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// Displays a panel containing the simulation properties--frequency, number of spin systems, number of transitions and J modifiers.

final class SimulatorDetailPanel extends JPanel
{
  /**
   * Values needed to display icons for the details panel
   */

  private static final ImageIcon splitIcon =    IconLoader.load("/graphics/icons/simulator/24x24/jsplit.png");
  private static final ImageIcon couplingIcon = IconLoader.load("/graphics/icons/simulator/24x24/jcoupling.png");
  /**
   * The height of one label line sets the icon scale, so the icons match the text height.
   */
  private static final int labelHeight = new JLabel("M").getPreferredSize().height;
  private static final ImageIcon splitIconScaled = IconLoader.scale(splitIcon, labelHeight);
  private static final ImageIcon couplingIconScaled = IconLoader.scale(couplingIcon, labelHeight);

  /**
   * Stores a reference to the Simulator object associated with the GUI.
   */

  private final SimulatorController context;
  
  /**
   * Used to refresh the panel. If true, causes the panel to recalculate the number of detected
   * transitions when new simulation results are available. If false, retains the previous transition
   * display value.
   */
  
  private boolean updateTransitions = true;
  
  /**
   * Stores a reference to the frequency field located in the panel.
   */
  
  private NumberField frequencySpinner = null;
  
  /**
   * Stores a reference to the spin system count label in the panel, which is derived from the number of
   * spin systems contained in the spin model.
   */
  
  private JLabel spinSystemCountLabel = null;
  
  /**
   * Stores a reference to the detected transitions label in the panel, which indicates the number
   * of detected transitions in the simulation results. 
   */
  
  private JLabel transitionsLabel = null;
  
  /**
   * Stores a reference to the label shown with the split icon, holding the spin model's total spin definitions.
   */
  
  private JLabel couplingsLabel = null;
  
  /**
   * Stores a reference to the label shown with the coupling icon, holding the spin model's total couplings.
   */
  
  private JLabel dimensionLabel = null;

  /**
   * Stores a reference to the status pane located at the bottom of the panel.
   */
  
  private final StatusLabel statusPane = new StatusLabel();

  /**
   * Listens for changes to simulation state. These include when user input is allowed, 
   * when the spin model is needing to be refreshed, and when the spectrum is refreshed.
   */
  
  private final StateListener simulationListener;

  /**
   * Listens for state changes to the spin system. These include when spin systems are inserted
   * in the spin system or removed, and when a spin property is changed.
   */
  
  private final SpinModelListener spinModelListener;

  /**
   * Listens for the presence of editings for numerical entry fields. 
   */
  
  private final EditListener frequencyFieldListener;

  /**
   * Listens for changes in the focus, such as when the the focus is lost. 
   */
  
  private final FocusListener focusListener;

  /**
   * Listens for changes in state, such as invalidation that might occur.
   */
  
  private final CacheListener parameterListener;

  /**
   * Listens for changes of the overlay manager contents.
   */
  
  private final OverlayListener fileListener;

  /**
   * The class constructor. Creates a new simulator detail panel for a particular simulator.
   * Builds the layout, fills in the fields, creates the listeners and registers them.
   * 
   * @param simulator - The SimulatorController object whose details are shown.
   * @throws IllegalArgumentException if the simulator is null
   */
  
  public SimulatorDetailPanel(SimulatorController simulator)
  {
    // Validation happens before any field that depends on context is built.
    if (simulator == null)
      throw new IllegalArgumentException();
    context = simulator;

    buildLayout();
    // The fields are filled before the listeners exist, so this first refresh triggers no listener
    // callbacks.
    refreshFields();

    simulationListener = new SimulationListener();
    spinModelListener = new SpinSystemListener();
    frequencyFieldListener = new FrequencyFieldListener();
    focusListener = new FocusRefresher();
    parameterListener = new ParameterListener();
    fileListener = new FileListener();

    // addListeners first calls removeListeners; at this point none are registered, so that removal
    // does nothing.
    addListeners();
  }

  /**
   * This class method sets the layout of the simulator detail panel. 
   */

  private void buildLayout()
  {
    setLayout(new BorderLayout());  // Create a panel for the user input fields.

    JPanel panel = new JPanel(new GridBagLayout());
    frequencySpinner = new NumberField(ParameterRanges.phSpinnerRange);
    frequencySpinner.setColumns(7);
    Dimension size = frequencySpinner.getPreferredSize();
    // Pinning the minimum size to the preferred size stops GridBagLayout from collapsing the
    // 7-column field when space is short.
    frequencySpinner.setMinimumSize(size);
    frequencySpinner.setPreferredSize(size);
    spinSystemCountLabel = new JLabel("");
    transitionsLabel = new JLabel("");
    couplingsLabel = new JLabel("", splitIconScaled, JLabel.LEFT);
    dimensionLabel = new JLabel("", couplingIconScaled, JLabel.LEFT);

    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.anchor = GridBagConstraints.EAST;
    labelConstraints.insets = new Insets(0, 5, 5, 5);

    GridBagConstraints valueConstraints = new GridBagConstraints();
    valueConstraints.gridwidth = GridBagConstraints.REMAINDER;
    valueConstraints.anchor = GridBagConstraints.WEST;
    valueConstraints.insets = new Insets(0, 5, 5, 5);

    panel.add(new JLabel(SimulatorMessages.detailPaneFreqLabelText$), labelConstraints);
    panel.add(frequencySpinner, valueConstraints);
    panel.add(new JLabel(SimulatorMessages.detailPaneNumSpinSysLabelText$), labelConstraints);
    panel.add(spinSystemCountLabel, valueConstraints);
    panel.add(new JLabel(SimulatorMessages.detailPanelNumTransitionsLabelText$), labelConstraints);
    panel.add(transitionsLabel, valueConstraints);
    
    panel.add(new JLabel(SimulatorMessages.detailPanelNumJModifiersLabelText$), labelConstraints);
    GridBagConstraints temp = new GridBagConstraints();
    temp.anchor = GridBagConstraints.WEST;
    temp.insets = new Insets(0, 0, 5, 5);
    
    // The coupling-icon label comes before the split-icon label on the same row; only the split
    // label ends the row.
    panel.add(dimensionLabel, temp);
    panel.add(couplingsLabel, valueConstraints);

    JPanel statusPanel = new JPanel(new BorderLayout());  // Create the status panel and add it to the form.
    statusPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
    statusPanel.add(statusPane, BorderLayout.WEST);

    JLabel titleLabel = new JLabel(SimulatorMessages.detailPaneTitleLabelText$);  // Create the panel label.
    Font font = titleLabel.getFont();
    font = font.deriveFont(Font.BOLD);
    titleLabel.setFont(font);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

    add(titleLabel, BorderLayout.NORTH);  // Add the panel items to the form.
    add(panel, BorderLayout.CENTER);
    add(statusPanel, BorderLayout.SOUTH);
  }

  /**
   * Listens for changes in simulation state. Also adds the parameter listener as well as the spin model listener. 
   * Adds the frequency field listener, focus listener, and file listener to their appropriate items. 
   */

  private void addListeners()
  {
    // Removing first keeps each listener registered only once if this is called again.
    removeListeners();

    Simulator simulator = context.getSimulationModel();
    simulator.addPropertyListener(simulationListener, "user_input");  // Listen for user input changes
    simulator.addPropertyListener(simulationListener, "sim");
    simulator.addPropertyListener(simulationListener, "spctrum");
    // mag_frq is registered, but SimulationListener has no branch for it, so frequency changes do
    // not refresh the fields through this listener.
    simulator.addPropertyListener(simulationListener, "mag_frq");

    simulator.getSpinTracker().addListener(parameterListener);  // Listen for changes to the parameters
    simulator.getListener().addListener(spinModelListener);  // Listen for changes to the spin model

    frequencySpinner.addEditListener(frequencyFieldListener);  // Listen for changes to the frequency field
    frequencySpinner.addFocusListener(focusListener);

    simulator.getStack().addListener(fileListener);  // Listen for changes to the files
  }

  /**
   * Removes the simulation listener, parameter listener, spin model listener, frequency field listener, focusListener, and fileListener. 
   * These items are taken from their respective fields in the class.
   */
  
  private void removeListeners()
  {
    Simulator simulator = context.getSimulationModel();
    simulator.removeListener(simulationListener);
    simulator.getSpinTracker().removeListener(parameterListener); 
    simulator.getListener().removeListener(spinModelListener);  
    frequencySpinner.removeEditListener(frequencyFieldListener);
    frequencySpinner.removeFocusListener(focusListener);
    simulator.getStack().removeListener(fileListener);
  }

  /**
   * This method calls removeListeners to remove all the listeners of a simulator detail panel.
   */
  
  public void release()
  {
    removeListeners();
  }

  /**
   * Refreshes the values shown in the panel, including the frequency, the spin system count, the transitions
   * and the J modifier counts, as well as their editability and enablement.
   */
  
  private void refreshFields()
  {
    // Allow an empty frequency while there is no spin model or spectrum
    
    Simulator simulator = context.getSimulationModel();
    ValidatedSpinModel spinSystem = simulator.getSpinSystem();
    ResultCache parameters = simulator.getSpinTracker();
    FourierSpectrum spectrum = simulator.getSpectrum();
    // If either the spin model or the spectrum is missing, the panel shows empty values and the
    // frequency field accepts an empty value.
    boolean isNull = (spinSystem == null) || (spectrum == null);

    frequencySpinner.setNullAllowed(isNull);

    // Load new values
    // First change the preferred sizes of the various labels so that they do not change size when the text is reset.
    // Then clear the preferred sizes and set the text again if necessary.
    
    if (isNull)
    {
      frequencySpinner.setNumberValue((Number) null);
      // Fixing each label at its current size before clearing the text keeps the layout from
      // shrinking while the labels are empty.
      spinSystemCountLabel.setPreferredSize(spinSystemCountLabel.getPreferredSize());
      transitionsLabel.setPreferredSize(transitionsLabel.getPreferredSize());
      dimensionLabel.setPreferredSize(dimensionLabel.getPreferredSize());
      couplingsLabel.setPreferredSize(couplingsLabel.getPreferredSize());
      spinSystemCountLabel.setText("");
      transitionsLabel.setText("");
      dimensionLabel.setText("");
      couplingsLabel.setText("");
    }
    else
    {
      // Clearing the fixed sizes lets the labels size to their new text again.
      spinSystemCountLabel.setPreferredSize(null);
      transitionsLabel.setPreferredSize(null);
      dimensionLabel.setPreferredSize(null);
      couplingsLabel.setPreferredSize(null);
      frequencySpinner.setNumberValue(simulator.getMagFrequency());
      spinSystemCountLabel.setText(Integer.toString(spinSystem.getSpinSystemCount()));

      // updateTransitions stays true until the first cache invalidation; after that, only
      // ParameterListener sets it, and only for the duration of its own refresh.
      if (updateTransitions) // Only update the number of transitions if there is new data.
      {
        int total = parameters.countAll();
        int max = 0;
        int count = spinSystem.getSpinSystemCount();
        
        for (int i = 0; i < count; i++)
        {
          long cardinality = spinSystem.getCardinality(i);
          
          // Long.MAX_VALUE marks an unbounded system; such systems are left out of the maximum.
          if (cardinality != Long.MAX_VALUE)  // Spin systems with unbounded cardinality are not counted
          {
            // The assert only checks each term; the running int sum can still overflow if there
            // are many large systems.
            assert(cardinality < Integer.MAX_VALUE);
            max += cardinality;
          }
        }

        String text = SimulatorMessages.printf(SimulatorMessages.detailPanelNumTransitionsContentText$, total, max);
        transitionsLabel.setText(text);
      }
      // dimensionLabel, with the coupling icon, shows the couplings; couplingsLabel, with the
      // split icon, shows the definitions.
      dimensionLabel.setText(spinSystem.getTotalCouplings() + "");
      couplingsLabel.setText(spinSystem.getTotalSplitCount() + "");
    }

    // Set editability and enablement
    
    boolean editable = (spinSystem != null) && (spectrum != null) &&
      (simulator.getStack().size() == 0);
    frequencySpinner.setEditable(editable);
    boolean enabled = simulator.isUserInputEnabled();
    frequencySpinner.setEnabled(enabled);
    spinSystemCountLabel.setEnabled(enabled);
    transitionsLabel.setEnabled(enabled);
    dimensionLabel.setEnabled(enabled);
    couplingsLabel.setEnabled(enabled);
    updateStatus();
  }

  /**
   * Updates the status pane. If the frequency field is editable and its value is valid (or there is no spin system),
   * the status pane is cleared, the simulator is unlocked and a warning is shown if the frequency is outside the range
   * of an overlay spectrum. If the value is invalid, the field's error text is shown and the simulator is locked.
   * If the field is not editable, an informational message is shown while it has the focus.
   */
  
  private void updateStatus()
  {
    Simulator simulator = context.getSimulationModel();
    
    if (frequencySpinner.isEditable())
    {
      // Test the front end value
      
      boolean valid = frequencySpinner.computeStatus().isValid();
      // Without a spin model the value counts as valid, so an invalid entry never locks an empty
      // simulation.
      valid |= (simulator.getSpinSystem() == null);
    
      if (valid)
      {
        statusPane.clear();
        // The lock is keyed by "SSDetailPane", so this releases only the lock this panel set.
        simulator.setSaveProhibited(false, "SSDetailPane");
        
        // The frequency is checked against every overlay and the first out-of-range overlay is
        // enough; with no overlays, no warning is shown.
        if (hasInvalidFrequency())
          statusPane.setMessage(SimulatorMessages.detailPaneBadFreqWarningText$, StatusLabel.Severity.WARN);
      }
      else
      {
        String msg = frequencySpinner.getStatusText(false);
        statusPane.setMessage(msg, StatusLabel.Severity.ERR);
        simulator.setSaveProhibited(true, "SSDetailPane");
      }
    }
    else if (frequencySpinner.hasFocus())
    {
      statusPane.setMessage(SimulatorMessages.detailPaneFreqLockedWarningText$, StatusLabel.Severity.INFO);
    }
    else
    {
      statusPane.clear();
    }
  }

  /**
   * Checks the edited frequency against the spectra of the overlay manager.
   * 
   * @return true if an edited frequency exists and is not within the range of one of the overlay spectra.
   * @see PeakUtils#isWithinRange
   */
  
  private boolean hasInvalidFrequency()
  {
    OverlayManager manager = context.getSimulationModel().getStack();
    boolean isInvalid = false;
    
    Number resValue = (Number) frequencySpinner.getEditedValue();
    if (resValue != null)
    {
      double freq = resValue.doubleValue();
      
      // Iterating the manager yields overlay ids, which specOf resolves to their spectra.
      for (int i : manager)
      {
        if (!PeakUtils.isWithinRange(manager.specOf(i), freq))
        {
          isInvalid = true;
          break;
        }
      }
    }
    
    return isInvalid;
  }

  /**
   * Private class to listen for simulator state changes.
   */
  
  private class SimulationListener implements StateListener
  {
    @Override
    public void onStateChanged(ObservableState ctx, String property)
    {
      Simulator simulator = (Simulator) ctx;

      if (property.equals("user_input"))
      {
        boolean enabled = simulator.isUserInputEnabled();
        // Enables the panel itself; refreshFields then sets each field's own enablement.
        setEnabled(enabled);
        refreshFields();
      }
      else if (property.equals("sim"))
      {
        refreshFields();
      }
      else if (property.equals("spctrum"))
      {
        refreshFields();
      }
    }
  }

  /**
   * Class to listen for changes to the spin system, such as insertion or removal of spin system, and spin definition
   * and modification of proton values. Executes a refreshField when any of these are triggered.
   */
  
  private class SpinSystemListener extends SpinModelAdapter
  {
    @Override
    public void onSpinSystemInserted(int id)
    {
      refreshFields();
    }

    @Override
    public void onSpinSystemRemoved(int id)
    {
      refreshFields();
    }

    @Override
    public void onSpinDefinitionInserted(int id, int specDefID)
    {
      refreshFields();
    }

    @Override
    public void onSpinDefinitionRemoved(int id, int specDefID)
    {
      refreshFields();
    }
    
    @Override
    public void onProtonsChanged(int id, int defID)
    {
      refreshFields();
    }
  }

  /**
   * Private class to listen to the frequency spinner for changes to fields, value and the such. 
   */
  
  private class FrequencyFieldListener extends NoOpEditListener
  {
    @Override
    public void onEdit(TextChangeEvent e)
    {
      updateStatus();
    }

    @Override
    public void onValueChanged(Object control)
    {
      if (control == frequencySpinner)
      {
        Number frequency = (Number) frequencySpinner.getEditedValue();
        // The command is issued only for a real change, so repeating the same value adds no undo
        // entry.
        if (frequency != null && !frequency.equals(context.getSimulationModel().getMagFrequency()))
        {
          EditFrequencyCommand command = new EditFrequencyCommand(context, frequency.doubleValue());
          // Going through the undo stack makes the frequency change undoable.
          context.getTaskRunner().execute(command);
        }
      }
    }
  }

  /**
   * Private class to reacts to focus changes. Simply executes updateStatus after its focus has been gained or lost. 
   */
  
  private class FocusRefresher extends FocusAdapter
  {
    @Override
    public void focusGained(FocusEvent focusEvent)
    {
      updateStatus();
    }

    @Override
    public void focusLost(FocusEvent focusEvent)
    {
      updateStatus();
    }
  }

  /**
   * Listens to the spin system tracker, once it is invalidated, it refreshes the fields. Designed for both when it is
   * invalidated at a single or all points. 
   */
  
  private class ParameterListener implements CacheListener
  {
    @Override
    public void onInvalidatedAll()
    {
      // The transition count is recomputed only during this refresh; the flag is reset afterwards
      // so that other refreshes keep the old count.
      updateTransitions = true;
      refreshFields();
      updateTransitions = false;
    }

    @Override
    public void onInvalidated(int id)
    {
      updateTransitions = true;
      refreshFields();
      updateTransitions = false;
    }
  }

  /**
   * Class to listen for overlay manager changes. When an overlay is added or removed, executes updateStatus. 
   */
  
  private class FileListener extends NoOpOverlayListener
  {
    @Override
    public void onAdded(int id, String name, FourierSpectrum spectrum, Path path)
    {
      // An overlay change can make a frequency out of range, or clear that, so the status is
      // rechecked.
      updateStatus();
    }

    @Override
    public void onRemoved(int id)
    {
      updateStatus();
    }
  }
}
