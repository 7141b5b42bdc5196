package bratenia.ccma.model.compound;

import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;

/**
 * A compound made up of regions of the spectrum, each defined by a lower and an upper function.
 * 
 */
public final class RegionCompound extends RangeCompound
{
    /**
     * Creates an empty RegionCompound
     */
    public RegionCompound()
    {}

    /**
     * Copy Constructor
     * 
     * @param compound The RegionCompound to duplicate
     */
    public RegionCompound(RegionCompound compound)
    {
        super(compound);
    }

    /**
     * Provides the lower and upper functions of a region
     * 
     * @return An array of two Expressions representing the lower and upper functions.
     */
    public Object getFunctionPair(int index)
    {
        // A fresh array is returned on each call, so changing it does not affect the compound.
        Expression[] functions = new Expression[2];
        functions[0] = getLower(index);
        functions[1] = getUpper(index);
        return functions;
    }

    /**
     * Inserts a region at the given index
     * 
     * @param functionPair An array of two Expressions representing the lower and upper functions.
     */
    public void setValue(int index, Object functionPair)
    {
        // The argument must be an Expression[]. Its first two elements are read as lower and
        // upper, and it inserts a new region rather than replacing one.
        Preconditions.checkArgument(functionPair instanceof Expression[]);
        Expression[] functions = (Expression[]) functionPair;
        insert(index, functions[0], functions[1]);
    }

    /**
     * Creates a String representation of this RegionCompound
     * 
     * @return The string
     */
    @Override
    public String toString()
    {
        return "[RegionCompound: " + getName() + "]";
    }
}
