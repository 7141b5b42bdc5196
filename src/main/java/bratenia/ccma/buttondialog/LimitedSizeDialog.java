/*
 * A JDialog whose preferred size, and so the size pack gives it, is capped at 80% of the screen in
 * each dimension.
 */
package bratenia.ccma.buttondialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

class LimitedSizeDialog
        extends JDialog {

    //
    // CONSTRUCTORS
    //

    public LimitedSizeDialog() {
        super();
    }

    public LimitedSizeDialog(
        Window owner,
        String title,
        Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
    }

    /**
     * On a 1920x1080 screen the caps are 1536x864, after the int cast truncates. A preferred size
     * of 1000x1200 becomes 1000x864; smaller sizes are returned unchanged.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // use 80% of the screen as the max size
        final int maxWidth = (int)(screenSize.width * .80);
        final int maxHeight = (int)(screenSize.height * .80);

        Dimension preferredSize = super.getPreferredSize();

        if (preferredSize.width > maxWidth) {
            preferredSize.width = maxWidth;
        }
        if (preferredSize.height > maxHeight) {
            preferredSize.height = maxHeight;
        }

        return preferredSize;
    }
}
