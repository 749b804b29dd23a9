package app.system;

public enum PlugType {

    /**
     * Unknown power source.
     */
    UNKNOWN,

    /**
     * Reported when EXTRA_PLUGGED is 0; a missing extra gives UNKNOWN instead.
     */
    UNPLUGGED,

    /**
     * Power source is AC.
     */
    AC,

    /**
     * Power source is USB.
     */
    USB,    

    /**
     * Power source is wireless.
     */
    WIRELESS;

}
