/*
 * A dialog with one text field for a compound author, attached to the customizer frame. The field
 * starts with the current compound's description, and an edit listener re-runs validateAuthor on
 * every change. Valid text enables OK and clears the header message; invalid text disables OK and
 * shows an error. On OK the text is stored in preferences and becomes the dialog's value, while
 * any other button sets the value to null. The listener is attached in the constructor and removed
 * in cleanup.
 */
package bratenia.ccma.b.dialog;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AuthorDialog extends ButtonDialog 
{
    /**
     * Supplies the parent frame and the navigator that holds the compound whose text seeds the
     * field.
     */
    private final CustomizerController compoundBuilder;
    private final StringField authorField = new StringField();
    /**
     * A single instance, so removeEditListener is given the same object that addEditListener
     * registered.
     */
    private final EditListener changeListener = new AuthorChangeListener();
    
    public AuthorDialog(CustomizerController builder)
    {
        super(true);
        
        // Rejected here because the builder is dereferenced immediately below.
        if (builder == null) throw new IllegalArgumentException();
        
        compoundBuilder = builder;
        
        initializeDialog2(compoundBuilder.getCustomizerFrame(), true);
        setTitle2(Messages.authorDialogTitleText$);
        
        SelectionController cn = compoundBuilder.getCompoundNavigator();
        Compound c = cn.getCompound();
        // The dialog needs a current compound; this check runs only when assertions are enabled.
        assert(c != null);
        
        authorField.setStringValue(c.getDescription());
        // Runs once for the seeded text, because the listener installed next was not registered
        // when setStringValue ran.
        validateAuthor();
        installListeners();
    }
    
    @Override
    protected void cleanup()
    {
        // The listener is detached before the base class cleans up.
        uninstallListeners();
        super.cleanup();
    }
    
    @Override
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        JLabel label = new JLabel(Messages.authorDialogLabelText$);
        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER makes each component end its row, so the label sits above the field, and
        // HORIZONTAL stretches both to the panel width.
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(label, c);
        panel.add(authorField, c);
        
        return panel;
    }
    
    @Override
    protected void handleButton(AbstractButton button)
    {
        // Only the OK button counts as acceptance; every other button takes the null-value branch.
        if (button == getOkButton())
        {
            String author = authorField.getStringValue();
            // The chosen author is written to preferences before it becomes the dialog's value.
            Prefs.setValue("customizer.compound.author", author);
            setValue(author);
        }
        else
        {
            setValue(null);
        }
        super.handleButton(button);
    }
    
    private final void installListeners()
    {
        // Removing first means repeated calls never register the listener twice.
        uninstallListeners();
        authorField.addEditListener(changeListener);
    }
    
    private final void uninstallListeners()
    {
        authorField.removeEditListener(changeListener);
    }
    
    // enables the OK button only for an acceptable author
    private final void validateAuthor()
    {
        String author = authorField.getStringValue();
        boolean valid = isValidAuthor(author);
        if (valid)
        {
            getOkButton().setEnabled(true);
            getHeaderLabel().clear();
        }
        else
        {
            getOkButton().setEnabled(false);
            getHeaderLabel().setMessage(Messages.authorDialogBadAuthorText$, StatusLabel.Severity.ERR);
        }
    }
    
    /**
     * Public and static so the same rule can be applied outside the dialog. A null author throws
     * IllegalArgumentException. When activation allows authoring, every string passes, including
     * an empty one; otherwise a name passes only if UiHelper does not report it as reserved.
     */
    public final static boolean isValidAuthor(String author)
    {
        if (author == null) throw new IllegalArgumentException();
        boolean result;
        
        if (Activation.getInstance().isCmxAuthoringAllowed()) 
        {
            result = true;
        }
        else 
        {   
            result = !UiHelper.isReservedAuthor(author);
        }
        
        return result;
    }
    
    /**
     * Overrides only onEdit; the other callbacks come unchanged from NoOpEditListener.
     */
    private final class AuthorChangeListener extends NoOpEditListener
    {
        @Override
        public void onEdit(TextChangeEvent event)
        {
            validateAuthor();
        }
    }
}
