package bratenia.ccma.spin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A metabolite in a particular conformational state can be modeled as a <code> SpinSystem </code> object: an
 * intensity, a list of spin definitions and the couplings between them.
 */
final class SpinSystem
    {

    private double         intensity;
    private final List     spinDefinitions = Lists.newArrayList();
    /**
     * Couplings are kept as unordered pairs of definition objects, compared by identity, so they
     * stay valid when list positions shift.
     */
    private final Set      couplings = Sets.newHashSet();


    SpinSystem ()
        {
        intensity = 1.0;
        }


    /**
     * Performs a deep copy of the given source object.
     *
     * @param      source    The object to be "deeply copied"
     */
    @SuppressWarnings ("unchecked")
    SpinSystem(final SpinSystem source)
        {
        // Runs the default constructor, which sets intensity to 1.0; it is then overwritten.
        this();

        setIntensity( source.getIntensity() );

        for (Iterator it = source.spinDefinitions.iterator(); it.hasNext();)
            {
            SpinDefinition spinDef = new SpinDefinition( (SpinDefinition) it.next() );

            spinDefinitions.add( spinDef );
            }

        for (Iterator it = source.couplings.iterator(); it.hasNext();)
            {
            SpinSystem.Coupling couplingInfo = (SpinSystem.Coupling) it.next();
            SpinDefinition          defA = couplingInfo.spinA;
            SpinDefinition          defB = couplingInfo.spinB;
            // The definition objects are mapped by position to the new copies, so each coupling
            // points at copied definitions and not the source's.
            int                     index1 = source.spinDefinitions.indexOf( defA );
            int                     index2 = source.spinDefinitions.indexOf( defB );

            addCoupling( (SpinDefinition) spinDefinitions.get( index1 ),
                         (SpinDefinition) spinDefinitions.get( index2 ),
                         couplingInfo.couplingHz );
            }
        }


    double getIntensity()
        {
        return ( intensity );
        }


    void setIntensity(double newIntensity)
        {
        // Zero is allowed; negative, NaN and infinite values throw.
        if ( Double.isNaN( newIntensity ) || Double.isInfinite( newIntensity ) ||
             newIntensity < 0.0 )
            {
            throw new IllegalArgumentException();
            }

        if ( intensity != newIntensity )
            intensity = newIntensity;
        }



    int getSpinDefinitionCount()
        {
        return ( spinDefinitions.size() );
        }


    int getTotalProtons()
        {
        int count = 0;

        for (Iterator it = spinDefinitions.iterator(); it.hasNext();)
            {
            SpinDefinition spinDef = (SpinDefinition) it.next();

            count += spinDef.getProtons();
            }

        return ( count );
        }


    /**
     * @param      protonIndex   the ordinal index of a particular proton within a spinSystem
     * @return     an integer index to a spin definition within this spin system, or -1 if none holds the proton.
     */
    int findSpinDefinitionIndex(final int protonIndex)
        {
        // Definitions cover consecutive ranges of proton indices. For example, with protons 2 and
        // 3, proton 0 is in definition 0 and proton 3 is in definition 1.
        int index = -1;
        int spectral = 0;
        int elmIndex = 0;
        int sz = spinDefinitions.size();

        while ( elmIndex < sz && index == -1 )
            {
            int numProtons = ( (SpinDefinition) spinDefinitions.get( elmIndex ) ).getProtons();

            if ( protonIndex >= spectral && protonIndex < spectral + numProtons )
                index = elmIndex;
            else
                spectral += numProtons;
            elmIndex++;
            }
        return index;
        }


    /**
     * @param   definitionIndices zero to many indices, each index pointing to a SpinDefinition. Client space may
     *                            provide a null value here in which case you get a resultant array of integers with
     *                            zero length.
     * @return  a dynamically-allocated array of the proton indices of the given definitions, in the order the
     *          definitions are given.
     */
    int[] getSpinIndices(int... definitionIndices)
        {
        if ( definitionIndices == null )
            definitionIndices = new int[0];

        // protonOffsets[i] is the first proton index of definition i. With protons 2 and 3 the
        // offsets are 0 and 2.
        int   protonOffsets[] = new int[spinDefinitions.size()];
        int   ord = 0;

        for (int i = 0; i < spinDefinitions.size(); i++)
            {
            protonOffsets[i] = ord;
            ord += getSpinDefinition( i ).getProtons();
            }

        // First, we use the given integer array (definitionIndices) to determine the size of
        // the resulting array.
        int totalProtons = 0;

        for (int defIndP : definitionIndices)
            {
            int spinDefIndex = defIndP;

            // Each index is checked by getSpinDefinition. A duplicate index is counted twice and
            // shows up twice in the result.
            totalProtons += getSpinDefinition( spinDefIndex ).getProtons();
            }

        // Now, we loop through the given integer array (definitionIndices) and build up the
        // sought-after array and return it.
        int[] indices = new int[totalProtons];
        int i = 0;

        for (int defIndP : definitionIndices)
            {
            int numProtons = getSpinDefinition( defIndP ).getProtons();

            for (int j = 0; j < numProtons; j++)
                {
                // With protons 2 and 3, asking for definition 1 gives 2, 3, 4.
                indices[i] = protonOffsets[defIndP] + j;
                i++;
                }
            }

        assert i == indices.length;

        return ( indices );
        }


    /**
     * Inserts the given <code> definition </code> at the given integer index into the interior list of spin
     * definitions.
     *
     * @param      definition
     * @param      index          The integer index value may range across the span &gt;= 0 && index <=
     *                            getSpinDefinitionCount().
     *
     * @throws     IllegalArgumentException   thrown when any argument violations are detected.
     */
    void addSpinDefinition(SpinDefinition definition,
                           int index)
        {
        if ( definition == null )
            throw new IllegalArgumentException();
        if ( index < 0 || index > spinDefinitions.size() )
            throw new IndexOutOfBoundsException( "bad index " + index );
        // Checked by equals, which for this class means identity, so the same object cannot be
        // listed twice.
        if ( spinDefinitions.contains( definition ) )
            throw new IllegalArgumentException( "already exists" );
        spinDefinitions.add( index, definition );
        }


    /**
     * @throws     IllegalArgumentException   thrown when any argument violations are detected.
     */
    void removeSpinDefinition(SpinDefinition definition)
        {
        if ( definition == null )
            throw new IllegalArgumentException();
        // This check comes before the membership check, so a definition that is not present and
        // has no couplings gets "no such definition".
        if ( getCoupledSpinIndices( definition ).length != 0 )
            throw new IllegalArgumentException( "still has couplings" );
        if ( spinDefinitions.contains( definition ) == false )
            throw new IllegalArgumentException( "no such definition" );
        spinDefinitions.remove( definition );
        }


    SpinDefinition getSpinDefinition(final int index)
        {
        if ( index < 0 || index >= spinDefinitions.size() )
            {
            throw new IllegalArgumentException( "bad index " + index );
            }

        return ( (SpinDefinition) spinDefinitions.get( index ) );
        }


    void addCoupling(final SpinDefinition def1,
                     final SpinDefinition def2,
                     final double couplingHz)
        {
        if ( def1 == null || def2 == null )
            {
            throw new IllegalArgumentException();
            }

        // connects ignores order, so (B, A) counts as a duplicate of (A, B).
        Coupling couplingInfo = findCoupling( def1, def2 );

        if ( couplingInfo != null )
            {
            // The two string parts have no space between them, so the message reads "coupling
            // alreadyexists".
            throw new IllegalArgumentException( "coupling already" +
                                                "exists" );
            }

        couplingInfo = new SpinSystem.Coupling( def1, def2, couplingHz );
        couplings.add( couplingInfo );
        }


    void removeCoupling(SpinDefinition def1,
                        SpinDefinition def2)
        {
        if ( def1 == null || def2 == null )
            {
            throw new IllegalArgumentException();
            }

        Coupling couplingInfo = findCoupling( def1, def2 );

        if ( couplingInfo == null )
            {
            throw new IllegalArgumentException( "no such coupling" );
            }

        couplings.remove( couplingInfo );
        }


    /**
     * @return 0.0 if the def1 and def2 do not interconnect.
     */
    double getCoupling(SpinDefinition def1,
                       SpinDefinition def2)
        {
        Coupling couplingInfo = findCoupling( def1, def2 );
        double   couplingHz = 0.0;

        if ( couplingInfo != null )
            couplingHz = couplingInfo.couplingHz;

        return ( couplingHz );
        }


    void setCoupling(SpinDefinition def1,
                     SpinDefinition def2,
                     double couplingHz)
        {
        // Coupling is immutable, so a change replaces the whole object. An absent pair is added as
        // new.
        Coupling couplingInfo = findCoupling( def1, def2 );

        if ( couplingInfo != null )
            couplings.remove( couplingInfo );

        couplingInfo = new SpinSystem.Coupling( def1, def2, couplingHz );
        couplings.add( couplingInfo );
        }


    /**
     * @param      spin
     *
     * @return a dynamically-allocated, sorted array of integers (may be zero-length)
     */
    int[] getCoupledSpinIndices(SpinDefinition spin)
        {
        if ( spin == null )
            throw new IllegalArgumentException( "received null argument" );

        List list = Lists.newArrayList();
        Iterator it;

        for (it = couplings.iterator(); it.hasNext();)
            {
            Coupling c = (Coupling) it.next();

            if ( c.involves( spin ) )
                {
                // Self-coupling is rejected, so the other end is never the same as spin.
                SpinDefinition other = c.spinA;

                if ( other == spin )
                    other = c.spinB;
                list.add( other );
                }
            }

        int[] fetIndices;

        if ( list.size() > 0 )
            {
            int n = 0;

            fetIndices = new int[list.size()];

            for (it = list.iterator(); it.hasNext(); n++)
                {
                SpinDefinition def = (SpinDefinition) it.next();
                // Definitions in a coupling are expected to be in this list; one that is not gives
                // -1.
                int            index = spinDefinitions.indexOf( def );

                fetIndices[n] = index;
                }
            // Sorted so the order does not depend on HashSet iteration.
            Arrays.sort( fetIndices );
            }
        else
            {
            fetIndices = new int[0];
            }
        return ( fetIndices );
        }


    private Coupling findCoupling(SpinDefinition def1,
                                  SpinDefinition def2)
        {
        if ( def1 == null || def2 == null )
            throw new IllegalArgumentException();

        Iterator it;

        for (it = couplings.iterator(); it.hasNext();)
            {
            Coupling c = (Coupling) it.next();

            if ( c.connects( def1, def2 ) )
                return ( c );
            }
        return ( null );
        }


    /* -- MISCELLANEOUS STUFF -- */
    @Override
    public String toString()
        {
        return "[SpinSystem: " + this.getSpinDefinitionCount() + " spindefs]";
        }


    // -- INNER CLASSES --
    /**
     * This class describes the scalar coupling relationship that may exist between two distinct spin definitions of
     * a spin system.
     */
    private static final class Coupling
	{

        private final SpinDefinition   spinA;

        private final SpinDefinition   spinB;

        private final double           couplingHz;


        /**
         * Constructor
         *
         * @param      a                Reference to some spin definition
         * @param      b                Reference to some distinct spin definition
         * @param      couplingHz
         *
         * @throws     IllegalArgumentException   thrown when any argument violations are detected.
         */
        private Coupling(final SpinDefinition a,
                         final SpinDefinition b,
                         final double couplingHz)
            {
            if ( a == null || b == null )
                throw new IllegalArgumentException( "received null argument" );
            else if ( Double.isNaN( couplingHz ) || couplingHz < 0.0 )
                throw new IllegalArgumentException( "invalid couplingHz" );
            else if ( a == b)
                throw new IllegalArgumentException( "no self coupling" );

            spinA = a;
            spinB = b;
            this.couplingHz = couplingHz;
            }


        /**
         * @return     true if either of the two SpinDefinitions is <code>spin</code>
         * @param      spin
         */
        private boolean involves(final SpinDefinition spin)
            {
            return spinA == spin || spinB == spin;
            }


        /**
         * This method asks if the receiver connects the two provided SpinDefinitions. Order is insignificant. If, for
         * example, <code>this.spinA</code> is the same as <code>p1</code>, then <code>this.spinB</code> must be
         * identical with <code>p2</code>, or vice versa.
         */
        private boolean connects(final SpinDefinition p1,
                                 final SpinDefinition p2)
                                             
            {
            // Comparison is by identity, matching how definitions are stored.
            return ( spinA == p1 && spinB == p2 ) ||
                   ( spinB == p1 && spinA == p2 );
            }


        }



    }
