package bratenia.ccma.profiler;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * Project panel listing the profiler's CNX files.
 */
final class ProjectFileChooser extends AbstractProjectPanel
{
    //--------------------------------------------------------------
    // Class Variables
    //--------------------------------------------------------------

    /** CNX file matcher */
    private static final PathMatcher cnxMatcher = new ExtensionMatcher(FileType.CNX.getExtension());

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Construct SpectrumChooser
     *
     * @param window Parent profiler. Used to get state information.
     */
    ProjectFileChooser(ProfilerWindow window)
    {
        // Preference key under which the panel stores its last directory.
        super(window, "profiler.projectpanel.lastdir");
    }

    //--------------------------------------------------------------
    //  AbstractProject Implementation
    //--------------------------------------------------------------

    /**
     * Get path matcher used to select CNX files.
     * @return matcher for selecting cnx files.
     */
    @Override protected PathMatcher getPathMatcher()
    {
        // Only files with the CNX extension are listed.
        return cnxMatcher;
    }

    /**
     * Retrieve the owning profiler window.
     * @return the profiler window.
     */
    protected ProfilerWindow getProfilerWindow()
    {
        // The workspace must be a ProfilerWindow, or this cast throws ClassCastException.
        return (ProfilerWindow) super.getWorkspace();
    }

    /**
     * Creates the action to switch to the specified opened file.
     * @param item path to open
     * @return OpenSpectrumTask for profiler.
     */
    @Override protected OpenCommand createItem(Path item)
    {
        final ProfileSettings settings = getProfilerWindow().getProfileSettings();
        // Compound sets are kept only when a compound is selected and at least one set exists.
        boolean preserveComp = settings.getSelectedCompound() != null && !settings.getAcSets().isEmpty();

        // Zoom and compound selection are always kept. ImmutableMap.of rejects null values, so
        // item must not be null.
        return new OpenSpectrumTask(getProfilerWindow(), new LaunchParams(ImmutableMap.of(
                                                                       "opened.file", item,
                                                                       "preserve.zoom", true,
                                                                       "preserve.comp.selection", true,
                                                                       "preserve.compset",
                                                                       preserveComp
                                                                      )));
    }

    /**
     * Open the file in a new window.
     */
    @Override protected ModuleLaunchTask createOpenAction(Path files)
    {
        // Fully qualified because the name clashes with this package's ProfilerWindow.
        return new bratenia.ccma.application.actions.ProfilerWindow(new LaunchParams(files));
    }

    /**
     * getProfilerWindow calls super.getWorkspace(), so this override does not call itself.
     */
    @Override protected ProjectFileContext getWorkspace()
    {
        return getProfilerWindow();
    }
}
