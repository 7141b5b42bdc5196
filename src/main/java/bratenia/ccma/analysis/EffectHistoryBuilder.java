/*
 * Gathers effect parameters as a stat-file parser reports them, then turns them into effects when
 * the parser signals that each effect has ended. Setters only store values. Each add method checks
 * that its values are present, then appends one effect or marks the history failed, and clears its
 * own values so the next element of that kind starts empty. buildEffectHistory turns the collected
 * list into an EffectHistory, and clear returns every field to its starting state so the builder
 * can be reused.
 */
package bratenia.ccma.analysis;

import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the effect parameters that the spectrum.stat parser meets, and builds the effects in
 * the order their closing tags come. A tag that closes without the values it needs spoils the
 * history: {@link #buildEffectHistory()} then gives null.
 */
final class EffectHistoryBuilder {
	/**
	 * Effects in the order their add methods ran.
	 */
	private final List<Effect> effects = new ArrayList<>();
	/**
	 * Knots of the baseline correction being read; addBaselineCorrection and clear empty it.
	 */
	private final List<Point2D> knots = new ArrayList<>();
	/**
	 * Only stored here; this class never reads it.
	 */
	private boolean inEffectHistory = false;
	/**
	 * Once set, it stays true until clear, so one incomplete effect turns the whole history into
	 * null.
	 */
	private boolean failed = false;

	/**
	 * Boxed so that null means not read yet; each add method tests for null and resets its own
	 * values.
	 */
	private Double broadeningHz, waterFrom, waterTo;
	private Double driftLeftX, driftLeftY, driftRightX, driftRightY;
	/**
	 * Drift correction is used unless told otherwise; addDriftCorrection and clear set it back to
	 * true.
	 */
	private boolean useDriftCorrection = true;
	private Double knotX, knotY;
	/**
	 * Reference deconvolution defaults to on and satellites to off; addRefDeconvolution and clear
	 * restore both.
	 */
	private boolean useRefDeconvolution = true, useSatellites = false;
	private Double refCenter, refWidth, refHeight, refRegionOffset, satelliteOffset;
	private Double zeroPhase, firstPhase;

	void setInEffectHistory(boolean inEffectHistory) {
		this.inEffectHistory = inEffectHistory;
	}

	void setBroadeningHz(double hz) { broadeningHz = hz; }
	void setWaterFromPoint(double pt) { waterFrom = pt; }
	void setWaterToPoint(double pt) { waterTo = pt; }
	void setDriftLeftX(double v) { driftLeftX = v; }
	void setDriftLeftY(double v) { driftLeftY = v; }
	void setDriftRightX(double v) { driftRightX = v; }
	void setDriftRightY(double v) { driftRightY = v; }
	void setUseDriftCorrection(boolean use) { useDriftCorrection = use; }
	void setUseRefDeconvolution(boolean use) { useRefDeconvolution = use; }
	void setRefCenterPts(double v) { refCenter = v; }
	void setRefWidthPts(double v) { refWidth = v; }
	void setRefHeightPts(double v) { refHeight = v; }
	void setRefRegionOffsetPts(double v) { refRegionOffset = v; }
	void setUseSatellites(boolean use) { useSatellites = use; }
	void setSatelliteOffsetPts(double v) { satelliteOffset = v; }
	void setZeroPhase(double v) { zeroPhase = v; }
	void setFirstPhase(double v) { firstPhase = v; }

	/** A knot is taken once both of its coordinates are read, in either order. */
	void setKnotX(double x) {
		knotX = x;
		takeKnot();
	}

	void setKnotY(double y) {
		knotY = y;
		takeKnot();
	}

	/**
	 * For example, setKnotX(1.0) then setKnotY(2.0) adds (1.0, 2.0) and clears both; a second x
	 * that comes before any y overwrites the first.
	 */
	private void takeKnot() {
		if (knotX != null && knotY != null) {
			knots.add(new Point2D.Double(knotX, knotY));
			knotX = null;
			knotY = null;
		}
	}

	void addPhasing() {
		// Values are cleared on both branches, so a failed phasing leaves nothing behind for the
		// next one.
		if (zeroPhase == null || firstPhase == null) {
			fail("phasing");
		} else {
			effects.add(new Phasing(zeroPhase, firstPhase));
		}
		zeroPhase = null;
		firstPhase = null;
	}

	void addExponential(double sweepWidth) {
		// A zero sweep width fails like a missing value; for example, 2.0 Hz with width 0.0 adds
		// nothing and spoils the history.
		if (broadeningHz == null || sweepWidth == 0.0) {
			fail("exponential");
		} else {
			effects.add(new LineBroadening(broadeningHz, sweepWidth));
		}
		broadeningHz = null;
	}

	void addWaterDeletion() {
		if (waterFrom == null || waterTo == null) {
			fail("waterDeletion");
		} else {
			effects.add(new RegionDeletion(new DoubleRange(waterFrom, waterTo)));
		}
		waterFrom = null;
		waterTo = null;
	}

	void addDriftCorrection() {
		if (driftLeftX == null || driftLeftY == null || driftRightX == null || driftRightY == null) {
			fail("driftCorrection");
		} else if (useDriftCorrection) {
			effects.add(new BaselineCorrection(driftLeftX, driftLeftY, driftRightX, driftRightY));
		}
		driftLeftX = driftLeftY = driftRightX = driftRightY = null;
		useDriftCorrection = true;
	}

	void addBaselineCorrection() {
		// One knot or none fails; for example, knots (0, 1) and (100, 3) make a two-point
		// correction. A knot with only one coordinate read is not in the list.
		if (knots.size() < 2) {
			fail("baselineCorrection");
		} else {
			effects.add(new BaselineCorrection(knots.toArray(new Point2D[0])));
		}
		knots.clear();
	}

	void addRefDeconvolution() {
		if (refCenter == null || refWidth == null || refHeight == null || refRegionOffset == null) {
			fail("refDeconvolution");
		} else if (useRefDeconvolution) {
			SatelliteCorrectionTerm term = new SatelliteCorrectionTerm();
			// A missing satellite offset falls back to that of a default-constructed term, which
			// also supplies the ratio and order; the constructor takes height before width.
			double offset = satelliteOffset == null ? term.getSidebandOffset() : satelliteOffset;
			effects.add(new SatelliteCorrectionTerm(refCenter, refHeight, refWidth, refRegionOffset,
				useSatellites, offset, term.getSidebandRatio(), term.getOrder()));
		}
		// Reset whatever the outcome, with the use flags back at their defaults.
		refCenter = refWidth = refHeight = refRegionOffset = satelliteOffset = null;
		useRefDeconvolution = true;
		useSatellites = false;
	}

	void addReverseSpectrum() {
		// Needs no values, so it never fails.
		effects.add(new ReverseSpectrum());
	}

	private void fail(String tag) {
		Log.log("CNXFILE: incomplete " + tag + " effect");
		failed = true;
	}

	/**
	 * @return the effects read since the last clear, in file order; null if one was incomplete
	 */
	EffectHistory buildEffectHistory() {
		// The collected effects are not cleared here, so a second call without clear returns them
		// again; toArray copies them into a new array.
		inEffectHistory = false;
		return failed ? null : new EffectHistory(effects.toArray(new Effect[0]));
	}

	void clear() {
		// Restores every field to its declared starting value.
		effects.clear();
		knots.clear();
		failed = false;
		inEffectHistory = false;
		broadeningHz = waterFrom = waterTo = null;
		driftLeftX = driftLeftY = driftRightX = driftRightY = null;
		knotX = knotY = null;
		refCenter = refWidth = refHeight = refRegionOffset = satelliteOffset = null;
		zeroPhase = firstPhase = null;
		useDriftCorrection = true;
		useRefDeconvolution = true;
		useSatellites = false;
	}
}
