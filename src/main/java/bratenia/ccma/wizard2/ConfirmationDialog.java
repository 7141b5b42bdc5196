/*
 * Shows an OK/Cancel message, with an optional checkbox, and returns an object recording whether
 * the user cancelled and how the checkbox was left. show builds the panel, passes it to
 * LoggedOptionPane.option and reads the returned button index. isChecked reads the checkbox itself
 * after that.
 */
package bratenia.ccma.wizard2;

import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.libman.Messages;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ConfirmationDialog {

  /**
   * Null when no checkbox text is given. isChecked then reports false.
   */
  private final JCheckBox checkBox;

  private boolean cancelled = false;

  private ConfirmationDialog(final String checkBoxText) {
    if (checkBoxText != null) {
      // An empty string is rejected, while null means no checkbox at all.
      Preconditions.checkArgument(!checkBoxText.isEmpty());
      checkBox = new JCheckBox(checkBoxText);
    } else {
      checkBox = null;
    }
  }

  public static ConfirmationDialog show(final Component parent, final String text, final String title) {
    // Short form with no checkbox, so isChecked on its result is always false.
    return show(parent, text, null, title, false, false);
  }

  public static ConfirmationDialog show( final Component parent
                                       , final String text
                                       , final String checkBoxText
                                       , final String title
                                       , final boolean defaultSelection
                                       , final boolean disableCheckBox) {

    // A blank text or title throws IllegalArgumentException before any component is built.
    Preconditions.checkArgument(!Strings.isBlank(text));
    Preconditions.checkArgument(!Strings.isBlank(title));

    final ConfirmationDialog dialog = new ConfirmationDialog(checkBoxText);
    final boolean hasCheckBox = checkBoxText != null;
    final String[] buttonTexts = { Messages.removalDialogOKButtonText$
                                 , Messages.removalDialogCancelButtonText$
                                 };

    final String message = Strings.fromHtml(text) + Strings.fromHtml(hasCheckBox ? "\n" + checkBoxText : "");
    // toString gives a plain-text form of the message and checkbox state, for example the message
    // followed by "(SELECTED)" when the box is ticked.
    final JPanel dialogPanel = new JPanel(new GridBagLayout()) {

      @Override
      public String toString() {
        final String selectionText = (hasCheckBox
                                     ? (dialog.checkBox.isSelected() ? " (SELECTED)" : " (UNSELECTED)")
                                     : "");
        return message + selectionText;
      }
    };

    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    // Text that already starts with <html> after trimming, in any case, is used as is; any other
    // text goes through Strings.toHtml.
    final String headerText = text.trim().toLowerCase().startsWith("<html>")
                            ? text
                            : Strings.toHtml(text);
    dialogPanel.add(new JLabel(headerText), constraints);

    if (hasCheckBox) {
      constraints.insets = new Insets(20, 0, 0, 0);
      dialog.checkBox.setSelected(true);
      dialogPanel.add(dialog.checkBox, constraints);
      dialog.checkBox.setSelected(defaultSelection);
      // The box ends up showing defaultSelection. With disableCheckBox set, it is shown but locked
      // at that value.
      dialog.checkBox.setEnabled(!disableCheckBox);
    }

    final int option = LoggedOptionPane.option( parent,
                                                dialogPanel,
                                                title,
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.INFORMATION_MESSAGE,
                                                null,
                                                buttonTexts,
                                                buttonTexts[1]);
    // index 1 is the cancel button; closing the dialog counts the same
    dialog.cancelled = (option == 1) || (option == JOptionPane.CLOSED_OPTION);
    return dialog;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  public boolean isChecked() {
    // Without a checkbox, this reports false.
    return checkBox == null ? false : checkBox.isSelected();
  }
}
