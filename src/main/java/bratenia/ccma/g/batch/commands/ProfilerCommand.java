/*
 * Hands the processor's loaded connection over to a new profiler window and then closes the
 * processor. run first requires both the profiler and processor save licenses, then persistent
 * connection details and a free profiler slot, and only logs when either is missing. On success it
 * hides the processor window on the graphics thread and packs the details, spectrum, profile, file
 * and dirty flag into launch parameters. It then closes the loaded file right away, launches the
 * profiler and queues CloseProcessorCommand.
 */
package bratenia.ccma.g.batch.commands;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.actions.ProfilerWindow;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.cnxfile.CloseCnxFile;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;

public final class ProfilerCommand extends SimpleCommand {

    /**
     * Besides name, key and icon, this action sets a hot key taken from the messages and uses the
     * name as its description.
     */
    public static class ProfilerAction extends DelegatingAction {
        public ProfilerAction(ActionListener listener) {
            super(listener);
            
            name = ProcessorMessages.printf(ProcessorMessages.sendToProfilerActionName$,
                                                ModuleId.PROFILER.getModuleName());
            description = name;
            actionCommandKey = "switch-to-profiler-command"; //$NON-NLS-1$
            acceleratorKey = GuiUtils.getKeyStroke(
                                                    ProcessorMessages.sendToProfilerActionHotKey$);
            iconName = "/graphics/icons/processor/24x24/send.to.profiler.png";
            
            applyPending();
        }
    }
    
    private final Processor processor;
    
    public ProfilerCommand(Processor processor) {
        super(false, false);
        
        if(processor == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        
        this.processor = processor;
    }

    @Override public void run() {
        super.run();
        
        EffectTab state = processor.getProcessorState();
        CommandInvoker commandInvoker = processor.getTaskRunner();
        
        final PersistentState cnxDetails = state.getCnxDetails();
        final Activation activation = Activation.getInstance();
        
        // Both licenses are required. If either is missing, the dialog lists both features and
        // going silent skips everything below.
        if (!(activation.isProfilerSaveAllowed() && activation.isProcessorSaveAllowed())) {
            UnlicensedFeatureDialog.showUnlicensedFeature(processor.getWindow(), LicenseFeature.PROFILER_SAVE, LicenseFeature.PROCESSOR_SAVE);
            setSilent(true);
        }
        
        if(!isSilent()) {
            if (cnxDetails == null) {
                Log.log("ERROR: can't send to profiler with no persistent state");
            } else {
                if(!ModuleLauncher.getInstance().canLaunch(ModuleId.PROFILER)) {
                    Log.log("ERROR: max number of profilers already open");
                } else {
                    // The window is only hidden here; it is closed later by the queued
                    // CloseProcessorCommand.
                    GraphicsThreads.runOnGraphicsThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    processor.getWindow().setVisible(false);
                                }
                            }
                    );
                    
                    // The details, spectrum and profile are read from the state here, before
                    // CloseCnxFile runs below, so the profiler gets the values as they are at this
                    // point.
                    ConnectionModel cnxData =
                                    new ConnectionModel(
                                            state.getCnxDetails(),
                                            state.getSpectrum(),
                                            state.getProfile()
                                                                        );
                    // The launch parameters carry the model under "cnxmodel", the state's file
                    // under "document.file" and the CSI dirty flag as a Boolean under
                    // "save.needed".
                    ProfilerWindow launched = new ProfilerWindow(new LaunchParams(
                            
                                //The source and data map
                        ImmutableMap.of(
                                "cnxmodel", cnxData, //$NON-NLS-1$
                                "document.file", state.getFile(), //$NON-NLS-1$
                                "save.needed", Boolean.valueOf(state.isCsiDirty()) //$NON-NLS-1$
                                )
                            )
                        );
                    
                    // The file is closed at once with executeNow, then the profiler is launched,
                    // and only afterwards is the processor close submitted with execute.
                    commandInvoker.executeNow(new CloseCnxFile(processor, false));
                    
                    launched.launch();
                    commandInvoker.execute(new CloseProcessorCommand(processor));
                }
            }
        }
    }
}
