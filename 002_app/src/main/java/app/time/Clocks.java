package app.time;

import timing2.Clock;

/** Wall-clock time in milliseconds. */
public final class Clocks {
    public static final Clock SYSTEM = System::currentTimeMillis;

    private Clocks() {
    }
}
