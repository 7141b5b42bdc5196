package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

/** Copies the given graph view to the clipboard. */
public final class CopyGraphToClipboardTask extends SimpleCommand
{
  private final GraphViewBase view;

  /** Constructor
    * @param view - the graph to render */
  public CopyGraphToClipboardTask(GraphViewBase view)
  {
    // The constructor rejects a null view so that run() can always use it.
    super(false, false);
    if (view == null)
    {
      throw new IllegalArgumentException();
    }
    this.view = view;
  }

  @Override public void run()
  {
    super.run();

    // Checks that run() is not on the graphics thread, since it waits there below and would
    // otherwise wait on itself.
    GraphicsThreads.checkGraphicsThread(false);

    GraphSettings settings = view.getSettings();
    DocumentFrame frame = view.getDocumentFrame();
    // The class name serves as the token for beginExport, and the same token is passed to
    // endExport in the finally block.
    String beginExportToken = getClass().getName();
    boolean succeeded = true;
    // Starts as NULL_DIALOG so the finally block can always call close(), even if show() was never
    // reached.
    DelayDialog dialog = DelayDialog.NULL_DIALOG;

    // Render the image to the clipboard
    try
    {
      // Mark the graph settings as exporting
      settings.pushInput(beginExportToken);

      dialog = DelayDialog.show(CommonMessages.copyGraphToClipboardDelayDialogText$, frame);

      BufferedImage bufferedImage = (BufferedImage) new GraphicsResultTask()
      {
        public BufferedImage renderImage()
        {
          int width = view.getModel().getWidth();
          int height = view.getModel().getHeight();
          // TYPE_INT_RGB has no alpha channel, so the copied image is fully opaque.
          BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          Graphics2D graphics2D = result.createGraphics();
          ExportGraphTask.printGraph(view, graphics2D, true);
          return result;
        }

        @Override public Object compute()
        {
          return renderImage();
        }
      }.computeOnGraphicsThread();

      // Wait until rendering is complete before copying image to clipboard
      GraphicsThreads.runOnGraphicsThread(new Runnable(){ @Override public void run(){ }});

      ImageTransferable imageToCopy = new ImageTransferable(bufferedImage);
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // A null clipboard is reported as a failure, with the same status text and warning dialog as
      // an exception.
      if (clipboard == null)
      {
        Log.log("ERROR: couldn't access clipboard");
        succeeded = false;
      }
      else
      {
        clipboard.setContents(imageToCopy, null);
      }
    }

    catch (Throwable throwable)
    {
      Log.logWithCause("Unexpected error during export to clipboard:", throwable);
      succeeded = false;
    }

    finally
    {
      // Display a message in the status bar indicating success or failure
      MessagePanel messages = view.getMessagePanel();
      if (succeeded)
      {
        messages.setTextDelayed(CommonMessages.copyGraphToClipboardSucceededStatusBarText$);
      }
      else
      {
        messages.setTextDelayed(CommonMessages.copyGraphToClipboardFailedStatusBarText$);
        // If the copy failed, also show a dialog
        LoggedOptionPane.message(frame, CommonMessages.copyGraphToClipboardErrorDialogText$, CommonMessages.copyGraphToClipboardErrorDialogTitle$,
                           JOptionPane.WARNING_MESSAGE);
      }
      // Close the DelayDialog if it's still open
      dialog.close();

      // End the export on the graph settings
      settings.popInput(beginExportToken);
    }
  }

////////////////////////////////////////////////////////////////////////////////

  /** The copy graph to clipboard action. */
  public static class CopyGraphToClipboardAction extends DelegatingAction
  {
    /** Constructor
      * @param listener - the object that will perform the work */
    public CopyGraphToClipboardAction(ActionListener listener)
    {
      super(listener);
      name = CommonMessages.copyGraphToClipboardActionName$;
      iconName = "/graphics/icons/common/24x24/copy.graph.png";
      actionCommandKey = "export-graph-to-clipboard-command";
      // Called after name, icon and command key are set, presumably so those values take effect.
      applyPending();
    }
  }
}
