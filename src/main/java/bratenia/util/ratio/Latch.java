/*
 * A one-way synchronized flag: once trip() is called, isTripped() stays true, except on NEVER,
 * which always reports false.
 */
package bratenia.util.ratio;

public class Latch {

    public static final Latch NEVER =
        new Latch() {
            @Override
			public synchronized boolean isTripped() { return false; }
        };

    private boolean set = false;

    public synchronized void trip() {
        set = true;
    }

    public synchronized boolean isTripped() {
        return set;
    }

}
