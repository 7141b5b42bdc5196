/*
 * Preferences page for the simulator: visibility and colours of the graph lines, an optional
 * initial zoom range, how many recent files to keep, and the document directory choice. loadValues
 * copies the stored Prefs into the widgets, and apply writes them back. Every widget's listener
 * calls refresh. refresh checks the zoom range and blocks the dialog's OK button while it is
 * invalid. It tells the dialog model whether any widget differs from the stored value, and it
 * updates enabled states and the colour buttons' recent colours. unbind removes all listeners this
 * panel registered, including the file location panel's internal one.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.SimulatorPrefs;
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

public final class SimulatorPanel extends PrefsPanel {	
	private final JCheckBox simlineCheckBox = new JCheckBox (Messages.simulatorSimlineCheckbox$);
	private final ColorButton simlineColor = new ColorButton();
	private final ColorButton selectLineColor = new ColorButton ();
	
	private final JCheckBox sublineCheckBox = new JCheckBox (Messages.simulatorSublineCheckbox$);
	private final ColorButton sublineColor = new ColorButton ();

	private final ColorButton overlayLinesColor = new ColorButton ();
	
	private FileLocationPanel fileLocation = new FileLocationPanel();
	
	private final JCheckBox useZoomCheckBox = new JCheckBox (Messages.printf(Messages.simulatorUseZoomCheckboxText$, FrequencyUnit.PPM.getLabel()));
	/**
	 * Assigned in the constructor, not at its declaration, so it is created with the ppm parameter
	 * range and a step of 0.01.
	 */
	private final NumberRangeField zoomRange;
		
	private final RecentFileCountPanel recentFiles = new RecentFileCountPanel();
	
	private ActionListener actionListener;
	private ChangeListener changeListener;
	private EditListener zoomListener;

	public SimulatorPanel (PrefManager prefsDialog) {
		super (prefsDialog);
		
		// A null manager is rejected only after super has already received it.
		if (prefsDialog == null) {
			throw new IllegalArgumentException ("null params received!");
		}
		
		// buildGui and addListener both use zoomRange, so it must be created before they run.
		this.zoomRange = new NumberRangeField (ParameterRanges.ppmSpinner, 0.01);
				
		buildGui();
		addListener();
	}


	@Override
	public final void apply () {		
		// Graph Panel
		Prefs.setBoolean("simulator.show.simline", simlineCheckBox.isSelected());
		Prefs.setBoolean("simulator.show.subline", sublineCheckBox.isSelected());
		Prefs.setColor("simulator.color.simline", simlineColor.getSelectedColor());
		Prefs.setColor("simulator.color.subline", sublineColor.getSelectedColor());
		Prefs.setColor("simulator.color.selectline", selectLineColor.getSelectedColor());
		Prefs.setColor("simulator.color.overlaylines", overlayLinesColor.getSelectedColor());
		
		boolean zoom = useZoomCheckBox.isSelected();
		Prefs.setBoolean ("simulator.initial.zoom.enabled", zoom);
		
		// The assert is checked only when assertions are enabled; apply relies on refresh having
		// blocked OK while the range was invalid.
		assert zoomRange.hasValidStatus();
		DoubleRange zoomValues = zoomRange.getRange();
		double high = zoomValues.getUpper();
		double low = zoomValues.getLower();
		
		// The zoom keys are written only while the zoom checkbox is selected; otherwise the stored
		// range is left as it was. The upper bound goes to the left key and the lower bound to the
		// right key.
		if (zoom) {			
			Prefs.setDouble("simulator.initial.zoom.left", high);
			Prefs.setDouble("simulator.initial.zoom.right", low);
		}
		
		// File Panel
		int fileCount = Integer.parseInt(recentFiles.getValue().toString());
		// The spinner value is an Object, so it is converted through its string form.
		Prefs.setInt("simulator.recentfile.count", fileCount);
		
		boolean standardDir = fileLocation.isStandardDirSelected();
		Prefs.setBoolean ("simulator.documentdir.use.standard", standardDir);
		
		String dir = fileLocation.getDirectory().toString();
		// The directory path is computed in any case, but it is stored only when the standard
		// directory choice is selected.
		if (standardDir) Prefs.setValue ("simulator.documentdir.standard", dir);
	}
	

	@Override
	public void unbind () {
		// Removes this panel's listeners, then the file location panel's internal listener, so
		// neither panel calls back afterwards.
		removeListeners();
		fileLocation.detach();
	}
	
	
	@Override
	protected void buildGui () {
		GridBagConstraints gbc = new GridBagConstraints();
		
		Insets checkInsets = new Insets (0, 10, 10, 0);
		Insets inActiveTabInsets = new Insets (5, 10, 10, 0);
		Insets zeroInsets = new Insets (0, 0, 0, 0);
		
		// Build the Graph panel
		JPanel graphPanel = new JPanel (new GridBagLayout());
		graphPanel.setBorder (ImageUtils.createTitledBorder (Messages.simulatorGraphPanelTitle$));
		
		// A single row with two equal columns: line checkboxes and their colours on the left,
		// label-and-colour rows on the right.
		JPanel tabsPanel = new JPanel (new GridLayout (1, 2));
		tabsPanel.setBorder (BorderFactory.createEmptyBorder (10, 0, 0, 0));
		
		JPanel activeTabPanel = new JPanel (new GridBagLayout());
		JPanel inactiveTabPanel = new JPanel (new GridBagLayout());
		JPanel zoomPanel = new JPanel (new GridBagLayout());
		
		tabsPanel.add (activeTabPanel);
		tabsPanel.add (inactiveTabPanel);

		// REMAINDER puts the tabs row and the zoom row each on a full-width row of their own.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;	
		
		graphPanel.add(tabsPanel, gbc);
		graphPanel.add(zoomPanel, gbc);
		
		GridBagConstraints zoomConstraints = new GridBagConstraints();
		zoomConstraints.insets = new Insets(10, 10, 10, 0);
		// Fixing the minimum size at the preferred size stops the range field from collapsing when
		// the panel is narrow.
		zoomRange.setMinimumSize(zoomRange.getPreferredSize());
		zoomPanel.add (useZoomCheckBox, zoomConstraints);
		zoomPanel.add (zoomRange, zoomConstraints);
		zoomConstraints.weightx = 1;
		zoomConstraints.fill = GridBagConstraints.HORIZONTAL;
		// This empty panel takes all extra width, so the checkbox and range field stay packed at
		// the left.
		zoomPanel.add(new JPanel(), zoomConstraints);
				
		GridBagConstraints tabConstraints = new GridBagConstraints();
		tabConstraints.insets = checkInsets;
		tabConstraints.anchor = GridBagConstraints.WEST;
		tabConstraints.weightx = 0;
		
		simlineCheckBox.putClientProperty("Quaqua.Component.visualMargin", zeroInsets);
		activeTabPanel.add(simlineCheckBox, tabConstraints);
		activeTabPanel.add(simlineColor, tabConstraints);
		tabConstraints.weightx = 1;
		tabConstraints.fill = GridBagConstraints.HORIZONTAL;
		tabConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// Filler ending the row: it takes spare width and makes the next add start a new row.
		activeTabPanel.add (new JPanel(), tabConstraints);
		
		// The constraints are reset to a non-stretching, single-cell state before the next
		// checkbox row.
		tabConstraints.weightx = 0;
		tabConstraints.fill = GridBagConstraints.NONE;
		tabConstraints.gridwidth = 1;
		sublineCheckBox.putClientProperty("Quaqua.Component.visualMargin", zeroInsets);
		activeTabPanel.add(sublineCheckBox, tabConstraints);
		activeTabPanel.add(sublineColor, tabConstraints);
		tabConstraints.weightx = 1;
		tabConstraints.fill = GridBagConstraints.HORIZONTAL;
		tabConstraints.gridwidth = GridBagConstraints.REMAINDER;
		activeTabPanel.add (new JPanel(), tabConstraints);
		
		GridBagConstraints inActiveTabConstraints = new GridBagConstraints();
		inActiveTabConstraints.insets = checkInsets;
		inActiveTabConstraints.anchor = GridBagConstraints.WEST;
		inActiveTabConstraints.weightx = 0;
		
		JLabel selectLineLabel = new JLabel (Messages.simulatorSelectlineLabel$);
		Insets insets = new Insets (0, 0, 0, 0);
		// The label gets vertical padding to match the checkbox height. For example, a difference
		// of 5 gives a top of (int)2.5 = 2 and a bottom of round(2.5) = 3, which adds back up to
		// 5.
		int diff = sublineCheckBox.getPreferredSize().height - selectLineLabel.getPreferredSize().height;
		insets.top = (int) (diff / 2.0);
		insets.bottom = (int)  Math.round(diff / 2.0);
		
		selectLineLabel.setBorder (BorderFactory.createEmptyBorder (insets.top, insets.left, insets.bottom, insets.right));
		
		inactiveTabPanel.add(selectLineLabel, inActiveTabConstraints);
		inactiveTabPanel.add(selectLineColor, inActiveTabConstraints);
		inActiveTabConstraints.weightx = 1;
		inActiveTabConstraints.fill = GridBagConstraints.HORIZONTAL;
		inActiveTabConstraints.gridwidth = GridBagConstraints.REMAINDER;
		inactiveTabPanel.add (new JPanel(), inActiveTabConstraints);

		inActiveTabConstraints.weightx = 0;
		inActiveTabConstraints.fill = GridBagConstraints.NONE;
		inActiveTabConstraints.gridwidth = 1;
		
		JLabel overlayLinesLabel = new JLabel (Messages.simulatorOverlayLinesLabel$);
		// The same padding is reused so the overlay row lines up with the checkbox row beside it
		// in the other column.
		overlayLinesLabel.setBorder (BorderFactory.createEmptyBorder (insets.top, insets.left, insets.bottom, insets.right));
		
		inactiveTabPanel.add (overlayLinesLabel,inActiveTabConstraints);
		inactiveTabPanel.add(overlayLinesColor, inActiveTabConstraints);
		inActiveTabConstraints.weightx = 1;
		inActiveTabConstraints.fill = GridBagConstraints.HORIZONTAL;
		inActiveTabConstraints.gridwidth = GridBagConstraints.REMAINDER;
		inactiveTabPanel.add (new JPanel(), inActiveTabConstraints);
				
		JPanel filePanel = new JPanel (new GridBagLayout());
		filePanel.setBorder (ImageUtils.createTitledBorder(Messages.simulatorFilePanelTitle$));
		
		GridBagConstraints panelConstraints = new GridBagConstraints();
		panelConstraints.anchor = GridBagConstraints.LINE_START;
		panelConstraints.weightx = 1;
		panelConstraints.gridwidth = 1;
		panelConstraints.insets = inActiveTabInsets;
		
		// The label takes one cell; the spinner then ends that row, and the file location panel
		// gets a full-width row of its own.
		filePanel.add(new JLabel (Messages.simulatorRecentFilesLabelText$), panelConstraints);
		panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panelConstraints.insets = checkInsets;
		filePanel.add(recentFiles, panelConstraints);

		filePanel.add(fileLocation, panelConstraints);
		
		GridBagConstraints maingbc = new GridBagConstraints();		
		maingbc.insets = new Insets(0, 0, 10, 0);
		maingbc.fill = GridBagConstraints.HORIZONTAL;
		maingbc.gridwidth = GridBagConstraints.REMAINDER;
		// Explicit rows 0 and 1 place the graph group above the file group.
		maingbc.gridx = 0;
		maingbc.gridy = 0;
		maingbc.weightx =1;
		maingbc.weighty = 0;
		
		add(graphPanel, maingbc);

		maingbc.gridx = 0;
		maingbc.gridy = 1;
		maingbc.insets = new Insets(0, 0, 0, 0);
		add(filePanel, maingbc);
		
		super.buildGui();
		
		// refresh runs once after building, so enabled states, recent colours and the change flag
		// start out consistent.
		refresh();
	}

	
	@Override
	protected void loadValues () {
		simlineCheckBox.setSelected(Prefs.getBoolean("simulator.show.simline"));
		sublineCheckBox.setSelected(Prefs.getBoolean("simulator.show.subline"));
		
		simlineColor.setSelectedColor(Prefs.getColor("simulator.color.simline"));
		sublineColor.setSelectedColor(Prefs.getColor("simulator.color.subline"));
		selectLineColor.setSelectedColor(Prefs.getColor("simulator.color.selectline"));
		overlayLinesColor.setSelectedColor(Prefs.getColor("simulator.color.overlaylines"));
		
		boolean zoom = Prefs.getBoolean("simulator.initial.zoom.enabled");
		useZoomCheckBox.setSelected(zoom);
		
		double low = Prefs.getDouble("simulator.initial.zoom.left");
		double high = Prefs.getDouble("simulator.initial.zoom.right");		
		zoomRange.setRange( new DoubleRange (low, high));
		
		// Stored counts outside the spinner's 1 to 10 range, for example 0 or 12, are replaced by
		// 5.
		int value = Prefs.getInt("simulator.recentfile.count");
		
		if (value > 10 || value < 1) {
			value = 5;
		}
		
		recentFiles.setValue(value);
		
		boolean standardDir = Prefs.getBoolean("simulator.documentdir.use.standard");
		fileLocation.setUseStandardDir(standardDir);
		
		// If the stored path is not an existing directory, SimulatorPrefs.DEFAULT_STANDARD_DOCDIR
		// is shown instead.
		Path path = Paths.get (Prefs.getString("simulator.documentdir.standard"));
		if (!Files.isDirectory (path)) {
			path = Paths.get(SimulatorPrefs.DEFAULT_STANDARD_DOCDIR);
		}		
		fileLocation.setDirectory (path);
	}

	
	@Override	
	protected void refresh () {				
		PrefsModel model = prefsDialog.getModel();
		boolean active = isEnabled();
		
		// Verify zoom range is valid (otherwise shutdown OK button)
		final boolean changed;
		// Without a dialog window, the zoom range is not validated and counts as unchanged.
		PrefManWindow dialog = prefsDialog.getWindow();
		if (dialog != null) {
			LengthStatus rangeStatus = zoomRange.computeStatus();
			// This key identifies this panel's claim on the OK button, so it can block and later
			// release that claim.
			String reason = "SimulatorPanel";
			
			// A valid range clears any status message and releases the block. It counts as changed
			// when its upper bound differs from the stored left value or its lower bound differs
			// from the stored right value.
			if (rangeStatus.isValid()) {
				model.setCondition(null);
				model.setOkBlockedBy (false, reason);
				
				DoubleRange range = zoomRange.getRange();
				double high = range.getUpper();
				double low = range.getLower();
					
				boolean zoomLeftChanged = high != Prefs.getDouble("simulator.initial.zoom.left");
				boolean zoomRightChanged = low != Prefs.getDouble("simulator.initial.zoom.right");
				
				changed = zoomLeftChanged || zoomRightChanged;
			} else {
				// An invalid range shows its status text as an error and blocks OK; changed is
				// forced to false because the range cannot be compared.
				String message = zoomRange.getRangeStatusText(false);
				model.setCondition(new StatusMessage(message, Severity.ERR));
				model.setOkBlockedBy (true, reason);
				changed = false;
			}
		} else {
			changed = false;
		}
				
		// True only if every widget matches its stored preference. The non-short-circuit &
		// evaluates every comparison, and colours are compared as RGB ints. A changed zoom range
		// counts only while zoom is selected, and the directory text counts only while the
		// standard directory choice is selected. For example, with zoom selected and changed true,
		// that term is false, so defaultState is false.
		boolean defaultState =
			(simlineCheckBox.isSelected() == Prefs.getBoolean("simulator.show.simline")) &
			(sublineCheckBox.isSelected() == Prefs.getBoolean("simulator.show.subline")) &
			(sublineColor.getSelectedColor().getRGB() == Prefs.getInt("simulator.color.subline")) &
			(simlineColor.getSelectedColor().getRGB() == Prefs.getInt("simulator.color.simline")) &
			(selectLineColor.getSelectedColor().getRGB() == Prefs.getInt("simulator.color.selectline")) &
			(overlayLinesColor.getSelectedColor().getRGB() == Prefs.getInt("simulator.color.overlaylines")) &
			(useZoomCheckBox.isSelected() == Prefs.getBoolean("simulator.initial.zoom.enabled")) &
			(useZoomCheckBox.isSelected() && changed ? false : true) &
			(Integer.parseInt(recentFiles.getValue().toString()) == Prefs.getInt("simulator.recentfile.count")) &
			(fileLocation.isStandardDirSelected() == Prefs.getBoolean ("simulator.documentdir.use.standard")) &
			(fileLocation.isStandardDirSelected() && !fileLocation.getDirectory().toString().equals(Prefs.getString("simulator.documentdir.standard"))  ? false : true)
		;
		// Reports under the SIMULATOR mode name whether this page holds unsaved differences.
		model.updateRequester(!defaultState, PrefMode.SIMULATOR.toString());
		
		// The range field is usable only when the page is active and the zoom checkbox is
		// selected.
		zoomRange.setEnabled(active && useZoomCheckBox.isSelected());
		useZoomCheckBox.setEnabled(active);
		fileLocation.setEnabled(active);
		recentFiles.setEnabled(active);
		
		simlineColor.setEnabled (active);
		simlineCheckBox.setEnabled (active);
		selectLineColor.setEnabled(active);
		sublineColor.setEnabled (active);
		sublineCheckBox.setEnabled (active);
		overlayLinesColor.setEnabled(active);
					
		// Collects the four current colours in a set, so duplicates merge: two lines with the same
		// colour give three entries. Every button gets the same set as its recent colours.
		Set<Color> recentlyUsedColors = Sets.newHashSet();
		recentlyUsedColors.add(simlineColor.getSelectedColor());
		recentlyUsedColors.add(selectLineColor.getSelectedColor());
		recentlyUsedColors.add(sublineColor.getSelectedColor());
		recentlyUsedColors.add(overlayLinesColor.getSelectedColor());
		
		simlineColor.setRecentColors (recentlyUsedColors);
		selectLineColor.setRecentColors(recentlyUsedColors);	
		sublineColor.setRecentColors(recentlyUsedColors);
		overlayLinesColor.setRecentColors(recentlyUsedColors);
	}
	
	
	private void addListener () {		
		// One listener serves every checkbox, colour button and the file location panel; each
		// action simply reruns refresh.
		actionListener = new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				refresh();
			}};
			
		simlineCheckBox.addActionListener(actionListener);
		sublineCheckBox.addActionListener(actionListener);
		useZoomCheckBox.addActionListener(actionListener);
		fileLocation.addListener(actionListener);
		selectLineColor.addActionListener(actionListener);
		simlineColor.addActionListener(actionListener);
		sublineColor.addActionListener(actionListener);
		overlayLinesColor.addActionListener(actionListener);
		
		
		changeListener = new ChangeListener () {
			public void stateChanged (ChangeEvent ce) {refresh();}
		};
		
		recentFiles.addChangeListener (changeListener);
		
		// Both the text-edit and value-change callbacks rerun refresh, so the range is checked
		// again and OK is blocked or released while the user types.
		zoomListener = new NoOpEditListener() {
			@Override
			public void onEdit (TextChangeEvent te) { refresh(); }
			@Override
			public void onValueChanged (Object value) { refresh(); }
			};
			
		zoomRange.addEditListener(zoomListener);	
	}
	
	
	/**
	 * Removes the same listener instances that addListener registered, kept in fields for this
	 * purpose.
	 */
	private void removeListeners () {
		simlineCheckBox.removeActionListener(actionListener);
		sublineCheckBox.removeActionListener(actionListener);
		useZoomCheckBox.removeActionListener(actionListener);
		fileLocation.removeListener(actionListener);
		simlineColor.removeActionListener(actionListener);
		sublineColor.removeActionListener(actionListener);
		selectLineColor.removeActionListener(actionListener);
		overlayLinesColor.removeActionListener(actionListener);		
		
		recentFiles.removeChangeListener(changeListener);
		
		zoomRange.removeEditListener(zoomListener);		
	}
}
