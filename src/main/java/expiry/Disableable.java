package expiry;

/** Something that the trial throttle turns on and off. */
public interface Disableable {

    /**
     * false turns the thing off and true turns it back on.
     */
    void setEnabled(boolean enabled);
}
