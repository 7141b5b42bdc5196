/*
 * Holds a compound's immutable CompoundKey together with its mutable attributes: revision, name,
 * description, rate, summary, pH bounds and label. Every setter calls checkWritable first, then
 * validates its argument, and stores the value only when it differs from the current one. After a
 * change it notifies the CellSource listeners returned by getListeners(true) and then by
 * getListeners(false), through runOnEventThread. Id, time and name changes replace the key rather
 * than altering it. makeReadOnly is one-way and makes every setter throw
 * UnsupportedOperationException.
 */
package bratenia.ccma.compound;

import bratenia.ccma.chemistry.PHValue;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.UUID;

/**
 * Abstract base class for implementing <code>Compound</code>s.
 * <p>
 * <code>AbstractCompound</code> provides basic behavior common to all
 * compounds, checking its state with assertions.
 * </p>
 * <p>
 * <code>equals()</code> compares the key and all attributes, including the
 * <code>readOnly</code> member; <code>hashCode()</code> depends on the key only.
 * </p>
 */

public abstract class AbstractCompound
    implements Compound
{
    /**
     * Name of this compound.
     */

    private String name = defaultName;

    /**
     * Description of this compound.
     */

    private String description = "";

    /**
     * Flag indicating that this instance is read only.  A value of
     * <tt>true</tt> makes <tt>checkWritable()</tt>, and thus the mutators,
     * throw an <tt>UnsupportedOperationException</tt>.
     *
     * @see #checkWritable()
     */

    private boolean readOnly = false;

    /**
     * Rate of this compound.
     */

    private double rate = 800.0;

    /**
     * Summary of this compound.
     */

    private String summary = "";

    /**
     * Stores the pH range (as a range of values on the pH axis)
     * of this compound.
     */

    private DoubleRange bounds = PHValue.RANGE;

    /**
     * Label for this compound
     */

    private String label = "";

    /**
     * Either -1, meaning no revision has been set, or a positive number; setRevision rejects zero
     * and every other negative value.
     */
    private long    revision = -1L;

    /**
     * Never null once a constructor has run; CompoundKey has no setters, so id, time and name
     * changes build a new key.
     */
    private CompoundKey key = null;

    /**
     * The key starts with a random UUID, the current time and the name "Unknown", while the name
     * field starts as defaultName; setName rebuilds the key with the compound's own name.
     */
    protected AbstractCompound(final boolean peak)
    {
        key = new CompoundKey(UUID.randomUUID(), System.currentTimeMillis(), peak, "Unknown");
    }

    /**
     * readOnly is not copied, so the copy is writable even when the source is read-only; the
     * source's key and all its attributes are copied through the setters.
     */
    protected AbstractCompound(final AbstractCompound value)
    {
        Preconditions.checkNotNull(value);

        key = value.getKey();
        setRevision(value.getRevision());
        setName(value.getName());
        setDescription(value.getDescription());
        setRate(value.getRate());
        setSummary(value.getSummary());
        setBounds(value.getBounds());
        setLabel(value.getLabel());
    }

    public CompoundKey getKey()
    {
        return key;
    }

    public UUID getId()
    {
        // The CompoundKey constructor rejects a null id, so this holds for every key.
        assert key.getId() != null;
        return key.getId();
    }

    public void setId(final UUID value)
    {
        checkWritable();
        Preconditions.checkNotNull(value);
        if (!value.equals(key.getId())) {
            // CompoundKey equality and hashCode use id and time, so this changes the compound's
            // hashCode; a compound held in a hash-based collection must be removed before the
            // change and re-added after it.
            key = new CompoundKey(value, key.getTime(), key.isPeak(), key.getName());
            // The notification runs at once on the graphics thread, or is queued to it from any
            // other thread.
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    // The raw Set is cast without a check; every element must be a CellSource, or
                    // a ClassCastException is thrown inside the runnable.
                    for(CellSource source : (Set<CellSource>) getListeners(true))
                        source.idChanged();
                    for(CellSource source : (Set<CellSource>) getListeners(false))
                        source.idChanged();
                }
            });
        }
    }

    public long getTime()
    {
        assert key.getTime() >= 0;
        return key.getTime();
    }

    public void setTime(final long value)
    {
        checkWritable();
        // Zero is accepted, which matches the assertion in getTime.
        Preconditions.checkArgument(value >= 0);
        if (value != key.getTime()) {
            key = new CompoundKey(key.getId(), value, key.isPeak(), key.getName());
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for(CellSource source : (Set<CellSource>) getListeners(true))
                        source.timeChanged();
                    for(CellSource source : (Set<CellSource>) getListeners(false))
                        source.timeChanged();
                }
            });
        }
    }

    public long getRevision()
    {
        assert (revision > 0 || revision == -1);
        return revision;
    }

    public void setRevision(final long value)
    {
        checkWritable();
        // Only -1 or a positive value passes, so zero and other negative values throw
        // IllegalArgumentException.
        Preconditions.checkArgument(value > 0 || value == -1);
        if (value != revision) {
            revision = value;
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.revisionChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.revisionChanged();
                }
            });
        }
    }

    public String getName()
    {
        assert name != null;
        return name;
    }

    public void setName(final String value)
    {
        checkWritable();
        Preconditions.checkArgument(!Strings.isBlank(value));
        // The comparison below uses the shortened value, so a longer name whose shortened form
        // equals the current name causes no change and no event.
        final String value2 = Strings.truncate(value, 1000);
        if (!value2.equals(name)) {
            // Interning keeps the promise in Compound that getName returns an interned string.
            name = value2.intern();
            // Key equality ignores the name, so rebuilding the key here leaves equals and hashCode
            // of the key unchanged.
            key = new CompoundKey(key.getId(), key.getTime(), key.isPeak(), name);
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.nameChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.nameChanged();
                }
            });
        }
    }

    public String getDescription()
    {
        assert description != null;

        return description;
    }

    public boolean hasDescription()
    {
        return !Strings.isBlank(getDescription());
    }

    public void setDescription(final String value)
    {
        checkWritable();
        // An empty description is allowed; hasDescription reports false for it and for
        // whitespace-only text.
        Preconditions.checkNotNull(value);
        if (!value.equals(description)) {
            description = value.intern();
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.descriptionChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.descriptionChanged();
                }
            });
        }
    }

    public double getRate()
    {
        assert rate > 0;
        return rate;
    }

    public void setRate(final double value)
    {
        checkWritable();
        Preconditions.checkArgument(value > 0.0);
        // Positive infinity passes the > 0.0 test, so this check is what rejects it.
        Preconditions.checkArgument(!Double.isInfinite(value));
        Preconditions.checkArgument(!Double.isNaN(value));
        if (value != rate) {
            rate = value;
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.rateChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.rateChanged();
                }
            });
        }
    }

    public String getSummary()
    {
        assert summary != null;
        return summary;
    }

    public void setSummary(final String value)
    {
        checkWritable();
        Preconditions.checkNotNull(value);

        // Trimming happens before the comparison, so " abc " after "abc" counts as unchanged and
        // fires no event.
        final String value2 = value.trim();
        if (!value2.equals(summary)) {
            summary = value2.intern();
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.summaryChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.summaryChanged();
                }
            });
        }
    }

    public DoubleRange getBounds()
    {
        assert bounds != null && PHValue.RANGE.encloses((Range) bounds);
        return bounds;
    }

    public void setBounds(final DoubleRange value)
    {
        checkWritable();
        Preconditions.checkNotNull(value);
        // The bounds must lie inside PHValue.RANGE; for example, a range reaching past its upper
        // end throws IllegalArgumentException.
        Preconditions.checkArgument(PHValue.RANGE.encloses((Range) value));
        // The comparison uses equals, so an equal range in a new object is neither stored nor
        // reported.
        if (!value.equals(bounds)) {
            bounds = value;
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.boundsChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.boundsChanged();
                }
            });
        }
    }

    public String getLabel()
    {
        assert label != null;
        return label;
    }

    public void setLabel(final String value)
    {
        checkWritable();
        Preconditions.checkNotNull(value);
        if (!value.equals(label)) {
            label = value.intern();
            runOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    for (CellSource source : (Set<CellSource>) getListeners(true))
                        source.labelChanged();
                    for (CellSource source : (Set<CellSource>) getListeners(false))
                        source.labelChanged();
                }
            });
        }
    }

    /**
     * Fixed when the compound is constructed: every key rebuild copies isPeak, and no setter
     * changes it.
     */
    public final boolean isPeak()
    {
        return key.isPeak();
    }

    public final boolean isRegion()
    {
        return !isPeak();
    }

    /**
     * Make this compound read only.  Calling any subsequent mutator
     * (non-get) methods will throw an <code>UnsupportedOperationException</code>.
     */
    public void makeReadOnly()
    {
        // No method resets the flag, so a compound cannot be made writable again.
        readOnly = true;
    }

    protected void checkWritable()
    {
        if (readOnly) {
            throw new UnsupportedOperationException("Cannot perform this action on a read-only compound");
        }
    }

    /**
     * Return the set of listeners for this compound.
     */
    protected abstract Set getListeners(final boolean readOnly);

    /**
     * Runs the runnable directly when called on the graphics thread,
     * otherwise hands it to the graphics thread.
     * @param runnable to be run on the graphics thread
     */
    protected static final void runOnEventThread(final Runnable runnable) 
    {

        // A Thread is itself a Runnable; passing one here throws IllegalArgumentException.
        if(runnable instanceof Thread)
        {
            throw new IllegalArgumentException();
        }

        // On the graphics thread, listeners run before the setter returns; from other threads they
        // run later and may see values set after this change.
        if (GraphicsThreads.isGraphicsThread())
        {
            runnable.run();
        }
        else
        {
            GraphicsThreads.runOnGraphicsThread(runnable);
        }
    
    }
    
    /**
     * Any two AbstractCompound instances can compare equal, including instances of different
     * subclasses; readOnly counts, so a read-only compound never equals a writable one with the
     * same data.
     */
    public boolean equals(final Object value)
    {
        boolean result = false;
        if (value instanceof AbstractCompound) {
            final AbstractCompound compound = (AbstractCompound)value;
            result = key.equals(compound.key) &&
                     revision   == compound.revision &&
                     name.equals(compound.name) &&
                     bounds.equals(compound.bounds) &&
                     rate == compound.rate &&
                     summary.equals(compound.summary) &&
                     description.equals(compound.description) &&
                     label.equals(compound.label) &&
                     readOnly == compound.readOnly;
        }
        return result;
    }

    public int hashCode()
    {
        // Consistent with equals, because compounds that are equal always have equal keys.
        return key.hashCode();
    }
}
