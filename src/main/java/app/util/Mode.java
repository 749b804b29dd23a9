/*
 * Method-less marker type; each of its three constants holds one implementing instance.
 */
package app.util;

public interface Mode {
    public static final Mode DEFAULT = new DefaultMode();
    public static final Mode ALTERNATE = new AlternateMode();
    public static final Mode FALLBACK = new FallbackMode();
}
