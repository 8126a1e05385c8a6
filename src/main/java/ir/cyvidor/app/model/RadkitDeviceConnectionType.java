package ir.cyvidor.app.model;

/**
 * DIRECT: the device has its own network link. BUS: it is reached through its bus master.
 */
public enum RadkitDeviceConnectionType {
    DIRECT,
    BUS
}
