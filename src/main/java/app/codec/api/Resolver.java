/*
 * Declares two int-returning operations, score and measure, over untyped values.
 */
package app.codec.api;

public interface Resolver {
    int score(Object indstr, Object fc, int matches);

    int measure(Object value);
}
