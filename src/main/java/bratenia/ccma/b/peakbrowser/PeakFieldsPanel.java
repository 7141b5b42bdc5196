package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.toggle.FrequencyMismatchCheck;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/******************************************************************************
 * A panel that displays individual peak properties of the selected peaks in
 * the peak browser of the Customizer screen.
 *
 ******************************************************************************/

@SuppressWarnings("serial")
final class PeakFieldsPanel
    extends
        JPanel
    implements
        PeakDetailPane.Refreshable
{
    /** The normal gap between literal panel objects. */
    private static final int gap = Platform.isMac() ? 0 : 5;

    //  Display Formats ========================================================

    /** Formatter that controls the display of peak centers and region bounds. */
    private final NumberFormat heightFormat = ParameterRanges.ppmSpinner.createFormat();

    /** Formatter that controls the display of peak width values. */
    private final NumberFormat widthFormat = ParameterRanges.scaleSpinner.createFormat();

    /** Formatter that controls the display of peak area values. */
    private final NumberFormat areaFormat = ParameterRanges.zeroSpinner.createFormat();

    /** Formatter that controls the display of peak amplitudes. */
    private final NumberFormat ratioFormat = ParameterRanges.widthSpinner.createFormat();

    //  Widgets ================================================================

    /** Owning context. */
    private final CustomizerController context;

    /** A set of all labels that need to be made enabled/disabled based on selection. */
    private final Set labels = new HashSet();

    /**
     * The blank text gives this label an initial width before any value is set.
     */
    private final JLabel centerValue = new JLabel("          ");
    private final JLabel heightValue = new JLabel("");
    private final JLabel widthValue = new JLabel("");
    private final JLabel areaValue = new JLabel("");
    private MinWidthButton editButton;

    /** Label below the summary panel that shows warnings. */
    private final StatusLabel warningLabel = new StatusLabel();

    /** Indicates whether or not this summary panel is dirty. */
    private boolean dirty = true;

    /** This is a peak mode panel when this is true. Otherwise, this is a region mode panel. */
    private final boolean peakMode;

//  Listeners / Events ---------------------------------------------------------------------------

    /** Listens to user input, spectrum and compound selection changes. */
    private StateListener selectionListener;

    /** Responds to spectrum changes. */
    private CompoundObserver peakListener;

    //
    //  Ctors, Initialization
    //

    /** Creates a peak or region summary panel for the specified controller. */
    PeakFieldsPanel(final CustomizerController context, final boolean peakMode)
    {
        Preconditions.checkNotNull(context);
        this.context = context;
        this.peakMode = peakMode;

        buildUi();
        updateEnabledState();
        registerListeners();
    }

    //
    //  Implements PeakDetailPane.Refreshable
    //

    /** Unregisters from event sources. */
    @Override
    public void release()
    {
        // release() only detaches listeners here; after it, the panel is no longer marked dirty by
        // changes.
        unregisterListeners();
    }

    /** Checks if this needs to refresh the display and refreshes it if necessary before painting. */
    @Override
    public void paint(Graphics g)
    {
        if (dirty)
        {
            // Values are recomputed lazily on paint, so a burst of change events leads to one
            // recompute per repaint.
            if (peakMode)
                updatePeakValues();
            else
                updateRegionValues();
        }

        super.paint(g);
    }

    //
    //  Internal - Initialization
    //

    /** Registers with event sources. */
    private final void registerListeners()
    {
        unregisterListeners();

        //  Set a listener so that we can respond when the peak selection changes.
        final SelectionController selection = context.getCompoundNavigator();
        selectionListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState state, final String key)
            {
            	if ("sel_clusters".equals(key))
            	{
            		// Selection, compound and spectrum changes invalidate the values and the
            		// enabled state.
            		markDirty();
            		updateEnabledState();
            	}
                else if ("sel_peaks".equals(key))
                {
                    markDirty();
                    updateEnabledState();
                }
                else if ("compound".equals(key))
                {
                    markDirty();
                    updateEnabledState();
                }
                else if ("spctrum".equals(key))
                {
                	//  The spectrum has changed
                    markDirty();
                    updateEnabledState();
                }
                else if ("user_input".equals(key))
                {
                    //  User input has changed
                    updateEnabledState();
                }
            }
        };
        selection.addPropertyListener(selectionListener, "user_input");
        selection.addPropertyListener(selectionListener, "spctrum");
        selection.addPropertyListener(selectionListener, "compound");
        selection.addPropertyListener(selectionListener, "sel_peaks");
        selection.addPropertyListener(selectionListener, "sel_clusters");

        // If the selected peak(s) emit change notifications, mark dirty in response and update.
        peakListener = new CompoundObserverAdapter()
        {
            @Override
            public void onClusterToggled(int index, boolean checked) { markDirty(); }
            @Override
            public void onBaselineChanged() { updateEnabledState(); }
            @Override
            public void onPeakToggled(int i, int j, boolean checked) { markDirty(); }
            @Override
            public void onPeakHeightChanged(int i, int j) { markDirty(); }
            @Override
            public void onPeakWidthChanged(int i, int j) { markDirty(); }
            @Override
            public void onPeakPositionChanged(int i, int j) { markDirty(); }
            @Override
            public void onFunctionsChange(int index, Expression value, Expression ppm) { markDirty(); }
        };
        selection.getListenerHub().addListener(peakListener, false);
    }

    /** Unregisters from event sources. */
    private final void unregisterListeners()
    {
        //  Detach the listeners added by this controller
        final SelectionController selection = context.getCompoundNavigator();
        selection.removeListener(selectionListener);
        selection.getListenerHub().removeListener(peakListener);
    }

    /**
     * Builds all components and populates this container with the necessary
     * subcomponents.
     */
    private final void buildUi()
    {
        final JLabel centerLabel;
        final JLabel heightLabel;
        final JLabel widthLabel;
        final JLabel areaLabel;

        if (peakMode)
        {
            centerLabel = new JLabel(Messages.centerPanelPeakCenterLabelText$);
            heightLabel = new JLabel(Messages.centerPanelPeakAmpLabelText$);
            widthLabel = new JLabel(Messages.centerPanelPeakWidthLabelText$);
            areaLabel = new JLabel(Messages.centerPanelPeakAreaLabelText$);
        }
        else
        {
            centerLabel = new JLabel(Messages.centerPanelRegionUpperLabelText$);
            heightLabel = new JLabel(Messages.centerPanelRegionLowerLabelText$);
            widthLabel = new JLabel(Messages.centerPanelRegionCenterLabelText$);
            areaLabel = new JLabel(Messages.centerPanelRegionWidthLabelText$);
        }

        //  Give the labels a common panel.
        labels.add(centerLabel);
        labels.add(heightLabel);
        labels.add(widthLabel);
        labels.add(areaLabel);

        //  Control their alignment and add them to their panel.
        for (Iterator iLabel = labels.iterator(); iLabel.hasNext(); )
        {
            final JLabel label = (JLabel)iLabel.next();
            label.setHorizontalAlignment(JLabel.RIGHT);
        }
        // Zero rows with two columns puts each label next to its value, adding rows as needed.
        final JPanel valuesPanel = new JPanel(new GridLayout(0, 2, gap, gap));
        valuesPanel.add(centerLabel);
        valuesPanel.add(centerValue);
        valuesPanel.add(heightLabel);
        valuesPanel.add(heightValue);
        valuesPanel.add(widthLabel);
        valuesPanel.add(widthValue);
        valuesPanel.add(areaLabel);
        valuesPanel.add(areaValue);

        //  Make an edit button.
        editButton = new MinWidthButton(peakMode ? (Action) context.getCustomizerActions().editPeaksAction : context.getCustomizerActions().editRegionClustersAction);
        editButton.setText(Messages.centerPanelEditButtonText$);
        editButton.setMnemonic(Messages.firstChar(Messages.centerPanelEditButtonMnemonic$));
        // The icon is cleared so the button shows only its text.
        editButton.setIcon(null);

        //  Create the "Selection" panel to include both objects:
        //      The labels on the left, values on the right
        //      The edit button below the display above.
        final JPanel selectionPanel = new JPanel(new GridBagLayout());
        selectionPanel.setBorder(ImageUtils.createTitledBorder(Messages.centerPanelSelectionLabelText$));
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        // The extra 20 pixels on the left indent the values grid inside the titled border.
        constraints.insets = new Insets(0, gap + 20, 0, gap);
        selectionPanel.add(valuesPanel, constraints);
        constraints.gridy = 1;
        constraints.insets = new Insets(gap, 0, gap, 0);
        selectionPanel.add(editButton, constraints);

        //  Align the panel, populate and attach to the root panel.
        final JPanel outerPanel = new JPanel(new GridBagLayout());
        outerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        final GridBagConstraints outerConstraints = new GridBagConstraints();
        outerConstraints.weightx = 1;
        outerConstraints.fill = GridBagConstraints.HORIZONTAL;
        outerPanel.add(selectionPanel, outerConstraints);

        //  Initialize the warning label that belongs below the summary panel.
        warningLabel.setHorizontalAlignment(JLabel.CENTER);
        warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));

        //  Install the panel as the content of the root panel
        setLayout(new BorderLayout());
        add(outerPanel, BorderLayout.CENTER);
        add(warningLabel, BorderLayout.SOUTH);
        // The preferred size is fixed to the size computed now, so later text changes do not
        // resize the panel.
        setPreferredSize(getPreferredSize());
    }

    /** Enables or disables this panel based on the current selection. */
    private final void updateEnabledState()
    {
        final SelectionController selection = context.getCompoundNavigator();

        //  Enable the labels
        final boolean enabled = !selection.getSelectedPeaks().isEmpty();

        for (Iterator iLabel = labels.iterator(); iLabel.hasNext(); )
        {
            ((JLabel)iLabel.next()).setEnabled(enabled);
        }
        centerValue.setEnabled(enabled);
        heightValue.setEnabled(enabled);
        widthValue.setEnabled(enabled);
        areaValue.setEnabled(enabled);

        //  Enable this panel
        setEnabled(enabled);

        //  Set or clear the frequency warning when both a compound and a spectrum are present
        final AbstractCompound compound = selection.getCompound();
        final FourierSpectrum channel = selection.getSpectrum();

        // Without both a compound and a spectrum, the warning is left in its previous state, not
        // cleared.
        if (compound != null && channel != null)
        {
            if (FrequencyMismatchCheck.hasMismatchedFrequency(context))
                warningLabel.setMessage(Messages.centerPanelFrequencyWarningText$, StatusLabel.Severity.WARN);
            else
                warningLabel.clear();
        }
    }

    /** Marks this peak summary dirty, it will be refreshed next paint. */
    private final void markDirty()
    {
        this.dirty = true;
        this.repaint();
    }

    /**
     * Updates the peak values when the peak selection changes.
     * When nonempty, the selected peaks are summarized into area, center,
     * amplitude and width.
     */
    private final void updatePeakValues()
    {
    	final SelectionController selection = context.getCompoundNavigator();
    	final Set peakIndices = selection.getSelectedPeaks();
    	final PeakCompound compound = selection.getPeakCompound();
    	final FourierSpectrum profile = selection.getSpectrum();
        final Bump bump;

        // A summary is computed only for a non-empty selection in a peak compound; the spectrum
        // can still be null at this point.
        if (peakIndices.size() > 0 && compound != null)
    		 bump = SpectrumHelper.computeSummary(compound, profile, peakIndices);
        else
            bump = null;

        if (bump == null)
        {
            centerValue.setText("");
            heightValue.setText("");
            widthValue.setText("");
        }
        else
        {
            centerValue.setText(heightFormat.format(bump.center));
            heightValue.setText(ratioFormat.format(bump.amplitude));

            // A width of exactly 0.0 is shown as the "various widths" text instead of a number.
            if (bump.width == 0.0)
            {
                widthValue.setText(Messages.centerPanelVariousWidthText$);
            }
            else
                widthValue.setText(widthFormat.format(bump.width));
        }

        // The area needs the spectrum as well, so it stays blank when there is no spectrum even if
        // the other values are filled.
        if (compound != null && profile != null && !peakIndices.isEmpty())
        {
            double integral = 0;
            for (Iterator iIndex = peakIndices.iterator(); iIndex.hasNext(); )
            {
                final PeakIndex index = (PeakIndex)iIndex.next();
                final double rawPeakWidth = compound.getPeakScale(index);
                final double intensity = compound.getPeakOffset(index);

                // The width is converted from SI units to points before computing the area, and
                // each offset is scaled by spanPoint().
                final double peakWidth = profile.convertUnit(IntensityUnit.SI, IntensityUnit.PTS, rawPeakWidth);
                integral += PeakProfile.area(peakWidth, intensity * profile.spanPoint());
            }
            double scaledIntegral = 0.0;

            // A zero or negative resolution shows the area as 0 instead of dividing by it.
            final double interval = profile.resolution();
            //  If the range interval is positive, then divide the unscaled area by the range interval; otherwise show zero.
            if (interval > 0.0)
            {
                scaledIntegral = integral / interval;
            }
            //  Set the summary panel to display the area integral.
            areaValue.setText(areaFormat.format(scaledIntegral));
        }
        else
        {
            areaValue.setText("");
        }

        // Only the peak path clears the dirty flag.
        dirty = false;
    }

    private void updateRegionValues()
    {
    	final SelectionController selection = context.getCompoundNavigator();
    	final Set clusterIndices = selection.getSelectedClusters();
    	// The compound is assumed to be non-null whenever clusters are selected.
    	final RegionCompound compound = selection.getClusterCompound();

        if (clusterIndices.isEmpty())
        {
            centerValue.setText("");
            heightValue.setText("");
            widthValue.setText("");
            areaValue.setText("");
        }
        else
        {
            final Set ppms = new HashSet();
            for (Iterator iIndex = clusterIndices.iterator(); iIndex.hasNext(); )
            {
                final int index = ((Integer)iIndex.next()).intValue();
                // The ranges go into a set, so identical ranges count once; the hull covers every
                // selected cluster.
                ppms.add(compound.rangeAt(index));
            }
            // For example, ranges 1.0–1.2 and 1.5–2.0 give a hull of 1.0–2.0.
            final DoubleRange span = DoubleRange.hull(ppms);

            // In region mode the four fields show upper, lower, center and width. For the hull
            // 1.0–2.0 that is 2.0, 1.0, 1.5 and 1.0.
            centerValue.setText(heightFormat.format(span.getUpper()));
            heightValue.setText(heightFormat.format(span.getLower()));
            // The center is the lower bound plus half the width, e.g. 1.0 + 1.0/2 = 1.5.
            widthValue.setText(heightFormat.format(span.length() / 2 + span.getLower().doubleValue()));
            // dirty is never cleared in this method, so in region mode every paint recomputes
            // these values.
            areaValue.setText(heightFormat.format(span.length()));
        }
    }

} // class PeakFieldsPanel
