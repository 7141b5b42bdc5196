package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;

/** Broadening specification builder. */
public final class BroadeningSpec extends FitComponent {
    /*
     * Fields
     */
    /** natural broadening in Hz. Tested */
    private double broadeningHz;


    /** Constructs a broadening specification builder. */
    public BroadeningSpec() {
        // The sentinel -1.0 means unset; isValid rejects it along with any non-positive value.
        this.broadeningHz = -1.0;
    }


    @Override
    public boolean isValid() {
        boolean result = true;

        // The constant must be strictly positive.
        if (broadeningHz == -1.0 || broadeningHz <= 0.0) {
            Log.log(" * bad broadening constant");
            result = false;
        }

        return result;
    }

    /** Sets the natural broadening (in Hz) of this specification. */
    public void setBroadeningConstantHz(final String text) {
        try {
            broadeningHz = Double.parseDouble(text);
        } catch (final NumberFormatException badDouble) {
            this.broadeningHz = -1.0;
        }
    }


    @Override
    Effect buildEffect(final AcquisitionSettings context) {
        assert isValid();

        // construct the broadening term
        return new LineBroadening(broadeningHz, context.getSpecWidth());
    }
}
