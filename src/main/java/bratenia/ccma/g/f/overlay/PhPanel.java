/*
 * Swing controls for editing a pH value and its tolerance, bound to a PhModel whose target
 * PhSetting they read and replace. A slider in hundredths of a pH unit, a pH field and an
 * uncertainty field each call applyChange on the model when the user edits them, and
 * updateFromTarget pushes the target back into every control. The m_updating flag is raised around
 * programmatic updates so the slider and fine-tune listeners ignore the events those updates fire.
 * The slider range can narrow around the target depending on the graph zoom and the fine-tune box,
 * and updateStatus chooses the message shown and whether OK is enabled.
 */
package bratenia.ccma.g.f.overlay;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.PHIndicator;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PhDetector;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.swing.ArrowThumbSlider;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.g.f.overlay.PhModel.PhSetting;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PhPanel extends ModuletControls
{
    public PhPanel(final PhModel model)
    {
        super(model);
        m_model = model;
        // The content must be built first, because addListeners attaches to the slider, fields
        // and box that buildPanel creates; updateFromTarget then loads the current target into them.
        setContent(buildPanel());

        addListeners();
        updateFromTarget();
    }

    @Override
    public void release()
    {
        // Detaches everything addListeners attached before the base release, so a released panel
        // no longer reacts to the processor state, the pipeline or its own controls.
        removeListeners();
        super.release();
    }

    /**
     * Button that runs automatic pH detection on the current spectrum and applies the result to
     * the model.
     */
    private class AutoButton extends MinWidthButton
    {
        public AutoButton()
        {
            setText(ProcessorMessages.pHTabAutoButtonText$);
            setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.pHTabAutoButtonMnemonic$));
            setIcon(null);

            addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    runAutoCalibration();
                }
            });
        }

        private void runAutoCalibration()
        {
            GraphicsThreads.checkGraphicsThread(true);

            final FourierSpectrum spectrum;
            final PHValue old;
            final PHValue value;
            final EffectTab processor = m_model.getHost().getProcessorState();
            // The spectrum's pH equals the target pH while the modulet previews it, so this is the
            // value the user currently sees.
            old = processor.getSpectrum().getPh();
            spectrum = processor.getSpectrum();
            assert spectrum != null;

            value = PhDetector.detectPh(spectrum);
            // A null result means detection failed; that case shows a warning dialog, while
            // success only updates the status bar.
            if (value == null)
            {
                showAutoResult(false, null);
            }
            else
            {
                showAutoResult(true, value);
            }

            // The detected value replaces the target only when it differs, and the tolerance is
            // set to 0.5 regardless of the current tolerance.
            if (value != null && !value.equals(old))
            {
                final PhModel.PhSetting newSetting =
                        new PhModel.PhSetting(value, 0.5);
                m_model.applyChange(newSetting, true);
            }
        }

        private void showAutoResult(final boolean success, final PHValue value)
        {
            final Window window;
            final Processor host = m_model.getHost();
            if (success)
            {
                final String formatted;

                // Formatted with the pH spinner's format so the status text matches the precision
                // of the pH field.
                formatted = ParameterRanges.pHSpinner.createFormat().format(value.getValue());
                host.getStatusBar().setTextDelayed(ProcessorMessages.printf(
                                ProcessorMessages.determinePHSuccessStatusText$,
                                formatted));
            }
            else
            {

                window = host.getWindow();
                LoggedOptionPane.message(
                                window,
                                ProcessorMessages.determinePHErrorDialogText$,
                                ProcessorMessages.determinePHErrorDialogTitle$,
                                JOptionPane.WARNING_MESSAGE);
            }
        }

    }

    /**
     * Creates and attaches every listener; removeListeners removes the same set, so any listener
     * added here must also be removed there.
     */
    private void addListeners()
    {
        final Processor host;
        final EffectTab tab;

        host = m_model.getHost();
        tab = host.getProcessorState();

        // Follows the tab's user-input flag; setEnabled also re-runs updateFromTarget, so every
        // child control and the OK button follow along.
        m_inputListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState source, final String property)
            {
                if (property.equals("user_input"))
                {
                    setEnabled(tab.isUserInputEnabled());
                }
            }
        };
        tab.addPropertyListener(m_inputListener, "user_input");

        // Zoom changes resize the slider; m_updating is raised because new slider bounds can move
        // its value and fire stateChanged, which would otherwise be applied as a pH edit.
        m_modelListener = new EmptyGraphListener()
        {
            @Override
            public void onRangeChanged(final ViewBox bounds)
            {
                m_updating = true;
                adjustRange();
                m_updating = false;
            }
        };
        host.getProcessorPipeline().addListener(m_modelListener);

        m_sliderListener = new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                final int newValue;
                final PHValue newPH;
                final PHValue oldPH;
                final boolean change;

                if (!m_updating)
                {
                    newValue = m_slider.getValue();
                    // The slider works in hundredths, e.g. 725 becomes pH 7.25.
                    newPH = new PHValue((newValue) / 100.0);
                    oldPH = ((PhSetting) m_model.getTarget()).getPh();

                    change = newPH.getValue() != oldPH.getValue()
                            && !newPH.equals(oldPH);

                    if (change)
                    {
                        // m_firstChange is true only for the first slider change after a mouse
                        // press or release or a focus change, so within one drag only the first
                        // applyChange call receives true.
                        m_model.applyChange(
                                ((PhSetting) m_model.getTarget()).withPh(newPH),
                                m_firstChange);
                        m_firstChange = false;
                    }
                }
            }
        };
        m_slider.addChangeListener(m_sliderListener);

        // Press and release both reset the flag, so each new drag starts again with a first
        // change.
        m_sliderMouseListener = new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                m_firstChange = true;
            }

            @Override
            public void mouseReleased(final MouseEvent e)
            {
                m_firstChange = true;
            }
        };
        m_slider.addMouseListener(m_sliderMouseListener);
        m_sliderFocusListener = new FocusAdapter()
        {
            @Override
            public void focusLost(final FocusEvent e)
            {
                m_firstChange = true;
            }

            @Override
            public void focusGained(final FocusEvent e)
            {
                m_firstChange = true;
            }
        };
        m_slider.addFocusListener(m_sliderFocusListener);

        // Shared by both fields; the source argument tells which field committed a value.
        m_fieldListener = new NoOpEditListener()
        {
            @Override
            public void onValueChanged(final Object source)
            {
                Number n;
                PHValue newPH;
                double uncertainty;

                if (source == m_phField)
                {
                    n = m_phField.getNumberValue();
                    newPH = new PHValue(n.doubleValue());
                    // Applied only when the value differs, so committing an unchanged field does
                    // not call applyChange.
                    if (!newPH.equals(((PhSetting) m_model.getTarget()).getPh()))
                    {
                        m_model.applyChange(((PhSetting) m_model.getTarget()).withPh(newPH), true);
                    }
                }
                else if (source == m_uncertaintyField)
                {
                    n = m_uncertaintyField.getNumberValue();
                    uncertainty = n.doubleValue();
                    // Exact double comparison; any difference, however small, is applied.
                    if (((PhSetting) m_model.getTarget()).getTolerance() != uncertainty)
                    {
                        m_model.applyChange(
                                        ((PhSetting) m_model.getTarget()).withTolerance(uncertainty),
                                        true);
                    }
                }
            }

            @Override
            public void onEdit(final TextChangeEvent event)
            {
                // Runs on every text change, so a validation error appears while the user is still
                // typing.
                updateStatus();
            }
        };
        m_phField.addEditListener(m_fieldListener);
        m_uncertaintyField.addEditListener(m_fieldListener);

        m_fineTuneListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent e)
            {
                // Ignored during programmatic updates, so updateFromTarget and the graph listener do
                // not trigger a second range adjustment.
                if (e.getItemSelectable() == m_fineTuneBox && !m_updating)
                {
                    adjustRange();
                }
            }
        };
        m_fineTuneBox.addItemListener(m_fineTuneListener);

        // updateStatus picks its info text from the focus owner, so a focus change has to refresh
        // it.
        m_fieldFocusListener = new FocusListener()
        {
            @Override
            public void focusLost(final FocusEvent e)
            {
                updateStatus();
            }

            @Override
            public void focusGained(final FocusEvent e)
            {
                updateStatus();
            }
        };
        m_phField.addFocusListener(m_fieldFocusListener);
        m_uncertaintyField.addFocusListener(m_fieldFocusListener);
    }

    private void removeListeners()
    {
        final Processor host;

        host = m_model.getHost();
        // Mirrors addListeners one for one; a listener added there without a removal here stays
        // attached after release.
        host.getProcessorState().removeListener(m_inputListener);
        host.getProcessorPipeline().removeListener(m_modelListener);

        m_slider.removeChangeListener(m_sliderListener);
        m_slider.removeMouseListener(m_sliderMouseListener);
        m_slider.removeFocusListener(m_sliderFocusListener);

        m_phField.removeEditListener(m_fieldListener);
        m_uncertaintyField.removeEditListener(m_fieldListener);

        m_fineTuneBox.removeItemListener(m_fineTuneListener);

        m_phField.removeFocusListener(m_fieldFocusListener);
        m_uncertaintyField.removeFocusListener(m_fieldFocusListener);
    }

    private JPanel buildPanel()
    {
        final JPanel panel;
        final JPanel fieldPanel;
        JLabel label;
        final Font font;
        final GridBagConstraints gc;
        final GridBagConstraints gc2;
        final Insets insetsLabel;
        final Insets insetsOther;
        final int initValue;
        final int minValue;
        final int maxValue;

        // Two rows: label, slider and the field panel first; then a spacer, the indicators panel
        // and the auto button.
        panel = new JPanel(new GridBagLayout());
        gc = new GridBagConstraints();

        fieldPanel = new JPanel(new GridBagLayout()); // panel for the fields and the fine-tune box
        m_phField = new PhInputField(ParameterRanges.pHSpinner);
        m_phField.setColumns(6);
        m_phField.setMinimumSize(m_phField.getPreferredSize());
        m_phField.setHorizontalAlignment(JTextField.CENTER);
        UiHelper.updateToolTip(
                        m_phField,
                        ProcessorMessages.phTabPhInfoTooltip$);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        fieldPanel.add(m_phField, gc);
        // Set after the pH field is added, so only the ± label gets 4 pixels on each side.
        gc.insets = new Insets(0, 4, 0, 4);

        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.1;
        label = new JLabel(ProcessorMessages.phTabPhPlusMinusText$);
        font = label.getFont();
        // The ± sign is drawn two points larger than the default label font.
        label.setFont(font.deriveFont(font.getSize2D() + 2));
        fieldPanel.add(label, gc);

        m_uncertaintyField = new NumberField(ParameterRanges.pHSpinnerRange);
        m_uncertaintyField.setColumns(5);
        m_uncertaintyField.setHorizontalAlignment(JTextField.CENTER);
        UiHelper.updateToolTip(
                        m_uncertaintyField,
                        ProcessorMessages.phTabPhUncertaintryInfoTooltip$);

        gc.insets = new Insets(0, 0, 0, 0);
        // REMAINDER ends the field row, so the fine-tune box starts a new row once gridwidth is
        // back to 1.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        fieldPanel.add(m_uncertaintyField, gc);

        m_fineTuneBox = new JCheckBox(ProcessorMessages.pHTabFineTuneLabelText$);
        // Fine-tune starts selected, so adjustRange may narrow the slider as soon as the graph is
        // zoomed.
        m_fineTuneBox.setSelected(true);
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 0.0;
        fieldPanel.add(m_fineTuneBox, gc);

        gc2 = new GridBagConstraints();
        insetsLabel = new Insets(5, 10, 0, 10);
        insetsOther = new Insets(10, 10, 0, 10);

        label = new JLabel(ProcessorMessages.pHTabPHLabelText$);
        gc2.insets = new Insets(10, 5, 0, 0);
        gc2.anchor = GridBagConstraints.NORTH;
        panel.add(label, gc2);

        // Slider values are pH times 100, truncated; a pH of 7.00 maps to 700.
        initValue = (int) (PHValue.DEFAULT.getValue() * 100);
        minValue = (int) (PHValue.MINIMUM.getValue() * 100);
        maxValue = (int) (PHValue.MAXIMUM.getValue() * 100);
        m_slider = new ArrowThumbSlider(0, minValue, maxValue, initValue);
        UiHelper.addWasdKeys(m_slider);
        // Needs m_slider assigned, since it reads the slider's bounds.
        configureSliderTicks();
        m_slider.setMinimumSize(m_slider.getPreferredSize());

        gc2.insets = insetsLabel;
        gc2.anchor = GridBagConstraints.SOUTH;
        panel.add(m_slider, gc2);

        gc2.gridwidth = GridBagConstraints.REMAINDER;
        gc2.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fieldPanel, gc2);
        gc2.gridwidth = 1;
        panel.add(
                    new JPanel(), // spacer
                    gc2);

        JPanel indicatorsPanel = buildIndicatorsPanel();
        gc2.insets = insetsOther;
        panel.add(indicatorsPanel, gc2);

        m_autoButton = new AutoButton();
        gc2.gridwidth = GridBagConstraints.REMAINDER;
        gc2.anchor = GridBagConstraints.CENTER;
        panel.add(m_autoButton, gc2);

        return panel;
    }

    private JPanel buildIndicatorsPanel()
    {
        final GridBagConstraints gc;
        final JPanel panel;
        final Insets insets1;
        final Insets insets2;
        final Insets insets3;
        Color color;
        ColorSwatch swatch;

        gc = new GridBagConstraints();
        panel = new JPanel(new GridBagLayout());
        panel.setBorder(
                        ImageUtils.createTitledBorder(
                                        ProcessorMessages.pHTabPHIndicatorsText$));

        insets1 = new Insets(0, 5, 0, 10);
        insets2 = new Insets(0, 0, 0, 5);
        // A clone, so changing its bottom does not alter insets2, which the earlier rows use.
        insets3 = (Insets) insets2.clone();
        insets3.bottom = Platform.isMac() ? 2 : 5;

        color = Prefs.getColor("processor.color.imidazole");
        swatch = new ColorSwatch(color);
        gc.insets = insets1;
        panel.add(swatch, gc);
        gc.insets = insets2;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;
        // Each row is a color swatch and a label; REMAINDER on the label ends the row.
        panel.add(createIndicatorLabel(PHIndicator.FIRST), gc);

        gc.gridwidth = 1;
        color = Prefs.getColor("processor.color.creatinine");
        swatch = new ColorSwatch(color);
        gc.insets = insets1;
        gc.anchor = GridBagConstraints.CENTER;
        panel.add(swatch, gc);
        gc.insets = insets2;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;
        panel.add(
                    createIndicatorLabel(PHIndicator.SECOND),
                    gc);

        gc.gridwidth = 1;
        color = Prefs.getColor("processor.color.dftmp");
        swatch = new ColorSwatch(color);
        gc.insets = insets1;
        panel.add(swatch, gc);
        gc.insets = insets3;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;
        panel.add(createIndicatorLabel(PHIndicator.SIMPLE), gc);

        return panel;
    }

    private JLabel createIndicatorLabel(final PHIndicator indicator)
    {
        final double lower;
        final double upper;
        final JLabel label;
        String msg;

        if (indicator == null)
        {
            // A null indicator is rejected before its range or name is read.
            throw new IllegalArgumentException();
        }

        lower = indicator.getRange().getLower();
        upper = indicator.getRange().getUpper();
        // Two-stage formatting: this first call inserts the indicator name and the pH description
        // pattern twice, and the resulting text is then used as the pattern that receives the
        // lower and upper bounds.
        msg = ProcessorMessages.printf(
                        ProcessorMessages.pHTabPHIndicatorDesc$,
                        indicator.getName(),
                        ProcessorMessages.pHTabPHDescription$,
                        ProcessorMessages.pHTabPHDescription$);
        label = new JLabel(ProcessorMessages.printf(msg, lower, upper));
        label.setFont(UIManager.getFont("SmallSystemFont"));
        // Client property read by the Quaqua look and feel; zero insets remove its extra visual
        // margin around the label.
        label.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));

        return label;
    }

    private void configureSliderTicks()
    {
        final int minTick;
        final int maxTick;
        final int tickStep;
        final double min;
        final double max;
        final Hashtable<Integer, JLabel> labels;
        final JLabel minLabel;
        final JLabel maxLabel;

        // Called on construction and after every bounds change, so labels and ticks always match
        // the current bounds.
        minTick = m_slider.getMinimum();
        maxTick = m_slider.getMaximum();
        // Labels show pH units, e.g. bounds 560 and 840 are labelled 5.6 and 8.4 through the
        // description pattern.
        min = minTick / 100.0;
        max = maxTick / 100.0;

        labels = new Hashtable<Integer, JLabel>();
        minLabel = new JLabel(ProcessorMessages.printf(
                        ProcessorMessages.pHTabPHDescription$,
                        min));
        maxLabel = new JLabel(ProcessorMessages.printf(
                        ProcessorMessages.pHTabPHDescription$,
                        max));
        labels.put(minTick, minLabel);
        labels.put(maxTick, maxLabel);
        m_slider.setLabelTable(labels);
        m_slider.setPaintLabels(true);
        // Major ticks every tenth of the range, at least 1
        tickStep = Math.max((maxTick - minTick) / 10, 1);
        m_slider.setMajorTickSpacing(tickStep);
        m_slider.setPaintTicks(true);
    }

    @Override
    public void setEnabled(final boolean enable)
    {
        super.setEnabled(enable);

        // Re-running the update applies the new enabled state to every child control and
        // recomputes the OK button.
        updateFromTarget();
    }

    void updateFromTarget()
    {
        // Raised for the whole update so the slider and fine-tune listeners ignore the events
        // fired by the setters below.
        m_updating = true;

        final PhSetting setting = (PhSetting) m_model.getTarget();
        final PHValue value = setting.getPh();
        final boolean enabled;

        m_phField.setValue(value.getValue());
        m_uncertaintyField.setValue(setting.getTolerance());

        // Compared in hundredths; if fine-tune is on, adjustRange recentres the bounds on the
        // target before the slider value is set, otherwise the bounds stay as they are.
        if (value.getValue() * 100 > m_slider.getMaximum()
                        || value.getValue() * 100 < m_slider.getMinimum())
        {
            if (m_fineTuneBox.isSelected())
            {
                adjustRange();
            }
        }

        // Rounded rather than truncated, e.g. 7.256 gives 725.6 and the slider gets 726.
        int sliderValue = (int) Math.round(value.getValue() * 100);
        m_slider.setValue(sliderValue);

        enabled = isEnabled();
        m_phField.setEnabled(enabled);
        m_uncertaintyField.setEnabled(enabled);
        m_slider.setEnabled(enabled);
        m_autoButton.setEnabled(enabled);
        m_fineTuneBox.setEnabled(enabled);

        updateStatus();

        m_updating = false;
    }

    private void updateStatus()
    {
        boolean seriesInRange;
        Severity severity;
        String msg;
        final PhSetting setting;
        final Number val;
        final boolean phChanged;
        final boolean toleranceChanged;
        boolean changed;
        final boolean errorFree;
        final boolean enable;

        msg = null;
        severity = null;
        // Precedence: a pH field error, then an uncertainty error, then the out-of-range warning,
        // then focus-dependent info; only the first applicable message is shown.
        if (!m_phField.computeStatus().isValid())
        {
            msg = m_phField.getStatusText(true);
            severity = Severity.ERR;
        }
        else if (!m_uncertaintyField.computeStatus().isValid())
        {
            msg = m_uncertaintyField.getStatusText(true);
            severity = Severity.ERR;
        }

        if (msg == null)
        {
            seriesInRange = false;
            val = m_phField.getNumberValue();
            // The warning appears when no indicator's range contains the entered pH.
            for (PHIndicator indicator : PHIndicator.ALL)
            {
                if (indicator.getRange().contains(val.doubleValue()))
                {
                    seriesInRange = true;
                    break;
                }
            }

            if (!seriesInRange)
            {
                msg = ProcessorMessages.pHTabWarningText$;
                severity = Severity.WARN;
            }
        }

        if (msg == null)
        {
            // Info text only when nothing is wrong, chosen by which field has focus.
            if (m_phField.isFocusOwner())
            {
                msg = ProcessorMessages.phTabPhInfoText$;
                severity = Severity.INFO;
            }
            else if (m_uncertaintyField.isFocusOwner())
            {
                msg = ProcessorMessages.phTabPhUncertaintryInfoText$;
                severity = Severity.INFO;
            }
        }

        if (msg == null)
        {
            assert severity == null;
            getMessagePanel().clear();
        }
        else
        {
            getMessagePanel().setMessage(msg, severity);
        }

        setting = (PhSetting) m_model.getTarget();
        // A field counts as changed only when its value is valid and not equal to the target's
        // value.
        phChanged = m_phField.computeStatus().isValid()
                        && !m_phField.getNumberValue().equals(
                                        setting.getPh().getValue());
        toleranceChanged = m_uncertaintyField.computeStatus().isValid()
                        && !m_uncertaintyField.getNumberValue().equals(
                                        setting.getTolerance());
        changed = phChanged || toleranceChanged;
        errorFree = severity != Severity.ERR;
        // Enabled if the fields changed or the target differs from the original setting
        enable = isEnabled() && errorFree && (m_model.isTargetChanged() || changed);
        getOkButton().setEnabled(enable);
    }

    private void adjustRange()
    {
        final double amount;
        final int delta;
        final int newMin;
        final int newMax;
        final int min;
        final boolean rangeChanged;
        final int max;
        final int value;
        final int rangeMax;
        final int rangeMin;
        final double tolerance;
        final double range;
        final ViewBox viewBox;

        // Reset slider to standard range if zoomed out too far.
        viewBox = m_model.getHost().getProcessorPipeline().getZoomController().getCurrentZoom();
        // The zoom width decides the slider span; fine-tune off also gives the full range.
        amount = viewBox.getWidth();
        rangeMin = (int) (PHValue.MINIMUM.getValue() * 100);
        rangeMax = (int) (PHValue.MAXIMUM.getValue() * 100);

        if (amount > 0.8 || !m_fineTuneBox.isSelected())
        {
            resetSliderRange();
        }
        else
        {
            // Half-width is the full pH span times the zoom width, e.g. with a span of 10 and a
            // width of 0.2 the delta is 200, so a target of 7.00 (700) gives bounds 500 to 900
            // before clamping to the full range.
            range = PHValue.MAXIMUM.getValue() - PHValue.MINIMUM.getValue();
            tolerance = range * (amount);
            delta = (int) (tolerance * 100);

            // Truncated, e.g. a pH of 7.259 gives 725.
            value = (int) (((PhSetting) m_model.getTarget()).getPh().getValue() * 100);
            min = m_slider.getMinimum();
            max = m_slider.getMaximum();
            newMin = Math.max(value - delta, rangeMin);
            newMax = Math.min(value + delta, rangeMax);
            // Bounds move only if the span changes or the target falls outside them; a window of
            // the same width around a target still inside stays where it is.
            rangeChanged = max - min != newMax - newMin
                            || value < min || value > max;
            if (rangeChanged)
            {
                m_slider.setMinimum(newMin);
                m_slider.setMaximum(newMax);
                configureSliderTicks();
            }
        }
    }

    private void resetSliderRange()
    {
        // Restores the full slider range, the same bounds buildPanel starts with.
        int min = (int) (PHValue.MINIMUM.getValue() * 100);
        int max = (int) (PHValue.MAXIMUM.getValue() * 100);
        m_slider.setMinimum(min);
        m_slider.setMaximum(max);
        configureSliderTicks();
    }

    /**
     * Plain block filled with an indicator's preference color, shown beside its label.
     */
    private static class ColorSwatch extends JPanel
    {
        private ColorSwatch(final Color color)
        {
            setSize(5, 5);
            setOpaque(true);
            setBackground(color);
        }
    }


    /**
     * Allows focus to move from the pH field to the slider.
     */
    private class PhInputField extends NumberField
    {
        public PhInputField(final NumberLimits limits)
        {
            super(limits);
        }

        @Override
        protected boolean isFocusChangeAllowed(final Component target)
        {
            return target == m_slider;
        }
    }

    private final PhModel m_model;
    private NumberField m_phField;
    private NumberField m_uncertaintyField;
    private JSlider m_slider;
    private JButton m_autoButton;
    private JCheckBox m_fineTuneBox;
    private StateListener m_inputListener;
    private ChangeListener m_sliderListener;
    private MouseListener m_sliderMouseListener;
    private FocusListener m_sliderFocusListener;
    private EditListener m_fieldListener;
    private GraphViewListener m_modelListener;
    /**
     * True until the first slider change of a gesture; reset by slider mouse and focus events.
     */
    private boolean m_firstChange = true;
    /**
     * Raised during programmatic updates so the slider change and fine-tune item listeners skip
     * their work.
     */
    private boolean m_updating = false;
    private ItemListener m_fineTuneListener;
    private FocusListener m_fieldFocusListener;
}
