package bratenia.ccma.overlay.command;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Holds one value per overlay entry, each an allocation of a single total in data points, and
 * tells StackListeners when the total or any value changes.
 */
public class StackModel implements Iterable<Integer>
    {
    private final OverlayManager entries;
    private final Map<Integer, Double> values = Maps.newHashMap();
    private double total = 0;

    private final Set<StackListener> listeners = Sets.newHashSet();

    private OverlayListener entryListener;

    public StackModel(OverlayManager entries)
        {
        assert values != null;
        this.entries = entries;
        entryListener = new OverlayListener()
            {
                @Override
                public void onAdded(int id, String name, FourierSpectrum spectrum, Path filePath)
                    {
                    // A new entry starts at 0 so that getValue does not throw before redistribute
                    // gives it its share.
                    values.put(id, 0D);
                    redistribute();
                    }

                @Override
                public void onRemoved(int id)
                    {
                    // Once the last entry is gone the total drops to 0; setTotal does nothing and
                    // fires nothing if the total is already 0.
                    values.remove(id);
                    if (values.isEmpty())
                        {
                        setTotal(0);
                        }
                    else
                        {
                        redistribute();
                        }
                    }
            };
        this.entries.addListener(entryListener);
        }

    /**
     * Returns the set of keys associated with the stack.
     * 
     * @return the sorted ids of the overlay entries
     */
    public final SortedSet<Integer> getKeys()
        {
        return this.entries.sortedIds();
        }

    /**
     * Sets the total for the stack.
     * 
     * <p>
     * A total is in data points.  The total must be &ge; 0 and must be neither infinite nor
     * {@link Double#NaN <code>NaN</code>}.
     * If the total's value is unchanged, no listeners are notified of the change.
     * 
     * @param total the total to set
     */
    public final void setTotal(double total)
        {
        // Rejects negative, infinite and NaN totals, so total stays a finite value of zero or
        // more.
        Preconditions.checkArgument(total >= 0 && !Double.isInfinite(total) && !Double.isNaN(total));
        // Equal totals return early, so redistribution and listener calls happen only on a real
        // change.
        if (this.total != total)
            {
            this.total = total;
            redistribute();
            // Values are redistributed and their listeners called before the total listeners, so
            // those see values that already match the new total.
            fireTotalChanged(this.total);
            }
        }

    /**
     * Returns the total for the stack.
     * 
     * <p>
     * The values in the stack are allocations of the stack's total.
     * 
     * @return the total of the stack
     */
    public final double getTotal()
        {
        return this.total;
        }

    /**
     * Sets the double value associated with the given key and notifies the listeners if it changed.
     * 
     * @param id the id number identifying the overlay entry
     * @param value the value to associate with the entry
     * 
     * @throws IllegalArgumentException if no value is held for the given id
     */
    private void setValue(int id, double value)
        {
        // Throws IllegalArgumentException if the id was never added; firing only on change keeps
        // an even redistribution from spamming listeners.
        if (getValue(id) != value)
            {
            values.put(Integer.valueOf(id), Double.valueOf(value));
            fireValueChanged(id, value);
            }
        }

    /**
     * Returns the double value associated with the given key.
     * 
     * @param id the id number identifying the overlay entry
     * 
     * @return the value associated with the entry
     * 
     * @throws IllegalArgumentException if no value is held for the given id
     */
    public final double getValue(int id)
        {
        Preconditions.checkArgument(values.containsKey(Integer.valueOf(id)));
        return values.get(Integer.valueOf(id)).doubleValue();
        }

    /**
     * Redistributes values in the collection so that they are allocated evenly across the stack.
     */
    private void redistribute()
        {
        // Keys come from the overlay manager, not from the values map, so every id the manager
        // reports must already have a value here.
        SortedSet<Integer> keys = getKeys();

        // With no total every entry sits at 0, giving a flat stack.
        if (total <= 0 || keys.isEmpty())
            {
            Double zero = Double.valueOf(0);
            for (Integer key : keys)
                {
                setValue(key, zero);
                }
            }
        else
            {
            // Each entry is offset by one more step in sorted id order, so the last one lands on
            // the total; e.g. total 90 over 3 keys gives 30, 60, 90.
            double offset = total / keys.size();
            double val = offset;
            for (Integer key : keys)
                {
                setValue(key, val);
                val += offset;
                }
            }
        }

    /**
     * Adds Listener.
     * 
     * @param stackListener the StackListener to add
     */
    public final void addListener(StackListener stackListener)
        {
        if (null != stackListener)
            {
            this.listeners.add(stackListener);
            }
        }

    /**
     * Removes Listener.
     * 
     * @param stackListener the StackListener to remove
     */
    public final void removeListener(StackListener stackListener)
        {
        if (null != stackListener)
            {
            this.listeners.remove(stackListener);
            }
        }

    /**
     * Fire that total has changed.
     * 
     * @param total the new total
     */
    private void fireTotalChanged(double total)
        {
        // Listeners are called only on the graphics thread, so setTotal and redistribution must
        // run there too.
        GraphicsThreads.checkGraphicsThread(true);
        assert total >= 0;
        for (StackListener listener : listeners)
            {
            listener.onTotalChanged(total);
            }
        }

    /**
     * Fire that a value has changed.
     * 
     * @param index the id number identifying the overlay entry
     * @param value the new value associated with the entry
     */
    private void fireValueChanged(int index, double value)
        {
        GraphicsThreads.checkGraphicsThread(true);
        for (StackListener listener : listeners)
            {
            listener.onValueChanged(index, value);
            }
        }

    @Override
    public final Iterator<Integer> iterator()
        {
        // Iterates the ids that hold values, in hash order, which may differ from the sorted order
        // of getKeys.
        return this.values.keySet().iterator();
        }
    }
