/*
 * Holds one group of protons: a proton count, a center in ppm, a width, and an ordered list of
 * splits. Each split is a pair of an integer factor and a J value in Hz, and the two halves are
 * kept at the same position in two parallel lists. The setters and addSplit check their arguments
 * and throw IllegalArgumentException on bad input. removeSplit, the split getters and
 * setSplitJValueHz rely on the list's own index checks. The copy constructor copies the scalar
 * fields and the elements of both split lists into this object's own lists.
 */
package bratenia.ccma.spin;

import com.google.common.collect.Lists;

import java.util.LinkedList;

/**
 * A SpinDefinition describes a group of protons within a spin system: their number, center, width, and splits.
 * SpinDefinition is a subordinate object to the owning SpinSystem.
 */
final class SpinDefinition
    {

    /**
     * Zero after the no-argument constructor until setProtons is called; setProtons only accepts 1
     * to 10.
     */
    private int                protons;
    private double             centerPpm;
    /**
     * Zero until setWidthSw is called; setWidthSw accepts 0.01 to 1000.0 inclusive.
     */
    private double             widthSw;

    /** Always the same dimension as splitJValues */
    private final LinkedList   splitFactors = Lists.newLinkedList();

    /** Always the same dimension as splitFactors */
    private final LinkedList   splitJValues = Lists.newLinkedList();


    SpinDefinition ()
        {
        }


    /**
     * Performs a deep copy of the given source object.
     *
     * @param      source    The object to be "deeply copied"
     */
    SpinDefinition(final SpinDefinition source)
        {
        this.protons = source.protons;
        this.centerPpm = source.centerPpm;
        this.widthSw = source.widthSw;

        // The elements go into this object's own lists, so adding or removing splits on the copy
        // leaves the source's split lists unchanged.
        splitFactors.addAll( source.splitFactors );
        splitJValues.addAll( source.splitJValues );
        }


    // CONFIGURATION


    int getProtons()
        {
        return ( protons );
        }


    void setProtons(final int newVal)
        {
        if ( newVal < 1 || newVal > 10 )
            throw new IllegalArgumentException( "invalid numProtons" );

        if ( protons != newVal )
            protons = newVal;
        }


    double getCenterPpm()
        {
        return centerPpm;
        }


    void setCenterPpm(final double newVal)
        {
        if ( Double.isNaN( newVal ) || Double.isInfinite( newVal ) )
            throw new IllegalArgumentException( "invalid centerPpm" );

        if ( centerPpm != newVal )
            centerPpm = newVal;
        }


    double getWidthSw()
        {
        return widthSw;
        }


    void setWidthSw(final double newWidthSw)
        {
        if ( Double.isNaN( newWidthSw ) )
            throw new IllegalArgumentException( "invalid widthSw" );
        else if ( newWidthSw < 0.01 || newWidthSw > 1000.0 )
            throw new IllegalArgumentException( "out of range widthSw" );

        if ( widthSw != newWidthSw )
            widthSw = newWidthSw;
        }


    int getSplitCount()
        {
        // Holds because addSplit and removeSplit change both lists at the same index together.
        assert splitFactors.size() == splitJValues.size();

        return ( splitFactors.size() );
        }


    void addSplit(final int splitIndex,
                  final int factor,
                  final double jValueHz)
        {
        // splitIndex may equal the current count, which appends; with 2 splits, indices 0 to 2 are
        // accepted.
        if ( splitIndex < 0 || splitIndex > splitFactors.size() )
            throw new IllegalArgumentException( "splitindex out of range" );
        else if ( factor < 1 || factor > 10 )
            throw new IllegalArgumentException( "illegal factor" );
        // A J value of 0.0 is accepted.
        final boolean isBadVal = Double.isNaN( jValueHz ) || jValueHz < 0.0;

        if ( isBadVal )
            throw new IllegalArgumentException( "illegal jvalueHz" );

        // Every argument is checked before either list changes, so a rejected call leaves the two
        // lists aligned.
        splitFactors.add( splitIndex, factor);
        splitJValues.add( splitIndex, jValueHz );

        assert splitFactors.size() == splitJValues.size();
        }


    void removeSplit(final int index)
        {
        // An out-of-range index throws from this first remove before either list changes, so the
        // lists stay the same length.
        splitFactors.remove( index );
        splitJValues.remove( index );
        }


    int getSplitFactor(final int splitIndex)
        {
        // The cast holds because addSplit boxes factor as Integer, and jValueHz as Double for the
        // other list.
        return ( (Integer) splitFactors.get( splitIndex ) ).intValue();
        }


    double getSplitJValueHz(final int splitIndex)
        {
        Double val = (Double) splitJValues.get( splitIndex );

        return val.doubleValue();
        }


    void setSplitJValueHz(final int splitIndex,
                          final double newVal)
        {
        if ( Double.isNaN( newVal ) || newVal < 0.0 )
            throw new IllegalArgumentException( "invalid newJValueHz" );

        // Only the J value changes; the factor at the same index is left as it is.
        splitJValues.set( splitIndex, newVal );
        }



    /*-- MISCELLANEOUS STUFF -- */

    @Override
    public String toString()
        {
        return ( "[SpinDefinition: " + getProtons() + " protons, " +
                 getSplitCount() + " splits]" );
        }


    }
