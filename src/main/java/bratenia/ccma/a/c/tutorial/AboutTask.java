package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Command that causes a message dialog to be displayed to describe the
 * current version and build characteristics of the application.
 */
public final class AboutTask extends SimpleCommand
{
  /* the current owner of this command, if any */
  private final FrameController context;

  /**
   * Create a new command to show the about dialog.
   * @param context The context object responsible for the task
   */
  public AboutTask(FrameController context)
  {
    // The flags passed to SimpleCommand are the reverse of DebugLogSaver's, which matches this
    // command needing the graphics thread.
    super(true, false);
    this.context = context;
  }

  /**
   * Show the dialog.
   */
  @Override
  public void run()
  {
    super.run();
    
    // This command must run on the graphics thread because it shows a dialog directly.
    GraphicsThreads.checkGraphicsThread(true);

    // disable user input
    if (context != null)
      context.getInputController().pushInput(getClass().getSimpleName());

    // Input stays disabled while the dialog is shown; the finally restores it using the same key
    // even if show throws.
    try
    {
      AboutDialog.show(context, BuildInfo.getMarketingName());
    }
    finally
    {
      // reenable user input
      if (context != null)
        context.getInputController().popInput(getClass().getSimpleName());
    }
  }

  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                          Inner Classes/Interfaces                       */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /**
   * Action to show the about dialog.
   */
  public static class AboutAction extends DelegatingAction
  {
    /** 
    * Create a new action instance
    */
    public AboutAction(ActionListener delegate)
    {
      super(delegate);

      {
        name            = CommonMessages.printf
                          (
                            CommonMessages.showAboutDialogActionName$,
                            BuildInfo.getMarketingName()
                          );
        actionCommandKey  = "about-command";
        iconName        = "/graphics/icons/nmrSuite/24x24/nmr.suite.png";
        applyPending();
      }
    }
  }
}
