/*
 * Lets the user set the graph's zoom on each axis, either to the full extent or to a typed range
 * in the current display units, and turns that choice into a ViewBox of 0..1 fractions. At
 * construction it captures the controller's current zoom and builds number formats from the
 * minimum zoom span. The range builders use both to size the fields and preset them, mapping box
 * fractions into axis values that run in reverse on PPM and HZ axes and downward from the top on
 * the intensity axis. Shared listeners rerun updateState on every radio or field change, and
 * updateState decides whether OK is enabled. On OK, readZoom inverts the same mapping and
 * fitViewBox enlarges undersized boxes; a box the controller accepts becomes the dialog value.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Zoom Dialog allows the user to set the current zoom level.
 */
@SuppressWarnings("serial")
public final class ZoomDialog extends ButtonDialog {

    /**
     * Each axis has a max zoom button and a range button. They are assigned while the panels are
     * built, not in the constructor, and stay null until then.
     */
    private JRadioButton xMaxZoomButton;
    private JRadioButton xRangeButton;
    private JRadioButton yMaxZoomButton;
    private JRadioButton yRangeButton;

    /**
     * Range entry fields in display units. When a field is enabled its status decides whether OK
     * is allowed, and readZoom reads its selection and bounding range.
     */
    private NumberRangeField xRangeSlider;
    private NumberRangeField yRangeSlider;

    /**
     * Their fraction digit settings become the digit limits of the matching range field.
     */
    private final NumberFormat xFormat;
    private final NumberFormat yFormat;

    /**
     * Zoom captured once at construction; createXRange and createYRange preset the fields from it.
     */
    private final ViewBox initialBox;
    private final GraphViewBase context;

    /**
     * Kept so removeListeners can detach the same instances that addListeners registered.
     */
    private ActionListener buttonListener;
    private EditListener sliderListener;

    /**
     * Creates the Zoom Dialog.
     *
     * @param context Graph view base that invokes the zoom dialog.
     */
    public ZoomDialog(GraphViewBase context) {
        // A null context is rejected up front, since every builder below reads the model and
        // settings through it.
        if (context == null) {
            throw new IllegalArgumentException("received null argument");
        }

        this.context = context;
        // initialBox and both formats are assigned before initializeDialog2, and createXRange and
        // createYRange read them.
        this.initialBox = context.getModel().getZoomController().getCurrentZoom();

        this.xFormat = createXFormat();
        this.yFormat = createYFormat();

        initializeDialog2(context.getFrame(), true);
        setTitle2(CommonMessages.zoomDialogTitle$);

        // addListeners dereferences the buttons and fields that buildXPanel and buildYPanel
        // assign, so those must already have run by this point.
        addListeners();
    }

    /**
     * Removes the listeners when the dialog is cleaned up.
     *
     * @see bratenia.ccma.buttondialog.ButtonDialog#cleanup()
     */
    @Override
    protected void cleanup() {
        super.cleanup();
        // Detaches the shared listeners registered in addListeners, so the controls no
        // longer call updateState.
        removeListeners();
    }

    /**
     * Creates and registers the button and range field listeners.
     */
    private void addListeners() {
        // One listener instance serves all four radio buttons, because a selection change can
        // enable or disable a range field and so change whether OK is allowed.
        buttonListener = new ActionListener() {

            /**
             * Updates the dialog state when a zoom option changes.
             *
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent event) {
                updateState();
            }
        };

        xMaxZoomButton.addActionListener(buttonListener);
        xRangeButton.addActionListener(buttonListener);
        yMaxZoomButton.addActionListener(buttonListener);
        yRangeButton.addActionListener(buttonListener);

        // Only onEdit is overridden, so each text edit in either range field rechecks validity
        // through updateState.
        sliderListener = new NoOpEditListener() {

            /** Updates the dialog state after a range field edit.
             * @see bratenia.ccma.field.range.NoOpEditListener#onEdit(bratenia.ccma.field.range.TextChangeEvent)
             */
            @Override
            public void onEdit(TextChangeEvent event) {
                updateState();
            }
        };

        xRangeSlider.addEditListener(sliderListener);
        yRangeSlider.addEditListener(sliderListener);
    }

    /**
     * Detaches exactly the instances stored by addListeners; it is called from cleanup.
     */
    private void removeListeners() {
        xMaxZoomButton.removeActionListener(buttonListener);
        xRangeButton.removeActionListener(buttonListener);
        yMaxZoomButton.removeActionListener(buttonListener);
        yRangeButton.removeActionListener(buttonListener);

        xRangeSlider.removeEditListener(sliderListener);
        yRangeSlider.removeEditListener(sliderListener);
    }

    /**
     * Creates the required format for x-range.
     *
     * @return Number format for x-range
     */
    private NumberFormat createXFormat() {
        SpectrumView view = context.getModel();

        FourierSpectrum spectrum = context.getSettings().getSpectrum();
        FrequencyUnit unit = context.getSettings().getXScale();

        // Fraction of the full width that is the smallest allowed zoom.
        double ratio = view.getZoomController().getMinZoomWidth();

        Rectangle2D baseBounds = view.getBaseBounds();
        // Base bounds are in points and are converted to the displayed unit, with rmin taken from
        // maxX. Example: converted ends of 10 and 0 with a fraction of 0.01 give a span of 0.1.
        final double rmin = spectrum.convertScale(FrequencyUnit.PTS, unit, baseBounds.getMaxX());
        final double rmax = spectrum.convertScale(FrequencyUnit.PTS, unit, baseBounds.getMinX());
        double range = (rmin - rmax) * ratio;

        // The minimum span is passed to the format before it is returned, and createXRange takes
        // its fraction digit limits from the result.
        SignificantDigitsFormat format = new SignificantDigitsFormat(1, 99);
        format.format(range);
        return format;
    }

    /**
     * Creates the required format for y-range.
     *
     * @return Number format for y-range
     */
    private NumberFormat createYFormat() {
        SpectrumView view = context.getModel();

        FourierSpectrum spectrum = context.getSettings().getSpectrum();
        IntensityUnit intensityUnit = context.getSettings().getYScale();

        // Same steps as createXFormat, but on the Y bounds and using the minimum zoom height
        // fraction.
        double minZoomHeight = view.getZoomController().getMinZoomHeight();

        Rectangle2D baseBounds = view.getBaseBounds();
        double rmin = spectrum.convertUnit(IntensityUnit.PTS, intensityUnit, baseBounds.getMaxY());
        double rmax = spectrum.convertUnit(IntensityUnit.PTS, intensityUnit, baseBounds.getMinY());
        double range = (rmin - rmax) * minZoomHeight;

        SignificantDigitsFormat format = new SignificantDigitsFormat(1, 99);
        format.format(range);
        return format;
    }

    /**
     * Determines how to handle the button pressed in the dialog.
     *
     * @see bratenia.ccma.buttondialog.ButtonDialog#handleButton(javax.swing.AbstractButton)
     */
    @Override
    protected void handleButton(AbstractButton button) {
        // Any button other than OK, and an OK whose zoom the controller rejects, closes the dialog
        // as cancelled without setting a value.
        boolean wasCancelled = true;

        if (button == getOkButton()) {
            ViewBox proposedZoom = readZoom();
            // readZoom has already enforced the minimum sizes through fitViewBox; the controller
            // still makes the final check.
            if (context.getModel().getZoomController().isValidZoom(proposedZoom)) {
                setValue(proposedZoom);
                wasCancelled = false;
            } else {
                Log.log("ERROR:  Set Zoom dialog produced an illegal zoom!");
            }
        }

        close(wasCancelled);
    }

    /**
     * Creates all components of the dialog.
     *
     * @see bratenia.ccma.buttondialog.ButtonDialog#createContent()
     */
    @Override
    protected JComponent createContent() {
        JPanel xAxisPanel = buildXPanel();
        JPanel yAxisPanel = buildYPanel();

        JPanel containerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        //layout container panel
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        containerPanel.add(xAxisPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        // X panel sits in row 0 and Y panel in row 1, 15 pixels below it. The same constraints
        // object is reused, so the horizontal fill carries over to the Y panel.
        gbc.insets = new Insets(15, 0, 0, 0);
        containerPanel.add(yAxisPanel, gbc);

        // Buttons are preset from the controller's zoom at this moment: an axis already at full
        // extent starts on max zoom, otherwise on range.
        ViewBox currentZoom = context.getModel().getZoomController().getCurrentZoom();
        boolean isMaxX = currentZoom.isFullX();
        xMaxZoomButton.setSelected(isMaxX);
        xRangeButton.setSelected(!isMaxX);

        boolean isMaxY = currentZoom.isFullY();
        yMaxZoomButton.setSelected(isMaxY);
        yRangeButton.setSelected(!isMaxY);

        // Programmatic selection is followed by this explicit call, which syncs field enablement,
        // the header message and the OK state with the preset buttons.
        updateState();

        return containerPanel;
    }

    /**
     * Creates all components on the X-axis.
     *
     * @return panel containing the X-axis components
     */
    private JPanel buildXPanel() {
        JPanel xPanel = new JPanel(new GridBagLayout());
        xPanel.setBorder(ImageUtils.createTitledBorder(CommonMessages.zoomDialogXAxisBorderTitle$));

        // Assigns the shared X fields. createXRange is also called from here, so this panel can
        // only be built once the formats and initialBox are set.
        xMaxZoomButton = new JRadioButton(CommonMessages.zoomDialogMaxZoomRadioButtonText$);
        xRangeButton = new JRadioButton(CommonMessages.zoomDialogRangeRadioButtonText$);

        JPanel subXPanel = new JPanel(new GridBagLayout());

        FrequencyUnit frequencyUnit = context.getSettings().getXScale();
        JLabel xUnitLabel = new JLabel(frequencyUnit.getLabel());

        xRangeSlider = createXRange();
        xRangeSlider.setFieldColumns(12);

        GridBagConstraints gbc = new GridBagConstraints();

        //layout sub xPanel
        gbc.gridx = 0;
        gbc.gridy = 0;
        subXPanel.add(xRangeButton, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 5);
        subXPanel.add(xRangeSlider, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        subXPanel.add(xUnitLabel, gbc);

        ExclusiveButtonGroup xGroup = new ExclusiveButtonGroup();
        xGroup.addAll(xMaxZoomButton, xRangeButton);

        //layout xPanel
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Max zoom sits alone in row 0, with extra top space only on macOS; the range button,
        // field and unit label share row 1.
        gbc.insets = new Insets(OperatingSystem.isMac() ? 10 : 0, 10, 0, 10);
        gbc.anchor = GridBagConstraints.WEST;
        xPanel.add(xMaxZoomButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 10, 10, 10);
        xPanel.add(subXPanel, gbc);

        return xPanel;
    }

    /**
     * Creates the x-range needed to allow user input.
     *
     * @return x-range component
     */
    private NumberRangeField createXRange() {
        SpectrumView view = context.getModel();

        FourierSpectrum spectrum = context.getSettings().getSpectrum();
        ZoomController zoomController = view.getZoomController();
        FrequencyUnit frequencyUnit = context.getSettings().getXScale();

        Rectangle2D baseBounds = view.getBaseBounds();
        // Limits are the base bounds converted from points to the displayed unit.
        double max = spectrum.convertScale(FrequencyUnit.PTS, frequencyUnit, baseBounds.getMaxX());
        double min = spectrum.convertScale(FrequencyUnit.PTS, frequencyUnit, baseBounds.getMinX());
        DoubleRange xLimits = new DoubleRange(min, max);

        double minZoomWidthPercentBounds = zoomController.getMinZoomWidth();
        // Minimum width in axis units, passed to the field. Example: limits 0 to 10 and a fraction
        // of 0.01 give 0.1.
        double minZoomWidth = xLimits.length() * minZoomWidthPercentBounds;

        int maximumFractionDigits = xFormat.getMaximumFractionDigits();
        int minimumFractionDigits = xFormat.getMinimumFractionDigits();
        NumberLimits xNumberLimits = NumberLimits
                .ofDoubles(xLimits.getLower().doubleValue(), xLimits.getUpper().doubleValue(),
                        minimumFractionDigits, maximumFractionDigits);

        //Compute initial x-range
        NumberRangeField xRange = new NumberRangeField(xNumberLimits, minZoomWidth);
        // Dividing by the length gives back the width fraction. Passing -1 as the height minimum
        // leaves the Y extent unchecked, so only the width of the starting box is enforced.
        ViewBox boundedBox = fitViewBox(initialBox, minZoomWidth / xLimits.length(), -1);

        //convert the view box fractions into axis values; frequency axes run in reverse
        double minFreqRatio = 0;
        double maxFreqRatio = 1;
        // A unit outside these cases leaves the preset at 0 and 1 before the intersection.
        switch (context.getSettings().getXScale()) {
        case PPM:
        case HZ:
            //frequency-ppm units
            minFreqRatio = 1 - boundedBox.getXMax();
            // Reversed mapping: with limits 0 to 10 and a box from 0.2 to 0.5, the field gets 5 to
            // 8, that is (1 - 0.5) and (1 - 0.2) times 10, plus 0.
            maxFreqRatio = 1 - boundedBox.getXMin();
            minFreqRatio *= xLimits.length();
            maxFreqRatio *= xLimits.length();
            minFreqRatio += xLimits.getLower();
            maxFreqRatio += xLimits.getLower();
            break;

        case PTS:
            //point units
            minFreqRatio = boundedBox.getXMin();
            // Direct mapping: the same limits and box give 2 to 5.
            maxFreqRatio = boundedBox.getXMax();
            minFreqRatio *= xLimits.length();
            maxFreqRatio *= xLimits.length();
            minFreqRatio += xLimits.getLower();
            maxFreqRatio += xLimits.getLower();
            break;
        }
        DoubleRange selectRange = new DoubleRange(minFreqRatio, maxFreqRatio);
        // Clipping to the limits keeps the preset inside the range the field accepts.
        selectRange = selectRange.intersectWith(xLimits);

        xRange.setRange(selectRange);
        return xRange;
    }

    /**
     * Creates all components on the Y-axis.
     *
     * @return panel containing the Y-axis components
     */
    private JPanel buildYPanel() {
        JPanel yPanel = new JPanel(new GridBagLayout());
        yPanel.setBorder(ImageUtils.createTitledBorder(CommonMessages.zoomDialogYAxisBorderTitle$));

        yMaxZoomButton = new JRadioButton(CommonMessages.zoomDialogMaxZoomRadioButtonText$);
        yRangeButton = new JRadioButton(CommonMessages.zoomDialogRangeRadioButtonText$);

        JPanel subYPanel = new JPanel(new GridBagLayout());

        IntensityUnit intensityUnit = context.getSettings().getYScale();
        JLabel yUnitLabel = new JLabel(intensityUnit.getLabel());

        // Built here, so createYRange also depends on yFormat and initialBox being set.
        yRangeSlider = createYRange();
        yRangeSlider.setFieldColumns(12);

        GridBagConstraints gbc = new GridBagConstraints();

        //layout sub yPanel
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        subYPanel.add(yRangeButton, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 5);
        subYPanel.add(yRangeSlider, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        // weightx on the unit label lets it take up extra width, which keeps the button and field
        // at the start of the row.
        gbc.weightx = 1.0;
        subYPanel.add(yUnitLabel, gbc);

        ExclusiveButtonGroup yGroup = new ExclusiveButtonGroup();
        yGroup.addAll(yMaxZoomButton, yRangeButton);

        //layout yPanel
        gbc = new GridBagConstraints();
        // Fresh constraints keep the inner row's anchor and insets from leaking into the outer
        // layout.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(OperatingSystem.isMac() ? 10 : 0, 10, 0, 10);
        yPanel.add(yMaxZoomButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 10, 10, 10);
        yPanel.add(subYPanel, gbc);

        return yPanel;
    }

    /**
     * Creates the y-range needed to allow user input.
     *
     * @return y-range component
     */
    private NumberRangeField createYRange() {
        SpectrumView view = context.getModel();

        FourierSpectrum spectrum = context.getSettings().getSpectrum();
        IntensityUnit intensityUnit = context.getSettings().getYScale();

        //Create computations for viewbox
        Rectangle2D baseBounds = view.getBaseBounds();

        double max = spectrum.convertUnit(IntensityUnit.PTS, intensityUnit, baseBounds.getMaxY());
        double min = spectrum.convertUnit(IntensityUnit.PTS, intensityUnit, baseBounds.getMinY());
        DoubleRange yLimits = new DoubleRange(min, max);

        double minZoomHeightPercentBounds = view.getZoomController().getMinZoomHeight();
        // Minimum height in intensity units, derived from the height fraction the same way as the
        // X width.
        double minZoomHeight = yLimits.length() * minZoomHeightPercentBounds;

        int maximumFractionDigits = yFormat.getMaximumFractionDigits();
        int minimumFractionDigits = yFormat.getMinimumFractionDigits();
        NumberLimits yNumberLimits = NumberLimits.ofDoubles(yLimits.getLower().doubleValue(),
                yLimits.getUpper().doubleValue(), minimumFractionDigits, maximumFractionDigits);

        //Compute initial y-range
        NumberRangeField yRangeField = new NumberRangeField(yNumberLimits, minZoomHeight);
        // Passing -1 as the width minimum leaves X unchecked here.
        ViewBox boundedBox = fitViewBox(initialBox, -1, minZoomHeight / yLimits.length());

        //the view box fractions are measured down from the upper intensity limit
        double minRatio = yLimits.getUpper() - boundedBox.getYMin() * yLimits.length();
        // Example: limits 0 to 100 and a box from 0.1 to 0.4 give 90 and 60 before clipping to the
        // limits.
        double maxRatio = yLimits.getUpper() - boundedBox.getYMax() * yLimits.length();
        DoubleRange selectRange = new DoubleRange(minRatio, maxRatio);
        selectRange = selectRange.intersectWith(yLimits);

        yRangeField.setRange(selectRange);
        return yRangeField;
    }

    /**
     * Enables/disables OK Button based on the max zoom buttons and X/Y ranges.
     */
    private void updateState() {
        //Enable each range field only when its axis is not at maximum zoom
        xRangeSlider.setEnabled(!xMaxZoomButton.isSelected());
        yRangeSlider.setEnabled(!yMaxZoomButton.isSelected());

        // A disabled field counts as valid, so an axis at max zoom never blocks OK.
        LengthStatus xRangeStatus = LengthStatus.VALID;
        if (xRangeSlider.isEnabled())
            xRangeStatus = xRangeSlider.computeStatus();
        LengthStatus yRangeStatus = LengthStatus.VALID;
        if (yRangeSlider.isEnabled())
            yRangeStatus = yRangeSlider.computeStatus();

        // When both axes are invalid only the X message is shown. The header is cleared only when
        // both are valid.
        boolean isValid = xRangeStatus.isValid() && yRangeStatus.isValid();
        String reason = null;
        StatusLabel headerField = getHeaderLabel();
        if (isValid) {
            headerField.clear();
        } else if (!xRangeStatus.isValid()) {
            reason = xRangeSlider.getRangeStatusText(false);
        } else if (!yRangeStatus.isValid()) {
            reason = yRangeSlider.getRangeStatusText(false);
        }
        if (reason != null) {
            headerField.setMessage(reason, StatusLabel.Severity.ERR);
        }
        // OK is enabled exactly when neither enabled field reports an invalid status.
        getOkButton().setEnabled(isValid);
    }

    /**
     * Read the x-range and y-range from the GUI and create a new zoom.
     *
     * @return the new zoom.
     */
    private ViewBox readZoom() {
        DoubleRange xSelection = xRangeSlider.getRange();
        DoubleRange ySelection = yRangeSlider.getRange();
        // Both selections are read even for axes at max zoom, but only the enabled branches use
        // them.
        assert (xSelection != null && ySelection != null);

        // Compute view box in which 0..1 means beginning to end.
        double minXViewValue = 0;
        double maxXViewValue = 1;
        // Inverse of createXRange. With bounds 0 to 10 ppm and a selection of 5 to 8, the box runs
        // from 1 - 0.8 = 0.2 to 1 - 0.5 = 0.5. In points the same selection gives 0.5 to 0.8.
        if (!xMaxZoomButton.isSelected()) {
            DoubleRange xBounds = xRangeSlider.getBoundingRange();

            double range = xBounds.length();

            final FrequencyUnit spectrumUnit = context.getSettings().getXScale();

            switch (spectrumUnit) {
            case PPM:
            case HZ:
                // frequency axes run from high to low
                maxXViewValue = 1.0 - (xSelection.getLower() - xBounds.getLower()) / range;
                minXViewValue = 1.0 - (xSelection.getUpper() - xBounds.getLower()) / range;
                break;
            case PTS:
                minXViewValue = (xSelection.getLower() - xBounds.getLower()) / range;
                maxXViewValue = (xSelection.getUpper() - xBounds.getLower()) / range;
                break;
            }
        }

        // An axis at max zoom keeps the full 0 to 1 extent.
        double minYViewValue = 0;
        double maxYViewValue = 1;

        if (!yMaxZoomButton.isSelected()) {
            DoubleRange yBounds = yRangeSlider.getBoundingRange();
            double range = yBounds.length();
            // Measured down from the upper bound: bounds 0 to 100 and a selection of 60 to 90 give
            // a box from 0.1 to 0.4, matching createYRange.
            maxYViewValue = (yBounds.getUpper() - ySelection.getLower()) / range;
            minYViewValue = (yBounds.getUpper() - ySelection.getUpper()) / range;
        }

        ZoomController zoomController = context.getModel().getZoomController();
        ViewBox box = new ViewBox(minXViewValue, maxXViewValue, minYViewValue, maxYViewValue);
        // Enforces the controller's minimum width and height fractions before handleButton passes
        // the box to isValidZoom.
        box = fitViewBox(box, zoomController.getMinZoomWidth(), zoomController.getMinZoomHeight());

        return box;
    }

    /**
     * Ensure that the {@link ViewBox} is decently sized.
     *
     * @param box
     *        The view box to check.
     *
     * @param minWidth
     *        The minimum width of a viewbox.  Must be below 1.0.
     *
     * @param minHeight
     *        The minimum height of a viewbox.  Must be below 1.0.
     *
     * @return Returns the same box if it meets the minimum size criteria.  Otherwise, a new view box is created
     *         by increasing the size until the minimum is met.
     *
     * @throws IllegalArgumentException if the box is null or a minimum is 1.0 or more
     */
    private ViewBox fitViewBox(final ViewBox box, final double minWidth, final double minHeight) {
        // Runs only for a non-null box with both minimums below 1; otherwise it falls through to
        // the IllegalArgumentException. A negative minimum, as the range builders pass, disables
        // that axis's check for any non-negative extent.
        if ((box != null) && !((minWidth >= 1) || (minHeight >= 1))) {
            ViewBox retval = box;

            double pad = 0.0;
            double step = 0.01;

            boolean checkX = (retval.getWidth() < minWidth);
            boolean checkY = (retval.getHeight() < minHeight);

            // pad grows by 0.01 per pass, and the loop stops once pad reaches 1 even if the box is
            // still undersized. In that case the returned box can remain below the minimum.
            while ((checkX || checkY) && (pad < 1)) {
                pad += step;
                double minX = 0.0;
                double maxX = 1.0;
                double minY = 0.0;
                double maxY = 1.0;

                // Only axes still too small get the -pad to 1 + pad bounds; any other axis is
                // passed as 0 to 1.
                if (checkX) {
                    minX -= pad;
                    maxX += pad;
                }
                if (checkY) {
                    minY -= pad;
                    maxY += pad;
                }

                // Each pass builds from the previous result, not the original box, together with
                // the current pad bounds.
                retval = new ViewBox(retval, minX, maxX, minY, maxY);

                checkX = (retval.getWidth() < minWidth);
                checkY = (retval.getHeight() < minHeight);
            }

            // Logs only when at least one pass produced a box unequal to the input.
            if (!retval.equals(box)) {
                Log.log("ZoomDialog fixed undersized viewbox.");
            }

            return retval;
        }

        throw new IllegalArgumentException();
    }
}
