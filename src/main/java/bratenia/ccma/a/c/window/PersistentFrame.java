package bratenia.ccma.a.c.window;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.ImageUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JFrame;

/**
 * A frame that supports persistent (pref-stored) bounds
 */
public class PersistentFrame extends JFrame {
	
	// -----------------------------------------------------
	// static fields
	// -----------------------------------------------------
		
	/** default initial size of the frame*/
	public static final Dimension DEFAULT_SIZE = new Dimension(1156, 700);
	
	// ------------------------------------------------------
	// fields
	// ------------------------------------------------------
	
	/** initial size of the dialog (stored as provided by subclass; bounds are adjusted if necessary*/
	private Dimension initialSize = DEFAULT_SIZE;
	

	/** 
	 * pref to save / restore bounds from (may be null): when non-null, the frame-specific bounds
	 *  are coupled directly to the pref
	 */
	private String boundsPref = null;
	
	/** whether the dialog is packed (if so, the position is centered but the size is determined by the contents) */
	private boolean packed = false;

	
	/** pref listener -- refreshes the dialog's location prefs on app prefs save */
	private PrefListener prefsListener = null;
	
	private WindowStateListener stateListener = null;
	private ComponentListener moveResizeListener = null;
	
	// --------------------------------------------------------------
	// constructor / dispose
	// --------------------------------------------------------------
	
	/**
	 * Creates a new dialog
	 */
	public PersistentFrame() {
		// Listeners are attached at construction, so the in-memory bounds pref follows moves,
		// resizes and state changes from the first showing until dispose detaches them.
		this.attachListeners();
	}
	
	/**
	 * @see javax.swing.JFrame#dispose()
	 */
	@Override
	public void dispose() {
		// detach listeners first 
		this.detachListeners();

		// save the on-screen bounds to the in-memory prefs before disposing the frame
		this.loadBounds();
		
		// dispose the frame
		super.dispose();
	}
	
	/**
	 * Attach listeners
	 */
	private void attachListeners() {
		// detach first
		this.detachListeners();
		
		// attach all listeners in turn
		this.prefsListener = new PrefListener() {
			@Override
			public void prefChanged(String pref) {
				// Fires just before the prefs are written out, so the stored bounds match the
				// on-screen frame at save time.
				loadBounds();
			}			
		};
		Prefs.addListener(this.prefsListener, "prefs.about.to.save");
		
		this.stateListener = new WindowStateListener() {
			public void windowStateChanged(java.awt.event.WindowEvent e) {
				// Only a showing frame has meaningful bounds; loadBounds checks this too, so this
				// guard only skips the call early.
				if ((e.getID() == WindowEvent.WINDOW_STATE_CHANGED) && PersistentFrame.this.isShowing()) {
					loadBounds();
				}
			};
		};
		this.addWindowStateListener(this.stateListener);

		// Moves and resizes are saved later on the EDT rather than inline, so the bounds are read
		// after the event has settled.
		this.moveResizeListener = new BoundsTracker(this);
		this.addComponentListener(this.moveResizeListener);
	}
	
	
	/**
	 * Detach listeners (removing them will prevent leaks)
	 */
	private void detachListeners() {
		// just remove all listeners (they're perhaps null, and that's OK)
		Prefs.removeListener(this.prefsListener);
		// Removing a null listener is a no-op in AWT, which is why this works on the first call
		// from attachListeners.
		this.removeWindowStateListener(this.stateListener);
		this.removeComponentListener(this.moveResizeListener);	
	}
	
	
	// -------------------------------------------------------------------------
	// bounds / property overrides
	// -------------------------------------------------------------------------

	/**
	 * @see java.awt.Window#setVisible(boolean)
	 */
	@Override
	public void setVisible(final boolean visible) {
		// do on EDT
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			public void run() {
				// compute whether it is about to be shown
				final boolean about_to_show = visible && !isVisible();

				// if about to be shown, load location and size prefs now
				if (about_to_show) {
					// Bounds are applied before the frame becomes visible, so it never appears
					// briefly at its default place or size.
					prepareShow();
				}

				// set visible
				PersistentFrame.super.setVisible(visible);

				// if just shown and the saved bounds say maximized, check the frame really is maximized
				if (about_to_show && computeBounds(boundsPref, initialSize).maximized) {
					// if it isn't maximized, apply the bounds once more
					if (getExtendedState() != Frame.MAXIMIZED_BOTH) {
						// The window system may drop MAXIMIZED_BOTH when the frame is first made
						// visible; applying the bounds again restores it.
						applyBounds();
					}
				}
			}
		});
	}
	
	
	
	/**
	 * Sets the pref to save / restore bounds from; pref must pass {@link Prefs#isValidPref(String)}.
	 * A blank pref leaves the current pref unchanged.
	 * @param boundsPref
	 */
	protected void setBoundsKey(String boundsPref) {
		// A blank pref is ignored rather than clearing the current one, so a subclass cannot unset
		// persistence this way.
		if (Strings.isBlank(boundsPref)) {
			// blank pref: keep the current one
		} else if (Prefs.isKnown(boundsPref)) {
			this.boundsPref = boundsPref;
		} else {
			throw new IllegalArgumentException("invalid pref!");
		}
	}
	
	/**
	 * Sets the default size to use; this is used when no usable bounds are saved in the pref,
	 *   and as the size set before maximizing a frame (see {@link #prepareShow})
	 * @param defaultSize
	 * @throw {@link IllegalArgumentException} if the provided default size is null or not well-formed
	 */
	protected void setInitialSize(Dimension defaultSize) {
		// check parameter: must be non-null, positive
		if (defaultSize == null || (defaultSize.getHeight() <= 0) || (defaultSize.getWidth() <= 0)) {
			// Zero or negative sizes are rejected because this size is used directly by setSize
			// and to center the frame on the screen.
			throw new IllegalArgumentException();
		}
		this.initialSize = defaultSize;
	}
		
	/**
	 * Sets this dialog to be packed (location is centered, but size is computed by the contents) 
	 * @param packed
	 */
	protected void setPacked(boolean packed) {
		this.packed = packed;
	}
	
	/**
	 * If the frame is displayed, saves its bounds (including whether it is maximized) to the current {@link #boundsPref}
	 */
	protected void loadBounds() {
		if (this.isShowing()) {
			// Only the fully maximized state counts; a frame maximized in just one direction is
			// saved as not maximized.
			final boolean maximized = (this.getExtendedState() == Frame.MAXIMIZED_BOTH);
			
			// save bounds only if a pref has been set
			if (this.boundsPref != null) {
				// The frame's current bounds are saved along with the maximized flag; when
				// maximized these are the maximized bounds, not the size it returns to.
				SavedBounds bounds = new SavedBounds(this.getBounds(), maximized); 
				Prefs.setValue(this.boundsPref, bounds.toPrefString());
			}
		}
	}
	
	/**
	 * Prepares the dialog to be shown by adjusting its size and location from preferences.
	 * @see #applyBounds()
	 */
	protected void prepareShow() {
		// Subclasses may override this to do more before showing, but the bounds still have to be
		// applied here.
		this.applyBounds();
	}
	
	
	/**
	 * Adjusts the size and position of a dialog when it is displayed, via the {@link #boundsPref}
	 *   (if one is specified). Maintains maximized-ness if available.
	 */
	private final void applyBounds() {
		if (!Strings.isBlank(this.boundsPref)) {
			// initialSize starts at DEFAULT_SIZE and setInitialSize rejects null, so it is never
			// null here.
			assert this.initialSize != null;
			
			// compute the bounds; these can be reasonably assumed to be safe
			final SavedBounds bounds = PersistentFrame.computeBounds(this.boundsPref, this.initialSize);
			assert bounds != null;
			
			// if packed, compute size by packing, then set location to absolute (see below), unless there is no pref
			if (this.packed) {
				// do this so the dialog will be created physically if it hasn't been yet
				this.pack();
				
				// if default pref, position frame in center, just as though it had no location
				// otherwise, set the location to the appropriate location
				if (Prefs.isDefault(this.boundsPref)) {
					// A pref still at its default value gets no position of its own; the packed
					// frame is centered like a frame with no saved bounds.
					this.setLocationRelativeTo(null); // forces absolute positioning
				} else {
					this.setLocation(new Point(bounds.getBounds().getLocation())); // forces absolute position
				}
			} else {
				if (bounds.isMaximized()) {
					// set position and size first
					this.setSize(this.initialSize);
					this.setLocation(bounds.getBounds().getLocation());
					
					// set extended state last in case maximization was lost on set-size
					this.setExtendedState(Frame.MAXIMIZED_BOTH);
				} else {
					// for non-packed, non-maximized dialogs, just set the bounds
					this.setBounds(bounds.getBounds());
				}
			}
		} else {
			// no bounds pref: if packed, just pack; otherwise, set to preferred size
			if (this.packed) {
				this.pack();
			} else {
				// Without a pref, any saved size is ignored and the frame always opens centered at
				// initialSize.
				this.setSize(this.initialSize);
			}
			
			// center on screen
			this.setLocationRelativeTo(null);
		}
	}
	
	
	/**
	 * Computes what the defined bounds should be
	 * @param boundsPref - {may be null}
	 * @param defaultSize - {may be null; {@link #DEFAULT_SIZE} is used then}
	 * @return bounds corresponding to {boundsPref}
	 * @see #boundsFor(String, Dimension)
	 */
	private static final SavedBounds computeBounds(String boundsPref, Dimension defaultSize) {
		// if the provided default size is null, set it to the system default
		if (defaultSize == null) {
			defaultSize = PersistentFrame.DEFAULT_SIZE;
		}
		
		// extract saved bounds, or null if none is there
		SavedBounds bounds = null;
		if (boundsPref != null) {
			String boundsText = Prefs.getString(boundsPref);
			// Malformed text gives null, which is then replaced below by default bounds centered
			// on the screen.
			bounds = SavedBounds.fromPrefString(boundsText);
		}

		// derive location and maximized state from bounds, or from defaults if needed
		Rectangle boundsRect = (bounds == null) ? null : bounds.getBounds();
		boolean maximized = (bounds == null) ? false : bounds.isMaximized();
				
		// force bounds to be created; these are the minimum accepted bounds
		if ((boundsRect == null) || boundsRect.isEmpty()) {
			// center the default size on the screen containing a small seed rectangle
			Rectangle seed = new Rectangle(100, 100);
			// The seed rectangle at (0,0), 100x100, picks the screen that holds the origin as the
			// one to center on.
			Rectangle screen = ImageUtils.containingScreen(seed);
			double xLoc = screen.getX();
			if (screen.getWidth() > defaultSize.getWidth()) {
				// Example: on a 1920-wide screen with the default width 1156, the left edge goes
				// to screen x + 382.
				xLoc += (screen.getWidth() - defaultSize.getWidth()) / 2.0d;
			}
			
			double yLoc = screen.getY();
			if (screen.getHeight() > defaultSize.getHeight()) {
				yLoc += (screen.getHeight() - defaultSize.getHeight()) / 2.0d;
			}
			
			// size the dialog out
			boundsRect = new Rectangle((int) xLoc, (int) yLoc, (int) defaultSize.getWidth(), (int) defaultSize.getHeight());
		}
		
		// fit it to screen
		boundsRect = PersistentFrame.fitToScreen(boundsRect);
		
		// confirm correctness of relatively tricky fitToScreen method
		assert boundsRect != null;
		
		// return the new clean saved bounds
		return new SavedBounds(boundsRect, maximized);
	}
	
	
	/**
	 * Fits a requested set of bounds to a screen
	 * @param source
	 * @return rectangle containing mostly-identical values to {source} but all points contained in the area covered by a screen
	 */
	private static final Rectangle fitToScreen(Rectangle source) {
		if (source == null) {
			throw new IllegalArgumentException();
		}
		
		// get the rectangle of the largest screen
		Rectangle largest = ImageUtils.largestScreen();
		
		// cap the size at the size of that screen
		int requestedWidth = Math.min(largest.width, source.width);
		// Example: a saved 3000x2000 window on a 1920x1080 largest screen is capped to 1920x1080
		// before it is placed.
		int requestedHeight = Math.min(largest.height, source.height);

		// define a new rectangle from the source, but with sizes capped
		Rectangle capped = new Rectangle(source.x, source.y, requestedWidth, requestedHeight);

		// clamp to the bounds of the largest screen
		Rectangle clamped = PersistentFrame.clampToArea(capped, largest);
		
		// now, compute the screen that contains the most of the proposed dialog size
		Rectangle contain = ImageUtils.containingScreen(capped);
		
		// re-clamp against the containing screen only if the window fits into it
		if ((contain.width < requestedWidth) || (contain.height < requestedHeight)) {
			// NOOP
		} else {
			// A second clamp moves the window fully onto the screen that holds most of it, but
			// only if it fits there; otherwise it stays clamped to the largest screen.
			clamped = PersistentFrame.clampToArea(capped, contain);
		}
		
		// return the clamped rectangle
		return clamped;
	}
	
	
	/**
	 * Returns a new rectangle containing the same width and height as {@code query}, but contained inside {@code container}
	 * @param query
	 * @param container
	 * @return {@code query} clamped against {@code container}
	 */
	private static final Rectangle clampToArea(Rectangle query, Rectangle container) {
		if ((query == null) || (container == null)) {
			throw new IllegalArgumentException();
		}
		
		// get location and size
		int locationX = query.x;
		// The left edge takes priority: if the query is wider than the container it is aligned to
		// the left edge and runs past the right edge.
		if (query.x < container.x) { 
			locationX = container.x;
		} else if ((query.x + query.width) > (container.x + container.width)) {								
			// Example: a 500-wide window at x=1700 in a container spanning 0 to 1920 moves to
			// x=1420.
			locationX = (container.x + container.width) - query.width;
		}
		
		int locationY = query.y;
		if (query.y < container.y) {
			locationY = container.y;
		} else if ((query.y + query.height) > (container.y + container.height)) {
			locationY = (container.y + container.height) - query.height;
		}
		
		// return new rectangle
		return new Rectangle(locationX, locationY, query.width, query.height);
	}
	
	
	/**
	 * Computes the in-screen-bounds location, maximized-ness, and size of the dialog: that is, the exact same 
	 *   values that would be applied to this dialog if it were shown with the provided pref
	 * @param pref
	 * @param defaultSize
	 * @return location, maximized-ness, and size of the dialog
	 */
	public static final Rectangle boundsFor(String pref, Dimension defaultSize) {
		SavedBounds bounds = PersistentFrame.computeBounds(pref, defaultSize);
		Rectangle result;
		// A maximized frame fills the screen it is on, so that screen's bounds are reported
		// instead of the saved rectangle.
		if (bounds.isMaximized()) {
			// if maximized, return the bounds of the screen that contains the window
			result = ImageUtils.containingScreen(bounds.getBounds());
		} else {
			// by default, return the bounds
			result = bounds.getBounds();
		}
		return result;
	}
	
	
	// ----------------------------------------------------------------------------------------------------------
	// inner class SavedBounds
	// ----------------------------------------------------------------------------------------------------------
	
	/**
	 * Bundles the location {@code (x, y)} and size {@code (width, height)} of a window with
	 * 	whether the window is maximized.
	 */
	static final class SavedBounds {

		// ------------------------------------------------------
		// fields
		// ------------------------------------------------------
		
		/** the saved maximized state */
		private final boolean maximized;
		
		/** saved bounds of the window */
		private final Rectangle bounds;
		
		// ------------------------------------------------------
		// constructor
		// ------------------------------------------------------
		
		/**
		 * Creates a new saved bounds object containing the provided location and maximized-ness
		 * @param bounds
		 */
		public SavedBounds(Rectangle bounds, boolean maximized) {
			if (bounds == null) {
				throw new IllegalArgumentException();
			}
			this.maximized = maximized;
			// The rectangle is copied on the way in and in the getter, so callers cannot change
			// the saved bounds afterwards.
			this.bounds = new Rectangle(bounds);
		}
		
		// ------------------------------------------------------
		// queries
		// ------------------------------------------------------
		
		/**
		 * Returns a copy of the bounds
		 * @return bounds
		 */
		public Rectangle getBounds() {
			return new Rectangle(this.bounds);
		}
		
		/**
		 * Returns whether the window this object captures is maximized
		 * @return maximized
		 */
		public boolean isMaximized() {
			return this.maximized;
		}
		
		/**
		 * Reverses a call to {@link #fromPrefString(String)}: generates a string that encodes this saved bounds object
		 *   to a pref in such a way that it can be recovered by a call to {@link #fromPrefString(String)}
		 * @return a pref string that encodes this object
		 */
		public String toPrefString() {
			// Example: bounds (10,20,800,600), maximized, encode as "10,20,800,600,max", which
			// fromPrefString parses back to the same values.
			return "" + (int) this.bounds.getX() + "," + (int) this.bounds.getY() + "," + (int) this.bounds.getWidth() + "," + (int) this.bounds.getHeight() + (this.maximized ? ",max" : "");
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "[" + SavedBounds.class.getSimpleName() + ": " + this.bounds + " : maximized=" + this.maximized + "]";
		}

		// -----------------------------------------------------------------
		// equals / hashcode
		// -----------------------------------------------------------------
		
		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof SavedBounds) {
				SavedBounds that = (SavedBounds) obj;
				result = that.bounds.equals(this.bounds) && (that.maximized == this.maximized);
			}
			return result;
		}
		
		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Factors 1 and 7 keep the maximized and unmaximized versions of the same bounds from
			// having equal hashes in most cases.
			return this.bounds.hashCode() * (this.maximized ? 1 : 7);
		}
		
		// -----------------------------------------------------
		// static factory methods
		// -----------------------------------------------------
		
		/**
		 * Input text should be of the form { x, y, width, height } or { x, y, width, height, "max" }
		 * @param input - text describing the bounds and maximized state; must not be null
		 * @return the parsed bounds, or null if the input is malformed
		 */
		public static SavedBounds fromPrefString(String input) {
			if (input == null) {
				throw new IllegalArgumentException();
			}
						
			// temporary values
			Rectangle bounds = null;
			boolean maximized = false;

			// attempt to parse the input
			final String tokens[] = input.split(",");
			if ((tokens.length == 4) || (tokens.length == 5)) {
				try {
					// Values are parsed as doubles and truncated, so "10.9" is read as 10; tokens
					// are not trimmed, so spaces around numbers cause a NumberFormatException and
					// a null result.
					int x = (int) Double.parseDouble(tokens[0]);
					int y = (int) Double.parseDouble(tokens[1]);
					int width = (int) Double.parseDouble(tokens[2]);
					int height = (int) Double.parseDouble(tokens[3]);
					bounds = new Rectangle(x, y, width, height);
					
					// if provided, parse extended state (a.k.a. maximized-ness)
					if (tokens.length == 5) {
						// Any fifth token other than "max" makes the whole string invalid, not
						// just unmaximized.
						if ("max".equals(tokens[4].trim())) {
							maximized = true;
						} else {
							// invalid input, reset bounds to invalid
							bounds = null;
						}
						
					}
				} catch (NumberFormatException e) {
					// input error: no bounds
					bounds = null;
				}
			}
			
			// return bounds that were loaded, or null if not
			return (bounds == null) ? null : new SavedBounds(bounds, maximized);
		}
	}
}
