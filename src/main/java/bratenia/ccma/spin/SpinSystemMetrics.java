/*
 * Estimates the size of a spin system with BigInteger, so products of many factors cannot
 * overflow. Both metrics sum a per-definition product over every spin definition. Cardinality
 * multiplies (factor + 1) for each split and (protons + 1) for each coupled definition. Complexity
 * uses 2^factor and 2^protons instead. Each product is then multiplied by the definition's own
 * proton count.
 */
package bratenia.ccma.spin;

import java.math.BigInteger;

/**
 * Computes size estimates (cardinality and complexity) of spin systems.
 */
class SpinSystemMetrics
    {

    private static final BigInteger TWO = new BigInteger( "2" );


    /**
     * Throwing keeps the class static-only, even if a constructor call is attempted through
     * reflection.
     */
    private SpinSystemMetrics()
        {
        throw new UnsupportedOperationException();
        }



    /**
     * The sum of cardinalities across all of the spinDefinitions in the spinSystem.
     */
    static BigInteger getCardinality(final SpinSystem spinSystem)
        {

        BigInteger total = BigInteger.ZERO;

        for (int i = 0; i < spinSystem.getSpinDefinitionCount(); i++)
            {
            SpinDefinition spinDef = spinSystem.getSpinDefinition( i );

            total = total.add( cardinalityOf( spinSystem, spinDef ) );
            }
        return ( total );
        }


    private static BigInteger cardinalityOf(final SpinSystem spinSystem,
                                            final SpinDefinition spinDef)
        {
        if (  spinSystem == null || spinDef == null )
             throw new IllegalArgumentException();
        BigInteger total = BigInteger.ONE;

        // multiply in (factor + 1) for each split
        for (int i = 0; i < spinDef.getSplitCount(); i++)
            {
            int factor = spinDef.getSplitFactor( i );

            // Holds because SpinDefinition.addSplit rejects factors below 1.
            assert factor > 0;

            BigInteger factorPlusOne = new BigInteger( "" + (factor + 1) );

            total = total.multiply( factorPlusOne );
            }

        // multiply in (protons + 1) for each coupled definition
        int[] couplings = spinSystem.getCoupledSpinIndices( spinDef );

        for (int i = 0; i < couplings.length; i++)
            {
            int coupledDefIndex = couplings[i];
            int coupledProtonCount = spinSystem.getSpinDefinition( coupledDefIndex )
                                               .getProtons();

            // Holds for definitions whose count went through setProtons, which rejects values
            // below 1.
            assert coupledProtonCount > 0;

            BigInteger factorPlusOne = new BigInteger( "" + (coupledProtonCount + 1) );

            total = total.multiply( factorPlusOne );
            }

        // A definition of 2 protons with one split of factor 3 and one coupled 1-proton definition
        // gives (3+1)*(1+1)*2 = 16; with no splits and no couplings the result is just the proton
        // count.
        BigInteger fetTotal = total.multiply( new BigInteger( "" + spinDef.getProtons() ) );

        return (  fetTotal );
        }



    /**
     * The sum of complexities across all of the spinDefinitions in the spinSystem.
     */
    static BigInteger getComplexity(final SpinSystem spinSystem)
        {
        if ( spinSystem == null)
            throw new IllegalArgumentException();
        BigInteger total = BigInteger.ZERO;

        for (int i = 0; i < spinSystem.getSpinDefinitionCount(); i++)
            {
            SpinDefinition spinDef = spinSystem.getSpinDefinition( i );

            total = total.add( complexityOf( spinSystem, spinDef ) );
            }
        return ( total );
        }


    private static BigInteger complexityOf(final SpinSystem spinSystem,
                                           final SpinDefinition spinDef)
        {
        if( spinSystem == null || spinDef == null)
            throw new IllegalArgumentException();    
        
        BigInteger total = BigInteger.ONE;

        // multiply in 2^factor for each split
        for (int i = 0; i < spinDef.getSplitCount(); i++)
            {
            int factor = spinDef.getSplitFactor( i );

            assert factor > 0;

            // Factors are at most 10 by SpinDefinition.addSplit, so each term is at most 2^10 =
            // 1024.
            BigInteger exTwo = TWO.pow( factor );

            total = total.multiply( exTwo );
            }

        // multiply in 2^protons for each coupled definition
        int[] couplings = spinSystem.getCoupledSpinIndices( spinDef );

        for (int i = 0; i < couplings.length; i++)
            {
            int coupledDefIndex = couplings[i];
            int numberCoupledProtons = spinSystem.getSpinDefinition( coupledDefIndex ).getProtons();

            assert numberCoupledProtons > 0;
            // Proton counts are at most 10 through setProtons, so each term is at most 2^10.
            BigInteger exTwo = TWO.pow( numberCoupledProtons );

            total = total.multiply( exTwo );
            }

        // The same definition as the cardinality example gives 2^3 * 2^1 * 2 = 32.
        BigInteger fetTotal = total.multiply( new BigInteger( "" + spinDef.getProtons() ) );

        return (  fetTotal );
        }


    }
