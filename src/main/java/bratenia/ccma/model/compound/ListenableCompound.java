package bratenia.ccma.model.compound;

import bratenia.ccma.compound.IndexedCompound;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A Compound that can have listeners attached to it.
 * 
 */
public abstract class ListenableCompound extends IndexedCompound
{
    /**
     * The collection of registered listeners (enabled state) for enabled clusters
     */
    private Set enabledListeners = Sets.newHashSet();

    /**
     * The collection of registered listeners (enabled state) for disabled clusters
     */
    private Set disabledListeners = Sets.newHashSet();

    /**
     * The Expressions that define what the lower range of a cluster is.
     */
    private final List lowerFunctions = Lists.newLinkedList();

    /**
     * The Expressions that define what the upper range of a cluster is.
     */
    private final List upperFunctions = Lists.newLinkedList();

    /**
     * Creates an empty ListenableCompound
     */
    ListenableCompound()
    {
        super(false);
    }

    /**
     * Copy Constructor
     * 
     * @param compound The compound to duplicate
     */
    ListenableCompound(ListenableCompound compound)
    {
        super(compound);
        lowerFunctions.addAll(compound.lowerFunctions);
        upperFunctions.addAll(compound.upperFunctions);
    }

    public void addListener(final CompoundListener listener, final boolean enabled)
    {
        if (listener != null)
        {
            // Listener sets are only changed through runOnEventThread, which serialises these
            // changes with the notification loops.
            runOnEventThread(new Runnable()
            {
                public void run()
                {
                    if (enabled)
                        enabledListeners.add(listener);
                    else
                        disabledListeners.add(listener);
                }
            });
        }
    }

    public void removeListener(final CompoundListener listener)
    {
        if (listener != null)
        {
            runOnEventThread(new Runnable()
            {
                public void run()
                {
                    disabledListeners.remove(listener);
                    enabledListeners.remove(listener);
                }
            });
        }
    }

    public final void append(Expression lower, Expression upper)
    {
        insert(size(), lower, upper);
    }

    public void insert(final int index, Expression lower, Expression upper)
    {
        Preconditions.checkNotNull(lower);
        Preconditions.checkNotNull(upper);
        Preconditions.checkArgument(index <= size() && index >= 0);
        checkWritable();
        // The lower and upper lists are always changed together. size() relies on them having the
        // same length.
        lowerFunctions.add(index, lower);
        upperFunctions.add(index, upper);
        runOnEventThread(new Runnable()
        {
            public void run()
            {
                // Both the enabled and the disabled listener sets receive the same notification.
                for (CompoundListener listener : (Set<CompoundListener>) getListeners(true))
                    listener.onClusterToggled(index, true);
                for (CompoundListener listener : (Set<CompoundListener>) getListeners(false))
                    listener.onClusterToggled(index, true);
            }
        });
    }

    public void remove(final int index)
    {
        checkWritable();
        lowerFunctions.remove(index);
        upperFunctions.remove(index);
        runOnEventThread(new Runnable()
        {
            public void run()
            {
                for (CompoundListener listener : (Set<CompoundListener>) getListeners(true))
                    listener.onClusterToggled(index, false);
                for (CompoundListener listener : (Set<CompoundListener>) getListeners(false))
                    listener.onClusterToggled(index, false);
            }
        });
    }

    public void replace(final int index, Expression lower, Expression upper)
    {
        // At least one function must be given. A null argument means "leave that side unchanged".
        Preconditions.checkArgument(lower != null || upper != null);
        Preconditions.checkArgument(index <= size() && index >= 0);
        checkWritable();
        // A side counts as replaced only if it differs by equals. When nothing changes, no
        // notification is sent.
        final boolean replacedLower = lower != null && !lower.equals(getLower(index));
        final boolean replacedUpper = upper != null && !upper.equals(getUpper(index));
        if (replacedLower)
            lowerFunctions.set(index, lower);
        if (replacedUpper)
            upperFunctions.set(index, upper);
        if (replacedLower || replacedUpper)
        {
            runOnEventThread(new Runnable()
            {
                public void run()
                {
                    for (CompoundListener listener : (Set<CompoundListener>) getListeners(true))
                        listener.onFunctionsChange(index, replacedLower ? lower : null, replacedUpper ? upper : null);
                    for (CompoundListener listener : (Set<CompoundListener>) getListeners(false))
                        listener.onFunctionsChange(index, replacedLower ? lower : null, replacedUpper ? upper : null);
                }
            });
        }
    }

    public Expression getLower(int index)
    {
        return (Expression) lowerFunctions.get(index);
    }

    public Expression getUpper(int index)
    {
        return (Expression) upperFunctions.get(index);
    }

    @Override
    public int size()
    {
        // The two lists always have the same length, so either one gives the cluster count.
        assert lowerFunctions.size() == upperFunctions.size();
        return lowerFunctions.size();
    }

    /**
     * Provides a Set of listeners whether they are interested or notified upon enabled or disabled cluster changes
     * 
     * @param enabledDisabledClusters Enabled (or disabled) clusters.
     * @return A Set of listeners registered for the given enabled/disabled clusters.
     */
    @Override
    protected Set getListeners(boolean enabledDisabledClusters)
    {
        Set listeners = enabledDisabledClusters ? enabledListeners : disabledListeners;
        // The set fields are never null in the shown code. This check only guards against that
        // case.
        listeners = (listeners == null) ? Collections.emptySet() : listeners;
        return listeners;
    }

    /**
     * Determines whether this compound is equal to another. Implementors may need to override this to implement
     * additional type or value-specific equality requirements
     * 
     * @param rhs The object to compare to.
     * @return Whether this compound and another are equal in value. Beyond the checks of the superclass, the
     *         upper and lower functions must be the same by value and position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object rhs)
    {
        boolean equal = super.equals(rhs);
        if (equal)
        {
            if (rhs instanceof ListenableCompound)
            {
                ListenableCompound compound = (ListenableCompound) rhs;

                // The upper and lower functions lists must match up
                boolean sameLower = lowerFunctions.equals(compound.lowerFunctions);
                boolean sameUpper = upperFunctions.equals(compound.upperFunctions);

                equal = sameLower && sameUpper;
            }
            else
                equal = false;
        }
        return equal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash does not include the function lists, so equal compounds still get equal hashes.
        return super.hashCode();
    }
}
