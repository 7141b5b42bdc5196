/*
 * Shows the compound's keywords string as the single item of a collapsible SMILES section, with a
 * link whose URL comes from quoting that string, URL-encoding it as UTF-8 and substituting it into
 * a URL pattern. An empty string gives the section no items.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.ui.swing.ActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SmilesPanel extends CollapsibleSection {
    public SmilesPanel() {
        super(CommonMessages.refPanelSmilesCategoryText$, "smiles", WrappingLabel.WrapMode.HARD);
    }

    @Override public void updateFromCompound(MetaCompound compound) {

        final String keywords = compound.getKeywords();
        if (keywords != "") {

            try {
                // The quotes are encoded along with the text. UTF-8 is supported by every JVM, so
                // the checked exception cannot happen here and is only rethrown unchecked.
                final String url = CommonMessages.printf(CommonMessages.refPanelSmilesURLString$,
                                                         URLEncoder.encode("\"" + keywords + "\"", "utf-8"));

                ActionButton.LinkAction action = new ActionButton.LinkAction(url,
                                                                             CommonMessages.refPanelSmilesLinkName$,
                                                                             CommonMessages.refPanelSmilesLinkTooltip$);
                setItem(compound.getKeywords(), action);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

        } else {
            // With no keywords, no link is built and the section is emptied.
            setItems(new String[0]);
        }
    }
}
