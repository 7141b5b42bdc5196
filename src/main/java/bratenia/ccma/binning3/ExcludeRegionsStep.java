/*
 * Fourth binning page: a validated text field takes excluded regions as "lower - upper" pairs
 * separated by commas and stores them in the shared BinningSettings as a DoubleRange array.
 * RangeFormatter parses strictly through parseRanges, so a range outside the normalized range
 * counts as a parse failure. getRegionsStatus reparses invalid text leniently to tell out-of-range
 * input from malformed input, and updateStatus shows the matching error. Edits refresh the status,
 * committed values go to the settings, and settings changes reload the field.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step for entering excluded regions.
 */
final class ExcludeRegionsStep
    extends WizardPage
{
    /**
     * Formatted into the example text; outOfRangeExample and exampleRegions fill its other two
     * placeholders.
     */
    static final DoubleRange[] exampleRange = new DoubleRange[] {
        new DoubleRange(4.68, 4.88)
    };
    private static final DoubleRange[] outOfRangeExample = new DoubleRange[] {
        new DoubleRange(5.30, 6.30)
    };
    private static final DoubleRange[] exampleRegions = new DoubleRange[] {
        new DoubleRange(2.89, 2.93),
        new DoubleRange(1.71, 1.79),
        new DoubleRange(0.59, 0.65),
        new DoubleRange(-0.01, 0.01)
    };


    private final ValidatedTextField regionsField;
    private StateListener darkRegionsListener;
    private EditListener regionsFieldListener;


    /**
     * The layout is built and the listeners attached here, once. release only detaches the
     * listeners.
     */
    ExcludeRegionsStep(BinningWizard wizard)
    {
        super("excludeRegionsStep", wizard, ProfilerMessages.binningWiz4Title$, ProfilerMessages.binningWiz4Summary$);

        regionsField = new ValidatedTextField(new RangeFormatter());

        buildLayout();
        addListeners();
    }


    @Override
    protected void release()
    {
        removeListeners();
    }


    private void buildLayout()
    {
        setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        final JLabel regionSubhead = new JLabel(ProfilerMessages.binningWiz4ExcRegionsLabelText$);
        constraints.anchor = GridBagConstraints.WEST;
        add(regionSubhead, constraints);
        // Zero columns drops the column-based width, so the 400-pixel width set next is used while
        // the field's natural height is kept.
        regionsField.setColumns(0);
        final int height = regionsField.getPreferredSize().height;
        regionsField.setPreferredSize(new Dimension(400, height));
        add(regionsField, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        final JFormattedTextField.AbstractFormatter regionsFormatter = new RangeFormatter();
        String exampleDoubleRange = null;
        String outOfRangeDoubleRange = null;
        String exampleDoubleRegions = null;
        // valueToString is called through the AbstractFormatter type, which declares
        // ParseException, so the catch is required; on failure the example strings stay null.
        try {
            exampleDoubleRange = regionsFormatter.valueToString(exampleRange);
            outOfRangeDoubleRange = regionsFormatter.valueToString(outOfRangeExample);
            exampleDoubleRegions = regionsFormatter.valueToString(exampleRegions);
        } catch (final ParseException e) {
            Log.logWithCause("Error encountered parsing example", e);
        }
        // Six blank lines make a placeholder whose size is measured and fixed on the panel before
        // the real example text is set, so the text cannot change the panel's preferred size.
        final JLabel exampleLabel = new JLabel("<html><br><br><br><br><br><br></html>");
        final JPanel examplePanel = new DescriptionPanel(exampleLabel);
        constraints.insets = new Insets(20, 0, 0, 0);
        final int pWidth = examplePanel.getPreferredSize().width;
        examplePanel.setPreferredSize(null);
        final int pHeight = examplePanel.getPreferredSize().height;
        examplePanel.setPreferredSize(new Dimension(pWidth, pHeight));
        exampleLabel.setText(ProfilerMessages.printf(ProfilerMessages.binningWiz4ExampleLabelText$,
            exampleDoubleRange, outOfRangeDoubleRange, exampleDoubleRegions));
        add(examplePanel, constraints);

        regionsField.setCommittedValue(exampleRange);

        loadRegions();
        updateStatus();
    }


    private void loadRegions() {
        // Null stored regions show as an empty field, which stringToValue reads back as an empty
        // array.
        DoubleRange[] regions = ((BinningSettings) getWizard().getResult()).getExcludedRegions();
        if (regions == null) {
            regions = new DoubleRange[0];
        }
        this.regionsField.setCommittedValue(regions);
    }


    private void updateStatus() {
        boolean firstPage = true;
        String message = null;
        final Validity status = getRegionsStatus();
        if (!status.isValid())
        {
            // Out-of-range input is told the bounds of DEFAULT_NORMALIZED_RANGE; any other invalid
            // text gets the general warning.
            if (status == RegionStatus.OUT_OF_RANGE)
            {
                message = ProfilerMessages.printf(
                    ProfilerMessages.binningWiz4InvalidRegionsOutOfRangeText$,
                    BinningSettings.DEFAULT_NORMALIZED_RANGE.getLower(),
                    BinningSettings.DEFAULT_NORMALIZED_RANGE.getUpper());
            }
            else
            {
                message = ProfilerMessages.binningWiz4InvalidRegionsWarningText$;
            }
        }
        if (message == null) {
            setStatus((StatusMessage) null);
        }
        else {
            setStatusText(message, Severity.ERR);
            firstPage = false;
        }

        setFirstPage(firstPage);
    }


    private void addListeners() {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        darkRegionsListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observableState, String property) {
                // Reloads the field whenever the stored regions change, so the field matches the
                // settings.
                if ("bs.darkregions".equals(property)) {
                    updateStatus();
                    loadRegions();
                }
            }
        };
        settings.addPropertyListener(darkRegionsListener, "bs.darkregions");

        regionsFieldListener = new EditListener() {
            @Override
            public void onEdit(TextChangeEvent evt) {
                // Every text edit re-checks validity; only a committed value, in onValueChanged,
                // reaches the settings.
                if (evt.getSource() == regionsField) {
                    updateStatus();
                }
            }


            @Override
            public void onValueChanged(Object source) {
                if (source == regionsField) {
                    // On a value change the edited value is the DoubleRange array built by
                    // stringToValue.
                    final DoubleRange[] ranges = (DoubleRange[]) regionsField.getEditedValue();
                    settings.setExcludedRegions(ranges);
                }
            }

        };
        regionsField.addEditListener(regionsFieldListener);
    }


    private void removeListeners() {
        ((BinningSettings) getWizard().getResult()).removeListener(darkRegionsListener);
        regionsField.removeEditListener(regionsFieldListener);
    }


    private Validity getRegionsStatus()
    {
        final RegionStatus status;

        final Validity regionsFieldStatus = regionsField.getValidity();
        // While the field is invalid its edited value is read as the raw text; null is treated as
        // blank.
        if (!regionsFieldStatus.isValid())
        {
            String text = (String) regionsField.getEditedValue();
            if (text == null)
            {
                text = "";
            }
            // Reparsed with out-of-range ranges allowed: if it parses now, it failed strictly only
            // because a range left the normalized range.
            final List ranges = parseRanges(text, true);
            if (ranges == null)
            {
                status = RegionStatus.INVALID;
            }
            else
            {
                status = RegionStatus.OUT_OF_RANGE;
            }
        }
        else
        {
            status = RegionStatus.VALID;
        }

        return status;
    }


    /**
     * Returns null for any malformed item, or, unless allowOutOfRange, for any range not enclosed
     * by DEFAULT_NORMALIZED_RANGE; an empty string gives an empty list.
     */
    private List parseRanges(String regionsString, boolean allowOutOfRange)
    {
        List ranges = Lists.newArrayList();

        if (regionsString.length() != 0)
        {
            String regionsList = regionsString.replaceAll(" ", ""); // Remove any spaces
            regionsList = regionsList.replaceAll("--", "\0-"); // First replace '--' where the upper bound is negative
            regionsList = regionsList.replaceAll("(\\d)-([\\d,\\.])", "$1\0$2"); // Then try to replace '-' in between digits
            // Worked example: "0.59 - 0.65, -0.01 - 0.01" loses its spaces and each
            // digit-dash-digit gets a NUL in place of the dash, so the items split into 0.59/0.65
            // and -0.01/0.01; a leading minus follows no digit and stays a sign, while "-2--1"
            // becomes -2/-1 through the double-dash rule.
            final String[] regionsArray = regionsList.split(",");
            // Text of only commas, such as ",", splits into no items, so the method returns null.
            if (regionsArray.length == 0)
            {
                ranges = null;
            }
            for (final String region : regionsArray)
            {
                final String[] rangeArray = region.split("\0");
                // An item without exactly one separator, such as "1.5" or the empty item in
                // "1-2,,3-4", fails the whole string.
                if (rangeArray.length != 2)
                {
                    return null;
                }
                try {
                    final double lower = Double.parseDouble(rangeArray[0]);
                    final double upper = Double.parseDouble(rangeArray[1]);
                    final DoubleRange range = new DoubleRange(lower, upper);
                    // In strict mode a single out-of-range item rejects the whole string; lenient
                    // mode keeps it.
                    if (!BinningSettings.DEFAULT_NORMALIZED_RANGE.encloses((Range) range) && !allowOutOfRange)
                    {
                        return null;
                    }
                    ranges.add(new DoubleRange(lower, upper));
                } catch (final NumberFormatException e) {
                    return null;
                }
            }
        }

        return ranges;
    }


    private final class RangeFormatter
        extends javax.swing.JFormattedTextField.AbstractFormatter
    {
        @Override
        public Object stringToValue(String input) throws ParseException {
            List ranges = Lists.newArrayList();

            // Blank text yields an empty array, so a cleared field stores no excluded regions.
            if (input.length() != 0) // Don't throw ParseException for blank field
            {
                // Strict parse: an out-of-range range throws here, making the field invalid so
                // getRegionsStatus can classify it.
                ranges = parseRanges(input, false);
                if (ranges == null) {
                    throw new ParseException("Invalid range(s)", 0);
                }
            }

            return (DoubleRange[]) ranges.toArray(new DoubleRange[ranges.size()]);
        }


        @Override
        public String valueToString(java.lang.Object value) {
            String output = new String();
            final DecimalFormat format = new DecimalFormat();
            // Root-locale symbols print "." as the decimal point, which Double.parseDouble reads
            // back; with 1 to 5 fraction digits, 5.30 prints as "5.3" and 4.68 as "4.68".
            format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(5);

            // Anything other than a DoubleRange array formats as an empty string. Pairs are joined
            // with ",  ", e.g. "2.89 - 2.93,  1.71 - 1.79".
            if (value instanceof DoubleRange[]) {
                final DoubleRange[] ranges = (DoubleRange[])value;

                for (final DoubleRange range : ranges) {
                    output = output + format.format(range.getLower());
                    output = output + " - ";
                    output =  output + format.format(range.getUpper());
                    if (ranges[ranges.length - 1] != range) {
                        output = output + ",  ";
                    }
                }

            }

            return output;
        }
    }


    /**
     * Implements Validity so getRegionsStatus can return it and updateStatus can compare with
     * OUT_OF_RANGE by identity; both non-VALID constants report isValid false.
     */
    private enum RegionStatus implements Validity {
        VALID(true),
        INVALID(false),
        OUT_OF_RANGE(false);

        private final boolean valid;

        private
        RegionStatus(boolean validity) {
            this.valid = validity;
        }


        @Override
        public boolean isValid() {
            return valid;
        }

    }
}
