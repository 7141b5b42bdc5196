/*
 * Stores a ratio behind synchronized accessors, clamping each set value into the range 0 to 1.
 */
package bratenia.util.ratio;

public class SimpleRatio implements Ratio {

    private double value = 0.0;

    @Override
    public synchronized double getValue() {
        assert ( value >= 0 && value <= 1 );
        return value;
    }

    @Override
    public synchronized void setValue( double newValue ) {
        // Example: 1.5 stores 1, and -0.2 stores 0.
        double floor = Math.max( 0, newValue );
        value = Math.min( 1, floor );
    }

}
