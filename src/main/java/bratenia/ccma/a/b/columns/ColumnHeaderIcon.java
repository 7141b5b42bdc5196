package bratenia.ccma.a.b.columns;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.swing.StatusLabel;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * POJO that is used to store a status message, its icon image, and display order
 * for the table's column header.
 */
public class ColumnHeaderIcon implements Comparable {
    private final StatusLabel.StatusMessage column;
    private final int order;
    private ImageIcon icon;
    
    /**
     * Constructs and returns a new column header item
     * @param aColumnKey         the status message; may be {@code null}
     * @param anOrder            the display order value
     * @param anIcon             the icon image; if {@code null}, the message's
     *                           severity icon or a blank image is used
     */
    public ColumnHeaderIcon(final StatusLabel.StatusMessage aColumnKey, final int anOrder, ImageIcon anIcon) {
        column = aColumnKey;

        if (anIcon == null) {
            if (column == null) {
                // A blank 14x14 transparent image takes the place of an icon, so the header keeps
                // its spacing.
                anIcon = new ImageIcon(new BufferedImage(14, 14, BufferedImage.TYPE_4BYTE_ABGR));
            } else {
                anIcon = column.getSeverity().getIcon();
            }
            
            assert anIcon != null;
        }
        
        // Icons taller than 14 pixels are scaled down to fit the header height; smaller icons are
        // left as they are.
        if (anIcon.getIconHeight() > 14) {
            anIcon = IconLoader.scale(anIcon, 14);
        }
        order = anOrder;
        icon = anIcon;
    }
    
    /**
     * Returns the status message
     * @return the status message, or {@code null}
     */
    public StatusLabel.StatusMessage getColumn() {
        return column;
    }
    
    /**
     * Returns the icon image
     * @return icon
     */
    public ImageIcon getIcon() {
        return icon;
    }    
    
    /**
     * Comparison function used for displaying icons on the column header
     * in descending order
     * @param aCompareTo the item to compare to
     * @return the other item's order minus this item's order
     */
    public int compareOrder(final ColumnHeaderIcon aCompareTo) {
        // A higher order sorts first; for example, orders 5 and 2 give 2 - 5 = -3, so the 5 comes
        // before the 2.
        return aCompareTo.order - order;
    }

    @Override
    /**
     * Default compareTo method for sorting purposes
     * @param Object to be compared
     * @return the result of {@link #compareOrder(ColumnHeaderIcon)}
     */
    public int compareTo(final Object aCompareTo) {
        return compareOrder((ColumnHeaderIcon) aCompareTo);
    }

}
