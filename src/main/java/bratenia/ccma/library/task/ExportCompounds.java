/*
 * Runs the export of a set of compound keys to a pack file as a chain of user steps, and any step
 * can end the command by marking it silent. run blocks input and shows the export dialog on the
 * graphics thread to get a library name. It then asks for a target file and confirms any
 * overwrite. Last, it shows a cancellable delay dialog while exportCompounds writes the pack
 * inside a compound library performable. CompoundIterator loads the compounds one at a time for
 * the pack writer, and buildFinishedMessage builds the summary shown afterwards.
 */
package bratenia.ccma.library.task;

import static bratenia.ccma.dialogs.CommonMessages.*;

import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.dialog.ExportCompDialog;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

public final class ExportCompounds extends SimpleCommand {
    private final PrefManContext         project;
    /**
     * Filled from the caller's set in the constructor, so later changes to the caller's set do not
     * change what is exported.
     */
    private final Set<CompoundKey>       compounds         = Sets.newHashSet();
    private final String                 libraryName;

    public ExportCompounds(PrefManContext project, Set<CompoundKey> compounds, String libraryName) {
        super(false, false);
        // Rejects an empty key set as well as nulls, so the export always has at least one key to
        // count and report.
        if ((project == null) || (compounds == null) || compounds.isEmpty() || (libraryName == null)) {
            throw new IllegalArgumentException();
        }
        this.project = project;
        this.compounds.addAll(compounds);
        this.libraryName = libraryName;
    }

    @Override
    public final void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);
        InputController inputController = project.getInputController();
        ModuleFrame frame = project.createFrame();
        // Starts as the null dialog so the finally block can always call close, even when a step
        // is skipped or an exception occurs before a real dialog is shown.
        DelayDialog delay = DelayDialog.NULL_DIALOG;
        String owner = getClass().getName();
        try {
            // Pushed under the class name and popped under the same owner in the finally block, so
            // the two calls must stay paired.
            inputController.pushInput(owner);

            // Export Compound dialog
            String libName;
            {
                GraphicsResultTask<String> task = new GraphicsResultTask<String>() {
                    @Override
                    public String compute() {
                        ExportCompDialog dialog = new ExportCompDialog(project, libraryName, compounds);
                        dialog.show();
                        if (dialog.isCancelled()) {
                            // A cancel marks the command silent, which makes every later step in
                            // run skip, so the null name is never used.
                            setSilent(dialog.isCancelled());
                            return null;
                        } else {
                            return (String) dialog.getValue();
                        }
                    }
                };
                libName = task.computeOnGraphicsThread();
            }

            // File Chooser
            Path file = null;
            // Once silent, each later block is skipped, so confirmOverwrite is only reached with
            // the file that chooseExportFile returned.
            if (!isSilent()) {
                file = chooseExportFile(libName);
            }

            // Confirm overwrite
            if (!isSilent()) {
                // Declining the overwrite prompt makes the command silent, so no delay dialog is
                // shown and nothing is written.
                setSilent(!FileChooserBase.confirmOverwrite(frame, file));
            }

            // Delay Dialog
            if (!isSilent()) {
                // The delay dialog supplies the monitor and progress used by the pack writer, and
                // the monitor's tripped state later decides whether any result message appears.
                delay = DelayDialog.show(exportCompDelayDialogText$, frame, DelayDialog.CancelOption.CANCEL, true);
                exportCompounds(libName, file, delay);
            }
        } finally {
            delay.close();
            inputController.popInput(owner);
        }
    }

    /**
     * Takes the first chosen path and replaces its extension with the pack extension. An empty
     * selection returns null and marks the command silent, which stops run before the overwrite
     * check.
     */
    private Path chooseExportFile(String libName) {
        ExportFileChooser chooser = new ExportFileChooser(libName);
        Path[] files = chooser.choose(project.createFrame());
        Path file;
        if (files.length > 0) {
            file = PathUtil.changeExtension(files[0], FileType.PACK.getExtension());
        } else {
            file = null;
            setSilent(true);
        }
        return file;
    }

    private void exportCompounds(final String libName, final Path file, final DelayDialog delay) {
        Preconditions.checkNotNull(libName);
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(delay);

        // Export the compounds through the compound library
        ModuleFrame frame = project.createFrame();
        // A one-element array lets the anonymous performable pass the missing count back to this
        // method.
        final int[] numMissing = {0};
        boolean success = CompoundLibrary.getInstance().runPerformable(new CompoundLibrary.Performable() {
            @Override
            public boolean perform() {
                // Keys no longer in the library are dropped before writing. For example, five
                // requested keys with four present give numMissing 1 and a pack of four.
                Set<CompoundKey> availComps = Sets.newHashSet();
                for (CompoundKey key : compounds) {
                    if (CompoundLibrary.getInstance().containsCompound(key)) {
                        availComps.add(key);
                    }
                }
                numMissing[0] = compounds.size() - availComps.size();
                // The size passed is that of the filtered set, which matches the keys the iterator
                // will walk.
                boolean success = PackFiles.writePack(file, libName, new CompoundIterator(availComps), availComps.size(), false,
                        delay.getMonitor(), delay.getProgress());
                // Closed as soon as writing ends, before any result message appears; run's finally
                // block closes it again.
                delay.close();
                return success;
            }
        }, false);

        // Report results
        if (success) {
            // When the monitor is tripped, neither the finished nor the failure message is shown.
            if (!delay.getMonitor().isTripped()) {
                String message = buildFinishedMessage(compounds.size() - numMissing[0], numMissing[0]);
                LoggedOptionPane.message(frame, message, exportCompFinishedDialogTitle$, 1);
            }
        } else if (!delay.getMonitor().isTripped()) {
            LoggedOptionPane.message(frame, exportCompFailureDialogText$, exportCompFailureDialogTitle$, 2);
        }
    }

    /**
     * The exported text is plural whenever the count is not one, including zero, but the missing
     * text is plural only above one. For example, 3 exported and 1 missing gives the plural
     * exported line, a newline and the singular missing line. A missing count of zero adds no
     * second line.
     */
    public static String buildFinishedMessage(int numExported, int numMissing) {
        String message = printf(pluralize(exportCompNumExportedFinishedDialogText$, numExported != 1), numExported);
        if (numMissing > 0) {
            message += "\n";
            message += printf(pluralize(exportCompNumMissingFinishedDialogText$, numMissing > 1), numMissing);
        }
        return message;
    }

    /**
     * Acts as both the Iterable and its own Iterator, so iterator() returns this same instance
     * with its current position, and it can be walked only once.
     */
    private static final class CompoundIterator implements Iterable<Compound>, Iterator<Compound> {
        private final Iterator<CompoundKey> compoundIterator;
        private boolean                     exhausted = false;

        public CompoundIterator(Iterable<CompoundKey> compounds) {
            compoundIterator = compounds.iterator();
            Preconditions.checkNotNull(compoundIterator);
        }

        @Override
        public Iterator<Compound> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            // Reports no more elements once a load has returned null, even if keys remain.
            return !exhausted && compoundIterator.hasNext();
        }

        /**
         * Returns null but keeps iterating when the key is no longer in the library. It returns
         * null and ends iteration when loadCompound yields null for a key that is present.
         */
        public Compound nextCompound() {
            GraphicsThreads.checkGraphicsThread(false);
            CompoundKey key = compoundIterator.next();
            CompoundLibrary library = CompoundLibrary.getInstance();
            Compound compound = null;
            if (library.containsCompound(key)) {
                compound = library.loadCompound(key);
                if (compound == null) exhausted = true;
            }
            return compound;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Compound next() {
            return nextCompound();
        }
    }

    /**
     * Declared as an inner class so createChooser can reach the project's save persister.
     */
    private final class ExportFileChooser extends FileChooserBase {
        private String fileName;

        public ExportFileChooser(String fileName) {
            if (fileName == null) throw new IllegalArgumentException("received null argument");
            this.fileName = fileName;
        }

        @Override
        protected ConfirmingFileChooser createChooser() {
            ConfirmingFileChooser chooser = FileChooser.saveFileChooser(project.getSavePersister());
            {
                // Pre-selects a file in the chooser's current directory. Its name is the library
                // name with unsafe characters replaced by underscores, plus the pack extension.
                Path file = chooser.getCurrentPath().resolve(PathUtil.sanitizeFileName(fileName, '_') + FileType.PACK.getExtension());
                chooser.setSelectedPath(file);
            }
            chooser.addChoosableFilter(FileChooser.packFilter);
            ((PathFileChooser) chooser).setFilter(FileChooser.packFilter);
            chooser.setApproveButtonText(exportCompFileChooserButtonText$);
            chooser.setDialogTitle(exportCompDialogTitle$);
            return chooser;
        }
    }
}
