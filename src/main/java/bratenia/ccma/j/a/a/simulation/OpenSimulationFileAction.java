/*
 * Opens a simulation into the controller's Simulator, either by reading an XSS file chosen by the
 * user or by taking a model already held in the LaunchParams. getSimulationState().isFileBased()
 * decides the source, and getFileName, chooseFile, openDocument and updateDocumentState each
 * branch on it. The save and close commands handed to GraphSaveTask are SaveSimulationFileAction
 * and CloseSimulationAction over the same controller. The nested items are the menu and toolbar
 * entries for new, open and open-recent.
 */
package bratenia.ccma.j.a.a.simulation;

import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.graph.view.GraphSaveTask;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.ui.FileChooser;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JFileChooser;

/**
  * Opens a simulation file, or starts a new simulation from the model held in the launch parameters.
  * 
 */
public final class OpenSimulationFileAction extends GraphSaveTask
{
    /**
     * Factory method for a new simulation with an empty model in its {@link LaunchParams}.
     */
    public static OpenSimulationFileAction create( SimulatorController project)
    {
    	// The empty model is stored under "simulation.model". When the params are not file-based,
    	// openDocument fetches the model through state.getModel().
    	final ValidatedSpinModel spinModel = new ValidatedSpinModel();
        final LaunchParams state = new LaunchParams(ImmutableMap.of("simulation.model", spinModel));
        return new OpenSimulationFileAction(project, state);
    }

    public OpenSimulationFileAction( SimulatorController project, LaunchParams state )
    {
        super(project, state);
    }

    @Override
    protected Command createSaveCommand() 
    {
        return new SaveSimulationFileAction( getContext(), false );
    }

    @Override
    protected ConfirmingFileChooser createFileChooser() 
    {
        // The chooser shares the controller's save persister, so open and save dialogs draw on the
        // same stored location.
        ConfirmingFileChooser chooser = FileChooser.openFileChooser( getContext().getSavePersister() );
        chooser.setDialogTitle( SimulatorMessages.openSimulationFileFileChooserTitle$ );
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        // The XSS filter is added to the list and, through the PathFileChooser cast, also set as
        // the active filter. The cast throws ClassCastException if openFileChooser returns another
        // chooser type.
        chooser.addChoosableFilter( FileChooser.xssFilter );
        ((PathFileChooser) chooser).setFilter(FileChooser.xssFilter);
        return chooser;
    }

    @Override
    protected Command createCloseCommand() 
    {
        return new CloseSimulationAction( getContext(), false );
    }

    @Override
    protected String getFileName() 
    {
        // This returns the delay-dialog message for file-based opens, not a file name, and null
        // for model-based opens.
        return getSimulationState().isFileBased() ? 
                SimulatorMessages.openSimulationFileDelayDialogText$ :
                null;
    }

    @Override
    protected Path chooseFile() 
    {
        // For model-based opens no chooser is shown and VIRTUAL_FILE_PATH is returned.
        // openDocument then ignores the path, because it reads the model from the params.
        final Path selectedFile = getSimulationState().isFileBased() ? 
                super.chooseFile() :
                VIRTUAL_FILE_PATH;
        return selectedFile;
    }

    @Override
    protected boolean openDocument(Path path) 
    {
        final LaunchParams state = getSimulationState();
        final ValidatedSpinModel spinModel = state.isFileBased() ? 
                new SpectrumExporter().read( path ) :
                state.getModel();
        // A null model from either source makes the open fail with false.
        boolean result = spinModel != null;

        // If the object was created, update the simulation controller to reflect this file
        if ( result ) 
        {
            // A model over its limits is logged and rejected, and the Simulator is left unchanged.
            if( !spinModel.isWithinLimits() )
            {
                Log.log("ERROR: this simulation is too complex to open!");
                result = false;
            }
            else
            {
                Simulator simulationModel = getContext().getSimulationModel();
                simulationModel.setSpinSystem( spinModel );
                // The assert only runs with assertions enabled. Selecting spin 0 picks the first
                // spin, which needs at least one.
                assert( spinModel.getSpinCount(-1) > 0 );
                simulationModel.setSelectedSpin( 0 );
                simulationModel.setSelectedDefs( (Set) null );
            }
        }
        return result;
    }

    @Override
    protected void updateDocumentState(Path path) 
    {
        // Update simulation document 
        if ( getSimulationState().isFileBased() )
        {
            // File-based opens keep the inherited document-state update for the chosen path.
            super.updateDocumentState( path );
        }
        else
        {
            Simulator simulationModel = getContext().getSimulationModel();
            // The model ends unmodified. Passing through true means the flag changes state on the
            // last two calls even if it was already false.
            simulationModel.setModified( false );
            simulationModel.setModified( true );
            simulationModel.setModified( false );
        }
    }

    protected LaunchParams getSimulationState()
    {
        // This must call super.getOpenParams. The override below calls back into this method, so
        // an unqualified call would recurse without end.
        return super.getOpenParams();
    }

    protected SimulatorController getContext()
    {
        // This uses super.getController for the same reason: the getController override below
        // delegates back here.
        return ( SimulatorController ) super.getController();
    }

       /////////////////////////////////////
      //  Sub Class Implementation
     /////////////////////////////////////

    @Override
    protected LaunchParams getOpenParams() 
    {
        return getSimulationState();
    }

    @Override
    protected AutosaveController getController()
    {
        return getContext();
    }

    @Override
    protected LaunchParams getFileSource() 
    {
        // The file source and the open params are the same LaunchParams object.
        return getSimulationState();
    }

       /////////////////////////////////////
      //  Re-usable UI Item Actions
     /////////////////////////////////////

    /**
     * Re-usable menu object/toolbar action for creating a new simulation model
     *
     */
    public static class NewSimulationItem extends DelegatingAction
    {
        public NewSimulationItem(ActionListener listener)
        {
            super( listener );

            name = SimulatorMessages.openSimulationNewActionName$;
            actionCommandKey = "new-simulation-command";
            iconName = "/graphics/icons/common/24x24/new.png";
            acceleratorKey = GuiUtils.getKeyStroke( SimulatorMessages.openSimulationNewActionHotKey$ );
            // The new-simulation item binds a hotkey from SimulatorMessages. The open-recent item
            // below sets none.
            applyPending();
        }
    }

    /**
     * Re-usable menu object/toolbar action for opening a file with a chooser.
     *
     */
    public static class OpenSimulationFileItem extends DelegatingAction
    {
        public OpenSimulationFileItem(ActionListener listener)
        {
            super( listener );

            name = SimulatorMessages.openSimulationFileOpenActionName$;
            actionCommandKey = "open-simfile-command";
            iconName = "/graphics/icons/common/24x24/open.png";
            acceleratorKey = GuiUtils.getKeyStroke( SimulatorMessages.openSimulationFileOpenActionHotKey$ );
            applyPending();
        }
    }

    /**
     * Re-usable menu object/toolbar action for opening a file using a recent list.
     *
     */
    public static class OpenRecentItem extends DelegatingAction
    {
        public OpenRecentItem(ActionListener listener)
        {
            super( listener );

            name = SimulatorMessages.openSimulationFileOpenRecentActionName$;
            actionCommandKey = "open-recent-command";
            iconName = "/graphics/icons/common/24x24/open.png";
            // No accelerator is set here, unlike the new and open items.
            applyPending();
        }
    }
}
