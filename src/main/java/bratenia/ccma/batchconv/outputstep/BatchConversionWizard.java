/*
 * Assembles the batch conversion wizard around a new BatchConversionModel, which serves as the
 * shared wizard result. It adds five pages in a fixed order: files, file type, calibration
 * settings, processing settings and output choice. The page-name strings that ChooseFilesStep
 * passes to setDescription name the second and third of these pages.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.wizard.Wizard;

public final class BatchConversionWizard extends Wizard
{
    public BatchConversionWizard(final Processor command)
    {
        // The model must exist before any page is added, because each page constructor reads it
        // through wizard.getResult().
        super(new BatchConversionModel(), ProcessorMessages.batchConvWizardTitle$, true, command.getWindow());
        this.addPage(new ChooseFilesStep(command, this));
        this.addPage(new ChooseFileTypeStep(this));
        
        this.addPage(new ChooseCalibSettingsStep(this));
        this.addPage(new ChooseProcessSettingsStep(this));
        this.addPage(new OutputChoiceStep(command, this));
    }
}
