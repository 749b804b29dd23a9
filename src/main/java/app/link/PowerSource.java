package app.link;

/** What the phone is charged from. */
public enum PowerSource {
    /**
     * Link holds UNKNOWN until a source is set.
     */
    UNPLUGGED, AC, USB, WIRELESS, UNKNOWN
}
