/*
 * Builds a one-bump composite curve describing the csi peak. The center is the pH-dependent ppm
 * position converted to points. The width parameter is the concentration-dependent absorbance
 * times the spectrum's width point, and the height is absorbanceAt times the span point.
 * Bump.createCapped receives the pipeline along with these values. With no spectrum, the curve has
 * no bumps.
 */
package bratenia.ccma.g.f.ccsi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.processor3.ProcessorPipeline;

/**
 * Curve shaped after the peak of the current csi.
 */
final class RangeShape extends CompositeCurve {

    // ------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    // ------------------------------------------------------------------------
    
    RangeShape(CcsiTab tab) {
        super( buildRanges( tab, tab.getTarget() ) );
    }

    /**
     * Wraps bumps built elsewhere, such as the single default-scale bump from LineFactory.
     */
    RangeShape(Bump[] b) {
        super( b );
    }

    // ------------------------------------------------------------------------
    //
    //  PRIVATE  METHODS
    //
    // ------------------------------------------------------------------------
    
    private static Bump[] buildRanges(CcsiTab tab, CsiExpression csi) {
        checkNotNull( tab );
        checkNotNull( csi );
        
        ProcessorPipeline pipeline = tab.getHost().getProcessorPipeline();
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        // The pipeline is required even when there is no spectrum, because this check runs first.
        checkNotNull( pipeline );
        if (spectrum == null) {
            return new Bump[0];
        }
        
        double temperature = spectrum.getTemperature();
        PHValue phValue = spectrum.getPh();

        double center = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS, csi.phAbsorbance( phValue ) );
        double K = spectrum.widthPoint() * csi.absorbanceAtConcentration( phValue,
                                                            temperature, null );
        double maxInt = spectrum.spanPoint() * csi.absorbanceAt( phValue, temperature );

        Bump b = Bump.createCapped( K, center, maxInt, pipeline );
        return new Bump[] { b };
    }
}
