/*
 * Pairs a button with its ButtonType for ButtonDialog's lookups and layout. The constructor
 * rejects a null button or type with IllegalArgumentException, so neither getter returns null.
 */
package bratenia.ccma.buttondialog;

import javax.swing.AbstractButton;

class ButtonEntry {

    private final AbstractButton button;

    private final ButtonType type;

    ButtonEntry(
        final AbstractButton buttonIn,
        final ButtonType typeIn) {
        if ((buttonIn == null) ||
            (typeIn == null)) {
            throw new IllegalArgumentException(
                "null params received!");
        }

        this.button = buttonIn;
        this.type = typeIn;
    }

    AbstractButton getButton() {
        return button;
    }

    ButtonType getType() {
        return type;
    }
}
