/*
 * One dimmer output: its number on a device, an editable name, and the last level and status shown
 * for it.
 */
package ir.cyvidor.app.model.appliances;

public class DimmerInfo {
    public enum OutputStatus { UNKNOWN, ON, PENDING }

    private int outputNo;
    private String outputName;
    private String deviceSerial;
    private int outputValue;
    /**
     * Starts UNKNOWN, the same state Dimmer.resetAllOutputValues sets, until a status is stored.
     */
    private OutputStatus outputStatus = OutputStatus.UNKNOWN;

    public DimmerInfo(int outputNo, String outputName, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;
    }

    public int getOutputNo() { return outputNo; }

    public String getOutputName() { return outputName; }

    public void setOutputName(String outputName) { this.outputName = outputName; }

    public String getDeviceSerial() { return deviceSerial; }

    /** 0 (off) to 255 (full). */
    public int getOutputValue() { return outputValue; }

    /**
     * Stores any int as given; nothing in this class keeps it within 0 to 255.
     */
    public void setOutputValue(int outputValue) { this.outputValue = outputValue; }

    public OutputStatus getOutputStatus() { return outputStatus; }

    public void setOutputStatus(OutputStatus outputStatus) { this.outputStatus = outputStatus; }
}
