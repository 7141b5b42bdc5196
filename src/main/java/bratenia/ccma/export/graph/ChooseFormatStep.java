package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.export.graph.GraphExportSettings.ImageFormat;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Wizard page for choosing the export file format, supported by a combo field for choosing the format
 */
final class ChooseFormatStep extends WizardPage
{

    // instance data members
    private final SearchComboBox formatCombo;
    private final JCheckBox shadeCheckBox = new JCheckBox(CommonMessages.exportGraphWiz1ShadeAreaCheckBoxText$);
    private final JLabel previewLabel;
    private ActionListener listener;
    private StateListener observer;

    /**
     * Constructor
     *
     * @param exportGraphWizard the parent Wizard
     */
    public ChooseFormatStep(final ExportGraphWizard exportGraphWizard)
    {
        super("chooseFormatStep", exportGraphWizard, CommonMessages.exportGraphWiz1Title$, CommonMessages.exportGraphWiz1Summary$);

        final ImageFormat[] formats = ImageFormat.values();
        this.formatCombo = new SearchComboBox(formats);
        this.previewLabel = new JLabel();

        // Build UI, add listeners
        buildLayout();
        registerListeners();
    }

    @Override
    protected void release()
    {
        unregisterListeners();
    }

    /**
     * Adds listeners to the UI controls for display of the appropriate state
     */
    private void registerListeners()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        // Add GUI listeners
        this.listener = new ActionListener()
        {
            @Override
            @SuppressWarnings("null")
            public void actionPerformed(final ActionEvent e)
            {
                final Object source = e.getSource();

                ImageFormat format = null;

                if (source == ChooseFormatStep.this.formatCombo)
                {
                    format = (ImageFormat) ChooseFormatStep.this.formatCombo.getSelectedItem();
                    settings.setFormat(format);
                }
                else if (source == ChooseFormatStep.this.shadeCheckBox)
                {
                    // The setting is stored as the inverse of the checkbox state; refreshState
                    // inverts it back when displaying.
                    settings.setShadeArea(!ChooseFormatStep.this.shadeCheckBox.isSelected());
                }
            }
        };

        this.formatCombo.addActionListener(this.listener);
        this.shadeCheckBox.addActionListener(this.listener);

        // Add listeners for key properties
        this.observer = new StateListener()
        {
            @Override
            public void onStateChanged(@SuppressWarnings("unused") final ObservableState pendingChange,
                    @SuppressWarnings("unused") final String modelProperty)
            {
                refreshState();
            }
        };

        settings.addPropertyListener(this.observer, "ed.format");
        settings.addPropertyListener(this.observer, "ed.shade");
    }

    /**
     * Removes listeners from the UI controls
     */
    private void unregisterListeners()
    {
        // Remove GUI listeners
        this.formatCombo.removeActionListener(this.listener);
        this.shadeCheckBox.removeActionListener(this.listener);

        // Remove model listeners
        ((GraphExportSettings) getWizard().getResult()).removeListener(this.observer);
    }

    /**
     * Creates the initial UI layout
     */
    private void buildLayout()
    {
        // Add a combo for export file type
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // PNG is selected at construction; refreshState below then replaces it with whatever
        // format the settings hold.
        this.formatCombo.setSelectedItem(ImageFormat.PNG);

        // File description panel
        final JPanel descPanel = new JPanel(new GridBagLayout());
        final Border newTitledBorder = ImageUtils.createTitledBorder(CommonMessages.exportGraphWiz1DescriptionBorderTitle$);
        descPanel.setBorder(newTitledBorder);
        final Dimension descPanelSize = new Dimension(350, 100);
        descPanel.setPreferredSize(descPanelSize);
        descPanel.setMinimumSize(descPanelSize);

        final Font f = UIManager.getFont("LabelFont");

        if (Platform.isLabelFontSupported() && (f != null))
        {
            this.previewLabel.setFont(f);
        }

        this.previewLabel.setText(ImageFormat.PNG.getDescription());
        final Dimension previewSize = new Dimension(320, 80);
        this.previewLabel.setPreferredSize(previewSize);
        this.previewLabel.setMinimumSize(previewSize);
        gbc.insets = new Insets(0, 10, 0, 10);
        descPanel.add(this.previewLabel, gbc);

        // Add components to control panel
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 10, 0);
        add(this.formatCombo, gbc);
        gbc.insets = new Insets(0, 0, 0, 0);
        add(descPanel, gbc);
        gbc.insets = new Insets(20, 0, 0, 0);
        add(this.shadeCheckBox, gbc);

        // Ensure state matches the UI
        refreshState();
    }

    /**
     * Refreshes the UI controls of this wizard page in response to a model change
     */
    @SuppressWarnings("boxing")
    private void refreshState()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        // A format is always selected, so this page is always complete.
        setFirstPage(true);

        // Update UI
        final ImageFormat format = settings.getFormat();

        this.formatCombo.setSelectedItem(format);
        this.previewLabel.setText(format.getDescription());

        final boolean shading = settings.getShadeArea();
        // For formats without shading, the checkbox is disabled but still shows the stored value.
        this.shadeCheckBox.setEnabled(format.getSupportsShading());

        // Note: The field says 'shade area' but the setting is in reverse, so invert before setting
        this.shadeCheckBox.setSelected(!shading);
    }
}
