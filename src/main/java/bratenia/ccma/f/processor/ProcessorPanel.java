/*
 * Edits the processor preferences: graph line visibility and colors, an optional initial ppm zoom
 * range, the recent-file count and the standard document directory. The constructor lays out the
 * controls and then attaches listeners whose only job is to call refresh. refresh validates the
 * zoom range and blocks or unblocks OK through the dialog model. It also reports whether any
 * control differs from the stored Prefs, enables the controls and gives every color button the
 * same set of colors in use. loadValues copies Prefs into the controls, apply writes them back,
 * and unbind detaches the listeners; all of them must use the same Prefs keys.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ProcessorPrefKeys;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManWindow;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.ImageUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ProcessorPanel extends PrefsPanel
{
    /**
     * Each line type has a visibility checkbox and a color button; apply, loadValues and refresh
     * treat each pair under its own "processor.show" and "processor.color" keys.
     */
    private final JCheckBox specLineCheckBox = new JCheckBox(Messages.processorSpectrumCheckboxText$);
    private final ColorButton spectrumColor = new ColorButton();
    private final JCheckBox subLineCheckBox = new JCheckBox(Messages.simulatorSublineCheckbox$);
    private final ColorButton subLineColor = new ColorButton();
    /**
     * These three colors have no checkbox; their text labels are created in buildGui and
     * vertically padded to match the checkbox rows.
     */
    private final ColorButton csiColor = new ColorButton();
    private final ColorButton processingToolsColor = new ColorButton();
    private final ColorButton overlayLinesColor = new ColorButton();
    /**
     * Holds the standard-directory flag and the directory path, which apply and refresh read back.
     */
    private FileLocationPanel documentDirChooser = new FileLocationPanel();
    /**
     * The label text is formatted with the ppm unit label, the unit the zoom bounds are entered
     * in.
     */
    private final JCheckBox initialZoomCheckBox = new JCheckBox(Messages.printf(Messages.processorUseZoomCheckboxText$, FrequencyUnit.PPM.getLabel()));
    /**
     * Assigned in the constructor rather than here, but it still exists before buildGui sizes and
     * adds it.
     */
    private final NumberRangeField zoomPanel;
    private final RecentFileCountPanel recentFilesField = new RecentFileCountPanel();

    // Listeners
    private ActionListener actionListener;
    /**
     * Kept as fields so removeListener can detach exactly the instances that addListener attached.
     */
    private ChangeListener changeListener;
    private EditListener zoomListener;

    /**
     * Requires a non-null manager, builds the layout and then attaches listeners, so building the
     * controls triggers no listener-driven refresh.
     */
    public ProcessorPanel(PrefManager prefManager)
    {
        super(prefManager);

        // The check can only follow super, because a Java constructor must call super first; the
        // manager has already been passed up by then.
        if (prefManager == null)
        {
            throw new IllegalArgumentException("null params received!");
        }

        // The range field is given ParameterRanges.ppmSpinner and 0.01; it must exist before
        // buildGui, which reads its preferred size.
        zoomPanel = new NumberRangeField(ParameterRanges.ppmSpinner, 0.01);

        buildGui();
        addListener();
    }

    /**
     * Writes every control into Prefs; refresh compares against the same keys to decide whether
     * anything is unsaved.
     */
    @Override
    public void apply()
    {
        // Graph Panel
        Prefs.setBoolean("processor.show.specline", specLineCheckBox.isSelected());
        Prefs.setBoolean("processor.show.subline", subLineCheckBox.isSelected());
        Prefs.setColor("processor.color.spectrum", spectrumColor.getSelectedColor());
        Prefs.setColor("processor.color.subline", subLineColor.getSelectedColor());
        Prefs.setColor("processor.color.csi", csiColor.getSelectedColor());
        Prefs.setColor(
                "processor.color.processingtools",
                processingToolsColor.getSelectedColor());
        Prefs.setColor(
                "processor.color.overlaylines",
                overlayLinesColor.getSelectedColor());
        // The enabled flag is always stored, but the bounds are written only while it is selected;
        // otherwise the previously stored bounds stay in Prefs.
        final boolean useZoom = initialZoomCheckBox.isSelected();
        Prefs.setBoolean("processor.initial.zoom.enabled", useZoom);
        // Expects a valid range here; refresh blocks OK through the model while the range status
        // is invalid.
        assert zoomPanel.hasValidStatus();
        final DoubleRange zoomRange = zoomPanel.getRange();
        final double low = zoomRange.getLower();
        final double high = zoomRange.getUpper();
        if (useZoom)
        {
            Prefs.setDouble("processor.initial.zoom.left", low);
            Prefs.setDouble("processor.initial.zoom.right", high);
        }
        // The spinner value is turned into a string and parsed back, so its toString must produce
        // a plain integer or parseInt throws NumberFormatException.
        Prefs.setInt("processor.recentfile.count", Integer.parseInt(recentFilesField.getValue().toString()));
        // As with the zoom bounds, the directory is stored only when the standard directory is
        // chosen, and the old value is kept otherwise.
        final boolean useStandardDir = documentDirChooser.isStandardDirSelected();
        Prefs.setBoolean("processor.documentdir.use.standard", useStandardDir);
        final String dir = documentDirChooser.getDirectory().toString();
        if (useStandardDir)
        {
            Prefs.setValue("processor.documentdir.standard", dir);
        }

    }

    /**
     * Mirrors addListener so that no control calls refresh after unbinding, and then releases the
     * directory chooser.
     */
    @Override
    public void unbind()
    {
        removeListener();

        documentDirChooser.detach();
    }

    /**
     * Builds a titled graph panel and a titled file panel below it. The graph panel holds a
     * two-column row, line checkboxes on the left and the remaining colors on the right, with the
     * zoom row beneath it. After super.buildGui it calls refresh so the OK state and unsaved flag
     * match the initial values.
     */
    @Override
    protected void buildGui()
    {
        // Insets are top, left, bottom, right; tpd2 differs only by a 5-pixel top margin, which is
        // used for the recent-files label.
        final Insets tpd = new Insets(0, 10, 10, 0);
        final Insets tpd2 = new Insets(5, 10, 10, 0);
        final Insets noMargins = new Insets(0, 0, 0, 0);

        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(ImageUtils.createTitledBorder(Messages.processorGraphPanelTitle$));
        final JPanel upperPanel = new JPanel(new GridLayout(1, 2));
        upperPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        final JPanel upperLeftPanel = new JPanel(new GridBagLayout());
        final JPanel upperRightPanel = new JPanel(new GridBagLayout());
        final JPanel initialZoomPanel = new JPanel(new GridBagLayout());

        upperPanel.add(upperLeftPanel);
        upperPanel.add(upperRightPanel);

        final GridBagConstraints c0 = new GridBagConstraints();
        c0.fill = GridBagConstraints.HORIZONTAL;
        c0.weightx = 1.0;
        // REMAINDER ends the row after each component, so upperPanel and initialZoomPanel are
        // stacked vertically.
        c0.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(upperPanel, c0);
        panel.add(initialZoomPanel, c0);

        final GridBagConstraints c3 = new GridBagConstraints();
        c3.insets = new Insets(10, 10, 10, 0);
        // GridBagLayout falls back to minimum sizes when space runs short, so pinning the minimum
        // to the preferred size keeps the range field from collapsing.
        zoomPanel.setMinimumSize(zoomPanel.getPreferredSize());
        initialZoomPanel.add(initialZoomCheckBox, c3);
        initialZoomPanel.add(zoomPanel, c3);
        // The trailing empty panel takes all spare width, which keeps the checkbox and the range
        // field packed to the left.
        c3.weightx = 1.0;
        c3.fill = GridBagConstraints.HORIZONTAL;
        initialZoomPanel.add(new JPanel(), c3);

        final GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = tpd;
        c1.anchor = GridBagConstraints.WEST;
        c1.weightx = 0.0;
        // Sets a zero visual margin under the Quaqua client property key; this is a client
        // property, so look-and-feels that don't read the key ignore it.
        specLineCheckBox.putClientProperty("Quaqua.Component.visualMargin", noMargins);
        upperLeftPanel.add(specLineCheckBox, c1);
        upperLeftPanel.add(spectrumColor, c1);
        // A stretching filler ends the first row, so the checkbox and color stay left-aligned and
        // the next add starts a new row.
        c1.weightx = 1.0;
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridwidth = GridBagConstraints.REMAINDER;
        upperLeftPanel.add(new JPanel(), c1);
        // The constraints object is reused, so weight, fill and width are reset; otherwise the
        // next checkbox would be stretched and placed on a row of its own.
        c1.weightx = 0.0;
        c1.fill = GridBagConstraints.NONE;
        c1.gridwidth = 1;
        subLineCheckBox.putClientProperty("Quaqua.Component.visualMargin", noMargins);
        upperLeftPanel.add(subLineCheckBox, c1);
        upperLeftPanel.add(subLineColor, c1);
        c1.weightx = 1.0;
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridwidth = GridBagConstraints.REMAINDER;
        upperLeftPanel.add(new JPanel(), c1);
        // To fill the bottom
        c1.weighty = 1.0;
        // The last filler takes the vertical slack, pushing both checkbox rows to the top when the
        // right column is taller.
        c1.fill = GridBagConstraints.BOTH;
        upperLeftPanel.add(new JPanel(), c1);

        final GridBagConstraints c2 = new GridBagConstraints();
        c2.insets = tpd;
        c2.anchor = GridBagConstraints.WEST;
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        final JLabel csiLineLabel = new JLabel(Messages.processorCSILineLabel$);
        // Only top and bottom are set; left and right stay 0.
        final Insets labelInsets = new Insets(0, 0, 0, 0);
        // Pads each label to the checkbox height so right-column rows line up with left-column
        // rows. For example, a 23-pixel checkbox and a 16-pixel label leave 7, which gives a top
        // of (int) 3.5 = 3 and a bottom of round(3.5) = 4.
        final int height
                = subLineCheckBox.getPreferredSize().height - csiLineLabel.getPreferredSize().height;
        labelInsets.top = (int) (height / 2.0);
        labelInsets.bottom = (int) Math.round(height / 2.0);

        csiLineLabel.setBorder(BorderFactory.createEmptyBorder(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right));
        upperRightPanel.add(csiLineLabel, c2);
        upperRightPanel.add(csiColor, c2);
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        upperRightPanel.add(new JPanel(), c2);
        // Resets the reused constraints after the row-ending filler, the same pattern repeated for
        // the next two rows.
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        c2.gridwidth = 1;

        final JLabel overlayLinesLabel = new JLabel(Messages.processorOverlayLinesLabel$);
        overlayLinesLabel.setBorder(BorderFactory.createEmptyBorder(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right));
        upperRightPanel.add(overlayLinesLabel, c2);
        upperRightPanel.add(overlayLinesColor, c2);
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        upperRightPanel.add(new JPanel(), c2);
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        c2.gridwidth = 1;

        final JLabel processingToolsLabel = new JLabel(Messages.processorProcessingToolsLabel$);
        processingToolsLabel.setBorder(BorderFactory.createEmptyBorder(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right));
        upperRightPanel.add(processingToolsLabel, c2);
        upperRightPanel.add(processingToolsColor, c2);
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        upperRightPanel.add(new JPanel(), c2);

        // The recent-files label and field share the first row, where the field's REMAINDER ends
        // it; the directory chooser, also REMAINDER, gets a row of its own.
        final JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(ImageUtils.createTitledBorder(Messages.processorFilePanelTitle$));
        final GridBagConstraints filePanelConstraints = new GridBagConstraints();
        filePanelConstraints.anchor = GridBagConstraints.LINE_START;
        filePanelConstraints.weightx = 1.0;
        filePanelConstraints.gridwidth = 1;
        filePanelConstraints.insets = tpd2;
        final JLabel recentFilesText = new JLabel(Messages.processorRecentFilesLabelText$);
        filePanel.add(recentFilesText, filePanelConstraints);
        filePanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The label keeps the extra 5-pixel top inset of tpd2; the field and chooser use tpd.
        filePanelConstraints.insets = tpd;
        filePanel.add(recentFilesField, filePanelConstraints);
        filePanel.add(documentDirChooser, filePanelConstraints);

        // Explicit gridx and gridy place the graph panel at row 0 and the file panel at row 1 of
        // this panel.
        final GridBagConstraints fixedGrid = new GridBagConstraints();

        fixedGrid.insets = new Insets(0, 0, 10, 0);
        fixedGrid.fill = GridBagConstraints.HORIZONTAL;
        fixedGrid.gridx = 0;
        fixedGrid.gridy = 0;
        fixedGrid.weightx = 1.0;
        fixedGrid.weighty = 0;
        add(panel, fixedGrid);
        fixedGrid.gridx = 0;
        fixedGrid.gridy = 1;
        fixedGrid.insets = new Insets(0, 0, 0, 0);
        add(filePanel, fixedGrid);
        // Runs after this panel's own components have been added.
        super.buildGui();
        refresh();
    }

    /**
     * Load saved values from preferences.
     */
    @Override
    protected void loadValues()
    {
        // Graph Panel
        specLineCheckBox.setSelected(Prefs.getBoolean("processor.show.specline"));
        subLineCheckBox.setSelected(Prefs.getBoolean("processor.show.subline"));
        spectrumColor.setSelectedColor(Prefs.getColor("processor.color.spectrum"));
        subLineColor.setSelectedColor(Prefs.getColor("processor.color.subline"));
        csiColor.setSelectedColor(Prefs.getColor("processor.color.csi"));
        processingToolsColor.setSelectedColor(Prefs.getColor("processor.color.processingtools"));
        overlayLinesColor.setSelectedColor(Prefs.getColor("processor.color.overlaylines"));
        initialZoomCheckBox.setSelected(Prefs.getBoolean("processor.initial.zoom.enabled"));
        // The bounds are loaded whether or not the initial zoom is enabled, so unchecking and
        // rechecking the box shows the stored range.
        final double low = Prefs.getDouble("processor.initial.zoom.left");
        final double high = Prefs.getDouble("processor.initial.zoom.right");
        final DoubleRange range = new DoubleRange(low, high);
        zoomPanel.setRange(range);
        int recentPref = Prefs.getInt("processor.recentfile.count");
        // A stored count outside 1..10 is replaced by 5; for example, 0 or 12 both load as 5.
        // apply writes back whatever the field holds.
        if (recentPref > 10 || recentPref < 1)
        {
            recentPref = 5;
        }
        recentFilesField.setValue(recentPref);
        final boolean useStandardDir = Prefs.getBoolean("processor.documentdir.use.standard");
        documentDirChooser.setUseStandardDir(useStandardDir);
        // If the stored path is not an existing directory, for example a deleted folder, the
        // chooser shows the default standard directory instead.
        Path dir = Paths.get(Prefs.getString("processor.documentdir.standard"));
        if (!Files.isDirectory(dir))
        {
            dir = Paths.get(ProcessorPrefKeys.DEFAULT_STANDARD_DOCDIR);
        }
        documentDirChooser.setDirectory(dir);
    }

    /**
     * Called after every control change. It reads the dialog model and window from the inherited
     * prefsDialog, and enabling follows isEnabled().
     */
    @Override
    protected void refresh()
    {
        final PrefsModel model = prefsDialog.getModel();
        final boolean selected = isEnabled();
        final PrefManWindow window = prefsDialog.getWindow();

        // Stays false when there is no window or the range is invalid, so in those cases the zoom
        // bounds never count as changed.
        boolean changedZoomValue = false;
        if (window != null)
        {
            final LengthStatus status = zoomPanel.computeStatus();
            // This id identifies the OK block that this panel sets and later clears.
            final String requesterId = "ProcessorPanel";
            if (status.isValid())
            {
                model.setCondition((StatusMessage) null);
                model.setOkBlockedBy(false, requesterId);
                final DoubleRange zoomRange = zoomPanel.getRange();
                final double currentLow = zoomRange.getLower();
                final double currentHigh = zoomRange.getUpper();
                // Uses exact double comparison against the stored bounds, so any typed difference,
                // however small, counts as a change.
                final boolean changedLow = (currentLow != Prefs.getDouble("processor.initial.zoom.left"));
                final boolean changedHigh = (currentHigh != Prefs.getDouble("processor.initial.zoom.right"));
                changedZoomValue = changedLow || changedHigh;
            }
            else
            {
                // On an invalid range the model shows the field's status text as an error and OK
                // stays blocked until a valid edit runs refresh again.
                final String errorMessage = zoomPanel.getRangeStatusText(false);
                model.setCondition(new StatusMessage(errorMessage, Severity.ERR));
                model.setOkBlockedBy(true, requesterId);
            }
        }

        // Unsaved means any control differs from Prefs. The non-short-circuit & evaluates every
        // comparison. Colors are compared as getRGB ARGB ints against Prefs.getInt of the color
        // key. The zoom bounds matter only while the checkbox is selected, so with the box on,
        // changing the left bound from 0 to 1 makes that term false and sets unsaved. The
        // directory matters only while the standard directory is chosen.
        final boolean unsaved
                = !((specLineCheckBox.isSelected() == Prefs.getBoolean("processor.show.specline"))
                & (subLineCheckBox.isSelected() == Prefs.getBoolean("processor.show.subline"))
                & (spectrumColor.getSelectedColor().getRGB() == Prefs.getInt("processor.color.spectrum"))
                & (subLineColor.getSelectedColor().getRGB() == Prefs.getInt("processor.color.subline"))
                & (csiColor.getSelectedColor().getRGB() == Prefs.getInt("processor.color.csi"))
                & (processingToolsColor.getSelectedColor().getRGB() == Prefs.getInt("processor.color.processingtools"))
                & (overlayLinesColor.getSelectedColor().getRGB() == Prefs.getInt("processor.color.overlaylines"))
                & (initialZoomCheckBox.isSelected() == Prefs.getBoolean("processor.initial.zoom.enabled"))
                & ((!initialZoomCheckBox.isSelected()) || (!changedZoomValue))
                & (Integer.parseInt(recentFilesField.getValue().toString()) == Prefs.getInt("processor.recentfile.count"))
                & (documentDirChooser.isStandardDirSelected() == Prefs.getBoolean("processor.documentdir.use.standard"))
                & ((!documentDirChooser.isStandardDirSelected())
                        || (documentDirChooser.getDirectory().toString().equals(Prefs.getString("processor.documentdir.standard")))));

        // The unsaved flag is reported under the PROCESSOR mode name.
        model.updateRequester(unsaved, PrefMode.PROCESSOR.toString());

        // The range field is enabled only when the panel is enabled and the initial zoom checkbox
        // is selected.
        zoomPanel.setEnabled(selected && initialZoomCheckBox.isSelected());
        initialZoomCheckBox.setEnabled(selected);
        documentDirChooser.setEnabled(selected);
        recentFilesField.setEnabled(selected);
        spectrumColor.setEnabled(selected);
        specLineCheckBox.setEnabled(selected);
        subLineColor.setEnabled(selected);
        subLineCheckBox.setEnabled(selected);
        csiColor.setEnabled(selected);
        processingToolsColor.setEnabled(selected);
        overlayLinesColor.setEnabled(selected);
        // The set removes duplicate colors, so two buttons showing the same red give four entries
        // instead of five; the same set object is then handed to every color button.
        final Set<Color> colors = Sets.newHashSet();
        colors.add(spectrumColor.getSelectedColor());
        colors.add(subLineColor.getSelectedColor());
        colors.add(csiColor.getSelectedColor());
        colors.add(processingToolsColor.getSelectedColor());
        colors.add(overlayLinesColor.getSelectedColor());
        spectrumColor.setRecentColors(colors);
        subLineColor.setRecentColors(colors);
        csiColor.setRecentColors(colors);
        processingToolsColor.setRecentColors(colors);
        overlayLinesColor.setRecentColors(colors);
    }

    /**
     * Every listener only calls refresh. The spinner reports through a ChangeListener, and the
     * range field reports both typing (onEdit) and committed values (onValueChanged).
     */
    private void addListener()
    {
        actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                refresh();
            }
        };
        specLineCheckBox.addActionListener(actionListener);
        subLineCheckBox.addActionListener(actionListener);
        initialZoomCheckBox.addActionListener(actionListener);
        documentDirChooser.addListener(actionListener);
        spectrumColor.addActionListener(actionListener);
        subLineColor.addActionListener(actionListener);
        csiColor.addActionListener(actionListener);
        processingToolsColor.addActionListener(actionListener);
        overlayLinesColor.addActionListener(actionListener);
        changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                refresh();
            }

        };
        recentFilesField.addChangeListener(changeListener);

        // Extends NoOpEditListener so only the two overridden callbacks need code.
        zoomListener = new NoOpEditListener()
        {
            @Override
            public void onEdit(final TextChangeEvent event)
            {
                refresh();
            }

            @Override
            public void onValueChanged(final Object value)
            {
                refresh();
            }
        };
        zoomPanel.addEditListener(zoomListener);

    }

    /**
     * Must detach every listener that addListener attaches, since a control left attached would
     * keep calling refresh after unbind.
     */
    private void removeListener()
    {
        specLineCheckBox.removeActionListener(actionListener);
        subLineCheckBox.removeActionListener(actionListener);
        initialZoomCheckBox.removeActionListener(actionListener);
        documentDirChooser.removeListener(actionListener);
        spectrumColor.removeActionListener(actionListener);
        subLineColor.removeActionListener(actionListener);
        csiColor.removeActionListener(actionListener);
        processingToolsColor.removeActionListener(actionListener);
        overlayLinesColor.removeActionListener(actionListener);
        recentFilesField.removeChangeListener(changeListener);
        zoomPanel.removeEditListener(zoomListener);
    }
}
