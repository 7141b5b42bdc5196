package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * This class is the import panel used by the import wizard for an NMRPipe file
 */

final class NMRPipeFidImporter extends ProcessingOptionsPanel {

    /**
     * Instantiates a new instance of {@code NMRPipeFidImporter}
     */
    NMRPipeFidImporter() {
        // Uses the FID settings instance, which is the only NMRPipe factory that persists zero
        // fill.
        super(NMRPipeFidSettingsFactory.getInstance());
        loadFromOwner();
    }

    /**
     * Adds the option rows used for an NMRPipe FID file to the import panel,
     * including the zero fill row.
     */
    @Override
    protected void buildOptions() {
        addPhaseRow();
        addLineBroadeningRow();
        addBaselineRow();
        addWaterRow();
        addShimRow();
        // This FID panel is the only one here that adds a zero-fill row. Its value is stored under
        // the nmrpipefid zerofill key.
        addZeroFillRow();
    }
}
