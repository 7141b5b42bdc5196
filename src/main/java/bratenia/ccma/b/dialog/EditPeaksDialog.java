package bratenia.ccma.b.dialog;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.desktop.PluralText;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.ExpressionField;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.RangeStatus;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements the editor for peak position, height and width. It is used when the user selects one or more peaks and
 * chooses to edit them.
 */
public final class EditPeaksDialog extends ButtonDialog
{
	/**
	 * The controller supplies the selection, the compound, the spectrum and the dialog owner; it
	 * is read again on OK and in the validity checks.
	 */
	private final CustomizerController context;
	/**
	 * Fixed at construction, so changing the selection while the dialog is open does not change
	 * which rules apply.
	 */
	private final boolean singleSelection;

	private CenterEditor centerEditor;
	private AmplitudeEditor amplitudeEditor;
	private WidthEditor widthEditor;

	private EditListener changeListener;
	private FocusListener focusListener;

	/**
	 * Constructor
	 */
	public EditPeaksDialog(CustomizerController context)
	{
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(context.getCompoundNavigator().getCompound());	// Need a giver

		this.context = context;
		// One selected peak allows expressions with variables; several peaks allow only plain
		// numbers, which are checked in validateMultipleSelection.
		singleSelection = this.context.getCompoundNavigator().getSelectedPeaks().size() == 1;

		initializeDialog2(this.context.getCustomizerFrame(), true);

		setTitle2(Messages.editPeaksDialogTitleText$);

		// The editors must exist by this point, because this call dereferences all three of them
		// and sets the starting OK button state and message.
		validateFields();
		installListeners();
	}

	/**
	 * Cleanup
	 */
	@Override
	protected void cleanup()
	{
		// No need to listen anymore
		uninstallListeners();

		// The field listeners are detached before the base cleanup so that no edit event validates
		// a dialog that is closing.
		super.cleanup();
	}

	/**
	 * Sets up the listeners that revalidate the fields
	 */
	private final void installListeners()
	{
		uninstallListeners();

		// Edit listener
		changeListener = new NoOpEditListener()
		{
			@Override
			public void onEdit(TextChangeEvent event)
			{
				validateFields();
			}

			@Override
			public void onValueChanged(Object value)
			{
				validateFields();
			}
		};
		// Every edit or value change in any field runs the whole validation again, since the
		// multi-selection amplitude limit depends on the width.
		centerEditor.addEditListener(changeListener);
		amplitudeEditor.addEditListener(changeListener);
		widthEditor.addEditListener(changeListener);

		// Focus listener
		focusListener = new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent evt)
			{
				validateFields();
			}

			@Override
			public void focusLost(FocusEvent evt)
			{
				validateFields();
			}
		};
		// The same-width status message in validateMultipleSelection reads widthEditor.hasFocus(), so focus
		// changes on the width field also trigger validation.
		widthEditor.addFocusListener(focusListener);
	}

	/**
	 * Removes the field listeners
	 */
	private final void uninstallListeners()
	{
		centerEditor.removeEditListener(changeListener);
		amplitudeEditor.removeEditListener(changeListener);
		widthEditor.removeEditListener(changeListener);

		widthEditor.removeFocusListener(focusListener);
	}

	/**
	 * Creates required GUI content of dialog. A center height and width label along with expression fields are
	 * included.
	 */
	@Override
	protected JComponent createContent()
	{
		PeakCompound compound = context.getCompoundNavigator().getPeakCompound();
		FourierSpectrum spectrum = context.getCompoundNavigator().getSpectrum();
		Set<PeakIndex> selectionSet = context.getCompoundNavigator().getSelectedPeaks();

		// We have a giver and we have selectedPeaks!
		assert selectionSet.size() > 0;
		assert compound != null;

		// Create main container
		JPanel panel = new JPanel(new GridBagLayout());

		// Header
		JLabel headerLabel = new JLabel();

		// 1 selected...
		if (selectionSet.size() == 1)
		{

			headerLabel.setText(Messages.singular(Messages.editPeaksDialogSelectionLabelText$));
		}
		// 2+ selected...
		else
		{
			headerLabel.setText(Strings.format(PluralText.plural(Messages.editPeaksDialogSelectionLabelText$),
					selectionSet.size()));
		}

		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));

		GridBagConstraints gbcSelect = new GridBagConstraints();
		gbcSelect.gridwidth = GridBagConstraints.REMAINDER;
		gbcSelect.insets = new Insets(3, 30, 30, 30);

		panel.add(headerLabel, gbcSelect);

		JLabel centerLabel = new JLabel(Messages.editPeaksDialogCenterLabelText$);
		// The width editor is built before the amplitude editor because AmplitudeEditor takes it
		// and listens to its edits.
		centerEditor = new CenterEditor(compound, spectrum, selectionSet);
		centerEditor.setColumns(12);

		Dimension dim = centerEditor.getPreferredSize();
		// The preferred size is pinned as the minimum too, so GridBagLayout keeps the 12 columns
		// when the dialog is small.
		centerEditor.setPreferredSize(dim);
		centerEditor.setMinimumSize(dim);

		JLabel widthLabel = new JLabel(Messages.editPeaksDialogWidthLabelText$);
		widthEditor = new WidthEditor(compound, spectrum, selectionSet);
		widthEditor.setColumns(12);

		dim = widthEditor.getPreferredSize();
		widthEditor.setPreferredSize(dim);
		widthEditor.setMinimumSize(dim);

		JLabel ampLabel = new JLabel(Messages.editPeaksDialogAmplitudeLabelText$);
		amplitudeEditor = new AmplitudeEditor(compound, spectrum, selectionSet, widthEditor);
		amplitudeEditor.setColumns(12);

		dim = amplitudeEditor.getPreferredSize();
		amplitudeEditor.setPreferredSize(dim);
		amplitudeEditor.setMinimumSize(dim);

		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.insets = new Insets(3, 30, 0, 20);
		gbcLabel.anchor = GridBagConstraints.WEST;

		GridBagConstraints gbcField = new GridBagConstraints();
		gbcField.insets = new Insets(3, 0, 0, 30);
		gbcField.gridwidth = GridBagConstraints.REMAINDER;

		panel.add(centerLabel, gbcLabel);
		panel.add(centerEditor, gbcField);
		panel.add(ampLabel, gbcLabel);
		panel.add(amplitudeEditor, gbcField);
		panel.add(widthLabel, gbcLabel);
		panel.add(widthEditor, gbcField);

		return panel;
	}

	/**
	 * Responds to button press events
	 */
	@Override
	protected void handleButton(AbstractButton button)
	{
		if (button == getOkButton())
		{
			assert isOkEnabled();

			// The result layout is [center, amplitude, width]. Each slot holds either the
			// Expression, when it has variables or was edited, or its evaluated number.
			Object[] ret = new Object[3];

			// Center setup
			Expression exp = centerEditor.getExpression();

			// Keeping the Expression is only expected with one peak selected; with several peaks
			// validateMultipleSelection rejects variables before OK can be enabled.
			if (exp.hasVariables() || centerEditor.isEdited())
			{
				// Should only have one item
				assert context.getCompoundNavigator().getSelectedPeaks().size() == 1;

				ret[0] = exp;
			}
			else
			{
				ret[0] = exp.evaluateSafe();
				assert ret[0] != null;
			}

			// Amplitude setup
			exp = amplitudeEditor.getExpression();

			if (exp.hasVariables() || amplitudeEditor.isEdited())
			{
				// Should only have one item
				assert context.getCompoundNavigator().getSelectedPeaks().size() == 1;

				ret[1] = exp;
			}
			else
			{
				ret[1] = exp.evaluateSafe();
				assert ret[1] != null;
			}

			// Width setup
			exp = widthEditor.getExpression();

			// A null width only happens with several peaks whose summary width was zero and left
			// empty, and it means the width is not set.
			if (exp == null)
			{
				ret[2] = null;
				assert context.getCompoundNavigator().getSelectedPeaks().size() > 1;
			}
			else
			{
				if (exp.hasVariables() || widthEditor.isEdited())
				{
					// Should only have one item
					assert context.getCompoundNavigator().getSelectedPeaks().size() == 1;

					ret[2] = exp;
				}
				else
				{
					ret[2] = exp.evaluateSafe();
				}
			}

			// A cancel stores null, and describeValue relies on that to tell the two outcomes
			// apart.
			setValue(ret);

			close(false);
		}
		else
		{
			setValue(null);

			close(true);
		}
	}

	/**
	 * Describe the selected values of this dialog
	 */
	@Override
	protected String describeValue()
	{
		String ret;

		final Object[] vals = (Object[]) getValue();

		if (vals != null)
		{
			// The width slot may be null, so its text and type print as null and "na" instead of
			// dereferencing it.
			final boolean na = vals[2] == null;

			ret = Strings.format("    Center(ppm): %s (%s)\n" + "  Amplitude(si): %s (%s)\n" + "      Width(si): %s ("
					+ "%s)\n", vals[0].toString(), vals[0].getClass().getSimpleName(), vals[1].toString(),
					vals[1].getClass().getSimpleName(), (na ? null : vals[2].toString()),
					(na ? "na" : vals[2].getClass().getSimpleName()));
		}
		else
		{
			ret = super.describeValue();
		}

		return ret;
	}

	/**
	 * Validates the fields and updates the status message and OK button
	 */
	private final void validateFields()
	{
		// Runs on every edit and focus change. Range errors are checked first for any selection;
		// the multi-selection rules run only after all three ranges pass.
		boolean centerValid = centerEditor.getStatus().isValid();
		boolean ampValid = amplitudeEditor.getStatus().isValid();
		boolean widthValid = widthEditor.getStatus().isValid();

		// Invalid?
		if (!centerValid || !ampValid || !widthValid)
		{
			showValidationError(centerValid, ampValid, widthValid);
			return;
		}

		// Valid so handle it
		if (singleSelection)
		{
			// Clear!
			getHeaderLabel().clear();

			// Set button state
			getOkButton().setEnabled(isOkEnabled());
		}
		else
		{
			validateMultipleSelection();
		}
	}

	/**
	 * Show validation error
	 */
	private final void showValidationError(boolean centerValid, boolean ampValid, boolean widthValid)
	{
		// Callers must pass at least one invalid flag; only the first invalid field, in the order
		// center, amplitude, width, is reported.
		if (centerValid && ampValid && widthValid)
		{
			throw new IllegalArgumentException("Need something invalid!");
		}

		String msg = null;

		RangeStatus cstat = centerEditor.getStatus();
		RangeStatus astat = amplitudeEditor.getStatus();
		RangeStatus wstat = widthEditor.getStatus();

		// Center invalid?
		if (!centerValid)
		{
			Format fmt = centerEditor.getLimits().createFormat();

			switch (cstat)
			{
				// Bad
				case INVALID:
					msg = centerEditor.getStatusText(false);
					break;

					// Too high
				case TOO_HIGH:

					// Max
					String maxStr = fmt.format(centerEditor.getLimits().getMax());

					// Single selection
					if (singleSelection)
					{
						// With one peak the limit value is put into the message; with several
						// peaks the limits are derived, so the plural text is shown without a
						// number.
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogCenterTooHighText$), maxStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogCenterTooHighText$);
						break;
					}

					// Too low
				case TOO_LOW:

					// Min
					String minStr = fmt.format(centerEditor.getLimits().getMin());

					// Single selection
					if (singleSelection)
					{
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogCenterTooLowText$), minStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogCenterTooLowText$);
						break;
					}

				case NULL:
					throw new IllegalStateException("Center should not be null");

				case VALID:
					throw new IllegalStateException("Center should be invalid");
			}
		}
		// Amplitude invalid?
		else if (!ampValid)
		{
			Format fmt = amplitudeEditor.getLimits().createFormat();

			switch (astat)
			{
				// Bad
				case INVALID:
					msg = amplitudeEditor.getStatusText(false);
					break;

					// Too high
				case TOO_HIGH:

					// Max
					String maxStr = fmt.format(amplitudeEditor.getLimits().getMax());

					// Single selection
					if (singleSelection)
					{
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogAmpTooHighText$), maxStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogAmpTooHighText$);
						break;
					}

					// Too low
				case TOO_LOW:

					// Min
					String minStr = fmt.format(amplitudeEditor.getLimits().getMin());

					// Single selection
					if (singleSelection)
					{
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogAmpTooLowText$), minStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogAmpTooLowText$);
						break;
					}

				case NULL:
					throw new IllegalStateException("Amp should not be null");

				case VALID:
					throw new IllegalStateException("Amp should be invalid!");
			}
		}
		// Width invalid?
		else if (!widthValid)
		{
			Format fmt = widthEditor.getLimits().createFormat();

			switch (wstat)
			{
				// Bad
				case INVALID:
					msg = widthEditor.getStatusText(false);
					break;

					// Too high
				case TOO_HIGH:

					// Max
					String maxStr = fmt.format(widthEditor.getLimits().getMax());

					// Single selection
					if (singleSelection)
					{
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogWidthTooHighText$), maxStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogWidthTooHighText$);
						break;
					}

					// Too low
				case TOO_LOW:

					// Min
					String minStr = fmt.format(widthEditor.getLimits().getMin());

					// Single selection
					if (singleSelection)
					{
						msg = Strings.format(PluralText.singular(Messages.editPeaksDialogWidthTooLowText$), minStr);
						break;
					}
					// Multi selection
					else
					{
						msg = PluralText.plural(Messages.editPeaksDialogWidthTooLowText$);
						break;
					}

				// An empty width is allowed when several peaks are selected. The message stays
				// null, but the OK button is still disabled below.
				case NULL:
					assert !singleSelection;
					break;

				case VALID:
					throw new IllegalStateException("Width should be invalid!");
			}
		}

		// Disable button
		getOkButton().setEnabled(false);

		// Set message
		getHeaderLabel().setMessage(msg, Severity.ERR);
	}

	/**
	 * Validates the fields when several peaks are selected
	 */
	private final void validateMultipleSelection()
	{
		// Checks run in order, and the first failure sets the message: variables in any field,
		// then the amplitude above the computed scale, then an unchanged width.
		assert !singleSelection;	// single selection is handled elsewhere

		boolean valid = true;
		String msg = null;
		Severity severity = null;

		// Grab current expressions
		Expression cexp = centerEditor.getExpression();
		Expression aexp = amplitudeEditor.getExpression();
		Expression wexp = widthEditor.getExpression();

		// Case 1: variables exist
		if (cexp.hasVariables())
		{
			valid = false;
			severity = Severity.ERR;
			msg = Messages.editPeaksDialogNoVarsText$;
		}
		else if (aexp.hasVariables())
		{
			valid = false;
			severity = Severity.ERR;
			msg = Messages.editPeaksDialogNoVarsText$;
		}
		else if ((wexp != null) && wexp.hasVariables())
		{
			valid = false;
			severity = Severity.ERR;
			msg = Messages.editPeaksDialogNoVarsText$;
		}

		// Case 2: amplitude is too high
		if (valid)
		{
			// Compute maximum
			double maxAmp = Double.NEGATIVE_INFINITY;

			try
			{
				// No variables remain at this point, so evaluation without a variable map is
				// expected to succeed; failure is treated as a broken invariant.
				maxAmp = aexp.evaluateChecked(null, false, true, true, true, true);
			}
			catch (ExpressionParseException pe2)
			{
				// Can't happen!
				throw new IllegalStateException(aexp.getInfix() + " should have evaluated!");
			}

			// But compute maximum scale
			double intrinsicScale = computeScale();

			// The scale is rounded through the field's own format before comparing, so a value
			// typed exactly as displayed is not rejected. For example, with two fraction digits a
			// scale of 12.345 becomes 12.35, and 12.35 passes.
			if (maxAmp > Double.parseDouble(amplitudeEditor.getLimits().createFormat().format(intrinsicScale)))
			{
				valid = false;
				severity = Severity.ERR;
				msg = PluralText.plural(Messages.editPeaksDialogAmpTooHighText$);
			}
		}

		// Case 3: Width hasn't changed
		if (valid)
		{
			// An unchanged width is reported with OK severity, so OK stays enabled if another
			// field changed.
			boolean noUpdate = (widthEditor.getInitialValue() == null);
			boolean narrow = (wexp != null) || widthEditor.hasFocus();

			if (noUpdate && narrow)
			{
				msg = Messages.editPeaksDialogSameWidthStatusText$;
				severity = Severity.OK;
			}

			if (msg == null)
			{
				getHeaderLabel().clear();
			}
			else
			{
				getHeaderLabel().setMessage(msg, severity);
			}

			getOkButton().setEnabled(isOkEnabled());
		}
		else
		{
			getOkButton().setEnabled(false);
			getHeaderLabel().setMessage(msg, severity);
		}
	}

	/**
	 * Computes the largest allowed amplitude for the selected peaks
	 *
	 * @return scale for the selected peaks
	 */
	private final double computeScale()
	{
		// Get context
		SelectionController sctx = context.getCompoundNavigator();
		FourierSpectrum spectrum = sctx.getSpectrum();
		Set<PeakIndex> selectionSet = sctx.getSelectedPeaks();
		PeakCompound compound = sctx.getPeakCompound();

		assert (compound != null) && (spectrum != null) && (selectionSet.size() > 0);
		assert !singleSelection;

		// Compute width value
		Double widthValue = null;
		Expression wexp = widthEditor.getExpression();

		if (wexp != null)
		{
			widthValue = wexp.evaluateSafe();

			// The width field passed its range check before this runs, so a non-finite value is
			// treated as a broken invariant.
			if ((widthValue == null) || Double.isNaN(widthValue) || Double.isInfinite(widthValue))
			{
				throw new RuntimeException("this should never happen!");
			}
		}

		// Compute max scale
		double maxScale = Double.NEGATIVE_INFINITY;

		for (PeakIndex idx : selectionSet)
		{
			maxScale = Math.max(maxScale, compound.getPeakScale(idx));
		}

		// Empty or low scale range? Then reset to values of unity.
		boolean resetScale = maxScale <= 0.0;

		// When every selected peak scale is zero or negative, or the loop found nothing, a copy of
		// the compound is used so the edited compound is not changed.
		if (resetScale)
		{
			compound = new PeakCompound(compound);

			for (PeakIndex idx : selectionSet)
			{
				compound.setPeakPosition(idx, Expression.ONE);
			}

			maxScale = 1.0;
		}

		// Compute intrinsic width
		double width = (widthValue == null) ? -1 : widthValue * spectrum.spanPoint();

		// Capture the curve and compute it's absolute control height
		WorkoutCurve curve = new WorkoutCurve(compound, spectrum, selectionSet, width, false);

		double absoluteHeight = curve.maxValue();

		// Use intrinsic scale to compute current scale height
		double scaleHeight = spectrum.convertUnitInverse(IntensityUnit.PTS, IntensityUnit.SI, absoluteHeight);

		// Compute intrinsic scale: spectrum height / maximum peak height (with correction for zero peaks addressed),
		// intrinsic in the sense that all peaks are at unity for this computation.
		assert maxScale > 0;
		// The height is scaled to a largest peak scale of 5000. For example, a scaleHeight of 2.0
		// with maxScale 4 gives 2.0 × 1250 = 2500.
		double intrinsicScale = (scaleHeight * (5000. / maxScale));

		// Done
		return intrinsicScale;
	}

	/**
	 * Tells whether the OK button may be enabled
	 */
	private final boolean isOkEnabled()
	{
		// OK is enabled when any field differs from its initial value; the width counts only when
		// it is not empty.
		boolean ret = !centerEditor.updateIcon() || !amplitudeEditor.updateIcon()
				|| (!widthEditor.updateIcon() && (widthEditor.getExpression() != null));

		return ret;
	}

	/**
	 * Implements edit field custom to this panel
	 */
	private static abstract class FieldEditor extends ExpressionField
	{
		private Expression value = null;
		private final boolean single;
		private boolean dependent = false;

		/**
		 * Protected constructor for subclasses
		 */
		public FieldEditor(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet, NumberLimits limits)
		{
			// The limits passed here may be placeholders. Subclasses may replace them once
			// computeValue has run.
			super(limits, compound.getVariables());

			if ((selectionSet == null) || (selectionSet.size() == 0) || (spectrum == null))
			{
				throw new IllegalArgumentException();
			}

			single = selectionSet.size() == 1;

			// computeValue runs inside this constructor, before the subclass fields are assigned.
			// It may only use its arguments, isSingle(), and fields that have no initializer.
			value = computeValue(compound, spectrum, selectionSet);

			// Dependence is tracked only for multiple selections, where one number replaces
			// several peaks' expressions.
			dependent = single ? false : anyVariable(compound, selectionSet);

			setExpressionButtonEnabled(single);
		}

		/**
		 * Computes the initial value of the field
		 */
		protected abstract Expression computeValue(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet);

		/**
		 * Tells whether any selected peak has variables in its expression
		 */
		protected abstract boolean anyVariable(PeakCompound compound, Set<PeakIndex> selectionSet);

		/**
		 * has expression
		 */
		@Override
		protected boolean hasExpression()
		{
			if (isSingle())
			{
				return super.hasExpression();
			}

			// With several peaks the field shows as an expression only if some peak's expression
			// had variables and the field still holds its initial value.
			return hasDependent() && updateIcon();
		}

		/**
		 * Returns the initial value of the field
		 */
		protected Expression getInitialValue()
		{
			return value;
		}

		/**
		 * Tells whether the current expression equals the initial value
		 */
		protected boolean updateIcon()
		{
			return GuiUtils.safeEquals(getExpression(), value);
		}

		/**
		 * Tells whether exactly one peak is selected
		 */
		protected boolean isSingle()
		{
			return single;
		}

		/**
		 * Tells whether, with several peaks selected, any of their expressions has variables, so that the peaks may
		 * depend on each other in ways that are not declared.
		 */
		protected boolean hasDependent()
		{
			return dependent;
		}
	}

	/**
	 * Implements field editor for Center text field
	 */
	private static class CenterEditor extends FieldEditor
	{
		/**
		 * This field must keep no initializer. It is assigned in computeValue during the super
		 * constructor, and an initializer would reset it to null afterwards.
		 */
		private DoubleRange range;

		/**
		 * Constructor
		 */
		public CenterEditor(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet)
		{
			// These limits are placeholders, replaced just below by the range computed in
			// computeValue.
			super(compound, spectrum, selectionSet, NumberLimits.ofDoubles(1.0, 1.0, 100, 100));

			// Update limits to true values
			setLimits(NumberLimits.ofDoubles(range.getLower().doubleValue(), range.getUpper().doubleValue(),
					ParameterRanges.ppmSpinner.getMinFractionDigits(), ParameterRanges.ppmSpinner.getMaxFractionDigits()));

			setNullAllowed(false);
			setExpression(getInitialValue());
		}

		/**
		 * compute center value
		 */
		@Override
		protected Expression computeValue(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet)
		{
			// Hold...
			Expression ret = null;

			// Single selection case
			if (isSingle())
			{
				// Take the selected peak's expression
				for (PeakIndex idx : selectionSet)
				{
					// The loop runs once because exactly one peak is selected.
					ret = compound.getPeakHeight(idx);
				}

				// Offset range?
				range = ParameterRanges.offsetRange;
			}
			// Multi selection case
			else
			{
				// Find the lowest and highest peak values
				double min = Double.MAX_VALUE, max = (-Double.MAX_VALUE);

				for (PeakIndex idx : selectionSet)
				{
					final double peakPos = compound.getPeakMagnitude(idx);

					min = Math.min(min, peakPos);
					max = Math.max(max, peakPos);
				}

				// Summary of the selected peaks
				final Bump curveBump = SpectrumHelper.computeSummary(compound, spectrum, selectionSet);

				ret = Expression.fromNumber(curveBump.center);

				// And the range too
				range = new DoubleRange(curveBump.center + (-999.0 - min), curveBump.center + (999.0 - max));
			}

			assert ret != null;

			return ret;
		}

		/**
		 * Detects implicit interdependence
		 */
		@Override
		protected boolean anyVariable(PeakCompound compound, Set<PeakIndex> selectionSet)
		{
			boolean ret = false;

			for (PeakIndex idx : selectionSet)
			{
				if (compound.getPeakHeight(idx).hasVariables())
				{
					ret = true;
					break;
				}
			}

			return ret;
		}
	}

	/**
	 * Implements field editor for Width text field
	 */
	private static class WidthEditor extends FieldEditor
	{
		private FourierSpectrum scaleField = null;

		/**
		 * Constructor
		 */
		public WidthEditor(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet)
		{
			super(compound, spectrum, selectionSet,
					NumberLimits.ofDoubles(ParameterRanges.scaleSpinner.getMin().doubleValue(), ParameterRanges.scaleSpinner.getMax().doubleValue(),
							ParameterRanges.scaleSpinner.getMinFractionDigits(), ParameterRanges.scaleSpinner.getMaxFractionDigits()));

			scaleField = spectrum;

			// Only multiple selections may leave the width empty, which matches the
			// zero-summary-width case below.
			setNullAllowed(!isSingle());
			setExpression(getInitialValue());
		}

		/**
		 * compute Width value
		 */
		@Override
		protected Expression computeValue(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet)
		{
			// Hold...
			Expression ret = null;

			// Single selection case
			if (isSingle())
			{
				// Take the selected peak's expression
				for (PeakIndex idx : selectionSet)
				{
					ret = compound.getPeakWidth(idx);
				}
			}
			// Multi selection case
			else
			{
				// Compute summary curve
				final Bump curveBump = SpectrumHelper.computeSummary(compound, spectrum, selectionSet);

				// No width when the summary width is zero
				ret = (curveBump.width == 0) ? null : Expression.fromNumber(curveBump.width);
			}

			return ret;
		}

		/**
		 * Detects implicit dependence
		 */
		@Override
		protected boolean anyVariable(PeakCompound compound, Set<PeakIndex> selectionSet)
		{
			boolean ret = false;

			for (PeakIndex idx : selectionSet)
			{
				if (compound.getPeakWidth(idx).hasVariables())
				{
					ret = true;
					break;
				}
			}

			return ret;
		}

		/**
		 * create width expression
		 */
		@Override
		protected Expression createExpression(double value)
		{
			if (isSingle())
			{
				return SpectrumHelper.buildRegenExpression(scaleField, value);
			}
			else
			{
				return super.createExpression(value);
			}
		}

		/**
		 * has expression width
		 */
		@Override
		protected boolean hasExpression()
		{
			if (isSingle())
			{
				return super.hasExpression();
			}

			if (getExpression() == null)
			{
				return hasDependent();
			}

			// With several peaks and a width entered, the field shows as an expression once its
			// value changes.
			return !updateIcon() || super.hasExpression();
		}
	}

	/**
	 * Implements field editor for amplitude text field
	 */
	private static class AmplitudeEditor extends FieldEditor
	{
		private FourierSpectrum context;
		private Map valueMap;
		private WidthEditor widthEditor;

		/**
		 * Constructor
		 */
		public AmplitudeEditor(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet,
				WidthEditor widthEditor)
		{
			// One peak is limited to 0–5000. Several peaks get an open upper bound because their
			// real limit comes from computeScale in validateMultipleSelection.
			super(compound, spectrum, selectionSet, (selectionSet.size() == 1) ? NumberLimits.ofDoubles(0.0, 5000.0,
					ParameterRanges.widthSpinner.getMinFractionDigits(), ParameterRanges.widthSpinner.getMaxFractionDigits()) :
					NumberLimits.ofDoubles(0.0, Double.MAX_VALUE, ParameterRanges.widthSpinner.getMinFractionDigits(), ParameterRanges.widthSpinner.getMaxFractionDigits()));

			// Save the widthField expression
			this.widthEditor = widthEditor;

			context = spectrum;
			valueMap = compound.getVariables();

			setNullAllowed(false);
			setExpression(getInitialValue());

			// Handle alterations of peer "width for effect" fields
			this.widthEditor.addEditListener(new NoOpEditListener()
			{
				@Override
				public void onEdit(TextChangeEvent event)
				{
					// Recompute the amplitude from the new width unless it has been edited
					if (!isEdited() && isSingle())
					{
						updateFromWidth();
					}
				}
			});
		}

		/**
		 * Compute amplitude position
		 */
		@Override
		protected Expression computeValue(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> selectionSet)
		{
			// Hold...
			Expression ret = null;

			// Single selection case
			if (isSingle())
			{
				// Take the selected peak's expression
				for (PeakIndex idx : selectionSet)
				{
					ret = compound.getPeakPosition(idx);
				}
			}
			// Multi selection case
			else
			{
				// Result is a number
				final Bump curveBump = SpectrumHelper.computeSummary(compound, spectrum, selectionSet);

				ret = Expression.fromNumber(curveBump.amplitude);
			}

			assert ret != null;

			return ret;
		}

		/**
		 * Detects implicit interdependence
		 */
		@Override
		protected boolean anyVariable(PeakCompound compound, Set<PeakIndex> selectionSet)
		{
			boolean ret = false;

			for (PeakIndex idx : selectionSet)
			{
				if (compound.getPeakPosition(idx).hasVariables())
				{
					ret = true;
					break;
				}
			}

			return ret;
		}

		/**
		 * Create amplitude expression
		 */
		@Override
		protected Expression createExpression(double value)
		{
			// Build the composite if a single expression is selected
			if (isSingle())
			{
				// Grab the width for effect expression
				Expression widthExpression = this.widthEditor.getExpression();

				if (widthExpression == null)
				{
					// With no width, the amplitude is stored as a plain number.
					return Expression.fromNumber(value);
				}
				else
				{
					try
					{
						// Find the width in the context of the map of variables
						double widthValue = widthExpression.evaluateChecked(valueMap, false, false, false, true, false);

						return SpectrumHelper.buildCombinedExpression(context, value, widthValue);
					}
					catch (ExpressionParseException pe)
					{
						throw new RuntimeException(pe);
					}
				}
			}
			else
			{
				return super.createExpression(value);
			}
		}

		/**
		 * has expression amplitude
		 */
		@Override
		protected boolean hasExpression()
		{
			if (isSingle())
			{
				return super.hasExpression();
			}

			return super.hasExpression() || (!updateIcon() && (getExpression() != null));
		}

		/**
		 * update from width
		 */
		private void updateFromWidth()
		{
			assert isSingle();

			final Expression exp = getExpression();
			assert exp != null;

			try
			{
				// The current amplitude is re-evaluated with the variables and rebuilt through
				// createExpression, so it picks up the current width.
				setExpression(createExpression(exp.evaluateChecked(valueMap, false, false, false, true, true)));
			}
			catch (ExpressionParseException pe)
			{
				throw new RuntimeException(pe);
			}
		}
	}
}
