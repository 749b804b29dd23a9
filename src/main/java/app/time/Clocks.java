package app.time;

import timing2.Clock;

/** Wall-clock time in milliseconds. */
public final class Clocks {
    public static final Clock SYSTEM = new Clock() {
        @Override
        public long now() {
            // Wall time jumps when the device clock is set, so it must not be used to measure
            // intervals.
            return System.currentTimeMillis();
        }
    };

    private Clocks() {
    }
}
