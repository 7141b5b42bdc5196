/*
 * Preferences page for graph line colors and visibility, the initial zoom range, the recent-file
 * count and the document directory. The constructor builds the layout, which ends by calling
 * refresh, and only then attaches listeners. From then on, every edit to a control calls refresh.
 * refresh validates the zoom range, blocks or unblocks OK in the shared PrefsModel, and reports
 * whether the controls differ from the stored Prefs. loadValues copies stored Prefs into the
 * controls, apply writes the controls back to Prefs, and unbind detaches the listeners and the
 * directory chooser.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ViewerDefaults;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.ui.swing.StatusLabel;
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

/**
 * Customizer Preference panel, contains options for modifying
 * customizable preferences
 *
 */
public final class CustomizerPanel extends PrefsPanel {

    // Components
    private final JCheckBox sublineCheckBox = new JCheckBox(Messages.customizerSublineCheckbox$);
    /**
     * Each line type pairs a visibility checkbox or label with a color button; the selected colors
     * are written to and compared against the matching "customizer.color.*" keys.
     */
    private final ColorButton sublineColorButton = new ColorButton();
    private final JCheckBox complineCheckBox = new JCheckBox(Messages.customizerComplineCheckbox$);
    private final ColorButton complineColorButton = new ColorButton();
    private final ColorButton selectlineColorButton = new ColorButton();
    private final ColorButton overlayLinesColorButton = new ColorButton();

    // file location component
    private FileLocationPanel documentDirChooser = new FileLocationPanel();

    /**
     * The label text is a message template filled with the display name of the PPM frequency unit.
     */
    private final JCheckBox zoomCheckBox = new JCheckBox(Messages.printf(Messages.customizerUseZoomCheckboxText$,
                                                                         FrequencyUnit.PPM.getDisplayName()));
    /**
     * Assigned in the constructor before buildGui, since buildGui lays this field out and refresh
     * reads its status.
     */
    private final NumberRangeField zoomSlider;

    /**
     * Its value is parsed as an int from its toString, in both apply and refresh.
     */
    private final RecentFileCountPanel recentFilesField = new RecentFileCountPanel();

    // Listeners
    private ActionListener actionListener;
    /**
     * The listener instances are kept in fields so that removeListener can detach exactly the
     * objects that addListener attached.
     */
    private ChangeListener changeListener;
    private EditListener zoomListener;

    /**
     * Constructor
     *
     * @param manager Container for the Customizer panel, cannot be null
     */
    public CustomizerPanel(final PrefManager manager) {
        // The superclass constructor receives the manager before the null check here runs.
        super(manager);

        if (manager == null) {
            throw new IllegalArgumentException("null params received!");
        }

        // Created here rather than at its declaration, but still before buildGui, which adds it to
        // the zoom row.
        zoomSlider = new NumberRangeField(ParameterRanges.ppmSpinner, 0.01d);

        // buildGui finishes with refresh, which runs before any listener exists. That first
        // refresh therefore triggers no listener-driven calls of its own.
        buildGui();
        addListener();
    }

    /**
     * Writes every control to Prefs. The zoom bounds are written only while zoom is checked, and
     * the directory only while the standard directory is selected; otherwise the previously stored
     * values stay.
     */
    @Override
    public void apply() {
        Prefs.setBoolean("customizer.show.compline", complineCheckBox.isSelected());
        Prefs.setBoolean("customizer.show.subline", sublineCheckBox.isSelected());
        Prefs.setColor("customizer.color.compline", complineColorButton.getSelectedColor());
        Prefs.setColor("customizer.color.selectline", selectlineColorButton.getSelectedColor());
        Prefs.setColor("customizer.color.subline", sublineColorButton.getSelectedColor());
        Prefs.setColor("customizer.color.overlaylines", overlayLinesColorButton.getSelectedColor());

        final boolean useZoom = zoomCheckBox.isSelected();
        Prefs.setBoolean("customizer.initial.zoom.enabled", useZoom);
        // With assertions enabled, this requires a valid zoom range. refresh blocks OK whenever
        // the range is invalid.
        assert zoomSlider.hasValidStatus();
        final DoubleRange range = zoomSlider.getRange();
        // The upper bound is stored as the left edge and the lower bound as the right edge;
        // refresh compares them the same way.
        final double left = range.getUpper();
        final double right = range.getLower();
        if (useZoom) {
            Prefs.setDouble("customizer.initial.zoom.left", left);
            Prefs.setDouble("customizer.initial.zoom.right", right);
        }
        // Integer.parseInt throws NumberFormatException if the field's value does not print as a
        // plain integer.
        Prefs.setInt("customizer.recentfile.count",
                     Integer.parseInt(recentFilesField.getValue().toString()));
        final boolean useStandard = documentDirChooser.isStandardDirSelected();
        Prefs.setBoolean("customizer.documentdir.use.standard", useStandard);
        final String directory = documentDirChooser.getDirectory().toString();
        if (useStandard) {
            Prefs.setValue("customizer.documentdir.standard", directory);
        }
    }

    /**
     * After this call, control edits no longer reach refresh, so the model stops receiving dirty
     * or OK-blocked updates from this panel.
     */
    @Override
    public void unbind() {
        removeListener();
        documentDirChooser.detach();
    }

    @Override
    @SuppressWarnings("PMD.ConfusingTernary")
    protected void buildGui() {

        // These insets are shared by the checkbox, color and recent-file rows: 10 px on the left
        // and bottom, none on the top and right.
        final Insets checkInsets = new Insets(0, 10, 10, 0);
        final Insets recentLabelInsets = new Insets(5, 10, 10, 0);
        final Insets noInsets = new Insets(0, 0, 0, 0);

        final JPanel graphPanel = new JPanel(new GridBagLayout());
        graphPanel.setBorder(ImageUtils.createTitledBorder(Messages.customizerGraphPanelTitle$));

        final JPanel colorsPanel = new JPanel(new GridLayout(1, 2));
        colorsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        final JPanel checkboxPanel = new JPanel(new GridBagLayout());

        final JPanel colorRowsPanel = new JPanel(new GridBagLayout());
        final JPanel zoomRow = new JPanel(new GridBagLayout());

        colorsPanel.add(checkboxPanel);
        colorsPanel.add(colorRowsPanel);

        // REMAINDER gives colorsPanel and zoomRow a full row each, so they stack vertically inside
        // graphPanel.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        graphPanel.add(colorsPanel, c);
        graphPanel.add(zoomRow, c);

        // zoomRow
        // ---[checkbox][zoomSlider][spacer]
        c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 0);
        // Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking the
        // range field when space runs short.
        zoomSlider.setMinimumSize(zoomSlider.getPreferredSize());
        zoomRow.add(zoomCheckBox, c);
        zoomRow.add(zoomSlider, c);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The trailing empty panel takes all of the horizontal weight, which keeps the checkbox
        // and range field packed to the left.
        zoomRow.add(new JPanel(), c);

        // checkboxPanel
        // ---[checkbox][colorButton][spacer]
        c = new GridBagConstraints();
        c.insets = checkInsets;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;

        // Inhibit Quaqua's visual margin treatment of checkbox.
        complineCheckBox.putClientProperty("Quaqua.Component.visualMargin", noInsets);
        checkboxPanel.add(complineCheckBox, c);
        checkboxPanel.add(complineColorButton, c);

        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        checkboxPanel.add(new JPanel(), c);

        // The constraints are reset to a single non-stretching cell so that the second checkbox
        // row starts like the first.
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        sublineCheckBox.putClientProperty("Quaqua.Component.visualMargin", noInsets);
        checkboxPanel.add(sublineCheckBox, c);
        checkboxPanel.add(sublineColorButton, c);

        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        checkboxPanel.add(new JPanel(), c);

        // colorRowsPanel
        // ---[label][colorButton][spacer]
        c = new GridBagConstraints();
        c.insets = checkInsets;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        final JLabel selectlineLabel = new JLabel(Messages.customizerSelectlineLabel$);

        // use subline checkbox's preferred height
        final Insets labelInsets = new Insets(0, 0, 0, 0);
        // The label is padded to the checkbox's height so that its row lines up with the checkbox
        // rows beside it. For example, a checkbox 23 px tall and a label 16 px tall give a
        // difference of 7: the top gets (int)3.5 = 3, and the bottom gets Math.round(3.5) = 4,
        // which adds back up to 7.
        final int heightDiff = sublineCheckBox.getPreferredSize().height - selectlineLabel.getPreferredSize().height;
        labelInsets.top = (int) (heightDiff / 2d);
        labelInsets.bottom = (int) (Math.round(heightDiff / 2d));
        selectlineLabel.setBorder(BorderFactory.createEmptyBorder(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right));

        colorRowsPanel.add(selectlineLabel, c);
        colorRowsPanel.add(selectlineColorButton, c);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        colorRowsPanel.add(new JPanel(), c);
        // The constraints are reset after the filler so that the overlay-lines row starts in a
        // fresh single cell.
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        final JLabel overlayLinesLabel = new JLabel(Messages.customizerOverlayLinesLabel$);
        // The same padding computed for the select-line label is reused, so both label rows share
        // one height.
        overlayLinesLabel.setBorder(BorderFactory.createEmptyBorder(labelInsets.top, labelInsets.left, labelInsets.bottom, labelInsets.right));
        colorRowsPanel.add(overlayLinesLabel, c);
        colorRowsPanel.add(overlayLinesColorButton, c);

        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        colorRowsPanel.add(new JPanel(), c);

        final JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(ImageUtils.createTitledBorder(Messages.customizerFilePanelTitle$));

        c = new GridBagConstraints();
        // The label takes one cell. The recent-file field then ends that row, and the directory
        // chooser gets a row of its own.
        c.anchor = GridBagConstraints.LINE_START;
        c.weightx = 1;
        c.gridwidth = 1;
        c.insets = recentLabelInsets;

        filePanel.add(new JLabel(Messages.customizerRecentFilesLabelText$), c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = checkInsets;

        filePanel.add(recentFilesField, c);
        filePanel.add(documentDirChooser, c);

        // CustomizerPanel (top-level)
        //  --[graphPanel]
        //  --[ filePanel]
        c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 10, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Explicit grid positions place graphPanel at row 0 and filePanel at row 1.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        c.weighty = 0d;

        add(graphPanel, c);

        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(0, 0, 0, 0);

        add(filePanel, c);

        // The superclass layout step runs after this panel's components have been added.
        super.buildGui();

        // Calling refresh sets the initial enabled state, the dirty state and the recent colors
        // from whatever values the controls hold at this point.
        refresh();
    }
    /**
     * Reads stored Prefs into the controls, replacing unusable stored values with fallbacks.
     */
    @Override
    protected void loadValues() {
        complineCheckBox.setSelected(Prefs.getBoolean("customizer.show.compline"));
        sublineCheckBox.setSelected(Prefs.getBoolean("customizer.show.subline"));
        sublineColorButton.setSelectedColor(Prefs.getColor("customizer.color.subline"));
        complineColorButton.setSelectedColor(Prefs.getColor("customizer.color.compline"));
        selectlineColorButton.setSelectedColor(Prefs.getColor("customizer.color.selectline"));
        overlayLinesColorButton.setSelectedColor(Prefs.getColor("customizer.color.overlaylines"));
        zoomCheckBox.setSelected(Prefs.getBoolean("customizer.initial.zoom.enabled"));
        final double left = Prefs.getDouble("customizer.initial.zoom.left");
        final double right = Prefs.getDouble("customizer.initial.zoom.right");
        zoomSlider.setRange(new DoubleRange(left, right));
        int recentFilesCount = Prefs.getInt("customizer.recentfile.count");
        // A stored count outside 1 to 10 becomes 5. For example, 0 or 12 loads as 5, while 7 loads
        // unchanged.
        if (recentFilesCount > 10 || recentFilesCount < 1) {
            recentFilesCount = 5;
        }
        recentFilesField.setValue(recentFilesCount);
        documentDirChooser.setUseStandardDir(Prefs.getBoolean("customizer.documentdir.use.standard"));
        Path documentDir = Paths.get(Prefs.getString("customizer.documentdir.standard"));
        // A stored path that is not an existing directory is replaced by
        // ViewerDefaults.DEFAULT_STANDARD_DOCDIR.
        if (!Files.isDirectory(documentDir)) { // fall back to the default one
            documentDir = Paths.get(ViewerDefaults.DEFAULT_STANDARD_DOCDIR);
        }
        documentDirChooser.setDirectory(documentDir);
    }

    /**
     * Recomputes the validation state, the dirty state, the enabled states and the shared
     * recent-color list from the current controls.
     */
    @Override
    protected void refresh() {
        final PrefsModel model = prefsDialog.getModel();
        final boolean enabled = isEnabled();
        final PrefManWindow window = prefsDialog.getWindow();
        boolean differentZooms = false;
        // When the window is null, zoom validation is skipped entirely and differentZooms stays
        // false, so the zoom bounds cannot make the panel dirty.
        if (window != null) {
            final LengthStatus status = zoomSlider.computeStatus();
            final String requester = "CustomizerPanel";
            // A valid range clears the condition and removes this panel's OK block. An invalid
            // range shows its status text as an error and adds the block. Both use the fixed
            // requester "CustomizerPanel".
            if (status.isValid()) {
                model.setCondition(null);
                model.setOkBlockedBy(false, requester);
                final DoubleRange range = zoomSlider.getRange();
                final double zoomLeft = range.getUpper();
                final double zoomRight = range.getLower();
                final boolean zoomLeftDiff = zoomLeft != Prefs.getDouble("customizer.initial.zoom.left");
                final boolean zoomRightDiff = zoomRight != Prefs.getDouble("customizer.initial.zoom.right");
                if (zoomLeftDiff || zoomRightDiff) {
                    differentZooms = true;
                }
            } else {
                final String statusText = zoomSlider.getRangeStatusText(false);
                model.setCondition(new StatusLabel.StatusMessage(statusText, StatusLabel.Severity.ERR));
                model.setOkBlockedBy(true, requester);
            }
        }
        // Each comparison is joined with the non-short-circuit &, so every Prefs read runs on
        // every refresh. Colors are compared by their RGB ints against the stored int values. A
        // changed zoom range or directory counts only while its checkbox or standard-directory
        // option is selected.
        final boolean prefsChanged = !(complineCheckBox.isSelected()      == Prefs.getBoolean("customizer.show.compline") &
                               sublineCheckBox.isSelected()       == Prefs.getBoolean("customizer.show.subline") &
                               sublineColorButton.getSelectedColor().getRGB()    == Prefs.getInt("customizer.color.subline") &
                               complineColorButton.getSelectedColor().getRGB()   == Prefs.getInt("customizer.color.compline") &
                               selectlineColorButton.getSelectedColor().getRGB() == Prefs.getInt("customizer.color.selectline") &
                               overlayLinesColorButton.getSelectedColor().getRGB() == Prefs.getInt("customizer.color.overlaylines") &
                               zoomCheckBox.isSelected()          == Prefs.getBoolean("customizer.initial.zoom.enabled") &
                               !(zoomCheckBox.isSelected() && differentZooms) &
                               Integer.parseInt(recentFilesField.getValue().toString()) == Prefs.getInt("customizer.recentfile.count") &
                               documentDirChooser.isStandardDirSelected() == Prefs.getBoolean("customizer.documentdir.use.standard") &
                               !(documentDirChooser.isStandardDirSelected() && !documentDirChooser.getDirectory().toString().equals(Prefs.getString("customizer.documentdir.standard"))));
        // Dirtiness is reported under the CUSTOMIZER mode name, which is a separate id from the
        // "CustomizerPanel" id used for OK blocking.
        model.updateRequester(prefsChanged, PrefMode.CUSTOMIZER.toString());
        // The range field is editable only while the panel is enabled and zoom is checked.
        zoomSlider.setEnabled(enabled && zoomCheckBox.isSelected());
        zoomCheckBox.setEnabled(enabled);
        documentDirChooser.setEnabled(enabled);
        recentFilesField.setEnabled(enabled);
        sublineColorButton.setEnabled(enabled);
        sublineCheckBox.setEnabled(enabled);
        complineColorButton.setEnabled(enabled);
        complineCheckBox.setEnabled(enabled);
        selectlineColorButton.setEnabled(enabled);
        overlayLinesColorButton.setEnabled(enabled);

        // Set the recently used colors
        final Set recentColors = Sets.newHashSet();
        recentColors.add(complineColorButton.getSelectedColor());
        recentColors.add(selectlineColorButton.getSelectedColor());
        recentColors.add(sublineColorButton.getSelectedColor());
        recentColors.add(overlayLinesColorButton.getSelectedColor());
        complineColorButton.setRecentColors(recentColors);
        selectlineColorButton.setRecentColors(recentColors);
        sublineColorButton.setRecentColors(recentColors);
        overlayLinesColorButton.setRecentColors(recentColors);
    }

    /**
     * Every editable control leads back to refresh, so dirty and OK state stay current after each
     * change.
     */
    private void addListener() {
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                refresh();
            }
        };
        complineCheckBox.addActionListener(actionListener);
        sublineCheckBox.addActionListener(actionListener);
        zoomCheckBox.addActionListener(actionListener);
        documentDirChooser.addListener(actionListener);

        complineColorButton.addActionListener(actionListener);
        selectlineColorButton.addActionListener(actionListener);
        sublineColorButton.addActionListener(actionListener);
        overlayLinesColorButton.addActionListener(actionListener);

        changeListener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                refresh();
            }
        };
        recentFilesField.addChangeListener(changeListener);

        // Both typing and committed value changes trigger refresh, so an invalid range blocks OK
        // while the user is still editing.
        zoomListener = new NoOpEditListener() {
            @Override
            public void onEdit(final TextChangeEvent event) {
                refresh();
            }
            @Override
            public void onValueChanged(final Object value) {
                refresh();
            }
        };
        zoomSlider.addEditListener(zoomListener);
    }

    /**
     * Detaches exactly the listener instances created in addListener.
     */
    private void removeListener() {
        complineCheckBox.removeActionListener(actionListener);
        sublineCheckBox.removeActionListener(actionListener);
        zoomCheckBox.removeActionListener(actionListener);
        documentDirChooser.removeListener(actionListener);

        complineColorButton.removeActionListener(actionListener);
        selectlineColorButton.removeActionListener(actionListener);
        sublineColorButton.removeActionListener(actionListener);
        overlayLinesColorButton.removeActionListener(actionListener);
        recentFilesField.removeChangeListener(changeListener);
        zoomSlider.removeEditListener(zoomListener);
    }
}
