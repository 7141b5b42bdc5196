package bratenia.ccma.sidebar;

/**
 * Marks a JPanel as exempt from being rendered inside a JScrollPane.
 */
public interface ScrollExemptPanel {
}
