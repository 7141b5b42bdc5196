/*
 * A dialog that shows the recorded parameters of one FourierSpectrum as read-only rows in a
 * two-column grid, with the spectrum's comment below them. The comment can be edited only when the
 * dialog is built as editable. The constructor adds the buttons and builds the content, and
 * createContent creates every field and fills it through populateFields. In the editable case,
 * EditTracker keeps the OK button enabled only while the comment text differs from the spectrum's
 * comment. handleButton then leaves the changed comment as the dialog value, or null when nothing
 * changed or the dialog was cancelled. FallbackFormatter shows a fixed "unknown" text in place of
 * sentinel numbers the spectrum reports.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.swing.SizedTextPane;
import bratenia.util.ImageUtils;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SpectrumDetailsDialog extends ButtonDialog
{
    /**
     * The spectral width limits are unbounded in both directions, so any width the spectrum
     * reports can be shown. The field never checks it against a range.
     */
    public static final NumberLimits spectralWidthRange = NumberLimits.ofDoubles(
        Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        2,
        3);

    /**
     * Transient counts must be zero or more. The -5001 sentinel used below lies outside this
     * range, so FallbackFormatter handles it before this range's formatter ever sees it.
     */
    private static final NumberLimits transientsRange = NumberLimits.of(0, Integer.MAX_VALUE);

    /**
     * A single shared formatter that writes the acquisition date as an abbreviated month name, the
     * day without padding, and a four-digit year.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");

    /**
     * The recycle delay must not be negative. The -5004.0 sentinel is caught by FallbackFormatter
     * before these limits apply.
     */
    private static final NumberLimits recycleDelayRange = NumberLimits.ofDoubles(
        0.0,
        Double.MAX_VALUE,
        0,
        7);

    /**
     * The spectrum whose details are shown. It is never null once the constructor's check has
     * passed, and only its comment can change through this dialog.
     */
    private FourierSpectrum spectrum;
    /**
     * When false, the comment pane is read-only, no Cancel button exists, and isCommentChanged
     * always reports no change.
     */
    private boolean editable;

    private NumberField phField;
    private ValidatedTextField temperatureField;
    private StringField shapeIndField;
    private NumberField concField;
    private NumberField spectralWidthField;
    private NumberField specFreqField;
    private StringField pulseSeqField;
    private ValidatedTextField transientsField;
    private StringField acqDateField;
    private ValidatedTextField recycleDelayField;
    private StringField timeDomainField;
    private StringField freqDomainField;
    private SizedTextPane commentArea;

    public SpectrumDetailsDialog(JFrame frame, FourierSpectrum spectrum, boolean editable)
    {
        super(false);

        // Both arguments are required, since the content and the value are both built from the
        // spectrum.
        if (frame == null || spectrum == null) { throw new IllegalArgumentException(); }
        this.spectrum = spectrum;
        this.editable = editable;

        String buttonTitle = CommonMessages.spectrumDetailsDialogNonEditableOKButtonText$;

        if (editable)
        {
            buttonTitle = CommonMessages.spectrumDetailsDialogEditableOKButtonText$;
            // A Cancel button is added only in editable mode. The read-only dialog offers just one
            // button, labelled with the non-editable OK text.
            addButton(null, null, ButtonType.CANCEL);
        }

        addButton(buttonTitle, null, ButtonType.OK);

        // TextViewerDialog passes its modal flag in this same position, so true makes this dialog
        // modal.
        initializeDialog2(frame, true);

        setTitle2(CommonMessages.spectrumDetailsDialogTitle$);

        // The value starts as the spectrum's current comment. handleButton replaces it with either
        // the edited text or null.
        setValue((Object) spectrum.getComment());

        if (this.editable)
        {
            // OK stays disabled until the comment text differs from the stored comment, so
            // confirming without any edit is impossible.
            getOkButton().setEnabled(false);

            EditTracker editTracker = new EditTracker();

            // commentArea is assigned only in createContent, so the listener can be attached only
            // after initializeDialog2 has built the content. populateFields has already copied the
            // stored comment into the pane at that point, so filling it does not enable OK.
            commentArea.getDocument().addDocumentListener(editTracker);
        }
    }

    @Override
    protected JComponent createContent()
    {
        JPanel root = new JPanel(new BorderLayout());
        // The GridLayout below uses zero rows, so it adds as many rows as needed and places the
        // twelve detail rows in pairs across its two columns.
        root.setBorder(ImageUtils.createTitledBorder(CommonMessages.spectrumDetailsDialogTitle$));

        // This panel will contain the spectrum details in a grid, so add some spaces between the rows
        JPanel spectrumDetailsPanel = new JPanel(new GridLayout(0, 2, 20, 5));
        spectrumDetailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

        // These are the column widths given to the fields. Each row uses one or the other, so the
        // narrower one goes to short numeric values and the wider one to text and wider numbers.
        final int maxFieldSize = 8;
        final int maxTextSize = 12;

        // The bottom padding separates the rows vertically, and the label padding keeps each label
        // from running into its field on the right.
        final Border rowBorder = BorderFactory.createEmptyBorder(0, 0, 3, 0);
        final Border labelBorder = BorderFactory.createEmptyBorder(0, 0, 0, 10);

        // Add a row for pH, temperature, shape indicating compound, shape concentration, spectral width, spectrometer frequency, pulse sequence, transients,
        // acquisition date, recycle delay, time domain size and frequency domain size
        JPanel phRow = new JPanel(new BorderLayout());
        phRow.setBorder(rowBorder);
        phRow.add(new JLabel(CommonMessages.spectrumDetailsDialogPHLabelText$), BorderLayout.CENTER);
        // Every detail field is made non-editable. In editable mode, the comment pane is the only
        // input the user can change.
        phField = new NumberField(ParameterRanges.pHSpinner);
        phField.setColumns(maxTextSize);
        phField.setEditable(false);
        phRow.add(phField, BorderLayout.EAST);
        spectrumDetailsPanel.add(phRow);

        JPanel temperatureRow = new JPanel(new BorderLayout());
        temperatureRow.setBorder(rowBorder);
        JLabel temperatureLabel = new JLabel(CommonMessages.spectrumDetailsDialogTempLabelText$);
        temperatureLabel.setBorder(labelBorder);
        temperatureRow.add(temperatureLabel, BorderLayout.CENTER);
        // The temperature uses the normal temperature formatter, except that the value -5003.0 is
        // shown as the unknown text. A temperature reported as exactly -5003.0 appears as unknown
        // rather than as a number.
        JFormattedTextField.AbstractFormatter formatter = new FallbackFormatter(
            ParameterRanges.temperatureSpinner.createFormatter(),
            Double.valueOf(-5003.0),
            CommonMessages.spectrumDetailsDialogUknownValueText$);
        temperatureField = new ValidatedTextField(formatter);
        temperatureField.setColumns(maxFieldSize);
        temperatureField.setEditable(false);
        temperatureRow.add(temperatureField, BorderLayout.EAST);
        spectrumDetailsPanel.add(temperatureRow);

        JPanel shapeIndRow = new JPanel(new BorderLayout());
        shapeIndRow.setBorder(rowBorder);
        JLabel shapeIndLabel = new JLabel(CommonMessages.spectrumDetailsDialogShapeIndLabelText$);
        shapeIndLabel.setBorder(labelBorder);
        shapeIndRow.add(shapeIndLabel, BorderLayout.CENTER);
        shapeIndField = new StringField();
        shapeIndField.setColumns(maxTextSize);
        shapeIndField.setEditable(false);
        shapeIndRow.add(shapeIndField, BorderLayout.EAST);
        spectrumDetailsPanel.add(shapeIndRow);

        JPanel concRow = new JPanel(new BorderLayout());
        concRow.setBorder(rowBorder);
        String shapeIndConcLabelText = CommonMessages.printf(
            CommonMessages.spectrumDetailsDialogShapeIndConcLabelText$,
            ConcentrationUnit.MMOL_PER_LITRE.getSymbol());
        JLabel shapeIndConcLabel = new JLabel(shapeIndConcLabelText);
        shapeIndConcLabel.setBorder(labelBorder);
        concRow.add(shapeIndConcLabel, BorderLayout.CENTER);
        concField = new NumberField(ParameterRanges.ppmReferenceSpinnerLow);
        concField.setColumns(maxFieldSize);
        concField.setEditable(false);
        concRow.add(concField, BorderLayout.EAST);
        spectrumDetailsPanel.add(concRow);

        JPanel spectralWidthRow = new JPanel(new BorderLayout());
        spectralWidthRow.setBorder(rowBorder);
        JLabel spectralWidthLabel = new JLabel(CommonMessages.spectrumDetailsDialogSpectralWidthLabelText$);
        spectralWidthLabel.setBorder(labelBorder);
        spectralWidthRow.add(spectralWidthLabel, BorderLayout.CENTER);
        spectralWidthField = new NumberField(spectralWidthRange);
        spectralWidthField.setColumns(maxTextSize);
        spectralWidthField.setEditable(false);
        spectralWidthRow.add(spectralWidthField, BorderLayout.EAST);
        spectrumDetailsPanel.add(spectralWidthRow);

        JPanel specFreqRow = new JPanel(new BorderLayout());
        specFreqRow.setBorder(rowBorder);
        JLabel specFreqLabel = new JLabel(CommonMessages.spectrumDetailsDialogSpecFreqLabelText$);
        specFreqLabel.setBorder(labelBorder);
        specFreqRow.add(specFreqLabel, BorderLayout.CENTER);
        specFreqField = new NumberField(ParameterRanges.phSpinnerRange);
        specFreqField.setColumns(maxFieldSize);
        specFreqField.setEditable(false);
        specFreqRow.add(specFreqField, BorderLayout.EAST);
        spectrumDetailsPanel.add(specFreqRow);

        JPanel pulseSeqRow = new JPanel(new BorderLayout());
        pulseSeqRow.setBorder(rowBorder);
        JLabel pulseSeqLabel = new JLabel(CommonMessages.spectrumDetailsDialogPulseSeqLabelText$);
        pulseSeqLabel.setBorder(labelBorder);
        pulseSeqRow.add(pulseSeqLabel, BorderLayout.CENTER);
        pulseSeqField = new StringField();
        pulseSeqField.setColumns(maxTextSize);
        pulseSeqField.setEditable(false);
        pulseSeqRow.add(pulseSeqField, BorderLayout.EAST);
        spectrumDetailsPanel.add(pulseSeqRow);

        JPanel transientsRow = new JPanel(new BorderLayout());
        transientsRow.setBorder(rowBorder);
        JLabel transientsLabel = new JLabel(CommonMessages.spectrumDetailsDialogTransientsLabelText$);
        transientsLabel.setBorder(labelBorder);
        transientsRow.add(transientsLabel, BorderLayout.CENTER);
        // The sentinel is boxed as an Integer to match the Integer that populateFields commits. A
        // Double -5001.0 would not be equal to it and would go on to the range formatter.
        formatter = new FallbackFormatter(
            transientsRange.createFormatter(),
            Integer.valueOf(-5001),
            CommonMessages.spectrumDetailsDialogUknownValueText$);
        transientsField = new ValidatedTextField(formatter);
        transientsField.setColumns(maxFieldSize);
        transientsField.setEditable(false);
        transientsRow.add(transientsField, BorderLayout.EAST);
        spectrumDetailsPanel.add(transientsRow);

        JPanel acqDateRow = new JPanel(new BorderLayout());
        acqDateRow.setBorder(rowBorder);
        JLabel acqDateLabel = new JLabel(CommonMessages.spectrumDetailsDialogAcqDateLabelText$);
        acqDateLabel.setBorder(labelBorder);
        acqDateRow.add(acqDateLabel, BorderLayout.CENTER);
        acqDateField = new StringField();
        acqDateField.setColumns(maxTextSize);
        acqDateField.setEditable(false);
        acqDateRow.add(acqDateField, BorderLayout.EAST);
        spectrumDetailsPanel.add(acqDateRow);

        JPanel recycleDelayRow = new JPanel(new BorderLayout());
        recycleDelayRow.setBorder(rowBorder);
        JLabel recycleDelayLabel = new JLabel(CommonMessages.spectrumDetailsDialogRecycleDelayLabelText$);
        recycleDelayLabel.setBorder(labelBorder);
        recycleDelayRow.add(recycleDelayLabel, BorderLayout.CENTER);
        formatter = new FallbackFormatter(
            recycleDelayRange.createFormatter(),
            Double.valueOf(-5004.0),
            CommonMessages.spectrumDetailsDialogUknownValueText$);
        recycleDelayField = new ValidatedTextField(formatter);
        recycleDelayField.setColumns(maxFieldSize);
        recycleDelayField.setEditable(false);
        recycleDelayRow.add(recycleDelayField, BorderLayout.EAST);
        spectrumDetailsPanel.add(recycleDelayRow);

        JPanel timeDomainRow = new JPanel(new BorderLayout());
        timeDomainRow.setBorder(rowBorder);
        JLabel timeDomainLabel = new JLabel(CommonMessages.spectrumDetailsDialogTimeDomainLabelText$);
        timeDomainLabel.setBorder(labelBorder);
        timeDomainRow.add(timeDomainLabel, BorderLayout.CENTER);
        timeDomainField = new StringField();
        timeDomainField.setColumns(maxTextSize);
        timeDomainField.setEditable(false);
        timeDomainRow.add(timeDomainField, BorderLayout.EAST);
        spectrumDetailsPanel.add(timeDomainRow);

        JPanel freqDomainRow = new JPanel(new BorderLayout());
        freqDomainRow.setBorder(rowBorder);
        JLabel freqDomainLabel = new JLabel(CommonMessages.spectrumDetailsDialogFreqDomainLabelText$);
        freqDomainLabel.setBorder(labelBorder);
        freqDomainRow.add(freqDomainLabel, BorderLayout.CENTER);
        freqDomainField = new StringField();
        freqDomainField.setColumns(maxFieldSize);
        freqDomainField.setEditable(false);
        freqDomainRow.add(freqDomainField, BorderLayout.EAST);
        spectrumDetailsPanel.add(freqDomainRow);

        root.add(spectrumDetailsPanel, BorderLayout.NORTH);

        // The comment block sits in the centre region under the detail grid, so it takes up any
        // extra height the dialog gains.
        JPanel commentPanel = new JPanel(new GridLayout(0, 1, 0, 10));
        commentPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 10, 15));

        JPanel commentPanel1 = new JPanel(new BorderLayout());
        commentPanel1.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        JPanel commentPanel2 = new JPanel(new BorderLayout());
        commentPanel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        commentArea = new SizedTextPane();
        commentArea.setUseEditorColors(true);
        // Editing is allowed only when the dialog was created as editable. The same flag decides
        // whether EditTracker is attached.
        commentArea.setEditable(editable);
        commentPanel2.add(new JLabel(CommonMessages.spectrumDetailsDialogCommentLabelText$), BorderLayout.NORTH);
        JScrollPane qSpectScrollPane = new JScrollPane(commentArea);
        qSpectScrollPane.createVerticalScrollBar();
        commentArea.setCaretPosition(0);
        commentPanel2.add(qSpectScrollPane);
        // The zero width is ignored in practice, because the BorderLayout centre stretches the
        // scroll pane across the panel. The height of 100 pixels sets the initial size of the
        // comment area.
        qSpectScrollPane.setPreferredSize(new Dimension(0, 100));

        commentPanel.add(commentPanel2);

        root.add(commentPanel, BorderLayout.CENTER);

        // This must run after every field above exists, since populateFields writes into all of
        // them.
        populateFields();

        // The middle point index, numPoints / 2, is converted from points to ppm for the log. For
        // example, a 16384-point spectrum logs the ppm value at point 8192.
        Log.log(
            "Spectrum Center = "+ spectrum.convertScale(
                FrequencyUnit.PTS,
                FrequencyUnit.PPM,
                spectrum.getNumPoints() / 2) + " ppm");

        return root;
    }

    @Override
    protected JComponent getInitialFocus()
    {
        // Initial focus goes to the Cancel button rather than OK, which in editable mode starts
        // out disabled.
        return getCancelButton();
    }

    /**
     * Tells whether the comment text differs from the spectrum's comment; always false when not editable.
     */
    private boolean isCommentChanged()
    {
        boolean changed = false;
        // The comparison uses the stored comment, which populateFields copied into the pane.
        // Typing text and then deleting it again counts as unchanged.
        if (editable) { changed = !spectrum.getComment().equals(commentArea.getText()); }

        return changed;
    }

    @Override
    protected void handleButton(AbstractButton button)
    {
        // On OK, the value carries the new comment only when it differs from the stored one. A
        // null value tells the caller there is nothing to save.
        if (button == getOkButton())
        {
            if(isCommentChanged())
            {
                setValue((Object) commentArea.getText());
            }
            else
            {
                setValue((Object) null);
            }
            close(false);
        }
        else
        {
            // Any other button, in practice Cancel, discards edits by clearing the value before
            // closing.
            setValue((Object) null);
            close(true);
        }
    }

    @Override
    protected String describeValue()
    {
        return null;
    }

    /**
     * Fills the fields with the values of the spectrum.
     */
    private void populateFields()
    {
        // The spectrum object is not changed here. The dialog only reads its values.
        FourierSpectrum spec = spectrum;
        if (spec != null)
        {
            // Set phField
            phField.setNumberValue(Double.valueOf(spec.getPhase().getValue()));
            phField.setCaretPosition(0);

            // Set temp field
            double temp = spec.getTemp();
            // setCommittedValue passes the value through the field's FallbackFormatter, so a
            // sentinel temperature appears as the unknown text instead of a number.
            temperatureField.setCommittedValue(Double.valueOf(temp));
            temperatureField.setCaretPosition(0);

            // Set Shape Indicating Compound and Concentration fields
            CalibrationPeak calibPeak = spec.getCalibPeak();
            // The calibration peak supplies both the shape compound's name and its concentration,
            // which is shown in millimoles per litre as the row label states.
            shapeIndField.setStringValue(calibPeak.getNucleus().getName());
            shapeIndField.setCaretPosition(0);

            concField.setNumberValue(Double.valueOf(calibPeak.getConcentration().getValue()));

            // Setup the Spectral Width field
            spectralWidthField.setNumberValue(Double.valueOf(spec.getSpecWidth()));

            // Set spectrometer freq field
            specFreqField.setNumberValue(Double.valueOf(spec.getSpecFreq()));

            // Set pulse seq field
            String pulseSeqValue = spec.getPulseSeq();
            // An empty pulse sequence name is shown as the unknown text, so the field never
            // appears blank for it.
            if ("".equals(pulseSeqValue))
            {
                pulseSeqValue = CommonMessages.spectrumDetailsDialogUknownValueText$;
            }
            pulseSeqField.setStringValue(pulseSeqValue);
            pulseSeqField.setCaretPosition(0);

            // Set up the Transients field
            int numTrans = spec.getNumTrans();
            // Boxed as an Integer so that equals() can match the Integer sentinel in this field's
            // formatter. A count of -5001 is shown as unknown.
            transientsField.setCommittedValue(Integer.valueOf(numTrans));
            transientsField.setCaretPosition(0);

            // Set up the Acquisition Date field
            long acqDate = spec.getAcqDate();
            String dateText = CommonMessages.spectrumDetailsDialogUknownValueText$;
            // -5005 marks an unknown acquisition date. Any other value is read as milliseconds
            // since the epoch and formatted with dateFormat.
            if (acqDate != -5005L) { dateText = dateFormat.format(new Date(acqDate)); }
            acqDateField.setStringValue(dateText);
            acqDateField.setCaretPosition(0);

            // Set up the Recycle Delay field
            double firstDelay = spec.getFirstDelay();
            // A recycle delay of -5004.0 matches the Double sentinel in this field's formatter and
            // is shown as unknown.
            recycleDelayField.setCommittedValue(Double.valueOf(firstDelay));
            recycleDelayField.setCaretPosition(0);

            // Set up the Frequency Domain Size field
            int numPoints = spec.getNumPoints();
            // The frequency domain size is the spectrum's point count, shown as plain text with no
            // range formatting.
            freqDomainField.setStringValue("" + numPoints);
            freqDomainField.setCaretPosition(0);

            // Set up the Time Domain Size field
            int readoutFidValue = spec.getReadoutFid().getLength();
            timeDomainField.setStringValue("" + readoutFidValue);
            timeDomainField.setCaretPosition(0);

            // Spectrum Comment field
            commentArea.setText(spec.getComment());
            commentArea.setCaretPosition(0);
        }
    }

    /**
     * Every kind of document change rechecks the comment, so OK follows the text after each
     * insert, removal or attribute change.
     */
    private class EditTracker implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent event)
        {
            updateOkButton();
        }

        @Override
        public void removeUpdate(DocumentEvent event)
        {
            updateOkButton();
        }

        @Override
        public void changedUpdate(DocumentEvent event)
        {
            updateOkButton();
        }

        /**
         * The button state is recomputed from the whole text each time, not toggled. Restoring the
         * original comment disables OK again.
         */
        private void updateOkButton()
        {
            AbstractButton okButton = getOkButton();

            if(isCommentChanged())
            {
                okButton.setEnabled(true);
            }
            else
            {
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows a fixed text for a sentinel value and delegates all other values to another formatter.
     */
    private static final class FallbackFormatter extends JFormattedTextField.AbstractFormatter
    {
        /**
         * The wrapped formatter handles every value except the sentinel.
         */
        private JFormattedTextField.AbstractFormatter formatter;

        /**
         * Compared with equals(), so it must be boxed as the same type the field commits. For
         * example, Integer -5001 does not match Double -5001.0.
         */
        private Object sentinelValue;

        private String sentinelText;

        public FallbackFormatter(
            final JFormattedTextField.AbstractFormatter formatter,
            final Object sentinelValue,
            final String sentinelText)
        {
            super();

            if (formatter == null || sentinelValue == null || sentinelText == null)
            {
                throw new IllegalArgumentException("received null argument");
            }

            this.formatter = formatter;
            this.sentinelValue = sentinelValue;
            this.sentinelText = sentinelText;
        }

        @Override
        public Object stringToValue(String text) throws ParseException
        {
            // An exact match of the sentinel text maps back to the sentinel value, so a displayed
            // "unknown" round-trips without going through the wrapped formatter's parsing.
            if (sentinelText.equals(text))
                return sentinelValue;
            return formatter.stringToValue(text);
        }

        @Override
        public String valueToString(Object value) throws ParseException
        {
            // A null value shows as an empty field and is never passed to the wrapped formatter.
            if (value == null)
                return "";

            if (value.equals(sentinelValue))
                return sentinelText;

            // Any non-sentinel value goes to the wrapped formatter, which may still reject it with
            // a ParseException.
            return formatter.valueToString(value);
        }
    }
}
