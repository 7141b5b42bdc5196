package bratenia.ccma.ui.swing;

import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.desktop.UiHelper;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Base class for menus listing recently opened files.
 */
public abstract class RecentFilesMenu extends ColumnMenu
{
	/**
	 * Gets the number of recent files to display in the menu (up to 10 supported).
	 */
	protected abstract int getMaxItems();

	/**
	 * Returns the file in which the recent file list is stored.
	 */
	protected abstract Path getStoragePath();

	/**
	 * Opens (loads) the file at the given path.
	 */
	protected abstract void openFile(Path file);

	/**
	 * Gets an icon for the given file.
	 */
	protected Icon getFileIcon(Path file)
	{
		// Icons come from one shared chooser, so every menu instance uses the same icon lookup.
		return file == null ? null : ((PathFileChooser) iconSource).getPathIcon(file);
	}

	/**
	 * Returns whether the given file can still be listed in the menu.
	 */
	protected boolean exists(Path file)
	{
		return PathUtil.isReadable(file);
	}

	private final LinkedList<Path> files = Lists.newLinkedList();
	/**
	 * Built once on the graphics thread, because Swing components must be created there; shared by
	 * all subclasses.
	 */
	private static final ConfirmingFileChooser iconSource = (ConfirmingFileChooser) new GraphicsResultTask()
	{
		@Override
		public Object compute()
		{
			return createChooser();
		}

		public ConfirmingFileChooser createChooser()
		{
			return FileChooser.openFileChooser(RememberedDirectory.createTransientDefault());
		}
	}.computeOnGraphicsThread();


	public RecentFilesMenu(Action action)
	{
		super(action);
		setWrapEnabled(false);
		// Loads from storage in the constructor, so getStoragePath must already work before
		// subclass fields are set.
		load();
	}


	/**
	 * Clears and re-creates menu items from the files list, and setting enabled states.
	 */
	public void rebuildMenu()
	{
		// Existence checks touch the file system off the graphics thread; the menu items are then
		// rebuilt in applyResult.
		new BackgroundWorker()
		{
			@Override
			public Object computeResult()
			{
				// Remove non-existent recent files
				synchronized (files)
				{
					// Index loop with i-- after a removal so the element that shifts into slot i
					// is still checked.
					for (int i = 0; i < files.size(); i++)
					{
						Path file = files.get(i);
						if (!exists(file))
						{
							files.remove(file);
							i--;
						}
					}
				}
				return null;
			}

			@Override
			public void applyResult(Object result)
			{
				// Remove any earlier additions to the menu...
				while (getMenuComponentCount() > 0)
				{
					JMenuItem item = (JMenuItem) getMenuComponent(0);
					remove(item);
					item.removeActionListener(menuItemListener);
				}

				int i = 0;
				// Never more than 10 items are shown, even if getMaxItems returns more; the stored
				// list is capped at 10 too.
				int numItems = Math.min(getMaxItems(), 10);
				// Iterates files without the lock, so the list must not be changed by another
				// thread while items are built.
				for (Path pathName : files)
				{
					if (i >= numItems)
					{
						// Already added the max number to show
						break;
					}

					// Add a menu item for each recent file opened
					int maxWidth = GuiUtils.measureEmWidth(RecentFilesMenu.this, null, 50);
					String label = GuiUtils.truncateWithEllipsis(RecentFilesMenu.this, null,
							PathUtil.getBaseName(pathName).toString(), maxWidth);
					JMenuItem item = new AcceleratorMenuItem(label);
					item.setIcon(getFileIcon(pathName));

					// The absolute path is the action command; the listener turns it back into a
					// Path to open.
					String itemCommand = pathName.toAbsolutePath().toString();
					item.setActionCommand(itemCommand);
					item.addActionListener(menuItemListener);
					if (OperatingSystem.isMac())
					{
						item.setToolTipText(itemCommand);
					}
					else
					{
						UiHelper.updateToolTip(item, itemCommand);
					}
					add(item);
					i++;
				}
			}
		}.start();
	}

	/**
	 * Adds a file to the top of the menu's recent files list.
	 */
	public void addRecentFile(Path file)
	{
		if (file == null)
		{
			return;
		}

		// Move the file to the front; discard the oldest entries beyond the limit
		synchronized (files)
		{
			if (files.contains(file))
			{
				files.remove(file);
			}
			files.addFirst(file);
			// Keeps at most 10 entries; for example an 11th distinct file drops the oldest one at the
			// end.
			while (files.size() > 10)
			{
				files.removeLast();
			}
		}

		rebuildMenu();
		save();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		Component[] children = getComponents();
		for (Component child : children)
		{
			child.setEnabled(enabled);
		}
	}

	private final ActionListener menuItemListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			Path fileName = Paths.get(ae.getActionCommand());
			openFile(fileName);
			// Rebuilt after opening, so a file that no longer exists is dropped from the menu.
			rebuildMenu();
		} //end actionPerformed
	}; //end menuItemListener


	private void load()
	{
		// Must not run on the graphics thread, since it reads the file synchronously.
		GraphicsThreads.checkGraphicsThread(false);

		Path path = getStoragePath();
		if (path != null && PathUtil.isReadable(path))
		{
			synchronized (files)
			{
				files.clear();
				try (Reader reader = PathUtil.openReader(path, StandardCharsets.UTF_8);
						LineNumberReader in = new LineNumberReader(reader))
				{
					for (String line = in.readLine(); line != null; line = in.readLine())
					{
						line = line.trim();
						// Blank lines are skipped; a read error leaves whatever lines were read
						// before it.
						if (!"".equals(line))
						{
							files.addLast(Paths.get(line));
						}
					}
				}
				catch (IOException e)
				{
					Log.logWithCause("ERROR: can't read " + path, e);
				}
			}
		}

		// The first build is queued to run later, after the constructor has finished.
		GraphicsThreads.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				rebuildMenu();
			}
		});
	}

	/**
	 * Runs on its own thread so file writing does not block the UI; it holds the list lock while
	 * writing.
	 */
	private void save()
	{
		// Write the list on a separate thread
		new NamedThread("RecentFilesMenuPersistence")
		{
			@Override
			public void run()
			{
				Path path = getStoragePath();
				synchronized (files)
				{
					try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
					{
						for (Path file : files)
						{
							// toRealPath resolves links and fails with IOException if the file is
							// gone; such an entry is skipped and the rest are still written.
							Path realPath;
							try
							{
								realPath = file.toRealPath();
							}
							catch (IOException e)
							{
								continue;
							}
							out.write(realPath + PathUtil.LINE_SEPARATOR);
						}
					}
					catch (IOException e)
					{
						Log.logWithCause("ERROR writing " + path, e);
					}
				}
			}
		}.start();
	}



}
