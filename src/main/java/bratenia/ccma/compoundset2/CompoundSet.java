package bratenia.ccma.compoundset2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * Base class for all compound sets.
 */
public abstract class CompoundSet {

    private static final ImageIcon icon16 = IconLoader.loadIcon( "/graphics/icons/common/cstable/16x16/special.compoundset.png" );
    private static final ImageIcon icon24 = IconLoader.loadIcon( "/graphics/icons/common/cstable/24x24/special.compoundset.png" );

    /** Blank icons with the size of the special icons */
    private static final ImageIcon placeholderIcon16 = new ImageIcon( new BufferedImage( icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_INT_ARGB ) );
    private static final ImageIcon placeholderIcon24 = new ImageIcon( new BufferedImage( icon24.getIconWidth(), icon24.getIconHeight(), BufferedImage.TYPE_INT_ARGB ) );

    /**
     * The shared "all compounds" set: not user-created, no frequency filter and no rules, so
     * containsMember accepts every key present in the index. Its UUID is fixed so it can be
     * recognised wherever it is referenced.
     */
    public static final CompoundSet ALL = new SmartCompoundSet( UUID.fromString( "85844300-6851-4c00-8e6c-f0e81f047a91" ), CommonMessages.compoundSetAllSetName$, false, Double.NEGATIVE_INFINITY, false, (SearchCriterion[]) null );

    private final String name;
    private final UUID uuid;
    private final boolean userCreated;

    protected CompoundSet( UUID uuid, String name, boolean userCreated ) {
        if ( (name == null) || (uuid == null) ) {
            throw new IllegalArgumentException( "received null params!" );
        }

        // Names are capped at 1000 characters and interned, so equal names share one instance;
        // equals still compares them by value.
        this.name = Strings.truncate( name, 1000 ).intern();
        this.uuid = uuid;
        this.userCreated = userCreated;
    }

    private static CompoundIndex cachedMemberSetFactory = null;
    private static CompoundSetLibrary cachedCompoundSetRegistry = null;
    private static Set cachedCompoundSets = null;

    /*package*/
    static CompoundIndex getMemberSetFactory() {
        // While the cached field stays null, every call goes to the live library index rather than
        // a captured instance.
        return (cachedMemberSetFactory == null) ? CompoundLibrary.getIndex() : cachedMemberSetFactory;
    }

    /*package*/
    static CompoundSetLibrary getCompoundSetRegistry() {
        return (cachedCompoundSetRegistry == null) ? CompoundLibrary.getCompoundSets() : cachedCompoundSetRegistry;
    }

    public static MetaCompound fromKey( long key ) {
        MetaCompound found = null;
        MetaCompound result;

        // With a cached collection present, the lookup is only a linear scan of it, and a miss
        // yields MetaCompound.UNKNOWN instead of consulting the registry.
        if ( cachedCompoundSets != null ) {
            for ( Iterator mcIter = cachedCompoundSets.iterator(); mcIter.hasNext(); ) {
                MetaCompound member = (MetaCompound) mcIter.next();

                if ( member.getCcid() == key ) {
                    found = member;
                    break;
                }
            }
            result = (found == null) ? MetaCompound.UNKNOWN : found;
        }
        else {
            result = MetaCompoundRegistry.get( key );
        }
        // Both branches are expected to return non-null, UNKNOWN standing in for a miss in the
        // cached path.
        assert result != null;
        return result;
    }

    public final String getName() {
        return name;
    }

    public final UUID getUuid() {
        return uuid;
    }

    public final boolean isUserCreated() {
        return userCreated;
    }

    public ImageIcon getIcon( boolean large ) {
        if ( large ) {
            // A user-created set gets a blank image of the same size, so rows stay aligned without
            // showing the special badge.
            return !userCreated ? icon24 : placeholderIcon24;
        }
        return !userCreated ? icon16 : placeholderIcon16;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Gets the compound keys stored in this compound set.
     *
     * @return not-null
     */
    public Set getMembers() {
        // The base class has no stored members; subclasses that keep a list override this.
        return Collections.emptySet();
    }

    /**
     * Adds members of another compound set.
     * Must be called on the graphics thread.
     *
     * @param members not-null set of compound keys to add members to
     * @param other   compound set whose compounds are added if not already present
     */
    public static void addMissingMembers( Set members, CompoundSet other ) {
        // Throws when called off the graphics thread, because the member sets handled here are
        // shared with the UI.
        GraphicsThreads.checkGraphicsThread( true );

        // Keys are matched by id alone, so a key whose id is already present is skipped even if
        // its time or name differs.
        Set existingKeys = new HashSet();
        for ( Iterator ck1Iter = members.iterator(); ck1Iter.hasNext(); ) {
            CompoundKey member = (CompoundKey) ck1Iter.next();

            existingKeys.add( member.getId() );
        }
        for ( Iterator ckIter = other.getMembers().iterator(); ckIter.hasNext(); ) {
            CompoundKey key = (CompoundKey) ckIter.next();

            if ( !existingKeys.contains( key.getId() ) ) {
                members.add( key );
            }
        }
    }

    public abstract boolean containsMember( CompoundKey key );

    /**
     * The criterion that filters this set's members by magnet frequency, or null when it has none.
     */
    public SearchCriterion getFilter() {
        return null;
    }

    @Override
    public boolean equals( Object o ) {
        boolean result = false;

        if ( this == o ) {
            result = true;
        }
        else if ( o instanceof CompoundSet ) {
            CompoundSet other = (CompoundSet) o;

            // All three fields take part, so two sets sharing a UUID but differing in name or
            // user-created flag are not equal; hashCode uses the same fields.
            result = (this.name.equals( other.name ))
                    && (this.uuid.equals( other.uuid ))
                    && (this.userCreated == other.userCreated);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The user-created flag shifts the hash by plus or minus 1337, keeping it consistent with
        // equals.
        return uuid.hashCode() + name.hashCode() + ((userCreated) ? 1337 : -1337);
    }

    @Override
    public String toString() {
        return "[CompoundSet:" + getName() + "]";
    }

}
