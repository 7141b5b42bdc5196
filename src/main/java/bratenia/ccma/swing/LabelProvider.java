package bratenia.ccma.swing;

/**
 * UI components that implement this interface will use the label as the displayed string.
 * For search lists (combo-boxes) those which do not implement this interface,
 * will basically be rendered using the toString() result.
 */
public interface LabelProvider
{
	/**
	 * Returns the string to use for a display string for the object.
	 */
	public String getLabel();
}
