package bratenia.ccma.core.io.cnx;

import bratenia.ccma.converter.filetype.FileType;

import com.google.common.base.Preconditions;

/**
 * The header of a .cnx document: the document version, the program build that created it, the
 * time of creation, the type of the raw NMR file it was converted from and the converter's log.
 * Immutable.
 */
public final class PersistentState {
    private final int version;
    private final String creator;
    private final long creationDateMs;
    private final FileType fileType;
    private final String conversionLog;

    /**
     * Creator, file type and log must not be null, though they may be empty; version and creation
     * time are not checked.
     */
    public PersistentState(int version, String creator, long creationDateMs, FileType fileType, String conversionLog) {
        Preconditions.checkNotNull(creator);
        Preconditions.checkNotNull(fileType);
        Preconditions.checkNotNull(conversionLog);
        this.version = version;
        this.creator = creator;
        this.creationDateMs = creationDateMs;
        this.fileType = fileType;
        this.conversionLog = conversionLog;
    }

    /** Copies the given state. */
    public PersistentState(PersistentState source) {
        // A null source throws on the field access. Every field of the copy passes the same checks
        // again.
        this(source.version, source.creator, source.creationDateMs, source.fileType, source.conversionLog);
    }

    public int getVersion() {
        return version;
    }

    public String getCreator() {
        return creator;
    }

    public long getCreationDateMs() {
        return creationDateMs;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getConversionLog() {
        return conversionLog;
    }

    /** The converter's log, as shown by the converter log dialog. */
    public String getLog() {
        return conversionLog;
    }
}
