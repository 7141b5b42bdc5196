/*
 * Closes the simulator document behind a SimulatorController by overriding three hooks of
 * CloseCommand. needsSave takes its answer from the activation flag. createSaveCommand supplies a
 * SaveSimulationFileAction over the same controller. doClose clears the simulator's model and
 * selection state. The nested CloseSimulationItem is the menu or toolbar entry for this command.
 */
package bratenia.ccma.j.a.a.simulation;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;
import java.util.TreeSet;

/**
 * Closes the simulation model associated with the specified user window. 
 * 
 */
public final class CloseSimulationAction extends CloseCommand
{
    public CloseSimulationAction( SimulatorController project, boolean silent )
    {
        super( project, silent );
    }

    @Override
    protected boolean needsSave() 
    {
        // Whether a save is needed depends only on the activation flag, not on whether the model
        // was modified. The same flag gates SaveSimulationFileAction.canSave.
        return Activation.getInstance().isSimulatorSaveAllowed();
    }

    @Override
    protected Command createSaveCommand() 
    {
        SimulatorController project = (SimulatorController) super.getController();
        // The save targets the controller this command was built with, and is always created with
        // silent set to false, whatever this command's own silent flag is.
        return new SaveSimulationFileAction( project, false );
    }

    @Override
    protected void doClose() 
    {
        Simulator simulationModel = ((SimulatorController) super.getController()).getSimulationModel();
        simulationModel.setAddingMode( false );
        // The cast fixes which setSpinSystem signature receives the null.
        simulationModel.setSpinSystem( (ValidatedSpinModel) null );
        // The selection goes to -1 here, where opening sets 0.
        simulationModel.setSelectedSpin( -1 );
        // Selected definitions become an empty set here, while
        // OpenSimulationFileAction.openDocument passes null.
        simulationModel.setSelectedDefs( new TreeSet() );
    }

    public static class CloseSimulationItem extends DelegatingAction 
    {   

        public CloseSimulationItem( ActionListener listener) 
        {
            super( listener );

            name = SimulatorMessages.closeSimulationActionName$;
            actionCommandKey = "close-simulation-command";
            iconName = "/graphics/icons/common/24x24/folder.closed.png";
            acceleratorKey = GuiUtils.getKeyStroke( SimulatorMessages.closeSimulationActionHotKey$ );
            // applyPending comes last, after the name, key, icon and accelerator above are set.
            applyPending();
        }
    }
}
