/*
 * Major-update notice: a dialog that takes only a major UpdateInfo, shows a fixed icon and a
 * message filled from build info and the update's download URI, and offers just the OK button. The
 * static show method builds it and blocks on ButtonDialog.show, with no result returned to the
 * caller.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.buttondialog.ButtonDialog;

import com.google.common.base.Preconditions;

import java.awt.Window;

import javax.swing.ImageIcon;

public final class MajorUpdateDialog extends UpdateDialog {
    private MajorUpdateDialog(final Window parent, final UpdateInfo info) {
        super(info);
        // Fails with IllegalArgumentException for a minor update, so only the URI-based
        // UpdateInfo.of factory's objects get through.
        Preconditions.checkArgument(info.isMajor());
        getCancelButton().setVisible(false);
        // A null parent is swapped for a focused or first open module frame by resolveWindow, and
        // may still end up null.
        initializeDialog2(resolveWindow(parent), false);
        setTitle2(ActivationText.pendingMajorUpdateDialogTitle$);
    }

    public final static void show(final Window parent, final UpdateInfo info) {
        final ButtonDialog panel = new MajorUpdateDialog(parent, info);
        panel.show();
    }

    @Override
    protected ImageIcon getIcon() {
        return IconLoader.loadIcon("/graphics/icons/nmrSuite/48x48/nmr.suite.png");
    }

    @Override
    protected String getMessage(final UpdateInfo info) {
        return ActivationText.printf(ActivationText.pendingMajorUpdateTopText$,
                      BuildInfo.getMarketingName(),
                      BuildInfo.getSalesEmail(),
                      BuildInfo.getSalesEmail(),
                      info.downloadUri(),
                      BuildInfo.getCompanyName());
    }

}
