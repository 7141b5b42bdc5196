package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.overlay2.StackSlider;

import com.google.common.base.Preconditions;

/**
 * Holds the state of the Subtraction operation: the entry indices of the minuend and the subtrahend.
 * An index of -99999 means that nothing is selected.
 */
public abstract class SubtractionState extends StackSlider
{
    /**
     * -99999 is the "none" sentinel for both indices; valid indices are 0 or more.
     */
    private int minuendIndex = -99999;
    private int subtrahendIndex = -99999;

    /** Creates a new Subtraction data object. */
    protected SubtractionState(final SubtractionContext context, final boolean initDefaults)
    {
        super(context, initDefaults);
    }

    @Override
    public void reset()
    {
        setMinuendIndex(-99999);
        setSubtrahendIndex(-99999);
        super.reset();
    }

    /**
     * Sets the entry index of the minuend.
     *
     * @param index
     *            the index to store, or -99999 for none
     */
    public void setMinuendIndex(final int index)
    {
        // The argument is checked on the caller's thread; the store itself happens later on the UI
        // thread.
        Preconditions.checkArgument(index == -99999 || index >= 0);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Setting the same value again fires no event, so listeners see only real changes.
                if (index != SubtractionState.this.minuendIndex)
                {
                    SubtractionState.this.minuendIndex = index;
                    // Listeners such as SubtractionController subscribe to this property name, and
                    // it must stay identical to theirs.
                    notifyListeners("subtrctee");
                }
            }
        });
    }

    /**
     * @return the entry index of the minuend, or -99999 for none
     */
    public int getMinuendIndex()
    {
        // A read right after the setter may still see the old value, because the store runs on the
        // UI thread.
        assert this.minuendIndex == -99999 || this.minuendIndex >= 0;
        return this.minuendIndex;
    }

    /**
     * Sets the entry index of the subtrahend.
     *
     * @param index
     *            the index to store, or -99999 for none
     */
    public void setSubtrahendIndex(final int index)
    {
        Preconditions.checkArgument(index == -99999 || index >= 0);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (index != SubtractionState.this.subtrahendIndex)
                {
                    SubtractionState.this.subtrahendIndex = index;
                    notifyListeners("subtrctor");
                }
            }
        });
    }

    /**
     * @return the entry index of the subtrahend, or -99999 for none
     */
    public int getSubtrahendIndex()
    {
        assert this.subtrahendIndex == -99999 || this.subtrahendIndex >= 0;
        return this.subtrahendIndex;
    }
}
