/*
 * Lays out a start field, a connector label and an end field in one row and makes the pair behave
 * like one component. Subclasses supply the two ValidatedTextFields and must call initialize()
 * once both exist; it places them with layoutComponents and then wires listeners in init, and
 * paint throws if it was never called. Child edit, focus and mouse events are re-sent with this
 * panel as their source to listener sets this class keeps itself. Focus listeners are split into
 * those told when focus enters or leaves the pair as a whole and those told when it moves from one
 * field to the other. Subclasses set updating while rewriting the fields so those rewrites are not
 * passed on as edits.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.Strings;

import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class RangeField extends JPanel {
	public static final String connectorText = CommonMessages.rangeFieldToConnectorText$;
	public static final String andConnectorText = CommonMessages.rangeFieldAndConnectorText$;
	
	/**
	 * Each field sits in its own panel so setSidesSwapped can exchange their positions without
	 * rebuilding the grid.
	 */
	private final Container leftPanel = new JPanel(new BorderLayout());
	private final Container rightPanel = new JPanel(new BorderLayout());
	private final JLabel connectorLabel = new JLabel(connectorText);
	
	protected boolean updating = false;
	/**
	 * Hash sets, so a listener added twice is stored once and notification order is not defined.
	 */
	private final Set<EditListener> valueListeners = Sets.newHashSet();
	private final Set<FocusListener> focusListeners = Sets.newHashSet();
	private final Set<FocusListener> internalFocusListeners = Sets.newHashSet();
	private final Set<MouseListener> mouseListeners = Sets.newHashSet();
	
	private void init() {
		NoOpEditListener listener = new NoOpEditListener() {
			@Override
			public void onEdit(final TextChangeEvent event) {
				if (!updating) {// don't listen to our own work!
					// The event is re-issued with this panel as its source and -1 for both
					// position arguments, since offsets inside one child field do not carry over
					// to the pair.
					notifyEditListeners(new TextChangeEvent(RangeField.this, event.getType(), -1, -1));
				}
			}
		};
		
		getStartField().addEditListener(listener);
		getEndField().addEditListener(listener);
		
		final FocusListener focusListener = new FocusListener() {
			@Override
			public void focusGained(final FocusEvent event) {
				// Temporary focus changes are ignored; a gain from outside the pair goes to
				// whole-field listeners and a move between the two fields goes to internal
				// listeners.
				if (!event.isTemporary()) {
					if (isFocusOutside(event)) fireFocusGained();
					else fireInternalFocusGained();
				}
			}
			
			@Override
			public void focusLost(final FocusEvent event) {
				if (!event.isTemporary() && isFocusOutside(event)) fireFocusLost(event);
			}
			
			private boolean isFocusOutside(final FocusEvent e) {
				// A null opposite component, as when focus goes to another window, also counts as
				// outside.
				return e.getOppositeComponent() != getStartField() && e.getOppositeComponent() != getEndField();
			}
		};
		
		getStartField().addFocusListener(focusListener);
		getEndField().addFocusListener(focusListener);
		
		// redirect all of our focus to the start field
		super.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent event) {
				if (event.getComponent() == RangeField.this) getStartField().requestFocusInWindow();
			}
		});
		
		// redirect mouselistener events from our text fields through us
		final MouseListener mouseListener = new MouseListener() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				for (MouseListener l : mouseListeners) l.mouseReleased(convertMouseEvent(e));
			}
			
			@Override
			public void mousePressed(final MouseEvent e) {
				for (MouseListener l : mouseListeners) l.mousePressed(convertMouseEvent(e));
			}
			
			@Override
			public void mouseExited(final MouseEvent e) {
				for (MouseListener l : mouseListeners) l.mouseExited(convertMouseEvent(e));
			}
			
			@Override
			public void mouseEntered(final MouseEvent e) {
				for (MouseListener l : mouseListeners) l.mouseEntered(convertMouseEvent(e));
			}
			
			@Override
			public void mouseClicked(final MouseEvent e) {
				for (MouseListener l : mouseListeners) l.mouseClicked(convertMouseEvent(e));
			}
			
			private MouseEvent convertMouseEvent(final MouseEvent e) {
				// Coordinates are converted from the child that received the event into this
				// panel's space, so forwarded events read as if the panel had been hit at that
				// point.
				Point point = SwingUtilities.convertPoint((Component) e.getSource(), e.getX(), e.getY(), RangeField.this);
				return new MouseEvent(RangeField.this, e.getID(), e.getWhen(),
						e.getModifiersEx(), point.x, point.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}
		};
		
		getStartField().addMouseListener(mouseListener);
		getEndField().addMouseListener(mouseListener);
		// The connector label forwards too, so listeners see clicks anywhere in the row.
		connectorLabel.addMouseListener(mouseListener);
	}
	
	public void setConnectorText(final String newConnectorText) {
		// Null and blank texts are rejected so the label between the two fields is never empty.
		if ((newConnectorText == null) || Strings.isBlank(newConnectorText)) throw new IllegalArgumentException("cannot use null or empty connector string");
		
		this.connectorLabel.setText(newConnectorText);
	}
	
	public void setFieldColumns(final int columns) {
		getStartField().setColumns(columns);
		getEndField().setColumns(columns);
	}
	
	public void setSidesSwapped(final boolean swap) {
		// Both panels are emptied first because a component can have only one parent; swapping
		// moves the end field to the left side.
		leftPanel.removeAll();
		rightPanel.removeAll();
		
		if (swap) {
			leftPanel.add(getEndField());
			rightPanel.add(getStartField());
		} else {
			leftPanel.add(getStartField());
			rightPanel.add(getEndField());
		}
	}
	
	public final void addEditListener(final EditListener listener) {
		if (listener != null) valueListeners.add(listener);
	}
	
	public final void removeEditListener(final EditListener listener) {
		if (listener != null) valueListeners.remove(listener);
	}
	
	/**
	 * These listeners are notified when the focus enters or leaves this RangeField as a whole.
	 */
	@Override
	public synchronized final void addFocusListener(final FocusListener listener) {
		if (listener != null) focusListeners.add(listener);
	}
	
	/*
	 * These listeners are notified when the focus moves from one of the two fields to the other
	 */
	public synchronized final void addInternalFocusListener(final FocusListener listener) {
		if (listener != null) internalFocusListeners.add(listener);
	}
	
	@Override
	public synchronized final void removeFocusListener(final FocusListener listener) {
		// Removal checks both sets, since a listener may have been added as either kind.
		if (listener != null) {
			focusListeners.remove(listener);
			internalFocusListeners.remove(listener);
		}
	}
	
	@Override
	public synchronized final void addMouseListener(final MouseListener listener) {
		// Stored for forwarded child events and also registered normally, so presses on the panel
		// itself reach the listener directly.
		if (listener != null) mouseListeners.add(listener);
		
		super.addMouseListener(listener);
	}
	
	@Override
	public synchronized final void removeMouseListener(final MouseListener listener) {
		if (listener != null) mouseListeners.remove(listener);
		
		super.removeMouseListener(listener);
	}
	
	@Override
	public boolean isValid() {
		return super.isValid();
	}
	
	@Override
	public boolean hasFocus() {
		return isFocusOwner();
	}
	
	@Override
	public boolean isFocusOwner() {
		// True when the panel or either of its fields holds focus; hasFocus answers the same way.
		boolean result = super.hasFocus();
		if (!result) result = getStartField().hasFocus();
		if (!result) result = getEndField().hasFocus();
		return result;
	}
	
	@Override
	public void paint(final Graphics g) {
		// An empty panel means layoutComponents has not run, which happens when a subclass never
		// called initialize().
		if (getComponentCount() == 0) throw new IllegalStateException("Did you forget to call initialize() for this RangeField?");
		
		super.paint(g);
	}
	
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		getStartField().setEnabled(enabled);
		getEndField().setEnabled(enabled);
	}
	
	public final boolean hasValidStatus() {
		return getStatus().isValid();
	}
	
	public abstract Validity getStatus();

	abstract ValidatedTextField getStartField();
	
	abstract ValidatedTextField getEndField();

	/**
	 * Layout must come before init, and both call getStartField and getEndField, so a subclass
	 * must assign its fields before calling this.
	 */
	protected final void initialize() {
		layoutComponents();
		init();
	}
	
	protected void layoutComponents() {
		leftPanel.add(getStartField());
		rightPanel.add(getEndField());
		
		setLayout(new GridBagLayout());
		
		final GridBagConstraints c1 = new GridBagConstraints();
		c1.insets = new Insets(0, 0, 0, 0);
		c1.gridx = 0;
		c1.gridy = 0;
		c1.fill = GridBagConstraints.BOTH;
		// The two fields share extra width equally, while the connector keeps its preferred size
		// with a 4-pixel gap on each side.
		c1.weightx = 0.5D;
		c1.weighty = 1D;
		add(leftPanel, c1);
		
		final GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0D;
		c2.insets = new Insets(0, 4, 0, 4);
		add(connectorLabel, c2);
		c2.insets = new Insets(0, 0, 0, 0);
		
		final GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 2;
		c3.gridy = 0;
		c3.fill = GridBagConstraints.BOTH;
		c3.weightx = 0.5D;
		add(rightPanel, c3);
	}
	
	/**
	 * This method is invoked when the user moves the focus away from either the startField
	 * or the endField
	 * @param  newFocusOwner  The component to which the focus will be transferred
	 * @see  RangeField#fireFocusLost(FocusEvent)
	 */
	protected boolean isFocusChangeAllowed(final Component newFocusOwner) {
		assert (newFocusOwner == null) || (newFocusOwner != null);
		return false;
	}
	
	private void notifyEditListeners(final TextChangeEvent text) {
		assert text != null;
		for (EditListener listener : valueListeners) listener.onEdit(text);
	}
	
	protected void fireValueChanged(Object newValue) {
		assert newValue != null;
		for (EditListener listener : valueListeners) listener.onValueChanged(newValue);
	}
	
	private void fireFocusLost(final FocusEvent e) {
		if (!e.isTemporary()) {
			Object origin = e.getSource();
			if ((origin == getStartField()) || (origin == getEndField())) {
				// The event source is always one of the two ValidatedTextFields here, which makes
				// the cast hold.
				if (isFocusChangeAllowed(e.getOppositeComponent())) ((ValidatedTextField) origin).commitOrRevert();
			}
		}
		
		// Listeners receive a new event sourced from this panel that keeps the temporary flag and
		// the component gaining focus.
		for (FocusListener listener : focusListeners) listener.focusLost(new FocusEvent(this, FocusEvent.FOCUS_LOST, e.isTemporary(), e.getOppositeComponent()));
	}
	
	private void fireFocusGained() {
		for (FocusListener listener : focusListeners) listener.focusGained(new FocusEvent(this, FocusEvent.FOCUS_GAINED));
	}
	
	private void fireInternalFocusGained() {
		for (FocusListener listener : internalFocusListeners) listener.focusGained(new FocusEvent(this, FocusEvent.FOCUS_GAINED));
	}
	
}
