/*
 * Lists the files with the XSS extension in a simulator project directory, and turns a chosen file
 * into either an open command for the current controller or a new simulator window launch. The
 * constructor passes a fixed key string to the base panel. The workspace is always treated as a
 * SimulatorController.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.j.a.a.simulation.OpenSimulationFileAction;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

/** This panel displays the contents of a current simulator project directory. */
final class SimulatorProjectPanel extends AbstractProjectPanel
{
    /** The matcher that determines which extensions the AbstractProjectPanel will display. */
    private final static PathMatcher projectMatcher = new ExtensionMatcher(FileType.XSS.getExtension());

    SimulatorProjectPanel(SimulatorController project)
    {
        super(project, "simulator.projectpanel.lastdir");
    }

	/**
	 * Casts the base workspace, which throws ClassCastException if it is anything else. It calls
	 * super.getWorkspace() rather than this.getWorkspace() because the override at 1128 calls this
	 * method and would otherwise recurse without end.
	 */
	protected SimulatorController buildLayout()
	{
		// The cast assumes the workspace given to the constructor is a SimulatorController.
		return (SimulatorController)super.getWorkspace();
	}

	@Override
	protected PathMatcher getPathMatcher()
	{
		// A single static matcher is shared by every panel instance.
		return projectMatcher;
	}

	@Override
	protected OpenCommand createItem(Path toOpen)
	{
		// Opens into the current controller, passing the path under "opened.file" and true under
		// "preserve.zoom".
		return new OpenSimulationFileAction(this.buildLayout(), 
                new LaunchParams(
                ImmutableMap.of("opened.file", toOpen,
                "preserve.zoom", true)));
	}

    @Override
    protected ModuleLaunchTask createOpenAction(Path toOpen)
    {           	
        // Builds a launch task for a new window, given only the path.
        return new SimulatorWindow(new LaunchParams(toOpen));
    }

	@Override
	protected ProjectFileContext getWorkspace()
	{
		return this.buildLayout();
	}
}
