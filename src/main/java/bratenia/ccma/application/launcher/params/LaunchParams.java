package bratenia.ccma.application.launcher.params;

import bratenia.ccma.document.command.DocumentState;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * The parameters a module or an open command is given: the files to open and a map of named
 * values, e.g. "opened.file" (the file to read), "document.file" (the document it stands for),
 * "save.needed", "delete.opened.file", "cnxmodel", "compound.model", "new.license".
 */
public class LaunchParams {

    private final Path[] paths;
    private final Map<String, Object> values;

    /**
     * @param paths the files to open; none for a launch without files
     */
    public LaunchParams(Path... paths) {
        // The array is cloned, so later changes to the caller's array do not alter the params. A
        // null array gives no files.
        this.paths = (paths == null) ? new Path[0] : paths.clone();
        // This constructor sets no named values, so every flag reads false and getModel returns
        // null.
        this.values = ImmutableMap.of();
    }

    /**
     * @param values the named values; the file to open, if any, stands under "opened.file"
     */
    public LaunchParams(Map<?, ?> values) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // Null values are skipped, because ImmutableMap rejects them. As a result, a present
            // key always holds a non-null value. Keys are turned into strings.
            if (entry.getValue() != null) {
                builder.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        this.values = builder.build();
        // A value under "opened.file" that is not a Path throws ClassCastException here.
        Path opened = (Path) this.values.get("opened.file");
        this.paths = (opened == null) ? new Path[0] : new Path[] {opened};
    }

    private boolean isSet(String key) {
        // Only Boolean.TRUE counts. A missing key or the string "true" reads as false.
        return Boolean.TRUE.equals(values.get(key));
    }

    @SuppressWarnings("unchecked")
    private <T> T firstOf(String... keys) {
        for (String key : keys) {
            // Keys are tried in order and the first present one wins, so a compound model takes
            // precedence over a simulation model.
            if (values.containsKey(key)) {
                return (T) values.get(key);
            }
        }
        return null;
    }

    /** @return the first file to open, or null */
    public Path getPath() {
        return (paths.length == 0) ? null : paths[0];
    }

    /** @return the files to open, possibly none */
    public Path[] getPaths() {
        // A copy is returned, so callers cannot change the stored files.
        return paths.clone();
    }

    public boolean hasFile() {
        return getPath() != null;
    }

    /** @return true if the document is read from a file, given or to be chosen, rather than given as a model */
    public boolean isFileBased() {
        // The params are file-based whenever neither a compound model nor a simulation model is
        // set.
        return getModel() == null;
    }

    /** @return true if no file is given, so the user chooses one */
    public boolean shouldChooseFile() {
        return !hasFile();
    }

    /** @return the document the opened file stands for, or null if it is the opened file itself */
    public DocumentState.DocumentFile getDocumentFile() {
        return (DocumentState.DocumentFile) values.get("document.file");
    }

    /** @return true if the opened document starts out modified */
    public boolean isModified() {
        return isSet("save.needed");
    }

    /** @return true if the opened file is a temporary copy that is deleted once read */
    public boolean isTemporary() {
        return isSet("delete.opened.file");
    }

    /** @return true if the view of the document that was open before is kept */
    public boolean isRestoreView() {
        return isSet("preserve.zoom");
    }

    public boolean isKeepSelection() {
        return isSet("preserve.comp.selection");
    }

    public boolean isUseAcSets() {
        return isSet("preserve.compset");
    }

    /** @return true if a spectrum header (the "cnxmodel") is given instead of a file */
    public boolean hasHeader() {
        // Checking for the key is enough, since null values are never stored.
        return values.containsKey("cnxmodel");
    }

    public <T> T getHeader() {
        return firstOf("cnxmodel");
    }

    /** @return true if the file is chosen by the user, not given by a header */
    public boolean isInteractive() {
        return !hasHeader();
    }

    /** @return true if loading reads and converts a file, so that a delay dialog is shown */
    public boolean needsLoadDelay() {
        return !hasHeader();
    }

    public boolean isShowLoadingDelay() {
        return needsLoadDelay();
    }

    /** @return the model to open instead of a file: a compound or a simulation */
    public <T> T getModel() {
        return firstOf("compound.model", "simulation.model");
    }

    /** @return true if a new, empty document is opened */
    public boolean isNew() {
        return isSet("compound.new") || isSet("new.metacompound");
    }

    /** @return true if a new licence is started instead of reading one */
    public boolean isNewLicense() {
        return isSet("new.license");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(paths) + values;
    }
}
