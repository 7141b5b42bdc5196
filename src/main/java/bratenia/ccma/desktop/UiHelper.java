package bratenia.ccma.desktop;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Helper class for UI-related platform operations.
 */
public final class UiHelper
{
    /**
     * Resolves the given path as a resource relative to {@link GuiUtils}, or else as a file on the
     * local filesystem. If the URL cannot be resolved, this function returns null.
     */
    public static URL resolveUrl(String url)
    {
        URL result = null;
        // A null url returns null without any lookup.
        if (url != null)
        {
            // first try as package resource
            result = GuiUtils.class.getResource(url);
            if (result == null)
            {
                try
                {
                    Path path = Paths.get(url);
                    if (Files.exists(path))
                    {
                        result = path.toUri().toURL();
                    }
                }
                catch (Throwable ex)
                {
                    // unresolvable path
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * @see #isPrimaryModifierOnly(int)
     */
    public static boolean isPrimaryModifierOnly(InputEvent event)
    {
        return isPrimaryModifierOnly(event.getModifiersEx());
    }

    /**
     * Return true if ONLY the platform's primary modifier key(s) are down. E.g:
     * <ul>
     * <li>Win / Linux: Ctrl</li>
     * <li>OSX: Command</li>
     * </ul>
     */
    public static boolean isPrimaryModifierOnly(int modifiers)
    {
        int copy = modifiers;
        boolean result;
        // On Mac, Ctrl is not checked, so Command+Ctrl still counts as primary-only. On other
        // platforms, Meta must be up.
        if (OperatingSystem.isMac())
        {
            result = hasMeta(copy) && !hasShift(copy) && !hasAlt(copy) && !hasAltGraph(copy);
        }
        else
        {
            result = hasCtrl(copy) && !hasShift(copy) && !hasAlt(copy) &&
                !hasAltGraph(copy) && !hasMeta(copy);
        }
        return result;
    }

    /**
     * @see #isShiftOnly(int)
     */
    public static boolean isShiftOnly(InputEvent event)
    {
        return isShiftOnly(event.getModifiersEx());
    }

    /**
     * Return true if ONLY the shift key(s) are down.
     */
    public static boolean isShiftOnly(int modifiers)
    {
        int copy = modifiers;
        return hasShift(copy) && !hasCtrl(copy) && !hasAlt(copy) && !hasAltGraph(copy) &&
            !hasMeta(copy);
    }

    /**
     * @see #isShiftPrimary(int)
     */
    public static boolean isShiftPrimary(InputEvent event)
    {
        return isShiftPrimary(event.getModifiersEx());
    }

    /**
     * Return true if the shift key(s) are down along with the platform's primary modifier key(s) E.g:
     * <ul>
     * <li>Win / Linux: Ctrl</li>
     * <li>OSX: Command</li>
     * </ul>
     */
    public static boolean isShiftPrimary(int modifiers)
    {
        int copy = modifiers;
        boolean result;
        // This follows the same platform split as isPrimaryModifierOnly: on Mac, Ctrl is ignored,
        // while elsewhere Meta must be up.
        if (OperatingSystem.isMac())
        {
            result = hasShift(copy) && !hasAlt(copy) && !hasAltGraph(copy) && hasMeta(copy);
        }
        else
        {
            result = hasShift(copy) && hasCtrl(copy) && !hasAlt(copy) && !hasAltGraph(copy) &&
                !hasMeta(copy);
        }
        return result;
    }

    /**
     * Return true if none of the modifier keys were down for an event.
     */
    public static boolean hasNoModifiers(MouseEvent event)
    {
        int modifiersEx = event.getModifiersEx();
        return (!hasShift(modifiersEx) &&
                !hasCtrl(modifiersEx) &&
                !hasAlt(modifiersEx) &&
                !hasAltGraph(modifiersEx) &&
                !hasMeta(modifiersEx));
    }

    /**
     * Return true if this event represents a primary button click. Defined as a left-mouse click, with
     * no Ctrl key on OSX.
     */
    public static boolean isPrimaryButtonClick(MouseEvent event)
    {
        // On Mac, a left click with Ctrl held is excluded, so it is not treated as a primary
        // click.
        if (OperatingSystem.isMac())
        {
            return SwingUtilities.isLeftMouseButton(event) && !hasCtrl(event.getModifiersEx());
        }
        else
        {
            return SwingUtilities.isLeftMouseButton(event);
        }
    }

    /**
     * Return true for a middle button click.
     */
    public static boolean isMiddleButtonClick(MouseEvent event)
    {
        return SwingUtilities.isMiddleMouseButton(event);
    }

    /**
     * Returns true if the application is running in ‘debug mode’.
     */
    public static final boolean isDebugMode()
    {
        // Both conditions are required: a preference alone cannot turn on debug mode unless the
        // activation allows it.
        return (Activation.getInstance().isDebugAllowed() &&
                Prefs.getBoolean("platform.debug.mode"));
    }

    /**
     * Returns true if <code>author</code> is the built-in author name, which only authoring
     * licences may put on a compound. Case and surrounding blanks are ignored.
     */
    public static boolean isReservedAuthor(String author)
    {
        return author.trim().equalsIgnoreCase(CommonMessages.compoundDefaultBrateniaAuthorName$.trim());
    }

    /**
     * Tests <code>fullClassName</code> to see if it belongs to this program's own packages.
     */
    public static final boolean isOwnPackage(String fullClassName)
    {
        if (fullClassName != null)
        {
            // This is a case-insensitive substring match anywhere in the name, so it is not
            // limited to a package prefix.
            return Strings.containsIgnoreCase(fullClassName, "bratenia");
        }
        else
        {
            return false;
        }
    }

    /**
     * Prepares the given string to be used as a tool tip: blank strings become null, strings longer
     * than 80 characters are wrapped to fit the screen, and the result is converted to HTML.
     *
     * @return The prepared tool-tip text.
     */
    public static final String formatToolTip(JComponent client, String toolTip)
    {
        if (toolTip != null)
        {
            if (Strings.isBlank(toolTip))
            {
                toolTip = null;
            }
            else
            {
                // Wrapping starts only past 80 characters and wraps to 80 columns. Text of 80
                // characters or fewer is still turned into HTML, and blank text becomes null
                // rather than HTML.
                if (toolTip.length() > 80)
                {
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    // The tool tip is created from the client so the measured font matches the one
                    // the component will really show.
                    JToolTip sampleToolTip = client.createToolTip();
                    FontMetrics metrics = sampleToolTip.getFontMetrics(sampleToolTip.getFont());
                    // Rows are capped at half the screen height measured in tool-tip lines. For
                    // example, a 1080-pixel screen with 16-pixel lines gives 540 / 16 = 33 rows.
                    int maxRows = (int) ((screenSize.height * .5) / metrics.getHeight());
                    int maxCols = 80;
                    toolTip = Strings.wrapText(toolTip, maxCols, maxRows);
                }
                toolTip = Strings.toHtml(toolTip);
            }
        }
        return toolTip;
    }

    /**
     * Updates the tool-tip text for the given component if it has changed.
     *
     * @param client The component for which to update the tool-tip
     * @param toolTip The new tool-tip text; see <code>formatToolTip(JComponent String)</code> for more info.
     */
    public static final void updateToolTip(JComponent client, String toolTip)
    {
        // The text is formatted before the comparison, so it is checked against the HTML form that
        // was stored earlier.
        toolTip = formatToolTip(client, toolTip);

        // Only differing text goes through the input-map swap below; formatted text that is
        // already current leaves the component untouched, and null on both sides also counts as
        // equal.
        if (!GuiUtils.safeEquals(client.getToolTipText(), toolTip))
        {
            // Detach the focused input map while the tool-tip text is
            // changed, then restore it.
            InputMap inputMap = client.getInputMap(JComponent.WHEN_FOCUSED);
            // Removing the focused input map first and putting back the same instance afterwards
            // keeps the component's existing key bindings in place once the new tool-tip text is
            // set.
            client.setInputMap(JComponent.WHEN_FOCUSED, null);

            client.setToolTipText(toolTip);

            client.setInputMap(JComponent.WHEN_FOCUSED, inputMap);
        }
    }

    /**
     * Binds the left and right arrow keys to the up and down arrow key actions
     * in each input map of the component. If W is already bound in the
     * focused input map, WASD keys are added as well.
     *
     * @param client The client component.
     */
    @SuppressWarnings("nls")
    public static void mirrorArrowKeys(JComponent client)
    {
        if (client == null)
            throw new IllegalArgumentException();

        boolean hasWasdKeys = false;
        // All three input maps get the same mirroring: LEFT follows UP and RIGHT follows DOWN,
        // including the keypad keys. Actions bound to LEFT or RIGHT before this call are
        // overwritten.
        for (int inputMapId : new int[] {
            JComponent.WHEN_FOCUSED,
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
            JComponent.WHEN_IN_FOCUSED_WINDOW })
        {
            InputMap inputMap = client.getInputMap(inputMapId);
            Object up = inputMap.get(KeyStroke.getKeyStroke("pressed UP"));
            // When UP has no binding in this map, LEFT is set to null, which removes any existing
            // LEFT binding here, so this call can take away a binding that was there before.
            inputMap.put(KeyStroke.getKeyStroke("pressed LEFT"), up);
            Object kpUp = inputMap.get(KeyStroke.getKeyStroke("pressed KP_UP"));
            inputMap.put(KeyStroke.getKeyStroke("pressed KP_LEFT"), kpUp);

            Object down = inputMap.get(KeyStroke.getKeyStroke("pressed DOWN"));
            inputMap.put(KeyStroke.getKeyStroke("pressed RIGHT"), down);
            Object kpDown = inputMap.get(KeyStroke.getKeyStroke("pressed KP_DOWN"));
            inputMap.put(KeyStroke.getKeyStroke("pressed KP_RIGHT"), kpDown);

            // Check whether W is already bound in the focused input map.
            if (inputMapId == JComponent.WHEN_FOCUSED)
            {
                Object w = inputMap.get(KeyStroke.getKeyStroke("pressed W"));
                // A W bound to the string "none" is treated as unbound, the same as a missing
                // binding.
                hasWasdKeys = (w != null) && !"none".equals(w);
            }
        }

        if (hasWasdKeys)
            addWasdKeys(client);
    }

    /**
     * Adds WASD keyboard mappings to the component, analogous to the arrow
     * keys.
     *
     * @param client The component.
     */
    @SuppressWarnings("nls")
    public static void addWasdKeys(JComponent client)
    {
        if (client == null)
            throw new IllegalArgumentException();

        // New keys only ever go into the focused map; the ancestor map is only read, as the
        // fallback source for each arrow binding.
        InputMap unqualifiedInputMap = client.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap focusedInputMap = client.getInputMap(JComponent.WHEN_FOCUSED);
        Object binding;
        KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed UP");
        binding = focusedInputMap.get(keyStroke);
        // A focused binding that is null or "none" falls back to the ancestor-of-focused map, so W
        // reuses whichever map actually handles UP. Whatever comes back, even null, is written to
        // W.
        if (binding == null || "none".equals(binding))
        {
            binding = unqualifiedInputMap.get(keyStroke);
        }
        focusedInputMap.put(KeyStroke.getKeyStroke("pressed W"), binding);

        keyStroke = KeyStroke.getKeyStroke("pressed DOWN");
        binding = focusedInputMap.get(keyStroke);
        if (binding == null || "none".equals(binding))
        {
            binding = unqualifiedInputMap.get(keyStroke);
        }
        focusedInputMap.put(KeyStroke.getKeyStroke("pressed S"), binding);

        keyStroke = KeyStroke.getKeyStroke("pressed LEFT");
        binding = focusedInputMap.get(keyStroke);
        if (binding == null || "none".equals(binding))
        {
            binding = unqualifiedInputMap.get(keyStroke);
        }
        focusedInputMap.put(KeyStroke.getKeyStroke("pressed A"), binding);

        keyStroke = KeyStroke.getKeyStroke("pressed RIGHT");
        binding = focusedInputMap.get(keyStroke);
        if (binding == null || "none".equals(binding))
        {
            binding = unqualifiedInputMap.get(keyStroke);
        }
        focusedInputMap.put(KeyStroke.getKeyStroke("pressed D"), binding);
    }

    /**
     * A palette of general colors, built lazily on first use (not synchronized).
     */
    private static List palette = null;

    public static List getPalette()
    {
        // This is lazy initialization without a lock. Two threads racing here can each build a
        // list, but the lists hold equal colors and the result is immutable.
        if (palette == null)
        {
            palette = ImmutableList.of(
                Color.BLACK,
                Color.RED,
                Color.GREEN.darker(),
                Color.BLUE,
                Color.MAGENTA.darker(),
                new Color(0x00, 0x72, 0xBC),
                new Color(0xF7, 0x80, 0x31),
                Color.GRAY,
                new Color(0xF0, 0x6E, 0xAA),
                new Color(0x25, 0x9A, 0x7B),
                new Color(0x65, 0x00, 0x7B),
                new Color(0xB2, 0xBA, 0x1B),
                new Color(0x61, 0x53, 0x0C),
                new Color(0x00, 0xAE, 0xEF),
                new Color(0x40, 0x66, 0x18));
        }
        return palette;
    }

    /**
     * Set after the first browse failure has been reported; later failures are only logged.
     */
    private static boolean browserFailureLogged = false;

    /**
     * Attempts to open the URI in the system's default internet browser.<br>
     * Logs the attempt and any failure.
     *
     * @param uri The URI to open
     * @return true if the browser was asked to open the URI without error
     */
    @SuppressWarnings("nls")
    public static boolean openInBrowser(URI uri)
    {
        // The false argument presumably asserts that this is not running on the graphics thread,
        // since browsing can block; openExternalUrl moves the call onto its own thread for this
        // reason.
        GraphicsThreads.checkGraphicsThread(false);

        boolean result = false;

        if (uri != null)
        {
            Log.log("opening: " + uri);
            if (Desktop.isDesktopSupported())
            {
                try
                {
                    Desktop.getDesktop().browse(uri);
                    result = true;
                }
                catch (Throwable e)
                {
                    // Only the first failure in the process goes to the error handler, and every
                    // later failure is just logged. The flag is static and never reset, and it is
                    // not synchronized.
                    if (browserFailureLogged)
                    {
                        Log.logWithCause("Warning: could not browse to " + uri, e);
                    }
                    else
                    {
                        browserFailureLogged = true;
                        UncaughtErrorHandler.logError(e, null);
                    }
                }
            }
            else
            {
                Log.log("Warning: Java Desktop not supported on this platform!");
            }
        }
        return result;
    }

    /**
     * Convenience method to open an external URL in the browser, no matter the call site.<br>
     * <br>
     * Opens up a new {@link NamedThread} so it is safe to call this on the EDT.<br>
     * If the Desktop facility is not supported, a {@link BrowserFailedDialog} owned by the active
     * window is shown instead.
     *
     * @param url The URL string to change to a URI and call {@link UiHelper#openInBrowser(URI)} on
     * @throws IllegalArgumentException If the url is blank
     */
    @SuppressWarnings("nls")
    public static void openExternalUrl(final String url)
    {
        if (Strings.isBlank(url))
            throw new IllegalArgumentException();

        // Open the browser on a separate thread.
        if (Desktop.isDesktopSupported())
        {
            new NamedThread("externalBrowserStarter")
            {
                @Override
                public void run()
                {
                    try
                    {
                        UiHelper.openInBrowser(new URI(url));
                    }
                    catch (URISyntaxException e)
                    {
                        Log.logWithCause("Couldn't open malformed URI: " + url, e);
                    }
                }
            }.start();
        }
        // No desktop support: show a dialog that lets the user copy the URL.
        else
        {
            // The active window may be null when no window of this application has focus, and the
            // dialog is then created with a null owner.
            Window currentWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            new BrowserFailedDialog(currentWindow, url).show();
        }
    }

    /**
     * The {@link BrowserFailedDialog} lets the user know we were unable to open
     * the URL in a system browser. It then allows them to copy
     * the URL to their clipboard for later use.
     */
    public static class BrowserFailedDialog extends ButtonDialog
    {
        /**
         * Construct a BrowserFailedDialog.
         *
         * @param window The owner window.
         * @param url The URL string to apply to the clipboard on button click
         */
        @SuppressWarnings("nls")
        public BrowserFailedDialog(Window window, final String url)
        {
            // Hide the cancel button
            getCancelButton().setVisible(false);

            addButton(new MinWidthButton(new ListeningAction()
            {
                {
                    // applyPending presumably commits the name set here onto the action before the
                    // button is built from it.
                    name = CommonMessages.browserFailedDialogCopyButtonText$;
                    applyPending();
                }

                @Override
                public void actionPerformed(ActionEvent eventArgs)
                {
                    // Each click puts the URL on the system clipboard, replacing whatever was
                    // there; no clipboard owner is registered.
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(url), null);
                }
            }), ButtonType.CUSTOM_RIGHT);

            // The buttons are added before initializeDialog so that they are included when the
            // dialog is laid out.
            initializeDialog2(window, false);
            setTitle2(CommonMessages.browserFailedDialogTitle$);
        }

        @Override
        protected JComponent createContent()
        {
            JPanel result = new JPanel(new BorderLayout());

            // If we have an icon, use it
            Icon longerIcon = UIManager.getIcon("OptionPane.informationIcon"); //$NON-NLS-1$
            // If the look and feel has no information icon, only the message is shown.
            if (longerIcon != null)
            {
                JLabel iconLabel = new JLabel(longerIcon);
                iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
                result.add(iconLabel, BorderLayout.WEST);
            }

            JLabel contentLabel = new JLabel(CommonMessages.printf(CommonMessages.browserFailedDialogLabelText$,
                CommonMessages.browserFailedDialogCopyButtonText$));
            contentLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            result.add(contentLabel, BorderLayout.EAST);

            getHeaderLabel().setVisible(false);

            // Return the result
            return result;
        }
    }

    /**
     * Returns true if the shift modifier bit is set in the <code>modifiers</code> argument.
     */
    private static final boolean hasShift(int modifiers)
    {
        return ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0);
    }

    /**
     * Returns true if the ctrl modifier bit is set in the <code>modifiers</code> argument.
     */
    private static final boolean hasCtrl(int modifiers)
    {
        return ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0);
    }

    /**
     * Returns true if the alt modifier bit is set in the <code>modifiers</code> argument.
     */
    private static final boolean hasAlt(int modifiers)
    {
        return ((modifiers & InputEvent.ALT_DOWN_MASK) != 0);
    }

    /**
     * Returns true if the alt-graph modifier bit is set in the <code>modifiers</code> argument.
     */
    private static final boolean hasAltGraph(int modifiers)
    {
        return ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0);
    }

    /**
     * Does the given set of modifiers have the 'meta' (OSX) mask applied?
     * @param modifiers The modifiers to test.
     * @return Whether the [Command] key is pressed.
     */
    private static final boolean hasMeta(int modifiers)
    {
        return ((modifiers & InputEvent.META_DOWN_MASK) != 0);
    }
}
