package app.util;

public class Errors {

    /** Fails an internal consistency check. */
    public static void fail() {
        // Never returns normally, so code after fail() is unreachable.
        throw new UtilException();
    }
}
