package bratenia.ccma.a.a.metaprofile;

import bratenia.ccma.a.a.metaprofile.io.MetaProfileFormat;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.util.output.XmlFileHandler;

import java.nio.file.Path;

/** Open/Close for metaprofiles */
public final class MetaProfileLoader extends XmlFileHandler {

    /** Constructs a new metaprofile open/close helper */
    public MetaProfileLoader() {
        // Reading and writing are delegated to MetaProfileFormat; schema validation is turned off.
        super(MetaProfileFormat.class);
        setValidating(false);
    }

    /** Reads the metaprofile of a .cnx document; null if the document can't be read. */
    public static MetaProfile read(final Path cnxFile) {
        final ConnectionModel document = CnxFiles.load(cnxFile);
        return document == null ? null : document.getProfile();
    }
}
