package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.dialog2.WelcomeDialog;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.util.Map;

/**
 * Command that opens a sample file for the module of the current frame.
 */
public final class OpenSampleFile extends SimpleCommand
{
   /** Context menu, window or other controller that requested this file. */
   private final FrameController context;
   
   /** A map of ModuleId --> Sample file opener for modules that supports opening sample files. */
   private static final Map<ModuleId, WelcomeDialog.FileOpener> sampleFactories = ImmutableMap.<ModuleId, WelcomeDialog.FileOpener>of(
                                                                     ModuleId.PROFILER, bratenia.ccma.h.profiler.ProfilerWelcomeDialog.SAMPLE_OPENER,
                                                                     ModuleId.PROCESSOR, bratenia.ccma.processor2.ProcessorWelcomeDialog.sampleDescriptor,
                                                                     ModuleId.CUSTOMIZER,  bratenia.ccma.b.dialog.WelcomeDialog.info,
                                                                     ModuleId.SIMULATOR, bratenia.ccma.simulator.dialog.WelcomeDialog.sampleAction);
   
   /**
    * Represents the "Open Sample File" menu item.
    */
   public static class OpenSampleFileAction extends DelegatingAction
   {
      public OpenSampleFileAction(final ActionListener l)
      {
         super(l);
         name = CommonMessages.openSampleFileActionName$;
         actionCommandKey = "open-sample-file-command";
         iconName = "/graphics/icons/common/24x24/open.sample.png";
         applyPending();
      }
   }
   
   /**
    * Create an open sample task.
    * 
    * @param c Controller of a compatible frame.
    */
   public OpenSampleFile(final FrameController c)
   {
      // The constructor requires a non-null controller whose module has a sample opener and fails
      // immediately otherwise.
      super(true, false);
      Preconditions.checkNotNull(c);
      Preconditions.checkArgument(isSupported(c));
      context = c;
   }
   
   /**
    * Opens a new sample document from this frame.
    */
   @Override
   public void run()
   {
      super.run();
      // This must run on the event dispatch thread because opening a sample touches the UI.
      GraphicsThreads.checkGraphicsThread(true);
      
      final ModuleId type = context.getModuleType();
      // The module type is looked up again at run time; a context whose type changed after
      // construction throws here.
      if (sampleFactories.containsKey(type))
      {
         sampleFactories.get(type).open(context);
      }
      else
      {
         throw new IllegalArgumentException("No sample file available!");
      }
   }
   
   /** 
    * Determine whether creating a sample file from the given context is supported.
    * 
    * @param c Context menu, window or other controller that will host this action.  This may be {@code null}.
    * 
    * @return This method returns {@code true} if the current environment allows opening a sample file, {@code false} otherwise.
    *    {@code false} will always be returned if the given context is {@code null}.
    */
   public static boolean isSupported(final FrameController c)
   {
      boolean supported = false;
      // A null context is reported as unsupported rather than causing an error.
      if (c != null)
      {
         final ModuleId type = c.getModuleType();
         supported = sampleFactories.containsKey(type);
      }
      
      return supported;
   }
}
