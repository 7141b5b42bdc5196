/*
 * Base for commands whose run installs a new effect history on the current spectrum between
 * beginOperation and endOperation on the effect tab. The new history is fixed at construction; run
 * compares it with the current one, records an undo through createCommand, computes frequency data
 * under a delay dialog, then hands the task runner a command that stores the data, swaps the
 * history and restores the zoom if the data bounds moved. Subclasses supply message keys and may
 * change the dialog text or queue the update.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.math.ComplexNumber;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.geom.Rectangle2D;

/**
 * Replaces the effect history of the current spectrum and recomputes its frequency data.
 */
abstract
class EffectCommand extends SimpleCommand {
    public EffectCommand(Processor document, Effect effect, int whereTo) {
        // A negative whereTo appends; otherwise, on a 3-effect history, whereTo 1 passes the size
        // check, the history is truncated at 1 and the effect appended, while whereTo 3 throws.
        this(document, (whereTo >= 0) ? insertEffect(document, effect, whereTo) : appendEffect(document, effect));
    }

    public EffectCommand(Processor document, EffectHistory effect) {
        this(document, effect, false);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (protected)
    //////////////////////////////////////////////////////////////////////////////

    protected EffectCommand(Processor document, EffectHistory effect, boolean useLongDescription) {
        super(false, true, useLongDescription);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(effect);

        this.document = document;
        this.effect = effect;

        // Both getters are abstract and called from this constructor, before subclass fields are
        // assigned, so overrides must return constants and not use instance state.
        getInt(getUndoMenuName());
        getLong(getRedoMenuName());
    }

    //////////////////////////////////////////////////////////////////////////////
    // Static methods support constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private static EffectHistory appendEffect(Processor document,Effect effect) {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(effect);

        return EffectHistory.append(document.getProcessorState().getSpectrum().getEffectHistory(), effect);
    }

    private static EffectHistory insertEffect(Processor document, Effect effect, int whereTo) {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(effect);

        EffectHistory truncatedEffect = document.getProcessorState().getSpectrum().getEffectHistory();

        Preconditions.checkArgument(whereTo < truncatedEffect.size());

        // The effect at whereTo must have exactly the new effect's class, so insertion only
        // replaces like with like.
        Preconditions.checkArgument(truncatedEffect.getEffect(whereTo).getClass().equals(effect.getClass()));

        truncatedEffect = EffectHistory.truncate(truncatedEffect, whereTo);

        return EffectHistory.append(truncatedEffect, effect);
    }

    @Override
    public void run() {
        super.run();
        // Passes false, unlike the comment and CSI commands; the display update is deferred to the
        // inner command run through the task runner.
        GraphicsThreads.checkGraphicsThread(false);

        final EffectTab effectTab = document.getProcessorState();
        final ProcessorFrame processorFrame = document.getWindow();
        final FourierSpectrum spectrum = effectTab.getSpectrum();
        final String activity = getClass().getName();

        try {
            effectTab.beginOperation(activity);
            final EffectHistory oldEffectHistory = spectrum.getEffectHistory();
            // If the history is unchanged the command goes silent with no undo, and the outer
            // finally still ends the operation.
            if (oldEffectHistory.equals(effect)) {
                undoCommand = null;
                setSilent(true);
                return;
            } else {
                // The undo carries the old history and the flipped long-description flag, so it
                // restores the previous effects.
                undoCommand = createCommand(oldEffectHistory, !isUseLongDescription());
            }

            DelayDialog delayDialog = DelayDialog.show(getDelayDialogText(), processorFrame);
            double[] oldFrequencyData = null;
            try {
                // Data is reused only when an earlier history exists and the new one reports
                // itself compatible with it; otherwise processing restarts from the raw time data.
                final boolean reUse = oldEffectHistory.size() > 0 && effect.isCompatibleWith(oldEffectHistory);
                if (reUse) {
                    // Retranslate current spectrum data
                    double[] oldFrequencyDataImage = spectrum.getFrequencyData();
                    oldFrequencyData = effect.applyFrom(oldEffectHistory, oldFrequencyDataImage);
                } else {
                    // Transform original time data into spectrum data
                    ComplexNumber original[] = spectrum.getTimeData();
                    oldFrequencyData = effect.processSpectra(original);
                }
            } finally {
                // Copied to a final local so the anonymous command can capture it; it stays null
                // when either computation threw.
                final double[] savedData = oldFrequencyData;
                Command command = new SimpleCommand(true, false) {
                    @Override
                    public void run() {
                        SpectrumView spectrumView = document.getProcessorPipeline();
                        ZoomController zoomController = spectrumView.getZoomController();
                        Object zoomBounds = zoomController.getZoomBounds();
                        // Data bounds are read before and after the update to detect whether the
                        // new data moved the view.
                        Rectangle2D oldView = spectrumView.getDataBounds();

                        spectrum.setFrequencyData(savedData);
                        effectTab.setModified(true);
                        spectrum.setEffectHistory(effect);

                        Rectangle2D newView = spectrumView.getDataBounds();
                        final boolean viewHasChanged = !newView.equals(oldView);
                        if (viewHasChanged) {
                            // View has changed. Zoom back to the original view.
                            zoomController.clearHistory();
                            // Clearing the zoom history first and then zooming to the saved bounds
                            // keeps the user's view in place after the data change.
                            zoomController.zoomToData(zoomBounds, ZoomController.ZoomMode.SINGLE, false);
                        }
                        document.getProcessorPipeline().setPreviewLocked(false);
                    }
                };
                delayDialog.close();
                // If the computation threw, savedData is null, so the dialog closes, no update
                // runs and the exception keeps propagating.
                if (savedData != null) {
                    // With the default hasDelayDialog of false the update runs through executeNow;
                    // subclasses returning true queue it through execute.
                    if (hasDelayDialog()) {
                        document.getTaskRunner().execute(command);
                    } else {
                        document.getTaskRunner().executeNow(command);
                    }
                }
            }
        } finally {
            // Ends the operation on every path, including the silent early return and a failed
            // computation.
            effectTab.endOperation(activity);
        }
    }

    @Override
    public Command getInverse() {
        return undoCommand;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Subclass/Extension Points (protected)
    ///////////////////////////////////////////////////////////////////////////

    protected abstract Command createCommand(EffectHistory effect, boolean useLongDescription);

    /**
     * Overridable text shown in the delay dialog while the new frequency data is computed.
     */
    protected String getDelayDialogText() {
        return ProcessorMessages.changeEffectDelayDialogText$;
    }

    protected boolean hasDelayDialog() {
        return false;
    }

    protected abstract String getRedoMenuName();

    protected abstract String getUndoMenuName();

    private final Processor document;
    private EffectHistory effect;
    private Command undoCommand;
}
