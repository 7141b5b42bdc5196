/*
 * Text field that turns typed text into a Filter of a chosen FilterType and tells
 * FilterChangeListeners whenever the resulting filter changes. Edits, setText and type changes all
 * go through applyFilter, which builds the filter, stores type and filter, fires listeners on a
 * change and writes the text back; the updatingText flag and setText's equality check stop that
 * write-back from re-entering the edit path. When the text doesn't suit the current type,
 * findFilterType picks another listed type. A left icon opens FilterTypeMenu when there are
 * several types, Escape or a blank field losing focus resets to the default type, and an empty
 * unfocused field paints placeholder text.
 */
package bratenia.ccma.a.b.i.quickfilter;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.Platform;
import bratenia.util.Strings;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * The <code>QuickFilterField</code> is an extension of the <code>StringField</code> which provides a default
 * <code>FilterType</code> menu as well as quick-access clear button.
 * 
 */
public abstract class QuickFilterField extends StringField {

    /**
     * Background shown while a filter is active; a different shade on Mac.
     */
    public static final Color activeBackground = Platform.isMac() ? new Color(0x00e2edff) : new Color(0x00ecf7ff);
    /**
     * Taken from a fresh StringField so the field can return to the stock background once the
     * filter is cleared.
     */
    private static final Color defaultBackground = (new StringField()).getBackground();
    private static final int columns = Platform.isMac() ? 15 : 20;
    private static final ImageIcon filterIcon = IconLoader.load("/graphics/icons/common/16x16/quickfilter.png");
    private static final ImageIcon overlayIcon = IconLoader.load("/graphics/icons/common/16x16/quickfilter.chooser.overlay.png");
    /**
     * The filter icon with the chooser overlay drawn over it, both 16x16, used when a type menu
     * exists.
     */
    private static final ImageIcon combinedIcon = new ImageIcon(IconLoader.combine(16, 16, new Image[] {
        filterIcon.getImage(), overlayIcon.getImage()
    }));
    private static final ImageIcon clearIcon = IconLoader.load("/graphics/icons/common/16x16/clear.png");
    
    private final Set changeListeners = Sets.newHashSet();
    private final int rightMargin;
    private FilterTypeMenu filterTypeMenu;
    private FilterType filterType = null;
    private Filter filter = null;
    /**
     * True while setText runs, so the edit listener doesn't re-derive the filter from text that
     * setText or applyFilter is writing itself.
     */
    private boolean updatingText = false;
    /**
     * Lets updateAppearance restore the right margin only on the change from no filter to a
     * filter, not on every update.
     */
    private boolean resetMargin = true;
    private Color placeholderColor;
    private EditListener documentListener;
    private FocusListener focusListener;
    private ActionListener actionListener;
    
    public QuickFilterField() {
        // Every type listed by getFilterTypes is needed from here on; an empty list
        // makes getDefaultFilterType throw.
        super(new String());

        setColumns(columns);
        setMinimumSize(getPreferredSize());

        rightMargin = getMargin().right;
        placeholderColor = ImageUtils.withOpacity(getForeground(), 0.4f);
        // getFilterTypes runs here before any subclass constructor body, so it must not rely on
        // subclass instance fields; with a single type there is no menu and the plain filter icon
        // is used.
        filterTypeMenu = getFilterTypes().size() > 1 ? new FilterTypeMenu(this) : null;
        
        putClientProperty("Quaqua.TextField.style", "search");
        
        // The menu must exist before initComponents and initListeners, which both check for it.
        initComponents();
        initListeners();

        // filterType is still null, so the safeEquals check in setFilterType lets the default type
        // be applied.
        setFilterType(getDefaultFilterType());
        
        // Remove the shift+control+A binding from the whole input map chain...
        if (OperatingSystem.isMac()) {
            InputMap inputMap = getInputMap(WHEN_FOCUSED);
            KeyStroke keyStroke = GuiUtils.getKeyStroke("shift control pressed A");
            
            // The binding can sit in any parent map, so each map in the chain loses it until
            // getParent returns null.
            do {
                inputMap.remove(keyStroke);

                inputMap = inputMap.getParent();
            } while (inputMap != null);
        }
    }
    
    /**
     * Unhooks the listeners and actions added by initListeners and releases the menu when the
     * field is discarded.
     */
    public void dispose() {
        removeListeners();
        if (this.filterTypeMenu != null) {
            this.filterTypeMenu.release();
        }
    }

    public Filter getFilter() {
        return filter;
    }
    
    /**
     * <p>
     * Will clear and transfer the focus only if the respective parameter is <code>true</code>; otherwise, the state of
     * the field will remain unaltered.
     * <p>
     * 
     * @param clearField whether the field should be cleared
     * @param transferFocus whether focus should be transferred to land the next appropriate focusable
     */
    public void clearAndTransferFocus(boolean clearField, boolean transferFocus) {
        if (clearField) {
            // Blank text gives a null filter, so listeners are told only if a filter was active.
            applyFilter(getDefaultFilterType(), "");
            
            commitOrRevert();
        }
        
        // Focus moves on only when this field holds it, so a call made while focus is elsewhere
        // leaves focus alone.
        if (transferFocus && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == this) {
            transferFocus();
        }
    }

    public void setFilterType(FilterType filterType) {
        // Only types listed by getFilterTypes are accepted; anything else, or null,
        // throws.
        if (filterType == null || !getFilterTypes().contains(filterType)) {
            throw new IllegalArgumentException("received null/illegal type");
        }
        
        if (!GuiUtils.safeEquals(this.filterType, filterType)) {
            this.filterType= filterType;
            
            String filterText = getText().trim();
            // When the new type can't build a filter from the current text, the text is replaced
            // by the type's label for this field; the base label is empty, which clears the
            // filter.
            if (filterType.createFilter(this, filterText) == null) {
                applyFilter(filterType, filterType.getLabel(this));
            }
            else {
                applyFilter(filterType, filterText);
            }
        }
    }

    /**
     * Overridden to attempt to identify the appropriate FilterType based on the text of the field.
     * 
     */
    @Override
    public void setText(String text) {
        // Set before super.setText so the edit listener skips re-deriving the filter; this method
        // does that itself below.
        this.updatingText = true;
        
        // Same text does nothing, which also ends the nested call when applyFilter writes back
        // text already in place.
        if (!GuiUtils.safeEquals(getStringValue(), text)) {
            super.setText(text);

            FilterType filterType = findFilterType(this.filterType, text);
            
            applyFilter(filterType, text);

            updateAppearance();
        }

        this.updatingText = false;
    }
    
    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        this.placeholderColor = ImageUtils.withOpacity(color, 0.4f);
    }
    
    private void applyFilter(FilterType filterType, String filterText) {
        if (filterType == null || filterText == null) {
            throw new IllegalArgumentException("received null param");
        }
        
        // Create the new Filter object if the text isn't null/empty...
        Filter newFilter = null;
        // Blank text gives no filter; other text is trimmed and must yield one from the given
        // type, so callers pick a compatible type first, through findFilterType or the label path
        // in setFilterType.
        if (!Strings.isBlank(filterText)) {
            newFilter = filterType.createFilter(this, filterText.trim());
            if (newFilter == null) {
                throw new IllegalArgumentException("incompatible type and filter");
            }
        }
        
        // Save the filter type...
        this.filterType = filterType;

        // Set the current filter object and notify listeners only if it has actually changed...
        if (!GuiUtils.safeEquals(this.filter, newFilter)) {
            // Filter.equals compares only lowercased text, so changing only the type or the case,
            // e.g. "Foo" to "foo", fires nothing.
            this.filter = newFilter;

            fireChanged();
        }

        // Finally, update our text...
        setText(filterText);
    }

    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        
        // focusPainted is true when this field is not the permanent focus owner; the placeholder
        // shows only then and with empty text.
        boolean focusPainted = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() != this;
        if (focusPainted && getText().isEmpty()) {
            // Works on a copy so the font and color set here don't change the graphics passed in.
            Graphics2D g2d = (Graphics2D) graphics.create();
            
            Font font = getFont();
            g2d.setFont(font);
            g2d.setColor(placeholderColor);
            
            FontMetrics fm = getFontMetrics(font);
            Rectangle bounds = getVisibleRect();
            
            int x = getInsets().left + 2;
            // Centres the text vertically: with height 24, font height 16 and ascent 12 the
            // baseline is (24-16)/2+12 = 16.
            int y = (bounds.height - fm.getHeight()) / 2 + fm.getAscent();
            
            g2d.drawString(installDocumentListener(), x, y);
        }
    }

    public final void addChangeListener(FilterChangeListener listener) {
        if (listener != null) {
            this.changeListeners.add(listener);
        }
    }

    public final void removeChangeListener(FilterChangeListener listener) {
        if (listener != null) {
            this.changeListeners.remove(listener);
        }
    }

    protected abstract List getFilterTypes();
    
    /**
     * The first listed type is the default used on construction and by every clear.
     */
    protected FilterType getDefaultFilterType() {
        List<FilterType> filterTypes = getFilterTypes();
        
        return (filterTypes.get(0));
    }

    protected final FilterType getFilterType() {
        return filterType;
    }
    
    /**
     * Returns the placeholder text painted in an empty, unfocused field; subclasses can override
     * it.
     */
    protected String installDocumentListener() {
        return CommonMessages.quickFilterFieldTitleText$;
    }
    
    /**
     * Tries three steps: for non-empty text the initial type doesn't match, the first listed type
     * whose matchesText accepts it; failing that, if the initial type can't build a filter from
     * the text, the first listed type that can; otherwise the initial type, so the result is never
     * null while initialFilterType isn't.
     */
    private FilterType findFilterType(FilterType initialFilterType, String text) {
        String filterText = text.trim();
        FilterType filterType = null;
        
        // See if our initial FilterType knows how to match the text...
        if (!filterText.isEmpty() && !initialFilterType.matchesText(filterText)) {
            // Hmmm, it doesn't match the text...let's see if any of the other FilterTypes
            // know how to handle it...
            for (Iterator iterator = getFilterTypes().iterator(); iterator.hasNext();) {
                FilterType candidateType = (FilterType) iterator.next();
                
                if (candidateType.matchesText(filterText)) {
                    filterType = candidateType;
                    
                    break;
                }
            }
        }

        // Also runs for empty text, where createFilter receives "".
        if (filterType == null && initialFilterType.createFilter(this, filterText) == null) {
            for (Iterator iterator = getFilterTypes().iterator(); iterator.hasNext();) {
                FilterType candidateType = (FilterType) iterator.next();
                
                if (candidateType.createFilter(this, filterText) != null) {
                    filterType = candidateType;
                    
                    break;
                }
            }
        }
        
        // If we've still got nothing, just default to the initial FilterType...
        if (filterType == null) {
            filterType = initialFilterType;
        }
        
        return (filterType);
    }
    
    private void initListeners() {
        // So we can re-apply the filter and update the appearance when the text is edited...
        this.documentListener = new NoOpEditListener() {
            @Override
            public void onEdit(TextChangeEvent event) {
                // Edits made by setText or applyFilter skip this; user edits re-derive type and
                // filter from the raw value.
                if (!updatingText) {
                    String filterString = getStringValue();
                    FilterType filterType = findFilterType(QuickFilterField.this.filterType, filterString);

                    applyFilter(filterType, filterString);
                }
                
                updateAppearance();
            }
        };
        addEditListener(documentListener);

        // So we can repaint() when gaining/losing focus in order to show/hide the field title...
        this.focusListener = new FocusListener() {
            @Override
            public void focusLost(FocusEvent event) {
                // Temporary losses are ignored; on a permanent loss a blank field is reset to the
                // default type without moving focus, since focus is already leaving.
                if (!event.isTemporary()) {
                    if (Strings.isBlank(getText())) {
                        clearAndTransferFocus(true, false);
                    }
                    
                    // The placeholder depends on focus, so a repaint shows or hides it.
                    repaint();
                }
            }

            @Override
            public void focusGained(FocusEvent event) {
                repaint();
            }
        };
        addFocusListener(focusListener);
        
        // Clears the field or switches the filter type, depending on the event's source...
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Object source = event.getSource();
                
                // Shared by the right-icon listener and FilterTypeMenu: a source of this field
                // clears and moves focus, a FilterType source switches to that type.
                if (source == QuickFilterField.this) {
                    clearAndTransferFocus(true, true);
                }
                else if (source instanceof FilterType) {
                    FilterType filterType = (FilterType) source;

                    setFilterType(filterType);
                }
            }
        };
        addRightActionListener(actionListener);
        
        if (filterTypeMenu != null) {
            filterTypeMenu.addActionListener(actionListener);
        }

        // Escape clears; up and down, keypad keys included, only move focus.
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "clearField");
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "downArrow");
        inputMap.put(KeyStroke.getKeyStroke("KP_DOWN"), "downArrow");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "upArrow");
        inputMap.put(KeyStroke.getKeyStroke("KP_UP"), "upArrow");       

        ActionMap actionMap = getActionMap();
        actionMap.put("clearField", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                clearAndTransferFocus(true, true);
            }
        });
        actionMap.put("downArrow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // NOTE: We don't need to clear the field when uparrow/downarrow is hit with the focus in 'me'...
                //       just transfer focus!
                clearAndTransferFocus(false, true);
            }
        });
        actionMap.put("upArrow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                clearAndTransferFocus(false, true);
            }
        });
    }
    
    /**
     * Mirrors initListeners; the input map bindings stay but find no action once the action map
     * entries are gone.
     */
    private void removeListeners() {
        removeEditListener(documentListener);
        removeFocusListener(focusListener);
        removeRightActionListener(actionListener);
        
        if (filterTypeMenu != null) {
            filterTypeMenu.removeActionListener(actionListener);
        }
        
        ActionMap actionMap = getActionMap();
        actionMap.remove("clearField");
        actionMap.remove("downArrow");
        actionMap.remove("upArrow");
    }

    private void fireChanged() {
        // Listeners are held in a set, so each is called once per change, in no defined order.
        for (Iterator iterator = this.changeListeners.iterator(); iterator.hasNext();) {
            FilterChangeListener listener = (FilterChangeListener) iterator.next();

            listener.onChange();
        }
    }

    private void initComponents() {
        // The combined icon and popup appear only when a menu exists, i.e. with more than one
        // type.
        setLeftIcon(filterTypeMenu == null ? filterIcon : combinedIcon);
        setRightIcon(clearIcon);
        if (filterTypeMenu != null) {
            setLeftPopupMenu(filterTypeMenu);
        }
        updateAppearance();
    }

    private void updateAppearance() {
        // With a filter, restores the construction-time right margin once per activation and shows
        // the clear icon and active background; without one, hides the clear icon, reapplies the
        // current margin and goes back to the default background.
        if (null != getFilter()) {
            if (resetMargin) {
                Insets margin = this.getMargin();
                setMargin(new Insets(margin.top, margin.left, margin.bottom, rightMargin));
            }
            
            setRightIcon(clearIcon);
            
            resetMargin = false;
            
            setBackground(activeBackground);
        }
        else {
            Insets margin = this.getMargin();
            setRightIcon((ImageIcon) null);
            setMargin(margin);
            
            resetMargin = true;
            
            setBackground(defaultBackground);
        }
    }
}
