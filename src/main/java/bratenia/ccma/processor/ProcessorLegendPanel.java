package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.c.subtraction.FileBoundTracker;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.Format;
import java.util.Set;

/**
 * Entries for the processor legend panel. This is essentially an extension of the subtraction legend panel.
 * Some entries are part of the subtractionModule, like the subList and subline, and some are processor specific,
 * like the specline entry.
 *
 */

public final class ProcessorLegendPanel extends SubtractionEntry
{
    /* static members */
    public static final LegendCategory legendSeries = new LegendCategory (
              Strings.format (
                  CommonMessages.legendModuleCategoryName$,
                  ModuleId.PROCESSOR.getModuleName ()), 0, LegendCategory.SortOrder.ORDER_ADDED);
    /**
     * Shared by every panel instance; a Format is not thread-safe, so it should be used only from
     * the graphics thread.
     */
    public static final Format timeFormat = ParameterRanges.phSpinnerRange.createFormat ();


    /* instance members */
    private final Processor app;
    /**
     * Released in dispose, so its lifetime matches this panel's.
     */
    private final FileBoundTracker spectrumToggle;


    // entries
    private int spectrumSeriesId;

    // controller state
    private boolean needsRefresh = true;

    /**
     * Kept in a field so uninstallListeners can remove the same instance that installListeners added.
     */
    private StateListener modListener;
    private AcquisitionSettings.Listener peakListener;

    /** Creates a new processor legend panel*/
    public ProcessorLegendPanel (final Processor theApp)
    {
        // The superclass constructor runs before the null check, so a null app fails inside super
        // rather than at checkNotNull.
        super (theApp);
        Preconditions.checkNotNull (theApp);
        app = theApp;

        // Build the legend entries on the graphics thread
        GraphicsThreads.runOnGraphicsThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                // Builds the entries and sets spectrumSeriesId. If this runs later than the
                // constructor, getSpectrumSeriesId returns 0 until it does.
                addEntries ();
            }
        });


        // Created after the entry-building task is queued, so its callbacks may read getSpectrumSeriesId
        // before the entries exist.
        spectrumToggle = new SpectrumToggle (app);

        // Registers listeners on the processor state. Each one is undone in uninstallListeners.
        installListeners ();
    }


    /* Implementation methods */
    @Override
    public void dispose ()
    {
        // Listeners are detached first, so no refresh can be scheduled against a panel that is
        // being torn down.
        uninstallListeners ();
        spectrumToggle.release ();
        super.dispose ();
    }

    /**
     * Register the listeners that refresh this legend panel
     */
    private void installListeners ()
    {

        // Every listener below hangs off this state object. uninstallListeners reads it again from app,
        // so app must return the same state for removal to take effect.
        final EffectTab processorState = app.getProcessorState ();

        modListener = new StateListener ()
        {
            @Override
            public void onStateChanged (final ObservableState theSource, final String thePropertyName)
            {
                scheduleRefresh ();
            }
        };

        // Only the module-installed and spectrum properties trigger a refresh. Other property
        // changes leave the legend as it is.
        processorState.addPropertyListener (modListener, "mod_inst");
        processorState.addPropertyListener (modListener, "spctrum");

        peakListener = new AcquisitionSettings.Listener ()
        {
            @Override
            public void onSettingChanged (final AcquisitionSettings theSource, final String theSetting)
            {
                scheduleRefresh ();
            }
        };

        // The peak listener is registered for three settings but removed with a null setting in
        // uninstallListeners, which is meant to cover all three.
        processorState.getAcquisitionSettings ().addListener (peakListener, "calibpeak");
        processorState.getAcquisitionSettings ().addListener (peakListener, "ph");
        processorState.getAcquisitionSettings ().addListener (peakListener, "specfreq");
    }

    private void uninstallListeners ()
    {
        app.getProcessorState ().removeListener (modListener);
        app.getProcessorState ().getAcquisitionSettings ().removeListener (peakListener, null);
    }

    private void scheduleRefresh ()
    {
        // scheduleRefresh must be called on the graphics thread. needsRefresh is a plain field
        // with no locking.
        GraphicsThreads.checkGraphicsThread (true);

        // Several changes arriving before the queued task runs collapse into one refresh. Each
        // later task finds the flag cleared and does nothing.
        needsRefresh = true;
        GraphicsThreads.invokeLater (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (needsRefresh)
                {
                    refreshLegend ();
                    // The flag is cleared only after refreshLegend returns. If refreshLegend
                    // throws, the next queued task retries.
                    needsRefresh = false;
                }
            }
        });
    }

    private void refreshLegend ()
    {
        final EntryRegistry registry = getLegendState ();
        final EffectTab state = app.getProcessorState ();

        final FourierSpectrum spectrum = state.getSpectrum ();
        // update the spectrum series from the current spectrum
        final boolean hasSpectrum = spectrum != null;
        // Series data is pushed only when a spectrum exists and no module is installed. Colors are
        // reapplied in every case.
        if (hasSpectrum && !state.isModInstalled ())
        {
            registry.setEntryDescription (getSpectrumSeriesId (), describeSpectrum (spectrum));
        }

        registry.setEntryColor (getSpectrumSeriesId (), Prefs.getColor ("processor.color.spectrum"));
        registry.setEntryColor (getEntryIndex (), Prefs.getColor ("processor.color.subline"));

        // Recomputes the enabled state after the refresh, so it matches the current spectrum.
        onUserInput ();

    }

    @Override
    protected void onUserInput ()
    {
        super.onUserInput ();

        final FourierSpectrum spectrum = app.getProcessorState ().getSpectrum ();
        final boolean hasSpectrum = spectrum != null;
        // Can only turn the panel off. A null spectrum disables it even if the superclass enabled
        // it.
        setEnabled (isEnabled () && hasSpectrum);
    }

    @Override
    protected Set getUsedColors ()
    {
        final EntryRegistry registry = getLegendState ();
        // ImmutableSet.of rejects null elements, so every color lookup here must return non-null.
        // Duplicate colors collapse into one.
        return (ImmutableSet.of (
                registry.getEntryColor (getSpectrumSeriesId ()),
                registry.getEntryColor (getEntryIndex ()),
                Prefs.getColor ("processor.color.csi"),
                Prefs.getColor ("processor.color.processingtools")));
    }

    /**
     * @return the spectrumSeriesId
     */
    public int getSpectrumSeriesId ()
    {
        // Stays 0 until addEntries has run on the graphics thread.
        return spectrumSeriesId;
    }

    private void addEntries ()
    {

        // Entries must be added on the graphics thread.
        GraphicsThreads.checkGraphicsThread (true);

        // legend spectrum line category and its contents
        addCategoryActions (legendSeries);
        // The returned id is what getSpectrumSeriesId exposes and what the minuend index is set to.
        spectrumSeriesId = addEntry (
                new LabelStyle (ProcessorMessages.legendSpectrumLineLabelText$,
                                "", true,
                                Prefs.getBoolean ("processor.show.specline"),
                                false, "processor.color.spectrum"), legendSeries); //$NON-NLS-1$
        addEntryActions (spectrumSeriesId, new LegendPanel.ColorAction (this, spectrumSeriesId),
                         new LegendPanel.SelectAction (this, spectrumSeriesId));

        // The subtracted list and the subtracted line from the subtraction module
        addSubtractionEntry (legendSeries, "processor.show.subline", "processor.color.subline");

        // Overlay Lines category and entry
        setColorName ("processor.color.overlaylines");

        // Applies series data and colors right after the entries are created, without waiting for
        // a state change.
        refreshLegend ();

    }

    /**
     * Tracks the selection of files that are file bound subtraction targets
     */
    private class SpectrumToggle extends FileBoundTracker
    {
        public SpectrumToggle (final Processor app)
        {
            super (app);
        }

        @Override
        public void onFileChanged (final boolean hasValidFid)
        {
            final SubtractionContext sm = getModel ();

            if (hasValidFid)
            {
                // A valid FID makes the spectrum series the subtraction minuend.
                sm.getState ().setMinuendIndex (getSpectrumSeriesId ());
            }
            else
            {
                // Without a valid FID the minuend index is set to -99999, an index that no entry
                // holds.
                sm.getState ().setMinuendIndex (-99999);
            }
        }

        @Override
        public void onSelectionChanged (final Integer newSelection)
        {
        }
    }


}
