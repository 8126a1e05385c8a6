/*
 * One named pair of IR codes tied to a device serial, with an optional back link to the remote
 * switch that owns it.
 */
package ir.cyvidor.app.model.appliances;

import java.lang.ref.WeakReference;

/** The on and off IR codes of one remote-controlled switch. */
public class IrPair {
    private String pairName;
    private String deviceSerial;
    private byte[] onValue;
    private byte[] offValue;
    /**
     * Weak, so it does not keep the owning switch alive, and transient, so it is null after
     * deserialization until setParent is called.
     */
    private transient WeakReference<SwitchRemoteInfo> parent;

    public IrPair(String pairName, String deviceSerial, byte[] onValue, byte[] offValue) {
        this.pairName = pairName;
        this.deviceSerial = deviceSerial;
        this.onValue = onValue;
        this.offValue = offValue;
    }

    public String getPairName() { return pairName; }

    public String getDeviceSerial() { return deviceSerial; }

    public byte[] getOnValue() { return onValue; }

    public byte[] getOffValue() { return offValue; }

    public void setParent(WeakReference<SwitchRemoteInfo> parent) { this.parent = parent; }
}
