package bratenia.ccma.pack;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.ReferenceUuids;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

/**
 * An immutable wrapper that carries the name, contents description, mappings, and optional identity seal (an UUID)
 * for a pack file.
 * <p>
 * The mappings, when present, represent the bidirectional relationship between the Compounds that have been archived
 * and their entry names within the pack's zip archive.
 */
public final class PackDetails {
    private final String name;
    private final Set<String> entries;
    private final BiMap<CompoundKey, String> mappings;
    private final UUID seal;

    PackDetails(String packName) {
        // A null name becomes an empty string, so getName never returns null.
        name = packName == null ? "" : packName;
        entries = ImmutableSet.of();
        mappings = ImmutableBiMap.of();
        seal = null;
    }

    public PackDetails(String packName, Set<String> packEntries) {
        if (packEntries == null) {
            packEntries = ImmutableSet.of();
        }
        name = packName == null ? "" : packName;
        // The caller's set is copied, so later changes to it do not reach this object.
        entries = ImmutableSet.copyOf(packEntries);
        mappings = ImmutableBiMap.of();
        seal = null;
    }

    public PackDetails(String packName, boolean sealIsDesired, BiMap<CompoundKey, String> idsToNames) {
        // No seal is made for an empty mapping even when one is wanted. The seal is a digest of
        // the compound keys only, so the entry names do not affect it. Here idsToNames must not be
        // null, unlike in the constructor it delegates to.
        this(packName, (sealIsDesired && !idsToNames.isEmpty()) ? ReferenceUuids.digestUuid(idsToNames.keySet()) : null,
            idsToNames);
    }

    public PackDetails(String packName, UUID sealId, BiMap<CompoundKey, String> idsToNames) {
        if (idsToNames == null) {
            idsToNames = ImmutableBiMap.of();
        }
        name = packName == null ? "" : packName;
        mappings = ImmutableBiMap.copyOf(idsToNames);
        // Entries are the mapped entry names, so getEntryCount equals the mapping size for mapped
        // packs.
        entries = mappings.values();
        seal = sealId;
    }

    public String getName() {
        return name;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BiMap<CompoundKey, String> getMappings() {
        return mappings;
    }

    public UUID getSeal() {
        return seal;
    }

    @Override
    public String toString() {
        return "[PackDetails for '" + getName() + "'" + (getSeal() == null ? "" : " (sealed)") + ", with " +
            getEntryCount() + " entries" + (mappings.isEmpty() ? "" : " mapped") + "]";
    }
}
