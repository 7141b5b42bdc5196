/*
 * Provides a single-date text field whose value is a Long of milliseconds, committed through
 * ValidatedTextField and rendered and parsed by DateFormatter. A CalendarPopup built around one
 * JXMonthView is set as the right-hand popup menu and also opens on the Down key. Picking a day
 * commits it through setDate, and the "value" property listener plus syncMonthView keep the
 * calendar selection matching the field after every change. Dates entered either way go through
 * DateUtils.startOfDay, and null is refused unless setNullAllowed(true) was called first.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.swing.ActionButton;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.a.b.i.a.e.validation.SimpleStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.DateUtils;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;

import org.jdesktop.swingx.JXMonthView;

public class DateField extends ValidatedTextField {
    /**
     * Key code of the Down arrow, compared against each key press to open the calendar popup.
     */
    private static final int openKeyCode = KeyStroke.getKeyStroke("DOWN").getKeyCode();
    private final static ImageIcon calendarIcon = IconLoader.loadIcon("/graphics/icons/common/16x16/calendar.png");

    /**
     * One month view is shared by the field and its popup; onAfterPopulate re-adds it each time
     * the popup is built, and syncMonthView keeps its selection equal to the field's date.
     */
    private final JXMonthView monthView = new JXMonthView();
    private final JPopupMenu popup;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
	/**
	 * Actions registered with addAction, kept in insertion order so their buttons appear in the
	 * order they were added.
	 */
	private final List<Action> actions = Lists.newLinkedList();
	/**
	 * Starts false, so the constructors' setDate calls must pass a non-null date or
	 * setCommittedValue throws IllegalStateException.
	 */
	private boolean nullAllowed = false;

    public DateField() {
        this(System.currentTimeMillis());
    }

    public DateField(long date) {
        super(date);

        // The formatter is installed before setDate so the initial value is rendered with the
        // "MMMM d, yyyy" pattern.
        setFormatterFactory(new DefaultFormatterFactory(new DateFormatter()));
        setDate(date);
        setColumns(13);
        UiHelper.updateToolTip(this, CommonMessages.dateFieldToolTip$);

        setRightIcon(calendarIcon);
        
        // Lets the user page to other months inside the popup instead of being fixed to the month
        // of the current value.
        monthView.setTraversable(true);
        popup = new CalendarPopup();
		setRightPopupMenu(popup);
        
        installListeners();
        syncMonthView();
    }

    private void installListeners() {
        addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent event) {
                // Consuming the event stops the text field from also handling Down once the popup
                // opens.
                if (event.getKeyCode() == openKeyCode) {
                    showRightPopupMenu();
                    event.consume();
                }
            }
        });
        
        // take the date the user picked in the calendar
        final ActionListener monthViewListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // With no selection the date is left alone, but the popup still closes and
                // syncMonthView puts the calendar back on the field's current date.
                if (!monthView.getSelection().isEmpty()) {
                    Date selection = monthView.getSelection().first();
                    setDate(selection.getTime());
                }
                
                popup.setVisible(false);
                syncMonthView();
            }
        };
        
        monthView.addActionListener(monthViewListener);
        // Fires whenever the committed value changes, including typed edits, so the calendar
        // matches text the user entered as well as dates picked in it.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                syncMonthView();
            }
        });
    }

    /**
     * A null date clears the selection; otherwise the selection becomes a one-day interval on that
     * date.
     */
    private void syncMonthView() {
        Long date = getDate();
        Date selection = null;
        
        if (date != null) {
            selection = new Date(date);
            monthView.setSelectionInterval(selection, selection);
        } else {
            monthView.clearSelection();
        }
    }

    public void setNullAllowed(final boolean nullAllowed) {
        // Switching nulls off while the field is empty fills in the current time, which
        // setCommittedValue moves to the start of the day, so the field never holds a forbidden
        // null.
        if (!nullAllowed && getDate() == null) setDate(System.currentTimeMillis());

		this.nullAllowed = nullAllowed;
    }

    public void setDate(Long newDate) {
        setCommittedValue(newDate);
        syncMonthView();
    }
    
    public void addAction(final Action action) {
        if (action == null) throw new IllegalArgumentException();
        
        actions.add(action);
    }

    public void hidePopup() {
        popup.setVisible(false);
    }

    /**
     * Sets the date displayed by the field and stored internally.
     */
    @Override
    public void setCommittedValue(final Object newValue) {
        if ((newValue != null) && !(newValue instanceof Long)) throw new IllegalArgumentException("value must be a Long!");
        if ((newValue == null) && !nullAllowed) throw new IllegalStateException("value may not " + "be null unless setNullAllowed(true) is set!");

        Object value = newValue;

        // Only Long values are normalized; null passes through, which the check above permits only
        // when nulls are allowed.
        if (value instanceof Long) value = DateUtils.startOfDay((Long) value);
        
		super.setCommittedValue(value);
    }
    
	/**
	 * Reads through super.getEditedValue because this class overrides getEditedValue to call
	 * getDate; calling the override here would recurse without end.
	 */
	public Long getDate() {
        return (Long) super.getEditedValue();
    }

    @Override
	public void setEditable(final boolean editable) {
        super.setEditable(editable);
        // The null check covers calls made before DateField's field initializers have run, for
        // example from a superclass constructor, when monthView is still unset.
        if (monthView != null) monthView.setEnabled(editable);
    }

    @Override
	public String getToolTipText(final MouseEvent event) {
        if (isOverRightHotspot(event)) return UiHelper.formatToolTip(this, CommonMessages.dateFieldCalToolTip$);
        return super.getToolTipText(event);
    }

	public SimpleStatus getDateStatus() {
        Object value = parseText();
        SimpleStatus result = SimpleStatus.INVALID;
        
        if (value != null) result = SimpleStatus.VALID;
		else {
            // NULL requires the text to be exactly empty; non-empty text for which parseText gives
            // null, or an empty field while nulls are refused, counts as INVALID.
            if (nullAllowed && ("".equals(getText()))) result = SimpleStatus.NULL;
            else result = SimpleStatus.INVALID;
        }
        
        return result;
    }

    @Override
	public String getStatusText(final boolean fullText) {
        String result = null;
        if (isStatusValid()) result = "";
        else result = CommonMessages.dateFieldInvalidStatusText$;
        return result;
    }

	@Override
	public Validity getValidity() {
		return getDateStatus();
	}
	
	@Override
	public Object getEditedValue() {
		return getDate();
	}

    private class DateFormatter extends JFormattedTextField.AbstractFormatter {
        @Override
        public String valueToString(final Object value) {
            // Any non-Long value, including null, renders as an empty string.
            if (value instanceof Long) {
                Date date = new Date((Long) value);
                return dateFormat.format(date);
            }
            return new String();
        }
        
        @Override
        public Object stringToValue(final String text) throws ParseException {
            Long result = null;
            String textParsed = text == null ? "" : text.trim();

            textParsed = textParsed.trim();
            // Empty or all-blank text becomes null when nulls are allowed, otherwise a
            // ParseException; text DateUtils cannot read also raises ParseException, and readable
            // text is moved to the start of its day.
            if (textParsed.length() == 0) {
				if (!nullAllowed) throw new ParseException("null date", 0);
            } else {
                Long longDate = DateUtils.parseDateToMillis(textParsed);
                
                if (longDate == null) throw new ParseException("bad date", 0);
				else result = DateUtils.startOfDay(longDate);
            }

            return result;
        }
    }
    
    private class CalendarPopup extends PopupMenuBase {
        private final GridBagConstraints constraints = new GridBagConstraints();
        private final JPanel actionPanel = new JPanel(new GridBagLayout());

        private CalendarPopup() {
            setLayout(new BorderLayout());
            // Gaps around each action button; the same constraints object is reused for every
            // button added in onAfterPopulate.
            constraints.insets = new Insets(5, 10, 5, 10); // top, left, bottom, right
            actionPanel.setBackground(monthView.getBackground());
            // The one-pixel top line in the separator colour divides the action buttons from the
            // calendar above them.
            actionPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
        }

        @Override
        protected void onAfterPopulate(final Component source, final Point position) {
            // Content is rebuilt on every populate: the action panel is emptied and refilled, and
            // it is removed entirely when there are no actions, so the popup then shows only the
            // calendar.
            add(monthView, BorderLayout.CENTER);
            actionPanel.removeAll();
            if (actions.isEmpty()) remove(actionPanel);
            else add(actionPanel, BorderLayout.SOUTH);

            for (Action action : actions) {
                ActionButton button = new ActionButton(action);
                actionPanel.add(button, constraints);
            }
        }
	}
}
