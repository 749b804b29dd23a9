/*
 * Reads battery state from a battery-status Intent's extras and converts it into enums and boxed
 * numbers. Each getter reads its extra on the first call and keeps the result in a field, so later
 * calls return the cached value without reading the intent again. The enum getters fall back to
 * UNKNOWN when the extra is missing or unrecognised, while the other getters return null when
 * their extra is absent. Calling toString runs every getter and so fills every cache.
 */
package app.system;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryInfo {
    
    /**
     * Null means the value has not been derived yet; for the boxed values it also means the extra
     * was missing, and the getter then tries again on its next call.
     */
    private ChargeStatus chargeStatus = null;
    private PlugType plugType = null;
    private BatteryHealth health = null;
    private Float level = null;
    private Boolean present = null;
    private String technology = null;
    private Float temperature = null;
    private Integer voltage = null;
    
    /**
     * Source of every value; the getters only read its extras.
     */
    private final Intent intent;
    
    public BatteryInfo( Intent intent ) {
        this.intent = intent;
    }
    
    public ChargeStatus getChargeStatus() {
        if ( this.chargeStatus == null ) {
            // A missing extra gives the default -1, which matches no case and becomes UNKNOWN.
            switch ( this.intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 ) ) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    this.chargeStatus = ChargeStatus.CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    this.chargeStatus = ChargeStatus.DISCHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    this.chargeStatus = ChargeStatus.NOT_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    this.chargeStatus = ChargeStatus.FULL;
                    break;
                default:
                    this.chargeStatus = ChargeStatus.UNKNOWN;
                    break;
            }
        }
        return this.chargeStatus;
    }
    
    public PlugType getPlugType() {
        if ( this.plugType == null )
        switch ( this.intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 ) ) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                this.plugType = PlugType.AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                this.plugType = PlugType.USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                this.plugType = PlugType.WIRELESS;
                break;
            case 0:
                this.plugType = PlugType.UNPLUGGED;
                break;
            default:
                this.plugType = PlugType.UNKNOWN;
                break;
        }
        return this.plugType;
    }
    
    public BatteryHealth getHealth() {
        if ( this.health == null )
        switch ( this.intent.getIntExtra( BatteryManager.EXTRA_HEALTH, -1 )) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                this.health = BatteryHealth.COLD;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                this.health = BatteryHealth.DEAD;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                this.health = BatteryHealth.OVERHEAT;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                this.health = BatteryHealth.GOOD;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                this.health = BatteryHealth.OVER_VOLTAGE;
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                this.health = BatteryHealth.UNSPECIFIED_FAILURE;
                break;
            default:
                this.health = BatteryHealth.UNKNOWN;
                break;
        }
        return this.health;
    }
    
    /**
     * Battery level as a fraction of the scale, or null if unavailable.
     */
    public Float getLevel() {
        if ( this.level == null ) {
            // Scale defaults to 0, so a missing or non-positive scale skips the division and
            // leaves level null.
            final int scale = this.intent.getIntExtra( BatteryManager.EXTRA_SCALE, 0 );
            if ( scale > 0  ) {
                final int level = this.intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
                // A missing level (-1) also leaves null; otherwise it is level over scale, for
                // example 45 out of 100 gives 0.45f.
                if ( level >= 0 )
                    this.level = Float.valueOf( (float)level / (float)scale );
            }
        }
        return this.level;
    }
    
    public Boolean getPresent() {
        // The hasExtra check keeps present null when the extra is absent, so the default true
        // passed to getBooleanExtra is never the result.
        if ( this.present == null && this.intent.hasExtra( BatteryManager.EXTRA_PRESENT ) ) 
            this.present = Boolean.valueOf( this.intent.getBooleanExtra( BatteryManager.EXTRA_PRESENT, true ) );
        return this.present;
    }
    
    public String getTechnology() {
        if ( this.technology == null )
            this.technology = this.intent.getStringExtra( BatteryManager.EXTRA_TECHNOLOGY );
        return this.technology;
    }
    
    public Float getTemperature() {
        if ( this.temperature == null ) {
            // Integer.MIN_VALUE marks a missing extra; a present value is divided by ten, for
            // example 253 becomes 25.3f.
            int temp = this.intent.getIntExtra( BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE );
            if ( temp != Integer.MIN_VALUE ) 
                this.temperature = Float.valueOf( (float)(temp/10.0D) );
        }
        return this.temperature;
    }
    
    public Integer getVoltage() {
        if ( this.voltage == null ) {
            // Integer.MIN_VALUE marks a missing extra; a present value is returned unchanged.
            int voltage = this.intent.getIntExtra( BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE );
            if ( voltage != Integer.MIN_VALUE )
                this.voltage = Integer.valueOf( voltage );
        }
        return this.voltage;
    }
    
    
    @Override
    public String toString() {
        // Calls the getters rather than reading the fields, so each value is derived and cached
        // here if it has not been already.
        return "BatteryInfo [charge=" + getChargeStatus() + 
                ", plug=" + getPlugType() +
                ", health=" + getHealth() +
                ", level=" + getLevel() + 
                ", present=" + getPresent() + 
                ", technology=" + getTechnology() +
                ", temperature=" + getTemperature() + 
                ", voltage=" + getVoltage() + "]";
    }
    
}
