package ir.cyvidor.app.model.appliances;

/** An RGB device: two lights, outputs 1-3 (red, green, blue of light 1) and 4-6 (light 2). */
public class Rgb extends Appliance {
    private String deviceSerial;
    private String outputName1;
    private String outputName2;

    public Rgb(String name, String deviceSerial, String outputName1, String outputName2) {
        super(name, CLASS_RGB_KEY);
        this.deviceSerial = deviceSerial;
        this.outputName1 = outputName1;
        this.outputName2 = outputName2;
    }

    public String getDeviceSerial() { return deviceSerial; }

    public String getOutputName1() { return outputName1; }

    public String getOutputName2() { return outputName2; }
}
