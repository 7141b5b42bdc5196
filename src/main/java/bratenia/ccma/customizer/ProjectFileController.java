/*
 * Adapts the shared project file panel to compound files: only paths with the XCPD extension are
 * matched, an item opens its path into the current customizer through an OpenCompoundCommand, and
 * the open action launches a new customizer window for the path. The owning CustomizerController
 * serves as the workspace and is recovered by casting the superclass workspace.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.compound.command.OpenCompoundCommand;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

//=================================================================================================
final class ProjectFileController extends AbstractProjectPanel
{
    /**
     * Built once and shared by every instance because it is static.
     */
    private static final PathMatcher xcpdFileMatcher = new ExtensionMatcher(FileType.XCPD.getExtension());

 //  Constructors ---------------------------------------------------------------------------------

    ProjectFileController(final CustomizerController owner)
    {
        super(owner, "customizer.projectpanel.lastdir");
    }

 // Override AbstractProjectPanel ---------------------------------------------------------------

    protected CustomizerController getCustomizer()
    {
        // Calls the superclass accessor directly, since this class overrides getWorkspace to
        // return getCustomizer; calling the override here would recurse without end. The cast
        // holds because the constructor passes a CustomizerController as the owner.
        return (CustomizerController)super.getWorkspace();
    }

    @Override
    protected PathMatcher getPathMatcher()
    {
        return xcpdFileMatcher;
    }

    @Override
    protected OpenCommand createItem(final Path path)
    {
        // The parameters carry the opened path and ask for the zoom to be preserved;
        // ImmutableMap.of rejects null values, so a null path throws a NullPointerException here.
        return new OpenCompoundCommand(getCustomizer(), new LaunchParams(ImmutableMap.<String,Object>of(
                "opened.file", path,
                "preserve.zoom", true)));
    }

    @Override
    protected ModuleLaunchTask createOpenAction(final Path path)
    {
        // Unlike createItem, this passes only the path to the launch parameters, with no zoom
        // setting.
        return new CustomizerWindow(new LaunchParams(path));
    }

    @Override
    protected ProjectFileContext getWorkspace()
    {
        return getCustomizer();
    }

} // class ProjectFileController
