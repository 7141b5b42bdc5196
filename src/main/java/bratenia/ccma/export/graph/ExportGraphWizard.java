package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.wizard.Wizard;

/**
 * A Wizard class that engages the user in a multi-step process to attain the user's desired settings for the export
 * of the contents of a spectrum graph image in a user-specified format
 */
class ExportGraphWizard extends Wizard
{

    /**
     * Constructor
     *
     * @param graphView a GraphViewBase containing the spectrum graph whose export graphic is being configured
     */
    public ExportGraphWizard(final GraphViewBase graphView)
    {
        // All pages share this settings object; each page reads and writes it by casting
        // getWizard().getResult().
        super(new GraphExportSettings(graphView),
               CommonMessages.exportGraphWizardTitle$,
               true,
               graphView.getDocumentFrame()
        );

        // Add pages
        super.addPage(new ChooseFormatStep(this));
        // Pages appear in the order they are added here.
        super.addPage(new ChooseImageSizeStep(graphView, this));
        super.addPage(new LineWidthStep(graphView, this));
        super.addPage(new ChooseFileStep(graphView, this));
    }
}
