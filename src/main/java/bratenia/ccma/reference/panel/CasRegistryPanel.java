/*
 * Fills a collapsible section with the compound's IUPAC name followed by its annotations, all
 * shown with hard line wrapping.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class CasRegistryPanel extends CollapsibleSection
{

    public CasRegistryPanel()
    {
        super(CommonMessages.refPanelCasCategoryText$, "cas-registry", WrappingLabel.WrapMode.HARD);
    }

    @Override
    public void updateFromCompound(MetaCompound metaCompound)
    {
        ArrayList<String> items = Lists.newArrayList();
        if(metaCompound.getIupacName() != "")
        {
        items.add(metaCompound.getIupacName());
        }
        // Annotations come after the name, so the name, when it is added, is always the first
        // item.
        items.addAll(metaCompound.getAnnotations());
        setItems(items.toArray(new String[0]));

    }
}
