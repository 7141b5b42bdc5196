package bratenia.ccma.g.f.phasing;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.AutoPhaser;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ArrowThumbSlider;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tab that provides phasing controls: a slider and a field for each of the
 * zero-order and first-order phases, tuning mode buttons that set the slider
 * ranges and step sizes, and buttons to reset the phasing or to autophase.
 * Slider and field changes are sent to the owning phasing tool.
 */
final class PhaseTab extends ModuletControls {

    // Specifies a mode for adjusting the tuning parameters of the tab (rough, fine, etc)
    private enum TuningMode {
        NORMAL(),
        FINE(),
        VERY_FINE()
    }

    // Slider units per degree
    private static final int SLIDER_TICKS_PER_LINE = 100;

    // Specifies the padding between controls on this tab
    private static final int PAD_PX = Platform.isCompactLayout() ? 0 : 5;

    // Links to owning tool
    private final PhasingTool controller;

    // ------- These fields are the controls for this tab -----------
    private final JSlider zeroOrderSlider = new PhaseSlider(-1, 1, 0); // We'll set these values later
    private final JSlider firstOrderSlider = new PhaseSlider(-1, 1, 0); // when the panel is built
    private NumberField zeroOrderField; // created in initZeroOrderSlider method
    private NumberField firstOrderField; // created in initFirstOrderSlider method
    private final JButton resetButton = new MinWidthButton(ProcessorMessages.phaseTabResetButtonText$);
    private final JButton autoButton = new MinWidthButton(ProcessorMessages.phaseTabAutoButtonText$);
    private JRadioButton normalRadio = new JRadioButton(ProcessorMessages.phaseTabNormalRadioButtonText$);
    private JRadioButton fineRadio = new JRadioButton(ProcessorMessages.phaseTabFineRadioButtonText$);
    private JRadioButton veryFineRadio = new JRadioButton(ProcessorMessages.phaseTabVeryFineRadioButtonText$);

    // Stores the most recent autophase result.
    // A null value here means autophase hasn't produced a result yet.
    private Phasing autoPhasedValue = null;

    // Determines the slider ranges and the arrow key step size
    private TuningMode tuningMode = TuningMode.NORMAL;

    // Set while the controls are updated from the target, so slider events are ignored
    private boolean updating = false;

    // Passed to the tool with each slider change. Mouse and focus events on the
    // sliders set it; each slider change clears it.
    private boolean trackChanges = true;

    // Referenced listeners, so we can remove them if necessary
    private ChangeListener sliderListener;
    private MouseListener sliderMouseListener;
    private FocusListener sliderFocusListener;
    private EditListener fieldListener;
    private ActionListener buttonListener;
    private ActionListener radioListener = new TuningModeListener();

    private final String className = getClass().getName();

    /**
     * Standard constructor.
     *
     * @param controller Link to owning tool; must be non-null
     */
    public PhaseTab(PhasingTool controller) {
        super(controller);
        if (controller == null) {
            throw new IllegalArgumentException();
        }
        this.controller = controller;
        setContent(buildPanel());
        updateFromTarget();
        addListeners();
    }

    /**
     * Removes this tab's listeners and then calls the superclass' method.
     */
    @Override
    public void release() {
        removeListeners();
        super.release();
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        updateEnabledState();
    }

    /**
     * Updates the slider ranges and the values and enabled state of the controls
     * from the tool's current target phasing. Slider change events raised while
     * this runs are ignored.
     */
    void updateFromTarget() {
        // The flag stops setValue and setMinimum/setMaximum below from raising slider events that
        // would be sent back to the tool as user changes.
        updating = true;
        boolean enabled = isEnabled();

        // Ensure zero-order phase slider set up correctly
        updateZeroOrderRange();
        updateFirstOrderRange();
        Phasing phase = (Phasing) controller.getTarget();
        double zeroOrder = phase.getZeroOrderPhase();
        zeroOrderSlider.setValue(toSliderValue(zeroOrder));
        // The field shows degrees while the target holds radians; the constant is pi/180.
        zeroOrderField.setNumberValue(zeroOrder / 0.017453292519943295);
        zeroOrderSlider.setEnabled(enabled);
        zeroOrderField.setEnabled(enabled);

        // Ensure first-order phase slider set up correctly
        double firstOrder = phase.getFirstOrderPhase();
        firstOrderSlider.setValue(toSliderValue(firstOrder));
        firstOrderField.setNumberValue(firstOrder / 0.017453292519943295);
        firstOrderSlider.setEnabled(enabled);
        firstOrderField.setEnabled(enabled);

        // Ensure buttons are set correctly
        resetButton.setEnabled(enabled && !phase.isIdentity());
        // Autophase stays enabled until the target equals the last autophase result, so it can't
        // be rerun on its own output. A null autoPhasedValue never matches.
        autoButton.setEnabled(enabled && !phase.equals(autoPhasedValue));
        normalRadio.setEnabled(enabled);
        fineRadio.setEnabled(enabled);
        veryFineRadio.setEnabled(enabled);

        // Update status line for errors
        updateStatus(false);
        updating = false;
    }

    // Updates the status line and status of apply button.
    // Shows an error message if a field holds an invalid value.
    // If changing a value, the apply button follows the phasing
    // given by the fields; otherwise it follows the current target.
    private void updateStatus(boolean changingValue) {
        // Check for failure
        Number zeroOrderValue = zeroOrderField.getNumberValue();
        Number firstOrderValue = firstOrderField.getNumberValue();
        boolean zeroOrderOK = zeroOrderValue != null;
        boolean firstOrderOK = firstOrderValue != null;
        boolean apply = isEnabled() && zeroOrderOK && firstOrderOK;

        // Only the first invalid field's message is shown, and the zero-order field is checked
        // first.
        if (!zeroOrderOK) {
            String msg = zeroOrderField.getStatusText(false);
            getMessagePanel().setMessage(msg, StatusLabel.Severity.ERR);
        } else if (!firstOrderOK) {
            String msg = firstOrderField.getStatusText(false);
            getMessagePanel().setMessage(msg, StatusLabel.Severity.ERR);
        } else {
            // If we're changing a value, check the phasing the fields would give;
            // otherwise check the current target.
            if (changingValue) {
                double zeroOrder = zeroOrderValue.doubleValue() * 0.017453292519943295;
                double firstOrder = firstOrderValue.doubleValue() * 0.017453292519943295;
                Phasing newPhase = new Phasing(zeroOrder, firstOrder);
                apply = apply && !newPhase.isIdentity();
            } else {
                Phasing p = (Phasing) controller.getTarget();
                apply = apply && !p.isIdentity();
            }
            showHelpText();
        }
        // Apply is enabled only when both fields are valid, the tab is enabled and the resulting
        // phasing is not zero.
        getOkButton().setEnabled(apply);
    }

    // Updates the range of the zero-order phasing slider to suit
    // the current value and tuning mode.
    private void updateZeroOrderRange() {
        // Get current value from target Phase
        Phasing phase = (Phasing) controller.getTarget();
        double zeroOrderPhase = phase.getZeroOrderPhase();
        int minSlider = zeroOrderSlider.getMinimum();
        int maxSlider = zeroOrderSlider.getMaximum();
        int zeroOrderSliderValue = toSliderValue(zeroOrderPhase);
        int currentTicksPerLine = (maxSlider - minSlider) / 100;

        // Make sure we have a good range on the slider. We should
        // regenerate  the slider range under the following conditions:
        // 1. The current value isn't in the range of the current slider.
        // 2. The phase is zero.
        // 3. The number of ticks per line doesn't match what we want
        //    for the current tuning mode.
        boolean resetRange;
        // A zero phase always resets the range, so a reset phasing brings the slider back to a
        // window centered on 0.
        if (phase.getZeroOrderPhase() == 0) {
            // Zero-valued phases always get a new range
            resetRange = true;
        } else if (tuningMode == PhaseTab.TuningMode.NORMAL) {
            resetRange = currentTicksPerLine != 360;
        } else if (tuningMode == PhaseTab.TuningMode.FINE) {
            resetRange = currentTicksPerLine != 180;
        } else if (tuningMode == PhaseTab.TuningMode.VERY_FINE) {
            resetRange = currentTicksPerLine != 60;
        } else {
            resetRange = false;
        }

        // The range is rebuilt when the value falls outside the current range, the phase is zero,
        // or the span no longer suits the mode. Otherwise the existing window is kept, so the
        // slider doesn't jump while it is being dragged.
        if (zeroOrderSliderValue < minSlider || zeroOrderSliderValue > maxSlider || resetRange) {
            // Set new slider range, trying to keep current zero-order phase
            // within the new range. Note that the constants for the various
            // modes are degrees, not radians.
            int center = zeroOrderSliderValue;
            int lastValue = zeroOrderSliderValue;
            int counter = 1;
            int delta = 0;
            if (tuningMode == TuningMode.NORMAL) {
                delta = 180 * SLIDER_TICKS_PER_LINE;
            } else if (tuningMode == TuningMode.FINE) {
                delta = 90 * SLIDER_TICKS_PER_LINE;
            } else if (tuningMode == TuningMode.VERY_FINE) {
                delta = 30 * SLIDER_TICKS_PER_LINE;
            } else {
                throw new IllegalStateException("Unknown phasing mode");
            }

            // Ensure min/max stay within range of ProcessorDefaults limits
            int minValue = zeroOrderSliderValue - delta;
            int maxValue = zeroOrderSliderValue + delta;
            Number minLimit = ProcessorDefaults.zeroLimits.getMin();
            // A null limit means there is no bound on that side, so the window isn't shifted
            // there.
            if (minLimit != null) {
                int min = minLimit.intValue() * SLIDER_TICKS_PER_LINE;
                // For example, with a limit of -180 degrees (-18000) and a NORMAL value of -170
                // degrees (-17000), minValue starts at -35000. It is moved up to -18000, which
                // puts the center at 0 and the maximum at 18000.
                if (minValue < min) {
                    minValue = min;
                    center = minValue + delta;
                    maxValue = minValue + 2 * delta;
                }
            }
            Number maxLimit = ProcessorDefaults.zeroLimits.getMax();
            if (maxLimit != null) {
                int max = maxLimit.intValue() * SLIDER_TICKS_PER_LINE;
                // The maximum limit is checked second, so if both limits are crossed, the window
                // ends up aligned to the maximum.
                if (maxValue > max) {
                    maxValue = max;
                    center = maxValue - delta;
                    minValue = maxValue - 2 * delta;
                }
            }

            // Update the labels for the slider
            String format = ProcessorMessages.phaseTabSliderValueLabelText$;
            JLabel midLabel = new JLabel(ProcessorMessages.printf(format, center / SLIDER_TICKS_PER_LINE));
            JLabel minLabel = new JLabel(ProcessorMessages.printf(format, minValue / SLIDER_TICKS_PER_LINE));
            JLabel maxLabel = new JLabel(ProcessorMessages.printf(format, maxValue / SLIDER_TICKS_PER_LINE));
            Dictionary<Integer, JLabel> ht = new Hashtable<>();
            ht.put(minValue, minLabel);
            ht.put(maxValue, maxLabel);
            ht.put(center, midLabel);
            zeroOrderSlider.setMinimum(minValue);
            zeroOrderSlider.setMaximum(maxValue);
            zeroOrderSlider.setLabelTable(ht);
        }
    }

    // Update the first-order phasing slider range
    private void updateFirstOrderRange() {
        // Get current value of first-order phase from target Phase
        Phasing phase = (Phasing) controller.getTarget();
        double firstOrderPhase = phase.getFirstOrderPhase();
        int minSlider = firstOrderSlider.getMinimum();
        int maxSlider = firstOrderSlider.getMaximum();
        int firstOrderSliderValue = toSliderValue(firstOrderPhase);
        int currentTicksPerLine = (maxSlider - minSlider) / 100;

        // Make sure we have a good range on the slider. We should
        // regenerate  the slider range under the following conditions:
        // 1. The current value isn't in the range of the current slider.
        // 2. The phase is zero.
        // 3. The number of ticks per line doesn't match what we want
        //    for the current tuning mode.
        boolean resetRange;
        if (phase.getFirstOrderPhase() == 0) {
            // Zero-valued phases always get a new range
            resetRange = true;
        } else if (tuningMode == PhaseTab.TuningMode.NORMAL) {
            resetRange = currentTicksPerLine != 2 * 360;
        } else if (tuningMode == PhaseTab.TuningMode.FINE) {
            resetRange = currentTicksPerLine != 360;
        } else if (tuningMode == PhaseTab.TuningMode.VERY_FINE) {
            resetRange = currentTicksPerLine != 120;
        } else {
            resetRange = false;
        }

        if (firstOrderSliderValue < minSlider || firstOrderSliderValue > maxSlider || resetRange) {
            // Set new slider range, trying to keep current phase within the new range
            int center = firstOrderSliderValue;
            int lastValue = firstOrderSliderValue;
            int counter = 1;
            int delta;
            if (tuningMode == TuningMode.NORMAL) {
                delta = 2 * 180 * SLIDER_TICKS_PER_LINE;
            } else if (tuningMode == TuningMode.FINE) {
                delta = 180 * SLIDER_TICKS_PER_LINE;
            } else if (tuningMode == TuningMode.VERY_FINE) {
                delta = 60 * SLIDER_TICKS_PER_LINE;
            } else {
                throw new IllegalStateException("Unknown phasing mode");
            }

            // Ensure min/max values are within ProcessorDefaults limits
            int minValue = firstOrderSliderValue - delta;
            int maxValue = firstOrderSliderValue + delta;
            Number minLimit = ProcessorDefaults.shiftLimits.getMin();
            if (minLimit != null) {
                int min = minLimit.intValue() * SLIDER_TICKS_PER_LINE;
                if (minValue < min) {
                    minValue = min;
                    center = minValue + delta;
                    maxValue = minValue + 2 * delta;
                }
            }
            Number maxLimit = ProcessorDefaults.shiftLimits.getMax();
            if (maxLimit != null) {
                int max = maxLimit.intValue() * SLIDER_TICKS_PER_LINE;
                if (maxValue > max) {
                    maxValue = max;
                    center = maxValue - delta;
                    minValue = maxValue - 2 * delta;
                }
            }

            // Update the slider labels
            String format = ProcessorMessages.phaseTabSliderValueLabelText$;
            JLabel midLabel = new JLabel(ProcessorMessages.printf(format, center / SLIDER_TICKS_PER_LINE));
            JLabel minLabel = new JLabel(ProcessorMessages.printf(format, minValue / SLIDER_TICKS_PER_LINE));
            JLabel maxLabel = new JLabel(ProcessorMessages.printf(format, maxValue / SLIDER_TICKS_PER_LINE));
            Dictionary<Integer, JLabel> ht = new Hashtable<>();
            ht.put(minValue, minLabel);
            ht.put(maxValue, maxLabel);
            ht.put(center, midLabel);
            firstOrderSlider.setMinimum(minValue);
            firstOrderSlider.setMaximum(maxValue);
            firstOrderSlider.setLabelTable(ht);
        }
    }

    // Updates the enabled state of each control on this tab
    private void updateEnabledState() {
        boolean enabled = isEnabled();
        zeroOrderSlider.setEnabled(enabled);
        firstOrderSlider.setEnabled(enabled);
        zeroOrderField.setEnabled(enabled);
        firstOrderField.setEnabled(enabled);
        Phasing phase = (Phasing) controller.getTarget();
        resetButton.setEnabled(enabled && !phase.isIdentity());
        autoButton.setEnabled(enabled && !phase.equals(autoPhasedValue));
        getOkButton().setEnabled(enabled && !phase.isIdentity());
        normalRadio.setEnabled(enabled);
        fineRadio.setEnabled(enabled);
        veryFineRadio.setEnabled(enabled);
    }

    // Adds standard listeners
    private void addListeners() {

        // Setup listener for both sliders
        sliderListener = new SliderChangeListener();
        zeroOrderSlider.addChangeListener(sliderListener);
        firstOrderSlider.addChangeListener(sliderListener);

        // Setup listener for slider mouse actions; pressing or releasing
        // the mouse sets the track flag again
        sliderMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                trackChanges = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                trackChanges = true;
            }
        };
        zeroOrderSlider.addMouseListener(sliderMouseListener);
        firstOrderSlider.addMouseListener(sliderMouseListener);

        // Setup similar listener for focus on sliders
        sliderFocusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                trackChanges = true;
            }

            @Override
            public void focusLost(FocusEvent e) {
                trackChanges = true;
            }
        };
        zeroOrderSlider.addFocusListener(sliderFocusListener);
        firstOrderSlider.addFocusListener(sliderFocusListener);

        // Setup listener for fields. Edits only update the status;
        // changed values are sent to the tool.
        fieldListener = new NoOpEditListener() {
            @Override
            public void onEdit(TextChangeEvent e) {
                updateStatus(true);
            }

            // This is called when a field commits a value. The value is converted to radians, and
            // the tool is called only if that phase actually differs. The other order's phase is
            // taken from the current target.
            @Override
            public void onValueChanged(Object source) {
                if (source == zeroOrderField) {
                    Phasing phase = (Phasing) controller.getTarget();
                    // The field is assumed to commit only valid data, so the value read below is
                    // non-null.
                    assert zeroOrderField.isStatusValid();
                    Number value = zeroOrderField.getNumberValue();
                    double zeroOrder = value.doubleValue() * 0.017453292519943295;
                    boolean valueChanged = phase.getZeroOrderPhase() != zeroOrder;
                    if (valueChanged) {
                        Phasing p = new Phasing(zeroOrder, phase.getFirstOrderPhase());
                        controller.applyChange(p, true);
                    }
                } else if (source == firstOrderField) {
                    Phasing phase = (Phasing) controller.getTarget();
                    assert firstOrderField.isStatusValid();
                    Number value = firstOrderField.getNumberValue();
                    double firstOrder = value.doubleValue() * 0.017453292519943295;
                    boolean valueChanged = phase.getFirstOrderPhase() != firstOrder;
                    if (valueChanged) {
                        Phasing p = new Phasing(phase.getZeroOrderPhase(), firstOrder);
                        controller.applyChange(p, true);
                    }
                }
            }
        };

        zeroOrderField.addEditListener(fieldListener);
        firstOrderField.addEditListener(fieldListener);

        // Create listener for buttons
        buttonListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                Processor cmd = controller.getHost();
                if (source == resetButton) {
                    controller.applyChange(new Phasing(), true);
                    cmd.getStatusBar().setTextDelayed(ProcessorMessages.phaseTabResetButtonStatusText$);
                } else if (source == autoButton) {
                    // The flag is set only when neither meta nor ctrl is held
                    boolean useFullRange = (e.getModifiers() & ActionEvent.META_MASK) == 0 && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0;
                    AutoPhaseTask task = new AutoPhaseTask(useFullRange);
                    // Autophasing runs as a command through the host rather than on the event
                    // thread.
                    cmd.submit(task, false);
                }
            }
        };
        autoButton.addActionListener(buttonListener);
        resetButton.addActionListener(buttonListener);

        normalRadio.addActionListener(radioListener);
        fineRadio.addActionListener(radioListener);
        veryFineRadio.addActionListener(radioListener);
    }

    // Removes the listeners added by addListeners()
    private void removeListeners() {
        zeroOrderSlider.removeChangeListener(sliderListener);
        firstOrderSlider.removeChangeListener(sliderListener);
        zeroOrderSlider.removeMouseListener(sliderMouseListener);
        firstOrderSlider.removeMouseListener(sliderMouseListener);
        zeroOrderSlider.removeFocusListener(sliderFocusListener);
        firstOrderSlider.removeFocusListener(sliderFocusListener);
        zeroOrderField.removeEditListener(fieldListener);
        firstOrderField.removeEditListener(fieldListener);
        resetButton.removeActionListener(buttonListener);
        autoButton.removeActionListener(buttonListener);
        normalRadio.removeActionListener(radioListener);
        fineRadio.removeActionListener(radioListener);
        veryFineRadio.removeActionListener(radioListener);
    }

    /**
     * Builds the panel with the sliders, fields and buttons.
     */
    private JPanel buildPanel() {
        initZeroOrderSlider();
        initFirstOrderSlider();
        setButtonTooltips();
        JPanel radioPanel = createTuningPanel();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints slider_bcnst = new GridBagConstraints();

        // Standard insets for slider controls
        slider_bcnst.insets = new Insets(PAD_PX, PAD_PX, 0, 0);
        GridBagConstraints label_bcnst = new GridBagConstraints();
        label_bcnst.insets = new Insets(PAD_PX, 4 * PAD_PX, 0, PAD_PX);
        label_bcnst.gridwidth = GridBagConstraints.REMAINDER;

        // Add labels, sliders and fields
        JLabel zeroPhaseLabel = new JLabel(ProcessorMessages.phaseTabZeroOrderSliderText$);
        JLabel firstPhaseLabel = new JLabel(ProcessorMessages.phaseTabFirstOrderSliderText$);
        panel.add(zeroPhaseLabel, slider_bcnst);
        panel.add(zeroOrderSlider, slider_bcnst);
        slider_bcnst.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(zeroOrderField, slider_bcnst);
        slider_bcnst.gridwidth = 1;
        panel.add(firstPhaseLabel, slider_bcnst);
        panel.add(firstOrderSlider, slider_bcnst);
        slider_bcnst.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(firstOrderField, slider_bcnst);
        slider_bcnst.gridwidth = 1;

        // Add buttons
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints button_bcnst = new GridBagConstraints();
        button_bcnst.insets = new Insets(PAD_PX, PAD_PX, 0, PAD_PX);
        buttonPanel.add(radioPanel, button_bcnst);
        button_bcnst.insets = new Insets(PAD_PX, PAD_PX, 0, 0);
        buttonPanel.add(autoButton, button_bcnst);
        buttonPanel.add(resetButton, button_bcnst);

        // add button panel
        slider_bcnst.insets = new Insets(2 * PAD_PX, PAD_PX, 0, 0);
        slider_bcnst.gridwidth = GridBagConstraints.REMAINDER;
        slider_bcnst.anchor = GridBagConstraints.EAST;
        panel.add(buttonPanel, slider_bcnst);
        return panel;
    }

    // Sets tooltip and mnemonic information for buttons
    private void setButtonTooltips() {

        // Fix text and tooltip for autophase button
        UiHelper.updateToolTip(autoButton, ProcessorMessages.phaseTabAutoButtonToolTip$);
        autoButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.phaseTabAutoButtonMnemonic$));
        autoButton.setMinimumSize(autoButton.getPreferredSize());

        // Fix text and tooltip for reset button
        UiHelper.updateToolTip(resetButton, ProcessorMessages.phaseTabResetButtonToolTip$);
        resetButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.phaseTabResetButtonMnemonic$));
        resetButton.setMinimumSize(resetButton.getPreferredSize());
    }

    // Sets phasing limits and properties for slider
    private void initZeroOrderSlider() {
        assert zeroOrderField == null;
        zeroOrderField = new ZeroOrderField(ProcessorDefaults.zeroLimits);
        zeroOrderField.setColumns(6);
        zeroOrderField.setMinimumSize(zeroOrderField.getPreferredSize());
        zeroOrderField.setHorizontalAlignment(JTextField.CENTER);

        int deg = SLIDER_TICKS_PER_LINE;
        // The initial window is ±180 degrees, in hundredths of a degree. It is replaced by
        // updateZeroOrderRange once updateFromTarget runs.
        int minDeg = -deg * 180;
        int maxDeg = deg * 180;
        zeroOrderSlider.setMinimum(minDeg);
        zeroOrderSlider.setMaximum(maxDeg);
        UiHelper.addWasdKeys(zeroOrderSlider);

        // We set up labels for min/mid/max
        String format = ProcessorMessages.phaseTabSliderValueLabelText$;
        JLabel midLabel = new JLabel(ProcessorMessages.printf(format, 0));
        midLabel.setFont(UIManager.getFont("LabelFont"));
        JLabel minLabel = new JLabel(ProcessorMessages.printf(format, minDeg / deg));
        JLabel maxLabel = new JLabel(ProcessorMessages.printf(format, maxDeg / deg));
        Dictionary<Integer, JLabel> ht = new Hashtable<>();
        ht.put(minDeg, minLabel);
        ht.put(maxDeg, maxLabel);
        ht.put(0, midLabel);
        zeroOrderSlider.setLabelTable(ht);
        zeroOrderSlider.setPaintLabels(true);

        // The minimum size is the preferred size, so the slider doesn't shrink
        zeroOrderSlider.setMinimumSize(zeroOrderSlider.getPreferredSize());
    }

    private void initFirstOrderSlider() {
        assert firstOrderField == null;
        firstOrderField = new FirstOrderField(ProcessorDefaults.shiftLimits);
        firstOrderField.setColumns(6);
        firstOrderField.setMinimumSize(firstOrderField.getPreferredSize());
        firstOrderField.setHorizontalAlignment(JTextField.CENTER);

        // Set ranges for slider only
        int deg = SLIDER_TICKS_PER_LINE;
        // The first-order slider starts at ±360 degrees, which is twice the zero-order span.
        int minDeg = -deg * 360;
        int maxDeg = deg * 360;
        firstOrderSlider.setMinimum(minDeg);
        firstOrderSlider.setMaximum(maxDeg);
        UiHelper.addWasdKeys(firstOrderSlider);

        // We set up labels for min/mid/max
        String format = ProcessorMessages.phaseTabSliderValueLabelText$;
        JLabel midLabel = new JLabel(ProcessorMessages.printf(format, 0));
        JLabel minLabel = new JLabel(ProcessorMessages.printf(format, minDeg / deg));
        JLabel maxLabel = new JLabel(ProcessorMessages.printf(format, maxDeg / deg));
        Dictionary<Integer, JLabel> ht = new Hashtable<>();
        ht.put(minDeg, minLabel);
        ht.put(maxDeg, maxLabel);
        ht.put(0, midLabel);
        firstOrderSlider.setLabelTable(ht);
        firstOrderSlider.setPaintLabels(true);
        firstOrderSlider.setMinimumSize(firstOrderSlider.getPreferredSize());
    }

    private JPanel createTuningPanel() {
        ExclusiveButtonGroup bg = new ExclusiveButtonGroup();
        bg.addAll(normalRadio, fineRadio, veryFineRadio);
        // NORMAL is selected to match the initial tuningMode field.
        normalRadio.setSelected(true);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(normalRadio);
        panel.add(fineRadio);
        panel.add(veryFineRadio);
        return panel;
    }

    // Converts phase in radians to a slider value in hundredths of a degree
    private int toSliderValue(double phaseInRadians) {
        double result = phaseInRadians / 0.017453292519943295 * SLIDER_TICKS_PER_LINE;
        return (int) Math.round(result);
    }

    /**
     * This is the inverse of toSliderValue; for example, 9000 becomes 90 degrees, or pi/2.
     */
    private double toRadians(int sliderValue) {
        double degrees = sliderValue / ((double) SLIDER_TICKS_PER_LINE);
        return degrees * 0.017453292519943295;
    }

    private final class TuningModeListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == normalRadio) {
                tuningMode = TuningMode.NORMAL;
            } else if (e.getSource() == fineRadio) {
                tuningMode = TuningMode.FINE;
            } else if (e.getSource() == veryFineRadio) {
                tuningMode = TuningMode.VERY_FINE;
            } else {
                throw new IllegalStateException("Unknown tuning mode ");
            }

            // Make sure we set range as needed
            updateFromTarget();
        }
    }

    private final class AutoPhaseTask extends SimpleCommand {

        private final boolean useFullRange;

        private AutoPhaseTask(boolean useFullRange) {
            super(false, false);
            this.useFullRange = useFullRange;
        }

        @Override
        public void run() {
            // If there is no spectrum, or autophasing throws, value stays null and no change is
            // applied.
            super.run();
            Phasing value = null;
            final Processor cmd = controller.getHost();
            FourierSpectrum spectrum = cmd.getProcessorState().getSpectrum();
            final ProcessorFrame processorFrame = cmd.getWindow();
            if (spectrum == null) {
                Log.log("ERROR: no spectrum available to autophase!");
            } else {
                // Perform autophase while showing a delay dialog; the dialog
                // is closed even if autophasing fails
                DelayDialog dialog = DelayDialog.NULL_DIALOG;
                try {
                    String msg = ProcessorMessages.phaseTabDelayDialogText$;
                    dialog = DelayDialog.show(msg, processorFrame);
                    value = AutoPhaser.autophase(spectrum, useFullRange);
                } catch (Throwable t) {
                    Log.logWithCause("unexpected error in autophasing:", t);
                } finally {
                    dialog.close();
                }
            }

            // Apply phase on graphics thread
            final Phasing finalValue = value;
            GraphicsThreads.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (finalValue != null) {
                            autoPhasedValue = finalValue;
                            controller.applyChange(autoPhasedValue, true);
                            controller.getHost().getStatusBar().setTextDelayed(ProcessorMessages.phaseTabAutoButtonStatusText$);
                        } else {
                            Log.log("WARNING: couldn't perform autophase");
                        }
                    } finally {
                        cmd.getProcessorState().popInput(className);
                    }
                }
            });
        }
    }

    private class SliderChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            Object source = e.getSource();
            if (!updating) {
                if (source == zeroOrderSlider) {
                    Phasing phasing = (Phasing) controller.getTarget();
                    int phaseInSliderUnits = zeroOrderSlider.getValue();
                    // Comparing in slider units ignores differences smaller than the slider can
                    // show. This keeps the tool from receiving a change that only echoes an update
                    // made from the target.
                    boolean valueChanged = toSliderValue(phasing.getZeroOrderPhase()) != phaseInSliderUnits;
                    if (valueChanged) {

                        // Create new phase and send as changed
                        double phase = toRadians(phaseInSliderUnits);
                        Phasing p = new Phasing(phase, phasing.getFirstOrderPhase());
                        controller.applyChange(p, trackChanges);

                        // Following changes pass false until the next mouse or focus event
                        trackChanges = false;
                    }
                } else if (source == firstOrderSlider) {
                    Phasing phasing = (Phasing) controller.getTarget();
                    int phaseInSliderUnits = firstOrderSlider.getValue();
                    boolean valueChanged = toSliderValue(phasing.getFirstOrderPhase()) != phaseInSliderUnits;
                    if (valueChanged) {

                        // Create new phase and send as changed
                        double phase = toRadians(phaseInSliderUnits);
                        Phasing p = new Phasing(phasing.getZeroOrderPhase(), phase);
                        controller.applyChange(p, trackChanges);

                        // Following changes pass false until the next mouse or focus event
                        trackChanges = false;
                    }
                }
            }
        }
    }

    // Number field tied to the zero-order slider
    private class ZeroOrderField extends NumberField {

        public ZeroOrderField(NumberLimits limits) {
            super(limits);
        }

        /**
         * Focus may move from this field only to its own slider.
         */
        @Override
        protected boolean isFocusChangeAllowed(Component component) {
            return component == zeroOrderSlider;
        }
    }

    private class FirstOrderField extends NumberField {

        public FirstOrderField(NumberLimits limits) {
            super(limits);
        }

        @Override
        protected boolean isFocusChangeAllowed(Component component) {
            return component == firstOrderSlider;
        }
    }

    // Implements specialized slider that has alternate increment scheme
    // between rough adjustments and fine-tuning adjustments
    private class PhaseSlider extends ArrowThumbSlider {

        public PhaseSlider(int min, int max, int value) {
            super(min, max, value);
        }

        // Process key events for slider appropriately
        @Override
        protected void processKeyEvent(KeyEvent e) {
            int code = e.getKeyCode();
            if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_DOWN) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    decrease();
                    e.consume();
                }
            } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    configure();
                    e.consume();
                }
            }
            super.processKeyEvent(e);
        }

        // Implements generic slider move by increment and checks for min/max extent
        private void nudgeBy(int delta) {
            // The new value is clamped to the slider's range, so repeated presses stop at the
            // ends.
            int newValue = getValue() + delta;
            if (newValue < getMinimum()) {
                newValue = getMinimum();
            } else if (newValue > getMaximum()) {
                newValue = getMaximum();
            }
            setValue(newValue);
        }

        private void configure() {
            if (tuningMode == TuningMode.NORMAL) {
                nudgeBy(SLIDER_TICKS_PER_LINE);
            } else if (tuningMode == TuningMode.FINE) {
                nudgeBy(SLIDER_TICKS_PER_LINE / 10);
            } else if (tuningMode == TuningMode.VERY_FINE) {
                nudgeBy(1);
            } else {
                throw new IllegalStateException("Unknown tuning mode " + tuningMode);
            }
        }

        private void decrease() {
            if (tuningMode == TuningMode.NORMAL) {
                nudgeBy(-SLIDER_TICKS_PER_LINE);
            } else if (tuningMode == TuningMode.FINE) {
                nudgeBy(-SLIDER_TICKS_PER_LINE / 10);
            } else if (tuningMode == TuningMode.VERY_FINE) {
                nudgeBy(-1);
            } else {
                throw new IllegalStateException("Unknown tuning mode " + tuningMode);
            }
        }
    }
}
