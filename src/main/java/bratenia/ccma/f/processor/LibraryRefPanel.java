package bratenia.ccma.f.processor;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.ImageUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JPanel;

/**
 * The panel for selecting the override reference card folder.
 */
public final class LibraryRefPanel extends PrefsPanel {
    /**
     * Directory-only chooser that has no parent component. It uses a transient remembered
     * directory, so no path is kept once it is gone.
     */
    private static class LocationChooser extends FileChooser {

		public LocationChooser() {
			super(null, RememberedDirectory.createTransientDefault(), Mode.DIR);
		}

		/** Overrides superclass to set the chooser's title. */
		@Override
		protected void configureChooser(ConfirmingFileChooser chooser, Path[] roots) {
			super.configureChooser(chooser, roots);
			chooser.setDialogTitle(Messages.libmanRefLocationDirChooserTitle$);
		}
	};

    /**
     * FileChooser to let the user select the location of the override folder.
     */
	private final FileChooser locationChooser = new LocationChooser();

    /**
     * Listener for the components of this container which set global prefs.
     */
	private ActionListener locationListener;

    public LibraryRefPanel(PrefManager prefsDialog) {
		super(prefsDialog);
		buildGui();
		addListener();
	}

	/** Apply components of this panel to the manager. */
	@Override
    public void apply() {
		// The chosen path is stored as its string form, which is the same form refresh compares
		// against.
		Prefs.setValue("platform.refcards.override.location",locationChooser.getPath().toString());
	}

	/** Removes our extra listener. */
	@Override
	public void unbind() {
		removeListener();
	}

	/** Builds the GUI. */
	@Override
	protected void buildGui() {
		final int PAD = 10;
		final JPanel refPanel = new JPanel();
		final GridBagConstraints gbc = new GridBagConstraints();
		refPanel.setBorder(ImageUtils.createTitledBorder(Messages.libmanRefLocationPanelTitle$));
		refPanel.setLayout(new GridBagLayout());

		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		// The left and bottom insets are 5 larger than the rest. With PAD 10 that gives insets of
		// 10, 15, 15, 10.
		gbc.insets = new Insets(PAD,PAD + 5,PAD + 5,PAD);
		refPanel.add(locationChooser,gbc);

		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(refPanel, gbc);

		super.buildGui();
		loadValues();
		refresh();
	}

	/** Loads values from prefs */
	@Override
	protected void loadValues() {
		// Paths.get throws InvalidPathException if the stored string is not a valid path on this
		// platform.
		locationChooser.setPath(Paths.get(Prefs.getString("platform.refcards.override.location")));
	}

	/** Updates the GUI given the current changes. */
	@Override
	protected void refresh() {
		final PrefsModel model = prefsDialog.getModel();
		// The tab counts as clean only when the chooser's path string exactly equals the stored
		// pref, so differences in separators or trailing slashes mark it as changed.
		final int cleanCount = locationChooser.getPath().toString().equals(Prefs.getString("platform.refcards.override.location")) ? 1 : 0;
		model.updateRequester(cleanCount == 0, PrefMode.LIBMAN.toString());
	}

	/**
	 * Sets up the listener to update our revert button.
	 */
	private void addListener() {
		locationListener = new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent ae) {
				refresh();
			}
		};
		locationChooser.addAcceptListener(locationListener);

	}

	private void removeListener() {
		locationChooser.removeAcceptListener(locationListener);
	}

}
