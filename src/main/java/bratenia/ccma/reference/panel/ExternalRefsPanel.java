/*
 * Builds the external-links section of the reference panel: a category label above a list of link
 * buttons, one per external database ID of the compound. updateFromCompound rebuilds the
 * LinkList's entries from the compound's ID map, turning each database key into a URI and a
 * display name through message patterns, then sorts them by display name. Only after the list is
 * refilled and sorted is the row count passed to setItemCount, because the list's create and bind
 * hooks read entries by row index. The panel hides itself when the compound has no IDs, and an
 * "enabled" listener keeps the label and list in step with the panel.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.ExternalRef;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.ui.swing.ActionButton;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Display external links for a reference panel.
 */
public class ExternalRefsPanel extends RefPanelSection {
    // This class is responsible for the sorting of the links in the list
    private static class ValueComparator implements Comparator {
        /**
         * Compares by the entry values cast to String, using natural String order, so the order is
         * case-sensitive: "Zeta" sorts before "alpha" because upper-case letters come first.
         */
        public int compareValues(Map.Entry entry1, Map.Entry entry2) {
            return ((String) entry1.getValue()).compareTo((String) entry2.getValue());
        }

        /**
         * The comparator is raw, so compare receives plain Objects and casts them to Map.Entry; it
         * only works on lists of entries with String values, such as LinkList.links.
         */
        @Override
        public int compare(Object key1, Object key2) {
            return compareValues((Map.Entry) key1, (Map.Entry) key2);
        }
    }

    /**
     * Holds the sorted (URI, display name) entries and renders one link row per entry.
     */
    private final LinkList linkList = new LinkList();

    /**
     * The shared constraints use REMAINDER width, so the label and the list each take a whole row,
     * anchored to the left; topInsets and labelFont are inherited.
     */
    public ExternalRefsPanel() {
        setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLACK));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = topInsets;

        final JLabel label = new JLabel(CommonMessages.refPanelExtRefsCategoryText$);
        label.setFont(labelFont);
        add(label, constraints);

        // The same constraints object is reused with only the insets changed, so the list also
        // spans a full row and gets a 15-pixel gap below it.
        constraints.insets = new Insets(0, 0, 15, 0);
        linkList.setOpaque(false);
        add(linkList, constraints);

        // Swing does not pass setEnabled on to child components, so this listener copies the
        // panel's enabled state to the label and the list whenever it changes.
        addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                label.setEnabled(isEnabled());
                linkList.setEnabled(isEnabled());
            }
        });
    }

    @Override
    public void updateFromCompound(MetaCompound compound) {

        Map<ExternalRef, String> externalIds = compound.getExternalIds();
        // Entries from the previously shown compound are dropped first, so the list holds only
        // links for this compound.
        linkList.links.clear();

        for (Map.Entry<ExternalRef, String> entry : externalIds.entrySet()) {
            String urlPattern = null;
            String displayPattern = null;
            // Picks the URL pattern and display-name pattern that belong to the database key.
            switch (entry.getKey()) {
            case KEGG:
                urlPattern = CommonMessages.refPanelExtRefKeggUrl$;
                displayPattern = CommonMessages.refPanelExtRefKeggLinkName$;
                break;
            case CHEBI:
                urlPattern = CommonMessages.refPanelExtRefChebiUrl$;
                displayPattern = CommonMessages.refPanelExtRefChebiLinkName$;
                break;
            case PUBCHEM:
                urlPattern = CommonMessages.refPanelExtRefPubchemUrl$;
                displayPattern = CommonMessages.refPanelExtRefPubchemLinkName$;
                break;
            case HMDB:
                urlPattern = CommonMessages.refPanelExtRefHmdbUrl$;
                displayPattern = CommonMessages.refPanelExtRefHmdbLinkName$;
                break;
            }
            // The external ID is substituted into the URL pattern; URI.create throws
            // IllegalArgumentException if the resulting text is not a valid URI.
            URI uri = URI.create(CommonMessages.printf(urlPattern, entry.getValue()));
            // Each entry pairs the link URI with a display name formatted from the key's database
            // name, not from the ID itself.
            linkList.links.add(new AbstractMap.SimpleImmutableEntry<URI, String>(uri,
                                                                                 CommonMessages.printf(displayPattern,
                                                                                                       entry.getKey()
                                                                                                           .getDbName())));
        }
        // sort the links by name (value of the map member)
        Collections.sort(linkList.links, new ValueComparator());
        // One entry is added per map entry, so the map size equals the number of sorted links.
        linkList.setItemCount(externalIds.size());
        // A compound with no external IDs hides the whole section, label included.
        setVisible(!externalIds.isEmpty());
    }

    private class LinkList extends GridPanel {
        /**
         * Row i of the list shows links.get(i), so this list's order is the on-screen order.
         */
        private List<Map.Entry<URI, String>> links = Lists.newArrayList();

        @Override
        GridBagConstraints createConstraints() {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = indentedInsets;
            constraints.gridx = 0;
            constraints.gridy = 0;
            return constraints;
        }

        @Override
        void setRowIndex(GridBagConstraints constraints, int row) {
            constraints.gridy = row;
        }

        @Override
        JComponent createComponent(int index) {
            return createLinkButton(index);
        }

        /**
         * The tooltip is the tooltip pattern with the display name substituted in.
         */
        ActionButton createLinkButton(int index) {
            Map.Entry<URI, String> entry = links.get(index);
            return new ActionButton(new ActionButton.LinkAction(entry.getKey(),
                                                                entry.getValue(),
                                                                CommonMessages.printf(CommonMessages.refPanelExtRefsLinkToolTip$,
                                                                                      entry.getValue())));
        }

        @Override
        void bindComponent(JComponent component, int index) {
            bindLinkButton((ActionButton) component, index);
        }

        /**
         * Updates the existing LinkAction in place instead of making a new button; "Name" and
         * "ShortDescription" are the standard Swing Action keys for the button text and tooltip.
         */
        void bindLinkButton(ActionButton button, int index) {
            Map.Entry<URI, String> entry = links.get(index);
            ActionButton.LinkAction action = (ActionButton.LinkAction) button.getAction();
            action.putValue("linkURI", entry.getKey());
            action.putValue("Name", entry.getValue());
            action.putValue("ShortDescription",
                            CommonMessages.printf(CommonMessages.refPanelExtRefsLinkToolTip$, entry.getValue()));
        }
    }
}
