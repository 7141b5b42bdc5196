/*
 * Fills a collapsible section with the compound's common name; when that name is the empty string,
 * the section gets no items.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;

/**
 * Display IUPAC name and aliases for a reference panel.
 */
public class IupacPanel extends CollapsibleSection {
    public IupacPanel() {
        super(CommonMessages.refPanelIupacCategoryText$, "iupac", WrappingLabel.WrapMode.HARD);
    }

    @Override
    public void updateFromCompound(MetaCompound compound) {
        String commonName = compound.getCommonName();
        // An empty common name gives an empty item array.
        if (commonName != "") {
            setItems(commonName);
        } else {
            setItems(new String[0]);
        }
    }
}
