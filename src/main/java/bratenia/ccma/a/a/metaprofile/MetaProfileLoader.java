package bratenia.ccma.a.a.metaprofile;

import bratenia.ccma.a.a.metaprofile.io.MetaProfileFormat;
import bratenia.util.output.XmlFileHandler;

/** Open/Close for metaprofiles */
public final class MetaProfileLoader extends XmlFileHandler {

    /** Constructs a new metaprofile open/close helper */
    public MetaProfileLoader() {
        // Reading and writing are delegated to MetaProfileFormat; schema validation is turned off.
        super(MetaProfileFormat.class);
        setValidating(false);
    }
}
