package bratenia.ccma.converter.mnova;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * This class is the import panel used by the import wizard for an Mnova file
 */

final class MnovaImporter extends ProcessingOptionsPanel {

    /**
     * Instantiates a new instance of {@code MnovaImporter}
     */
    MnovaImporter() {
        // The panel reads and writes its values through the shared Mnova settings instance.
        super(MnovaSettingsFactory.getInstance());
        // This runs after super(), so the settings object is already set when values are loaded.
        loadFromOwner();
    }

    /**
     * Adds the option rows used for an Mnova file to the import panel. No zero fill
     * row is added.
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
