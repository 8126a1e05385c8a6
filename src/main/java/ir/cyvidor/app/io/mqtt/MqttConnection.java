/*
 * Holds one MQTT client together with its handle, host, port, TLS flag, connect options,
 * subscribed topics and current status. createConnection builds the broker URI and the client, and
 * updateConnection rebuilds the client for new settings. Status changes go through
 * changeConnectionStatus, which notifies each registered PropertyChangeListener, and toString
 * renders the status as a localized phrase. MqttConnections reads the options and the first
 * subscription when it connects the client.
 */
package ir.cyvidor.app.io.mqtt;

import android.content.Context;

import ir.cyvidor.app.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A client handle class corresponding to a connection: the status of the connection and the client
 * used for the connection
 */
public class MqttConnection {

    private static final String activityClass = "org.eclipse.paho.android.sample.activity.MainActivity";

    /**
     * Key for MqttConnections' map and the only field equals compares.
     */
    private String clientHandle = null;
    private String clientId = null;
    private String host = null;
    /**
     * Stored as passed in; for non-TLS the URI uses this minus 10000, so getPort need not match
     * the URI's port.
     */
    private int port = 0;
    private Context context = null;
    /**
     * Null until addConnectionOptions is called; MqttConnections hands it to connect as stored.
     */
    private MqttConnectOptions mqttConnectOptions;
    private ConnectionStatus status = ConnectionStatus.NONE;
    private MqttAndroidClient client = null;
    private boolean tlsConnection = false;

    private final ArrayList<PropertyChangeListener> listeners = new ArrayList<>();
    /**
     * Subscriptions in the order added; the first one serves as the global topic.
     */
    private final ArrayList<String> topics = new ArrayList<>();

    private MqttConnection(String clientHandle, String clientId, String host, int port, Context context, MqttAndroidClient client, boolean tlsConnection) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = host;
        this.port = port;
        this.context = context;
        this.client = client;
        this.tlsConnection = tlsConnection;
    }

    public static MqttConnection createConnection(String clientHandle, String clientId, String host, int port, Context context, boolean tlsConnection) {
        String uri;
        if(tlsConnection)
            uri = "ssl://" + host + ":" + port;
        else
            uri = "tcp://" + host + ":" + (port - 10000);

        MqttAndroidClient client = new MqttAndroidClient(context, uri, clientId, new MemoryPersistence());

        return new MqttConnection(clientHandle, clientId, host, port, context, client, tlsConnection);
    }

    /**
     * Replaces the client object with one built from the new settings, without the
     * MemoryPersistence used by createConnection. Callbacks set on the old client don't carry
     * over, so addMqttCallback must be called again. The handle, options and topics stay as they
     * were.
     */
    public void updateConnection(String clientId, String host, int port, boolean tlsConnection) {
        String uri;
        if(tlsConnection)
            uri = "ssl://" + host + ":" + port;
        else
            uri = "tcp://" + host + ":" + (port - 10000);

        this.clientId = clientId;
        this.host = host;
        this.port = port;
        this.tlsConnection = tlsConnection;

        client = new MqttAndroidClient(context, uri, clientId);
    }


    public String getHandle() {
        return clientHandle;
    }

    /**
     * @return connected flag
     */
    public boolean isConnected(){
        return client != null && client.isConnected();
    }

    public enum ConnectionStatus {
        /**
         * client is in the state of connecting.
         */
        CONNECTING,
        /**
         * client is in the state of connected.
         */
        CONNECTED,
        /**
         * client is in the state of device connected.
         */
        DEVICE_CONNECTED,
        /**
         * client is in the state of disconnecting
         */
        DISCONNECTING,
        /**
         * client is in the state of disconnected
         */
        DISCONNECTED,
        /**
         * some error occurred, and could not be recovered.
         */
        ERROR,
        /**
         * default state
         */
        NONE
    }

    /**
     * The event carries null old and new values, so it only signals that the status changed and
     * does not carry the status itself.
     */
    public void changeConnectionStatus(ConnectionStatus connectionStatus){
        status = connectionStatus;
        notifyListeners(new PropertyChangeEvent(this, "connectionStatus", null, null));
    }

    @Override
    public String toString() {
        // Output is the client id, a line break, the localized status phrase, then the host.
        StringBuffer sb = new StringBuffer();
        sb.append(this.clientId+"\n ");
        switch(status){
            case CONNECTED:
                sb.append(this.context.getString(R.string.connection_connected_to));
                break;
            case DISCONNECTED:
                sb.append(this.context.getString(R.string.connection_disconnected_from));
                break;
            case NONE:
                sb.append(this.context.getString(R.string.connection_unknown_status));
                break;
            case CONNECTING:
                sb.append(this.context.getString(R.string.connection_connecting_to));
                break;
            case DISCONNECTING:
                sb.append(this.context.getString(R.string.connection_disconnecting_from));
                break;
            case ERROR:
                sb.append(this.context.getString(R.string.connection_error_connecting_to));
                break;
        }

        sb.append(" "+host);

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two connections are equal when their handles match, whatever their host, port or status.
        if (!(o instanceof MqttConnection))
            return false;
        return clientHandle.equals(( (MqttConnection) o).clientHandle );
    }

    public String getId(){
        return clientId;
    }

    public String getHostName() {
        return host;
    }

    public MqttAndroidClient getClient(){
        return client;
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions){
        this.mqttConnectOptions = connectOptions;
    }

    public MqttConnectOptions getConnectionOptions(){
        return mqttConnectOptions;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(PropertyChangeEvent propertyChangeEvent) {
        for (PropertyChangeListener l : listeners)
            l.propertyChange(propertyChangeEvent);
    }

    public int getPort() {
        return port;
    }

    /**
     * Reports the TLS flag as 1 or 0 rather than as a boolean.
     */
    public int isSSL() {
        return tlsConnection ? 1 : 0;
    }

    /**
     * The first added subscription; throws IndexOutOfBoundsException when none was added, so
     * addSubscription must come before MqttConnections connects this client.
     */
    public String getGlobalTopic() {
        return topics.get(0);
    }

    public void addSubscription(String s) {
        topics.add(s);
    }

    /**
     * Does nothing without a client, and applies only to the current client object.
     */
    public void addMqttCallback(MqttCallback callback) {
        if(this.client != null)
            this.client.setCallback(callback);
    }
}
