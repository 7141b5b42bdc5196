/*
 * Immutable, validated description of one available update: its ID, license number, release dates,
 * notes and per-architecture download URIs. Which factory is called decides whether the update is
 * major. The private constructor checks and normalizes all input before any field is set.
 * downloadUri then picks the URI for the current build architecture, falling back to the required
 * "default" entry.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.BuildInfo;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

public final class UpdateInfo {

    /**
     * Builds a minor update. The map may hold architecture-specific entries but must contain a
     * "default" key after normalization.
     */
    public static UpdateInfo of(final UUID id,
                                final int license,
                                final Set<Long> releaseDates,
                                final String notes,
                                final Map<String, URI> downloads) {
        return new UpdateInfo(false, id, license, releaseDates, notes, downloads);
    }

    /**
     * Builds a major update whose single URI becomes the "default" download for every
     * architecture.
     */
    public static UpdateInfo of(final UUID id,
                                final int license,
                                final Set<Long> releaseDates,
                                final String notes,
                                final URI downloadUri) {
        return new UpdateInfo(true, id, license, releaseDates, notes, ImmutableMap.of("default", downloadUri));
    }

    private final UUID id;
    private final int license;
    private final SortedSet<Long> releaseDates;
    private final String notes;
    private final Map<String, URI> downloads;
    private final boolean major;

    private UpdateInfo(final boolean major,
                       final UUID id,
                       final int license,
                       final Set<Long> releaseDates,
                       final String notes,
                       final Map<String, URI> downloads) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(releaseDates);
        // The license must be positive, so 0 or negative values throw IllegalArgumentException.
        Preconditions.checkArgument(license > 0);
        Preconditions.checkNotNull(downloads);

        // Null dates are filtered out and the rest copied into an immutable sorted set, which also
        // drops duplicates.
        final SortedSet<Long> dates =
                ImmutableSortedSet.copyOf(Collections2.filter(releaseDates, new Predicate<Long>() {

                    @Override
                    public boolean apply(final Long input) {
                        return input != null;
                    }

                }));
        // At least one non-null date must remain. For example, a set holding only null is
        // rejected.
        Preconditions.checkArgument(!dates.isEmpty());

        final Map<String, URI> map = Maps.newHashMap();
        final Set<Map.Entry<String, URI>> entries = downloads.entrySet();
        for (final Map.Entry<String, URI> entry: entries) {
            final String key = entry.getKey();
            final URI value = entry.getValue();
            // Entries with a blank key or a null URI are skipped, and keys are trimmed and
            // lower-cased. For example, " Default " becomes "default". Keys that become equal
            // overwrite each other in the entry set's iteration order.
            if (!Strings.isBlank(key) && value != null)
                map.put(key.trim().toLowerCase(), value);
        }
        Preconditions.checkArgument(map.containsKey("default"));
        final Map<String, URI> mapImmutable = ImmutableMap.copyOf(map);

        // All validated; assign.
        this.id = id;
        this.license = license;
        // Null notes become an empty string, so notes() never returns null.
        this.notes = (notes == null) ? "" : notes;
        this.releaseDates = dates;
        this.downloads = mapImmutable;
        this.major = major;
    }

    public UUID id() {
        return id;
    }

    public int license() {
        return license;
    }

    public SortedSet<Long> releaseDates() {
        return releaseDates;
    }

    public String notes() {
        return notes;
    }

    public URI downloadUri() {
        final String key = BuildInfo.getArchitectureKey();
        URI uri = downloads.get(key);
        // The constructor guarantees a "default" entry, so this fallback always finds a URI.
        if (uri == null)
            uri = downloads.get("default");

        assert !(uri == null);
        return uri;
    }

    public boolean isMajor() {
        return major;
    }

    /**
     * True only if some release date is later than time and time is not itself a release date.
     * With dates {100, 200}, time 150 gives true, time 100 gives false because 100 is listed, and
     * time 200 gives false.
     */
    public boolean hasReleaseAfter(final long time) {
        boolean found = false;
        for (final long date: releaseDates())
            if (date > time) {
                found = true;
                break;
            }
        found &= !releaseDates().contains(time);
        return found;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj instanceof UpdateInfo) {
            final UpdateInfo obj2 = (UpdateInfo) obj;
            // The major flag is not compared, and hashCode also leaves it out, so the two stay
            // consistent.
            equal =
                    id.equals(obj2.id) && license == obj2.license && releaseDates.equals(obj2.releaseDates)
                            && notes.equals(obj2.notes) && downloads.equals(obj2.downloads);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return id.hashCode() + license * 3 + releaseDates.hashCode() + 17 * notes.hashCode() + 5 * downloads.hashCode();
    }

    @Override
    public String toString() {
        // Shows the kind, license and ID, for example "[MINOR Update, Lic: 3 ID: …]".
        return "[" + (isMajor() ? "MAJOR" : "MINOR") + " Update, Lic: " + license() + " ID: " + id() + "]";
    }

}
