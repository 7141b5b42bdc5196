/*
 * Fills a collapsible reference section with the compound's synonyms, one item per synonym, shown
 * with hard wrapping so long names break at the measured width.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;

/**
 * The alternate names section of the Reference Panel.
 * 
 */
public class AlternateNamesPanel extends CollapsibleSection
{
    public AlternateNamesPanel()
    {
        super(CommonMessages.refPanelAltNamesCategoryText$, "alternate-names", WrappingLabel.WrapMode.HARD);
    }

    @Override
    public void updateFromCompound(MetaCompound metaCompound)
    {
        setItems((String[]) metaCompound.getSynonyms().toArray(new String[0]));
    }
    
}
