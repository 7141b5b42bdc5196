package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;

/** Phase specification builder. */
public final class PhaseSpec extends FitComponent {

    /*
     * Fields
     */
    private static final Double emptyPhase = null;

    /** Tested */
    private Double zeroPhaseRad;

    /** Tested */
    private Double firstPhaseRad;


    /** Constructs a new phase model builder. */
    public PhaseSpec() {
        // Null means the angle was never read or failed to parse; both angles are required.
        zeroPhaseRad = emptyPhase;
        firstPhaseRad = emptyPhase;
    }


    @Override
    public boolean isValid() {
        boolean result = true;

        // safety nets
        if (zeroPhaseRad == emptyPhase || firstPhaseRad == emptyPhase) {
            Log.log(" * bad phase components");
            result = false;
        }

        return result;
    }


    /** Specifies the zero order phase correction for the fit model. */
    public final void setZeroPhaseRad(final String text) {
        try {
            zeroPhaseRad = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            zeroPhaseRad = emptyPhase;
        }
    }

    /** Specifies the first order phase correction for the fit model. */
    public final void setFirstPhaseRad(final String text) {
        try {
            firstPhaseRad = Double.parseDouble(text);
        } catch (final NumberFormatException bad) {
            firstPhaseRad = emptyPhase;
        }
    }


    @Override
    Effect buildEffect(final AcquisitionSettings ignored) {
        assert isValid();

        // construct the phase term
        return new Phasing(zeroPhaseRad.doubleValue(), firstPhaseRad.doubleValue());
    }
}
