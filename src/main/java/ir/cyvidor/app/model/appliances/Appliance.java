/*
 * Base of every appliance kind: a user-facing name that can change and a fixed type key that the
 * subclass constructor chooses.
 */
package ir.cyvidor.app.model.appliances;

/**
 * An appliance of a room. Its type key is saved with it, so DataProvider restores it as its own
 * class.
 */
public abstract class Appliance {
    /**
     * Each subclass passes one of these keys; because the values are saved, changing one would
     * leave saved appliances with no matching key.
     */
    public static final String CLASS_SWITCHES_KEY = "CLASS_SWITCHES_KEY";
    public static final String CLASS_INPUTS_APPLIANCE_KEY = "CLASS_INPUTS_APPLIANCE_KEY";
    public static final String CLASS_DIMMER_KEY = "CLASS_DIMMER_KEY";
    public static final String CLASS_THERMOSTAT_KEY = "CLASS_THERMOSTAT_KEY";
    public static final String CLASS_HUMIDITY_KEY = "CLASS_HUMIDITY_KEY";
    public static final String CLASS_FAN_COIL_KEY = "CLASS_FAN_COIL_KEY";
    public static final String CLASS_POWER_PLANT_KEY = "CLASS_POWER_PLANT_KEY";
    public static final String CLASS_SWITCH_SCENARIO_KEY = "CLASS_SWITCH_SCENARIO_KEY";
    public static final String CLASS_RGB_KEY = "CLASS_RGB_KEY";
    public static final String CLASS_TELEVISION_KEY = "CLASS_TELEVISION_KEY";
    public static final String CLASS_CUSTOM_REMOTE_KEY = "CLASS_CUSTOM_REMOTE_KEY";
    public static final String CLASS_SWITCH_REMOTE_KEY = "CLASS_SWITCH_REMOTE_KEY";

    private String name;
    /**
     * Fixed at construction with no setter, so an appliance never changes kind.
     */
    private String applianceType;

    protected Appliance(String name, String applianceType) {
        this.name = name;
        this.applianceType = applianceType;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getApplianceType() { return applianceType; }
}
