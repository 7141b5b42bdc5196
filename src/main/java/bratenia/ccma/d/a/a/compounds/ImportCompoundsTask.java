/*
 * Runs the add-compounds flow: the AddCompsWizard is shown with the available reference packfiles,
 * the current reference pack ids and the given paths. The task then either adds the chosen
 * reference packs or imports custom source files through a PackImporter inside a library
 * performable. A custom import can also remove replaced reference compounds and build a new named
 * list set from the imported keys. Results go to message dialogs, and when exactly one reference
 * set or a new set results, the sidebar switches its compound mode to it. The inherited silent
 * flag records cancellation or failure and gates every later step, while sidebar saving stays
 * prohibited until finally.
 */
package bratenia.ccma.d.a.a.compounds;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.PackImporter;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.d.addcomps.AddCompsWizard;
import bratenia.ccma.d.addcomps.CompoundSetModel;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.JOptionPane;

public final class ImportCompoundsTask extends SimpleCommand
{

   private final LibmanModule context;
   private final Path[] paths;

   /**
    * paths is stored as given and handed to the wizard; only context is checked.
    */
   public ImportCompoundsTask(final LibmanModule context, final Path... paths)
   {
      super(false, false);

      if (context == null)
      {
         throw new IllegalArgumentException("received null parameter");
      }

      this.context = context;
      this.paths = paths;
   }


   /** {@inheritDoc} */
   @Override
   public void run()
   {
      super.run();

      // Checks that this runs off the graphics thread; createCompoundSet makes the opposite check
      // and is reached through computeOnGraphicsThread.
      GraphicsThreads.checkGraphicsThread(false);

      final SidebarController sidebar = context.getModel();
      final LibManWindow window = context.getLibManWindow();
      final String reason = getClass().getName();

      // Placeholder so finally can always call close, even if no dialog was shown.
      DelayDialog delayDialog = DelayDialog.NULL_DIALOG;

      sidebar.setSaveProhibited(true, reason);
      try
      {
         final CompoundSetModel model;
         if (!isSilent())
         {
            // Cancelling the wizard sets silent, and model is then never used.
            model = createReferencePack();
         }
         else
         {
            model = null;
         }

         // refFreqs holds the reference set numbers chosen in the wizard; compoundSet holds the
         // list set created by a custom import, if any.
         Set refFreqs = null;
         ListCompoundSet compoundSet = null;
         if (!isSilent())
         {
            final boolean failed;
            if (model.isUsingRefComps())
            {
               delayDialog = DelayDialog.show(Messages.addCompsRefCompsDelayTxt$, window,
                  DelayDialog.CancelOption.CANCEL, true);
               // A failure or a cancellation sets silent, so the summary appears only when the
               // packs were added and the user did not cancel.
               failed = !importReferencePack(model, delayDialog);
               refFreqs = model.getRefFreqs();
               delayDialog.close();

               if (!isSilent())
               {
                  showImportSummary(refFreqs);
               }
            }
            else
            {
               final PackImporter packImporter;
               if (!isSilent())
               {
                  packImporter = new PackImporter();
               }
               else
               {
                  packImporter = null;
               }

               delayDialog = DelayDialog.show(Messages.addCompsCustomImportDelayTxt$, window,
                  DelayDialog.CancelOption.CANCEL, true);
               // A null result means the import or a removal failed; silent is already set in that
               // case.
               final int[] counts = importCustomCompounds(model, packImporter, delayDialog);
               failed = (counts == null);

               // A negative import count of -1 is treated as an abort: importCustomCompounds sets
               // silent, yet the result dialog is still shown, with the source-failed warning.
               final boolean abort = counts != null && counts[0] == -1;
               if (!isSilent() && !model.isUsingRefComps())
               {
                  final CompoundSetModel modelCopy = model;
                  final PackImporter importerCopy = packImporter;

                  // Set creation must run on the graphics thread, so it is passed through a
                  // GraphicsResultTask and the result is cast back.
                  compoundSet = (ListCompoundSet) new GraphicsResultTask()
                  {
                     public ListCompoundSet createSet()
                     {
                        return createCompoundSet(modelCopy, importerCopy);
                     }


                     /** {@inheritDoc} */
                     @Override
                     public Object compute()
                     {
                        return createSet();
                     }
                  }.computeOnGraphicsThread();
               }
               delayDialog.close();

               // Tells showImportResult whether to add the "set created" line.
               final boolean success = compoundSet != null;
               if (abort || !isSilent())
               {
                  // counts is never null here: a null result also sets silent and leaves abort
                  // false.
                  showImportResult(counts[0], counts[1], counts[2], success);
               }
            }

            // Failures show the library error task; a plain cancellation only puts a cancelled
            // message on the status bar.
            if (failed)
            {
               delayDialog.close();
               context.submit(new LibraryDbErrorTask(context), false);
            }
            else
            {
               if (isSilent())
               {
                  context.getSidePanel().setTextDelayed(Messages.addCompsCancelledStatusBarText$);
               }
            }
         }

         // Runs only if nothing was cancelled or failed; it switches the sidebar's compound mode
         // later on the graphics thread.
         if (!isSilent())
         {
            final Set finalRefFreqs = refFreqs;
            final ListCompoundSet finalCompoundSet = compoundSet;
            GraphicsThreads.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  CompoundSet set = null;
                  if (model.isUsingRefComps())
                  {
                     // Switches only when exactly one reference set was added, using its number as
                     // the set id; with several sets the mode is unchanged.
                     if (finalRefFreqs.size() == 1)
                     {
                        final int setIndex = ((Integer) finalRefFreqs.iterator().next()).intValue();
                        set =
                           CompoundLibrary.getCompoundSets().getSetById(setIndex);
                     }
                  }
                  else if (finalCompoundSet != null)
                  {
                     set = finalCompoundSet;
                  }

                  if (set != null)
                  {
                     context.getModel().setCompoundMode(set);
                  }
               }
            });
         }
      }
      finally
      {
         delayDialog.close();
         sidebar.setSaveProhibited(false, reason);
      }
   }


   /**
    * Collects the packfiles in sorted order and the current UUID of every listed reference
    * version, then shows the wizard. The empty-packfile check comes after the loop and throws
    * IllegalStateException.
    */
   private CompoundSetModel createReferencePack()
   {
      GraphicsThreads.checkGraphicsThread(false);

      final SortedSet<ReferenceUuids.PackfileEntry> packs = Sets.newTreeSet(ReferenceUuids.getPackfiles());

      final Set<UUID> refPacks = new HashSet<UUID>();
      for (int i : ReferenceUuids.listVersions(true))
      {
         // Each version's compound UUIDs are digested and mapped to the current UUID, giving one
         // pack id per version for the wizard.
         refPacks.add(ReferenceUuids.toCurrentUuid(ReferenceUuids.digestUuid(ReferenceUuids.uuidsForVersion(i))));
      }

      Preconditions.checkState(!packs.isEmpty(), "Error no reference compound packs are available!");

      final AddCompsWizard wizard = new AddCompsWizard(context, packs, refPacks, paths);
      final CompoundSetModel model = (CompoundSetModel) wizard.show();
      setSilent(wizard.isCancelled());

      return model;
   }


   /**
    * Both preconditions throw IllegalArgumentException when they fail. A cancellation sets silent
    * but still returns addPackfiles' own result, so it is not reported as a failure.
    */
   private boolean importReferencePack(final CompoundSetModel model, final DelayDialog delayDialog)
   {
      Preconditions.checkArgument(model.isUsingRefComps());

      final Set<Integer> refFreqs = model.getRefFreqs();
      Preconditions.checkArgument(!refFreqs.isEmpty());

      final boolean success =
         ReferenceUuids.addPackfiles(delayDialog.getMonitor(), delayDialog.getProgress(), refFreqs);

      if (!success || delayDialog.getMonitor().isTripped())
      {
         setSilent(true);
      }

      return success;
   }


   /**
    * For example {3, 1, 2} becomes "1, 2" followed by the localized "and" and "3", while {5}
    * becomes just "5".
    */
   private void showImportSummary(final Set refFreqs)
   {
      // List all numbers but the last separated by commas,
      // then append the last one with the localized "and".
      final TreeSet nums = new TreeSet(refFreqs);
      Integer last = null;
      if (nums.size() > 1)
      {
         last = (Integer) nums.last();
         nums.remove(last);
      }

      String list = Joiner.on(", ").join(nums);
      if (last != null)
      {
         list += Messages.addCompsRefCompsDialogAndTxt$ + last;
      }

      final String message = Messages.printf(Messages.addCompsRefCompsDialogMsg$, list);
      LoggedOptionPane.message(context.getLibManWindow(), message,
         Messages.addCompsSuccessDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
   }


   /**
    * Adds custom compounds to the compound library.
    * Called when model selects compounds and not reference compounds.
    * @param model Information generated by the add compounds wizard telling where to find the compounds to import.
    * @param packImporter importer that reads the selected source files
    * @param delayDialog dialog supplying the cancel monitor and the progress
    * @return int array in which [0] = imports, [1] = replacements, & [2] = removals, or null if the import or a removal fails.
    */
   private int[] importCustomCompounds(final CompoundSetModel model, final PackImporter packImporter,
      final DelayDialog delayDialog)
   {
      // Any cancellation leaves every count at zero and removes nothing.
      Preconditions.checkArgument(!model.isUsingRefComps());

      // [0] = imports [1] = replacements [2] = removals
      final int[] counts = new int[] {0, 0, 0};

      final CompoundLibrary library = CompoundLibrary.getInstance();
      final boolean success = library.runPerformable(new CompoundLibrary.Performable()
      {
         @Override
         public boolean perform()
         {
            boolean success = true;
            final Set sources = model.getSourceFiles();

            // Compute the keys of reference compounds that might be replaced.
            final Set<CompoundKey> potentialKeys = new HashSet<CompoundKey>();
            // Reference keys can be replaced only when the wizard reports new reference packs and
            // the replace option is on; pack ids with no known Revision are skipped.
            if (model.hasNewRefPacks() && model.isReplaceRefComps())
            {
               for (UUID id : (Set<UUID>) model.getRefPackPrints())
               {
                  final Revision rev = Revision.forId(id);
                  if (rev == null)
                  {
                     continue;
                  }
                  final int level = rev.getLevel();
                  potentialKeys.addAll(ReferenceUuids.uuidsForVersion(level));
               }
            }

            if (success)
            {
               final int[] results = packImporter.importFiles(sources, delayDialog.getMonitor(),
                  delayDialog.getProgress());

               // A null result from the importer fails the whole performable, so the caller
               // receives null.
               if (results == null)
               {
                  success = false;
               }
               else if (!delayDialog.getMonitor().isTripped())
               {
                  // imports
                  counts[0] += results[0];
                  // replacements
                  counts[1] += results[1];

                  // Calculate and remove excess keys that need to be unloaded.
                  final Set<CompoundKey> imported = packImporter.getImported();
                  // Reference keys that were imported again are kept; the rest are removed if
                  // still in the library. For example 3 candidates with 1 imported and 1 of the
                  // other 2 in the library give one removal.
                  potentialKeys.removeAll(imported);
                  for (CompoundKey key : potentialKeys)
                  {
                     if (library.containsCompound(key))
                     {
                        // The removal is counted before its result is checked; a failed removal is
                        // logged, stops the loop and turns the whole result into null.
                        success &= library.removeCompound(key, null);
                        // Removals.
                        counts[2]++;
                     }

                     if (!success)
                     {
                        Log.log("ERROR: can't remove compound: " + key);
                        break;
                     }
                  }
               }
            }

            return success;
         }
      }, true);

      // A failure, a cancellation or an import count of -1 sets silent, which suppresses every
      // later step except the abort dialog.
      if (!success || delayDialog.getMonitor().isTripped() || counts[0] == -1)
      {
         setSilent(true);
      }

      return success ? counts : null;
   }


   /**
    * Returns null when the wizard gave no set name or nothing was imported. Otherwise it registers
    * a new list set with a random UUID holding the imported keys. Must run on the graphics thread.
    */
   private ListCompoundSet createCompoundSet(final CompoundSetModel model, final PackImporter importer)
   {
      if (model == null || importer == null)
      {
         throw new IllegalArgumentException();
      }

      GraphicsThreads.checkGraphicsThread(true);

      final ListCompoundSet set;

      final String name = model.getCompoundSetName();
      if (name != null)
      {
         final Set succeeded = importer.getImported();
         if (!succeeded.isEmpty())
         {
            set = new ListCompoundSet(UUID.randomUUID(), name, succeeded);
            CompoundLibrary.getCompoundSets().addSet(set, false, null);
         }
         else
         {
            set = null;
         }
      }
      else
      {
         set = null;
      }

      return set;
   }


   private void showImportResult(final int numImports, final int numReplaced, final int numRemoved,
      final boolean createdSet)
   {
      final LibManWindow window = context.getLibManWindow();

      // A negative import count means the source failed; the warning names the product through
      // BuildInfo.
      final boolean failure = numImports < 0;
      final int messageType = failure ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
      final String dialogTitle =
         failure ? Messages.addCompsWarningDialogTitle$ : Messages.addCompsSuccessDialogTitle$;
      final String message;
      final String lineSeparator = "\n";
      String temp = new String();
      if (failure)
      {
         temp = Messages.printf(Messages.addCompsSourceFailedMsg$, BuildInfo.getMarketingName());
      }
      else
      {
         temp = Messages.printf(Messages.pluralize(Messages.addCompsAddedCompsMsg$, numImports != 1), numImports);
         if (numReplaced > 0)
         {
            temp += lineSeparator;
            // Uses the singular replaced wording only when exactly one compound was imported and
            // it replaced one; for example 1 replaced out of 3 imported uses the plural form with
            // the count 1.
            if (numReplaced == 1 && numImports == 1)
            {
               temp += Messages.singular(Messages.addCompsReplacedMsg$);
            }
            else
            {
               temp += Messages.printf(Messages.plural(Messages.addCompsReplacedMsg$), numReplaced);
            }
         }
         if (numRemoved > 0)
         {
            temp += lineSeparator;
            temp +=
               Messages.printf(Messages.pluralize(Messages.addCompsRemovedMsg$, numRemoved > 1), numRemoved);
         }
         if (createdSet)
         {
            temp += lineSeparator;
            temp += Messages.addImportCompsSetCreatedMsg$;
         }
      }
      message = temp;

      LoggedOptionPane.message(window, message, dialogTitle, messageType);
   }

   /**
    * Sets the display name, command key and icon resource of the import action, then calls
    * applyPending.
    */
   public static class ImportCompoundsAction extends DelegatingAction
   {

      public ImportCompoundsAction(final ActionListener listener)
      {
         super(listener);
         name = Messages.addCompsActionName$;
         actionCommandKey = "import-compounds-command";
         iconName = "/graphics/icons/libman/24x24/add.compounds.png";
         applyPending();
      }

   }
}
