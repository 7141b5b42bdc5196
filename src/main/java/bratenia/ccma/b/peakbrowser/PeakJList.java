package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.swing.SearchableList;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

//-------------------------------------------------------------------------------------------------
final class PeakJList extends SearchableList
{
    /**
     * The prototype value fixes the cell width without measuring every element; it is meant to be
     * slightly wider than any expected value.
     */
    private static final Double PROTOTYPE_VALUE = new Double(-123.56789);  //  Arbitrary # slightly wider than expected maximum

    public PeakJList(final ListModel model)
    {
        super(model);
        setPrototypeCellValue(PROTOTYPE_VALUE);
    }

    /**
     * Adds the width of the enclosing scroll pane's vertical scroll bar to the preferred
     * viewport width while that scroll bar is not visible.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        final Dimension d = super.getPreferredScrollableViewportSize();
        boolean scrollable = false;
        // The walk goes up past the viewport to the first JScrollPane ancestor.
        Container container = getParent();
        while (container != null)
        {
            if (container instanceof JScrollPane)
            {
                scrollable = true;
                break;
            }
            container = container.getParent();
        }
        if (scrollable)
        {
            assert container != null;
            final JScrollBar bar = ((JScrollPane)container).getVerticalScrollBar();
            if (!bar.isVisible())
            {
                d.width += bar.getPreferredSize().width;
            }
        }
        return d;
    }
}
