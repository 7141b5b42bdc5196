/*
 * Builds the Swing controls for editing a satellite correction term: a read-only center in ppm, a
 * read-only region size in Hz, an editable target width in Hz and a satellites check box. Each
 * refresh reads the module's current target term, converts its point-based values through the
 * working spectrum, and then re-evaluates the status message and the OK button. User edits go back
 * to the module through applyChange, and the module's onTargetChanged calls updateFromTarget to
 * refresh the panel. The updating flag stops check box changes made during a refresh from being
 * taken as user edits.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.processor3.ProcessorPipeline;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Processing parameter control panel definition.
 */
final class ConfigPanel extends ModuletControls {
	/**
	 * Infinite bounds let the read-only region size field show any value, while the fraction
	 * digits follow the intensity spinner so it matches the precision of the width field.
	 */
	public static final NumberLimits unboundedRange = NumberLimits.ofDoubles(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, ParameterRanges.intensitySpinner.getMinFractionDigits(), ParameterRanges.intensitySpinner.getMaxFractionDigits());
	private final ProcessingModule host;
	private final FourierSpectrum sourceModel;

	/**
	 * True while updateFields pushes model values into the widgets, so the item listener ignores
	 * the check box events that setSelected fires.
	 */
	private boolean updating = false;
	private StringField centerField;
	private NumberField regionSizeField;
	private NumberField targetWidthField;
	private JCheckBox satellitesCheckBox;
	/**
	 * Formats the center position with the ppm unit for the read-only center field.
	 */
	private final NumberFormat format = new UnitDecimalFormat(FrequencyUnit.PPM);

	private ItemListener checkListener;
	private EditListener fieldListener;

	/**
	 * Creates a new parameter panel.
	 *
	 * @param host Parent processing module
	 * @param spectrum Working spectrum
	 */
	ConfigPanel(ProcessingModule host, FourierSpectrum spectrum) {
		super(host);
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(host);
		this.host = host;
		sourceModel = spectrum;
		// Order matters: the widgets must exist before updateFields reads them, and the listeners
		// are attached only after the first refresh, so the initial setSelected call reaches no
		// listener.
		setContent(buildPanel());
		updateFields();
		addListeners();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// updateFields and updateWarnings both read isEnabled, so refreshing here makes the child
		// widgets and the OK button follow the panel's enabled state.
		updateFields();
	}

	/**
	 * Handles closing this panel.
	 */
	@Override
	public void release() {
		// Listeners are detached before the base release so that no widget event reaches the
		// module after the panel closes.
		removeListeners();
		super.release();
	}

	void updateFromTarget() {
		updateFields();
	}

	/**
	 * Sets up listeners for various widget events.
	 */
	private void addListeners() {
		checkListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				ItemSelectable source = e.getItemSelectable();
				// The handler flips the model's sidebands flag instead of reading the box, so the
				// model stays the source of truth.
				if (!updating && source == satellitesCheckBox) {
					SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) host.getTarget();
					assert model != null;
					host.applyChange(model.withSidebands(!model.isSidebands()), true);
				}
			}
		};
		satellitesCheckBox.addItemListener(checkListener);
		fieldListener = new NoOpEditListener() {
			@Override
			public void onEdit(TextChangeEvent event) {
				// Every keystroke re-evaluates the warnings against a preview model that uses the
				// typed width, without changing the module target.
				updateWarnings(true);
			}
			@Override
			public void onValueChanged(Object key) {
				if (key == targetWidthField) {
					SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) host.getTarget();
					SatelliteCorrectionTerm newModel = model.withWidth(readTargetWidth());
					// When the clamped and converted width leaves the model equal, no change is
					// applied, and updateFields instead redisplays the model's own width in the
					// field.
					if (!model.equals(newModel))
						host.applyChange(newModel, true);
					else
						updateFields();
				}
			}
		};
		targetWidthField.addEditListener(fieldListener);
	}

	/**
	 * Removes the panel listeners.
	 */
	private void removeListeners() {
		satellitesCheckBox.removeItemListener(checkListener);
		targetWidthField.removeEditListener(fieldListener);
	}

	/**
	 * Creates the components.
	 *
	 * @return The panel
	 */
	private JPanel buildPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// Labels get a 5-pixel gap on the top, bottom and right, while fields use zero insets.
		Insets insets = new Insets(5, 0, 5, 5);
		Insets zeroInsets = new Insets(0, 0, 0, 0);
		JLabel label = new JLabel(ProcessorMessages.scTabCenterLabelText$);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = insets;
		panel.add(label, gbc);
		centerField = new StringField();
		centerField.setColumns(6);
		centerField.setMinimumSize(centerField.getPreferredSize());
		centerField.setEditable(false);
		gbc.insets = zeroInsets;
		// REMAINDER ends the row after each field, so each label and its field form one row;
		// gridwidth is set back to 1 before the next label.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(centerField, gbc);
		label = new JLabel(ProcessorMessages.scTabRegionSizeLabelText$);
		gbc.insets = insets;
		gbc.gridwidth = 1;
		panel.add(label, gbc);
		regionSizeField = new NumberField(unboundedRange);
		regionSizeField.setColumns(6);
		regionSizeField.setMinimumSize(regionSizeField.getPreferredSize());
		regionSizeField.setEditable(false);
		gbc.insets = zeroInsets;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(regionSizeField, gbc);
		label = new JLabel(ProcessorMessages.scTabTargetWidthLabelText$);
		gbc.insets = insets;
		gbc.gridwidth = 1;
		panel.add(label, gbc);
		targetWidthField = new TargetWidthField(ParameterRanges.intensitySpinner);
		targetWidthField.setColumns(6);
		targetWidthField.setMinimumSize(targetWidthField.getPreferredSize());
		targetWidthField.setFocusLostBehavior(1);
		gbc.insets = zeroInsets;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(targetWidthField, gbc);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = insets;
		// The check box spans both columns and is centered without stretching.
		gbc.gridwidth = 2;
		satellitesCheckBox = new JCheckBox(ProcessorMessages.scTabUseSatellitesLabelText$);
		panel.add(satellitesCheckBox, gbc);
		return panel;
	}

	/**
	 * Copies the target model into every widget while updating is set. The width is stored in
	 * points and shown in Hz, and the center is shown in ppm. The window is a half-width, so it is
	 * doubled before conversion: a window of 10 points is shown as the Hz span of 20 points.
	 */
	private void updateFields() {
		updating = true;
		boolean enabled = isEnabled();
		SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) host.getTarget();
		assert model != null;
		satellitesCheckBox.setSelected(model.isSidebands());
		satellitesCheckBox.setEnabled(enabled);
		double hzWidth = sourceModel.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, model.getWidth());
		targetWidthField.setNumberValue(hzWidth);
		targetWidthField.setEnabled(enabled);
		double ppmCenter = sourceModel.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, model.getPosition());
		String sCenter = format.format(ppmCenter);
		centerField.setStringValue(sCenter);
		double areaHz = sourceModel.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, model.getWindow() * 2.0);
		regionSizeField.setNumberValue(areaHz);
		// With fromEdits false, the warnings check the stored model rather than the text in the
		// field.
		updateWarnings(false);
		updating = false;
	}

	/**
	 * Picks one status message and sets the OK button state. An unparseable width shows the
	 * field's own error and disables OK. Otherwise the code warns about the first failed check, in
	 * the order fit, baseline, region width; if none fails it shows the help text. OK also needs
	 * the panel to be enabled and the model not to be an identity term.
	 */
	private void updateWarnings(boolean fromEdits) {
		boolean valid = targetWidthField.getEditedValue() != null;
		boolean okay = isEnabled() && valid;
		if (!valid) {
			String text = targetWidthField.getStatusText(false);
			getMessagePanel().setMessage(text, StatusLabel.Severity.ERR);
		} else {
			SatelliteCorrectionTerm model;
			// While the user types, the checks run on a copy that holds the typed width, so the
			// warnings follow the edit before it is committed.
			if (fromEdits)
				model = ((SatelliteCorrectionTerm) host.getTarget()).withWidth(readTargetWidth());
			else
				model = (SatelliteCorrectionTerm) host.getTarget();
			boolean baselineOk = isBaselineOk(model);
			boolean fitGood = isFitGood(model);
			boolean regionWide = isRegionWide(model);
			if (!fitGood)
				getMessagePanel().setMessage(ProcessorMessages.scTabBadFitWarningText$, StatusLabel.Severity.WARN);
			else if (!baselineOk)
				getMessagePanel().setMessage(ProcessorMessages.scTabBaselineWarningText$, StatusLabel.Severity.WARN);
			else if (!regionWide)
				getMessagePanel().setMessage(ProcessorMessages.scTabBadRegionWarningText$, StatusLabel.Severity.WARN);
			else
				showHelpText();
			okay = okay && !model.isIdentity();
		}
		getOkButton().setEnabled(okay);
	}

	    /**
	     * Requires the spectrum to be small at both edges of the region. The edges are center
	     * minus and plus the window, rounded inward and clamped to the array, and the larger
	     * absolute value there must be below 4 percent of the height. Example: center 100.4,
	     * window 10 and height 50 give indices 91 and 110, which pass if both magnitudes are under
	     * 2.
	     */
	    private boolean isBaselineOk(SatelliteCorrectionTerm model) {
		assert model != null;
		double[] frequencyData = sourceModel.getFrequencyData();
		assert frequencyData != null;
		double center = model.getPosition();
		double target = model.getWindow();
		int i1 = (int) Math.max(0.0D, Math.ceil(center - target));
		int i2 = (int) Math.min(frequencyData.length - 1, Math.floor(center + target));
		double value = Math.max(Math.abs(frequencyData[i1]), Math.abs(frequencyData[i2]));
		double allowable = model.getHeight() * 0.04D;
		return value < allowable;
	}

	/**
	 * Accepts the fit when two values lie within 10 percent of the model height: the largest data
	 * value inside the region and the data value at the truncated center index. Example: height
	 * 200 allows a difference below 20, so a maximum of 185 passes and 175 fails.
	 */
	private boolean isFitGood(SatelliteCorrectionTerm model) {
		assert model != null;
		double[] frequencyData = sourceModel.getFrequencyData();
		assert frequencyData != null;
		double center = model.getPosition();
		double targetWidth = model.getWindow();
		int startIndex = (int) Math.max(0.0D, Math.ceil(center - targetWidth));
		int endIndex = (int) Math.min(frequencyData.length - 1, Math.floor(center + targetWidth));
		double high = frequencyData[startIndex];
		for (int i = startIndex; i <= endIndex; ++i) {
			high = Math.max(high, frequencyData[i]);
		}
		double allowable = model.getHeight() * 0.1D;
		double delta1 = Math.abs(high - model.getHeight());
		double delta2 = Math.abs(frequencyData[(int) center] - model.getHeight());
		return delta1 < allowable && delta2 < allowable;
	}

	/**
	 * Builds a peak profile from the model's height, position and width, cut off at 0.5 percent of
	 * the height. The half-width window must cover half of that profile's full width; for example,
	 * a full width of 30 needs a window of at least 15.
	 */
	private boolean isRegionWide(SatelliteCorrectionTerm model) {
		assert model != null;
		double height = model.getHeight();
		double threshold = height * 0.005D;
		PeakProfile result = PeakProfile.createProfile(height, model.getPosition(), model.getWidth(), threshold);
		double actualWidth = result.getFullWidth() / 2.0D;
		return model.getWindow() >= actualWidth;
	}

	/**
	 * Reads the Hz value, clamps it to the intensity range, and converts it to points, the unit
	 * the model stores.
	 */
	private double readTargetWidth() {
		double hzWidth = targetWidthField.getNumberValue().doubleValue();
		double clampedWidth = ParameterRanges.intensityRangeAlias.clamp(hzWidth);
		return sourceModel.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, clampedWidth);
	}

	/**
	 * This number field lets focus leave only for a pipeline view whose hovered item is one of
	 * this module's overlays, so the user can drag the region while a width edit is still pending.
	 * It refuses focus changes to any other component.
	 */
	private class TargetWidthField extends NumberField {
		public TargetWidthField(NumberLimits spinner) {
			super(spinner);
		}
		@Override
		protected boolean isFocusChangeAllowed(Component component) {
			if (component instanceof ProcessorPipeline) {
				CanvasItem item = ((ProcessorPipeline) component).getHoveredItem();
				return item instanceof ProcessingToolsHighlight || item instanceof ToolOverlay || item instanceof RangeOverlay;
			} else {
				return false;
			}
		}
	}
}
