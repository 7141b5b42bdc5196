package bratenia.ccma.cluster.navigator;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.util.ImageUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Map;

/**
 * Fixed-size text label for a cluster, placed at a given top-left point and showing the cluster's
 * position in ppm. Two labels are equal when they represent the same cluster.
 */
final class PointLabel {

    /** Color of the point label text and outline */
    private static final Color textColor = ClusterNavigator.defaultColor; 

    /** Font of the labels */
    private static final Font font = GraphPanel.DEFAULT_FONT.deriveFont(Font.BOLD);
    
    /** Cache of the lighter color computed for each color */
    private static final Map<Color, Color> colorCache = Maps.newHashMap(); 

    /** Defaults for highlighting */
    private static final Color fillColor = ImageUtils.withOpacity(textColor, 0.1f);
    private static final BasicStroke outlineStroke = new BasicStroke(0.5f);

    /** Formats to display cluster label; tried in order */
    private static final Format[] formats = {
        new DecimalFormat("0.0"), new DecimalFormat("#"), new ConstantFormat("!") 
    };

    /** The size of any label, based on the label font; measured once */
    private static Dimension cachedSize = null;  
    
    /** Size of a label, measured with the label font on first use */
    public static final Dimension getLabelSize(Graphics2D graphics) { 
        if(cachedSize == null) {
            graphics.setFont(font);
            // Four wide digits set the box width, so every label has the same size whatever its
            // text is.
            final Dimension m = ClusterLabel.measure("8888", null, graphics);
            // Padding of 8 horizontally and 2 vertically around the measured text; a text 30x12
            // gives a 38x14 box.
            m.setSize(m.getWidth()+8, m.getHeight()+2);
            cachedSize = m; 
        }
        // A copy is returned so callers cannot resize the shared cached size.
        return new Dimension(cachedSize);
    }
    
   

    /** Label text, bounds and text box */
    private final String text;
    private final Rectangle2D bounds;
    private final ClusterLabel textBox;

    /** Cluster this label represents */
    private final ClusterAdapter series;

   
    /** Create a new cluster label 
     * 
     * @param cluster - cluster to represent textually
     * @param spectrum - owning spectrum
     * @param graphics - to measure text with 
     * @param x - left most position of cluster label
     * @param y - top most position of cluster label
     */
    public PointLabel(ClusterAdapter cluster, FourierSpectrum spectrum, Graphics2D graphics, double x, double y) {
        Preconditions.checkNotNull(graphics); Preconditions.checkNotNull(cluster);
        // The cached size must exist before the bounds are built below.
        if(cachedSize == null)cachedSize = getLabelSize(graphics);
        
        series = cluster;
        
        bounds = new Rectangle2D.Double(x, y, cachedSize.getWidth(), cachedSize.getHeight());

        // Get label string
        final double ppm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, series.getMz());
        String label = "";
        Dimension size;
        // These start at negative infinity and are only replaced inside the loop, which always
        // runs at least once.
        double xOffset=Double.NEGATIVE_INFINITY, yOffset = Double.NEGATIVE_INFINITY;
        assert formats.length > 0;
        // Each format is tried in turn, and the first text that fits inside the box in both
        // directions is kept. If none fits, the last format's text is kept with negative offsets.
        for(Format format : formats) { 
            label = format.format(ppm);  
            size = ClusterLabel.measure(label, null, graphics);
            xOffset = (bounds.getWidth()-size.getWidth())/2;
            yOffset = (bounds.getHeight()-size.getHeight())/2;
            if(xOffset >= 0 && yOffset >= 0)break; 
        }
        this.text = label;
        // The offsets center the text in the box, so with a 38-wide box and a 30-wide text the
        // text starts 4 in from x.
        textBox = new ClusterLabel(text, null, graphics, x+xOffset, y+yOffset);
    }


    /** Render point label with highlighting if necessary */
    public void paint(Graphics2D graphics, boolean highlighted, boolean mouseOver, Color color) {
        graphics.setStroke(outlineStroke);
        graphics.setColor(textColor);
        // The translucent fill and outline are drawn only for highlighted or hovered labels; text
        // is always drawn.
        if(mouseOver || highlighted) {
            graphics.setColor(fillColor);
            graphics.fill(bounds);
            graphics.draw(bounds);
        }

        // A null color falls back to the navigator default.
        Color labelColor = (color == null) ? ClusterNavigator.defaultColor : color;
                
        // paint text
        if(textBox != null) {
            graphics.setFont(font);
            graphics.setColor(labelColor);
            textBox.draw(graphics);
        }
    }

    /** getter for cluster of this label 
     * @return cluster corresponding to the cluster label
     */
    public ClusterAdapter getSeries() { return series; }
    
    /** Check if the given point lies within the bounds of this cluster label
     * @param point - point to check
     * @return true if point contained, false otherwise
     */
    public boolean contains(Point point) {return bounds.contains(point); }


    /** The text shown by this label 
     * @throws NullPointerException - if text not set
     */
    public String getText() {Preconditions.checkNotNull(text); return text;}

    
    @Override public boolean equals(Object o) {
        if(o instanceof PointLabel) {
            PointLabel label = (PointLabel) o;
            return series.equals(label.series);
        } else {return false;}
    }
    /**
     * This is consistent with equals because both use only the series.
     */
    @Override public int hashCode() {return series.hashCode()*1000;}

    /** A lighter version of the given color (or a transparent color)
     * @param color - color to lighten
     * @return a lighter color
     */
    public static final Color getLighterColor(Color color) {
        Preconditions.checkNotNull(color);
        // Results are cached per color, so repeated calls return the same Color instance. The map
        // is unsynchronized, so callers are expected to stay on one thread.
        Color c = colorCache.get(color);
        if(c == null) {
            c = ImageUtils.withOpacity(color, 0.25f);
            colorCache.put(color, c);
        }
        assert c != null;
        return c;
    }


    /** Format class that always returns a constant string object */
    private static class ConstantFormat extends Format {
        private StringBuffer buffer;

        public ConstantFormat(String string) { 
            Preconditions.checkNotNull(string);
            buffer = new StringBuffer(string); 
        }
        @Override
        public Object parseObject(String string, ParsePosition pos) {return null;}
        @Override
        public StringBuffer format(Object number, StringBuffer where, FieldPosition fieldPosition) {
            return buffer;
        }
    }



}
