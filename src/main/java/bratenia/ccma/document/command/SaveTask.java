package bratenia.ccma.document.command;

import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base class for all document save tasks.
 * <list>
 * <item>Shows a delay dialog while writing (see {@link DelayDialog}).
 * <item>{@link DocumentState#beginOperation(String)} and {@link DocumentState#endOperation(String)} bracket calls to {@link #writeFile(Path)}.
 * </list>
 */
public abstract class SaveTask extends SimpleCommand {

    /**
     * Document management controls such as title bar, status bar, and popup menu.
     */
    private final AutosaveController context;

    /**
     * Write method may display this while thinking.
     */
    private DelayDialog writer = null;

    /**
     * Whether operation was requested as "Save As" (true) or simply "Save" (false).
     */
    private final boolean saveAs;

    /**
     * @param context
     *            associated document's controls, not null.
     * @param saveAs
     *            user requested save-as operation.
     */
    public SaveTask(
            AutosaveController context,
            boolean saveAs
            ) {
        // Constructor flags for the base command are passed as false, false; their meaning lies
        // with the base command class.
        super(false, false);
        // The context is dereferenced throughout run(), so a null is rejected here rather than
        // failing later mid-save.
        if (context == null) throw new IllegalArgumentException();
        this.context  = context;
        this.saveAs = saveAs;
    }

    //
    // Service routines.
    //

    /**
     * Runs the save sequence: checks, path selection, overwrite confirmation,
     * writing and document update; then reports the result.
     */
    @Override
    public final void run() {
        // Base run() executes before any checks, so its effects happen even when the save is later
        // suppressed.
        super.run();
        // Must not run on the graphics thread: the save blocks on file IO and on modal dialogs
        // shown from here.
        GraphicsThreads.checkGraphicsThread(false);

        DocumentState state = context.isVisible();
        DocumentFrame frame = context.getPopupMenu();
        String tag = getClass().getName();

        // Stays true when the sequence is merely cancelled, so reportResult can tell a cancel
        // (status text) from a failure (error dialog).
        boolean ok = true;
        try {
            // Paired with endOperation in the finally block, so the document is released on every path,
            // including thrown errors.
            state.beginOperation(tag);

            //
            // Determine whether user should be prompted.
            //

            // if document closed, suppress save operation
            if (state.getFile() == null) {
                // A null file means the document was closed; every later step is gated on
                // isSilent(), so this ends the sequence quietly.
                Log.log("WARNING: cancelled save because doc is already closed");
                setSilent(true);
            }

            // Check for possible licensing infractions.
            if (!canSave()) {
                // The dialog already informed the user, so the task goes silent and reports a
                // cancel rather than a failure.
                UnlicensedFeatureDialog.showUnlicensedFeature(context.getFrame(),
                        LicenseFeature.valueOf(context.getModuleType().name() + "_SAVE"));
                setSilent(true);
            }

            // Prepare save operation.
            if (!isSilent()) prepare();

            Path savePath = null;

            // Prompt the user.
            if (!isSilent()) {
                savePath = resolveSavePath();
            }

            // Validate path chosen by user.
            if (!isSilent()) {
                // resolveSavePath returns null only after setting silent, so a non-silent path is
                // never null here.
                assert savePath != null;
                savePath = validatePath(savePath);
            }

            // if path chosen by user is different from current file, check for overwrite.
            if (!isSilent() && Files.exists(savePath) && !savePath.equals(state.getFile().getPath())) {
                setSilent(!FileChooserBase.confirmOverwrite(frame, savePath));
            }

            // Create writer delay dialog.
            if (!isSilent()) {
                String message = getWriterName();
                if (message != null) {
                    // No delay dialog is shown when the subclass supplies no writer name.
                    writer = createWriter(message);
                }
            }

            // Try to write data to file.
            if (!isSilent()) {
                logSaving(savePath);
                // writeFile returns false on an IO failure; that both skips the remaining steps
                // and reports an error.
                ok = writeFile(savePath);
                // if write operation IO operation failed, cancel rest of save sequence
                if (!ok) setSilent(true);
            }

            // Remove old auto-save files.
            if (!isSilent()) {
                // The auto-save entry is keyed by document type and the context hash, and is
                // dropped only after a successful write.
                AutoSaveCache.remove(
                    new AutoSaveCache.CacheKey(context.getModuleType(), context.hashCode()));
            }

            // Update document state.
            if (!isSilent()) {
                // Document state changes last, so a failed or cancelled write leaves the old file,
                // modified flag and read-only state in place.
                updateDocument(savePath);
            }

        } catch (Throwable ex) {
            // Any throwable counts as a failed save; the finally block still closes the dialog and
            // ends the save.
            Log.logWithCause("Unexpected Error while saving document:", ex);
            ok = false;
            setSilent(true);
        } finally {
            // turn off delay writer, in case nobody already did it for us
            if (writer != null) writer.close();
            // allow user to modify document again
            state.endOperation(tag);
        }

        // report to user
        reportResult(ok);
    }

    /**
     * Override this method to perform some action before determining path hint and displaying.
     */
    protected void prepare() {
        // no-op
    }

    /**
     * Prompt user for save location in accordance with their platform.
     * Override this method in a subclass in order to implement custom behavior.
     *
     * @return file last selected by user.
     */
    protected Path resolveSavePath() {
        Path savePath = null;
        DocumentState state = context.isVisible();
        DocumentState.DocumentFile docFile = state.getFile();
        assert (docFile != null);

        savePath = state.getFile().getPath();
        // The chooser is skipped only for a plain Save of a read-only file while the document
        // itself is not read-only; then the current path is reused.
        boolean showppDlg = saveAs || (!docFile.isReadOnly() || state.isReadOnly());
        if (showppDlg) {

            Path file = null;
            if (docFile.isReadOnly()) {
                // show chooser with current path filled in
                file = docFile.getPath().toAbsolutePath();
            } else {
                // keep same base name, but advise saving to current save directory
                Path baseName = PathUtil.getBaseName(docFile.getPath());
                // Only the base name of the current file is kept; the directory comes from the
                // save persister.
                file = getContext().getSavePersister().getDirectory().resolve(baseName);
            }
            assert (file != null);

            // user chooses save path
            Path[] paths = new PathDataSource(file).choose(context.getFrame());
            // An empty result means the chooser was cancelled; the task goes silent and the
            // returned path is null.
            if (paths.length > 0) {
                savePath = paths[0];
            } else {
                savePath = null;
                setSilent(true);
            }
        }

        assert isSilent() || savePath != null;
        return savePath;
    }

    /**
     * Creates chooser in correct mode and with correct suffix, etc. for this save task.
     *
     * @param pathHint
     *        path hint for the chooser.
     */
    protected abstract ConfirmingFileChooser createDataSource(Path pathHint);

    /**
     * Validate file chosen by the user.
     *
     * @param path
     *            selected by user, not null.
     *
     * @return validated path.
     */
    protected Path validatePath(Path path) {
        assert path != null;
        return path;
    }

    /**
     * Adapts the subclass's createDataSource to the chooser base, with the path hint fixed at
     * construction.
     */
    private final class PathDataSource extends FileChooserBase {

        private Path path;

        public PathDataSource(Path path) {
            this.path = path;
        }

        @Override
        protected ConfirmingFileChooser createChooser() {
            return createDataSource(path);
        }
    }

    /**
     * Get the context to use.
     */
    protected PrefManContext getContext() {
        assert context != null;
        return context;
    }

    /**
     * Whether the save operation is licensed.
     *
     * @return true iff save operation can proceed.
     */
    protected abstract boolean canSave();

    //
    // Writer delay timer.
    // =========================

    /**
     * Override to return name of write operation.
     */
    protected abstract String getWriterName();

    /**
     * Shows the writer delay dialog, or updates its message if it already exists.
     *
     * @param message
     *            message to show; if null, an error string is used for a new dialog.
     *
     * @return writer.
     */
    protected DelayDialog createWriter(String message) {
        // A second call only updates the message of the existing dialog; a null message then
        // leaves it as is.
        if (writer == null) {
            // default writer message to error string if message was not defined
            writer = DelayDialog.show(message == null ? "*error" : message, context.getFrame());
        } else if (message != null) {
            // update existing writer with new message.
            writer.setMessage(message);
        }

        return writer;
    }

    /**
     * Log info about saving operation to log.
     */
    protected void logSaving(Path path) {
        // Null is only logged as "unknown" and is never written to.
        if (path == null) path = Paths.get("unknown");
        String logKey = context.getModuleType().getModuleName().toUpperCase();
        Log.log(Strings.centerWithFill(" " + logKey + " SAVING: " + PathUtil.getBaseName(path) + " ", '='));
    }

    //
    // Write operation and reporting.
    // =========================

    /**
     * Perform the save operation.
     *
     * @param savePath
     *            target for file save operation.
     *
     * @return true iff IO operation succeeded.
     */
    protected abstract boolean writeFile(Path savePath);

    /**
     * Update document properties in accord with supplied save path.
     */
    protected void updateDocument(Path savePath) {
        // Called only after a successful write, so a null path is a caller error.
        Preconditions.checkNotNull(savePath);

        DocumentState state = context.isVisible();

        // Read-only is derived from the saved file: it exists and is not writable.
        state.setReadOnly(Files.exists(savePath) && !Files.isWritable(savePath));
        state.setModified(false);
        // Marked modified false before the file is replaced, so listeners seeing the new file see
        // a clean document.
        state.setFile(new DocumentState.DocumentFile(savePath, true));
    }

    /**
     * Report save operation to user.
     */
    protected void reportResult(boolean ok) {
        // ok true with silent set means cancelled; ok false always means the write or an
        // unexpected error failed.
        if (ok) {
            if (isSilent()) {
                context.getSidePanel().setTextDelayed(CommonMessages.saveDocumentCancelledStatusBarText$);
            } else {
                context.getSidePanel().setTextDelayed(CommonMessages.saveDocumentOKStatusBarText$);
            }
        } else {
            LoggedOptionPane.message(
                    context.getFrame(),
                    CommonMessages.saveDocumentCannotSaveText$,
                    CommonMessages.saveDocumentCannotSaveTitle$,
                    2);
        }
    }

}
