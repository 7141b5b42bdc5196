package bratenia.ccma.processor;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.g.cnxfile.OpenCnxFile;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * The Processor-specific project panel.
 */
final class ProjectPanel extends AbstractProjectPanel {

    /**
     * Only files with the CNX extension are listed in this panel.
     */
    private static final PathMatcher cnxMatcher = new ExtensionMatcher(FileType.CNX.getExtension());

    private StateListener moduleListener;

    /**
     * Constructor.
     * @param project the owning processor
     */
    ProjectPanel(Processor project) {
        // The string names the preference that stores the last directory browsed from this panel.
        super(project, "processor.projectpanel.lastdir");
        installListeners();
    }

    /**
     * Removes the state listener before calling super.dispose().
     */
    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    /**
     * Returns the PathMatcher for .cnx files.
     */
    @Override
    protected PathMatcher getPathMatcher() {
        return cnxMatcher;
    }

    /**
     * Creates OpenCnxFile command items.
     */
    @Override
    protected OpenCommand createItem(Path path) {
        // Reopening a project file keeps the current zoom, because "preserve.zoom" is set to true.
        return new OpenCnxFile(getProcessor(),
                               new LaunchParams(ImmutableMap.<String, Object>of("opened.file", path,
                                                                                     "preserve.zoom", true)));
    }

    /**
     * Returns the owning {@link Processor} object.
     */
    protected Processor getProcessor() {
        return (Processor)super.getWorkspace();
    }

    /**
     * @see AbstractProjectPanel#createOpenAction(Path)
     */
    @Override
    protected ModuleLaunchTask createOpenAction(Path path) {
        // Opening a path from the panel starts a new processor window, whereas createItem opens
        // the file in the current one.
        return new ProcessorWindow(new LaunchParams(path));
    }

    /**
     * Modifies setEnabled() to include module installation state.
     */
    @Override
    protected void updateEnabled() {

        // The superclass result is applied first and then replaced, so this panel is enabled only
        // while the processor is ready and no module is installed.
        super.updateEnabled();

        EffectTab state = getProcessor().getProcessorState();
        // While a module is installed, opening another file is blocked, which keeps the module's
        // edit tied to the spectrum it started on.
        this.setEnabled(state.isUserInputEnabled() && !state.isModInstalled());
    }

    /**
     * Installs the module installation listener on the processor state.
     */
    private void installListeners() {

        // Listen for module installs and uninstalls
        moduleListener = new StateListener() {

            @Override
            public void onStateChanged(ObservableState source, String property) {
                // Both installing and uninstalling a module change "mod_inst", so this one
                // listener handles both cases.
                updateEnabled();
            }
        };

        getProcessor().getProcessorState().addPropertyListener(moduleListener, "mod_inst");
    }

    /**
     * Removes the listener from the processor state.
     */
    private void removeListeners() {
        getProcessor().getProcessorState().removeListener(moduleListener);
    }

    /**
     * This method returns the same object as getProcessor, but typed as the ProjectFileContext
     * that the superclass expects.
     */
    @Override
    protected ProjectFileContext getWorkspace() {

        return this.getProcessor();
    }
}
