package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LicManWindow;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Command that causes the license manager to be brought up.
 */
public final class LicenseManagerTask extends SimpleCommand
{
  /**
   * Create a new command to show the license manager.
   */
  public LicenseManagerTask()
  {
    // Built with the same SimpleCommand flags as AboutTask, since it also runs on the graphics
    // thread.
    super(true, false);
  }

  /**
   * Show the dialog.
   */
  @Override
  public void run()
  {
    super.run();
    
    // The license manager window is created and shown here, so this must be on the graphics
    // thread.
    GraphicsThreads.checkGraphicsThread(true);

    // Unlike AboutTask, user input is not blocked while the license manager is shown.
    new LicManWindow().launch();
  }

  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                          Inner Classes/Interfaces                       */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /**
   * Action to show the license manager.
   */
  public static class LicenseManagerAction extends DelegatingAction
  {
    /** 
    * Create a new action instance
    */
    public LicenseManagerAction(ActionListener delegate)
    {
      super(delegate);

      {
        name               = CommonMessages.printf
                             (
                               CommonMessages.showLicManActionName$,
                               ModuleId.LICMAN.getModuleName()
                             );
        actionCommandKey   = "show-licman-command";
        iconName           = "/graphics/icons/common/24x24/licman.png";
        applyPending();
      }
    }
  }
}
