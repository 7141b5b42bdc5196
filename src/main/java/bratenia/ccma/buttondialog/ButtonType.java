/*
 * Four button roles, each with a default label. addButton uses that label when no text is given;
 * ButtonDialog closes on OK and CANCEL and only lays out the custom roles.
 */
package bratenia.ccma.buttondialog;

import bratenia.ccma.dialogs.CommonMessages;

public enum ButtonType {
    OK(CommonMessages.buttonDialogOKButtonText$),
    CANCEL(CommonMessages.buttonDialogCancelButtonText$),
    CUSTOM_LEFT(CommonMessages.buttonDialogCustomLeftButtonText$),
    CUSTOM_RIGHT(CommonMessages.buttonDialogCustomRightButtonText$);

    private final String text;

    private ButtonType(final String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }
}
