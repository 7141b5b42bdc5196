/*
 * Shared layout for update notices: a ButtonDialog whose content places the subclass icon at the
 * left and, to its right, the subclass message with the update's release notes below it. Both text
 * panes are measured at a fixed 350-pixel width, so each gets a preferred height that fits its
 * wrapped text. Subclasses supply the icon and message and call resolveWindow to find a parent
 * when none is given.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

public abstract class UpdateDialog extends ButtonDialog {
    private final UpdateInfo info;

    /**
     * Rejects a null info at once, because createContent later reads its notes and passes it to
     * getMessage.
     */
    protected UpdateDialog(UpdateInfo info) {
        Preconditions.checkNotNull(info);
        this.info = info;
    }

    @Override
    protected JComponent createContent() {
        final int textWidth = 350;
        // Height of the scroll viewport used for long notes. It is smaller than the 192-pixel
        // switch point tested below.
        final int maxNoteViewHeight = 175; // pixels

        final JPanel panel = new JPanel(new BorderLayout());

        final JPanel textPanel = new JPanel(new BorderLayout(0, 5));

        final JLabel iconLabel = new JLabel(getIcon());
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(2, 7, 0, 15));
        panel.add(iconLabel, BorderLayout.WEST);

        final MessagePane messagePane = new MessagePane();

        final String contentFormat = getMessage(info);
        // Subclasses must return non-blank message text, otherwise building the content fails with
        // IllegalStateException.
        Preconditions.checkState(!Strings.isBlank(contentFormat));

        messagePane.setText(contentFormat);

        final int messageHeight = measureHeight(messagePane, textWidth);
        messagePane.setPreferredSize(new Dimension(textWidth, messageHeight));

        textPanel.add(messagePane, BorderLayout.NORTH);
        final String notesContent = info.notes();
        // UpdateInfo stores null notes as an empty string, so an update without notes simply gets
        // no notes area.
        if (!notesContent.isEmpty()) {
            final MessagePane notesPane = new MessagePane();
            notesPane.setText(notesContent);
            final int notesHeight = measureHeight(notesPane, textWidth);

            final JComponent notesComponent;
            // For example, notes that measure 150 pixels are shown at full height, while notes
            // that measure 300 pixels go into a 350 by 175 scroll pane.
            if (notesHeight > 192) {
                // Wrap the notes in a scroll-pane.
                final JScrollPane scrollPane = new JScrollPane(notesPane);
                scrollPane.setPreferredSize(new Dimension(textWidth, maxNoteViewHeight));
                notesComponent = scrollPane;
            } else {
                notesPane.setPreferredSize(new Dimension(textWidth, notesHeight));
                notesComponent = notesPane;
            }
            textPanel.add(notesComponent, BorderLayout.SOUTH);
        }

        panel.add(textPanel, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        final JLabel headerLabel = getHeaderLabel();
        // The header label from ButtonDialog is hidden, since the icon and message take its place.
        headerLabel.setVisible(false);
        return panel;
    }

    /**
     * Gives the root view the usable width, which is the text width minus the left and right
     * insets, and an unbounded height so it wraps lines. It then adds the top and bottom insets
     * back. For example, a width of 350 with insets of 4 on every side lays out at 342 wide, and a
     * 100-pixel span yields 108.
     */
    private int measureHeight(JTextComponent textComponent, final int textWidth) {
        final View rootView = textComponent.getUI().getRootView(textComponent);
        final Insets insets = textComponent.getInsets();
        rootView.setSize(textWidth - insets.left - insets.right, Integer.MAX_VALUE);
        return (int) rootView.getPreferredSpan(View.Y_AXIS) + insets.top + insets.bottom;
    }

    /** If given parent window is null, find any open window to substitute, or return null if none. */
    protected final Window resolveWindow(final Window onWindow) {
        Window useWindow = onWindow;
        if (useWindow == null) {
            // Fallback order: the focused editor first, then the first module listed by
            // getModules(null), otherwise null.
            final ModuleLauncher launcher = ModuleLauncher.getInstance();
            if (useWindow == null) {
                LaunchedModule launched = launcher.getFocusedEditor();
                if (launched == null) {
                    final List<LaunchedModule> allEditors = launcher.getModules((ModuleId) null);
                    if (!allEditors.isEmpty())
                        launched = allEditors.get(0);
                }
                useWindow = (launched == null) ? null : launched.getFrame();
            }
        }
        return useWindow;
    }

    @Override
    protected int getPadding() {
        // No extra padding, because createContent sets its own empty border.
        return 0;
    }

    protected abstract ImageIcon getIcon();

    protected abstract String getMessage(UpdateInfo info);
}
