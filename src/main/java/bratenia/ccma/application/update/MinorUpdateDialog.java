/*
 * Minor-update notice: a dialog built only from a minor UpdateInfo, which hides the stock OK and
 * Cancel buttons and adds its own. The static show method runs it and returns the value that
 * handleButton stored. That value tells UpdateChecker whether to add the update's ID to the
 * ignored set.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.swing.MinWidthButton;

import com.google.common.base.Preconditions;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

public final class MinorUpdateDialog extends UpdateDialog {
    private final UpdateInfo info;

    private final MinWidthButton downloadButton;
    private final MinWidthButton ignoreButton;

    private MinorUpdateDialog(final Window parent, final UpdateInfo info) {
        super(info);
        Preconditions.checkArgument(!info.isMajor());

        this.info = info;
        getOkButton().setVisible(false);
        getCancelButton().setVisible(false);

        // A null parent means the automatic check from the updater thread, so only then is an
        // ignore button offered. An explicit check gets download and later.
        if (parent == null) {
            downloadButton = addButton(ActivationText.pendingMinorUpdateDownloadButtonText$, null, ButtonType.CUSTOM_RIGHT);
            ignoreButton = addButton(ActivationText.pendingMinorUpdateIgnoreButtonText$, null, ButtonType.CUSTOM_RIGHT);
            addButton(ActivationText.pendingMinorUpdateRemindButtonText$, null, ButtonType.CUSTOM_RIGHT);
        } else {
            downloadButton = addButton(ActivationText.pendingMinorUpdateDownloadButtonText$, null, ButtonType.CUSTOM_RIGHT);
            // Null here means no pressed button can ever equal ignoreButton, so handleButton
            // stores false for every button.
            ignoreButton = null;
            addButton(ActivationText.pendingMinorUpdateLaterButtonText$, null, ButtonType.CUSTOM_RIGHT);
        }
        initializeDialog2(resolveWindow(parent), false);
        setTitle2(ActivationText.pendingMinorUpdateDialogTitle$);
    }

    /** Return true if "ignore-this-update-in-future" button is pressed. */
    public final static boolean show(final Window parent, final UpdateInfo info) {
        final ButtonDialog panel = new MinorUpdateDialog(parent, info);
        panel.show();
        // The value is whatever handleButton stored before closing. For example, pressing remind
        // or later stores false.
        return (Boolean) panel.getValue();
    }

    @Override
    protected void handleButton(final AbstractButton button) {
        // The value is stored before the browser is opened and before closing, so show always
        // reads the choice. Download also counts as not ignoring.
        setValue(button == ignoreButton);
        if (button == downloadButton)
            UiHelper.openExternalUrl(info.downloadUri().toString());
        close(false);
    }

    @Override
    protected ImageIcon getIcon() {
        return IconLoader.loadIcon("/graphics/icons/common/48x48/update.png");
    }

    @Override
    protected String getMessage(final UpdateInfo info) {
        return ActivationText.printf(ActivationText.pendingMinorUpdateTopText$,
                      BuildInfo.getMarketingName() + " " + BuildInfo.getVersionString(),
                      BuildInfo.getWebsiteUrl(),
                      BuildInfo.getCompanyName());
    }

}
