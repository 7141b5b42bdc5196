/*
 * Builds a SatelliteCorrectionTerm for a spectrum from peak parameters. It asks PhFitter for
 * parameters at the spectrum's origin point, and falls back to the calibration peak's values when
 * none are returned. It clamps h and a into ranges derived from ParameterRanges, then derives a
 * window w from a PeakProfile and clips w to the point range. If no fit was found and strict is
 * true, it logs and returns null instead of the term.
 */
package bratenia.ccma.shimcorrection;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PhFitter;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

public final class ShimCorrectionFactory
{
    public final static SatelliteCorrectionTerm create(FourierSpectrum spc, boolean strict)
    {
        SatelliteCorrectionTerm sct = null;
        double minHz = 3.34;
        double ser = 4.67;
        CalibrationPeak cp = spc.getCalibPeak();
        double a, c, h, min;
        boolean isFound;
        double[] ar = null;
        // ar is null when no parameters are returned; otherwise its first three entries become a,
        // c and h, in that order.
        ar = PhFitter.getPhPeakParams(spc, spc.originPoint());
        if (ar == null)
        {
            isFound = false;
            a = cp.getTolerance();
            c = cp.getPosition();
            h = cp.getLinewidth();
        }
        else
        {
            isFound = true;
            a = ar[0];
            c = ar[1];
            h = ar[2];
        }

        // clamp the parameters into the allowed ranges
        DoubleRange r = new DoubleRange(spc.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS
            ,ParameterRanges.intensityRangeAlias.getLower().doubleValue()), spc.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS
            ,ParameterRanges.intensityRangeAlias.getUpper().doubleValue()));
        // h is clamped to the intensity alias range converted from Hz to points, and a is clamped
        // to widthRange scaled by spc.widthPoint().
        h = r.clamp(h);
        r = new DoubleRange(spc.widthPoint() * ParameterRanges.widthRange.getLower().doubleValue()
        ,                                     spc.widthPoint() * ParameterRanges.widthRange.getUpper().doubleValue());
        a = r.clamp(a);

        // Positions below 2 or above pointCount-3 reset to the middle point; for example, with
        // 1024 points, c = 1022 becomes 512.
        if (c < 2 || c > spc.getPointCount() - 3)
            c = spc.getPointCount() / 2;
        int numPts = 1000;
        double t = a / numPts;
        PeakProfile pro = PeakProfile.create(a, c, h, t);
        double w = pro.getWidth() / 2.0;
        min = spc.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, minHz);
        // If half the profile width is at most the point count for minHz, w becomes twice that
        // count.
        if (w <= min)
            w = min * 2.0;	// ensure a decent range

        // clip to global point range, to avoid problems with negative w
        if (c - w < 0.0)
            w = c;
        // Examples: c = 10 with w = 30 sets w to 10; with 100 points and c = 95, w is cut to 4, so
        // c+w stays at the last index 99.
        if (c + w > (spc.getPointCount() - 1))
            w = Math.min(w, (spc.getPointCount() - 1) - c);

        double md = 0.024493863421797966;
        CsiExpression csi = spc.getCalibPeak().getCsiExpression();
        boolean forceTP = ChannelType.FIRST_REFERENCE.equals(csi) || ChannelType.SECOND_REFERENCE.equals(csi);
        // The term is built before the isFound check, so non-strict callers still receive it when
        // the fit failed.
        sct = new SatelliteCorrectionTerm(c, a, h, w, forceTP, min, md, Integer.MAX_VALUE);
        if (!isFound)
        {
            Log.log("Couldn't autofit Shim Correction reference peak.");
            if (strict)
            {
                Log.log("Strict Shim Correction cannot be created.");
                sct = null;
            }
            else
                Log.log("Using the spectrum's calibration peak instead.");
        }
        return sct;
    }
}
