package bratenia.ccma.f.processor;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;

import com.google.common.collect.ImmutableSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tab for general application prefs.
 */
public final class GeneralPrefsPanel extends PrefsPanel {

	// Dialog preferences that we do offer to manipulate from here.
	private static final Set<String> DISMISSABLE_KEYS = ImmutableSet.of(
			// Welcome dialogs in each panel.
			"profiler.welcome.dialog", "processor.welcome.dialog", "customizer.welcome.dialog",
					"libman.welcome.dialog",
					"simulator.welcome.dialog", "refeditor.welcome.dialog",
			// Other introduction dialogs that can be dismissed.
			"profiler.introduce.colors",
					"profiler.introduce.stars",
					"profiler.introduce.pins",
					"profiler.introduce.areas",
					"customizer.introduce.addmode",
					"simulator.introduce.addmode",
					"refeditor.introduce.savefolder");

    /**
     * Colorbutton for selection of zoombox color.
     */
	private final ColorButton zoomColorButton = new ColorButton();

    /**
     * Welcome button to reactivate welcome dialogs.
     */
	private final JButton welcomeButton = new MinWidthButton(Messages.generalWelcomeButtonText$);

    /**
     * Checkbox to decide whether graph zoom should be animated or not.
     */
	private final JCheckBox animatedZoomBox = new JCheckBox(Messages.generalPrefsPanelAnimatedZoomLabelText$);

    /**
     * Checkbox to decide whether software should check for updates automatically.
     */
	private final JCheckBox autoUpdateBox = new JCheckBox(Messages.generalUpdatesAutoButtonText$);

	/**
	 * Button built from the containing dialog's manage-dialogs entry.
	 */
	private final JButton dialogsButton;

	/**
	 * Flag to keep track of whether the welcome button has been clicked.
	 */
	private boolean welcomeClicked = false;

	/**
	 * Listener for the components of this container which set the global prefs.
	 */
	private ActionListener prefsListener;

	/**
	 * Listener for pref value changes.
	 */
	private PrefListener prefKeyListener;

    /**
     * Builds the controls, then hooks listeners, so the listeners never fire while buildGui loads
     * the initial values.
     */
    public GeneralPrefsPanel(PrefManager prefsDialog) {
		super(prefsDialog);
		// The constructor sets this final field before buildGui, which adds the button to the
		// layout and enables it in refresh.
		dialogsButton = new MinWidthButton(prefsDialog.getActions().manualUpdateCheckAction);

        buildGui();
		addListener();
	}

	/** Apply components of this panel to the manager. */
	@Override
    public void apply() {
		Prefs.setColor("platform.graphs.color.zoombox", zoomColorButton.getSelectedColor());

		Prefs.setBoolean("platform.graphs.animation.enabled", animatedZoomBox.isSelected());
		Prefs.setBoolean("platform.updater.check.automatically", autoUpdateBox.isSelected());
		// Each dismissable key that is not at its default is flipped once. Keys still at their
		// default are left alone.
		if (welcomeClicked)
			for (String key : DISMISSABLE_KEYS)
				if (!Prefs.isDefault(key))
					Prefs.setBoolean(key, !Prefs.getBoolean(key));
	}

	/** Unbind listeners. */
	@Override
	public void unbind() {
		removeListener();
	}

	/** Builds the GUI. */
	@Override
	protected void buildGui() {
		// The top inset is the full pad on Mac and half of it elsewhere. With PAD 10, that gives
		// 10 on Mac and 5 elsewhere.
		final int PAD = 10;
		final GridBagConstraints perCellGbc = new GridBagConstraints();
		perCellGbc.insets = new Insets (OperatingSystem.isMac() ? PAD : PAD / 2, PAD, PAD, 0);

		// Update panel with checkbox and buttons.
		final JPanel updatePanel = new JPanel(new GridBagLayout());
		updatePanel.setBorder(ImageUtils.createTitledBorder(Messages.generalUpdatesPanelTitle$));
		updatePanel.add(autoUpdateBox, perCellGbc);
		// One GridBagConstraints is reused for every cell, so fill and weightx have to be reset
		// before each add. The empty panels soak up the spare width: 0.3 between the checkbox and
		// the dialogs button, 1 after it.
		perCellGbc.fill = GridBagConstraints.HORIZONTAL;
		perCellGbc.weightx = 0.3;
		updatePanel.add(new JPanel(), perCellGbc); // divider
		// And the dialogs button on the right.
		perCellGbc.fill = GridBagConstraints.NONE;
		perCellGbc.weightx = 0;
		updatePanel.add(dialogsButton, perCellGbc);
		perCellGbc.fill = GridBagConstraints.HORIZONTAL;
		perCellGbc.weightx = 1;
		updatePanel.add(new JPanel(), perCellGbc);

		// Zooming panel with zoom options.
		final JPanel zoomingPanel = new JPanel(new GridBagLayout());
		zoomingPanel.setBorder(ImageUtils.createTitledBorder(Messages.generalZoomingPanelTitle$));
		perCellGbc.fill = GridBagConstraints.NONE;
		perCellGbc.weightx = 0;
		zoomingPanel.add(animatedZoomBox, perCellGbc);

		// Divider.
		perCellGbc.fill = GridBagConstraints.HORIZONTAL;
		perCellGbc.weightx = 1;
		zoomingPanel.add(new JPanel(), perCellGbc);

		// Colour chooser for the zoombox.
		perCellGbc.weightx = 0;
		perCellGbc.fill = GridBagConstraints.NONE;
		zoomingPanel.add(new JLabel(Messages.generalZoomboxColorLabelText$), perCellGbc);
		zoomingPanel.add(zoomColorButton, perCellGbc);
		perCellGbc.weightx = 1;
		perCellGbc.fill = GridBagConstraints.HORIZONTAL;
		zoomingPanel.add(new JPanel(), perCellGbc); // divider.

		// add the two sub panels with the same order
		final GridBagConstraints cellGbc = new GridBagConstraints();
		// The sub panels use REMAINDER, so each one takes a full row and they stack in the order
		// they are added.
		cellGbc.insets = new Insets (0, 0, PAD, 0);
		cellGbc.fill = GridBagConstraints.HORIZONTAL;
		cellGbc.gridwidth = GridBagConstraints.REMAINDER;
		cellGbc.weightx = 1;
		// Clamp to top on y axis
		cellGbc.weighty = 0;
		this.add(updatePanel, cellGbc);
		this.add(zoomingPanel, cellGbc);

		// Welcome button below the panels.
        cellGbc.insets = new Insets(5, PAD, 0, PAD);
		cellGbc.anchor = GridBagConstraints.NORTHEAST;
		cellGbc.fill = GridBagConstraints.NONE;
		add(welcomeButton, cellGbc);

		// The base class adds the vertical filler and also calls loadValues and refresh. The two
		// calls after it repeat that work.
		super.buildGui();
		loadValues();
		refresh();
	}

	/** Loads values from prefs. DOES NOT REFRESH. */
	@Override
	protected void loadValues() {
		zoomColorButton.setSelectedColor(Prefs.getColor("platform.graphs.color.zoombox"));

		animatedZoomBox.setSelected(Prefs.getBoolean("platform.graphs.animation.enabled"));
		autoUpdateBox.setSelected(Prefs.getBoolean("platform.updater.check.automatically"));
	}

	/** Updates the GUI given the current changes. */
	@Override
	protected void refresh() {
		final PrefsModel model = prefsDialog.getModel();

		// isEnabled follows the model's user_input state, which the base class listener sets.
		final boolean enabled = isEnabled();
		zoomColorButton.setEnabled(enabled);
		animatedZoomBox.setEnabled(enabled);
		autoUpdateBox.setEnabled(enabled);
		dialogsButton.setEnabled(enabled);

		// This starts as true and stays true only if every dismissable key reads true. The extra
		// introduce keys below are already in the set, so the repeated terms do not change the
		// result.
		boolean anyExistingDismissed = true;
		for (String key : DISMISSABLE_KEYS)
			anyExistingDismissed &= Prefs.getBoolean(key);
		final boolean welcomeSeen = anyExistingDismissed &
				Prefs.getBoolean("profiler.introduce.colors") &
				Prefs.getBoolean("profiler.introduce.stars") &
				Prefs.getBoolean("profiler.introduce.pins") &
				Prefs.getBoolean("profiler.introduce.areas") &
				Prefs.getBoolean("customizer.introduce.addmode") &
				Prefs.getBoolean("simulator.introduce.addmode");
		// After one click the button stays disabled until the panel is rebuilt, because
		// welcomeClicked is never cleared.
		welcomeButton.setEnabled(enabled && !welcomeSeen && !welcomeClicked);

		// and update requester flag
		final int cleanCount =
				(autoUpdateBox.isSelected() == Prefs.getBoolean("platform.updater.check.automatically") ? 1 : 0) &
						(zoomColorButton.getSelectedColor().getRGB() == Prefs.getInt("platform.graphs.color.zoombox") ? 1 : 0) &
						(animatedZoomBox.isSelected() == Prefs.getBoolean("platform.graphs.animation.enabled") ? 1 : 0) &
						(welcomeClicked ? 0 : 1) ;
		model.updateRequester(cleanCount == 0, PrefMode.GENERAL.toString());
	}

	/**
	 * Adds listeners that refresh this panel when its controls or the dismissable dialog prefs change.
	 */
	private void addListener() {
		// A welcome click changes nothing in Prefs right away. apply() reads the flag later.
		prefsListener = new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent ae) {
				// Welcome flag is special.
				if (ae.getSource() == welcomeButton) {
					// Remember the click for apply().
					welcomeClicked = true;
					// And just update our UI.
					refresh();
				} else
					refresh();
			}
		};
		autoUpdateBox.addActionListener(prefsListener);
		animatedZoomBox.addActionListener(prefsListener);
		welcomeButton.addActionListener(prefsListener);
		zoomColorButton.addActionListener(prefsListener);

		// Put a listener onto dialog keys.
		prefKeyListener = new PrefListener() {
			@Override
            public void prefChanged(String key) {
				refresh();
			}
		};
		// One listener is registered under every dismissable key. Dialogs dismissed elsewhere then
		// refresh the welcome button.
		for (String key : DISMISSABLE_KEYS)
			Prefs.addListener(prefKeyListener, key);
	}

	/** Removes the listeners added by addListener. */
	private void removeListener() {
		autoUpdateBox.removeActionListener(prefsListener);
		animatedZoomBox.removeActionListener(prefsListener);
		welcomeButton.removeActionListener(prefsListener);
		zoomColorButton.removeActionListener(prefsListener);

		// The same listener instance was registered for every key, so one removal call covers all
		// of them.
		Prefs.removeListener(prefKeyListener);
	}

}
