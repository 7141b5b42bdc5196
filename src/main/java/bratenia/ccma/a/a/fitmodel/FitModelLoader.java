package bratenia.ccma.a.a.fitmodel;

import bratenia.ccma.a.a.fitmodel.spec.FitModelSpec;
import bratenia.util.output.XmlFileHandler;

/** Fit model open/close helper */
public final class FitModelLoader extends XmlFileHandler {

    /** Constructs a new fitmodel open/close helper. */
    public FitModelLoader() {
        // Fit model files are read through FitModelSpec; schema validation is turned off.
        super(FitModelSpec.class);
        setValidating(false);
    }
}
