package bratenia.ccma.binning3;

import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

/**
 * Main wizard for spectral binning.
 */
public final class BinningWizard
    extends Wizard
{
    public BinningWizard(ProfilerWindow context)
    {
        // All pages share one BinningSettings model, which each page reaches through
        // getWizard().getResult().
        super(new BinningSettings(), ProfilerMessages.binningWizardTitle$, true, context.getMainFrame());

        // Pages are added in the order they are stepped through. Each page reads the model values
        // that earlier pages set.
        addPage(new ChooseFilesStep(context, this));
        addPage(new ChooseConfigStep(context, this));
        addPage(new BinningMethodStep(context, this));
        addPage(new ExcludeRegionsStep(this));
        addPage(new TargetStep(this));
        addPage(new NormalizationStep(this));
    }
}
