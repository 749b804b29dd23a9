package app.system;

import android.os.HandlerThread;

/** The looper thread {@link LooperProvider} starts where there is no main looper. */
class FallbackThread extends HandlerThread {

    FallbackThread(UncaughtHandler exceptionHandler) {
        this("LooperProvider", exceptionHandler);
    }

    FallbackThread(String name, UncaughtHandler exceptionHandler) {
        super(name);
        // A daemon, so this looper never keeps the process alive.
        setDaemon(true);
        if (exceptionHandler != null) {
            setUncaughtExceptionHandler(exceptionHandler);
        }
        // Starts itself; callers must not call start() again.
        start();
    }
}
