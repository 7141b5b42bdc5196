/*
 * Builds a MetaProfile from parser callbacks, one compound at a time. Setters fill the
 * per-compound fields, then commitCompound turns them into a CompoundKey entry and resets them to
 * defaults. Any rejected value or incomplete compound clears the valid flag, which makes
 * getMetaProfile return null for the whole profile. getMetaProfile also starts a new profile, so
 * one builder can be reused.
 */
package bratenia.ccma.a.a.metaprofile.io;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Incremental metaprofile builder. */
public final class MetaProfileBuilder {
    /**
     * Null sentinel; commitCompound rejects a compound whose uuid is still this value.
     */
    private static final UUID emptyUuid = null;


    /** The metaprofile being built */
    private MetaProfile metaProfile;

    /** "COMP -> UUID" */
    private UUID compoundUuid;

    /** "COMP -> lastSave" */
    private long lastSaveDateMs;

    /** "COMP -> compoundName" */
    private String compoundName;

    /** "COMP -> type" */
    private boolean peak;

    /** "COMP -> concentrationMM" */
    private Concentration concentration;

    /** current annotations of compound to add */
    private Annotations annotations;

    /** "COMP -> flagged" */
    private boolean flagged;

    /** Transform ppms, mapped by cluster */
    private final Map transformPpms = Maps.newHashMap();

    /** every compound so far loaded ok? */
    private boolean valid;



    /** Constructs a new metaprofile builder */
    public MetaProfileBuilder() {
        // The same defaults are restored by commitCompound and getMetaProfile.
        metaProfile = new MetaProfile();

        compoundUuid = emptyUuid;
        lastSaveDateMs = -1L;
        compoundName = "Unknown Compound";
        peak = true;
        concentration = Concentration.UNKNOWN;
        annotations = Annotations.DEFAULT;
        flagged = false;

        valid = true;
    }


    /** Returns the current metaprofile, or null if anything was invalid. A new metaprofile is started. */
    public MetaProfile getMetaProfile() {
        compoundUuid = emptyUuid;
        lastSaveDateMs = -1L;
        compoundName = "Unknown Compound";
        peak = true;
        concentration = Concentration.UNKNOWN;
        annotations = Annotations.DEFAULT;
        flagged = false;
        transformPpms.clear();

        // The result is picked before the reset, so one bad compound since the last call yields
        // null for the whole profile.
        MetaProfile result = valid ? metaProfile : null;
        metaProfile = new MetaProfile();
        valid = true;

        return result;
    }


    /** current compound is finished; add fields to the metaprofile and begin a new one */
    public void commitCompound() {
        // A compound with unknown concentration, no transform ppms, default annotations and no
        // flag carries nothing to save. For example, one with only uuid and lastSaveDateMs is
        // rejected, matching the writer's "changed" assert.
        boolean boringCompound = concentration.isUnknown() && transformPpms.size() == 0
            && annotations.isDefault() && !flagged;
        // A compound also needs a uuid and a save time of zero or more.
        if (boringCompound || compoundUuid == emptyUuid || lastSaveDateMs == -1L) {
            Log.log("Warning: metaprofile compound seems to be invalid");
            valid = false;
        } else {
            // compound
            final CompoundKey compoundKey = new CompoundKey(
                compoundUuid, lastSaveDateMs, peak, compoundName
            );
            // The concentration is stored through setColor.
            metaProfile.setColor(compoundKey, concentration);

            // clusters
            for (final Integer clusterIndex : (Set<Integer>) transformPpms.keySet()) {

                final ClusterKey clusterKey = new ClusterKey(compoundKey, clusterIndex);
                // Each cluster index from the map is paired with this compound's key.
                final ConcValue ppm = (ConcValue) transformPpms.get(clusterIndex);
                metaProfile.setValue(clusterKey, ppm);
            }

            // annotations
            metaProfile.setAnnotation(compoundKey, annotations);

            // flagged
            metaProfile.setMember(compoundKey, flagged);
        }

        // The reset runs on both branches, so the next compound never inherits values.
        compoundUuid = emptyUuid;
        lastSaveDateMs = -1L;
        compoundName = "Unknown Compound";
        peak = true;
        concentration = Concentration.UNKNOWN;
        annotations = Annotations.DEFAULT;
        flagged = false;
        transformPpms.clear();
    }


    public void setUUID(final String uuidText) {
        final UUID uuid = UUID.fromString(uuidText);

        if (uuid != null)
            this.compoundUuid = uuid;
        else
            valid = false;
    }

    public void setLastSaveDateMs(final String text) {
        // Non-numeric text throws NumberFormatException out of here; a negative time clears valid
        // instead.
        final long value = Long.parseLong(text);

        if (value >= 0)
            this.lastSaveDateMs = value;
        else
            valid = false;
    }

    /**
     * Only "peak" or "region" are accepted; anything else, including a missing type attribute
     * (null), clears valid.
     */
    public void setType(final String typeText) {
        if ("peak".equals(typeText))
            peak = true;
        else if ("region".equals(typeText))
            peak = false;
        else
            valid = false;
    }

    public void setBackupName(final String backupName) {
        // A blank or missing name keeps "Unknown Compound".
        if (!Strings.isBlank(backupName))
            this.compoundName = backupName;
    }

    public void setConcentrationMM(final String concentrationText, final String automaticText) {
        final double value = Double.parseDouble(concentrationText);
        // A missing or blank attribute means false; Boolean.parseBoolean gives true only for
        // "true", ignoring case.
        final boolean automatic = Strings.isBlank(automaticText) ? false : Boolean.parseBoolean(automaticText);

        // Zero is accepted. Negatives, NaN and infinities clear valid: "-1" is rejected, while
        // "2.5" with "true" is stored as 2.5, automatic.
        final boolean goodConc = value >= 0 && !Double.isNaN(value) && !Double.isInfinite(value);

        if (goodConc)
            this.concentration = Concentration.of(value, automatic);
        else
            valid = false;
    }

    public void addTransformPPM(final String ppmText, final String clusterText, final String automaticText) {
        final double ppm = Double.parseDouble(ppmText);
        final int cluster = Integer.parseInt(clusterText);
        final boolean automatic = Strings.isBlank(automaticText) ? false : Boolean.parseBoolean(automaticText);

        // The ppm may be negative but must be finite, and the cluster index must be at least zero.
        // A repeated cluster index replaces the earlier value in the map.
        final boolean goodTransform = cluster >= 0 && !Double.isNaN(ppm) && !Double.isInfinite(ppm);

        if (goodTransform)
            transformPpms.put(cluster, ConcValue.of(ppm, automatic));
        else
            valid = false;
    }

    public void addStarAnnotation() {
        // The annotations returned by withStarred replace the current ones.
        this.annotations = annotations.withStarred(true);
    }

    public void addPinnedAnnotation() {
        this.annotations = annotations.withPinned(true);
    }

    public void addDisplayColor(final String colorText) {
        // The text is a signed decimal int; new Color(int) keeps only the low 24 bits and makes
        // the color opaque. For example, "-65536" gives opaque red.
        final int rgb = Integer.parseInt(colorText);
        final Color color = new Color(rgb);
        this.annotations = annotations.withColor(color);
    }

    /**
     * The flag stays set until commitCompound or getMetaProfile resets it.
     */
    public void addFlagged() {
        this.flagged = true;
    }
}
