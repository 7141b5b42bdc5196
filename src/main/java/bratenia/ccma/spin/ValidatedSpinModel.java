package bratenia.ccma.spin;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.engine.simulation.analytic.FragmentBuilder;
import bratenia.ccma.engine.simulation.analytic.SimulationMode;
import bratenia.ccma.engine.simulation.analytic.Simulator;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link SpinSystemModel} with index validation, simulation, and cardinality/complexity limits.
 */
public class ValidatedSpinModel extends SpinSystemModel
    {


    public ValidatedSpinModel()
        {
        }


    public ValidatedSpinModel(final ValidatedSpinModel source)
        {
        // Copies the spin systems deeply; listeners are not copied.
        super( source );
        }


    // VALIDATION

    public final boolean isValidSpinSystemIndex(final int spinSysIndex)
        {
        return spinSysIndex >= 0 && spinSysIndex < getSpinSystemCount();
        }


    /**
     * @param      spinSysIndex
     * @param      defIndex
     */
    public final boolean isValidSpinDefinitionIndex(final int spinSysIndex,
                                                    final int defIndex)
        {
        // The short-circuit stops getSpinDefinitionCount from throwing on an invalid system index.
        return isValidSpinSystemIndex( spinSysIndex ) &&
               defIndex >= 0 &&
               defIndex < getSpinDefinitionCount( spinSysIndex );
        }


    /**
     * Simulates the spin system at the given index.
     *
     * @param      spinSystemIndex
     * @param      seedSpectrum    The spectrum handed to the simulator; must not be null.
     */
    public final ExerciseRecord simulateSpinSystem(final int spinSystemIndex,
                                                   final FourierSpectrum seedSpectrum)
        {
        // Checked before the index lookup, so a null spectrum gives the null error even when the
        // index is also bad.
        if ( seedSpectrum == null )
            throw new IllegalArgumentException();

        SpinSystem       spinSystem = getSpinSystem( spinSystemIndex );
        FragmentBuilder  fragBuilder = new SpinSystemBuilder( spinSystem );
        // Runs on the calling thread and reads the live SpinSystem without going through the
        // graphics thread.
        ExerciseRecord   result = Simulator.simulate( fragBuilder, seedSpectrum, SimulationMode.DC1 );

        return ( result );
        }


    /**
     * Returns the cardinality, capped at Long.MAX_VALUE.
     *
     * @param      spinSysIndex   An integer representing an index to a particular spin system; a negative value sums
     *                            over all spin systems.
     */
    public final long getCardinality(final int spinSysIndex)
        {
        long       cardinality;
        BigInteger card = BigInteger.ZERO;

        // Unlike getSpinCount, any negative value here means the sum over all systems.
        if ( spinSysIndex >= 0 )
            card = card.add( SpinSystemMetrics.getCardinality( getSpinSystem( spinSysIndex ) ) );
        else
            for (int i = 0; i < getSpinSystemCount(); i++)
                {
                card = card.add( SpinSystemMetrics.getCardinality( getSpinSystem( i ) ) );
                }

        // Sums are kept in BigInteger so they cannot overflow, then capped to the largest long.
        BigInteger max = new BigInteger( "" + Long.MAX_VALUE );

        // A sum equal to Long.MAX_VALUE also takes the cap branch, which gives the same result.
        if ( card.compareTo( max ) < 0 )
            cardinality = card.longValue();
        else
            cardinality = Long.MAX_VALUE;

        assert cardinality >= 0 && cardinality <= Long.MAX_VALUE;

        return ( cardinality );
        }


    /**
     * Returns the complexity, capped at Long.MAX_VALUE.
     *
     * @param      spinSysIndex   An integer representing an index to a particular spin system; a negative value sums
     *                            over all spin systems.
     */
    public final long getComplexity(final int spinSysIndex)
        {
        long       complexity;
        BigInteger comp = BigInteger.ZERO;

        // Same rule as getCardinality: any negative index means all systems.
        if ( spinSysIndex >= 0 )
            comp = comp.add( SpinSystemMetrics.getComplexity( getSpinSystem( spinSysIndex ) ) );
        else
            for (int i = 0; i < getSpinSystemCount(); i++)
                {
                comp = comp.add( SpinSystemMetrics.getComplexity( getSpinSystem( i ) ) );
                }

        BigInteger max = new BigInteger( "" + Long.MAX_VALUE );

        if ( comp.compareTo( max ) < 0 )
            complexity = comp.longValue();
        else
            complexity = Long.MAX_VALUE;
        assert complexity >= 0 && complexity <= Long.MAX_VALUE;

        return ( complexity );
        }


    /**
     * Checks the total cardinality and complexity of all the spin systems against the configured maximums.
     */
    public final boolean isWithinLimits()
        {
        long cardinality = getCardinality( -1 );
        int  maxCard = Prefs.getInt( "simulator.maximum.cardinality" );
        long complexity = getComplexity( -1 );
        int  maxComp = Prefs.getInt( "simulator.maximum.complexity" );

        // The preference limits are ints, so they are widened and compared against the long
        // totals.
        return ( cardinality <= maxCard && complexity <= maxComp );
        }


    public final boolean isValidSplitIndex(final int spinSysIndex,
                                           final int definitionIndex,
                                           final int splitIndex)
        {
        return isValidSpinDefinitionIndex( spinSysIndex, definitionIndex ) &&
               splitIndex >= 0 &&
               splitIndex < getSplitCount( spinSysIndex, definitionIndex );
        }


    /**
     * @param      spinSysIndex
     * @param      defIndices
     */
    public final int[] getSpinIndices(int spinSysIndex,
                                      final int... defIndices)
        {
        return getSpinSystem( spinSysIndex ).getSpinIndices( defIndices );
        }


    /**
     * @param      set    A set of Integer spin definition indices.
     */
    public final int[] getSpinIndices(int spinSysIndex,
                                      Set set)
        {
        if ( set == null )
            throw new IllegalArgumentException();

        // Values come out in the set's iteration order, which for a HashSet is not the insertion
        // order.
        int[]    indices = new int[set.size()];
        int      i = 0;
        Iterator it;

        for (it = set.iterator(); it.hasNext(); i++)
            indices[i] = ( (Integer) it.next() ).intValue();

        return ( getSpinIndices( spinSysIndex, indices ) );
        }



    }
