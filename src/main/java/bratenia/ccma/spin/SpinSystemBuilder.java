/*
 * Translates a SpinSystem into FragmentBuilder calls by expanding each spin definition into one
 * spin per proton. It works through the protons in ordinal order; for each one it calls addSpin
 * with the definition's center and width. It then calls addCoupling once for every proton of every
 * coupled definition, and addSplit factor times for each split. finish is called once, after the
 * last proton.
 */
package bratenia.ccma.spin;

import bratenia.ccma.engine.simulation.analytic.FragmentBuilder;

/**
 * Feeds the protons, couplings and splits of a SpinSystem into a FragmentBuilder.
 */
final class SpinSystemBuilder extends FragmentBuilder
    {

    public SpinSystemBuilder(final SpinSystem spinSystem)
        {
        if ( spinSystem == null )
            throw new IllegalArgumentException();

        int numProtons = spinSystem.getTotalProtons();

        setSpinCount( numProtons );

        for (int i = 0; i < numProtons; i++)
            {
            // Maps the proton ordinal to its definition; with definitions of 2 and 3 protons,
            // proton 3 maps to definition 1. Because i stays below getTotalProtons, -1 is not
            // returned here.
            int                  defIndex = spinSystem.findSpinDefinitionIndex( i );
            SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

            addSpin( spinDef.getCenterPpm(), spinDef.getWidthSw() );

            // These are definition indices, sorted, not proton indices; each one is expanded to
            // its protons below.
            int[]    couplings = spinSystem.getCoupledSpinIndices( spinDef );
            double   resolvedJValueHz;

            for (int j = 0; j < couplings.length; j++)
                {
                int coupledDefIndex = couplings[j];

                SpinDefinition       coupledSpinDef =
                    spinSystem.getSpinDefinition( coupledDefIndex );

                // One J value per pair of definitions is shared by every proton pair between them.
                resolvedJValueHz = spinSystem.getCoupling( spinDef, coupledSpinDef );

                // every proton of the coupled definition is coupled to this proton
                int[] protonIndices = spinSystem.getSpinIndices( coupledDefIndex );

                for (int k = 0; k < protonIndices.length; k++)
                    {
                    int finalSpinIndex = protonIndices[k];

                    addCoupling( finalSpinIndex, resolvedJValueHz );
                    }
                }

            int    numSplits = spinDef.getSplitCount();

            for (int j = 0; j < numSplits; j++)
                {
                int factor = spinDef.getSplitFactor( j );
                double jValueHz = spinDef.getSplitJValueHz( j );

                // A split with factor 3 and J 7.0 Hz calls addSplit(7.0) three times.
                for (int k = 0; k < factor; k++)
                    addSplit( jValueHz );
                }

            }

        finish();
        }


    }
