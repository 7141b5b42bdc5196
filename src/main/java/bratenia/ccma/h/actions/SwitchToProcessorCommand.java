/*
 * Moves the profiler's current work into a newly launched processor window, then closes the
 * profiler. After a license check covering both profiler and processor saving, it needs a
 * persistent connection state and a free processor slot. It then hides the profiler frame and
 * packs the connection details, spectrum, profile, document file and modified flag into launch
 * parameters. Finally it closes the spectrum, launches the processor and queues
 * CloseProfilerCommand.
 */
package bratenia.ccma.h.actions;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cnxfile.actions.CloseSpectrumTask;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;

public final class SwitchToProcessorCommand extends SimpleCommand
{    
    private final ProfilerWindow profiler;
        
    public SwitchToProcessorCommand(ProfilerWindow profiler)
    {
        super(/* absorb = */ false, /* log = */ false);
        if (profiler == null)
        {
            throw new IllegalArgumentException("received null parameter");
        }
            
        this.profiler = profiler;
    }

    @Override
    public void run()
    {
        super.run();
        
        ProfileSettings settings = profiler.getSettings();
        CommandInvoker taskRunner = profiler.getTaskRunner();
        PersistentState prevState = settings.getCnxDetails();
        
        // check activation to see if we can send to the processor
        Activation activation = Activation.getInstance();
        // Both saves must be allowed. If either is not, the unlicensed-feature dialog names both
        // features and the command is marked silent, which the isSilent check below uses to skip
        // the whole switch.
        if (   (!activation.isProfilerSaveAllowed())
            || (!activation.isProcessorSaveAllowed()))
        {
            UnlicensedFeatureDialog.showUnlicensedFeature(profiler.getMainFrame(), LicenseFeature.PROFILER_SAVE, LicenseFeature.PROCESSOR_SAVE);
            setSilent(true);
        }        

        // do we have a state to copy into the processor
        if (!isSilent())
        {   
            // The two failures below only log. Nothing further runs, so the profiler stays open
            // and visible.
            if (prevState == null)
            {
                Log.log("ERROR: can't send to processor with no persistent state");
            }
            else if (!ModuleLauncher.getInstance().canLaunch(ModuleId.PROCESSOR))
            {
                Log.log("ERROR: max number of processors already open");
            }
            else
            {
                // hide the profiler window on the graphics thread
                Runnable dispose = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // hide the profiler frame
                        profiler.getMainFrame().setVisible(false);
                    }
                };
                // Hiding the frame is routed through runOnGraphicsThread, since run makes no
                // thread check of its own.
                GraphicsThreads.runOnGraphicsThread(dispose);
                
                // build a connection model and doc args from the current settings
                ConnectionModel workingModel = new ConnectionModel(
                    settings.getCnxDetails(),
                    settings.getSpectrum(),
                    settings.getProfile());
                
                // Guava's ImmutableMap.of rejects null values, so the document file must be
                // non-null here. The settings' modified flag is passed as save.needed.
                ProcessorWindow launch = new ProcessorWindow(new LaunchParams(ImmutableMap.of(
                    "cnxmodel", workingModel,
                    "document.file", settings.getDocumentFile(),
                    "save.needed", settings.isModified())));
                
                // close the current spectrum, then launch the processor
                taskRunner.executeNow(new CloseSpectrumTask(profiler, /* onCnxFileExit = */ false));
                // This runs only after executeNow has been given the CloseSpectrumTask, which gets
                // false for onCnxFileExit where the close-profiler pre-task passes true.
                // CloseProfilerCommand is handed to execute afterwards.
                launch.launch();

                // close the profiler after the processor launch
                taskRunner.execute(new CloseProfilerCommand(profiler));
            }
        }
    }
    
    // INNER CLASSES
    
    /** the action that will cause the profiler to be send over to the processor */
    public static class SwitchToProcessorAction extends DelegatingAction
    {
        public SwitchToProcessorAction(ActionListener target)
        {
            super(target);
            // The label is a message template filled with the processor module's name.
            name = ProfilerMessages.printf(ProfilerMessages.sendToProcessorActionName$,
                ModuleId.PROCESSOR.getModuleName());
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.sendToProcessorActionHotKey$);
            actionCommandKey = "switch-to-processor-command";
            iconName = "/graphics/icons/profiler/24x24/send.to.processor.png";
            applyPending();
        }
    }
}
