/*
 * Holds one thermostat output: which output of which device it is, the last temperature read, the
 * chosen set point and difference, the mode, and a display status. A new output starts in Heater
 * mode at 25 with difference 1, a reading of 0 and an UNKNOWN status. Thermostat's two reset
 * methods restore the readings and the chosen settings to these values separately.
 */
package ir.cyvidor.app.model.appliances;

public class ThermostatInfo {
    /**
     * PENDING is the status the Control screens show between sending a command and the device's
     * answer, as the tests check.
     */
    public enum OutputStatus { UNKNOWN, OFF, ON, PENDING }

    /** Sent to the device by ordinal: Heater 0, Cooler 1, Off 2, On 3. */
    public enum OutputMode { Heater, Cooler, Off, On }

    public static final int DEFAULT_SETT_TEMP = 25;
    public static final int DEFAULT_DIFF_TEMP = 1;

    /**
     * outputNo and deviceSerial have no setters, so they keep the values the constructor received.
     */
    private int outputNo;
    private String outputName;
    private String deviceSerial;
    private float currentTemp;
    private int settTemp = DEFAULT_SETT_TEMP;
    private int diffTemp = DEFAULT_DIFF_TEMP;
    private OutputMode outputMode = OutputMode.Heater;
    private OutputStatus outputStatus = OutputStatus.UNKNOWN;

    public ThermostatInfo(int outputNo, String outputName, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;
    }

    public int getOutputNo() { return outputNo; }

    public String getOutputName() { return outputName; }

    public void setOutputName(String outputName) { this.outputName = outputName; }

    public String getDeviceSerial() { return deviceSerial; }

    public float getCurrentTemp() { return currentTemp; }

    public void setCurrentTemp(float currentTemp) { this.currentTemp = currentTemp; }

    public int getSettTemp() { return settTemp; }

    public void setSettTemp(int settTemp) { this.settTemp = settTemp; }

    public int getDiffTemp() { return diffTemp; }

    public void setDiffTemp(int diffTemp) { this.diffTemp = diffTemp; }

    public OutputMode getOutputMode() { return outputMode; }

    public void setOutputMode(OutputMode outputMode) { this.outputMode = outputMode; }

    public OutputStatus getOutputStatus() { return outputStatus; }

    public void setOutputStatus(OutputStatus outputStatus) { this.outputStatus = outputStatus; }
}
