package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.ui.swing.ActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Display International Chemical Identifier for a reference panel.
 */
public class InchiPanel extends CollapsibleSection {

    public InchiPanel() {
        super(CommonMessages.refPanelInchiCategoryText$, "inchi", WrappingLabel.WrapMode.HARD);
    }

    @Override public void updateFromCompound(MetaCompound compound) {

        // The InChI string is read from the note field and the CAS number from the description.
        final String inchiString = compound.getNote();
        final String cas = compound.getDescription();
        ActionButton.LinkAction action = null;

        // We only display the InChi value and associated link if the
        // actual InChi value is not empty, even if the CAS number is not empty.
        //
        if (inchiString != "") {

            // We try to find any InChi information, starting with the CAS #
            // if it's not empty, then the actual InChi value.
            final String path = (cas != "") ? cas : inchiString;
            // The search term is wrapped in quotes and UTF-8 encoded before it goes into the URL.
            // For example, 50-00-0 becomes %2250-00-0%22.
            try {
                final String url = CommonMessages.printf(CommonMessages.refPanelInchiURLString$,
                                                         URLEncoder.encode("\"" + path + "\"", "utf-8"));
                action = new ActionButton.LinkAction(url,
                                                     CommonMessages.refPanelInchiLinkName$,
                                                     CommonMessages.refPanelInchiLinkTooltip$);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this path is not expected to be reached.
                throw new RuntimeException(e);
            }

            setItem(inchiString, action);
        } else {
            // An empty array clears whatever this section showed before.
            setItems(new String[0]);
        }
    }
}
