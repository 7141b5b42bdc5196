package bratenia.ccma.ui.swing;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.FileDropHandler;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.field.range.HotspotField;
import bratenia.ccma.field.range.StringField;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileFilter;

/**
 * Compact panel that shows the selected files or directories in a read-only
 * field, with a button to browse for them (or to clear them, if the chooser is
 * clearable). Files may also be dropped onto the component.
 */
public class FileChooser extends JPanel
{
	/**
	 * Picks which bratenia.ccma.ui.FileChooser is built and which icons the field and browse button show.
	 */
	public static enum Mode
	{
		OPEN,
		SAVE,
		DIR
	}
	
	private final JLabel label = new JLabel();
	private final StringField pathField = new StringField();
	private final MinWidthButton browseButton = new MinWidthButton();
	/**
	 * Never null. An empty array means nothing is selected. Entries are stored absolute and
	 * normalized.
	 */
	private Path[] paths = new Path[0];
	/**
	 * The last PatternFileFilter picked in a dialog that was not cancelled. It is applied again
	 * each time the dialog opens.
	 */
	private PatternFileFilter fileFilter = null;
	private final Set<ActionListener> selectionListeners = Sets.newHashSet();
	private final Set<ActionListener> acceptListeners = Sets.newHashSet();
	/**
	 * Result of the most recent dialog. The browse button reads it to decide whether to fire an
	 * accept event.
	 */
	private boolean cancelled = false;
	private boolean showFullPath = false;
	private final boolean clearable;
	private final Mode mode;
	private final RememberedDirectory context;
	
	public FileChooser(String text, RememberedDirectory context, Mode type)
	{
		this(text, context, type, false);
	}
	
	public FileChooser(String text, RememberedDirectory context, Mode type, boolean clearable)
	{
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(type);
		this.context = context;
		mode = type;
		this.clearable = clearable;
		
		initLayout(text);
		updateDisplay();
		// The path field keeps its own handler as the delegate, so transfers that are not file
		// drops still behave as before. The panel-level handler has no delegate.
		pathField.setTransferHandler(new DelegatingDropHandler(pathField.getTransferHandler()));
		setTransferHandler(new DelegatingDropHandler());
		// Abbreviated text depends on the field's current width, which is zero until the component
		// is laid out. It must be recomputed on every resize.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent evt)
			{
				updateDisplay();
			}
		});
	}
	
	public final HotspotField getPathField()
	{
		return pathField;
	}
	
	public final void setShowFullPath(boolean showFullPath)
	{
		// Redraws only on an actual change.
		if (this.showFullPath != showFullPath)
		{
			this.showFullPath = showFullPath;
			updateDisplay();
		}
	}
	
	/**
	 * Adds an ActionListener that is notified when files are accepted
	 * 
	 * @param listener to register
	 */
	public final void addAcceptListener(ActionListener listener)
	{
		if (null != listener)
		{
			acceptListeners.add(listener);
		}
	}
	
	/**
	 * Removes an accept listener from this component
	 * 
	 * @param listener to remove
	 */
	public final void removeAcceptListener(ActionListener listener)
	{
		if (null != listener)
		{
			acceptListeners.remove(listener);
		}
	}
	
	/**
	 * Adds an ActionListener to handle selection change
	 * 
	 * @param listener to register
	 */
	public final void addSelectionListener(ActionListener listener)
	{
		if (null != listener)
		{
			selectionListeners.add(listener);
		}
	}
	
	/**
	 * Removes a selection listener from this component
	 * 
	 * @param listener to remove
	 */
	public final void removeSelectionListener(ActionListener listener)
	{
		if (null != listener)
		{
			selectionListeners.remove(listener);
		}
	}
	
	/**
	 * <p>
	 * Sets the path to the file or directory referenced by this component. If
	 * the argument is null, the component is cleared.
	 * </p>
	 * 
	 * <p>
	 * This method updates the component's display text and fires a selection
	 * changed event if the selection changes.
	 * </p>
	 * 
	 * @param file new path
	 */
	public void setPath(Path file)
	{
		if (null == file)
		{
			setPaths(new Path[0]);
		}
		else
		{
			setPaths(new Path[] { file });
		}
	}
	
	/**
	 * <p>
	 * Sets an array of paths referenced by this component. If the argument is
	 * null or an empty array, the component is cleared.
	 * </p>
	 * 
	 * <p>
	 * This method updates the component's display text and fires a selection
	 * changed event if the selection changes.
	 * </p>
	 * 
	 * @param files new paths
	 * @throws IllegalArgumentException if the array contains null
	 */
	public void setPaths(Path[] files)
	{
		if (null == files)
		{
			files = new Path[0];
		}
		
		assert this.paths != null;
		// An unchanged selection neither redraws nor fires selection listeners.
		if (!Arrays.equals(files, this.paths))
		{
			this.paths = new Path[files.length];
			for (int i = 0; i < files.length; i++)
			{
				if (null == files[i])
				{
					throw new IllegalArgumentException("null parameter found");
				}
				// A relative path resolves against the working directory. For example,
				// "a/../b.txt" run from /home/x is stored as /home/x/b.txt.
				this.paths[i] = files[i].toAbsolutePath().normalize();
			}
			// Display is refreshed before listeners run, so they see the new text.
			updateDisplay();
			fireSelectionChanged();
		}
	}
	
	/**
	 * <p>
	 * Gets the current path referenced by this component. If there are multiple
	 * paths selected, this method returns the first one selected. This method
	 * returns null if there is no file reference.
	 * </p>
	 * 
	 * @return first path selected, null if there is no file reference
	 */
	public Path getPath()
	{
		return paths.length == 0 ? null : paths[0];
	}
	
	/**
	 * <p>
	 * Gets the paths of files or directories selected by this component. If
	 * no path is selected, the returned array is empty.
	 * </p>
	 * 
	 * <p>
	 * The returned array is a copy and may be modified.
	 * </p>
	 * 
	 * @return array of selected paths
	 */
	public Path[] getPaths()
	{
		assert this.paths != null;
		// A copy is returned, so callers cannot alter the stored selection.
		return this.paths.clone();
	}
	
	public PatternFileFilter getFileFilter()
	{
		return fileFilter;
	}
	
	/**
	 * JPanel does not pass the enabled state on to its children, so each child is set explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		label.setEnabled(enabled);
		pathField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}
	
	protected void updateDisplay()
	{
		//
		// Update button
		//
		
		final Path[] files = paths;
		ImageIcon icon;
		// When clearable and a selection exists, the button clears instead of browsing. The icon
		// and tooltip follow the same condition.
		if (clearable && files.length > 0)
		{
			icon = IconLoader.loadIcon("/graphics/icons/common/16x16/clear.png");
		}
		else if (mode == Mode.DIR)
		{
			icon = IconLoader.loadIcon("/graphics/icons/common/16x16/add.folder.png");
		}
		else
		{
			icon = IconLoader.loadIcon("/graphics/icons/common/16x16/add.document.png");
		}
		browseButton.setIcon(icon);
		UiHelper.updateToolTip(browseButton,
			CommonMessages.pluralize(CommonMessages.fileFieldChooserButtonToolTip$, clearable && paths.length > 0));
		
		//
		// Update display text
		//
		
		if (files.length == 0)
		{
			pathField.setStringValue("");
			UiHelper.updateToolTip(pathField, "");
		}
		else if (files.length == 1)
		{
			String tip = files[0].toAbsolutePath().toString();
			String text;
			if (showFullPath)
			{
				text = PathUtil.getBaseName(files[0]).toString();
			}
			else
			{
				// Usable width excludes the field's left and right insets. For example, a 350 px
				// field with 4 px insets each side gives 342 px for the abbreviated path.
				FontMetrics metrics = pathField.getFontMetrics(pathField.getFont());
				Insets ins = pathField.getInsets();
				int width = pathField.getWidth() - ins.right - ins.left;
				text = PathUtil.abbreviatePath(files[0].toString(), width, metrics);
			}
			pathField.setStringValue(text);
			UiHelper.updateToolTip(pathField,
				CommonMessages.printf(CommonMessages.singular(CommonMessages.fileFieldFileToolTip$),
					files[0].toAbsolutePath().toString()));
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			for (Path file : files)
			{
				// Each base name is quoted and followed by a space. For example, a.txt and b.txt
				// give "a.txt" "b.txt" once the trailing space is dropped. This branch always has
				// at least two entries, so the buffer is never empty.
				sb.append('"').append(PathUtil.getBaseName(file)).append("\" ");
			}
			
			// Drop the trailing space
			int len = sb.length();
			sb.delete(len - 1, len);
			
			pathField.setStringValue(sb.toString());
			UiHelper.updateToolTip(pathField,
				CommonMessages.printf(CommonMessages.plural(CommonMessages.fileFieldFileToolTip$), files.length));
		}
	}
	
	/**
	 * Used for dropped files. It fires an accept event even when the selection is unchanged, and
	 * it always reports success. An empty drop clears the selection.
	 */
	protected boolean acceptPaths(Path[] paths)
	{
		setPaths(paths);
		fireFilesAccepted();
		return true;
	}
	
	/**
	 * Shows the dialog with the given paths preselected. It throws IllegalArgumentException on
	 * null. It returns the current selection when nothing is chosen, so a later setPaths sees no
	 * change.
	 */
	protected Path[] chooseFiles(final Path[] paths)
	{
		if (paths == null)
		{
			throw new IllegalArgumentException("received null argument");
		}
		
		// Create an internal chooser base that creates and configures the chooser
		FileChooserBase chooserBase = new FileChooserBase()
		{
			@Override
			protected ConfirmingFileChooser createChooser()
			{
				// The chooser is built and configured only when the base asks for it, so it uses
				// the mode and filter in effect at that moment.
				ConfirmingFileChooser chooser = FileChooser.this.createChooser();
				configureChooser(chooser, paths);
				return chooser;
			}
		};
		
		// Base class takes care of mechanics of showing the dialog
		Path[] returnPaths = chooserBase.choose(SwingUtilities.getWindowAncestor(this));
		// Any result other than CANCEL_OPTION counts as not cancelled.
		cancelled = (chooserBase.getResult() == JFileChooser.CANCEL_OPTION);
		
		//
		// Unless the dialog was cancelled, remember the filter selected in it.
		//
		
		if (!cancelled)
		{
			FileFilter filter = chooserBase.getChooser().getFileFilter();
			if (filter instanceof PatternFileFilter)
			{
				fileFilter = (PatternFileFilter) filter;
			}
		}
		
		// Keep the current paths if nothing was chosen
		if ((returnPaths == null) || (returnPaths.length == 0))
		{
			returnPaths = this.paths;
		}
		
		return returnPaths;
	}
	
	protected ConfirmingFileChooser createChooser()
	{
		//
		// Create the chooser for the current mode from the remembered
		// directory context.
		//
		
		bratenia.ccma.ui.FileChooser chooser = null;
		// Every Mode needs a case here. The assert catches a new constant without one.
		switch (mode)
		{
			case OPEN:
				chooser = bratenia.ccma.ui.FileChooser.openFileChooser(context);
				break;
			case SAVE:
				chooser = bratenia.ccma.ui.FileChooser.saveFileChooser(context);
				break;
			case DIR:
				chooser = bratenia.ccma.ui.FileChooser.directoryChooser(context);
				break;
		}
		assert chooser != null;
		return chooser;
	}
	
	/**
	 * Subclasses overriding createChooser must still return a PathFileChooser, or the casts here
	 * throw ClassCastException.
	 */
	protected void configureChooser(ConfirmingFileChooser chooser, Path[] paths)
	{
		((PathFileChooser) chooser).setSelectedPaths(paths);
		if (null != fileFilter)
		{
			((PathFileChooser) chooser).setFilter(fileFilter);
		}
	}
	
	private void initLayout(String text)
	{
		// Set layout
		setLayout(new GridLayout(0, 1, 2, 2));
		
		// Update path field
		pathField.setColumns(0);
		// Preferred and minimum width are both fixed at 350 px, so the field does not collapse
		// when space is tight.
		pathField.setPreferredSize(new Dimension(350, pathField.getPreferredSize().height));
		pathField.setMinimumSize(pathField.getPreferredSize());
		pathField.setEditable(false);
		
		//
		// Set icon on path field
		//
		
		ImageIcon icon;
		if (mode == Mode.DIR)
		{
			icon = IconLoader.loadIcon("/graphics/icons/common/16x16/folder.open.png");
		}
		else
		{
			icon = IconLoader.loadIcon("/graphics/icons/common/16x16/document.png");
		}
		pathField.setLeftIcon(icon);
		
		// Update button
		browseButton.setEnforceMinWidth(false);
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// With a clearable, non-empty selection the click clears it. Otherwise a dialog
				// opens with the current selection preselected.
				setPaths(clearable && paths.length > 0 ? null : chooseFiles(getPaths()));
				// Accept listeners run only when something is selected and the dialog was not
				// cancelled. Clearing never fires an accept.
				if ((paths.length > 0) && !cancelled)
				{
					fireFilesAccepted();
				}
			}
		});
		
		//
		// Arrange the path field and an offset browse button
		//
		
		JPanel panel = new JPanel(new GridBagLayout());
		// The field spans three columns and takes all extra width, with a 5 px gap before the
		// button. The button's column has no weight, so it keeps its natural width.
		GridBagConstraints cnstrs = new GridBagConstraints();
		
		cnstrs.gridx = 0;
		cnstrs.gridy = 0;
		cnstrs.anchor = GridBagConstraints.LINE_START;
		cnstrs.fill = GridBagConstraints.BOTH;
		cnstrs.gridheight = 1;
		cnstrs.gridwidth = 3;
		cnstrs.weightx = 1;
		cnstrs.weighty = 1;
		cnstrs.insets = new Insets(0, 0, 0, 5);
		panel.add(pathField, cnstrs);
		
		cnstrs.gridx = 3;
		cnstrs.gridy = 0;
		cnstrs.anchor = GridBagConstraints.LINE_END;
		cnstrs.fill = GridBagConstraints.BOTH;
		cnstrs.gridheight = 1;
		cnstrs.gridwidth = 1;
		cnstrs.weightx = 0;
		cnstrs.weighty = 0;
		cnstrs.insets = new Insets(0, 0, 0, 0);
		panel.add(browseButton, cnstrs);
		
		//
		// Add indicator text and panel to this component
		//
		
		if (text != null)
		{
			JPanel labelContainer = new JPanel(new BorderLayout());
			label.setText(text);
			labelContainer.add(label, BorderLayout.WEST);
			// Glue fills the centre so the label stays at the left edge.
			labelContainer.add(Box.createGlue(), BorderLayout.CENTER);
			add(labelContainer);
		}
		add(panel);
	}
	
	private void fireSelectionChanged()
	{
		for (ActionListener listener : selectionListeners)
		{
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectionChanged"));
		}
	}
	
	private void fireFilesAccepted()
	{
		for (ActionListener listener : acceptListeners)
		{
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "filesAccepted"));
		}
	}
	
	/**
	 * Accepts dropped files and falls back to the wrapped transfer handler
	 * for anything else.
	 */
	private class DelegatingDropHandler extends FileDropHandler
	{
		/**
		 * Null for the panel-level handler, which then supports only file drops.
		 */
		private final TransferHandler delegate;
		
		//
		// Constructors
		//
		
		public DelegatingDropHandler(TransferHandler currentHandler)
		{
			delegate = currentHandler;
		}
		
		public DelegatingDropHandler()
		{
			this(null);
		}
		
		@Override
		protected boolean importFiles(@SuppressWarnings("rawtypes") List files)
		{
			// The list must contain only Path objects. Anything else makes toArray throw
			// ArrayStoreException.
			return acceptPaths((Path[]) files.toArray(new Path[files.size()]));
		}
		
		@Override
		public boolean canImport(TransferSupport support)
		{
			// File drops are tried first. The delegate is asked only if they are refused.
			boolean importable = super.canImport(support);
			if (!importable && (null != delegate))
			{
				importable = delegate.canImport(support);
			}
			return importable;
		}
		
		@Override
		public boolean importData(TransferSupport support)
		{
			boolean data = super.importData(support);
			if (!data && (null != delegate))
			{
				data = delegate.importData(support);
			}
			return data;
		}
		
		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action)
		{
			// Without a delegate, clipboard export is not supported and throws
			// UnsupportedOperationException.
			if (null != delegate)
			{
				delegate.exportToClipboard(comp, clip, action);
			}
			else
			{
				throw new UnsupportedOperationException();
			}
		}
	}
}
