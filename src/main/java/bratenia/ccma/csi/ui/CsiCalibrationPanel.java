/*
 * A Swing panel that edits the CalibrationPeak held as the owning module's target. It holds
 * concentration and width fields, a preserve checkbox, a CSI combo, three read-only values
 * computed from the CSI, and a button that fits the peak in the current spectrum. Every edit
 * builds a new CalibrationPeak and hands it to owner.applyChange. initControls fills the controls
 * back from the target and the spectrum. The shared updating flag stops listeners from writing
 * back values that the code itself has just set. The constructor must build the layout before it
 * attaches listeners, because the listeners reference the fields the layout creates; release
 * undoes every registration.
 */
package bratenia.ccma.csi.ui;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PhFitter;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.app.base.ui.swing.layout.BorderPanel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.processor3.ProcessorPipeline;
import bratenia.util.ImageUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * CSI calibration UI panel for {@link CsiModule}.
 */
@SuppressWarnings({"nls", "synthetic-access"})
final class CsiCalibrationPanel extends ModuletControls {
	// Has no bound in either direction; only the read-only centre field uses these limits.
	protected static final NumberLimits unboundedModel = NumberLimits.ofDoubles(Double.NEGATIVE_INFINITY,
																				Double.POSITIVE_INFINITY,
																				5, 5);
	// Shared by the editable width field and the read-only CSI width field, so both accept the
	// same range taken from ParameterRanges.intensityRange.
	private static final NumberLimits widthModel = NumberLimits.ofDoubles(ParameterRanges.intensityRange.getLower().doubleValue(),
																			ParameterRanges.intensityRange.getUpper().doubleValue(),
																			2, 3);
	// Has no bound in either direction; used by the read-only height field.
	private static final NumberLimits heightModel = NumberLimits.ofDoubles(Double.NEGATIVE_INFINITY,
																				Double.POSITIVE_INFINITY,
																				2, 3);

	// Supplies the host, the processor state and the current target, and receives every change
	// through applyChange.
	private final CsiModule owner;
	/** True while we're updating, so field listeners should ignore events. */
	private boolean updating = false;

	/** Label shown in the combo box for each CSI. */
	private final Map<CsiExpression, String> labels = Maps.newHashMap();

	private SearchComboBox csiCombo;
	private JLabel csiCenterLabel;
	private JLabel csiWidthLabel;
	private JLabel csiHeightLabel;
	private NumberField csiCenterField;
	private NumberField csiWidthField;
	private NumberField csiHeightField;
	private JLabel concLabel;
	private NumberField concField;
	private NumberField widthField;
	private JButton findButton;
	private JCheckBox preserveCheckBox;

	// Shared by the concentration and width fields; onValueChanged tells the two apart by
	// comparing the source with each field.
	private EditListener calibListener;
	// Shared by the combo and the preserve checkbox, and tells them apart by event source.
	private ActionListener comboActionListener;
	private StateListener spectrumListener;
	// Registered through a static call on ChannelType, so only removeListeners detaches it from
	// that source.
	private ChangeListener changeListener;

	/**
	 * Create a calibration panel.
	 * @param module module
	 */
	public CsiCalibrationPanel(final CsiModule module) {
		super(module);
		owner = module;
		// refreshCombo runs inside this call, so the module must already have a CalibrationPeak
		// target at construction.
		final JPanel layout = buildLayout();
		setContent(layout);

		// Listeners are attached only after buildLayout, because they hook onto fields it creates.
		// The method below registers the listeners; initControls then fills the
		// controls from the current parameters.
		addListeners();
		initControls();
	}

	@Override
	public void release() {
		// Undoes each registration made in addListeners; call it when the panel is discarded.
		removeListeners();
	}

	/** Initialise listeners. */
	private void addListeners() {
		// Captured by the anonymous listeners below, which read the spectrum and the user-input
		// flag from it when they run.
		final EffectTab effectTab = owner.getHost().getProcessorState();
		spectrumListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String key) {
                if (key.equals("user_input")) {
                    // This goes through the overridden setEnabled, which also re-runs initControls
                    // so each control's own enabled state is recomputed.
                    setEnabled(effectTab.isUserInputEnabled());
                }
            }
        };
		effectTab.addPropertyListener(spectrumListener, "user_input");

		comboActionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // Ignores combo events fired while refreshCombo or initControls change the
                // selection in code. Otherwise refilling the combo would overwrite the parameters
                // with whatever item it happened to select.
                if (event.getSource() == csiCombo && !updating) {
                    // The cast holds because refreshCombo adds only CsiExpression items.
                    final CsiExpression method = (CsiExpression) csiCombo.getSelectedItem();
                    owner.applyChange(CsiGeometry.setUnits(owner, method), true);
                } else if (event.getSource() == preserveCheckBox) {
                    // This branch has no updating check, because JCheckBox.setSelected in
                    // initControls changes the selection without firing an ActionEvent.
                    final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
                    owner.applyChange(calib.withEnabled(preserveCheckBox.isSelected()), true);
                }
            }
        };
		preserveCheckBox.addActionListener(comboActionListener);
		csiCombo.addActionListener(comboActionListener);

		calibListener = new NoOpEditListener() {
            @Override
            public void onEdit(final TextChangeEvent anEvent) {
                // Runs on each text edit, before any value is committed, so the status message and
                // OK button follow what is typed.
                updateButtons();
            }

            @Override
            public void onValueChanged(final Object src) {
                final FourierSpectrum spectrum = effectTab.getSpectrum();
                final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();

                if (!updating && spectrum != null) {
                    // A value change is expected only after the field holds a valid number, so
                    // getNumberValue below is not null.
                    assert widthField.computeStatus().isValid();
                    assert concField.computeStatus().isValid();
                    if (src == widthField) {
                        final Double widthValue = widthField.getNumberValue().doubleValue();
                        // Converts the width shown in Hz back to points, the reverse of the
                        // PTS-to-HZ conversion in initControls.
                        final double newLw = spectrum.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, widthValue);
                        owner.applyChange(CsiGeometry.setOffset(owner, newLw), true);
                    } else if (src == concField) {
                        // The entered value is clamped to ParameterRanges.halfWidthRange first;
                        // for example, a value above the range's upper bound is stored as that
                        // bound.
                        final Concentration newConc = Concentration.of(ParameterRanges.halfWidthRange.clamp(
                        							concField.getNumberValue().doubleValue()));
                        owner.applyChange(calib.withConcentration(newConc), true);
                    }
                }
            }
        };
		concField.addEditListener(calibListener);
		widthField.addEditListener(calibListener);

		changeListener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent event) {
                // The combo is rebuilt first, so the target's CSI is among the items before
                // initControls selects it.
                refreshCombo();
                initControls();
            }
        };
		ChannelType.addChangeListener(changeListener);
	}

	/** Remove listeners. */
	private void removeListeners() {
		owner.getHost().getProcessorState().removeListener(spectrumListener);
		preserveCheckBox.removeActionListener(comboActionListener);
		csiCombo.removeActionListener(comboActionListener);
		concField.removeEditListener(calibListener);
		widthField.removeEditListener(calibListener);
		ChannelType.removeChangeListener(changeListener);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// Re-runs initControls so that each control's enabled state again combines the panel's
		// state with the CSI's own flags.
		initControls();
	}

	/**
	 * Build the entire layout for this panel.
	 * @return panel
	 */
	private JPanel buildLayout() {
		// concPanel
		final JPanel concPanel = buildConcPanel();

		// csiPanel
		final JPanel csiPanel = buildCsiPanel();

		// layoutPanel
		final GridBagConstraints gbc = new GridBagConstraints();
		final JPanel layoutPanel = new JPanel(new GridBagLayout());
		gbc.insets = new Insets(8, 0, 0, 0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		gbc.weightx = 1;
		layoutPanel.add(new JPanel(), gbc);
		gbc.weightx = 0.5;
		layoutPanel.add(concPanel, gbc);
		gbc.weightx = 0.6;
		final FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 3, 0);
		layoutPanel.add(new JPanel(flowLayout), gbc);
		gbc.weightx = 0.5;
		layoutPanel.add(csiPanel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		layoutPanel.add(new JPanel(), gbc);
		return layoutPanel;
	}

	/**
	 * Build the "Calibration" sub-panel.
	 * @return panel
	 */
	private JPanel buildConcPanel() {
        // A single column with as many rows as components and 5-pixel gaps; every row gets the
        // same height.
        final JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));

		concLabel = new JLabel(ProcessorMessages.csiTabCalibConcLabelText$);
		concLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		// Its limits come from ParameterRanges.halfWidthSpinner, the same source the combo
		// renderer uses to format the concentration.
		concField = new NumberField(ParameterRanges.halfWidthSpinner);
		concField.setColumns(6);
		// Fixing the minimum at the preferred size keeps the layout from shrinking the field below
		// six columns.
		concField.setMinimumSize(concField.getPreferredSize());
		panel.add(new BorderPanel(null, null, concField, null, concLabel));

		final JLabel widthLabel = new JLabel(ProcessorMessages.csiTabCalibWidthLabelText$);
		widthLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		// A CsiFilteredField: its isFocusChangeAllowed answers true only when focus moves to the
		// pipeline view while a CSI layer, range layer or drag tool is hovered.
		widthField = new CsiFilteredField(widthModel);
		widthField.setColumns(6);
		widthField.setMinimumSize(widthField.getPreferredSize());
		widthField.setFocusLostBehavior(1);
		panel.add(new BorderPanel(null, null, widthField, null, widthLabel));

        preserveCheckBox = new JCheckBox(ProcessorMessages.csiTabPreserveAreaLabelText$);
		preserveCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(preserveCheckBox);

		// The button takes its text, mnemonic and behaviour from FindCsiAction.
		findButton = new MinWidthButton(new FindCsiAction());
		final JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(findButton);
		panel.add(buttonPanel);

		// outer
		final JPanel outerPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// The empty panels on each side share the spare width with the column equally, which keeps
		// the column between them.
		outerPanel.add(new JPanel(), gbc);
		outerPanel.add(panel, gbc);
		outerPanel.add(new JPanel(), gbc);
		final Border border = ImageUtils.createTitledBorder(ProcessorMessages.csiTabCalibPanelHeadingText$);
		outerPanel.setBorder(border);
		return outerPanel;
	}

	/**
	 * Build the "CSI" sub-panel.
	 * @return panel
	 */
	private JPanel buildCsiPanel() {
        final JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));

		csiCombo = new SearchComboBox();
		csiCombo.setRenderer(new CsiComboRenderer());
		csiCombo.setMinimumSize(csiCombo.getPreferredSize());
		panel.add(csiCombo);
		// Filled here, before addListeners runs, so building the list cannot reach the module
		// through the combo listener.
		refreshCombo();

		csiCenterLabel = new JLabel(ProcessorMessages.csiTabCSICenterLabelText$);
		csiCenterLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		csiCenterField = new NumberField(unboundedModel);
		csiCenterField.setColumns(6);
		csiCenterField.setEditable(false);	// use a label?
		panel.add(new BorderPanel(null, null, csiCenterField, null, csiCenterLabel));

		csiHeightLabel = new JLabel(ProcessorMessages.csiTabCSIHeightLabelText$);
		csiHeightLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		csiHeightField = new NumberField(heightModel);
		csiHeightField.setColumns(6);
		csiHeightField.setEditable(false);	// use a label?
		panel.add(new BorderPanel(null, null, csiHeightField, null, csiHeightLabel));

		csiWidthLabel = new JLabel(ProcessorMessages.csiTabCSIWidthLabelText$);
		csiWidthLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		csiWidthField = new NumberField(widthModel);
		csiWidthField.setColumns(6);
		csiWidthField.setEditable(false);	// use a label?
		panel.add(new BorderPanel(null, null, csiWidthField, null, csiWidthLabel));

		// outer
		final JPanel outerPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		outerPanel.add(new JPanel(), gbc);
		outerPanel.add(panel, gbc);
		outerPanel.add(new JPanel(), gbc);
		final Border border = ImageUtils.createTitledBorder(ProcessorMessages.csiTabCSIPanelHeadingText$);
		outerPanel.setBorder(border);
		return outerPanel;
	}

	/** Initialise controls. */
	void initControls() {
		// Set before any control is changed, so the combo and value listeners ignore the events
		// these updates fire; it is reset on both exits.
		updating = true;

		final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
		final FourierSpectrum spectrum = owner.getHost().getProcessorState().getSpectrum();
		// With no spectrum the method returns at once and leaves every value and enabled state as
		// it was.
		if (spectrum == null) {
		    // No spectrum to show values for.
		    updating = false;
            return;
		}
		final CsiExpression csi = calib.getNucleus();
		// Selecting the item can fire an action event; the updating check in the combo listener
		// skips it.
		csiCombo.setSelectedItem(csi);
		final Concentration concentration = calib.getConcentration();
		concField.setNumberValue(concentration.getValue());
		// The target stores the linewidth in points, while the field shows it in Hz.
		widthField.setNumberValue(spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ,
								calib.getLinewidth()));
		final PHValue ph = spectrum.getPh();
		// The three read-only fields are all computed from the CSI at the spectrum's pH; the last
		// two also use the value the code takes from getSpecFreq.
		csiCenterField.setNumberValue(csi.phAbsorbance(ph));
		final double pathlength = spectrum.getSpecFreq();
		csiHeightField.setNumberValue(csi.absorbanceAtConcentration(ph, pathlength, concentration));
		csiWidthField.setNumberValue(csi.absorbanceAt(ph, pathlength));

		preserveCheckBox.setSelected(calib.isEnabled());

		// When the CSI's isEnabled flag is true, every control except the combo and the width
		// field is disabled.
		final boolean real = csi.isEnabled();
		final boolean globalEnabled = isEnabled();
		csiCombo.setEnabled(globalEnabled);
		concLabel.setEnabled(globalEnabled && !real);
		concField.setEnabled(globalEnabled && !real);
		widthField.setEnabled(globalEnabled);
		preserveCheckBox.setEnabled(globalEnabled && !real);
		csiCenterLabel.setEnabled(globalEnabled && !real);
		csiCenterField.setEnabled(globalEnabled && !real);
		csiWidthLabel.setEnabled(globalEnabled && !real);
		csiWidthField.setEnabled(globalEnabled && !real);
		csiHeightLabel.setEnabled(globalEnabled && !real);
		csiHeightField.setEnabled(globalEnabled && !real);
		// Fitting is offered only if the panel is enabled, PhFitter reports the CSI as measurable,
		// the preserve checkbox is off and the CSI's isEnabled flag is false.
		findButton.setEnabled(globalEnabled && PhFitter.isPhMeasurable(calib.getNucleus())
														&& !calib.isEnabled()
														&& !csi.isEnabled());
		// Runs while updating is still set, so the button state reflects the freshly loaded
		// values.
		updateButtons();

		updating = false;
	}

	/** Update the status message and the enabled state of the Apply button. */
	private void updateButtons() {
		boolean valid = false;
		// valid ends true only if every field passes; the loop stops at the first invalid field
		// and shows its status text as an error. For example, with a valid concentration and an
		// invalid width, the message is cleared, then replaced by the width error, and valid ends
		// false.
		for (final NumberField field : new NumberField[] { concField, widthField }) {
			if (!field.computeStatus().isValid()) {
				valid = false;
				final String text = field.getStatusText(false);
				getMessagePanel().setMessage(text, StatusLabel.Severity.ERR);
				break;
			}
			valid = true;
			getMessagePanel().clear();
		}
		if (valid) {
			final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
			final CsiExpression csi = calib.getNucleus();
			final boolean real = csi.isEnabled();
			final StatusLabel status = getMessagePanel();
			// Once both fields are valid, the info message depends on the CSI's isEnabled flag;
			// the second form inserts the CSI label into the text.
			if (real) {
				status.setMessage(ProcessorMessages.csiTabImaginaryCSIText$, StatusLabel.Severity.INFO);
			} else {
				status.setMessage(ProcessorMessages.printf(ProcessorMessages.csiTabRealCSIText$, csi.getLabel()),
						StatusLabel.Severity.INFO);
			}
		}

		final NumberField concEdit = concField;
		final NumberField widthEdit = widthField;
		final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
        final FourierSpectrum spectrum = owner.getHost().getProcessorState().getSpectrum();
		// A field counts as modified only when it holds a number that is not equal to the target's
		// stored value; an empty field counts as unmodified.
		final boolean concModified = concEdit.getNumberValue() != null && !concEdit.getNumberValue()
                    .equals(calib.getConcentration().getValue());
		// The stored linewidth goes through the same points-to-Hz conversion as in initControls
		// before the comparison; with no spectrum the width never counts as modified.
		final boolean widthModified = spectrum != null && widthEdit.getNumberValue() != null
					&& !widthEdit.getNumberValue().equals(spectrum.convertScaleInverse(FrequencyUnit.PTS,
																				 FrequencyUnit.HZ,
																				 calib.getLinewidth()));
		// Apply is also enabled when isTargetChanged returns true, even if neither field was
		// edited.
		final boolean modified = concModified || widthModified;
		// Disable OK & Apply buttons until something valid and modified.
		getOkButton().setEnabled(isEnabled() && valid && (owner.isTargetChanged() || modified));
	}

	/** Update the CSI combo's contents. */
	private void refreshCombo() {
		// Suppresses the combo listener while items are removed and added, because those calls can
		// change the selection.
		updating = true;

		// Cleared in step with the items, because the renderer asserts that every item has a
		// label.
		labels.clear();
		csiCombo.removeAllItems();
		for (final CsiExpression csi : ChannelType.getAll()) {
			labels.put(csi, csi.getLabel());
			csiCombo.addItem(csi);
		}
		final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
		// Keep the current CSI selectable even if it is not among the registered ones.
		final CsiExpression nucleus = calib.getNucleus();
		// Map membership relies on CsiExpression equality. A target CSI that is not among the
		// registered ones is appended with its own label. If a registered CSI already uses that
		// label, a star is added: a label X that is already present becomes X*.
		if (!labels.containsKey(nucleus)) {
			String csiLabel = nucleus.getLabel();
			if (labels.containsValue(csiLabel)) {
				csiLabel += "*";
			}

			labels.put(nucleus, csiLabel);
			csiCombo.addItem(nucleus);
		}

		updating = false;
	}

	/**
	 * NumberField subclass implementing focus filtering.
	 */
	private class CsiFilteredField extends NumberField {
		/**
		 * @see NumberField#NumberField(NumberLimits)
		 */
		public CsiFilteredField(final NumberLimits limits) {
			super(limits);
		}

		@Override
		protected boolean isFocusChangeAllowed(final Component newFocusOwner) {
			boolean result;
			// A null focus owner fails this test, so focus changes are refused in that case as
			// well.
			if (newFocusOwner instanceof ProcessorPipeline) {
				final ProcessorPipeline pipeline = (ProcessorPipeline) newFocusOwner;
				final CanvasItem item = pipeline.getHoveredItem();
				// Focus may move only while the pointer is over one of these three canvas items of
				// the CSI view.
				result = (item instanceof CsiHighlightLayer) || (item instanceof RangeLayer)
					|| (item instanceof CsiDragTool);
			} else {
				result = false;
			}
			return result;
		}
	}

	/**
	 * Renderer for displaying the name of the CSI in the combo box.
	 */
	private class CsiComboRenderer extends LabelCellRenderer {
		private final NumberFormat numberFormat;

		private CsiComboRenderer() {
			// Uses the same limits source as the concentration field, so the combo shows the
			// concentration with matching formatting.
			numberFormat = ParameterRanges.halfWidthSpinner.createFormat();
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(final JList list,
													  final Object value,
													  final int index,
													  final boolean isSelected,
													  final boolean cellHasFocus) {
			final CsiExpression csi = (CsiExpression) value;
			// The concentration comes from the current target rather than from the item, so every
			// item rendered in this form shows the same number.
			final Concentration concentration = ((CalibrationPeak) owner.getTarget()).getConcentration();
			final String concString = numberFormat.format(concentration.getValue());
			assert labels.containsKey(csi);
			final String label = labels.get(csi);
			// An item whose isEnabled flag is true shows its bare label; any other item shows the
			// label combined with the concentration by the combo label template.
			return super.getListCellRendererComponent(list,
													  csi.isEnabled() ?
                                                          label :
                                                          ProcessorMessages.printf(ProcessorMessages.csiTabCSIComboLabelText$, concString, label),
													  index,
													  isSelected,
													  cellHasFocus);
		}
	}

	/**
	 * Action for finding a CSI's position and width.
	 */
	private class FindCsiAction extends ListeningAction {
		/**
		 * Default constructor.
		 */
		public FindCsiAction() {
			this.name = ProcessorMessages.csiTabFindCSIButtonText$;
			this.mnemonicKey = ProcessorMessages.firstChar(ProcessorMessages.csiTabFindCSIButtonMnemonic$);
			applyPending();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent ev) {
			GraphicsThreads.checkGraphicsThread(true);
			final Processor processor = owner.getHost();
			final FourierSpectrum spectrum = processor.getProcessorState().getSpectrum();
			if (spectrum.isReady()) {
				throw new IllegalStateException();
			}

			// A null result means the fit failed; failure skips the update and leads to the
			// warning dialog below.
			final double[] lsqResult = PhFitter.getPhPeakParams(spectrum, Double.NaN);
			final boolean success = lsqResult != null;
			if (success) {
				// lsqResult holds tolerance, position and width at indices 0, 1 and 2.
				final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
				// Each fitted value is clamped to its range before use, so an out-of-range fit is
				// stored at the nearest bound.
				final Double tolerance = ParameterRanges.floatRange.clamp(lsqResult[0]);
				assert tolerance != null;
				final CalibrationPeak pended = calib.withTolerance(tolerance);
				// The ppm range is converted to points first, so the fitted position is clamped in
				// the same unit the target stores.
				final Double position = spectrum.convertRange(FrequencyUnit.PPM, FrequencyUnit.PTS, ParameterRanges.ppmRangeAlias).clamp(
						lsqResult[1]);
				assert position != null;
				final CalibrationPeak centred = pended.withPosition(position);
				// The fitted width, in points, is converted to Hz, clamped to the same range the
				// width field allows, and converted back to points for storage.
				final double lw = spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, lsqResult[2]);
				final Double width = ParameterRanges.intensityRange.clamp(lw);
				assert width != null;
				final CalibrationPeak widthed = centred.withLinewidth(spectrum.convertScaleInverse(FrequencyUnit.HZ,
																								   FrequencyUnit.PTS,
																								   width));
				// The three updates are chained into one peak and applied in a single call.
				owner.applyChange(widthed, true);
			}

			if (success) {
				// On success only the status bar changes; on failure a warning dialog is shown
				// over the processor window.
				processor.getStatusBar().setTextDelayed(ProcessorMessages.findCSISuccessStatusText$);
			} else {
				LoggedOptionPane.message(processor.getWindow(), ProcessorMessages.findCSIErrorDialogText$,
						ProcessorMessages.findCSIErrorDialogTitle$, JOptionPane.WARNING_MESSAGE);
			}
		}
	}
}
