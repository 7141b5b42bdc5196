package bratenia.ccma.field.range;

import bratenia.ccma.ui.popup.TextPopupMenu;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.Format;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A JFormattedTextField that selects its text on focus, tracks whether it has been edited, replaces line breaks with
 * spaces, and notifies <code>EditListener</code>s of edits and of value changes after permanent focus changes.
 *
 * To use it, provide a Format or Formatter.
 */
public abstract class EnhancedTextField extends JFormattedTextField {

    /**
     * Computed once per class load from the platform control colour, so a look-and-feel change
     * made afterwards is not reflected.
     */
    private static final Color DISABLED_BACKGROUND;
    static {

        // background for non-editable fields: the system control colour blended with white
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The colour is painted into a 1x1 ARGB image and read back so that a SystemColor resolves
        // to a concrete RGB value before blending.
        Graphics g = image.getGraphics();
        g.setColor(SystemColor.control);
        g.fillRect(0, 0, 1, 1);
        DISABLED_BACKGROUND = ImageUtils.blendColors(new Color(image.getRGB(0, 0)), Color.WHITE, 0.35);
    }

    /**
     * Reformats or commits the focused <code>EnhancedTextField</code> in the given <code>Container</code>, if any,
     * asynchronously on the Swing thread. If <code>revert</code> is <code>true</code>, then the field's text is
     * reformatted from its current value; otherwise, the edited value is committed or reverted.
     * <p>
     * If <code>container</code> is not <code>null</code> then the top-level ancestor of the focused
     * EnhancedTextField must be <code>container</code> for it to be handled. Focus is cleared afterwards.
     * 
     * @param container
     *            the top-level <code>Container</code> of the focused field, or null to apply to any focused
     *            EnhancedTextField
     * @param revert
     *            flag indicating whether to only reformat the value
     */
    public static void commitOrRevertFocusedField(final Container container, final boolean revert) {

        // Focus state is only read and changed on the graphics thread, so the lookup happens
        // inside the runnable rather than at call time.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                // The permanent focus owner is used so that a temporary focus holder such as an
                // open popup does not hide the edited field.
                Component focusedComponent = focusManager.getPermanentFocusOwner();
                if (focusedComponent instanceof EnhancedTextField) {
                    EnhancedTextField focusedField = (EnhancedTextField)focusedComponent;
                    // A null container matches any focused field; otherwise the field must sit
                    // directly under that top-level container.
                    boolean shouldCommit = container == null || focusedField.getTopLevelAncestor() == container;
                    if (shouldCommit) {
                        if (revert) {
                            focusedField.reformat();
                        }
                        else {
                            focusedField.commitOrRevert();
                        }
                        // Clear focus
                        focusManager.clearGlobalFocusOwner();
                    }
                }
            }
        });
    }

    // -----------------------------  Fields  ---------------------------------------------------//

    private final Set listeners = Sets.newHashSet();
    /**
     * True only while setText is replacing text with a non-empty string, so the removal half of
     * that replace is not reported as a user edit.
     */
    private boolean updatingText = false;
    private boolean edited = false;
    /**
     * Set around the superclass focus handling so that text changes made by the formatter during
     * focus events are not reported as edits.
     */
    private boolean inFocusEvent = false;

    private boolean selectOnFocus = true;
    /**
     * Starts true so the first permanent focus gain selects all the text; it is reset on every
     * permanent focus loss.
     */
    private boolean focusPending = true;

    /**
     * The popup menu used for the helper.
     */
    private TextPopupMenu helper = null;

    // -----------------------------  Methods  --------------------------------------------------//

    EnhancedTextField() {
        // Called by each constructor after the superclass constructor, so the document listener is
        // attached to the document created by createDefaultModel.
        init();
    }

    EnhancedTextField(Object value) {
        super(value);
        init();
    }

    EnhancedTextField(Format format) {
        super(format);
        init();
    }

    EnhancedTextField(JFormattedTextField.AbstractFormatter formatter) {
        super(formatter);
        init();
    }

    public final void addEditListener(EditListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }

    }

    public final void removeEditListener(EditListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public final void setSelectOnFocus(boolean selectOnFocus) {
        this.selectOnFocus = selectOnFocus;
    }

    public final boolean isSelectOnFocus() {
        return selectOnFocus;
    }

    public final void setEnterKeyTraversal(boolean on) {
        // The traversal key set returned by Swing is read-only, so a copy is changed and then
        // installed again.
        Set fsk = new HashSet(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));

        if (on) {
            fsk.add(AWTKeyStroke.getAWTKeyStroke("ENTER"));
        }
        else {
            fsk.remove(AWTKeyStroke.getAWTKeyStroke("ENTER"));
        }

        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, fsk);
    }

    /**
     * Setup to use an alternative <code>TextPopupMenu</code>.
     * 
     * @param helper
     *            Alternative <CODE>TextPopupMenu</CODE>.
     */
    public final void setHelper(TextPopupMenu helper) {
        if (this.helper != null) {
            // release() is called on the menu being replaced, not on the new one.
            this.helper.release();
        }
        this.helper = helper;
    }

    /**
     * Reformat the text from the field's value using the current fields formatters.
     */
    public final void reformat() {
        // Passing the current value back through setValue reformats the text only when the text
        // differs from what the formatter would produce.
        setValue(getValue());
    }

    /**
     * Sets the value of this <code>EnhancedTextField</code> to the current edited value, which may be committed or
     * reverted to the previous value.
     * <p>
     * If the current value has been edited and the formatter accepts the value, then the edited value will be committed
     * and reformatted as appropriate. Otherwise, the current value will be reformatted using the committed value.
     * 
     * @see #reformat()
     * @see AbstractFormatter#stringToValue(String)
     * @see #getText()
     * @see #setValue(Object)
     */
    public void commitOrRevert() {

        // Nothing happens unless a user edit was seen since the last value or formatter change, so
        // an untouched field is never re-parsed.
        if (edited) {
            try {
                commitEdit();
                // After a successful commit the text is reformatted from the new value, because
                // commitEdit alone leaves the typed text as it was.
                setValue(getValue());
            }
            catch (ParseException ex) {
                // rollback if we can't commit
                reformat();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() {

        super.updateUI();
        if(helper != null) {
            SwingUtilities.updateComponentTreeUI(helper);
        }
    }

    /**
     * Disable invalid edit beep.
     * 
     * {@inheritDoc}
     */
    @Override
    public void invalidEdit() {}

    /** {@inheritDoc} */
    @Override
    protected void setFormatter(JFormattedTextField.AbstractFormatter formatter) {
        // The edited flag is cleared after the superclass installs the new formatter, which may
        // reset the text.
        super.setFormatter(formatter);

        // reset edited state
        edited = false;
    }

    /**
     * {@inheritDoc}
     *
     * Quaqua-specific background for non-editable text fields.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);

        if (Platform.isQuaquaActive()) {
            if (editable) {
                setBackground(UIManager.getColor("TextArea.background"));
            }
            else {
                setBackground(DISABLED_BACKGROUND);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setFocusLostBehavior(int behavior) {
        if (behavior != JFormattedTextField.COMMIT_OR_REVERT) {
            // The commit and revert logic in this class depends on COMMIT_OR_REVERT; init sets it,
            // and any other behaviour is rejected.
            throw new UnsupportedOperationException("EnhancedTextFields must be used with "
                    + "JFormattedTextField.COMMIT_OR_REVERT");
        }
        super.setFocusLostBehavior(behavior);
    }

    /** {@inheritDoc} */
    @Override
    public int getFocusLostBehavior() {
        // A non-editable field reports PERSIST, so losing focus neither commits nor reverts its
        // value.
        if (this.isEditable()) {
            return super.getFocusLostBehavior();
        }
        return JFormattedTextField.PERSIST;
    }

    /**
     * Sets the text of this text component to the specified text.
     * <p/>
     * While non-empty text is being set, removals from the document are not reported to the edit listeners.
     * 
     * @param text
     *            the text to be displayed
     */
    @Override
    public void setText(String text) {

        // Empty or null text is not flagged, so clearing the field still reports its removal to
        // the edit listeners.
        updatingText = (text != null && !("").equals(text));
        super.setText(text);
        updatingText = false;
    }

    /**
     * Sets the value of the field to the newValue by first checking against the field's committed value (if one exists)
     * and the new value for differences before invoking the super method
     * 
     * {@inheritDoc}
     */
    @Override
    public void setValue(Object newValue) {

        // The superclass call is skipped only when both the value and its formatted text already
        // match, which avoids spurious property changes and caret resets.
        boolean valueEquals = GuiUtils.safeEquals(newValue, getValue());
        boolean textEquals = valueEquals;
        if (textEquals) {
            AbstractFormatter formatter = getFormatter();
            if (formatter != null) {
                textEquals = false;
                try {
                    String newText = formatter.valueToString(newValue);
                    if (GuiUtils.safeEquals(getText(), newText)) {
                        textEquals = true;
                    }
                }
                catch (ParseException e) {
                    // When the formatter cannot format the value, the text is treated as equal and
                    // the update is skipped.
                    textEquals = true;
                }
            }
        }

        if (!valueEquals || !textEquals) {

            // Records whether the superclass is about to install a formatter factory for the first
            // time.
            boolean formatter = (getFormatterFactory() == null);
            super.setValue(newValue);

            if (edited) { // reset edited state
                edited = false;
            }

            AbstractFormatterFactory ff = getFormatterFactory();
            if (formatter && ff != null) {
                // turn off overwrite mode if default formatter now which turns on overwrite mode
                AbstractFormatter f = ff.getFormatter(this);
                // Only an exact DefaultFormatter is switched out of overwrite mode; subclasses
                // keep their own setting.
                if (f != null && f.getClass().equals(DefaultFormatter.class)) {
                    ((DefaultFormatter) f).setOverwriteMode(false);
                }
            }
        }

    }

    /**
     * An override to this method is required if the field accepts a <code>FocusEvent</code> causing a
     * permanent focus loss. This is how the EnhancedTextField determines whether to reformat or not.
     * 
     * @param opposite
     *            the other the focus is moving too, my be null
     * 
     * @return return true to allow and re-format the text in the <code>processFocusEvent()</code> method
     */
    protected boolean isFocusChangeAllowed(Component opposite) {
        // The default never allows a focus change; subclasses return true to reformat before the
        // superclass handles the permanent loss.
        assert (opposite == null || opposite != null); // prevent unused warning
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected Document createDefaultModel() {
        return new SingleLineDocument();
    }

    /**
     * Overridden to track state during a focus event.
     * 
     * @see #processFocusEvent(FocusEvent)
     */
    @Override
    protected void processFocusEvent(FocusEvent event) {

        if (event.getID() == FocusEvent.FOCUS_LOST) {

            if (!event.isTemporary()) {
                // Re-arms select-all for the next permanent focus gain.
                focusPending = true;
                if (isFocusChangeAllowed(event.getOppositeComponent())) {
                    reformat();
                }
            }

            inFocusEvent = true;
            super.processFocusEvent(event);
            inFocusEvent = false;
            if (!event.isTemporary()) {
                // Value listeners are told only after the superclass has committed or reverted on
                // a permanent focus loss.
                notifyValueListeners();
            }
        }
        else if (event.getID() == FocusEvent.FOCUS_GAINED) {

            inFocusEvent = true;
            super.processFocusEvent(event);
            inFocusEvent = false;

            // select the text once after a permanent focus gain
            if (!event.isTemporary()) {
                if (focusPending) {
                    if (selectOnFocus) {
                        selectAll();
                    }
                    focusPending = false;
                }
            }

        }
        else { // everything else
            super.processFocusEvent(event);
            if (!event.isTemporary()) {
                notifyValueListeners();
            }
        }
    }

    /**
     * Overriden to make sure the field gets the focus on a right mouse click
     */
    @Override
    protected void processMouseEvent(MouseEvent event) {
        if (event.isPopupTrigger()) {
            // A popup trigger on an unfocused field requests focus first, so the text popup acts
            // on this field.
            if (!isFocusOwner() && isFocusable() && isEnabled()) {
                requestFocusInWindow();
            }
        }
        super.processMouseEvent(event);
    }

    // --------------------------------  Private Methods  ------------------------------------//

    private void init() {

        installDocumentListener();
        setSelectOnFocus(true);
        // Must precede anything that depends on the focus-lost behaviour; the override rejects
        // every other mode.
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        setEnterKeyTraversal(true);

        // Ten columns is the preferred width unless callers change it.
        setColumns(10);

        // smaller margins under the Metal look and feel
        if ("javax.swing.plaf.metal.MetalLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName())) {
            setMargin(new Insets(1, 2, 1, 2));
        }

        // Turn off the Quaqua text popup; this field installs its own TextPopupMenu.
        putClientProperty("Quaqua.TextComponent.showPopup", Boolean.FALSE);
        // setHelper is used so that setup of the previous menu is also applied to the new one.
        setHelper(new TextPopupMenu(this));
    }

    private void installDocumentListener() {

        DocumentListener docListener = new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (!updatingText) {
                    notifyChange(e);
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChange(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // no-op
            }

            private void notifyChange(DocumentEvent de) {

                // Changes made during focus processing come from the formatter, not the user, and
                // neither set the edited flag nor notify listeners.
                if (!inFocusEvent) { // only transmit user events
                    // Only insert and remove events reach here, since changedUpdate does nothing,
                    // so the type is never null when the event is built.
                    TextChangeEvent.EventType type = null;
                    if (de.getType() == DocumentEvent.EventType.INSERT) {
                        type = TextChangeEvent.EventType.INSERT;
                    }
                    else if (de.getType() == DocumentEvent.EventType.REMOVE) {
                        type = TextChangeEvent.EventType.REMOVE;
                    }

                    edited = true;
                    TextChangeEvent event = new TextChangeEvent(EnhancedTextField.this, type, de.getOffset(),
                            de.getLength());
                    notifyEditListeners(event);
                }

            }
        };

        Document doc = getDocument();
        // The listener is bound to the document present at construction; a document set later
        // through setDocument would not carry it.
        doc.addDocumentListener(docListener);
    }

    /**
     * Dispatches an event to each listener that is listening for a change to the <code>Document</code> that is edited
     * by this <code>EnhancedTextField</code>. The event contains information about the nature of the change to the
     * underlying <code>Document</code>
     * 
     * @param change
     *            - the details of how the <code>Document</code> has been changed.
     */
    protected void notifyEditListeners(TextChangeEvent change) {

        assert change != null;

        // Listeners are held in a HashSet, so the order of notification is not defined and a
        // listener added twice is called once.
        for (Iterator iter2 = listeners.iterator(); iter2.hasNext();) {
            EditListener listener = (EditListener) iter2.next();
            listener.onEdit(change);
        }
    }

    /**
     * Dispatches an event to each listener that is listening for a change in the value of this
     * <code>EnhancedTextField</code>
     */
    protected void notifyValueListeners() {

        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            EditListener listener = (EditListener) iter.next();
            listener.onValueChanged(this);
        }
    }

    // --------------------------------  Inner Classes  -------------------------------------------//

    private static class SingleLineDocument extends PlainDocument {

        /**
         * Create an instance.
         */
        public SingleLineDocument() {
        }

        /** {@inheritDoc} */
        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            super.insertString(offset, stripNewlines(str), a);
        }

        /** {@inheritDoc} */
        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            super.replace(offset, length, stripNewlines(text), attrs);
        }

        /**
         * Replace new lines in the string with spaces.
         * 
         * @param input
         *            Input string to handle.
         * @return Handled input.
         */
        private String stripNewlines(String input) {
            if (input == null) {
                return input;
            }
            // Each CR or LF becomes one space, so a pasted "a\r\nb" becomes "a  b" with the same
            // length.
            return input.replaceAll("[\n\r]", " ");
        }
    }
}
