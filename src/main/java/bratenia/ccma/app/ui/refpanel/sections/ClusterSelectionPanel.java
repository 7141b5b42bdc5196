/*
 * Shows the structure of the selected compound, either as an SVG in a custom panel or as a decoded
 * bitmap, loading each structure on a background thread. updateFromCompound records the wanted
 * ccid in currentCcid, raises loadingCount and starts a StructureLoadThread. That thread fetches
 * the data only if its ccid is still current, then hands the result to the graphics thread. There
 * the right child panel is installed and loadingCount is lowered again. While currentCcid is -11
 * or any load is pending, LoadingSvgPanel paints only its background and border.
 */
package bratenia.ccma.app.ui.refpanel.sections;

import bratenia.ccma.reference.panel.CopyAction;
import bratenia.ccma.reference.panel.ImagePanel;
import bratenia.ccma.reference.panel.RefPanelSection;
import bratenia.ccma.reference.panel.SvgClusterPanel;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.export.graph.ImageTransferable;
import bratenia.ccma.app.ui.refpanel.ReferenceModel;
import bratenia.ccma.ui.swing.SvgPanel;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

/**
 * Panel showing the structure of the currently selected reference compound, either as an SVG image or as a
 * bitmap image.
 * 
 * While no compound is selected or a structure is still loading, the SVG panel paints itself as an empty
 * rectangle.
 *
 */
@SuppressWarnings("all")
public final class ClusterSelectionPanel extends RefPanelSection
{
	private final static Insets PADDING = new Insets(15,25,10,25);
	private final static Dimension DEFAULT_SIZE = new Dimension(700, 400);

	/**
	 * Painting and preferred size of this panel depend on currentCcid and loadingCount, so it
	 * shows a blank box between selections instead of a stale or half-loaded image.
	 */
	private final SvgClusterPanel imagePanel = new LoadingSvgPanel();
	private final ImagePanel structurePanel = new ImagePanel();
	private final JPanel eastPanel = new JPanel();
	private final ListeningAction copyImageAction = new ImageTransferHandler();
	private final PopupMenuBase contextMenu = new ContextMenu();
	private final Object lock = new Object();
	private final ReferenceModel dataSource;

	/**
	 * Number of started loads whose graphics-thread step has not run yet; it rises in
	 * updateFromCompound and falls in StructureLoadThread's posted runnable.
	 */
	private int loadingCount = 0;
	private long currentCcid = -11; // Initially -11 in order to paint the initial ReferencePanel as an empty rectangle.

	/**
	 * Creates the panel and lays out its components.
	 * @param dataSource source of the structure data for the selected compound
	 */
	public ClusterSelectionPanel(ReferenceModel dataSource)
	{
		Preconditions.checkNotNull(dataSource);
		this.dataSource = dataSource;

		setLayout(new BorderLayout());
		layoutComponents();

		//pre-load a meta compound SVG image in the background so the SVG rendering is already initialized
		//when the first meta compound is selected.
		new NamedThread("SVGPreLoadThread", new Runnable()
		{
			// Loads the first registry compound whose structure is a non-empty SVG string, then
			// parses it once into a throwaway SvgPanel so later SVG rendering is already warmed
			// up.
			public void run()
			{
				for (MetaCompound mc : (SortedSet<MetaCompound>)MetaCompoundRegistry.getAll())
				{
					Object svg = MetaCompoundRegistry.loadStructure(mc.getCcid());
					if (svg instanceof String && svg != "")
					{
						new SvgPanel().setSvgSource((String)svg);
						break;
					}
				}
			}
		}).start();

		//set up context menu for this panel
		imagePanel.addMouseListener(new MouseAdapter() {
			// All three events are checked because the platform decides whether press, release or
			// click is the popup trigger; isEnabled here is the outer panel's.
			@Override public void mouseClicked(MouseEvent e) { showContextMenu(e); }
			@Override public void mousePressed(MouseEvent e) { showContextMenu(e); }
			@Override public void mouseReleased(MouseEvent e) { showContextMenu(e); }
			
			private void showContextMenu(MouseEvent e)
			{
				if (e.isPopupTrigger() && isEnabled())
				{
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	@Override public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		imagePanel.setEnabled(enabled);
	}

	private void layoutComponents()
	{
		setLayout(new BorderLayout());
		// The right inset is zero because eastPanel supplies the right-hand spacing, sized in
		// getPreferredSize.
		setBorder(BorderFactory.createEmptyBorder(PADDING.top, PADDING.left, PADDING.bottom, 0));

		imagePanel.setScaleMode(SvgPanel.ScaleMode.PROPORTIONAL);
		imagePanel.setOpaque(true);
		imagePanel.setBackground(Color.WHITE);
		imagePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		structurePanel.setOpaque(true);
		structurePanel.setBackground(Color.WHITE);
		structurePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		add(imagePanel, BorderLayout.CENTER);
		eastPanel.setOpaque(false);
		add(eastPanel, BorderLayout.EAST);
	}

	@Override public Dimension getPreferredSize()
	{
		int right = PADDING.right;
		Insets padding = PADDING;
		int imageWidth;
		int imageHeight;
		Container p = getParent();
		// Walks up to the nearest enclosing scroll pane, if any, so that a visible vertical scroll
		// bar can be taken out of the right padding.
		while (p != null && !(p instanceof JScrollPane))
		{
			p = p.getParent();
		}
		if (p instanceof JScrollPane)
		{
			JScrollPane structureScrollPane = (JScrollPane)p;
			if (structureScrollPane.getVerticalScrollBar().isVisible())
			{
				right -= structureScrollPane.getVerticalScrollBar().getWidth();
			}
			eastPanel.setPreferredSize(new Dimension(right, 0));
		}
		if (getParent() != null && getComponentCount() > 0)
		{
			// Falls back to DEFAULT_SIZE when no SVG size is known, then shrinks the image to the
			// parent's width, keeping its aspect ratio. For example, with a parent 600 wide and no
			// scroll bar, 550 is available, so a 700x400 SVG gets ratio 0.786 and the result is
			// 600 x 339 (314 plus 25 vertical padding).
			imageWidth = imagePanel.getSvgWidth() == 0 ? DEFAULT_SIZE.width : imagePanel.getSvgWidth();
			imageHeight = imagePanel.getSvgHeight() == 0 ? DEFAULT_SIZE.height : imagePanel.getSvgHeight();
			double parentWidth = getParent().getSize().getWidth() - padding.left - right;
			double width = Math.min(parentWidth, imageWidth);
			double ratio = width / imageWidth;
			return new Dimension((int)width + padding.left + right, (int)(imageHeight * ratio) + padding.top + padding.bottom);
		}
		return super.getPreferredSize();
	}

	@Override public Dimension getMinimumSize()
	{
		// Minimum equals preferred so the layout never squeezes the image below its computed
		// scaled size.
		return getPreferredSize();
	}

	public void setSelection(Set<String> texts)
	{
		imagePanel.setSelectedShapes(texts);
	}

	public Set<String> getSelection()
	{
		return imagePanel.getSelectedShapes();
	}

	public void setHighlightColor(Color color)
	{
		imagePanel.setHighlightColor(color);
	}

	public void addChangeListener(ChangeListener l)
	{
		imagePanel.addChangeListener(l);
	}
	
	public void removeChangeListener(ChangeListener l)
	{
		imagePanel.removeChangeListener(l);
	}

	@Override public void updateFromCompound(MetaCompound c)
	{
		// Compared by identity with the UNKNOWN constant; any other compound starts a load.
		if (c != MetaCompound.UNKNOWN)
		{
			//Most the time, the structure image will load very quickly.  When this does not happen, we flash a lot
			//of white.  Instead of letting this happen, we increment loadingCount and indicate that the panel is
			//"not visible" until the state is loaded.
			long ccid = c.getCcid();
			long newCcid = ccid;

			loadingCount += 1;
			imagePanel.repaint();

			currentCcid = newCcid;
			new StructureLoadThread(ccid).start();
		}
		else
		{
			// Resetting to -11 makes any pending load see a mismatch, so it only lowers
			// loadingCount and leaves the display alone.
			long newCcid = -11;
			currentCcid = newCcid;
			imagePanel.repaint();
		}
	}
	
	private class LoadingSvgPanel extends SvgClusterPanel
	{
		@Override protected void paintComponent(java.awt.Graphics graphics)
		{
			// Only real content is painted once a compound is selected and every started load has
			// finished.
			if (currentCcid != -11 && loadingCount <= 0)
			{
				super.paintComponent(graphics);
			}
			else
			{
				// Paint white
				graphics.setColor(getBackground());
				graphics.fillRect(0, 0, getWidth(), getHeight());
				super.paintBorder(graphics);
			}
		}

		@Override public Dimension getPreferredSize()
		{
			// While blank, the panel still reserves DEFAULT_SIZE unless a preferred size was set
			// explicitly.
			if (!isPreferredSizeSet() &&
				(currentCcid == -11 || loadingCount > 0))
			{
				return DEFAULT_SIZE;
			}
			return super.getPreferredSize();
		}
	}

	private class ImageTransferHandler extends CopyAction
	{
		@Override protected Transferable getTransferable(Object arg)
		{
			if (imagePanel.getSvgSource() != null)
			{
				// Renders at the SVG's natural size: the scale is SVG width over on-screen width,
				// so a 700-wide SVG shown 350 wide is drawn at scale 2. Bitmap structures have no
				// SVG source and yield null.
				BufferedImage image = new BufferedImage(imagePanel.getSvgWidth(), imagePanel.getSvgHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D)image.getGraphics();
				double scale = imagePanel.getSvgWidth() / imagePanel.getSize().getWidth();
				g.scale(scale, scale);
				g.setColor(imagePanel.getBackground());
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				// The border is put back right after printing so the on-screen panel keeps it.
				Border border = imagePanel.getBorder(); //temporarily remove the border so it is not drawn in the image
				imagePanel.setBorder(null);
				imagePanel.print(g);
				imagePanel.setBorder(border);

				return new ImageTransferable(image);
			}

			return null;
		}
	}

	private class ContextMenu extends PopupMenuBase
	{
		private final AcceleratorMenuItem copyImageItem = new AcceleratorMenuItem(copyImageAction);

		@Override protected void onAfterPopulate(Component c, Point p)
		{
			super.onAfterPopulate(c, p);
			// The copy item is added only when an SVG is loaded, matching the null return of
			// getTransferable.
			if (imagePanel.getSvgSource() != null)
			{
				add(copyImageItem);
			}
		}

		@Override public void setVisible(boolean visible)
		{
			super.setVisible(visible);
			// The SVG panel is disabled while the menu is open and re-enabled when it closes.
			imagePanel.setEnabled(!visible);
		}
	}

	private class StructureLoadThread extends NamedThread
	{
		private final long ccid;

		public StructureLoadThread(long ccid)
		{
			super("RefPanelStructureLoadingThread");
			this.ccid = ccid;
		}
		@Override
		public void run()
		{
			super.run();
			
			// Load threads compare the ccid and fetch the data one at a time; a superseded load
			// skips the fetch entirely.
			synchronized (lock)
			{
				final boolean matches = ccid == currentCcid;
				final Object structure = matches ? dataSource.getSelectionValue() : "";
	
				GraphicsThreads.invokeLater(new Runnable()
				{
					public void run()
					{
						if (matches)
						{
							// The centre child is swapped between structurePanel and imagePanel,
							// so everything is removed and eastPanel is re-added afterwards.
							removeAll();

							// A non-String structure is treated as encoded image bytes; the panel
							// is hidden if decoding fails or ImageIO finds no reader and returns
							// null.
							if (structure != null && !(structure instanceof String))
							{
								BufferedImage image = null;
								try (ByteArrayInputStream bais = new ByteArrayInputStream((byte[])structure))
								{
									image = ImageIO.read(bais);
								}
								catch (IOException ioe)
								{
									Log.log("WARNING: skipping corrupt structure image for ccid: " + ccid);
								}
								add(structurePanel, BorderLayout.CENTER);
								structurePanel.setImage(image);
								setVisible(image != null);
							}
							else
							{
								// A null structure also takes this branch: it clears the SVG but
								// leaves the panel visible.
								imagePanel.setSvgSource(structure == "" ? null : (String)structure);
								add(imagePanel, BorderLayout.CENTER);
								setVisible(structure != "");
							}
							add(eastPanel, BorderLayout.EAST);
							
							revalidate();
							repaint();
						}

						// The decrement runs for stale loads too. Example: selecting A then B
						// raises the count to 2. If B finishes first, it installs its image, but
						// the panel stays blank at count 1 until A's runnable brings it to 0 and
						// repaints.
						loadingCount -= 1;
						if (matches || loadingCount <= 0)
						{
							imagePanel.repaint();
						}
					}
				});
			}
		}
	}
}
