package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;

/**
 * Responsible for building satellite correction terms. The parts of the term may be provided in
 * any order.
 */
public final class SatelliteCorrectionSpec extends FitComponent {

    /** Satellite peak center in points */
    private double centerPts;

    /** The offset in points from the artificial peak to the reference peak */
    private double regionOffsetPts;

    /** The height of the satellite peak */
    private double heightPts;

    /** The width of the artificial peak in points */
    private double widthPts;

    /** If the satellites should be used or not. Tested */
    private Boolean useSatellites;

    /** point offset to enable 'sidebands'. Tested */
    private double satelliteOffsetPts;

    /** height of the sideband relative to the primary peak. Tested */
    private double satelliteHeightRatio;

    /** version of the term */
    private int version;


    /** Constructs a new satellite correction builder. */
    public SatelliteCorrectionSpec() {
        // Each required field has its own negative sentinel, which isValid checks alongside its
        // range rule.
        centerPts = -100;
        regionOffsetPts = -101;
        heightPts = -102;
        widthPts = -103;
        useSatellites = null;
        satelliteOffsetPts = -104;
        // The satellite height ratio has a default, so files may omit it; -105 only marks text
        // that failed to parse.
        satelliteHeightRatio = 0.024493863421798;
        // Files without a version element are read as version 2.
        version = 2;
    }


    @Override
    boolean isValid() {
        boolean result = true;

        if (!SatelliteCorrectionTerm.isValidOrder(version)) {
            Log.log(" * bad version ");
            result = false;
        }

        if (centerPts == -100 || centerPts < 0) {
            Log.log(" * bad SC center");
            result = false;
        }

        if (regionOffsetPts == -101 || regionOffsetPts <= 0) {
            Log.log(" * bad SC offset");
            result = false;
        }

        if (heightPts == -102 || heightPts <= 0) {
            Log.log(" * bad SC height");
            result = false;
        }

        if (widthPts == -103 || widthPts <= 0) {
            Log.log(" * bad SC width");
            result = false;
        }

        if (useSatellites == null) {
            Log.log(" * bad SC use satellites");
            result = false;
        }

        // Any parsed offset is accepted, including negative values; only the sentinel is rejected.
        if (satelliteOffsetPts == -104) {
            Log.log(" * bad SC satellite offset");
            result = false;
        }

        if (satelliteHeightRatio == -105) {
            Log.log(" * bad SC satellite height ratio");
            result = false;
        }

        return result;
    }


    /** Add the satellite peak center location. */
    public final void setCenterPts(final String text) {
        try {
            centerPts = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            centerPts = -100;
        }
    }

    /** Sets the offset in points from the artificial peak to the reference peak */
    public final void setRegionOffsetPts(final String text) {
        try {
            regionOffsetPts = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            regionOffsetPts = -101;
        }
    }

    /** Add the satellite peak height */
    public final void setHeightPts(final String text) {
        try {
            heightPts = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            heightPts = -102;
        }
    }

    /** Add the satellite peak width */
    public final void setWidthPts(final String text) {
        try {
            widthPts = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            widthPts = -103;
        }
    }

    /** If this model should use satellites. */
    public final void setUseSatellites(final String text) {
        // Any text other than "true", ignoring case, gives false; only a missing element leaves
        // the value null.
        useSatellites = Boolean.parseBoolean(text);
    }

    /** Sets the offset in points from the primary peak to the satellite peak */
    public final void setSatelliteOffsetPts(final String text) {
        try {
            satelliteOffsetPts = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            satelliteOffsetPts = -104;
        }
    }

    /** Sets the height of the satellite peak to the primary peak */
    public final void setSatelliteHeightRatio(final String text) {
        try {
            satelliteHeightRatio = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            satelliteHeightRatio = -105;
        }
    }

    /** Sets the version of this term */
    public final void setVersion(final String text) {
        try {
            version = Integer.parseInt(text);
        } catch (final NumberFormatException bad) {
            Log.log("Bad version " + text);
            // -1 is then checked against isValidOrder in isValid.
            version = -1;
        }
    }


    @Override
    Effect buildEffect(final AcquisitionSettings ignored) {
        // Callers must check isValid first; a null useSatellites would fail to unbox.
        assert isValid();

        return new SatelliteCorrectionTerm(
            centerPts, heightPts, widthPts, regionOffsetPts, useSatellites, satelliteOffsetPts,
            satelliteHeightRatio, version
        );
    }
}
