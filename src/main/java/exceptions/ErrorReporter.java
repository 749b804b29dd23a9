package exceptions;

public class ErrorReporter {

    /** Reports an error that was caught and handled. */
    public static void report(Exception e) {
        // The exception is printed to standard error and not rethrown.
        e.printStackTrace();
    }
}
