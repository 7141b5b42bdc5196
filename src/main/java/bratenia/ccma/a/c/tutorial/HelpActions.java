/*
 * Builds and holds the seven Help menu actions, passing the given HelpActionFactory to each one as
 * its ActionListener. When the panel's state changes, onChange enables or disables all seven
 * actions together, based on whether the factory's input controller reports pending input.
 */
package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.application.activation.ActivationDialogAction;
import bratenia.ccma.application.actions.HelpCommand;
import bratenia.ccma.undoredo.UndoRedoPanel;

public class HelpActions extends UndoRedoPanel
{
   //Finalize actions that are initialized in the constructor
   public final HelpCommand.HelpAction helpAction;
   public final ExtractTutorial.ExtractTutorialAction tutorialAction;
   public final OpenSampleFile.OpenSampleFileAction sampleAction;
   public final DebugLogSaver.SaveLogAction logAction;
   public final LicenseManagerTask.LicenseManagerAction licmanAction;
   public final ActivationDialogAction.ActivationMenuAction activationAction;
   public final AboutTask.AboutAction aboutAction;
   
   /**
    * Kept so that onChange can query the factory's input controller; the constructor asserts that
    * it is not null.
    */
   private final HelpActionFactory host;

   /**
    * Creates help actions to be displayed through the HelpMenu.
    *
    * @param h The action host
    */
   public HelpActions(final HelpActionFactory h)
   {
      super(h);

      aboutAction = new AboutTask.AboutAction(h);
      activationAction = new ActivationDialogAction.ActivationMenuAction(h);
      sampleAction = new OpenSampleFile.OpenSampleFileAction(h);
      logAction = new DebugLogSaver.SaveLogAction(h);
      helpAction = new HelpCommand.HelpAction(h);
      tutorialAction = new ExtractTutorial.ExtractTutorialAction(h);
      licmanAction = new LicenseManagerTask.LicenseManagerAction(h);
      host = h;
      assert host != null;
   }
   
   @Override 
   public void dispose()
   { 
      super.dispose(); 
   }
   
   @Override
   protected void onChange()
   {
      super.onChange();
      // A single flag drives all seven actions, so one cannot be enabled while another is
      // disabled.
      final boolean shouldEnable = host.getInputController().hasPendingInput();
      helpAction.setEnabled(shouldEnable);
      tutorialAction.setEnabled(shouldEnable);
      sampleAction.setEnabled(shouldEnable);
      logAction.setEnabled(shouldEnable);
      licmanAction.setEnabled(shouldEnable);
      activationAction.setEnabled(shouldEnable);
      aboutAction.setEnabled(shouldEnable);
   }
}
