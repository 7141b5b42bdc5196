/*
 * Defines a compound set whose members are the index entries that pass an optional
 * magnet-frequency filter and then a list of search rules joined by AND or OR. containsMember
 * looks a key up in the shared index, fetches its compoundlet and meta compound, and tests the
 * filter before the rules. Rules using the in or not-in compound set operators make this set
 * depend on other sets. getDescription walks those dependencies on the graphics thread and reports
 * a missing set or a cycle as the description, or null when there is none.
 */
package bratenia.ccma.compoundset2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.search.criteria.CriterionFactory;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.search.criteria.SearchField;
import bratenia.ccma.search.criteria.SearchOperation;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * A CompoundSet whose membership is defined by search rules.
 */
public final class SmartCompoundSet extends CompoundSet {

    public static final ImageIcon smartIcon16 = IconLoader.loadIcon( "/graphics/icons/common/cstable/16x16/smart.compoundset.png" );
    public static final ImageIcon smartIcon24 = IconLoader.loadIcon( "/graphics/icons/common/cstable/24x24/smart.compoundset.png" );

    /**
     * Null when the set was built with a frequency of negative infinity, meaning no frequency
     * filtering.
     */
    private final SearchCriterion magnetFrequencyFilter;

    private final boolean matchAll; // true : And, false : OR
    /**
     * Holds no null entries; the package constructor rejects them.
     */
    private final List rules = Lists.newArrayList(); // SearchCriterion


    public SmartCompoundSet( UUID uuid, String name, double frequency, boolean matchAll, SearchCriterion... rules ) {
        // The public constructor always makes a user-created set; only package code can build a
        // built-in one, as ALL does.
        this( uuid, name, true, frequency, matchAll, rules );
    }

    /**
     * Copy constructor
     */
    public SmartCompoundSet( SmartCompoundSet src, String name ) {
        // Keeps the source's UUID and user-created flag and shares its filter and rule objects, so
        // only the name differs.
        super( src.getUuid(), name, src.isUserCreated() );
        this.magnetFrequencyFilter = src.magnetFrequencyFilter;
        this.matchAll = src.matchAll;
        rules.addAll( src.rules );
    }

    SmartCompoundSet( UUID uuid, String name, boolean userCreated, double frequency, boolean matchAll, SearchCriterion... rules ) {
        super( uuid, name, userCreated );

        // ALL passes a null array, which yields a set with no rules.
        if ( rules == null ) {
            rules = new SearchCriterion[0];
        }
        // Negative infinity marks no filter; any other value, such as 400.0, becomes an IS
        // criterion on that exact frequency, which getMagnetFrequency turns back into 400.0.
        if ( frequency != Double.NEGATIVE_INFINITY ) {
            this.magnetFrequencyFilter = CriterionFactory.create( SearchField.MAGNET_FREQ, SearchOperation.IS, new TypedValue( Double.valueOf( frequency ), SearchOperation.ValueType.DOUBLE ) );
        }
        else {
            this.magnetFrequencyFilter = null;
        }
        this.matchAll = matchAll;
        this.rules.addAll( Arrays.asList( rules ) );

        // The rules are copied before this check, so an argument such as (r1, null) still fails
        // here.
        if ( this.rules.contains( null ) ) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String getDescription() {
        final Set members = Sets.newHashSet();

        // findError insists on the graphics thread, so other threads hand it over through a
        // GraphicsResultTask and return its result.
        if ( GraphicsThreads.isGraphicsThread() ) {
            return findError( members );
        }
        else {
            return (String) new GraphicsResultTask() {
                public String computeError() {
                    return findError( members );
                }

                @Override
                public Object compute() {
                    return computeError();
                }
            }.computeOnGraphicsThread();
        }
    }

    @Override
    public ImageIcon getIcon( boolean large ) {
        if ( large ) {
            // Built-in smart sets, such as ALL, take the base icon; user-created ones take the
            // smart icon.
            return !isUserCreated() ? super.getIcon( large ) : smartIcon24;
        }
        return !isUserCreated() ? super.getIcon( large ) : smartIcon16;
    }

    @Override
    public boolean containsMember( CompoundKey key ) {
        if ( key == null ) {
            throw new IllegalArgumentException( "received null key" );
        }

        boolean matches = false;
        // Keys missing from the index are never members, whatever the rules say.
        if ( getMemberSetFactory().containsKey( key ) ) { // if key is in the index
            final Compoundlet compoundlet = getMemberSetFactory().getCompound( key );
            // The compoundlet's revision is looked up as a meta compound, falling back to
            // MetaCompound.UNKNOWN when the cached list lacks it.
            final MetaCompound assoc = fromKey( compoundlet.getRevision() );
            assert compoundlet != null;

            // Check for frequency filter.
            if ( magnetFrequencyFilter != null ) {
                // A key that fails the frequency filter skips the rules and is rejected.
                matches = magnetFrequencyFilter.matches( assoc, compoundlet );
            }
            else {
                matches = true;
            }
            if ( matches ) {
                for ( Iterator iter = rules.iterator(); iter.hasNext(); ) {
                    SearchCriterion criterion = (SearchCriterion) iter.next();

                    // AND mode returns false at the first failing rule; if none fails, the loop
                    // ends and the filter result, true, is returned.
                    if ( matchAll ) {
                        if ( !criterion.matches( assoc, compoundlet ) ) {
                            return false;
                        }
                    }
                    else {
                        // OR mode returns true at the first matching rule; if none matches, this
                        // leaves false. With no rules at all, either mode returns just the filter
                        // result.
                        matches = false;
                        if ( criterion.matches( assoc, compoundlet ) ) {
                            return true;
                        }
                    }
                }
            }
        }
        return matches;
    }

    @Override
    public SearchCriterion getFilter() {
        return magnetFrequencyFilter;
    }

    public double getMagnetFrequency() {
        // Reverses the constructor's encoding, giving negative infinity when there is no filter so
        // that equals and hashCode can compare a plain double.
        return (magnetFrequencyFilter == null) ? Double.NEGATIVE_INFINITY : ((Number) magnetFrequencyFilter.getArg().getValue()).doubleValue();
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public List getRules() {
        return Collections.unmodifiableList( rules );
    }

    @Override
    public boolean equals( Object obj ) {
        boolean result;

        if ( this == obj ) {
            result = true;
        }
        else if ( obj instanceof SmartCompoundSet ) {
            SmartCompoundSet other = (SmartCompoundSet) obj;

            // Adds the match mode, frequency and ordered rule list to the base name, UUID and
            // flag, so identical rules in a different order make unequal sets.
            result = super.equals( other )
                    && ((this.matchAll == other.matchAll) && (this.getMagnetFrequency() == other.getMagnetFrequency()))
                    && this.rules.equals( other.rules );
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal sets hash alike.
        return super.hashCode()
                + (Boolean.valueOf( matchAll )).hashCode()
                + (new Double( getMagnetFrequency() )).hashCode()
                + rules.hashCode();
    }

    /*
     * Find issues with the dependency graph that would render this smart set invalid with respect to others in registry.
     * The passed set specifies compound set UUIDs which have already been visited in this direction of a potential cycle in the graph.
     */
    private String findError( Set visited ) {
        GraphicsThreads.checkGraphicsThread( true );

        String error = null;

        // visited holds the UUIDs on the current path of the walk; meeting this set again on that
        // path means it depends on itself.
        if ( !visited.contains( getUuid() ) ) {
            Set sets = Sets.newHashSet(); // Find sets

            // check if this set depends on one or more other sets
            for ( Iterator iter = rules.iterator(); iter.hasNext(); ) {
                SearchCriterion criterion = (SearchCriterion) iter.next();
                SearchOperation operator = criterion.getOperator();

                // Only set-membership rules create dependencies; their argument value is the
                // referenced set's UUID.
                if ( (operator == SearchOperation.IN_COMPOUND_SET) || (operator == SearchOperation.NOT_IN_COMPOUND_SET) ) {
                    CompoundSetLibrary registry = getCompoundSetRegistry();
                    UUID otherUuid = (UUID) criterion.getArg().getValue();

                    // A reference to a set absent from the registry ends the scan with the
                    // missing-set message.
                    if ( !registry.containsSet( otherUuid ) ) {
                        error = CommonMessages.smartCSMissingErrorMsg$;
                        break;
                    }
                    else {
                        sets.add( registry.getSet( otherUuid ) );
                    }
                }
            }

            if ( !sets.isEmpty() ) {  // This set depends on other sets
                for ( Iterator iter = sets.iterator(); iter.hasNext(); ) {
                    CompoundSet set = (CompoundSet) iter.next();

                    if ( error == null ) {
                        if ( set instanceof SmartCompoundSet ) {
                            SmartCompoundSet depend = (SmartCompoundSet) set;
                            // The UUID is on the path only while its dependency is checked and is
                            // removed afterwards. So in a diamond where A uses B and C and both
                            // use D, D is reached twice without being reported as a cycle. List
                            // sets are not followed because they depend on nothing.
                            visited.add( getUuid() );
                            error = depend.findError( visited );
                            visited.remove( getUuid() );
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        }
        else {
            // This smart set depends on itself
            error = CommonMessages.smartCSCyclicErrorMsg$;
        }
        // Null means no missing set and no cycle along any dependency path.
        return error;
    }


}
