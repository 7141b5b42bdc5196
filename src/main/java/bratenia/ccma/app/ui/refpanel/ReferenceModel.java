package bratenia.ccma.app.ui.refpanel;

/**
 * The source of the structure shown for the selected reference compound.
 */
public interface ReferenceModel {

	/**
	 * @return the structure of the selected compound: SVG text, or image data
	 */
	Object getSelectionValue();
}
