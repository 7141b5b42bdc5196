/*
 * Exports a set of compound keys in one of two ways: as one pack, by submitting an ExportCompounds
 * task to the module, or as separate XCPD files written to a chosen file or directory. The
 * forSelection and forAll factories take the keys and a pack name from the sidebar's current
 * compound set, and run marks those keys as selected before branching. For file export,
 * resolveOutputPath asks for the destination. A library performable then opens a delay dialog,
 * buildFileMap assigns each key a path, overwrites are confirmed, and each compound is loaded and
 * written while counts are kept for showExportResult. The silent flag inherited from SimpleCommand
 * carries cancellation from one step to the next, and sidebar saving stays prohibited until the
 * finally block.
 */
package bratenia.ccma.d.a.a.compounds;

import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.library.task.ExportCompounds;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.ratio.BoundedCounter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JOptionPane;

public final class ExportCompoundsTask extends SimpleCommand
{

   /**
    * Picks the keys and pack name from the selection: an empty selection means the whole current
    * set under the set's name, a selection equal to the set's keys also uses the set's name, and
    * any other subset uses the generic unknown-pack name.
    */
   public static ExportCompoundsTask forSelection(final LibmanModule context, boolean exportPack)
   {
      if (context == null)
      {
         throw new IllegalArgumentException();
      }

      final SidebarController sidebar = context.getModel();
      final CompoundSet compSet = sidebar.getCompoundMode();
      final Set<CompoundKey> compounds = CompoundLibrary.getIndex().findCompounds(compSet, true);
      Set<CompoundKey> selection = sidebar.getSelectedComponents();
      
      String packName = null;
      if (selection.isEmpty())
      {
         // If the current set is also empty, the constructor rejects the empty key set with
         // IllegalArgumentException.
         selection = compounds;
         packName = compSet.getName();
      }
      else if (selection.equals(compounds)) 
      {
         packName = compSet.getName();
      } 
      else
      {
         packName = Messages.exportCompUnknownPackName$;
      }

      return new ExportCompoundsTask(context, selection, packName, exportPack);
   }


   /**
    * Ignores the sidebar selection and always exports every key the index finds for the current
    * compound set, named after that set.
    */
   public static ExportCompoundsTask forAll(final LibmanModule context, boolean exportPack)
   {
      final CompoundSet compSet = context.getModel().getCompoundMode();
      final Set<CompoundKey> compounds = CompoundLibrary.getIndex().findCompounds(compSet, true);
      return new ExportCompoundsTask(context, compounds, compSet.getName(), exportPack);
   }


   /**
    * Rejects a null context, a null or empty key set, and pack mode without a name; packName may
    * be null only for file export.
    */
   private ExportCompoundsTask(final LibmanModule context, final Set<CompoundKey> compounds,
      final String packName, boolean asPack)
   {
      super(false, false);

      if (context == null || compounds == null || compounds.isEmpty() || (asPack && packName == null))
      {
         throw new IllegalArgumentException();
      }

      this.context = context;
      // The keys are copied into a TreeSet, so duplicates collapse and iteration and first()
      // follow the keys' natural ordering.
      this.compounds.addAll(compounds);
      this.packName = packName;
      this.asPack = asPack;
   }


   /** {@inheritDoc} */
   @Override
   public void run()
   {
      super.run();

      // After this call the sidebar selection is exactly the set of keys being exported, whichever
      // factory built the task.
      context.getModel().setSelectedComponents(compounds);

      if (asPack)
      {
         // Pack export is handed off entirely to the submitted task; no destination is chosen
         // here.
         final ExportCompounds task = new ExportCompounds(context, compounds, packName);
         context.submit(task, true);
      }
      else
      {
         exportToFiles();
      }
   }


   /**
    * Writes one XCPD file per compound under a single library performable, with a cancellable
    * delay dialog and progress. Saving is blocked under this class's name as the reason, and the
    * same reason is used to unblock it in finally.
    */
   private void exportToFiles()
   {
      final SidebarController sidebar = context.getModel();
      sidebar.setSaveProhibited(true, this.getClass().getName());
      final boolean single = compounds.size() == 1;
      // the performable opens the dialog; the array lets the finally block close it
      final DelayDialog[] dialog = new DelayDialog[] {DelayDialog.NULL_DIALOG};

      try
      {
         // Returns null and sets silent if the chooser is cancelled, so the block below is skipped
         // and the null path is never used.
         final Path path = resolveOutputPath();

         if (!isSilent())
         {
            // Counters kept as array cells so the anonymous performable can update them: [0]
            // written, [1] skipped because the key got no file path, [2] write failures.
            final int[] counts = new int[] {0, 0, 0};
            final boolean success =
               CompoundLibrary.getInstance().runPerformable(new CompoundLibrary.Performable()
               {
                  @Override
                  public boolean perform()
                  {
                     dialog[0] =
                        DelayDialog.show(Messages.exportCompDelayDialogText$,
                           context.getLibManWindow(), DelayDialog.CancelOption.STOP, true);

                     final Map<CompoundKey, Path> fileMap = buildFileMap(path, single);
                     // Skipped count is the keys left out of the map; for example 5 keys with 4
                     // found in the index give counts[1] = 1. In single mode the map always has
                     // one entry, so this is 0.
                     counts[1] = compounds.size() - fileMap.size();
                     // Declining the overwrite sets silent, which skips the loop; the performable
                     // still returns true, so the summary below is shown with nothing written.
                     setSilent(!FileChooserBase.confirmOverwrite(context.getLibManWindow(),
                        fileMap.values().toArray(new Path[0])));

                     if (!isSilent())
                     {
                        boolean success = true;
                        final CompoundLibrary library = CompoundLibrary.getInstance();
                        final CompoundsHandler handler = new CompoundsHandler();
                        // Progress runs from 0 to the number of mapped files and advances once for
                        // each attempted write.
                        final BoundedCounter progress =
                           new BoundedCounter(dialog[0].getProgress(), fileMap.size());
                        for (final CompoundKey key : fileMap.keySet())
                        {
                           // A compound that cannot be loaded stops the loop and makes the
                           // performable return false, which shows the library error task instead
                           // of the summary.
                           final Compound compound = library.loadCompound(key);
                           if (compound != null)
                           {
                              // Cancellation is checked after loading and before writing, so the
                              // current compound is not written; silent is set but true is
                              // returned, and the summary counts the rest as unprocessed.
                              if (dialog[0].getMonitor().isTripped())
                              {
                                 setSilent(true);
                                 break;
                              }

                              final boolean saveSucceeded = handler.writeCompound(compound, fileMap.get(key));
                              progress.increment();
                              if (saveSucceeded)
                              {
                                 counts[0]++;
                              }
                              else
                              {
                                 counts[2]++;
                                 // don't `return false;` some XCPDs may have been exported
                              }
                           }
                           else
                           {
                              success = false;
                              break;
                           }
                        }

                        return success;
                     }

                     return true;
                  }
               }, true);

            // Closed before any result dialog appears; finally closes it again, which also covers
            // exceptions and the path where it is still NULL_DIALOG.
            dialog[0].close();

            if (!success)
            {
               GraphicsThreads.invokeLater(new LibraryDbErrorTask(context));
            }
            else
            {
               showExportResult(counts[0], counts[1], counts[2]);
            }
         }
      }
      finally
      {
         dialog[0].close();
         sidebar.setSaveProhibited(false, this.getClass().getName());
      }
   }


   /**
    * For a single compound, reads its index entry on the graphics thread to suggest a file name,
    * and throws IllegalStateException if the key is not in the index. For several compounds,
    * baseName stays null, which makes ExportDestination ask for a directory. Returns the first
    * chosen path.
    */
   private Path resolveOutputPath()
   {
      String baseName = null;
      if (compounds.size() == 1)
      {
         // determine the filename of the selection
         final CompoundKey key = compounds.first();
         final Compoundlet compoundlet = (Compoundlet) new GraphicsResultTask()
         {
            public Compoundlet computeCompound()
            {
               final CompoundIndex index = CompoundLibrary.getIndex();
               Compoundlet sub = null;
               if (index.containsKey(key))
               {
                  sub = index.getCompound(key);
               }
               return sub;
            }


            /** {@inheritDoc} */
            @Override
            public Object compute()
            {
               return computeCompound();
            }

         }.computeOnGraphicsThread();

         if (compoundlet == null)
         {
            throw new IllegalStateException();
         }
         baseName = fileBaseName(compoundlet);
      }

      final ExportDestination chooserTask = new ExportDestination(baseName);
      final Path[] paths = chooserTask.choose(context.getLibManWindow());
      if (paths.length == 0)
      {
         setSilent(true);
         return null;
      }

      return paths[0];
   }


   /**
    * Single mode forces the XCPD extension onto the chosen path; for example a chosen "foo.txt"
    * becomes "foo" with that extension. Multi mode resolves one name per indexed key inside the
    * chosen directory.
    */
   private Map<CompoundKey, Path> buildFileMap(final Path path, final boolean single)
   {
      final Map<CompoundKey, Path> map = Maps.newHashMap();
      if (single)
      {
         final Path dst = PathUtil.changeExtension(path, FileType.XCPD.getExtension());
         map.put(compounds.first(), dst);
      }
      else
      {
         // Checked only when assertions are enabled; the multi-compound chooser is the directory
         // chooser.
         assert Files.isDirectory(path);

         final CompoundIndex index = CompoundLibrary.getIndex();
         GraphicsThreads.runOnGraphicsThread(new Runnable()
         {
            @Override
            public void run()
            {
               final Set<String> existing = Sets.newHashSet();
               for (final CompoundKey key : compounds)
               {
                  // Keys missing from the index get no entry; exportToFiles reports them as
                  // skipped.
                  if (index.containsKey(key))
                  {
                     final Compoundlet compoundlet = index.getCompound(key);
                     final String baseName = fileBaseName(compoundlet);
                     // Uniqueness is checked only against names already assigned in this loop, so
                     // two compounds with the same name get distinct files. Files already on disk
                     // are handled by the overwrite confirmation instead.
                     final String filename = PathUtil.uniqueName(baseName, existing);

                     map.put(key, path.resolve(filename));
                     existing.add(filename);
                  }
               }
            }
         });
      }

      return map;
   }


   /**
    * Unprocessed is whatever the loop never reached; for example 10 keys with 1 skipped, 4 written
    * and 0 failed before cancelling leave 5. The warning icon is used only when some write failed.
    */
   private void showExportResult(final int numExported, final int numSkipped, final int numFailed)
   {
      final int numUnprocessed = compounds.size() - numExported - numSkipped - numFailed;

      String message = ExportCompounds.buildFinishedMessage(numExported, numSkipped);
      if (numUnprocessed > 0)
      {
         message += "\n";
         message += Messages.printf(Messages.pluralize(
            Messages.exportCompNumSkippedFinishedDialogText$, numUnprocessed > 1), numUnprocessed);
      }
      if (numFailed > 0)
      {
         message += "\n";
         message += Messages.printf(Messages.pluralize(
            Messages.exportCompNumFailedFinishedDialogText$, numFailed > 1), numFailed);
      }

      LoggedOptionPane.message(context.getLibManWindow(), message,
         Messages.exportCompFinishedDialogTitle$, numFailed == 0 ? JOptionPane.INFORMATION_MESSAGE
            : JOptionPane.WARNING_MESSAGE);
   }


   /**
    * Used both for the single-file suggestion and for multi-file names, so both modes produce the
    * same sanitized name with '_' replacements and the XCPD extension.
    */
   private String fileBaseName(final Compoundlet compoundlet)
   {
      return PathUtil.changeExtension(
         PathUtil.sanitizeFileName(compoundlet.getName(), '_'),
         FileType.XCPD.getExtension());
   }

   private final LibmanModule context;
   /**
    * Sorted so that first() gives a deterministic key in single-compound mode.
    */
   private final SortedSet<CompoundKey> compounds = Sets.newTreeSet();
   private final String packName;
   private final boolean asPack;

   /**
    * Each action class sets a display name, a command key and an icon resource, then calls
    * applyPending. The pack actions share a name and icon, as do the file actions; they differ
    * only by command key.
    */
   public static class ExportSetAsPackAction extends DelegatingAction
   {

      public ExportSetAsPackAction(final ActionListener listener)
      {
         super(listener);
         name = Messages.exportCompPackActionName$;
         actionCommandKey = "export-set-as-pack-command";
         iconName = "/graphics/icons/common/24x24/export.compound.pack.png";
         applyPending();
      }
   }

   public static class ExportSetAsFilesAction extends DelegatingAction
   {

      public ExportSetAsFilesAction(final ActionListener listener)
      {
         super(listener);
         name = Messages.exportCompFilesActionName$;
         actionCommandKey = "export-set-as-files-command";
         iconName = "/graphics/icons/libman/24x24/export.compounds.png";
         applyPending();
      }
   }

   public static class ExportSelectionAsPackAction extends DelegatingAction
   {

      public ExportSelectionAsPackAction(final ActionListener listener)
      {
         super(listener);
         name = Messages.exportCompPackActionName$;
         actionCommandKey = "export-selection-as-pack-command";
         iconName = "/graphics/icons/common/24x24/export.compound.pack.png";
         applyPending();
      }
   }

   public static class ExportSelectionAsFilesAction extends DelegatingAction
   {

      public ExportSelectionAsFilesAction(final ActionListener listener)
      {
         super(listener);
         name = Messages.exportCompFilesActionName$;
         actionCommandKey = "export-selection-as-files-command";
         iconName = "/graphics/icons/libman/24x24/export.compounds.png";
         applyPending();
      }
   }

   /**
    * Builds the destination chooser: with no base name it lets the user pick a directory,
    * otherwise it opens a save chooser with baseName preselected in its current directory. Both
    * variants are filtered to XCPD files.
    */
   private final class ExportDestination extends FileChooserBase
   {

      public ExportDestination(final String baseName)
      {
         this.baseName = baseName;
      }


      @Override
      protected ConfirmingFileChooser createChooser()
      {
         final ConfirmingFileChooser chooser;
         if (baseName == null)
         {
            // multiple compounds: prompt for output directory
            chooser = FileChooser.directoryChooser(context.getSavePersister());
         }
         else
         {
            // single compound: suggest an output filename
            chooser = FileChooser.saveFileChooser(context.getSavePersister());
            chooser.setSelectedPath(chooser.getCurrentPath().resolve(baseName));
         }

         chooser.addChoosableFilter(FileChooser.xcpdFilter);
         ((PathFileChooser) chooser).setFilter(FileChooser.xcpdFilter);

         return chooser;
      }

      private String baseName;
   }
}
