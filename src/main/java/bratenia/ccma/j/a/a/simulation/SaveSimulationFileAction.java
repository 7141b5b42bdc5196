/*
 * Saves the controller's simulation model to an XSS file as a SaveTask. createDataSource builds a
 * save chooser preset to the given path. validatePath forces the XSS extension. writeFile stores
 * through a PathFilter built from the controller. canSave uses the same activation flag as the
 * close command. getContext2 gives the SimulatorController view of the context that getContext
 * exposes.
 */
package bratenia.ccma.j.a.a.simulation;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.j.coupling.PathFilter;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import java.awt.event.ActionListener;
import java.nio.file.Path;

/**
 * Saves the simulation model in the simulation controller.
 * 
 */
public final class SaveSimulationFileAction extends SaveTask 
{
    public SaveSimulationFileAction( SimulatorController project, boolean silent ) 
    {
        super( project, silent );
    }
    
    
    @Override
    protected String getWriterName() 
    {
        // The delay-dialog text comes from SimulatorMessages rather than from the target path.
        return SimulatorMessages.saveSimulationFileDelayDialogText$;
    }

        /////////////////////////////////////
      //  Sub Class Implementation
     /////////////////////////////////////
    
    @Override
    protected ConfirmingFileChooser createDataSource(Path path) 
    {
        // Opening and saving share the controller's save persister for the chooser's stored
        // location.
        ConfirmingFileChooser chooser = FileChooser.saveFileChooser( getContext2().getSavePersister() );
        chooser.setSelectedPath(path);
        chooser.setDialogTitle( SimulatorMessages.saveSimulationFileFileChooserTitle$ );
        // As in the open chooser, the XSS filter is both added and set as active. The
        // PathFileChooser cast throws if saveFileChooser returns another type.
        chooser.addChoosableFilter( FileChooser.xssFilter );
        ((PathFileChooser) chooser).setFilter(FileChooser.xssFilter);
        return chooser;
    }
    
    @Override
    protected Path validatePath(Path path) 
    {
        // The cast passes a null array to the varargs parameter, not an array holding one null.
        // Any extension on the path is changed to the XSS one.
        return PathUtil.changeExtension( path, FileType.XSS.getExtension(), (String[]) null );
    }

    @Override
    protected boolean writeFile(Path path) 
    {
        GraphicsThreads.checkGraphicsThread(false);
        // A new PathFilter is built for each write, and the boolean from store is returned as the
        // write's result.
        PathFilter saver = new PathFilter( getContext2() );
        return saver.store(path);
    }

    protected SimulatorController getContext2()
    {
        // super.getContext is needed here because the getContext override below calls this method,
        // and an unqualified call would recurse.
        return (SimulatorController) super.getContext();
    }

    @Override
    protected boolean canSave() 
    {
        return Activation.getInstance().isSimulatorSaveAllowed();
    }

    @Override
    protected PrefManContext getContext() 
    {
        // The override narrows the returned context to the SimulatorController.
        return getContext2();
    }
    
        /////////////////////////////////////
       //  Re-usable UI Item Actions
      /////////////////////////////////////
    
    /**
     * Re-usable menu object/toolbar action for saving data to file
     *
     */
    public static class SaveItem extends DelegatingAction
    {
        public SaveItem(ActionListener listener)
        {
            super( listener );

            name = SimulatorMessages.saveSimulationFileSaveActionName$;
            actionCommandKey = "save-simulation-command";
            iconName = "/graphics/icons/common/24x24/save.png";
            acceleratorKey = GuiUtils.getKeyStroke( SimulatorMessages.saveSimulationFileSaveActionHotKey$ );
            // The save item binds a hotkey. The save-as item below sets no accelerator.
            applyPending();
        }
    }

    /**
     * Re-usable menu object/toolbar action for saving to a new file
     *
     */
    public static class SaveAsItem extends DelegatingAction
    {
        public SaveAsItem(ActionListener listener)
        {
            super( listener );

            name = SimulatorMessages.saveSimulationFileSaveAsActionName$;
            actionCommandKey = "save-as-simulation-command";
            iconName = "/graphics/icons/common/24x24/save.as.png";
            // applyPending comes last, after the name, key and icon are set.
            applyPending();
        }
    }
}
