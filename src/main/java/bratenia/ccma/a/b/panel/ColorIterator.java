package bratenia.ccma.a.b.panel;

import bratenia.ccma.desktop.UiHelper;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ColorIterator iterates over all available colors, unless there is a list of used colors.  If provided,
 * ColorIterator will skip over those colors.  This can be used to ensure that legend entries have unique colors
 * without the application having to track colors separately.
 */
public final class ColorIterator implements Iterator
{
    private static final List DEFAULT_COLORS;

    static
    {
        DEFAULT_COLORS = UiHelper.getPalette();
    }

    /**
     * The following colors are considered off-limits by this iterator.
     */
    private final Set usedColors;

    /**
     * The palette repeats forever, so hasNext is always true.
     */
    private Iterator colorCycle = Iterables.cycle(DEFAULT_COLORS).iterator();

    public ColorIterator()
    {
        this(null);
    }

    public ColorIterator(Set initialUsedColors)
    {
        usedColors = Sets.newHashSet();
        if (initialUsedColors != null)
        {
            // Copy all colors into the used set.
            setUsedColors(initialUsedColors);
        }
    }

    /**
     * Set the list of colors to exclude.
     * @param newUsed The colors to skip; null means none.
     */
    public void setUsedColors(Set newUsed)
    {
        if (newUsed == null)
        {
            newUsed = Collections.emptySet();
        }
        // Before any replacement, the check below requires at least one palette color to stay
        // unused. This keeps nextColor from looping forever.
        if (!newUsed.equals(usedColors)) //ignore if no change occured
        {
            // At least one default color must remain available.
            List standardColors = Lists.newArrayList(DEFAULT_COLORS);
            standardColors.removeAll(newUsed);
            if (standardColors.isEmpty())
            {
                throw new IllegalArgumentException("no colors left in iterator!");
            }
            // Replace the used colors.
            usedColors.clear();
            usedColors.addAll(newUsed);
        }
    }

    @Override
    public boolean hasNext()
    {
         return true;
    }

    public Color nextColor()
    {
        // Skip colors until an unused one is found.
        Color c;
        // Terminates because setUsedColors guarantees an unused palette color.
        while (usedColors.contains(c = (Color)colorCycle.next()))
        {
           //cycle through unused
        }
        return c;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next()
    {
         return nextColor();
    }
}
