package app.system;

/** Told of an exception that ends a thread of {@link LooperProvider}. */
public interface UncaughtHandler extends Thread.UncaughtExceptionHandler {
}
