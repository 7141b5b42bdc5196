package bratenia.ccma.modulet;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.processor.Processor;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

/**
 * Some modulets create a new spectrum based on an existing spectrum, apply it
 * to the existing spectrum and store it, the original, in case it's canceled.
 */
public abstract class PreviewModulet extends Modulet {

    private final double[] originalValues;
    private final double[] previewValues;
    private final int effectIndex;

    /**
     * Creates a preview modulet using the given {@code index} into the
     * selection's {@linkplain FourierSpectrum#getEffectHistory() effect history}. If this parameter is negative,
     * there will be no preview.
     * 
     * @param processor
     *            The processor to pass to the super constructor.
     * @param target
     *            The preview modulet's target.
     * @param moduletName
     *            The moduletName to pass to the super constructor.
     * @param index
     *            The effect history index to use in constructing the
     *            modulet preview, if any.
     * @see Modulet#Modulet(Processor, Object, String)
     */
    public PreviewModulet(Processor processor, Object target, String moduletName, int index) {
        super(processor, target, moduletName);
        // The preview is computed with the graphics-thread check passed false here, because
        // building it recalculates a whole spectrum copy.
        GraphicsThreads.checkGraphicsThread(false);

        // Construct effect data for effects up to the given index.
        FourierSpectrum datafile = processor.getProcessorState().getSpectrum();

        // With a negative index both arrays stay null, and applyPreview and restoreOriginal then
        // do nothing.
        if (index >= 0) {
            originalValues = datafile.getFrequencyData();
            FourierSpectrum project = createPreviewProject(datafile, index);
            previewValues = project.getFrequencyData();
            assert originalValues != null && previewValues != null;
        } else {
            originalValues = null;
            previewValues = null;
        }
        // A negative index is still passed to setEditedEffect on install. Only -1 passes that
        // precondition.
        effectIndex = index;
    }

    /**
     * Marks {@link #effectIndex} as the edited effect and shows the preview
     * data, if any.
     */
    @Override
    protected void onInstall() {
        super.onInstall();

        // The edited effect is set before the preview data is shown, so views observing it already
        // see the right index.
        getHost().getProcessorState().setEditedEffect(effectIndex);
        applyPreview();
    }

    /**
     * Restores original spectrum data.
     * 
     * @see #onCancel()
     */
    @Override
    protected void onAccept(String changes) {
        // The preview lock is set before the original data is restored, so the view is held while
        // the data swaps back. onUninstall releases the lock later.
        getHost().getProcessorPipeline().setPreviewLocked(true);
        restoreOriginal();
        super.onAccept(changes);
    }

    /**
     * Rolls back this modulet, restoring originals.
     * 
     * @see #onAccept(String)
     */
    @Override
    protected void onCancel() {
        restoreOriginal();
        super.onCancel();
    }

    /**
     * Clears the edited effect and the preview lock.
     * 
     * @see bratenia.ccma.modulet.Modulet#onUninstall()
     */
    @Override
    protected void onUninstall() {
        // Restore the preview state using the Command framework
        SimpleCommand restoreCommand = new SimpleCommand(true, false) {
            @Override
            public void run() {
                // Posted as a command so it runs after uninstall has finished, rather than during
                // it.
                getHost().getProcessorState().setEditedEffect(-1);
                getHost().getProcessorPipeline().setPreviewLocked(false);
            }
        };
        getHost().getTaskRunner().execute(restoreCommand);
        super.onUninstall();
    }

    /**
     * Sets the {@linkplain FourierSpectrum#setFrequencyData(double[]) preview
     * data} on the selected spectrum, if there is any.
     * 
     * @see #onInstall()
     */
    private void applyPreview() {
        if (previewValues != null) {
            getHost().getProcessorState().getSpectrum().setFrequencyData(previewValues);
        }
    }

    /**
     * Sets the {@linkplain FourierSpectrum#setFrequencyData(double[]) original
     * data} on the selected spectrum, if there is any.
     * 
     * @see #onAccept(String)
     * @see #onCancel()
     */
    private void restoreOriginal() {
        if (originalValues != null) {
            getHost().getProcessorState().getSpectrum().setFrequencyData(originalValues);
        }
    }

    /**
     * Returns a new data file in the state that would result from the given
     * {@code datafile} with its effect history truncated at the given
     * {@code effectIndex}.
     * 
     * @param datafile
     *            The data file from which to create a project.
     * @param effectIndex
     *            The index in the given {@code datafile}'s effect history
     *            at which to truncate for the preview.
     * @return A new data file in the preview state specified by the other
     *         function parameters.
     * @see EffectHistory#truncate(EffectHistory, int)
     */
    protected static final FourierSpectrum createPreviewProject(FourierSpectrum datafile, int effectIndex) {
        GraphicsThreads.checkGraphicsThread(false);

        EffectHistory originalHistory = datafile.getEffectHistory();

        // Copy the data file and give it the truncated effect history.
        FourierSpectrum previewDatafile = new FourierSpectrum(datafile);
        previewDatafile.setEffectHistory(EffectHistory.truncate(originalHistory, effectIndex));

        // Apply the preview.
        previewDatafile.recalculate(true, true);
        return previewDatafile;
    }
}
