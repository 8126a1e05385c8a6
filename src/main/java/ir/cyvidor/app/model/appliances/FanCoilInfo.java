/*
 * State of one fan coil output: power, speed, mode and setpoint, which getMode packs into a single
 * command byte.
 */
package ir.cyvidor.app.model.appliances;

public class FanCoilInfo {
    public enum FanStatus { OFF, ON }

    /**
     * getMode sends the ordinals of FanSpeed and FanMode, so reordering either enum changes the
     * bytes sent.
     */
    public enum FanSpeed { LOW, MEDIUM, FAST, AUTO }

    public enum FanMode { HEATER, COOLER, FAN, AUTO }

    private int outputNo;
    private String outputName;
    private String deviceSerial;
    private FanStatus fanStatus = FanStatus.OFF;
    private FanSpeed fanSpeed = FanSpeed.AUTO;
    private FanMode fanMode = FanMode.AUTO;
    private float settTemp = 24;

    public FanCoilInfo(int outputNo, String outputName, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;
    }

    public int getOutputNo() { return outputNo; }

    public String getOutputName() { return outputName; }

    public String getDeviceSerial() { return deviceSerial; }

    public FanStatus getFanStatus() { return fanStatus; }

    public void setFanStatus(FanStatus fanStatus) { this.fanStatus = fanStatus; }

    public FanSpeed getFanSpeed() { return fanSpeed; }

    public void setFanSpeed(FanSpeed fanSpeed) { this.fanSpeed = fanSpeed; }

    public FanMode getFanMode() { return fanMode; }

    public void setFanMode(FanMode fanMode) { this.fanMode = fanMode; }

    public float getSettTemp() { return settTemp; }

    public void setSettTemp(float settTemp) { this.settTemp = settTemp; }

    /**
     * The mode byte of a fan coil command: bit 7 power on, bits 2-3 the mode's ordinal and bits
     * 0-1 the speed's ordinal.
     */
    public int getMode() {
        // Example: ON, COOLER (ordinal 1) and FAST (ordinal 2) give 0x80 | 0x04 | 0x02 = 0x86; the
        // defaults OFF, AUTO mode and AUTO speed give 0x0C | 0x03 = 0x0F.
        return (fanStatus == FanStatus.ON ? 0x80 : 0) | (fanMode.ordinal() << 2) | fanSpeed.ordinal();
    }
}
