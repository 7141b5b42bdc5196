package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.ActivationDialogAction;
import bratenia.ccma.application.actions.HelpCommand;
import bratenia.ccma.undoredo.UndoRedoActionFactory;
import bratenia.util.command.Command;

/**
 * The help actions.
 */
public abstract class HelpActionFactory extends UndoRedoActionFactory
{
   /**
    * Creates a HelpActionFactory for the specified {@code module}.
    *
    * @param module Module for which this factory creates facilities.
    */
   public HelpActionFactory(final ModuleId module)
   {
      super(module);
   }

   /**
    * Retrieve all of the actions that will be used to build a menu
    *
    * @return An object that has fields representing each action that may be used within a module's menu.
    */
   public abstract HelpActions getActions();

   /**
    * The acceptable command keys are the parent's command keys added to this.
    */
   @Override
   protected Command findMenuAction(final String key)
   {
      final Command command;

      // These keys must match the actionCommandKey values the actions set, for example
      // "extract-tutorial-command".
      if (key.equals("help-command"))
      {
         command = new HelpCommand(getModuleType());
      }

      //  Extract Tutorial
      else if (key.equals("extract-tutorial-command"))
      {
         command = new ExtractTutorial(this);
      }

      //  Open Sample File
      else if (key.equals("open-sample-file-command"))
      {
         // OpenSampleFile rejects a module without sample support, so this key should be reached
         // only from a menu built where it is supported.
         command = new OpenSampleFile(this);
      }

      // -- Save Application Log...
      else if (key.equals("save-application-log-command"))
      {
         command = new DebugLogSaver(this);
      }

      //  License Management
      else if (key.equals("activation-command"))
      {
         command = ActivationDialogAction.create(this);
      }

      // General Licensing and Server Configuration
      else if (key.equals("show-licman-command"))
      {
         command = new LicenseManagerTask();
      }

      //  About
      else if (key.equals("about-command"))
      {
         command = new AboutTask(this);
      }

      else
      {
         // Unrecognised keys go to the parent factory, so these keys take priority over any the
         // parent defines.
         command = super.findMenuAction(key);
      }

      return command;
   }

}
