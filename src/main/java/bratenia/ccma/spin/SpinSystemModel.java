/*
 * Keeps an ordered list of SpinSystem objects behind index-based methods and reports every change
 * to a set of SpinModelListeners. Getters read the model directly on the calling thread. Each
 * mutator passes a Runnable to GraphicsThreads.runOnGraphicsThread; the Runnable applies the
 * change and then notifies each listener with the indices of the change. Most mutators resolve
 * indices to objects on the caller first, so a bad index throws before anything is handed over.
 * Value setters skip the Runnable when the new value equals the current one, so no event fires for
 * a no-op. Mementos are deep copies that can be inserted back at an index.
 */
package bratenia.ccma.spin;

import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a collection of {@link SpinSystem}s modeling a metabolite. Changes are applied on the graphics thread
 * and reported to the registered {@link SpinModelListener}s.
 */
public abstract class SpinSystemModel
    {

    /**
     * removeSpinSystem refuses to remove the last entry.
     */
    private final List  spinSystems = Lists.newArrayList();
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order of notification
     * is not defined.
     */
    private Set         listeners = Sets.newHashSet();


    /**
     * Initializes this instance by creating one vanilla spinSystem
     */
    SpinSystemModel()
        {
        // -1 appends; listeners cannot be registered yet, so no one is notified of this first
        // system.
        addSpinSystem( -1 );
        }


    /**
     * Performs a deep copy of the spin systems of the given source object.
     *
     * @param      source    The object to be "deeply copied"
     */
    public SpinSystemModel(final SpinSystemModel source)
        {
        // Does not call the no-argument constructor, so no extra empty system is added; the copy
        // starts with no listeners and is filled without going through runOnGraphicsThread.
        for (Iterator it = source.spinSystems.iterator(); it.hasNext();)
            {
            SpinSystem thisSystem = (SpinSystem) it.next();
            spinSystems.add( new SpinSystem( thisSystem ) );
            }
        }


    // MAINTENANCE OF LISTENERS

    public final void addListener(final SpinModelListener listener)
        {
        if ( listener != null )
            {
            // The thread check is made only for a non-null listener; a null listener is ignored
            // without it.
            GraphicsThreads.checkGraphicsThread( true );
            listeners.add( listener );
            }
        }


    public final void removeListener(final SpinModelListener listener)
        {
        if ( listener != null )
            {
            GraphicsThreads.checkGraphicsThread( true );
            listeners.remove( listener );
            }
        }


    // CONFIGURATION

    /**
     * @param      spinSystemIndex    An integer representing an index to a particular spin system
     */
    public final double getIntensity(final int spinSystemIndex)
        {
        SpinSystem thisSpinSys = getSpinSystem( spinSystemIndex );

        return ( thisSpinSys.getIntensity() );
        }


    public final void setIntensity(final int spinSystemIndex,
                                   final double intensity)
        {
        final SpinSystem spinSystem = getSpinSystem( spinSystemIndex );
        final double     oldIntensity = spinSystem.getIntensity();

        // The SpinSystem setter rejects negative, NaN or infinite intensity only when the Runnable
        // runs, not on the caller.
        if ( intensity != oldIntensity )
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinSystem.setIntensity( intensity );
                        // The cast is needed because listeners is a raw Set.
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onIntensityChanged( spinSystemIndex );
                        }

                } );
        }


    public final int getSpinSystemCount()
        {
        return spinSystems.size();
        }


    /**
     * Adds an empty SpinSystem at the given <code>spinSysIndex</code>. Use <code> -1 </code> for the case where the
     * client wants to append to the list.
     *
     * @param      spinSysIndex
     */
    public final void addSpinSystem(final int spinSysIndex)
        {
        // Each new SpinSystem starts with intensity 1.0, no definitions and no couplings.
        insertSpinSystem( spinSysIndex, new SpinSystem() );
        }


    protected final void insertSpinSystem(final int spinSysIndex,
                                          final SpinSystem spinSystem)
        {
        if ( spinSystem == null )
            {
            throw new IllegalArgumentException();
            }

        final int count = getSpinSystemCount();
        // With 3 systems, -1 and 3 both insert at index 3, while 4 is rejected below.
        final int index = ( spinSysIndex == -1 ) ? count : spinSysIndex;

        if ( index < 0 || index > count )
            {
            throw new IllegalArgumentException( "bad index " + spinSysIndex );
            }

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    // index is resolved before the Runnable, so listeners receive the real
                    // position, never -1.
                    spinSystems.add( index, spinSystem );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSpinSystemInserted( index );
                    }

            } );
        }


    public final void removeSpinSystem(final int spinSysIndex)
        {
        if ( spinSystems.size() <= 1 )
            {
            throw new IllegalStateException( "Can't remove only spinsystem" );
            }

        if ( spinSysIndex < 0 || spinSysIndex >= spinSystems.size() )
            {
            throw new IllegalArgumentException( "bad index " + spinSysIndex );
            }

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    // spinSysIndex is an int, so this removes by position, not by object.
                    spinSystems.remove( spinSysIndex );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSpinSystemRemoved( spinSysIndex );
                    }

            } );
        }


    public final void addSpinDefinition(final int spinSysIndex,
                                        final int definitionIndex,
                                        final int numProtons,
                                        final double centerPpm,
                                        final double widthSw)
        {
        // The setters check their arguments before insertion, so a bad proton count, center or
        // width throws on the caller and no Runnable is created.
        SpinDefinition spinDefinition = new SpinDefinition();

        spinDefinition.setProtons( numProtons );
        spinDefinition.setCenterPpm( centerPpm );
        spinDefinition.setWidthSw( widthSw );
        insertSpinDefinition( spinSysIndex, definitionIndex, spinDefinition );
        }


    protected final void insertSpinDefinition(final int spinSysIndex,
                                              final int definitionIndex,
                                              final SpinDefinition spinDefinition)
        {
        // Nothing is checked before the Runnable; a bad spinSysIndex, a bad definitionIndex or an
        // already present definition throws inside it, from getSpinSystem or
        // SpinSystem.addSpinDefinition.
        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    SpinSystem thisSpinSys = getSpinSystem( spinSysIndex );

                    thisSpinSys.addSpinDefinition( spinDefinition, definitionIndex );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSpinDefinitionInserted( spinSysIndex, definitionIndex );
                    }

            } );
        }


    /**
     * @param      spinSysIndex
     * @param      definitionIndex
     */
    public final void removeSpinDefinition(final int spinSysIndex,
                                           final int definitionIndex)
        {
        final SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        // The definition object is resolved now, so the Runnable removes that object, not whatever
        // sits at definitionIndex when it runs. SpinSystem.removeSpinDefinition refuses while the
        // definition still has couplings, so those couplings must be removed first.
        final SpinDefinition spinDefinition = getSpinDefinition( spinSysIndex, definitionIndex );

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    spinSystem.removeSpinDefinition( spinDefinition );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSpinDefinitionRemoved( spinSysIndex, definitionIndex );
                    }

            } );
        }


    public final void addCoupling(final int spinSysIndex,
                                  final int defIndex1,
                                  final int defIndex2,
                                  final double couplingHz)
        {
        final SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        // A coupling that already exists, a definition coupled to itself (defIndex1 equal to
        // defIndex2) or a negative or NaN couplingHz is rejected by SpinSystem inside the
        // Runnable.
        final SpinDefinition spinDef1 = getSpinDefinition( spinSysIndex, defIndex1 );
        final SpinDefinition spinDef2 = getSpinDefinition( spinSysIndex, defIndex2 );

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    spinSystem.addCoupling( spinDef1, spinDef2, couplingHz );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onCouplingAdded( spinSysIndex, defIndex1, defIndex2 );
                    }

            } );
        }


    public final void removeCoupling(final int spinSysIndex,
                                     final int defIndex1,
                                     final int defIndex2)
        {
        final SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef1 = getSpinDefinition( spinSysIndex, defIndex1 );
        final SpinDefinition spinDef2 = getSpinDefinition( spinSysIndex, defIndex2 );

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    spinSystem.removeCoupling( spinDef1, spinDef2 );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onCouplingRemoved( spinSysIndex, defIndex1, defIndex2 );
                    }

            } );
        }


    public final double getCoupling(final int spinSysIndex,
                                    final int defIndex1,
                                    final int defIndex2)
        {
        // Returns 0.0 when the two definitions are not coupled.
        return ( getSpinSystem( spinSysIndex ).getCoupling( getSpinDefinition( spinSysIndex,
                                                                               defIndex1 ),
                                                            getSpinDefinition( spinSysIndex, defIndex2 ) ) );
        }


    public final void setCoupling(final int spinSysIndex,
                                  final int defIndex1,
                                  final int defIndex2,
                                  final double newCouplingHz)
        {
        final SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef1 = getSpinDefinition( spinSysIndex, defIndex1 );
        final SpinDefinition spinDef2 = getSpinDefinition( spinSysIndex, defIndex2 );
        // Uncoupled pairs read as 0.0, so setting 0.0 on an uncoupled pair is a no-op. Any other
        // value creates a new coupling, and listeners then get onCouplingChanged rather than
        // onCouplingAdded.
        double               oldCouplingHz = spinSystem.getCoupling( spinDef1, spinDef2 );

        if ( newCouplingHz != oldCouplingHz )
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinSystem.setCoupling( spinDef1, spinDef2, newCouplingHz );
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onCouplingChanged( spinSysIndex, defIndex1, defIndex2 );
                        }

                } );
        }


    public final int[] getCoupledSpinIndices(final int spinSysIndex,
                                             final int defIndex)
        {
        int[] couplings;

        // A sorted array of the definition indices coupled to defIndex; it is empty, not null,
        // when there are none.
        couplings = getSpinSystem( spinSysIndex ).getCoupledSpinIndices( getSpinDefinition( spinSysIndex, defIndex ) );
        assert couplings != null;

        return ( couplings );
        }


    /**
     * Counts the couplings across all spin systems. Each coupling is seen from both of its spin definitions, so the
     * summed count is halved.
     */
    public final int getTotalCouplings()
        {
        int total = 0;
        int numSpinSys = getSpinSystemCount();

        for (int i = 0; i < numSpinSys; i++)
            {
            SpinSystem thisSpinSys = getSpinSystem( i );
            int numDefs = thisSpinSys.getSpinDefinitionCount();

            for (int j = 0; j < numDefs; j++)
                {
                SpinDefinition thisDef = thisSpinSys.getSpinDefinition( j );
                int[] couplings = thisSpinSys.getCoupledSpinIndices( thisDef );

                total += couplings.length;
                }
            }
        // Each coupling adds one to the count of both of its definitions; couplings A-B and B-C
        // give counts 1, 2 and 1, a total of 4, halved to 2.
        return ( total / 2 );
        }


    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system.
     * @param      defIndex       An integer representing an index to a particular spin definition.
     */
    public final int getProtons(final int spinSysIndex,
                                final int defIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getProtons() );
        }


    public final void setProtons(final int spinSysIndex,
                                 final int defIndex,
                                 final int newVal)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );
        int                  oldVal = spinDef.getProtons();

        // The range of 1 to 10 is enforced by SpinDefinition.setProtons inside the Runnable, not
        // here.
        if ( oldVal != newVal )
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinDef.setProtons( newVal );
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onProtonsChanged( spinSysIndex, defIndex );
                        }

                } );
        }


    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system. This value is permitted
     *                            to be <code> -1 </code>, signifying that the caller wants the total of the appropriate
     *                            value across all of the spin systems.
     */
    public final int getSpinCount(final int spinSysIndex)
        {
        int count;

        // Only -1 sums over all systems; any other negative value is rejected by getSpinSystem.
        // Systems with 5 and 3 protons give 8 for -1.
        if ( spinSysIndex == -1 )
            {
            count = 0;
            for (Iterator it = spinSystems.iterator(); it.hasNext();)
                {
                SpinSystem spinSystem = (SpinSystem) it.next();

                count += spinSystem.getTotalProtons();
                }
            }
        else
            {
            SpinSystem spinSystem = getSpinSystem( spinSysIndex );

            count = spinSystem.getTotalProtons();
            }

        return ( count );
        }


    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system.
     */
    public final int getSpinDefinitionCount(final int spinSysIndex)
        {
        return getSpinSystem( spinSysIndex ).getSpinDefinitionCount();
        }


    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system.
     * @param      defIndex       An integer representing an index to a particular spin definition.
     */
    public final double getCenterPpm(final int spinSysIndex,
                                     final int defIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getCenterPpm() );
        }


    public final void setCenterPpm(final int spinSysIndex,
                                   final int defIndex,
                                   final double newVal)
        {
        SpinSystem           spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );
        double               oldVal = spinDef.getCenterPpm();

        // A NaN value never equals the old value, so it always reaches the setter, which throws
        // inside the Runnable.
        if (oldVal != newVal)
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinDef.setCenterPpm( newVal );
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onCenterChanged( spinSysIndex, defIndex );
                        }

                } );
        }


    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system.
     * @param      defIndex       An integer representing an index to a particular spin definition.
     */
    public final double getWidthSw(final int spinSysIndex,
                                   final int defIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getWidthSw() );
        }


    public final void setWidthSw(final int spinSysIndex,
                                 final int defIndex,
                                 final double newVal)
        {
        SpinSystem           spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );
        double               oldVal = spinDef.getWidthSw();

        // The range of 0.01 to 1000.0 is checked by SpinDefinition.setWidthSw only when the
        // Runnable runs.
        if (oldVal != newVal)
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinDef.setWidthSw( newVal );
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onWidthChanged( spinSysIndex, defIndex );
                        }

                } );
        }


    /**
     * Sums the split counts of every spin definition in every spin system.
     */
    public final int getTotalSplitCount()
        {
        // For example, definitions with 2 and 3 splits give 5.
        int total = 0;

        int numSpinSys = getSpinSystemCount();

        for (int i = 0; i < numSpinSys; i++)
            {
            // These are the public per-index getters, so each call checks its indices again.
            int numDefs = getSpinDefinitionCount( i );

            for (int j = 0; j < numDefs; j++)
                {
                int numSplits = getSplitCount( i, j );

                total += numSplits;
                }
            }
        return (total);
        }



    /**
     * @param      spinSysIndex   An integer representing an index to a particular spin system.
     * @param      defIndex       An integer representing an index to a particular spin definition.
     */
    public final int getSplitCount(final int spinSysIndex,
                                   final int defIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getSplitCount() );
        }


    public final void addSplit(final int spinSysIndex,
                               final int defIndex,
                               final int splitIndex,
                               final int factor,
                               final double jValueHz)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        // Unlike the value setters there is no equality check, so every call creates a Runnable
        // and an event.
        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    // if splitIndex==-1 then the split is meant to be appended to the existing list so we compute it.
                    int sz = spinDef.getSplitCount();
                    // Resolved inside the Runnable from the count when it runs, so listeners get
                    // the real position rather than -1; any other out-of-range value throws from
                    // SpinDefinition.addSplit.
                    int newSplitIndex = ( splitIndex == -1 ) ? sz : splitIndex;

                    spinDef.addSplit( newSplitIndex, factor, jValueHz );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSplitAdded( spinSysIndex, defIndex, newSplitIndex );
                    }

            } );
        }


    public final void removeSplit(final int spinSysIndex,
                                  final int defIndex,
                                  final int splitIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        GraphicsThreads.runOnGraphicsThread( new Runnable()
            {

                @Override
                public void run()
                    {
                    // An out-of-range splitIndex throws from the list inside the Runnable, and no
                    // event is sent.
                    spinDef.removeSplit( splitIndex );
                    for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                        listener.onSplitRemoved( spinSysIndex, defIndex, splitIndex );
                    }

            } );
        }


    public final int getSplitFactor(final int spinSysIndex,
                                    final int defIndex,
                                    final int splitIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getSplitFactor( splitIndex ) );
        }


    public final double getSplitJValueHz(final int spinSysIndex,
                                         final int defIndex,
                                         final int splitIndex)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );

        return ( spinDef.getSplitJValueHz( splitIndex ) );
        }


    public final void setSplitJValueHz(final int spinSysIndex,
                                       final int defIndex,
                                       final int splitIndex,
                                       final double newJValueHz)
        {
        SpinSystem     spinSystem = getSpinSystem( spinSysIndex );
        final SpinDefinition spinDef = spinSystem.getSpinDefinition( defIndex );
        // Reading the old value also checks splitIndex on the caller, since an out-of-range index
        // throws from the list here.
        double               oldVal = spinDef.getSplitJValueHz( splitIndex );

        if (oldVal != newJValueHz)
            GraphicsThreads.runOnGraphicsThread( new Runnable()
                {

                    @Override
                    public void run()
                        {
                        spinDef.setSplitJValueHz( splitIndex, newJValueHz );
                        for (SpinModelListener listener : (Set<SpinModelListener>) listeners)
                            listener.onSplitJValueChanged( spinSysIndex, defIndex, splitIndex );
                        }

                } );
        }


    protected final SpinSystem getSpinSystem(final int spinSysIndex)
        {
        // -1 is rejected here too; only insertSpinSystem and getSpinCount treat it as special.
        if (spinSysIndex < 0 || spinSystems.size() <= spinSysIndex)
            throw new IllegalArgumentException( spinSysIndex + " is a bad index" );

        return ( (SpinSystem) spinSystems.get( spinSysIndex ) );
        }


    protected final SpinDefinition getSpinDefinition(final int spinSysIndex,
                                                     final int defIndex)
        {
        SpinSystem spinSystem = getSpinSystem( spinSysIndex );

        return ( spinSystem.getSpinDefinition( defIndex ) );
        }



    /* -- MEMENTOS -- */

    public final Object saveSpinDefinition(final int spinSysIndex,
                                           final int definitionIndex)
        {
        SpinDefinition spinDef = getSpinDefinition( spinSysIndex, definitionIndex );

        // The memento is a separate copy, so later edits to the model's definition do not change
        // it.
        return new SpinDefinition( spinDef );
        }


    public final void restoreSpinDefinition(final int spinSysIndex,
                                            final int definitionIndex,
                                            final Object memento)
        {
        if ( memento instanceof SpinDefinition )
            {
            // A definition memento carries no couplings, since those are held by the SpinSystem.
            // It is copied again so that the same memento can be restored more than once without
            // two places sharing one definition.
            SpinDefinition spinDef = new SpinDefinition( (SpinDefinition) memento );

            insertSpinDefinition( spinSysIndex, definitionIndex, spinDef );
            }
        else
            throw new IllegalArgumentException( "invalid memento" );
        }


    public final Object saveSpinSystem(final int spinSysIndex)
        {
        SpinSystem spinSystem = getSpinSystem( spinSysIndex );

        // The copy holds copies of the definitions and the couplings between them, with the
        // couplings rebuilt by index to point at the copied definitions.
        return new SpinSystem( spinSystem );
        }


    public final void restoreSpinSystem(final int spinSysIndex,
                                        final Object memento)
        {
        if ( memento instanceof SpinSystem )
            {
            // Copying again lets one memento be restored repeatedly; insertSpinSystem accepts -1
            // to append.
            SpinSystem spinSystem = new SpinSystem( (SpinSystem) memento );

            insertSpinSystem( spinSysIndex, spinSystem );
            }
        else
            throw new IllegalArgumentException( "invalid memento" );
        }


    }
