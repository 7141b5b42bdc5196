/*
 * Builds the batch-profile wizard around a new BatchProfileModel, which serves as the wizard's
 * result object. It registers five pages in order: files, operation, clear options, compound
 * source and compounds.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

/**
 * A wizard for the profiler's Batch-Profile operation.
 * 
 */
public final class BatchProfileWizard extends Wizard
{
	public BatchProfileWizard(ProfilerWindow parent)
	{
		super(new BatchProfileModel(), ProfilerMessages.batchProfileWizardTitle$, false, parent.getMainFrame());
		addPage(new FilesStep(parent, this));
		addPage(new OperationStep(this));
		addPage(new ClearOperationPage(this));
		addPage(new CompSourceStep(parent, this));
		addPage(new CompoundsStep(this));
	}
}
