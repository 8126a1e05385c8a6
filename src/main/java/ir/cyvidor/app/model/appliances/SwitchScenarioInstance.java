/*
 * Holds a scenario button's label, icon and shown status apart from the switches it sets, which
 * addSwitch appends in order.
 */
package ir.cyvidor.app.model.appliances;

import java.util.ArrayList;
import java.util.List;

/** One scenario button: the switches of one device, each with the state it sets. */
public class SwitchScenarioInstance {
    private String switchName;
    /**
     * Fixed at construction, unlike the name and icon.
     */
    private String deviceSerial;
    private String switchIcon;
    /**
     * The button's own status starts UNKNOWN, independent of the statuses of its switches.
     */
    private SwitchInfo.SwitchStatus switchStatus = SwitchInfo.SwitchStatus.UNKNOWN;
    private List<SwitchInfo> switches = new ArrayList<>();

    public SwitchScenarioInstance(String switchName, String deviceSerial) {
        this.switchName = switchName;
        this.deviceSerial = deviceSerial;
    }

    public String getSwitchName() { return switchName; }

    public void setSwitchName(String switchName) { this.switchName = switchName; }

    public String getDeviceSerial() { return deviceSerial; }

    public String getSwitchIcon() { return switchIcon; }

    public void setSwitchIcon(String switchIcon) { this.switchIcon = switchIcon; }

    public SwitchInfo.SwitchStatus getSwitchStatus() { return switchStatus; }

    public void setSwitchStatus(SwitchInfo.SwitchStatus switchStatus) { this.switchStatus = switchStatus; }

    /**
     * Returns the live list, so changes made through it and through addSwitch land in the same
     * place.
     */
    public List<SwitchInfo> getAllSwitches() { return switches; }

    public void addSwitch(SwitchInfo switchInfo) { switches.add(switchInfo); }
}
