/*
 * Shows the installed activation state and lets the user pick a license file with a chooser or by
 * dropping it. The chosen file is read and validated in the background, and on OK the selected
 * License becomes the dialog value. loadLicense fills selectedLicense and licenseStatus, and
 * refreshDisplay turns them, or the installed Activation state when nothing is selected, into the
 * status label, HTML message, licensee and expiry fields, and OK button state. When the dialog
 * becomes showing, ActivationDialogHierarchyListener starts SystemProfileChecker on its own
 * thread. The checker writes profileWritable and then schedules refreshDisplay through
 * GraphicsThreads.invokeLater. OK is enabled only for a license that validated OK, and only if the
 * profile is writable or system-level licensing is unchecked.
 */
package bratenia.ccma.application.activation;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.Activation.ActivationStatus;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileDropHandler;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.ui.popup.TextPopupMenu;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * Dialog that shows the activation state and lets the user select and install a license file.
 */
public final class ActivationDialog extends ButtonDialog
{
    /**
     * Preferred size given to the HTML message pane in createButtonListener, which sets how much
     * room the message text gets.
     */
    private static final Dimension PANEL_SIZE = new Dimension(540, 165) ;

    /**
     * Static, so this one instance is handed to FileChooser.openFileChooser by every
     * LicenseFileChooser in every dialog.
     */
    private static final RememberedDirectory licenseService = RememberedDirectory.createDefault() ;

    /**
     * Formats expiry timestamps in refreshDisplay, using a pattern from the text resources; the
     * Long.MAX_VALUE case never reaches it.
     */
    private static final DateFormat EXPIRY_DATE_FORMAT =
        new SimpleDateFormat(ActivationText.activationDialogExpiryDateFormat$) ;

    private final StatusLabel statusPanel ;
    /**
     * Shows the HTML text that refreshDisplay assembles, and is also a drop target for license
     * files.
     */
    private final JEditorPane messagePane ;
    private final StringField hostIdField ;
    private final StringField licenseeField ;
    private final StringField expiryField ;
    private final JButton browseButton ;
    private final JButton emailButton ;
    /**
     * Selected means system-level licensing. It starts from Activation.isUserLocation, is enabled
     * only while the loaded license validated OK, and is cleared by loadLicense when the profile
     * is not writable.
     */
    private final JCheckBox sysLicensingCheckBox ;

    /**
     * License loaded by the user, by browsing or by dropping a file.
     */
    private License selectedLicense ;

    /**
     * State of {@link #selectedLicense}.
     */
    private ActivationStatus licenseStatus ;

    /**
     * Creates the dialog.
     *
     * @param parent
     *   the owner frame.
     * @param startup
     *   <code>true</code> when the dialog is shown at application startup.
     */
    public ActivationDialog(final JFrame parent, final boolean startup)
    {
        super(false) ;

        statusPanel = new StatusLabel() ;
        messagePane = new MessagePane() ;
        hostIdField = new StringField() ;
        licenseeField = new StringField() ;
        expiryField = new StringField() ;
        browseButton = new MinWidthButton(ActivationText.activationDialogBrowseButtonText$) ;
        emailButton = new MinWidthButton(ActivationText.activationDialogEmailButtonText$) ;
        sysLicensingCheckBox = new JCheckBox(ActivationText.activationDialogSysLicensingCheckboxText$) ;

        // startup picks the Cancel tooltip below. In refreshDisplay it also picks the bottom text
        // for a valid selection and decides whether the installed license details are blanked.
        this.startup = startup ;

        addButton(ActivationText.activationDialogOKButtonText$,
            ActivationText.printf(ActivationText.activationDialogOKToolTipText$, BuildInfo.getMarketingName()),
            ButtonType.OK) ;
        addButton(ActivationText.activationDialogCancelButtonText$,
            startup
                ? ActivationText.printf(ActivationText.activationDialogStartupCancelToolTipText$,
                    BuildInfo.getMarketingName())
                : ActivationText.activationDialogRunningCancelToolTipText$,
            ButtonType.CANCEL) ;

        initializeDialog2(parent, false) ;

        setTitle2(ActivationText.activationDialogTitle$) ;

        initListeners() ;

        final Activation activation = Activation.getInstance() ;

        // Read-only display of the activation key, the same key string that buildMailLink puts
        // into the activation mail.
        hostIdField.setStringValue(activation.getActivationKey().getKeyString()) ;

        // Set drop handler
        messagePane.setTransferHandler(new LicenseFileDropHandler(messagePane.getTransferHandler())) ;
        // Each field's existing handler is wrapped, so copying to the clipboard keeps its usual
        // behaviour while dropped files are sent to loadLicense.
        licenseeField.setTransferHandler(new LicenseFileDropHandler(licenseeField.getTransferHandler())) ;
        expiryField.setTransferHandler(new LicenseFileDropHandler(expiryField.getTransferHandler())) ;
        hostIdField.setTransferHandler(new LicenseFileDropHandler(hostIdField.getTransferHandler())) ;
        // The dialog itself gets a handler with no delegate, so a drop anywhere in the window
        // loads a license, and clipboard export falls back to FileDropHandler.
        getDialog().setTransferHandler(new LicenseFileDropHandler()) ;

        // Runs only after the buttons are added and the dialog is initialised, because it enables
        // the OK button and writes to the header label.
        refreshDisplay() ;

        // Until the profile check started by this listener has finished, profileWritable stays
        // false, so a valid license with system-level licensing checked cannot yet be accepted.
        getDialog().addHierarchyListener(new ActivationDialogHierarchyListener(this)) ;
    }

    /**
     * Puts the banner, status and message pane in the centre and the license fields in the south;
     * BorderLayout gives any extra height to the centre.
     */
    @Override
    protected JComponent createContent()
    {
        final JPanel content = new JPanel(new BorderLayout()) ;
        final JPanel center = createButtonListener() ;

        content.add(center, BorderLayout.CENTER) ;

        final JPanel south = createWindowListener() ;

        content.add(south, BorderLayout.SOUTH) ;

        return content ;
    }

    /**
     * Builds the header banner, the status label and the message pane.
     */
    private JPanel createButtonListener()
    {
        final JPanel buttonPanel = new JPanel(new GridBagLayout()) ;
        final GridBagConstraints buttonGbc = new GridBagConstraints() ;

        // Add Image Header
        final Color horizonLineColor = new Color(77,77,77) ;
        final JLabel headerLabel = new JLabel() ;
        final ImageIcon imageIcon = IconLoader.loadIcon("/graphics/activation/banner.png") ;
        // The title is painted onto the image returned by scaleImage, and that painted image then
        // replaces the icon's original.
        final BufferedImage headerImage = IconLoader.scaleImage(imageIcon.getImage(), 505.0, 52.0, 24.0, false);
        final Graphics2D g = headerImage.createGraphics() ;

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(IconLoader.getTitleFont().deriveFont(20f)) ;
        g.setColor(horizonLineColor) ;
        // drawString takes the text baseline, so y = 48 is where the bottom of the letters sits.
        // The title uses the same grey as the rule drawn under the label.
        g.drawString(ActivationText.activationDialogTitle$, 22, 48) ;
        imageIcon.setImage(headerImage);
        headerLabel.setIcon(imageIcon);
        headerLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, horizonLineColor)) ;

        // REMAINDER ends the row, so the header, status label and message pane each fill a full
        // row, stacked top to bottom.
        buttonGbc.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(headerLabel, buttonGbc);

        // Status Label
        buttonGbc.insets = new Insets(15, 0, 0, 7) ;
        // weightx 1 lets the status label and message pane column take the spare width; the
        // constraint object is reused, so this value carries over to the message pane.
        buttonGbc.weightx = 1 ;
        buttonGbc.gridwidth = GridBagConstraints.REMAINDER ;

        buttonPanel.add(statusPanel, buttonGbc) ;

        // Set up the message pane.
        new TextPopupMenu(messagePane) ;

        messagePane.setEditable(false) ;
        messagePane.setOpaque(false) ;
        messagePane.setMargin(new Insets(10, 15, 10, 15)) ;
        // HTML content type, so the text refreshDisplay passes to setText is rendered as HTML.
        messagePane.setContentType("text/html") ;
        messagePane.setPreferredSize(PANEL_SIZE) ;
        // Outer insets are reset so the pane sits flush; the 10/15 spacing set by setMargin is
        // inside the pane.
        buttonGbc.insets = new Insets(0, 0, 0, 0) ;
        buttonPanel.add(messagePane, buttonGbc) ;

        return buttonPanel ;
    }

    @Override
    protected int getPadding()
    {
        return 0 ;
    }

    /**
     * Builds the panel with the activation, licensee and expiry fields, their buttons and the
     * system-level licensing checkbox.
     */
    private JPanel createWindowListener()
    {
        // Builds a three-column grid of label, stretching field, and a trailing button or filler
        // that ends each row with REMAINDER. Only the field column gets weightx 1.
        final JPanel panel = new JPanel(new GridBagLayout()) ;

        final GridBagConstraints gbc = new GridBagConstraints() ;
        // Set the default constraint value.

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10)) ;

        // One constraints object is changed between adds, and GridBagLayout keeps its own copy at
        // each add. Every later row must therefore reset any value an earlier row changed.
        gbc.weightx = 0 ;
        gbc.insets = new Insets(5, 4, 0, 4) ;
        gbc.anchor = GridBagConstraints.EAST ;

        final JLabel activationLabel = new JLabel(ActivationText.activationDialogActivationLabelText$) ;

        // Activation ID field
        panel.add(activationLabel, gbc) ;

        // The three fields are read-only; refreshDisplay is the only method here that sets the
        // licensee and expiry values.
        hostIdField.setEditable(false) ;

        final Font font = Font.decode("Lucida Sans Typewriter") ;

        hostIdField.setFont(font) ;

        gbc.weightx = 1 ;
        gbc.fill = GridBagConstraints.HORIZONTAL ;
        gbc.anchor = GridBagConstraints.CENTER ;

        panel.add(hostIdField, gbc) ;

        // Mail button
        UiHelper.updateToolTip(emailButton, ActivationText.activationDialogMailToLinkTooltipText$) ;
        gbc.weightx = 0 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;

        panel.add(emailButton, gbc) ;

        // Licensee field
        final JLabel licenseeLabel = new JLabel(ActivationText.activationDialogLicenseeLabelText$) ;

        // gridwidth goes back to 1 after the mail button's REMAINDER, or the label would take the
        // whole next row.
        gbc.gridwidth = 1 ;
        gbc.weightx = 0 ;
        gbc.fill = GridBagConstraints.NONE ;
        gbc.anchor = GridBagConstraints.EAST ;
        panel.add(licenseeLabel, gbc) ;

        licenseeField.setEditable(false) ;

        gbc.weightx = 1 ;
        gbc.fill = GridBagConstraints.HORIZONTAL ;
        gbc.anchor = GridBagConstraints.CENTER ;
        panel.add(licenseeField, gbc) ;

        // Browse button
        UiHelper.updateToolTip(browseButton, ActivationText.activationDialogBrowseButtonTooltip$) ;
        gbc.weightx = 0 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        panel.add(browseButton, gbc) ;

        // Expiry field
        final JLabel expiryLabel = new JLabel(ActivationText.activationDialogExpiryDateLabelText$) ;

        gbc.weightx = 0 ;
        gbc.fill = GridBagConstraints.NONE ;
        gbc.anchor = GridBagConstraints.EAST ;
        gbc.gridwidth = 1 ;
        panel.add(expiryLabel, gbc) ;

        expiryField.setEditable(false) ;

        gbc.weightx = 1 ;
        gbc.fill = GridBagConstraints.HORIZONTAL ;
        panel.add(expiryField, gbc) ;

        gbc.weightx = 0 ;
        gbc.gridwidth = GridBagConstraints.REMAINDER ;
        // An empty label fills the button column and ends the expiry row, keeping the grid three
        // columns wide.
        panel.add(new JLabel(), gbc) ;

        // System-Level Licensing checkbox
        sysLicensingCheckBox.setSelected(!Activation.getInstance().isUserLocation()) ;

        gbc.fill = GridBagConstraints.NONE ;
        // gridx 1 puts the checkbox under the field column. gridwidth is still REMAINDER from the
        // filler, and fill NONE with anchor WEST keeps the checkbox at its natural size, aligned
        // left.
        gbc.gridx = 1 ;
        gbc.anchor = GridBagConstraints.WEST ;
        panel.add(sysLicensingCheckBox, gbc) ;

        return panel ;
    }

    /**
     * Dialog-specific cleanup.  {@inheritDoc}
     */
    @Override
    protected void cleanup()
    {
        super.cleanup() ;
        // Listeners are removed while actionListener still refers to the registered instance;
        // clearing the field first would make these removals do nothing.
        removeListeners3() ;
        actionListener = null ;
    }

    /**
     * Tells whether system-level licensing is not selected.
     *
     * @return <code>true</code> if the system-level licensing checkbox is cleared
     */
    boolean isSysLicensingSkipped()
    {
        return !sysLicensingCheckBox.isSelected() ;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleButton(final AbstractButton button)
    {
        // Only records the outcome: the dialog value is the selected License on OK and null on
        // Cancel.
        if (button == getOkButton())
        {
            // OK is enabled only when licenseStatus is OK, which loadLicense sets right after
            // assigning selectedLicense, so a null license here throws instead of returning an
            // empty result.
            if (selectedLicense == null)
                throw new IllegalStateException("user hasn't selected a license!") ;

            // Apprise the caller of accept of license
            setValue(selectedLicense) ;

            // Close the dialog.
            close(false) ;
        }
        else if (button == getCancelButton())
        {
            // Apprise the caller of rejection of license
            setValue(null) ;

            // Close the dialog.
            close(true) ;
        }
    }

    /**
     * Lets the user choose a license file.
     *
     * @return the chosen file, or <code>null</code> if none was chosen
     */
    private Path removeListeners()
    {
        Path file = null ;
        // choose may return several paths, and only the first is used. An empty array yields null,
        // so the browse handler loads nothing.
        final Path[] list = new LicenseFileChooser().choose(getDialog()) ;

        if (list.length > 0)
            file = list[0] ;

        return file ;
    }

    /**
     * Disables the dialog and passes the work to a BackgroundWorker. computeResult calls
     * loadStatus, and applyResult hands the returned status, cast back, to applyStatus, which
     * re-enables the dialog and refreshes the display.
     */
    private void loadLicense(final Path file)
    {
        // Disable the main dialog.
        getDialog().setEnabled(false) ;

        // Start the background worker.
        new BackgroundWorker()
        {
            public ActivationStatus loadStatus()
            {
                // Show a delay dialog while the license loads.
                final DelayDialog delayDialog =
                    DelayDialog.show(ActivationText.activationDialogDelayDialogText$, getDialog()) ;

                try
                {
                    // selectedLicense is replaced before validation. licenseStatus, which
                    // refreshDisplay uses to tell whether a license is selected, changes only when
                    // validateLicense returns.
                    selectedLicense = (License)new LicenseConverter().read(file) ;
                    licenseStatus = Activation.validateLicense(selectedLicense) ;

                    return licenseStatus ;
                }
                finally
                {
                    // The delay dialog is closed whether the read and validation return or throw.
                    delayDialog.close() ;
                }
            }

            // The parameter hides the field of the same name; refreshDisplay reads the field that
            // loadStatus already set.
            public void applyStatus(final ActivationStatus licenseStatus)
            {
                // Enable the main dialog.
                getDialog().setEnabled(true) ;

                // The system profile isn't writable, so clear system-level licensing.
                if (!profileWritable && sysLicensingCheckBox.isSelected())
                    sysLicensingCheckBox.setSelected(false) ;

                refreshDisplay() ;
            }

            @Override
            public void applyResult(final Object result)
            {
                applyStatus((ActivationStatus)result) ;
            }

            @Override
            public Object computeResult()
            {
                return loadStatus() ;
            }
        }.start() ;

    }

    /**
     * Opens a pre-filled activation e-mail in the desktop mail client, or tells the user that this
     * isn't possible.
     */
    private void removeEscapeKey()
    {
        // The activation state is read before the thread starts, and the mail client is launched
        // from a separate NamedThread. Any exception, including a malformed URI built from
        // buildMailLink, is only logged.
        if (Desktop.isDesktopSupported())
        {
            final ActivationStatus state = Activation.getInstance().getState() ;

            new NamedThread("mailLinkStarter")
            {
                @Override
                public void run()
                {
                    try
                    {
                        Desktop.getDesktop().mail(new URI(buildMailLink(state))) ;
                    }
                    catch (final Exception e)
                    {
                        Log.logWithCause("Couldn't open mail link: ", e) ;
                    }
                }
            }.start() ;
        }
        else
        {
            // Without Desktop support, the user is told in a message dialog that the mail cannot
            // be opened.
            LoggedOptionPane.showMessageDialog(getDialog(), ActivationText.activationDialogMailErrorDialogText$,
                ActivationText.activationDialogMailErrorDialogTitle$, 1) ;
        }
    }

    /**
     * Transfer handler that loads the first dropped license file and otherwise behaves like the
     * wrapped handler for clipboard export.
     */
    private class LicenseFileDropHandler extends FileDropHandler
    {
        /**
         * The component's original handler, or null for the dialog-level handler.
         */
        private final TransferHandler delegate ;

        public LicenseFileDropHandler()
        {
            this(null) ;
        }

        public LicenseFileDropHandler(final TransferHandler thandler)
        {
            delegate = thandler ;
        }

        @Override
        public void exportToClipboard(final JComponent comp, final Clipboard clip, final int action)
        {
            if (delegate != null)
                delegate.exportToClipboard(comp, clip, action) ;
            else
                super.exportToClipboard(comp, clip, action) ;
        }

        /**
         * Only the first file matching FileType.CNXLIC is loaded and the rest are ignored. For
         * example, dropping [notes.txt, a license file, a second license file] loads the first
         * license file and returns true; if nothing matches, it returns false.
         */
        @Override
        protected boolean importFiles(final List files)
        {
            boolean result = false ;

            for (final Iterator it = files.iterator() ; it.hasNext() ;)
            {
                // The raw list's elements are cast to Path, so FileDropHandler must supply Path
                // objects.
                final Path file = (Path)it.next() ;

                if (FileType.CNXLIC.matches(file))
                {
                    loadLicense(file) ;
                    result = true ;
                    break ;
                }
            }

            return result ;
        }
    }

    /**
     * File chooser limited to license files, opened in the shared remembered directory.
     */
    private static final class LicenseFileChooser extends FileChooserBase
    {
        public LicenseFileChooser()
        {
        }

        @Override
        protected ConfirmingFileChooser createChooser()
        {
            final ConfirmingFileChooser chooser = FileChooser.openFileChooser(licenseService) ;

            // The license filter is added to the choosable list and also made the active filter;
            // the cast requires openFileChooser to return a PathFileChooser.
            chooser.addChoosableFilter(FileChooser.cnxLicFilter) ;
            ((PathFileChooser)chooser).setFilter(FileChooser.cnxLicFilter) ;
            return chooser ;
        }

    }

    /**
     * Kept as a field so removeListeners3 can detach the same instance that initListeners
     * attached.
     */
    private ActionListener actionListener ;

    private void initListeners()
    {
        actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent ev)
            {
                // The browse button is recognised by its action command, which for a JButton
                // defaults to its text; changing the label or command without updating this test
                // stops browsing from working.
                if (ev.getActionCommand().equals(ActivationText.activationDialogBrowseButtonText$))
                {
                    // Get the selected license file.
                    final Path file = removeListeners() ;

                    if (file != null)
                        loadLicense(file) ;
                }
                else if (ev.getSource() == emailButton)
                {
                    removeEscapeKey() ;
                }
                else if (ev.getSource() == sysLicensingCheckBox)
                {
                    // Toggling the checkbox re-runs refreshDisplay, so the OK state and the header
                    // warning follow it.
                    refreshDisplay() ;
                }
            }
        } ;

        browseButton.addActionListener(actionListener) ;
        emailButton.addActionListener(actionListener) ;
        sysLicensingCheckBox.addActionListener(actionListener) ;
    }

    private void removeListeners3()
    {
        browseButton.removeActionListener(actionListener) ;
        emailButton.removeActionListener(actionListener) ;
        sysLicensingCheckBox.removeActionListener(actionListener) ;
    }

    /**
     * Updates the status, the message text, the license fields and the button states.  If the user
     * has selected a license, its details are shown; otherwise those of the installed license.  A
     * selected license is only installed when the user presses OK.
     */
    final void refreshDisplay()
    {
        final Activation activation = Activation.getInstance() ;
        // Whether a license is selected depends on licenseStatus, not selectedLicense; only
        // loadLicense sets it, after a read and a returned validation.
        final boolean haveSelectedLicense = licenseStatus != null ;
        final ActivationStatus activationStatus ;

        // A selected license's status wins. Otherwise an unlicensed activation shows as INVALID,
        // and an installed license shows its own state.
        if (haveSelectedLicense)
        {
            activationStatus = licenseStatus ;
        }
        else if (activation.isUnlicensed())
        {
            // No license selected and none installed.
            activationStatus = ActivationStatus.INVALID ;
        }
        else
        {
            // there is an activationLicense, but it might not be valid.
            activationStatus = activation.getState() ;
        }

        // The mail link always reflects the installed state, even while a selected license with
        // another status is shown.
        final String mailLimk = buildMailLink(activation.getState()) ;
        StatusMessage message = null ;
        String main = "" ;
        String specific = "" ;

        // Installed-license texts: OK and EXPIRED have their own wording, and every other state,
        // including BAD_ACTIVATION_KEY, gets the informational no-license text.
        if (!haveSelectedLicense)
        {
            switch (activationStatus)
            {
                // A valid license is installed.
                case OK:
                {
                    final String label =
                        ActivationText.printf(ActivationText.activationDialogOKLabelText$, BuildInfo.getMarketingName()) ;

                    message = new StatusMessage(label, Severity.OK) ;
                    main = ActivationText.printf( ActivationText.activationDialogOKTopText$, BuildInfo.getMarketingName()) ;
                    specific =
                        ActivationText.printf(ActivationText.activationDialogOKBottomText$,
                            ActivationText.activationDialogBrowseButtonText$) ;
                    break ;
                }

                // An expired license is installed.
                case EXPIRED:
                {
                    message = new StatusMessage(ActivationText.activationDialogExpiredLabelText$, Severity.ERR) ;
                    main = ActivationText.printf(ActivationText.activationDialogExpiredTopText$, BuildInfo.getMarketingName()) ;
                    specific =
                        ActivationText.printf(ActivationText.activationDialogExpiredBottomText$,
                            ActivationText.activationDialogBrowseButtonText$) ;
                    break ;
                }

                default:
                {
                    // No usable license is installed.
                    message =
                        new StatusMessage(ActivationText.printf(ActivationText.activationDialogBadLicenseLabelText$,
                            BuildInfo.getMarketingName()), Severity.INFO) ;
                    main =
                        ActivationText.printf(ActivationText.activationDialogNoLicenseTopText$,
                            BuildInfo.getMarketingName(), "http://www.shop.example/buy") ;
                    specific =
                        ActivationText.printf(ActivationText.activationDialogNoLicenseBottomText$,
                            ActivationText.activationDialogBrowseButtonText$) ;
                }
            }
        }
        else
        {
            // There is a selected license, which we will apply if user presses OK.
            final String message2 ;

            // Each selected-license status gets its own status label, but only OK sets the main
            // and bottom texts here; the other statuses share the texts set after the switch.
            switch (activationStatus)
            {
                // The selected license is a valid license.
                case OK:
                {
                    message2 =
                        ActivationText.printf(ActivationText.activationDialogSelectedOKLabelText$,
                            BuildInfo.getMarketingName()) ;

                    main =
                        ActivationText.printf(ActivationText.activationDialogSelectedOKTopText$,
                            BuildInfo.getMarketingName(), mailLimk, BuildInfo.getSalesEmail(),
                            BuildInfo.getSupportPhone()) ;
                    // At startup the OK text names the OK button, the product and the show-dialog
                    // action; otherwise it names only the OK button.
                    specific =
                        startup
                            ? ActivationText.printf(ActivationText.activationDialogSelectedOKStartupBottomText$,
                                ActivationText.activationDialogOKButtonText$, BuildInfo.getMarketingName(),
                                ActivationText.activationShowDialogActionName$)
                            : ActivationText.printf(ActivationText.activationDialogSelectedOKRunningBottomText$, ActivationText.activationDialogOKButtonText$) ;
                    message = new StatusMessage(message2, Severity.OK) ;
                    break ;
                }

                case INVALID:
                {
                    message2 = ActivationText.activationDialogSelectedInvalidLabelText$ ;
                    message = new StatusMessage(message2, Severity.ERR) ;
                    break ;
                }

                // The selected license has a bad activation key.
                case BAD_ACTIVATION_KEY:
                {
                    message2 = ActivationText.activationDialogSelectedBadActKeyLabelText$ ;
                    message = new StatusMessage(message2, Severity.ERR) ;
                    break ;
                }

                // The selected license has expired.
                case EXPIRED:
                {
                    message2 = ActivationText.activationDialogSelectedExpiredLabelText$ ;
                    message = new StatusMessage(message2, Severity.ERR) ;
                    break ;
                }

                case BAD_LICENSE_KEY:
                {
                    message2 =
                        ActivationText.printf(ActivationText.activationDialogSelectedBadLicenceKeyLabelText$, BuildInfo.getMarketingName()) ;
                    message = new StatusMessage(message2, Severity.ERR) ;
                    break ;
                }
            }

            if (activationStatus != ActivationStatus.OK)
            {
                main =
                    ActivationText.printf(ActivationText.activationDialogSelectedBadTopText$,
                        BuildInfo.getMarketingName()) ;
                specific =
                    ActivationText.printf(ActivationText.activationDialogSelectedBadBottomText$,
                        ActivationText.activationDialogBrowseButtonText$) ;
            }
        }

        // The message is the main text, a contact block (mail link, sales e-mail and support
        // phone), then the status-specific bottom text, all filled into one template.
        final String text =
            ActivationText.printf(ActivationText.activationDialogMainTextTemplate$, main,
                ActivationText.printf(ActivationText.activationDialogMainTextContactText$, ActivationText.activationDialogMailToLinkTooltipText$,
                    mailLimk, BuildInfo.getSalesEmail(), BuildInfo.getSupportPhone()), specific) ;

        statusPanel.setMessage(message) ;
        messagePane.setText(text) ;

        // Obtain information about the license to be loaded.

        final String licenseeDetail ;
        final Long expiryTime ;

        // The null checks keep the fields blank if licenseStatus is set while selectedLicense is
        // null.
        if (haveSelectedLicense)
        {
            licenseeDetail = selectedLicense == null ? "" : selectedLicense.getOwner() ;
            expiryTime = selectedLicense == null ? null : selectedLicense.getExpirationDate() ;
        }
        else
        {
            final ActivationStatus state = activation.getState() ;

            // At startup an installed license that is neither OK nor EXPIRED shows blank details.
            // For example, a BAD_ACTIVATION_KEY license is blank at startup but shows its license
            // id when the dialog is opened later.
            if (startup &&
                state != ActivationStatus.OK &&
                state != ActivationStatus.EXPIRED)
            {
                licenseeDetail = "" ;
                expiryTime = null ;
            }
            else
            {
                // Despite the field's label, the installed case shows activation.getLicenseId,
                // while a selected license shows getOwner.
                licenseeDetail = activation.isUnlicensed() ? "" : activation.getLicenseId() ;
                expiryTime = activation.isUnlicensed() ? null : activation.getExpirationTime() ;
            }
        }

        // Display the loaded license information in the text fields.
        licenseeField.setStringValue(licenseeDetail) ;

        final String expiryText ;

        // null gives an empty field and Long.MAX_VALUE gives the "never" text; any other value is
        // milliseconds formatted by EXPIRY_DATE_FORMAT.
        if (expiryTime == null)
            expiryText = "" ;
        else if (expiryTime.longValue() != Long.MAX_VALUE)
            expiryText = EXPIRY_DATE_FORMAT.format(new Date(expiryTime)) ;
        else
            expiryText = ActivationText.activationDialogExpiryDateNeverText$ ;

        expiryField.setStringValue(expiryText) ;

        // Uses licenseStatus only, so an installed license, however valid, never enables OK; the
        // user must load a file first.
        final boolean valid = (licenseStatus == ActivationStatus.OK) ;
        // For example, a valid license with profileWritable false and the box checked gives false
        // && true, so OK stays disabled; unchecking the box gives true.
        boolean enableOkButton = valid && (profileWritable || !sysLicensingCheckBox.isSelected()) ;

        // The checkbox can only be changed once a loaded license has validated OK.
        sysLicensingCheckBox.setEnabled(valid) ;

        // The header warns only in the same case that blocks OK for a valid license, and is
        // cleared otherwise.
        if (!profileWritable && sysLicensingCheckBox.isSelected() && valid)
            getHeaderLabel().setMessage(ActivationText.activationDialogCantSysLicenseWarningText$, Severity.ERR) ;
        else
            getHeaderLabel().clear() ;

        getOkButton().setEnabled(enableOkButton) ;
    }

    /**
     * Builds the text passed to Desktop.mail from the sales address, product name, version,
     * activation key and a status note, with spaces and newlines percent-encoded.
     */
    private static String buildMailLink(final ActivationStatus activationStatus)
    {
        String additionalInfo = "" ;

        // Only EXPIRED and BAD_LICENSE_KEY add a note; every other state leaves it empty.
        switch (activationStatus)
        {
            case EXPIRED:
                additionalInfo = ActivationText.activationDialogMailToLinkExpiredText$ ;
                break ;

            case BAD_LICENSE_KEY:
                additionalInfo = ActivationText.activationDialogMailToLinkOutdatedText$ ;
                break ;
        }

        // Spaces become %20 and newlines become %0D%0A so new URI can parse the result. For
        // example, "Key: AB\n" becomes "Key:%20AB%0D%0A".
        return ActivationText.printf(ActivationText.activationDialogMailToLinkText$, BuildInfo.getSalesEmail(),
            BuildInfo.getMarketingName(), BuildInfo.getVersionString(), Activation.getInstance().getActivationKey().getKeyString(),
            additionalInfo).replaceAll(" ", "%20").replaceAll("\n", "%0D%0A") ;
    }

    // Whether the dialog is shown at application startup.
    private final boolean startup ;

    /**
     * Whether the system profile location is writable.  Set by a background check once the dialog
     * is shown.
     */
    boolean profileWritable = false ;

}
