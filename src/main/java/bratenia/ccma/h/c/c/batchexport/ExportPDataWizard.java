package bratenia.ccma.h.c.c.batchexport;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.ccma.wizard.Wizard;

/**
 * Utility class to pack up the code to create the batch export wizard.
 */
public class ExportPDataWizard extends Wizard {

    /**
     * Create a new wizard to run batch export
     *
     * @param profile - the profiler window that owns the wizard
     */
    public ExportPDataWizard(ProfilerWindow profile) {
        // The wizard owns one shared BatchExportSettings instance, and every page casts
        // getResult() to that type.
        super(new BatchExportSettings(), ProfilerMessages.exportPDataWizardTitle$, false, profile.getMainFrame());

        // Pages are shown in the order they are added: files, compounds, extra rows, columns, then
        // layout.
        addPage(new ChooseFilesStep(profile, this));
        addPage(new ChooseCompoundsStep(this));
        addPage(new ChooseExtraRowsStep(this));
        addPage(new ChooseColumnsStep(this));
        addPage(new ChooseLayoutStep(this));

        setFinishEnabled(true);
    }

    // specialized getter
    public BatchExportSettings getState() {
        ((BatchExportSettings) getResult()).loadFromPreferences();

        // If super.show() returns null, preferences are not saved, but they were still loaded
        // into the settings on the line above.
        BatchExportSettings result = (BatchExportSettings) super.show();
        if (result != null) {
            result.savePreferences();
        }

        return result;
    }

    @Override
    public LabeledItem show() {
        // Routes the generic item request through getState, so preferences are loaded and saved
        // every time.
        return getState();
    }


}
