package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.a.c.window.ActionMenu;
import bratenia.util.OperatingSystem;

import javax.swing.Box;
import javax.swing.JMenu;

/**
 * The Help menu of the application's menu bar.
 */
public class HelpMenu extends ActionMenu
{
   /** Object which provides the help actions. */
   private final HelpActionFactory host;

   /**
    * Creates a help menu with actions from the given action factory.
    *
    * @param factory The action factory.
    */
   public HelpMenu(final HelpActionFactory factory)
   {
      if (factory == null)
      {
         // Menu building calls host.getActions(), so a null factory is rejected as soon as the
         // menu is created.
         throw new IllegalArgumentException();
      }

      host = factory;
   }

   @Override
   public void refresh()
   {
      super.refresh();
   }

   protected void buildMenu()
   {
      // -- get the help actions
      final HelpActions actions = host.getActions();

      // -- Help
      final JMenu file = new ColumnMenu(CommonMessages.helpMenuBarMenuName$);
      {
         // -- Help
         {
            final AcceleratorMenuItem item = new AcceleratorMenuItem(actions.helpAction);
            addMenuEntry(file, item);
         }

         // -- Extract Tutorial...
         {
            final AcceleratorMenuItem item  = new AcceleratorMenuItem(actions.tutorialAction);
            addMenuEntry(file, item);
         }

         // Open sample file
         {
            // Hide the Open Sample File action if not supported
            if (OpenSampleFile.isSupported(host))
            {
               // The sample entry is added only for modules that have an opener, so it is never
               // shown in a form that would throw when run.
               addMenuEntry(file, actions.sampleAction);
            }
         }

         // -- Save Application Log...
         file.addSeparator();
         addMenuEntry(file, actions.logAction);

         // -- License Management...
         addMenuEntry(file, actions.activationAction);

         // About (not on Mac)
         if (!OperatingSystem.isMac())
         {
            // On the Mac the About entry is not placed in this menu.
            file.addSeparator();
            addMenuEntry(file, actions.aboutAction);
         }
      }

      // Push the menu to the right on non-Mac systems.
      if (!OperatingSystem.isMac())
      {
         // The horizontal glue pushes the Help menu to the right end of the menu bar.
         this.add(Box.createHorizontalGlue());
      }

      // -- add menus
      add(file);
   }
}
