/*
 * Shows a titled choice between the last-used directory and a standard directory, with a directory
 * chooser beneath that can only be used while the standard choice is selected and the panel is
 * enabled. Actions from the button group or an accepted chooser selection go to one internal
 * listener, which first recomputes enabled states and then sends a new ActionEvent to every
 * external listener registered through addListener. External listeners are kept in a hash set, so
 * adding one twice keeps a single copy and the order they are called in is not fixed. detach
 * unregisters the internal listener from the group and the chooser.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.modes.Messages;

import com.google.common.collect.Sets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Internal model class of file location radio buttons for 
 * simulator preferences panel
 */
final class FileLocationPanel extends JPanel {
	private final JRadioButton lastDirButton = new JRadioButton (Messages.fileLocPanelLastDirChoiceText$);
	private final JRadioButton standardDirButton = new JRadioButton (Messages.fileLocPanelStandardDirChoiceText$);
	
	/**
	 * Both radio buttons are registered with this group; its action events drive groupListener,
	 * and setUseStandardDir selects through it.
	 */
	private final ExclusiveButtonGroup dirChoiceGroup = new ExclusiveButtonGroup (lastDirButton, standardDirButton);
	/**
	 * Inner subclass that sets its own dialog title; it is enabled only while standardDirButton is
	 * selected and the panel is enabled.
	 */
	private final FileChooser dirChooser = new DirectoryChooser();

	/**
	 * Raw set holding ActionListener instances; notifyListeners casts each element back, so only
	 * ActionListeners may be added.
	 */
	private final Set listeners = Sets.newHashSet();
	
	/**
	 * Kept in a field so removeListeners can unregister the same instance that addListeners
	 * registered.
	 */
	private ActionListener groupListener;
	
	/**
	 * buildUi runs first so the components exist and their initial enabled state is set before any
	 * listener is attached.
	 */
	FileLocationPanel () {
		buildUi();
		addListeners();
	}

	
	@Override
	public void setEnabled (boolean f) {
		// super runs first so updateEnabled reads the new isEnabled value.
		super.setEnabled(f);
		updateEnabled();
	}
	
	
	/**
	 * Removes the internal listeners
	 */
	void detach () { removeListeners(); }
	
	
	/**
	 * A null listener is ignored, not stored.
	 */
	final void addListener (ActionListener l) {
		if (l!=null) listeners.add(l);
	}
	
	
	final void removeListener (ActionListener l) {
		if (l!=null) listeners.remove(l);
	}

	
	/**
	 * Returns state of standard directory location radio button
	 * @return true if radio button is selected
	 */
	boolean isStandardDirSelected () { return standardDirButton.isSelected(); }	
	
	
	/**
	 * Set to display standard or most recent directory location choice
	 * @param f true for standard choice
	 */
	void setUseStandardDir (boolean f) {		
		dirChoiceGroup.select(f ? standardDirButton : lastDirButton);
	}
	
	
	/**
	 * Returns the current selected file path.
	 */
	Path getDirectory () {return dirChooser.getPath();}
	
	
	/**
	 * Set the current file path to display.
	 */
	void setDirectory (Path path) {dirChooser.setPath(path);}
	
	
	/**
	 * Since gridx is fixed at 0 and gridy stays relative, each component is placed below the one
	 * before, giving a single column. The insets indent the buttons by 10 pixels and the chooser
	 * by 30 pixels.
	 */
	private void buildUi() {
		setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel titleLabel = new JLabel(Messages.fileLocPanelTitle$);
		add (titleLabel, gbc);
		
		gbc.insets = new Insets (0, 10, 0, 0);
		add (lastDirButton, gbc);
		add (standardDirButton, gbc);
		
		gbc.insets = new Insets (0, 30, 0, 20);
		add (dirChooser, gbc);
		
		// Sets the chooser's starting state from the default selection; no listener exists yet at
		// this point.
		updateEnabled();
	}
	
	
	private void addListeners () {
		// One listener serves both sources. updateEnabled runs before notifyListeners so external
		// listeners already see the chooser enabled or disabled to match the new selection.
		groupListener = new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				updateEnabled(); notifyListeners();
			}};
			
		dirChoiceGroup.addActionListener(groupListener);
		dirChooser.addAcceptListener(groupListener);
	}	
	
	
	private void removeListeners () {
		dirChoiceGroup.removeActionListener(groupListener);
		dirChooser.removeAcceptListener(groupListener);
	}
	
	
	private void updateEnabled () {
		boolean enabled = isEnabled();
		
		lastDirButton.setEnabled(enabled);
		standardDirButton.setEnabled(enabled);
				
		// For example, if the panel is enabled but the last-directory button is selected, both
		// buttons stay usable and the chooser is disabled.
		dirChooser.setEnabled(enabled && standardDirButton.isSelected());
	}
	
	
	private void notifyListeners () {
		// Every listener gets its own event with this panel as source, id -1 and an empty command
		// string.
		for (Object o : listeners) {
			((ActionListener)o).actionPerformed (new ActionEvent (this, -1, ""));
		}
	}
	
	
	/**
	 * Directory chooser that sets its own dialog title
	 */
	private class DirectoryChooser extends FileChooser {
		/**
		 * Passes null as the first argument, a transient default remembered directory, and
		 * directory mode to the base chooser.
		 */
		public DirectoryChooser () { super (null, RememberedDirectory.createTransientDefault(), FileChooser.Mode.DIR); }
		
		@Override
		protected void configureChooser(ConfirmingFileChooser chooser, Path[] startingPath) {
			// The base configuration runs first so the title set next is not overwritten by it.
			super.configureChooser (chooser, startingPath);
			chooser.setDialogTitle(Messages.fileLocPanelDirChooserTitle$);
		}
	}
}
