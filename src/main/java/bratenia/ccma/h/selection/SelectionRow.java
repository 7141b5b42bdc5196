/*
 * A compound set for one selection group, whose members come from a metaprofile's active set when
 * the row is built. The constructor picks a filter per group: starred, pinned and colored test the
 * compound's annotations, FIT tests for color, values or membership in the profile, and ALL keeps
 * every active compound. A null profile gives an empty row. Large icons are chosen per group, and
 * equality takes in the members and the kind. The nested enum fixes each group's uuid and label,
 * which become the row's set id and name.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

final class SelectionRow extends CompoundSet
{
    private final Set                 members;
    private final SelectionGroup      kind;

    /**/

    SelectionRow(final MetaProfile pProfile, SelectionGroup pKind)
    {
        // The group's uuid and label become the set's id and name.
        super(pKind.getUuid(), pKind.getLabel(), false);

        kind = pKind;

        // With no profile the row is empty, so size is 0 and the renderer shows no count.
        if (pProfile == null)
            members = Collections.emptySet();
        else
        {
            Predicate<CompoundKey> isQualified;

            switch (pKind)
            {
                case STARRED  : isQualified = new Predicate<CompoundKey>() {
                                            public boolean apply(CompoundKey pKey)
                                            {
                                                return pProfile.getAnnotations(pKey).isStarred();
                                            }
                                        };
                                break;

                case PINNED   : isQualified = new Predicate<CompoundKey>() {
                                            public boolean apply(CompoundKey pKey)
                                            {
                                                return pProfile.getAnnotations(pKey).isPinned();
                                            }
                                        };
                                break;

                case COLORED  : isQualified = new Predicate<CompoundKey>() {
                                            public boolean apply(CompoundKey pKey)
                                            {
                                                return pProfile.getAnnotations(pKey).hasColor();
                                            }
                                        };
                                break;

                case FIT      : isQualified = new Predicate<CompoundKey>() {
                                            public boolean apply(CompoundKey pKey)
                                            {
                                                // A key qualifies when any one of the three tests
                                                // holds. For example, a compound with values but no
                                                // color is still in FIT.
                                                return pProfile.hasColorFor(pKey) || pProfile.hasValuesFor(pKey) || pProfile.containsMember(pKey);
                                            }
                                        };
                                break;

                // ALL and any unlisted group keep every compound that getActiveSet() returns.
                case ALL      : isQualified = null;
                                break;

                default       : isQualified = null;
                                break;
            }

            // The unfiltered case is a read-only view of the getActiveSet() result, not a copy. The
            // filtered case is an immutable copy, so its members never change after construction.
            if (isQualified == null)
                members = Collections.unmodifiableSet(pProfile.getActiveSet());
            else
                members = ImmutableSet.copyOf(Sets.filter(pProfile.getActiveSet(), isQualified));
        }
    }

    /**/

    // ================= custom methods =================

    int size()
    {
        // This is the number the renderer appends to the row's text.
        return members.size();
    }

    /**/

    SelectionGroup getKind()
    {
        return kind;
    }

    /**/

    /** Rows sort by their group, in the order the groups are declared. */
    SelectionGroup getSortKey()
    {
        return kind;
    }

    // =========== CompoundSet overrides ===========

    @Override
    public Set getMembers()
    {
        return members;
    }

    /**/

    @Override
    public boolean containsMember(CompoundKey pKey)
    {
        // Membership is tested against the members chosen at construction.
        return members.contains(pKey);
    }

    /**/

    @Override
    public ImageIcon getIcon(boolean pLarge)
    {
        ImageIcon icon;

        // Small icons always come from the superclass. Large ones are loaded per group, except
        // ALL, which keeps the superclass's large icon.
        if (pLarge)
        {
            switch (kind)
            {
                case ALL      : icon = super.getIcon(pLarge); break;

                case FIT      : icon = IconLoader.load("/graphics/icons/profiler/cstable/24x24/fit.set.png"); break;
                case STARRED  : icon = IconLoader.load("/graphics/icons/profiler/cstable/24x24/starred.set.png"); break;
                case PINNED   : icon = IconLoader.load("/graphics/icons/profiler/cstable/24x24/pinned.set.png"); break;
                case COLORED  : icon = IconLoader.load("/graphics/icons/profiler/cstable/24x24/colored.set.png"); break;

                default       : icon = null; break;
            }

            // With assertions enabled, a group that has no large icon fails here.
            assert (icon != null);
        }
        else
            icon = super.getIcon(pLarge);

        return icon;
    }

    /**/

    // ============ java.lang.Object methods ============

    @Override
    public boolean equals(Object pThat)
    {
        boolean equal = false;

        if (pThat instanceof SelectionRow)
        {
            SelectionRow that = (SelectionRow)pThat;

            // Rows are equal only when the superclass agrees, the members match and the kind is
            // the same. Two rows for the same group built from profiles with different qualifying
            // compounds are therefore unequal.
            equal = super.equals(pThat) &&
            members.equals(that.members) &&
            kind == that.kind;
        }

        return equal;
    }

    /**/

    @Override
    public int hashCode()
    {
        // Combines the same three parts that equals compares.
        return super.hashCode() + members.hashCode() * 3 + kind.hashCode() * 7;
    }

    /**/

    // ========== SelectionGroup =============

    enum SelectionGroup
    {
        /**
         * The uuid of each constant is the id of its row, and the tracker uses it to find that row
         * in the table model and to signal changes.
         */
        ALL     (UUID.fromString("26e7d65f-5fe0-5751-ab40-7dc32c123456"), ProfilerMessages.cstableMPCompoundAllSetName$),
        FIT     (UUID.fromString("a503f538-535e-4d25-a178-2b30d69d4328"), ProfilerMessages.cstableMPCompoundSetFitName$),
        STARRED (UUID.fromString("6349df4a-3ac0-4132-b9ba-be710a5c59ab"), ProfilerMessages.cstableMPCompoundSetStarredName$),
        PINNED  (UUID.fromString("5df16add-9903-437e-a877-f1a93e5a86ec"), ProfilerMessages.cstableMPCompoundSetPinnedName$),
        COLORED (UUID.fromString("abe4148f-29c4-478a-85a7-16597bdbdb91"), ProfilerMessages.cstableMPCompoundSetColoredName$);

        private final UUID         uuid;
        private final String       label;

        /**/

        private SelectionGroup(UUID pUuid, String pLabel)
        {
            // A blank label or a null uuid makes the constructor throw, which fails initialization
            // of the whole enum.
            boolean success = !Strings.isBlank(pLabel);
            Preconditions.checkArgument(success);
            Preconditions.checkNotNull(pUuid);

            uuid  = pUuid;
            label = pLabel;
        }

                public UUID getUuid()  { return uuid; }
                public String getLabel() { return label; }
    }

    /**/
}
