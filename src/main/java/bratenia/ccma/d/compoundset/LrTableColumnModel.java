package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.columns.PersistentColumnModel;
import bratenia.ccma.libman.LibmanModule;

/**
 * Column model of the compound set table, stored under the
 * "libman.lrtable.columns" settings key.
 */
final class LrTableColumnModel extends PersistentColumnModel {
    
    /**
     * Constructor.
     * @param libmanModule
     * @param model
     */
    public LrTableColumnModel(LibmanModule libmanModule, CompoundTableModel model ) {
        
        super(libmanModule, model);
    }

    @Override
    public void dispose() {
        
        super.dispose();
    };

    @Override
    protected String getSettingsKey() {
        
        // The settings key under which the column layout is stored; renaming it loses the layout
        // users already saved.
        return "libman.lrtable.columns";
    }
}
