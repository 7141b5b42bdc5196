package bratenia.ccma.overlay;

import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.util.GuiUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * AnnotationOverlay is used to put static labels in the graph overlay. 
 *
 */
public abstract class AnnotationOverlay extends PlotComponentBase {
	/**
	 * Four fixed label slots; slot i is drawn as row i from the top of the plot area, and an index
	 * outside 0..3 is rejected by setLabel.
	 */
	private final String[] labels = new String[4];
	/**
	 * A null color for a slot means the label is drawn in the data set's foreground color.
	 */
	private final Color[] labelColors = new Color[4];
	private Rectangle bounds = new Rectangle();
	
	/**
	 * Initializes a new instance of AnnotationOverlay. 
	 * 
	 * @param plot a GraphViewBase to associate with.  
	 */
	public AnnotationOverlay(GraphViewBase plot) {
		super(plot);
	}

	/**
	 * Resets the annotations; does nothing by default.
	 */
	public void reset() {}
	
	/**
	 * Sets the text of one of the labels in the annotation overlay. 
	 * 
	 * @param text the text to display.  
	 * @param i the label's position. 
	 */
	public void setLabel(String text, int i) {
		setLabel(text, null, i);
	}

	/**
	 * Sets the text and color of one of the labels in the annotation overlay. 
	 * 
	 * @param text the text to display.  
	 * @param color the label's color. 
	 * @param i the label's position. 
	 */
	public void setLabel(String text, Color color, int i) {
		// Only slots 0 to 3 exist; any other index throws instead of growing the arrays.
		if(i < 0 || i >= labels.length) {
			throw new IllegalArgumentException();
		}
		boolean valueChanged = false;
		// A null text clears both the text and the color of the slot, and repaints only if the
		// slot held a label.
		if(text == null) {
			if(labels[i] != null) {
				labels[i] = null;
				labelColors[i] = null;
				valueChanged = true;
			}
		} else {
			// Text is trimmed before comparing, so " a " and "a" count as the same label and cause
			// no repaint.
			text = text.trim();
			if(!text.equals(labels[i])) {
				labels[i] = text;				
				valueChanged = true;
			}
			if(!GuiUtils.safeEquals(color, labelColors[i])) {
				labelColors[i] = color;
				valueChanged = true;
			}
		}
		// Repaint only on a real change, so setting the same text and color twice costs nothing.
		if(valueChanged) {
			getDataSet().repaint();
		}
	}

	/** 
	 * Returns the base component's default shape. 
	 */
	@Override public Shape getShape() { return EMPTY_BOUNDS; }

	/**
	 * Draws the labels right-aligned at the top of the plot area.  
	 * 
	 * @param g the Graphics2D with which to draw.
	 */
	@Override public void paint(Graphics2D g) {
		final int SPACING = 5; 
		final int TEXT_PAD = 5; 
		// Rows are spaced by the font ascent plus SPACING, so row i starts ascent*i + 5*i pixels
		// below the top; with ascent 12, row 2 starts 34 pixels down.
		int YPAD = g.getFontMetrics().getAscent(); 
		FontRenderContext frc = g.getFontRenderContext();

		Rectangle plotBounds = getDataSet().getPlotBounds();
		// The union starts as an empty rectangle at the plot's right edge, so bounds grow leftward
		// and downward from that corner.
		bounds = new Rectangle(plotBounds.x + plotBounds.width, 0, 0, 0);
		//Calculate the combined bounds of all labels		
		for(int i = 0; i < labels.length; i++) {
			String text = labels[i];
			// Null and empty slots are skipped, yet the rows after them keep their own offsets,
			// which leaves a gap.
			if(text != null && !"".equals(text)) {
				Rectangle2D stringBounds = GraphPanel.DEFAULT_FONT.getStringBounds(text, frc);
				// Each box is right-aligned to the plot edge and padded by TEXT_PAD on every side,
				// so it is the text width plus 10 wide.
				stringBounds.setRect(plotBounds.x+plotBounds.width-stringBounds.getWidth()-TEXT_PAD*2, 
					plotBounds.y+ YPAD*i + SPACING*i,
					stringBounds.getWidth()+TEXT_PAD*2, stringBounds.getHeight()+TEXT_PAD*2);
				Rectangle2D.union(stringBounds, bounds, bounds);		
			}
		}	
		//paint text
		for(int i = 0; i < labels.length; i++) {
			String text = labels[i];
			if(text != null && !"".equals(text)) {
				g.setColor((labelColors[i] == null) ? getDataSet().getForeground() : labelColors[i]);
				Rectangle2D stringBounds = GraphPanel.DEFAULT_FONT.getStringBounds(text, frc);
				// The baseline is the row top plus the string height plus TEXT_PAD, and x is set
				// in by one pad from the right edge.
				g.drawString(text, 
					(float) (plotBounds.x+plotBounds.width-stringBounds.getWidth()-TEXT_PAD), 
					(float) (plotBounds.y+ YPAD*i + SPACING*i + stringBounds.getHeight()+TEXT_PAD));
			}
		}
	}
}
