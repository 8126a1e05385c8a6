/*
 * One switch of a device: its number, editable name and icon, the serial it belongs to, its last
 * known status and its mode.
 */
package ir.cyvidor.app.model.appliances;

public class SwitchInfo {
    public enum SwitchStatus { UNKNOWN, OFF, ON, PENDING }

    /**
     * NORMAL switches keep an on/off status; MOMENTARY ones also use the pressed flag.
     */
    public enum SwitchMode { NORMAL, MOMENTARY }

    private int switchNo;
    private String switchName;
    private String deviceSerial;
    private String switchIcon;
    /**
     * Starts UNKNOWN until a status is set; callers can also set PENDING.
     */
    private SwitchStatus switchStatus = SwitchStatus.UNKNOWN;
    private SwitchMode switchMode = SwitchMode.NORMAL;
    /**
     * transient, so the held state is never serialized and reads false after deserialization.
     */
    private transient boolean pressed;

    public SwitchInfo(int switchNo, String switchName, String deviceSerial) {
        this.switchNo = switchNo;
        this.switchName = switchName;
        this.deviceSerial = deviceSerial;
    }

    public int getSwitchNo() { return switchNo; }

    public String getSwitchName() { return switchName; }

    public void setSwitchName(String switchName) { this.switchName = switchName; }

    public String getDeviceSerial() { return deviceSerial; }

    /**
     * Unlike the switch number, the serial can change, so a switch entry can be pointed at another
     * device.
     */
    public void setDeviceSerial(String deviceSerial) { this.deviceSerial = deviceSerial; }

    public String getSwitchIcon() { return switchIcon; }

    public void setSwitchIcon(String switchIcon) { this.switchIcon = switchIcon; }

    public SwitchStatus getSwitchStatus() { return switchStatus; }

    public void setSwitchStatus(SwitchStatus switchStatus) { this.switchStatus = switchStatus; }

    public SwitchMode getSwitchMode() { return switchMode; }

    public void setSwitchMode(SwitchMode switchMode) { this.switchMode = switchMode; }

    /** True while a momentary switch is held down. */
    public boolean isPressed() { return pressed; }

    public void setPressed(boolean pressed) { this.pressed = pressed; }
}
