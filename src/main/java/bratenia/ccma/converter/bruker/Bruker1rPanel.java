/*
 * Options panel for 1r import backed by the shared Bruker1rSettings; it loads saved values at
 * construction and has no zero-fill row.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

final class Bruker1rPanel extends ProcessingOptionsPanel {

    Bruker1rPanel() {
        super(Bruker1rSettings.getInstance());
        loadFromOwner();
    }

    @Override
    protected void buildOptions() {
        addPhaseRow();

        addLineBroadeningRow();

        addBaselineRow();

        addWaterRow();

        addShimRow();
    }
}
