package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.spectrum.AcquisitionSettings;

/**
 * One term of a fit model: a builder, filled from the model file, of the effect that the term
 * applies to a spectrum.
 */
public abstract class FitComponent {

    /** True when every value the effect needs was given and is in range; logs what is wrong. */
    abstract boolean isValid();

    /** Builds the effect for a spectrum with the given settings; only for a valid component. */
    abstract Effect buildEffect(AcquisitionSettings context);
}
