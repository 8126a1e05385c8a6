package ir.cyvidor.app.model.appliances;

/** One learned IR code. A TV button's name is the name of its drawable. */
public class IrButton {
    private String buttonLabel;
    private String buttonName;
    private String deviceSerial;
    private byte[] buttonValue;

    public IrButton(String buttonLabel, String buttonName, String deviceSerial) {
        this.buttonLabel = buttonLabel;
        this.buttonName = buttonName;
        this.deviceSerial = deviceSerial;
    }

    public String getButtonLabel() { return buttonLabel; }

    public String getButtonName() { return buttonName; }

    public String getDeviceSerial() { return deviceSerial; }

    /** Null until the code is learned. */
    public byte[] getButtonValue() { return buttonValue; }

    public void setButtonValue(byte[] buttonValue) { this.buttonValue = buttonValue; }
}
