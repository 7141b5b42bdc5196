/*
 * Supplies AutosaveCommand with a PathFilter as the autosave handler for a simulator controller;
 * it opens nothing itself.
 */
package bratenia.ccma.j.a.a.simulation;

import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.j.coupling.PathFilter;
import bratenia.ccma.simulator.SimulatorController;

/**
 * Autosave command for the simulation model, using a {@link PathFilter} as the handler.
 * 
 */
public final class OpenSimulationAction extends AutosaveCommand 
{
    public OpenSimulationAction( SimulatorController project )
    {
        super( project );
    }

    @Override
    protected PathStorer createAutosaveHandler( AutosaveController controller ) 
    {
        // The cast requires the controller to be a SimulatorController; any other
        // AutosaveController fails with ClassCastException.
        return new PathFilter( (SimulatorController) controller );
    }
}
