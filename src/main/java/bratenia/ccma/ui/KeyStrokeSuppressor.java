package bratenia.ccma.ui;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Mechanism for supressing keystrokes that would normally go to subscribed components. This prevents duplicate events
 * from reaching the standard component while another key handler takes care of them.
 * 
 */public final class KeyStrokeSuppressor {

	// Supressed KeyStrokes are added as keys to this map. The values are milliseconds after which they expire and are
	// no longer supressed. This prevents mistakes from creating phantom supressed keys that would block legitimate
	// keystrokes. There is no automatic cleanup (e.g. on adding a stroke); an expired stroke is only dropped from the
	// map when a matching keystroke is dispatched after its expiry.

	private static KeyEventDispatcher dispatcher;
	/**
	 * Keys are KeyStrokes and values are Long expiry times; it is only touched on the graphics
	 * thread, where all changes are posted.
	 */
	private static final Map suppressedKeyStrokes = Maps.newHashMap();

	/*
	 * The static initializer installs a dispatcher on the keyboard focus manager, which sees all keystrokes before
	 * they are distributed to the other listeners in the system.
	 */
	static {
		// The dispatcher is installed on the graphics thread because it reads the map there
		// unlocked.
		GraphicsThreads.invokeLater(new Runnable() {

			@Override
			public void run() {

				KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

				// Install our dispatcher! Should only happen once.
				if (dispatcher == null) {
					// The null check keeps a second run from adding a duplicate dispatcher.
					dispatcher = new SuppressingDispatcher();
					manager.addKeyEventDispatcher(dispatcher);
				}

			}
		});

	}

	/**
	 * Adds the specified keystroke to suppression list for three seconds.
	 * 
	 * @param keyStroke to add to list, or null for a no-op
	 */
	public static void suppressKeyStroke(KeyStroke keyStroke) {

		// Posted later, so a keystroke already queued may not yet be suppressed when this returns.
		GraphicsThreads.invokeLater(new Runnable() {

			@Override
			public void run() {

				if (keyStroke != null) {
					// The suppression expires after three seconds.
					long expiry = System.currentTimeMillis() + 3000;
					// Suppressing the same stroke again only resets its expiry to three seconds
					// from now.
					suppressedKeyStrokes.put(keyStroke, expiry);
				}

			}
		});

	}

	/**
	 * Removes the specified keystroke from the suppression list.
	 * 
	 * @param keyStroke to remove, or null for a no-op
	 */
	public static void unsuppressKeyStroke(KeyStroke keyStroke) {

		GraphicsThreads.invokeLater(new Runnable() {

			@Override
			public void run() {
				// All map access stays on the graphics thread.
				GraphicsThreads.checkGraphicsThread(true);

				if (keyStroke != null) {
					suppressedKeyStrokes.remove(keyStroke);
				}

			}
		});

	}

	// A keyboard event dispatcher that swallows the suppressed keystrokes. Only one is installed.
	private static class SuppressingDispatcher implements KeyEventDispatcher {

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {

			boolean handled = false;

			// Keyboard events are not suppressed unless they are on the black list (suppressedKeyStrokes)
			KeyStroke key = KeyStroke.getKeyStrokeForEvent(event);
			// Matching uses the stroke built from the event, so a pressed and a released stroke
			// count as different keys.
			Long expiryForStroke = (Long) suppressedKeyStrokes.get(key);
			boolean suppress = expiryForStroke != null;

			if (suppress) {

				// if key events are coming in after their time, the suppression was never removed
				if ((expiryForStroke.longValue() < System.currentTimeMillis())) {
					// Phantom keystrokes are cleared up here, so normal key handling is restored.
					suppressedKeyStrokes.remove(key);
					// An expired entry lets this event through and is removed, so later events
					// pass without the warning.
					handled = false; /* Let the event through */
					Log.log("WARNING: supressed keystroke expired (probably bad)");
				}

				else {
					// Kill the event here.
					handled = true;
				}

			}

			// Returning true stops the event; false lets other dispatchers and the focused
			// component see it.
			return handled;
		}

	};

}
