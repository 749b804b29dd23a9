package app.runtime;

import android.os.SystemClock;
import timing2.Clock;

/** The clock the service and its NIO loop run on: milliseconds since boot. */
public final class Environment {
    /**
     * elapsedRealtime keeps counting through deep sleep, so timeouts include time the device
     * slept.
     */
    public static final Clock DEFAULT = new Clock() {
        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }
    };

    private Environment() {
    }
}
