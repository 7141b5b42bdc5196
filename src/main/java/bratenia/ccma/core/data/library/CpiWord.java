package bratenia.ccma.core.data.library;

import java.util.Objects;

/**
 * Names one peak group of a library compound: compound id and cluster id. Old files named single
 * peaks as well (a peak id of zero or more); the current form carries no peak id.
 */
public final class CpiWord {
    /**
     * Marks the current form. Any other negative peak id makes a word neither old nor new form.
     */
    private static final int NO_PEAK = -1;

    private final long compoundId;
    private final int clusterId;
    private final int peakId;

    public CpiWord(long compoundId, int clusterId, int peakId) {
        this.compoundId = compoundId;
        this.clusterId = clusterId;
        this.peakId = peakId;
    }

    public CpiWord(long compoundId, int clusterId) {
        this(compoundId, clusterId, NO_PEAK);
    }

    public long getCompoundId() {
        return compoundId;
    }

    public int getClusterId() {
        return clusterId;
    }

    /**
     * A compound id must be positive, while cluster id zero is allowed.
     */
    private boolean isValidCluster() {
        return compoundId > 0 && clusterId >= 0;
    }

    /** @return true for a compound and cluster without peak */
    public boolean isNewFormat() {
        return isValidCluster() && peakId == NO_PEAK;
    }

    /** @return true for a compound, cluster and peak */
    public boolean isOldFormat() {
        return isValidCluster() && peakId >= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CpiWord)) {
            return false;
        }
        CpiWord w = (CpiWord) o;
        // The peak id takes part, so an old-form word never equals the new-form word of the same
        // cluster: (5, 2) differs from (5, 2, 0).
        return compoundId == w.compoundId && clusterId == w.clusterId && peakId == w.peakId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(compoundId, clusterId, peakId);
    }
}
