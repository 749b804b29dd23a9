package app.system;

/**
 * Built from BatteryManager health codes in BatteryInfo.getHealth; any unrecognised code becomes
 * UNKNOWN.
 */
public enum BatteryHealth {

    /**
     * Battery health is unknown.
     */
    UNKNOWN,

    /**
     * Good battery health.
     */
    GOOD,

    /**
     * Battery health is overheated.
     */
    OVERHEAT,

    /**
     * Battery is dead or no battery.
     */
    DEAD,

    /**
     * Battery voltage is too high.
     */
    OVER_VOLTAGE,

    /**
     * Unspecified battery failure.
     */
    UNSPECIFIED_FAILURE,

    /**
     * Battery health is cold.
     */
    COLD;

}
