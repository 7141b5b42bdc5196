package bratenia.util.ratio;

/**
 * A ratio that always returns 0 and ignores
 * attempts to change it
 */
public final class ZeroRatio implements Ratio {

    // package-private; the shared instance is Ratio.ZERO
    ZeroRatio() {}

    @Override
    public double getValue() {
        // The shared instance is Ratio.ZERO.
        return 0.0;
    }

    @Override
    public void setValue( double value ) {
    }

}
