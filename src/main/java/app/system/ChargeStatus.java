package app.system;

/**
 * Built from BatteryManager status codes in getChargeStatus; unrecognised codes become UNKNOWN.
 */
public enum ChargeStatus {
    
    /**
     * Battery status is unknown.
     */
    UNKNOWN,

    /**
     * Battery is charging.
     */
    CHARGING,

    /**
     * Battery is discharging.
     */
    DISCHARGING,

    /**
     * Battery is not charging.
     */
    NOT_CHARGING,

    /**
     * Battery is full.
     */
    FULL; 

}
