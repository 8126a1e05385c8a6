/*
 * Readings and settings of one power plant output. Status and mode are decoded from device
 * integers by their fromInteger methods. Temperatures use Float.MIN_VALUE as "not reported", and
 * resetValues, reached through PowerPlant.resetOutputValues, brings the readings back to that
 * state.
 */
package ir.cyvidor.app.model.appliances;

public class PowerPlantInfo {
    /** The plant's torch as the device reports it: byte 6 off, 7 on. */
    public enum Status {
        OFF, ON, PENDING, UNKNOWN;

        /**
         * Only 6 and 7 map to real states; any other value, 0 included, gives UNKNOWN. PENDING is
         * never produced here.
         */
        public static Status fromInteger(int value) {
            switch (value) {
                case 6: return OFF;
                case 7: return ON;
                default: return UNKNOWN;
            }
        }
    }

    public enum PlantMode {
        OFF(0), AUTO(1);

        private final int value;

        PlantMode(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Only the value 1 gives AUTO; every other value falls back to OFF, so fromInteger(2)
         * returns OFF.
         */
        public static PlantMode fromInteger(int value) {
            return value == AUTO.value ? AUTO : OFF;
        }
    }

    private int outputNo;
    private String outputName;
    private String deviceSerial;
    private Status status = Status.UNKNOWN;
    private PlantMode mode = PlantMode.OFF;
    /**
     * Starts at 0; resetValues leaves it, and mode, untouched.
     */
    private float diffTemp;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. Readers must
     * compare against it exactly to tell an unreported value from a real 0 degrees.
     */
    private float settTemp = Float.MIN_VALUE;
    private float insideTemperature = Float.MIN_VALUE;
    private float outsideTemperature = Float.MIN_VALUE;
    private float returnTemperature1 = Float.MIN_VALUE;
    private float returnTemperature2 = Float.MIN_VALUE;
    private float returnTemperature3 = Float.MIN_VALUE;
    /**
     * Pump bytes are stored raw; 0 is both their start value and their value after a reset.
     */
    private byte pumpStatus1;
    private byte pumpStatus2;
    private byte pumpStatus3;

    public PowerPlantInfo(int outputNo, String outputName, String deviceSerial) {
        this.outputNo = outputNo;
        this.outputName = outputName;
        this.deviceSerial = deviceSerial;
    }

    /** Forgets the readings shown last: they are unknown until the device answers. */
    void resetValues() {
        status = Status.UNKNOWN;
        settTemp = insideTemperature = outsideTemperature = Float.MIN_VALUE;
        returnTemperature1 = returnTemperature2 = returnTemperature3 = Float.MIN_VALUE;
        pumpStatus1 = pumpStatus2 = pumpStatus3 = 0;
    }

    public int getOutputNo() { return outputNo; }

    public String getOutputName() { return outputName; }

    public String getDeviceSerial() { return deviceSerial; }

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    public PlantMode getMode() { return mode; }

    public void setMode(PlantMode mode) { this.mode = mode; }

    public float getDiffTemp() { return diffTemp; }

    public void setDiffTemp(float diffTemp) { this.diffTemp = diffTemp; }

    public float getSettTemp() { return settTemp; }

    public void setSettTemp(float settTemp) { this.settTemp = settTemp; }

    public float getInsideTemperature() { return insideTemperature; }

    public void setInsideTemperature(float insideTemperature) { this.insideTemperature = insideTemperature; }

    public float getOutsideTemperature() { return outsideTemperature; }

    public void setOutsideTemperature(float outsideTemperature) { this.outsideTemperature = outsideTemperature; }

    public float getReturnTemperature1() { return returnTemperature1; }

    public void setReturnTemperature1(float value) { this.returnTemperature1 = value; }

    public float getReturnTemperature2() { return returnTemperature2; }

    public void setReturnTemperature2(float value) { this.returnTemperature2 = value; }

    public float getReturnTemperature3() { return returnTemperature3; }

    public void setReturnTemperature3(float value) { this.returnTemperature3 = value; }

    public byte getPumpStatus1() { return pumpStatus1; }

    public void setPumpStatus1(byte value) { this.pumpStatus1 = value; }

    public byte getPumpStatus2() { return pumpStatus2; }

    public void setPumpStatus2(byte value) { this.pumpStatus2 = value; }

    public byte getPumpStatus3() { return pumpStatus3; }

    public void setPumpStatus3(byte value) { this.pumpStatus3 = value; }
}
