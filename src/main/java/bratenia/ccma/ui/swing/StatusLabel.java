/*
 * Label that shows a short status message with a severity icon and copies the text into its
 * tooltip; after clear it shows empty text with a blank icon. Severity ties each level to an icon
 * loaded once, and StatusMessage bundles text and severity as an immutable value that setMessage
 * can take directly.
 */
package bratenia.ccma.ui.swing;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.util.Strings;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class StatusLabel extends JLabel {

	/**
	 * Fully transparent 16x16 image that keeps the icon slot filled when no severity is shown, so
	 * a cleared label still reserves room for an icon.
	 */
	private static final Icon blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	public StatusLabel() {
		super();
		init();
	}
	
	public void setMessage(String shortMessage, Severity severity) {
		// Null text or a null severity raises IllegalArgumentException, while text that is empty
		// after trimming raises IllegalStateException.
		if (shortMessage == null || severity == null) {
			throw new IllegalArgumentException();
		}
		else if ("".equals(shortMessage.trim())) {
			throw new IllegalStateException(
					"must supply a non empty message if the conditon is OK/INFO/WARN/ERR!");
		}

		updateIcon(severity);;

		setText(shortMessage);
		UiHelper.updateToolTip(this, shortMessage);
	}

	public void setMessage(StatusMessage message) {
		if (message == null) {
			throw new IllegalArgumentException();
		}

		setMessage(message.getText(), message.getSeverity());
	}

	public void clear() {
		setText("");
		UiHelper.updateToolTip(this, null);
		// A null severity selects the transparent blank icon.
		updateIcon((Severity)null);
	}

	@Override
	public void setText(String text) {
		/*
		 * Sets the text unchanged, multi-line text included.
		 */
		super.setText(text);
	}

	/**
	 * Initialize this label to an empty state.
	 */
	private void init() {
		clear();
	}

	private void updateIcon(Severity severity) {
		setIcon((severity == null ? blankIcon : severity.getIcon()));
	}

	public static enum Severity {
		
		OK(IconLoader.loadIcon("/graphics/icons/common/16x16/ok.png")), //$NON-NLS-1$
		INFO(IconLoader.loadIcon("/graphics/icons/common/16x16/information.png")), //$NON-NLS-1$
		WARN(IconLoader.loadIcon("/graphics/icons/common/16x16/warning.png")), //$NON-NLS-1$
		ERR(IconLoader.loadIcon("/graphics/icons/common/16x16/error.png")); //$NON-NLS-1$

		private ImageIcon icon;

		private Severity(ImageIcon icon) {
			this.icon = icon;
		}

		public ImageIcon getIcon() {
			return icon;
		}
	}

	public static final class StatusMessage {
		private final String text;
		private final Severity severity;

		public StatusMessage(String text, Severity severity) {
			// Blank text or a null severity is rejected with IllegalArgumentException.
			if (Strings.isBlank(text) || severity == null) {
				throw new IllegalArgumentException();
			}
			this.text = text;
			this.severity = severity;
		}

		public final String getText() {
			return text;
		}

		public final Severity getSeverity() {
			return severity;
		}

		@Override
		public String toString() {
			return "[ " + severity + ": " + text + " ]";
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof StatusMessage) {
				StatusMessage m = (StatusMessage)o;
				// Severity values are enum constants, so comparing them with == is enough.
				result = this.text.equals(m.text) && 
				         this.severity == m.severity;
			}

			return result;
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares, so equal messages hash alike.
			// Example: a text hash of 10 and a severity hash of 4 give 10*7 + 4*3 = 82.
			return this.text.hashCode() * 7 + this.severity.hashCode() * 3;
		}

	}
}
