package app.util;

public class ThreadUtils {

    /** Sleeps for the given time; an interrupt only ends the sleep early. */
    public static void sleep(long millis) {
        // Returns after at most millis; callers cannot tell whether an interrupt ended it early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
