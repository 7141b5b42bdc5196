package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * This class is the import panel used by the import wizard for an NMRPipe file
 */

final class NMRPipeFtImporter extends ProcessingOptionsPanel {

    /**
     * Instantiates a new instance of {@code NMRPipeFtImporter}
     */
    NMRPipeFtImporter() {
        // The panel reads and writes its values through the shared NMRPipe FT settings instance.
        super(NMRPipeFtSettingsFactory.getInstance());
        // This runs after super(), so the settings object is already set when values are loaded.
        loadFromOwner();
    }

    /**
     * Adds the option rows used for an NMRPipe FT file to the import panel. No zero
     * fill row is added.
     */
    @Override
    protected void buildOptions() {
        addPhaseRow();
        addLineBroadeningRow();
        addBaselineRow();
        addWaterRow();
        addShimRow();
    }
}
