/*
 * Holds one device's identity, token, link kind and network settings. ConnectionService reads the
 * LAN pair to open TCP and the token to stamp each command.
 */
package ir.cyvidor.app.model;

/**
 * A device of the home. The LAN address and port give its TCP link; the server address, port,
 * user and password give its MQTT broker.
 */
public class RadkitDevice {
    private String serialNumber;
    private String internetToken;
    private RadkitDeviceType deviceType = RadkitDeviceType.UNKNOWN;
    /**
     * Starts DIRECT, and only setBusMaster changes it; nothing here turns a device back to DIRECT.
     */
    private RadkitDeviceConnectionType connectionType = RadkitDeviceConnectionType.DIRECT;
    private String busMasterDeviceSerial;
    private String localAddress;
    /**
     * ConnectionService opens a TCP link only when localAddress is non-null and this is above
     * zero, so 0 means no LAN link.
     */
    private int localPort;
    private String serverAddress;
    private int portNumber;
    private String user;
    private String pass;
    /**
     * transient, so it is left out when the device is serialized; it holds only the live MQTT
     * state.
     */
    private transient boolean mqttConnected;

    public RadkitDevice(String serialNumber, String internetToken, RadkitDeviceType deviceType) {
        this.serialNumber = serialNumber;
        this.internetToken = internetToken;
        this.deviceType = deviceType;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getInternetToken() { return internetToken; }

    public RadkitDeviceType getDeviceType() { return deviceType; }

    public RadkitDeviceConnectionType getConnectionType() { return connectionType; }

    public String getBusMasterDeviceSerial() { return busMasterDeviceSerial; }

    /** Puts this device on the bus of the given master device. */
    public void setBusMaster(String busMasterDeviceSerial) {
        // Sets both fields together, so a BUS device always carries a master serial;
        // ConnectionService drops commands whose master is not in the home.
        this.connectionType = RadkitDeviceConnectionType.BUS;
        this.busMasterDeviceSerial = busMasterDeviceSerial;
    }

    public String getLocalAddress() { return localAddress; }

    public int getLocalPort() { return localPort; }

    public void setLocalAddress(String localAddress, int localPort) {
        this.localAddress = localAddress;
        this.localPort = localPort;
    }

    public String getServerAddress() { return serverAddress; }

    public int getPortNumber() { return portNumber; }

    public String getUser() { return user; }

    public String getPass() { return pass; }

    public void setServer(String serverAddress, int portNumber, String user, String pass) {
        this.serverAddress = serverAddress;
        this.portNumber = portNumber;
        this.user = user;
        this.pass = pass;
    }

    public boolean isMqttConnected() { return mqttConnected; }

    public void setMqttConnected(boolean mqttConnected) { this.mqttConnected = mqttConnected; }
}
