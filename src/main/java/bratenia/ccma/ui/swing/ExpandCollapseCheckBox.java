/*
 * Check box drawn as an expand/collapse toggle: unchecked shows an expand icon and checked a
 * collapse icon. The rollover and pressed icons are chosen by operating system when the class
 * loads.
 */
package bratenia.ccma.ui.swing;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.OperatingSystem;

import javax.swing.JCheckBox;

public final class ExpandCollapseCheckBox extends JCheckBox {

	private static String pressedIconPath;
	private static String expandIconPath;
	private static String collapseIconPath;

	static {
		// On Mac the plain images serve as the rollover and pressed icons too; every other listed
		// system uses dedicated rollover images.
		switch (OperatingSystem.getCurrent()) {
		case MAC:
			pressedIconPath = "/graphics/icons/common/16x16/pressed.png"; //$NON-NLS-1$
			expandIconPath = "/graphics/icons/common/16x16/expand.png"; //$NON-NLS-1$
			collapseIconPath = "/graphics/icons/common/16x16/collapse.png"; //$NON-NLS-1$
			break;
		case LINUX:
		case SOLARIS:
		case OTHER:
		case WINDOWS:
			pressedIconPath = "/graphics/icons/common/16x16/pressed.rollover.png"; //$NON-NLS-1$
			expandIconPath = "/graphics/icons/common/16x16/expand.rollover.png"; //$NON-NLS-1$
			collapseIconPath = "/graphics/icons/common/16x16/collapse.rollover.png"; //$NON-NLS-1$
			break;
		default:
			// Reached only for an operating system value not listed above.
			throw new java.lang.IllegalStateException();
		}
	}

	public ExpandCollapseCheckBox() {
		this(null, false);
	}

	public ExpandCollapseCheckBox(String text, boolean selected) {
		super(text, selected);
		initIcons();
	}

	private void initIcons() {
		// The resting icons are the same on every system; only the hover and pressed states use
		// the paths chosen above.
		setIcon(IconLoader.loadIcon("/graphics/icons/common/16x16/expand.png"));
		setRolloverIcon(IconLoader.loadIcon(expandIconPath));
		setPressedIcon(IconLoader.loadIcon(pressedIconPath));
		setSelectedIcon(IconLoader.loadIcon("/graphics/icons/common/16x16/collapse.png"));
		setRolloverSelectedIcon(IconLoader.loadIcon(collapseIconPath));
	}

}
