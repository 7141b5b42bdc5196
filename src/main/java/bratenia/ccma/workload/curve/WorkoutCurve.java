/*
 * Builds a sum of Lorentzian bumps from a peak compound, converting each peak's scaled intensity
 * and ppm position into the spectrum's point units. Each constructor gets a spectrum, either
 * directly or from a view's settings, passes the peaks to createBumps and calls setBumps once with
 * the result. If the spectrum or compound is null, the curve keeps no bumps and evaluates to zero.
 * Each bump has no cut-off, the default cut-off fraction, or a cut-off capped against a
 * SpectrumView.
 */
package bratenia.ccma.workload.curve;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;

import java.util.Set;

public final class WorkoutCurve extends CompositeCurve
{
    public WorkoutCurve(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> peaks,
            boolean withCutoff) {
        // A width of -1 is not positive, so createBumps computes each peak's width from the
        // spectrum's span point times the compound's ratio.
        this(compound, spectrum, peaks, -1 /* width from the spectrum */, withCutoff);
    }

    public WorkoutCurve(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> peaks, double width,
            boolean withCutoff) {
        // Returning here skips setBumps, so the bump and excluded-range arrays stay empty and
        // isEmpty returns true.
        if ((spectrum == null) || (compound == null)) { return; }

        Bump[] bumpsArray = createBumps(compound, spectrum, peaks, width, withCutoff, null);
        this.setBumps(bumpsArray);
    }
    
    
    /**
     * Constructor of a curve whose bumps are capped against the view's spectrum model.
     */
    public WorkoutCurve(PeakCompound compound, Set<PeakIndex> peaks, GraphViewBase view) {
        // The view must be checked first because the spectrum is read from its settings on the
        // next step.
        if (view == null) { throw new IllegalArgumentException(); }

        FourierSpectrum spectrum = view.getSettings().getSpectrum();
        if ((spectrum == null) || (compound == null)) { return; }

        // A non-null cap source makes createBumps ignore withCutoff, and each bump gets
        // createCapped's cut-off instead.
        Bump[] bumpsArray = createBumps(compound, spectrum, peaks, -1, true, view.getModel());
        this.setBumps(bumpsArray);
    }
    

    private Bump[] createBumps(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> peaks, double width, boolean withCutoff, SpectrumView capSource) {
        Bump[] bumpsArray = null;

        if (peaks == null) {
            // all peaks. Simpler processing.
            int peakTotal = compound.getTotalPeakCount();
            int clusterTotal = compound.size();

            bumpsArray = new Bump[peakTotal];
            // peaki keeps counting across clusters, so the bumps are stored cluster by cluster in
            // peak order.
            int peaki = 0;
            for (int cli = 0; cli < clusterTotal; ++cli) {
                // Per-cluster peak counts are read through AbstractPeakCompound, so a compound of
                // another type makes this cast throw ClassCastException.
                int clpeaksize = ((AbstractPeakCompound) compound).getPeakCount(cli);
                for (int cpeaki = 0; cpeaki < clpeaksize; ++cpeaki) {
                    double peakIntensity = spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, compound.scaledAt(cli, cpeaki));
                    double peakPosition = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, compound.valueAt(cli, cpeaki));

                    // If width is 0 or -1, spanPoint is 2.0 and the ratio is 1.5, the width is
                    // 3.0; any positive width is used for every peak.
                    double peakWidth = (width > 0) ? width : (spectrum.spanPoint() * compound.ratioAt(cli, cpeaki));
                    
                    if (capSource == null) {
                        bumpsArray[peaki++] =
                            withCutoff ? Bump.createDefaultCutoff(peakIntensity, peakPosition, peakWidth) :
                            Bump.create(peakIntensity, peakPosition, peakWidth);
                    }
                    else {
                        bumpsArray[peaki++] = Bump.createCapped(peakIntensity, peakPosition, peakWidth, capSource);
                    }
                }
            }

        }
        else {
            // There is one bump per selected PeakIndex, in the set's iteration order; an empty set
            // gives a curve with no bumps.
            bumpsArray = new Bump[peaks.size()];
            int pos = 0;

            for (PeakIndex peak : peaks) {
                int cli = peak.getClusterIndex();
                int cpeaki = peak.getPeakIndex();

                double peakIntensity = spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, compound.scaledAt(cli, cpeaki));
                double peakPosition = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, compound.valueAt(cli, cpeaki));

                double peakWidth = (width > 0) ? width : (spectrum.spanPoint() * compound.ratioAt(cli, cpeaki));
                
                if (capSource == null) {
                    bumpsArray[pos++] =
                        withCutoff ? Bump.createDefaultCutoff(peakIntensity, peakPosition, peakWidth) :
                        Bump.create(peakIntensity, peakPosition, peakWidth);
                }
                else {
                    bumpsArray[pos++] = Bump.createCapped(peakIntensity, peakPosition, peakWidth, capSource);
                }

            }
        }

        return bumpsArray;
    }
}
