/*
 * Backs the profiler preferences page with checkboxes, color buttons, a ppm zoom range field, a
 * recent-file count and a document directory chooser. Values flow from Prefs into the widgets in
 * loadValues, and apply writes them back under the same keys. Every widget reports edits through
 * addListener's listeners to refresh. refresh validates the zoom range, can block the dialog's OK
 * button, and reports to the dialog model whether any widget differs from the stored preferences.
 * The constructor builds the widgets before wiring listeners, and unbind detaches those same
 * listeners.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ProfilerPrefKeys;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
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

/**
 * Provides UI for profiler mode preferences panel.
 */
public final class ProfilerPanel extends PrefsPanel
{
    /**
     * Binding to profiler.show.specline
     */
    private final JCheckBox spectrumCheckBox = new JCheckBox(Messages.profilerSpectrumCheckboxText$);

    /**
     * Binding to profiler.color.spectrum
     */
    private final ColorButton spectrumColor = new ColorButton();

    /**
     * Binding to profiler.show.sumline
     */
    private final JCheckBox sumlineCheckBox = new JCheckBox(Messages.profilerSumlineCheckbox$);

    /**
     * Binding to profiler.color.sumline
     */
    private final ColorButton sumlineColor = new ColorButton();

    /**
     * Binding to profiler.show.subline
     */
    private final JCheckBox sublineCheckBox = new JCheckBox(Messages.profilerSublineCheckbox$);

    /**
     * Binding to profiler.color.subline
     */
    private final ColorButton sublineColor = new ColorButton();

    /**
     * Binding to profiler.color.selectline The color for the selection line.
     */
    private final ColorButton selectlineColor = new ColorButton();

    /**
     * Binding to profiler.color.overlaylines The color for the overlay lines.
     */
    private final ColorButton overlayColor = new ColorButton();

    /**
     * Binding to profiler.documentdir.use.standard and profiler.documentdir.standard.
     */
    private FileLocationPanel documentDirChooser = new FileLocationPanel();

    /**
     * Binding to profiler.initial.zoom.enabled
     */
    private final JCheckBox zoomCheckBox = new JCheckBox(Messages.printf(Messages.profilerUseZoomCheckboxText$,
            FrequencyUnit.PPM.getSymbol()));

    /**
     * Widget which accepts the initial profile window zoom range, a range of ppm values.
     */
    private final NumberRangeField zoomRange;

    /**
     * Panel to manage the profiler.recentfile.count preference.
     */
    private final RecentFileCountPanel recentFiles = new RecentFileCountPanel();

    /**
     * Action listeners to detect changes to the checkboxes and color widgets.
     */
    private ActionListener actionListener;

    /**
     * Change listener to detect changes in recent file count
     */
    private ChangeListener changeListener;

    /**
     * Listener to detect changes in the zoom range.
     */
    private EditListener rangeListener;

    /**
     * Constructor for ProfilerPanel.
     * 
     * @param prefsDialog - Instance of prefs dialog manager.
     */
    public ProfilerPanel(final PrefManager prefsDialog)
    {
        // Java requires the superclass call first, so the null check can only run after the
        // superclass constructor has already received the argument.
        super(prefsDialog);
        if (prefsDialog == null)
        {
            throw new IllegalArgumentException("null params received!");
        }
        // The zoom field must be assigned before buildGui, because buildGui adds it to a layout
        // and reads its preferred size.
        zoomRange =
                new NumberRangeField(ParameterRanges.ppmSpinner, 0.01);
        // Layout comes before listener wiring, so no listener can fire refresh on a half-built
        // panel.
        buildGui();
        addListener();
    }

    /**
     * This method will commit any changes to the preferences.
     */
    @Override
    public void apply()
    {
        // Booleans and colors are written unconditionally, so every apply overwrites all eight
        // display keys even when only one changed.
        Prefs.setBoolean("profiler.show.specline", spectrumCheckBox.isSelected());
        Prefs.setBoolean("profiler.show.sumline", sumlineCheckBox.isSelected());
        Prefs.setBoolean("profiler.show.subline", sublineCheckBox.isSelected());
        Prefs.setColor("profiler.color.spectrum", spectrumColor.getSelectedColor());
        Prefs.setColor("profiler.color.sumline", sumlineColor.getSelectedColor());
        Prefs.setColor("profiler.color.subline", sublineColor.getSelectedColor());
        Prefs.setColor("profiler.color.selectline", selectlineColor.getSelectedColor());
        Prefs.setColor("profiler.color.overlaylines", overlayColor.getSelectedColor());
        // The enabled flag is always stored, but the range below is stored only when it is on. A
        // disabled zoom therefore keeps the previously saved bounds.
        boolean zoomEnabled = zoomCheckBox.isSelected();
        Prefs.setBoolean("profiler.initial.zoom.enabled", zoomEnabled);
        // This assertion runs only when the JVM enables assertions. It relies on refresh having
        // blocked OK while the range status was invalid.
        assert (this.zoomRange.hasValidStatus());
        DoubleRange value = zoomRange.getRange();
        // The left key receives the range's upper value and the right key its lower value.
        // loadValues and refresh use the same mapping, so a change here must be mirrored in both.
        double zoomLeft = value.getUpper();
        double zoomRight = value.getLower();
        if (zoomEnabled)
        {
            Prefs.setDouble("profiler.initial.zoom.left", zoomLeft);
            Prefs.setDouble("profiler.initial.zoom.right", zoomRight);
        }
        // Parses the spinner value through its string form, so a non-numeric value would throw
        // NumberFormatException here.
        Prefs.setInt("profiler.recentfile.count", Integer.parseInt(recentFiles.getValue().toString()));
        boolean useStandard = documentDirChooser.isStandardDirSelected();
        Prefs.setBoolean("profiler.documentdir.use.standard", useStandard);
        // The directory string is only persisted when the standard directory option is selected.
        // Otherwise the previously stored path is left untouched, which matches how refresh
        // ignores the path in that case.
        String docDir = documentDirChooser.getDirectory().toString();
        if (useStandard)
        {
            Prefs.setValue("profiler.documentdir.standard", docDir);
        }
    }

    /**
     * All event listeners must be removed from their emitters to ensure that no memory leaks occur.
     */
    @Override
    public void unbind()
    {
        // Removes the listeners first, so no refresh is triggered while the chooser is being
        // detached.
        this.removeListener();
        documentDirChooser.detach();
    }

    /**
     * Lays out a titled graph section and a titled file section. The graph section holds a
     * two-column grid of checkbox and color rows plus a zoom row. The file section holds the
     * recent-file count and the directory chooser. The constraint objects are reused across adds,
     * which works because GridBagLayout copies the constraints on each add. Each row ends with an
     * empty JPanel that takes weightx 1 and the remainder of the row, pushing the real widgets to
     * the left. The constraints are then reset for the next row.
     */
    @Override
    protected void buildGui()
    {
        /** Indent inset */
        Insets borderInset = new Insets(0, 10, 10, 0);

        /** Indent inset for vertically stacked children */
        Insets groupInset = new Insets(5, 10, 10, 0);

        /** All insets zero. */
        Insets emptyInset = new Insets(0, 0, 0, 0);

        // Both child panels span the full width, so the checkbox grid sits above the zoom row.
        JPanel graphContentPanel = new JPanel(new GridBagLayout());
        graphContentPanel.setBorder(ImageUtils.createTitledBorder(Messages.profilerGraphPanelTitle$));

        // A one-row, two-column grid gives the left checkbox column and the right label column
        // equal widths.
        JPanel checkboxesPanel = new JPanel(new GridLayout(1, 2));
        checkboxesPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        JPanel checkboxesLeftPanel = new JPanel(new GridBagLayout());
        JPanel checkboxesRightPanel = new JPanel(new GridBagLayout());
        JPanel zoomPanel = new JPanel(new GridBagLayout());
        checkboxesPanel.add(checkboxesLeftPanel);
        checkboxesPanel.add(checkboxesRightPanel);
        GridBagConstraints contentGbc = new GridBagConstraints();
        contentGbc.fill = GridBagConstraints.HORIZONTAL;
        contentGbc.weightx = 1.;
        contentGbc.gridwidth = GridBagConstraints.REMAINDER;
        graphContentPanel.add(checkboxesPanel, contentGbc);
        graphContentPanel.add(zoomPanel, contentGbc);

        GridBagConstraints zoomGbc = new GridBagConstraints();
        zoomGbc.insets = new Insets(10, 10, 10, 0);
        // GridBagLayout falls back to minimum size when space is short. Pinning the minimum to the
        // preferred size keeps the range field from collapsing.
        this.zoomRange.setMinimumSize(this.zoomRange.getPreferredSize());
        zoomPanel.add(this.zoomCheckBox, zoomGbc);
        zoomPanel.add(this.zoomRange, zoomGbc);
        zoomGbc.weightx = 1.0f;
        zoomGbc.fill = GridBagConstraints.HORIZONTAL;
        // The trailing filler after the checkbox and field absorbs spare width, keeping both at
        // the left edge.
        zoomPanel.add(new JPanel(), zoomGbc);

        GridBagConstraints gbcCheckboxesLeftPanel = new GridBagConstraints();
        gbcCheckboxesLeftPanel.insets = borderInset;
        gbcCheckboxesLeftPanel.anchor = GridBagConstraints.WEST;
        gbcCheckboxesLeftPanel.weightx = 0;
        // Sets this look-and-feel client property to zero insets on each checkbox. The property
        // only has meaning to a look-and-feel that reads that key.
        this.spectrumCheckBox.putClientProperty("Quaqua.Component.visualMargin", emptyInset);
        checkboxesLeftPanel.add(this.spectrumCheckBox, gbcCheckboxesLeftPanel);
        checkboxesLeftPanel.add(this.spectrumColor, gbcCheckboxesLeftPanel);
        gbcCheckboxesLeftPanel.weightx = 1.0;
        gbcCheckboxesLeftPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcCheckboxesLeftPanel.gridwidth = GridBagConstraints.REMAINDER;
        checkboxesLeftPanel.add(new JPanel(), gbcCheckboxesLeftPanel);
        // Resets weight, fill and gridwidth after the filler, so the next checkbox starts a new
        // row at its natural size.
        gbcCheckboxesLeftPanel.weightx = 0;
        gbcCheckboxesLeftPanel.fill = GridBagConstraints.NONE;
        gbcCheckboxesLeftPanel.gridwidth = 1;
        this.sumlineCheckBox.putClientProperty("Quaqua.Component.visualMargin", emptyInset);
        checkboxesLeftPanel.add(this.sumlineCheckBox, gbcCheckboxesLeftPanel);
        checkboxesLeftPanel.add(this.sumlineColor, gbcCheckboxesLeftPanel);
        gbcCheckboxesLeftPanel.weightx = 1.0;
        gbcCheckboxesLeftPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcCheckboxesLeftPanel.gridwidth = GridBagConstraints.REMAINDER;
        checkboxesLeftPanel.add(new JPanel(), gbcCheckboxesLeftPanel);
        gbcCheckboxesLeftPanel.weightx = 0;
        gbcCheckboxesLeftPanel.fill = GridBagConstraints.NONE;
        gbcCheckboxesLeftPanel.gridwidth = 1;
        this.sublineCheckBox.putClientProperty("Quaqua.Component.visualMargin", emptyInset);
        checkboxesLeftPanel.add(this.sublineCheckBox, gbcCheckboxesLeftPanel);
        checkboxesLeftPanel.add(this.sublineColor, gbcCheckboxesLeftPanel);
        gbcCheckboxesLeftPanel.weightx = 1.0;
        gbcCheckboxesLeftPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcCheckboxesLeftPanel.gridwidth = GridBagConstraints.REMAINDER;
        checkboxesLeftPanel.add(new JPanel(), gbcCheckboxesLeftPanel);

        GridBagConstraints gbcCheckboxesRightPanel = new GridBagConstraints();
        gbcCheckboxesRightPanel.insets = borderInset;
        gbcCheckboxesRightPanel.anchor = GridBagConstraints.WEST;
        gbcCheckboxesRightPanel.weightx = 0;
        // The right column uses plain labels instead of checkboxes, because selection and overlay
        // lines have only a color and no on/off preference.
        JLabel selectionLineLabel = new JLabel(Messages.profilerSelectionLineLabel$);
        Insets actualInsets = new Insets(0, 0, 0, 0);
        // Pads each label vertically so its height equals a checkbox's height, keeping the rows of
        // both columns aligned. Example: a difference of 5 gives top (int)2.5 = 2 and bottom
        // round(2.5) = 3, so the odd pixel goes to the bottom.
        int heightDelta =
                this.sublineCheckBox.getPreferredSize().height - selectionLineLabel.getPreferredSize().height;
        actualInsets.top = (int) (heightDelta / 2.);
        actualInsets.bottom = (int) Math.round(heightDelta / 2.);
        selectionLineLabel.setBorder(BorderFactory.createEmptyBorder(actualInsets.top, actualInsets.left,
                actualInsets.bottom, actualInsets.right));
        checkboxesRightPanel.add(selectionLineLabel, gbcCheckboxesRightPanel);
        checkboxesRightPanel.add(this.selectlineColor, gbcCheckboxesRightPanel);
        gbcCheckboxesRightPanel.weightx = 1.0;
        gbcCheckboxesRightPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcCheckboxesRightPanel.gridwidth = GridBagConstraints.REMAINDER;
        checkboxesRightPanel.add(new JPanel(), gbcCheckboxesRightPanel);
        gbcCheckboxesRightPanel.weightx = 0;
        gbcCheckboxesRightPanel.fill = GridBagConstraints.NONE;
        gbcCheckboxesRightPanel.gridwidth = 1;
        JLabel overlayLinesLabel = new JLabel(Messages.profilerOverlayLinesLabel$);
        // Reuses the same padding computed for the first label, since both labels share the same
        // font metrics source.
        overlayLinesLabel.setBorder(BorderFactory.createEmptyBorder(actualInsets.top, actualInsets.left,
                actualInsets.bottom, actualInsets.right));
        checkboxesRightPanel.add(overlayLinesLabel, gbcCheckboxesRightPanel);
        checkboxesRightPanel.add(this.overlayColor, gbcCheckboxesRightPanel);
        gbcCheckboxesRightPanel.weightx = 1.0;
        gbcCheckboxesRightPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcCheckboxesRightPanel.gridwidth = GridBagConstraints.REMAINDER;
        checkboxesRightPanel.add(new JPanel(), gbcCheckboxesRightPanel);
        // A final filler with weighty 1 and BOTH fill absorbs extra height, so the two label rows
        // stay at the top.
        gbcCheckboxesRightPanel.weighty = 1.0;
        gbcCheckboxesRightPanel.fill = GridBagConstraints.BOTH;
        checkboxesRightPanel.add(new JPanel(), gbcCheckboxesRightPanel);

        JPanel filePanelContent = new JPanel(new GridBagLayout());
        filePanelContent.setBorder(ImageUtils.createTitledBorder(Messages.profilerFilePanelTitle$));
        GridBagConstraints contentGBC = new GridBagConstraints();
        contentGBC.anchor = GridBagConstraints.LINE_START;
        contentGBC.weightx = 1.;
        contentGBC.gridwidth = 1;
        contentGBC.insets = groupInset;
        // The label takes one cell. The spinner then takes the rest of that row, and the chooser
        // starts its own row below.
        filePanelContent.add(new JLabel(Messages.profilerRecentFilesLabelText$), contentGBC);
        contentGBC.gridwidth = GridBagConstraints.REMAINDER;
        contentGBC.insets = borderInset;
        filePanelContent.add(this.recentFiles, contentGBC);
        filePanelContent.add(documentDirChooser, contentGBC);

        // Places the graph section at row 0 and the file section at row 1. Both stretch
        // horizontally but not vertically, and a 10-pixel bottom inset separates them.
        GridBagConstraints gbcPanel = new GridBagConstraints();
        gbcPanel.insets = new Insets(0, 0, 10, 0);
        gbcPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcPanel.gridwidth = GridBagConstraints.REMAINDER;
        gbcPanel.gridx = 0;
        gbcPanel.gridy = 0;
        gbcPanel.weightx = 1.0;
        gbcPanel.weighty = 0.0;
        add(graphContentPanel, gbcPanel);
        gbcPanel.gridx = 0;
        gbcPanel.gridy = 1;
        gbcPanel.insets = new Insets(0, 0, 0, 0);
        add(filePanelContent, gbcPanel);
        // The superclass step runs only after this panel's own children have been added.
        super.buildGui();
    }

    /**
     * Copies stored preferences into the widgets. It does not call refresh itself, although widget
     * setters that fire action or change events can trigger it through the registered listeners.
     */
    @Override
    protected void loadValues()
    {
        this.spectrumCheckBox.setSelected(Prefs.getBoolean("profiler.show.specline"));
        this.sumlineCheckBox.setSelected(Prefs.getBoolean("profiler.show.sumline"));
        this.sublineCheckBox.setSelected(Prefs.getBoolean("profiler.show.subline"));
        this.spectrumColor.setSelectedColor(Prefs.getColor("profiler.color.spectrum"));
        this.sumlineColor.setSelectedColor(Prefs.getColor("profiler.color.sumline"));
        this.sublineColor.setSelectedColor(Prefs.getColor("profiler.color.subline"));
        this.selectlineColor.setSelectedColor(Prefs.getColor("profiler.color.selectline"));
        this.overlayColor.setSelectedColor(Prefs.getColor("profiler.color.overlaylines"));
        this.zoomCheckBox.setSelected(Prefs.getBoolean("profiler.initial.zoom.enabled"));
        double zoomLeft = Prefs.getDouble("profiler.initial.zoom.left");
        double zoomRight = Prefs.getDouble("profiler.initial.zoom.right");
        // Builds the range with the left value first, matching apply, which stores the upper bound
        // as left.
        this.zoomRange.setRange(new DoubleRange(zoomLeft, zoomRight));
        int mruCount = Prefs.getInt("profiler.recentfile.count");
        // fall back to the default count when the stored value is out of range
        if (mruCount > 10 || mruCount < 1)
        {
            // Example: a stored 0 or 12 becomes 5, while 1 and 10 are kept as they are.
            mruCount = 5;
        }
        recentFiles.setValue(mruCount);
        documentDirChooser.setUseStandardDir(Prefs.getBoolean("profiler.documentdir.use.standard"));
        Path dir = Paths.get(Prefs.getString("profiler.documentdir.standard"));
        // Falls back to the default document directory when the stored path does not name an
        // existing directory, for example after the folder was deleted.
        if (!Files.isDirectory(dir))
        {
            dir = Paths.get(ProfilerPrefKeys.DEFAULT_STANDARD_DOCDIR);
        }
        documentDirChooser.setDirectory(dir);
    }

    /**
     * Compares the stored preference values with the values of the prefs dialog controls and then sets the enabled
     * state of the dialog as well as the has Changes property
     */
    @Override
    protected void refresh()
    {
        // Every widget change ends up here, so this method carries the validation, dirty tracking,
        // enabling and recent-color work.
        PrefsModel prefsModel = prefsDialog.getModel();
        boolean amEnabled = isEnabled();
        PrefManWindow window = prefsDialog.getWindow();
        boolean zoomRangeChanged = false;
        // Without a window, validation is skipped and zoomRangeChanged stays false, so range edits
        // cannot mark the page changed.
        if (window != null)
        {
            LengthStatus status = this.zoomRange.computeStatus();
            // The string key identifies this panel's vote on the OK button, so another panel's
            // block is not cleared by this one.
            String myKey = "ProfilerPanel";
            if (status.isValid())
            {
                // A valid range clears the shown condition message and withdraws this panel's OK
                // block.
                prefsModel.setCondition(null);
                prefsModel.setOkBlockedBy(false, myKey);
                DoubleRange range = this.zoomRange.getRange();
                double zoomLeft = range.getUpper();
                double zoomRight = range.getLower();
                // Uses exact double comparison against the stored values, with upper mapped to
                // left as in apply. Any edit that produces a different double counts as a change.
                boolean leftChanged = zoomLeft != Prefs.getDouble("profiler.initial.zoom.left");
                boolean rightChanged = zoomRight != Prefs.getDouble("profiler.initial.zoom.right");
                zoomRangeChanged = leftChanged || rightChanged;
            }
            else
            {
                // An invalid range shows the field's status text as an error and blocks OK under
                // this panel's key until the range becomes valid.
                String text = this.zoomRange.getRangeStatusText(false);
                prefsModel.setCondition(new StatusMessage(text, Severity.ERR));
                prefsModel.setOkBlockedBy(true, myKey);
            }
        }
        boolean zoomEnabledSame = zoomCheckBox.isSelected() == Prefs.getBoolean("profiler.initial.zoom.enabled");
        boolean fileCountSame =
                Integer.parseInt(recentFiles.getValue().toString()) == Prefs.getInt("profiler.recentfile.count");
        boolean useStandardDocSame =
                documentDirChooser.isStandardDirSelected() == Prefs
                        .getBoolean("profiler.documentdir.use.standard");
        // When the standard directory is not selected, the path is treated as unchanged, because
        // apply would not write it.
        boolean standardDocDirSame =
                !documentDirChooser.isStandardDirSelected()
                        || documentDirChooser.getDirectory().toString().equals(
                                Prefs.getString("profiler.documentdir.standard"));

        // if zoom is enabled and dimension changed, consider as difference
        boolean zoomRangeSame = !(zoomCheckBox.isSelected() && zoomRangeChanged);
        // Uses non-short-circuit & so every comparison is evaluated. The result is negated, so the
        // model receives true when at least one widget differs. Colors are compared as getRGB's
        // packed ARGB int against the int read under the same key. The PROFILER mode name
        // identifies this page to the model.
        prefsModel.updateRequester(!(spectrumCheckBox.isSelected() == Prefs
                .getBoolean("profiler.show.specline")
                & sumlineCheckBox.isSelected() == Prefs.getBoolean("profiler.show.sumline")
                & sublineCheckBox.isSelected() == Prefs.getBoolean("profiler.show.subline")
                & spectrumColor.getSelectedColor().getRGB() == Prefs.getInt("profiler.color.spectrum")
                & sumlineColor.getSelectedColor().getRGB() == Prefs.getInt("profiler.color.sumline")
                & sublineColor.getSelectedColor().getRGB() == Prefs.getInt("profiler.color.subline")
                & selectlineColor.getSelectedColor().getRGB() == Prefs.getInt("profiler.color.selectline")
                & overlayColor.getSelectedColor().getRGB() == Prefs.getInt("profiler.color.overlaylines")
                & zoomEnabledSame & zoomRangeSame & fileCountSame & useStandardDocSame & standardDocDirSame),
                PrefMode.PROFILER.toString());
        // The range field is editable only when the panel is enabled and the zoom checkbox is
        // ticked. Because toggling the checkbox fires refresh, the field follows it immediately.
        this.zoomRange.setEnabled(amEnabled && this.zoomCheckBox.isSelected());
        this.zoomCheckBox.setEnabled(amEnabled);
        this.documentDirChooser.setEnabled(amEnabled);
        this.recentFiles.setEnabled(amEnabled);
        this.spectrumColor.setEnabled(amEnabled);
        this.spectrumCheckBox.setEnabled(amEnabled);
        this.sumlineColor.setEnabled(amEnabled);
        this.sumlineCheckBox.setEnabled(amEnabled);
        this.sublineColor.setEnabled(amEnabled);
        this.sublineCheckBox.setEnabled(amEnabled);
        this.selectlineColor.setEnabled(amEnabled);
        this.overlayColor.setEnabled(amEnabled);

        // Collects the five currently selected colors into a set, so duplicates collapse. Each
        // color button is then offered the other lines' colors as recent choices.
        Set<Color> profilerColors = Sets.newHashSet();
        profilerColors.add(this.spectrumColor.getSelectedColor());
        profilerColors.add(this.sumlineColor.getSelectedColor());
        profilerColors.add(this.selectlineColor.getSelectedColor());
        profilerColors.add(this.sublineColor.getSelectedColor());
        profilerColors.add(this.overlayColor.getSelectedColor());
        this.spectrumColor.setRecentColors(profilerColors);
        this.sumlineColor.setRecentColors(profilerColors);
        this.selectlineColor.setRecentColors(profilerColors);
        this.sublineColor.setRecentColors(profilerColors);
        this.overlayColor.setRecentColors(profilerColors);
    }

    /**
     * This method registers listeners on the panel's components so that any change triggers a refresh.
     */
    private void addListener()
    {
        // Each of the three listener kinds only calls refresh. They are kept in fields so
        // removeListener can detach exactly these instances.
        this.actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ProfilerPanel.this.refresh();
            }
        };
        this.spectrumCheckBox.addActionListener(this.actionListener);
        this.sumlineCheckBox.addActionListener(this.actionListener);
        this.sublineCheckBox.addActionListener(this.actionListener);
        this.zoomCheckBox.addActionListener(this.actionListener);
        // The directory chooser reports its changes through the same action listener as the
        // checkboxes and color buttons.
        this.documentDirChooser.addListener(this.actionListener);
        this.spectrumColor.addActionListener(this.actionListener);
        this.sumlineColor.addActionListener(this.actionListener);
        this.sublineColor.addActionListener(this.actionListener);
        this.selectlineColor.addActionListener(this.actionListener);
        this.overlayColor.addActionListener(this.actionListener);
        // The recent-file spinner signals through ChangeListener rather than ActionListener, so it
        // needs its own listener.
        this.changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                ProfilerPanel.this.refresh();
            }
        };
        this.recentFiles.addChangeListener(this.changeListener);
        // Overrides both the per-keystroke edit callback and the value-changed callback, so
        // validation and the OK block update while the user is typing, not only on commit.
        this.rangeListener = new NoOpEditListener()
        {
            @Override
            public void onEdit(final TextChangeEvent evt)
            {
                ProfilerPanel.this.refresh();
            }

            @Override
            public void onValueChanged(final Object newValue)
            {
                ProfilerPanel.this.refresh();
            }
        };
        this.zoomRange.addEditListener(this.rangeListener);
    }

    /**
     * This method removes the listener from all the components to ensure no memory leaks occur.
     */
    private void removeListener()
    {
        // Mirrors addListener one for one. A widget added there without a matching removal here
        // would keep this panel reachable after unbind.
        this.spectrumCheckBox.removeActionListener(this.actionListener);
        this.sumlineCheckBox.removeActionListener(this.actionListener);
        this.sublineCheckBox.removeActionListener(this.actionListener);
        this.zoomCheckBox.removeActionListener(this.actionListener);
        this.documentDirChooser.removeListener(this.actionListener);
        this.spectrumColor.removeActionListener(this.actionListener);
        this.sumlineColor.removeActionListener(this.actionListener);
        this.sublineColor.removeActionListener(this.actionListener);
        this.selectlineColor.removeActionListener(this.actionListener);
        this.overlayColor.removeActionListener(this.actionListener);
        this.recentFiles.removeChangeListener(this.changeListener);
        this.zoomRange.removeEditListener(this.rangeListener);
    }
}
