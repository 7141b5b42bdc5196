package bratenia.ccma.reference.panel;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.ui.swing.SvgPanel;
import bratenia.util.Strings;
import bratenia.util.ImageUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.ShapeElement;
import com.kitfox.svg.xml.StyleAttribute;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component that displays an SVG diagram and allows user selection on <i>groups</i> of SVG
 * shapes (as defined by their "clid" attribute). Users can toggle individual clusters on and off, or
 * use modifier keys to select multiple clusters.
 * <p>
 * When any clusters are selected, all individual shapes in those clusters will be highlighted.
 * <p>
 * In debug mode, a modifier-click in an empty region of the image copies an SVG circle element for
 * that point, tagged with the selected cluster ids, to the system clipboard.
 */
public class SvgClusterPanel
	extends
		SvgPanel
{
	
	/*-[ Persistent Constants ]------------------------------------------------------*/
	
	private static final BasicStroke STROKE_1 = new BasicStroke(1.0f);
	
	/*-[ Instance Variables ]--------------------------------------------------------*/
	
	private Set selectedShapes = Collections.emptySet();
	/**
	 * Each listener is held once; adding the same instance again has no effect.
	 */
	private final Set listeners = Sets.newHashSet();
	
	/**
	 * Maps each hit shape to its numeric cluster ids; one shape can belong to several clusters,
	 * and selectedShapes holds those ids.
	 */
	private final SetMultimap clusters;
	private Color color = null;
	private Color highlightColor = null;
	private boolean hovering = false;
	
	/*-[ Public Methods ]------------------------------------------------------------*/
	
	public SvgClusterPanel() {
		this.clusters = HashMultimap.create();
		
		// Sets the outline colour and a 20%-opacity fill, so both are non-null before the first
		// paint.
		setHighlightColor(Color.BLACK);
	}
	
	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		
		if (!clusters.isEmpty()) {
			final Graphics2D g2 = (Graphics2D) graphics;
			final AffineTransform originalTransform = g2.getTransform();
			final Stroke originalStroke = g2.getStroke();
			
			// Drawing uses the same image-to-component transform that is inverted when a click is
			// hit-tested.
			g2.transform(computeTransform());
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(STROKE_1);
			
			final Set<Shape> shapes = clusters.keySet();
			for (Shape shape : shapes) {
				Set clusterIds = clusters.get(shape);
				// A shape is highlighted if any one of its cluster ids is selected.
				boolean isSelected = !Sets.intersection(selectedShapes, clusterIds).isEmpty();
				
				if (isSelected) {
					g2.setColor(highlightColor);
					g2.fill(shape);
					
					g2.setColor(color);
					g2.draw(shape);
				} else if (hovering && isEnabled()) {
					g2.setColor(color);
					g2.draw(shape);
				}
			}
			// The original transform and stroke are restored so later painting is unaffected.
			g2.setTransform(originalTransform);
			g2.setStroke(originalStroke);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabling drops the hover outline at once, since hover events are ignored while
		// disabled.
		if (hovering && !enabled) {
			hovering = false;
			repaint();
		}
	}
	
	@Override
	protected void processMouseEvent(final MouseEvent event) {
		// Update the hovering state.
		boolean newHovering = hovering;
		// MOUSE_MOVED normally reaches processMouseMotionEvent, so in practice hover begins with
		// MOUSE_ENTERED.
		if (event.getID() == MouseEvent.MOUSE_ENTERED || (event.getID() == MouseEvent.MOUSE_MOVED && event.getClickCount() == 1)) {
			newHovering = true;
		} else if (event.getID() == MouseEvent.MOUSE_EXITED) {
			newHovering = false;
		}
		
		// While disabled the hover flag is frozen, so the state cannot change unseen.
		if (isEnabled() && newHovering != hovering) {
			hovering = newHovering;
			repaint();
		}
		
		if (!clusters.isEmpty() && isEnabled())
			handleClick(event);
		
		// The superclass still receives the event, so ordinary mouse listeners run after the
		// selection handling.
		super.processMouseEvent(event);
	}
	
	private void handleClick(MouseEvent event) {
		// Presses with click count 1 give immediate response; MOUSE_CLICKED with count above 1
		// handles double-clicks without acting twice on the first press.
		if (UiHelper.isPrimaryButtonClick(event))
			if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getClickCount() == 1 || event.getID() == MouseEvent.MOUSE_CLICKED && event.getClickCount() > 1) {
				// Only single presses and multi-clicks are handled.
				
				// Translate into image space so we can use shape coords.
				Point2D imagePoint;
				try {
					AffineTransform xform = computeTransform();
					// Converts to image coordinates; a non-invertible transform, such as zero
					// scale, becomes an unchecked exception.
					imagePoint = xform.inverseTransform(event.getPoint(), null);
				} catch (NoninvertibleTransformException ex) {
					throw new RuntimeException(ex);
				}
				
				Shape selectedRect = null;
				final Set<Shape> shapes = this.clusters.keySet();
				// The first containing shape in hash order wins, so overlapping shapes resolve
				// arbitrarily.
				for (Shape cRect : shapes) {
					if (cRect.contains(imagePoint)) {
						selectedRect = cRect;
						break;
					}
				}
				
				if (selectedRect == null) {
					copyClusterToClipboard(event, imagePoint);
					
					/*
					 * Deselect all if nothing was clicked. This means that ctrl/cmd-clicking
					 * in the empty space of the chart has the side effect of clearing out
					 * everything selected and the debugging side effect of putting the new
					 * element on the clipboard.
					 */
					setSelectedShapes(null);
				} else {
					// The ids are copied so the selection does not stay tied to the live multimap
					// view.
					Set clusterIds = Sets.newHashSet(this.clusters.get(selectedRect));
					
					// With a modifier, clicking a fully selected group removes it; otherwise its
					// ids are added to the existing selection.
					if (UiHelper.isPrimaryModifierOnly(event) || UiHelper.isShiftOnly(event) || UiHelper.isShiftPrimary(event)) {
						// A modifier was pressed: toggle the clicked clusters in the selection.
						if (selectedShapes.containsAll(clusterIds)) {
							// all already selected: remove them
							setSelectedShapes(Sets.difference(selectedShapes, clusterIds));
						} else {
							// add them to the selection
							setSelectedShapes(Sets.union(selectedShapes, clusterIds));
						}
					} else {
						// The modifier was NOT pressed
						if (event.getClickCount() == 1) {
							/*
							 * One click: select only the clicked clusters, or clear the
							 * selection if exactly those are already selected.
							 */
							if (clusterIds.equals(selectedShapes))
								setSelectedShapes(null);
							else
								setSelectedShapes(clusterIds);
						} else if (event.getClickCount() > 1) {
							// Multiclick: select every cluster.
							setSelectedShapes(Sets.newHashSet(this.clusters.values()));
						}
					}
				}
			}
	}
	
	private void copyClusterToClipboard(MouseEvent event, Point2D imagePoint) {
		// Only a debug-mode press with the primary modifier alone copies anything; otherwise this
		// does nothing.
		if (UiHelper.isDebugMode() && UiHelper.isPrimaryModifierOnly(event) && event.getID() == MouseEvent.MOUSE_PRESSED) {
			/*
			 * Diag mode, free selection. Copy circle to clipboard.
			 */
			double r = 60; // fallback
			Set rectangles = clusters.keySet();
			for (Shape shape : (Set<Shape>) rectangles) {
				if (shape instanceof Ellipse2D) {
					Ellipse2D e2d = (Ellipse2D) shape;
					// Takes the radius from the first ellipse found; for example, an ellipse from
					// x=40 to x=160 gives centre 100 and radius 60.
					r = e2d.getMaxX() - e2d.getCenterX();
					break;
				}
			}
			
			// With no selection the clid attribute reads "??".
			String clid = "??";
			if (!selectedShapes.isEmpty())
				clid = Joiner.on(',').join(selectedShapes);
			// Builds an invisible circle element tagged with the selected ids, in image
			// coordinates to one decimal place.
			String id = Strings.format("<circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" clid=\"%s\" style=\"fill:none;stroke:none\"/>",
					imagePoint.getX(), imagePoint.getY(), r, clid
				);
			Log.log("Added to clipboard: " + id);
			
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection svg = new StringSelection(id);
			cb.setContents(svg, null);
		}
	}
	
	public void setSelectedShapes(final Set selected) {
		// Runs on the graphics thread, so the new selection may apply after this method returns.
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
		
			@Override
			public void run() {
				final Set tmp;
				// Null means an empty selection.
				if (selected == null)
					tmp = new TreeSet();
				else
					tmp = selected;
				
				// Listeners fire only when the set actually changes.
				if (!tmp.equals(selectedShapes)) {
					// Wrapped read-only, although a set passed in, such as a Guava set view, is
					// kept as given and not copied.
					selectedShapes = Collections.unmodifiableSet(tmp);
					fireSelectionChanged();
					
					// graphical effects
					repaint();
				}
			
			}
		
		});
	}
	
	public Set getSelectedShapes() {
		assert selectedShapes != null;
		return selectedShapes;
	}
	
	public void setHighlightColor(Color color) {
		Preconditions.checkNotNull(color);
		
		// An equal colour is ignored; otherwise the fill is recomputed at 20% opacity.
		if (!color.equals(this.color)) {
			this.color = color;
			this.highlightColor = ImageUtils.withOpacity(color, 0.2f);
			
			repaint();
		}
	}
	
	public void addChangeListener(ChangeListener l) {
		// Null listeners are ignored, not rejected.
		if (l != null)
			listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		if (l != null)
			listeners.remove(l);
	}
	
	/*-[ Implementation Details ]----------------------------------------------------*/
	
	@Override
	public void setSvgSource(String resourceName) {
		// The selection is cleared before loading because cluster ids from the old diagram have no
		// meaning in the new one.
		setSelectedShapes(null);
		super.setSvgSource(resourceName);
	}
	
	@Override
	protected SVGDiagram loadDiagram(String resourceName) {
		SVGDiagram diagram = super.loadDiagram(resourceName);
		
		// clean up previous settings
		if (clusters != null)
			clusters.clear();
		
		if (diagram != null) {
			SVGRoot root = diagram.getRoot();
			try {
				// unpack the clusters in memory
				List<ShapeElement> clids = collectClusterShapes(root);
				for (ShapeElement element : clids) {
					// Only shapes carrying a clid attribute reach here, so a null style below
					// would mean the attribute could not be read.
					assert element.hasAttribute("clid", 1);
					
					Shape shape = element.getShape();
					
					StyleAttribute sty = element.getPresAbsolute("clid");
					if (sty != null) {
						// The comma-separated ids are parsed one by one; a bad token is logged and
						// skipped, and the rest are kept.
						Iterable ids = Splitter.on(',').split(sty.getStringValue());
						for (String id : (Iterable<String>) ids)
							try {
								this.clusters.put(shape, new Integer(id));
							} catch (NumberFormatException ex) {
								Log.logWithCause("can't parse cluster ids", ex);
							}
					}
				}
			} catch (SVGElementException ex) {
				Log.logWithCause("Couldn't update cluster highlights", ex);
			}
			
			// hand cursor when there are clusters to click
			setCursor(clusters.isEmpty() ? CursorFactory.getDefaultCursor() : CursorFactory.getHandCursor());
		}
		return diagram;
	}
	
	/**
	 * Collects all shape elements with a "clid" attribute below the given
	 * element and removes them from the tree.
	 */
	List collectClusterShapes(SVGElement root) throws SVGElementException {
		// Cluster shapes are detached from the diagram, so the SVG renderer does not draw them and
		// only this panel paints them.
		List<SVGElement> children = root.getChildren(null);
		List elems = Lists.newLinkedList();
		for (SVGElement child : children) {
			if (child.hasAttribute("clid", 1))
				if (child instanceof ShapeElement) {
					elems.add(child);
					// The child is removed from its parent while that parent's child list is being
					// iterated.
					root.removeChild(child);
				}
			
			// Descendants are searched even under a cluster shape that was just removed.
			elems.addAll(collectClusterShapes(child));
		}
		return elems;
	}
	
	private void fireSelectionChanged() {
		// Listeners are called only on the graphics thread, which setSelectedShapes guarantees.
		GraphicsThreads.checkGraphicsThread(true);
		for (ChangeListener l : (Set<ChangeListener>) listeners)
			l.stateChanged(new ChangeEvent(this));
	}
	
}
