package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.desktop.IconLoader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * Defines a CompoundSet which has a list of members.
 * A list CompoundSet is immutable.
 */
public final class ListCompoundSet extends CompoundSet {

    private static final ImageIcon listIcon16 = IconLoader.loadIcon( "/graphics/icons/common/cstable/16x16/list.compoundset.png" );
    private static final ImageIcon listIcon24 = IconLoader.loadIcon( "/graphics/icons/common/cstable/24x24/list.compoundset.png" );

    /**
     * Defines the members of the list, indexed by compound uuid. Copies of the original keys are stored with a
     * normalized time.
     */
    private final ImmutableMap membersByUuid;

    /**
     * Constructs a new list CompoundSet with the given attributes and the given optional members.
     * 
     * @param uuid    not-null uuid for this compound set
     * @param name    not-null name for this compound set
     * @param members optional set of compound keys for this compound set; may be null
     */
    public ListCompoundSet( UUID uuid, String name, Set members ) {
        // List sets are always user-created.
        super( uuid, name, true );

        Map map = new HashMap();

        if ( members != null ) {
            for ( Iterator keyIter = members.iterator(); keyIter.hasNext(); ) {
                CompoundKey key = (CompoundKey) keyIter.next();

                // Every stored key has its time normalised to 1337, so the same compound recorded
                // at different times maps to one equal entry.
                if ( key.getTime() != 1337L ) {
                    key = new CompoundKey( key.getId(), 1337L, key.isPeak(), key.getName() );
                }
                // Keyed by compound id: among input keys sharing an id, the last one iterated
                // wins.
                map.put( key.getId(), key );
            }
        }
        this.membersByUuid = ImmutableMap.copyOf( map );
    }

    public ListCompoundSet( ListCompoundSet sourceSet, String name ) {
        // The new set keeps the source UUID, so it refers to the same set under another name.
        this( sourceSet.getUuid(), name, Sets.newHashSet( sourceSet.membersByUuid.values() ) );
    }

    @Override
    public ImageIcon getIcon( boolean large ) {
        return large ? listIcon24 : listIcon16;
    }

    @Override
    public Set getMembers() {
        // Returns a fresh mutable copy; changes to it never affect this set.
        return Sets.newHashSet( membersByUuid.values() );
    }

    @Override
    public boolean containsMember( CompoundKey key ) {
        if ( key != null ) {
            UUID uuid = key.getId();
            // Only the id is checked; the key's time and name are ignored.
            return membersByUuid.containsKey( uuid );
        }
        return false;
    }

    @Override
    public boolean equals( Object obj ) {
        boolean result = false;

        if ( this == obj ) {
            result = true;
        }
        else if ( obj instanceof ListCompoundSet ) {
            ListCompoundSet other = (ListCompoundSet) obj;

            result = super.equals( other )
                    && this.membersByUuid.size() == other.membersByUuid.size()
                    && this.membersByUuid.equals( other.membersByUuid );
        }
        return result;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + membersByUuid.hashCode();
    }


    /**
     * Defines a tree set which orders CompoundKeys by uuid.
     */
    public static class MemberTreeSet extends TreeSet {

        /**
         * A null key sorts as the all-zero UUID, so nulls do not fail the comparison.
         */
        private static final UUID ZERO_UUID = new UUID( 0, 0 );

        private static class MemberUuidComparator implements Comparator {
            public int compareMembers( CompoundKey o1, CompoundKey o2 ) {
                UUID id1 = (o1 == null) ? ZERO_UUID : o1.getId();
                UUID id2 = (o2 == null) ? ZERO_UUID : o2.getId();
                return id1.compareTo( id2 );
            }

            public int compare( Object o1, Object o2 ) {
                return compareMembers( (CompoundKey) o1, (CompoundKey) o2 );
            }
        }

        public MemberTreeSet( Collection members ) {
            // Keys sharing an id compare equal, so addAll keeps only the first key per id.
            super( new MemberUuidComparator() );
            addAll( members );
        }

    }

}
