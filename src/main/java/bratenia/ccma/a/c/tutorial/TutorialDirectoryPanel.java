/*
 * Asks the user for a tutorial directory, with a description label above a directory chooser; the
 * OK button is enabled only while the chooser holds a path. A selection listener added in the
 * constructor keeps that button state current, and cleanup removes it again. Pressing OK stores
 * the chosen path as the dialog value and also in a static field, so the next dialog opened in
 * this run starts from that directory.
 */
package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.buttondialog.ButtonDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for selecting the directory for tutorials.
 *
 */
final class TutorialDirectoryPanel extends ButtonDialog
{
    /**
     * Shared by every instance of this dialog and handed to each chooser they create.
     */
    private static final RememberedDirectory fileChooserModel = RememberedDirectory.createDefault();
    /**
     * Static, so it outlives a single dialog; it starts at the desktop directory and is
     * overwritten only when OK is pressed.
     */
    private static Path selectedDirectory = AppPaths.getDesktopDir();

    private final FileChooser directoryChooser = new FileChooser(null, fileChooserModel, FileChooser.Mode.DIR);
    private ActionListener chooserListener;


    /**
     * Constructor.
     *
     * @param parent The parent window.
     */
    TutorialDirectoryPanel(Window parent)
    {
        // Initialize
        directoryChooser.setPath(selectedDirectory);
        initializeDialog2(parent, false);
        setTitle2(CommonMessages.tutorialDialogTitleText$);
        addChooserListener();
        // This sets the OK button's enabled state from the current path, so OK
        // starts disabled when no path is set.
        updateOkButton();
    }

    @Override
    protected JComponent getInitialFocus()
    {
        // Focus starts on OK, which updateOkButton leaves disabled while the chooser has no path.
        return getOkButton();
    }

    @Override
    protected void cleanup()
    {
        // This detaches the chooser listener added in the constructor; it runs
        // before super.cleanup() so no path change reaches the dialog afterwards.
        removeChooserListener();
        super.cleanup();
    }

    @Override
    protected JComponent createContent()
    {
        JPanel retVal = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Description label
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(12, 5, 10, 5);

        JLabel label = new JLabel(CommonMessages.printf(CommonMessages.tutorialDialogDescLabelText$,
                                                        BuildInfo.getMarketingName()));

        retVal.add(label, gbc);

        // Location chooser
        gbc.insets = new Insets(10, 5, 0, 5);

        // The chooser is given the label's preferred width, so it is as wide as the description
        // text; only the width is replaced and the chooser's own preferred height is kept.
        int width = label.getPreferredSize().width;
        Dimension prefSize = directoryChooser.getPreferredSize();
        prefSize.width = width;
        directoryChooser.setPreferredSize(prefSize);

        retVal.add(directoryChooser, gbc);

        return retVal;
    }

    @Override
    protected void handleButton(AbstractButton source)
    {
        if (source == getOkButton())
        {
            // The path is read at press time and both stored fields are set before
            // super.handleButton(source) lets the base dialog process the button.
            selectedDirectory = directoryChooser.getPath();
            setValue(selectedDirectory);
        }
        super.handleButton(source);
    }


    private void addChooserListener()
    {
        // Update the OK button whenever the chosen path changes.
        chooserListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateOkButton();
            }
        };

        directoryChooser.addSelectionListener(chooserListener);
    }

    private void removeChooserListener()
    {
        directoryChooser.removeSelectionListener(chooserListener);
    }

    private void updateOkButton()
    {
        boolean contentsOk = (directoryChooser.getPath() != null);
        getOkButton().setEnabled(contentsOk);
    }
}
