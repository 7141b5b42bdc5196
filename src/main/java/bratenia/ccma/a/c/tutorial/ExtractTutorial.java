package bratenia.ccma.a.c.tutorial;

import static bratenia.ccma.dialogs.CommonMessages.extractTutorialActionName$;
import static bratenia.ccma.dialogs.CommonMessages.extractTutorialDelayDialogMsg$;
import static bratenia.ccma.dialogs.CommonMessages.extractTutorialErrorDialogMsg$;
import static bratenia.ccma.dialogs.CommonMessages.extractTutorialErrorDialogTitle$;
import static bratenia.ccma.dialogs.CommonMessages.extractTutorialFinishedDialogMsg$;
import static bratenia.ccma.dialogs.CommonMessages.extractTutorialFinishedDialogTitle$;
import static bratenia.ccma.dialogs.CommonMessages.printf;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Command that extracts the tutorial files to a directory chosen by the user.
 */
public class ExtractTutorial extends SimpleCommand
{
   /** The window controller that owns this task. */
   private final FrameController owner;

   /**
    * Creates a task to display a dialog for the user to extract the tutorial to a directory of their
    * choice.
    *
    * @param o Window requesting this extraction.  May be {@code null}.
    */
   public ExtractTutorial(final FrameController o)
   {
      // The two flags are passed to the base command unchanged.
      super(false, false);
      owner = o;
   }

   /**
    * Represents the "Extract Tutorial..." menu item.
    */
   public static class ExtractTutorialAction extends DelegatingAction
   {
      public ExtractTutorialAction(final ActionListener l)
      {
         super(l);
         name = extractTutorialActionName$;
         actionCommandKey = "extract-tutorial-command";
         iconName = "/graphics/icons/common/24x24/extract.tutorial.png";
         // The fields above must be set before applyPending, which applies them to the action.
         applyPending();
      }
   }

   /**
    * Asks the user for a target directory and extracts the tutorial zip file into it.
    */
   @Override
   public void run()
   {
      super.run();

      if (owner != null)
      {
         // Every begin here is matched by an end in the finally block, so input is re-enabled even
         // on failure.
         owner.getInputController().pushInput(this.getClass().getSimpleName());
      }

      // NULL_DIALOG lets close() be called on every path without a null check, even if the delay
      // dialog was never shown.
      DelayDialog workingDialog = DelayDialog.NULL_DIALOG;
      try
      {
         final ModuleFrame frame = owner == null ? null : owner.createFrame();
         // -- show the dialog to choose the tutorial destination
         final TutorialDirectoryPanel dialog = new TutorialDirectoryPanel(frame);
         dialog.show();

         // -- if cancelled do nothing
         if (!dialog.isCancelled())
         {
            // -- this is the chosen directory
            final Path targetDir = (Path)dialog.getValue();
            if (frame == null)
            {
               workingDialog = DelayDialog.show(extractTutorialDelayDialogMsg$);
            }
            else
            {
               // The progress dialog is parented to the frame when there is one, and has no parent
               // otherwise.
               workingDialog = DelayDialog.show(extractTutorialDelayDialogMsg$, frame);
            }
            final Path tutorialDir = extractTo(targetDir);

            if (tutorialDir == null)
            {
               workingDialog.close();
               LoggedOptionPane.message(frame,
                     printf(extractTutorialErrorDialogMsg$, BuildInfo.getMarketingName(), BuildInfo.getCompanyName()),
                     extractTutorialErrorDialogTitle$, JOptionPane.WARNING_MESSAGE);
            }
            else
            {
               // Try to show the extracted directory in the native file manager.  If that isn't possible, fall back on a simple
               // dialog informing the user the Tutorial has been extracted.

               boolean userAware = false;
               try
               {
                  if (Desktop.isDesktopSupported())
                  {
                     // The progress dialog closes before the file manager opens, so it does not
                     // stay over the new window.
                     workingDialog.close();
                     // The open command will be expected to open a directory in the OS's native file browser (e.g.
                     // Explorer, Nautilus, Finder).
                     Desktop.getDesktop().open(tutorialDir.toFile());
                     userAware = true;
                  }
               }
               catch (final Exception o)
               {
                  // Not a huge issue, though it does mean the user wont be aware of the location of the directory.
                  Log.logWithCause("Unable to open extract directory.", o);
               }

               if (!userAware)
               {
                  workingDialog.close();
                  // This confirmation is shown only when the file manager could not be opened.
                  LoggedOptionPane.message(frame, extractTutorialFinishedDialogMsg$,
                                           extractTutorialFinishedDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
               }
            }
         }
      }
      finally
      {
         // The dialog may already be closed here; it is closed again so that an exception on any
         // path cannot leave it open.
         workingDialog.close();
         if (owner != null)
         {
            owner.getInputController().popInput(this.getClass().getSimpleName());
         }
      }
   }

   /**
    * Unzip the tutorial to the given directory.
    *
    * @param targetDir A directory on the current file system; it is created if it doesn't exist.  This may not be {@code null}.
    *
    * @return The new extraction directory if the tutorial was successfully extracted, {@code null} if an error was encountered.  If this directory
    *    already exists, it is possible that only some of the files were extracted.
    */
   private Path extractTo(final Path targetDir)
   {
      boolean status = true;
      Path resultDir = null;
      Preconditions.checkNotNull(targetDir);
      final Path source = AppPaths.getTutorialDir();
      BufferedOutputStream bo = null;

      // A try with resources, to guarantee the ZipInputStream is closed.
      try (final InputStream in = Files.newInputStream(source))
      {
         try (final ZipInputStream zi = new ZipInputStream(in))
         {
            // Make sure the target directory exists.
            Files.createDirectories(targetDir);

            ZipEntry ze;

            // Entry names are resolved directly against targetDir, so the archive's own paths
            // decide where files land.
            while( (ze = zi.getNextEntry()) != null)
            {
               final Path file = targetDir.resolve(ze.getName());
               if (ze.isDirectory())
               {
                  // the first directory is the root directory of the tutorial, which is returned
                  if(resultDir == null)
                  {
                     resultDir = file;
                  }
                  else if (file.getParent().equals(targetDir))
                  {
                     // The tutorial zip file is expected to have a single root directory.
                     throw new RuntimeException("ERROR: tutorial zipfile has more than one root directory!");
                  }
                  if (!Files.exists(file))
                  {
                     Files.createDirectory(file);
                  }
               }
               else
               {
                  // Existing files with the same name are overwritten.
                  bo = new BufferedOutputStream(Files.newOutputStream(file));
                  // copyStream copies only the current entry's data, because ZipInputStream
                  // reports end of stream at each entry boundary.
                  PathUtil.copyStream(zi, bo, 2048);

                  bo.close();
                  // bo is cleared once it is closed, so the finally block closes only a stream
                  // left open by an exception.
                  bo = null;
               }
            }
         }
      }

      catch (final IOException o)
      {
         status = false;
         Log.logWithCause("Error encountered unzipping tutorial files!", o);
      }
      finally
      {
         try
         {
            if (bo != null)
            {
               bo.close();
            }
         }
         catch (final IOException o )
         {
            status = false;
            Log.logWithCause("Error closing zip resources.", o);
         }
      }

      // An archive with no directory entries returns null even when every file was extracted.
      return status
            ? resultDir
            : null;
   }
}
