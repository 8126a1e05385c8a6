/*
 * Keeps a process-wide registry of MqttConnection objects keyed by handle, loaded from
 * MqttConnectionFactory, and drives them. connectAll stores the status and message listeners, then
 * connects each client on its own thread. A successful connect subscribes to the connection's
 * global topic, asks the device for its status and reports CONNECTED. The code treats handles as
 * device serial numbers: it looks up the RadkitDevice whose MQTT flag notifyConnectionStatus
 * updates, and publishes with the serial as handle.
 */
package ir.cyvidor.app.io.mqtt;

import android.content.Context;
import android.util.Log;

import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.data.utils.MqttConnectionFactory;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A class to act as a central point for interacting with connections
 */
public class MqttConnections {

    private static MqttConnections sInstance;

    /**
     * forceRefresh builds a new instance whose map is reloaded from the factory; callers holding
     * the old instance keep it and its clients.
     */
    public static synchronized MqttConnections getInstance(Context context, boolean forceRefresh) {
        if ( sInstance == null || forceRefresh )
            sInstance = new MqttConnections( context );
        return sInstance;
    }

    //The connections
    private HashMap<String, MqttConnection> mConnections = new HashMap<>( );

    //The persistence layer
    private DataProvider mPersistence;


    /**
     * A factory exception is printed and leaves the map with whatever was added before it,
     * possibly nothing, in which case connectAll connects nothing.
     */
    private MqttConnections( Context context ) {
        mPersistence = DataProvider.getInstance( context );
        try {
            for ( MqttConnection d : MqttConnectionFactory.MakeDeviceConnections( context ) ) {
                mConnections.put( d.getHandle() , d );
            }
        } catch ( Exception e ) {
            e.printStackTrace( );
        }
    }

    /**
     * Gets a specific connection.
     * @param clientHandle the client for the connection
     * @return connection
     */
    public MqttConnection getConnection(String clientHandle) {
        // Returns null for an unregistered handle.
        return mConnections.get(clientHandle);
    }

    /**
     * The handle must be registered: an unknown one gives a null connection and a
     * NullPointerException here, on the caller's thread.
     */
    public void connectClient(final String clientHandle){
        final MqttConnection connection = getConnection(clientHandle);
        final MqttAndroidClient client = connection.getClient();

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clients that are already connected are left alone, so a second connectAll
                    // doesn't reconnect them.
                    if(client != null && !client.isConnected()){
                        client.setTraceEnabled(true);
                        client.setTraceCallback(new MqttTraceCallback());

                        // The callbacks are in place before connect() is called, so a quick
                        // connection or an early message still reaches them.
                        client.setCallback(new ClientMqttCallback(connection));
                        // connect is asynchronous and its outcome arrives in ClientActionCallback,
                        // whose constructor reads getGlobalTopic and so needs at least one
                        // subscription on the connection.
                        client.connect(connection.getConnectionOptions(), null, new ClientActionCallback(connection));

                        Log.i("MqttConnections", "Connecting with ClientID:" + client.getClientId());

                        client.setTraceEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Listeners are stored before any client starts, so early callbacks find them; a later call
     * replaces both.
     */
    public void connectAll( OnConnectionStatusChanged onConnectionStatusChanged, OnMessageReceived onMessageReceived) {
        mOnConnectionStatusChanged = onConnectionStatusChanged;
        mOnMessageReceived = onMessageReceived;
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            connectClient(entry.getValue().getHandle());
        }
    }

    private class ClientMqttCallback implements MqttCallback{

        private final MqttConnection mConnection;

        ClientMqttCallback(MqttConnection connection) {
            this.mConnection = connection;
        }

        @Override
        public void connectionLost(Throwable cause) {
            notifyConnectionStatus( mConnection , MqttConnection.ConnectionStatus.DISCONNECTED );
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Any message on any subscribed topic is forwarded first and then marks the connection
            // DEVICE_CONNECTED, the only status that sets the device's MQTT flag to true.
            if(mOnMessageReceived != null)
                mOnMessageReceived.messageReceived(mConnection, topic, message.getPayload());

            notifyConnectionStatus( mConnection , MqttConnection.ConnectionStatus.DEVICE_CONNECTED );
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    private class ClientActionCallback implements IMqttActionListener{

        private final MqttAndroidClient mClient;
        private final String mGlobalTopic;
        private final MqttConnection mConnection;

        ClientActionCallback (MqttConnection connection) {
            mClient = connection.getClient();
            mGlobalTopic = connection.getGlobalTopic();
            mConnection = connection;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            try {
                // Subscribes at QoS 0, then sends a status request, so that a reply arriving as a
                // message moves the status on from CONNECTED to DEVICE_CONNECTED. If subscribe
                // throws, the request is skipped but CONNECTED is still reported.
                mClient.subscribe(mGlobalTopic, 0);
                requestDeviceStatus( mConnection.getHandle());
            } catch (MqttException e) {
                e.printStackTrace();
            }

            notifyConnectionStatus( mConnection , MqttConnection.ConnectionStatus.CONNECTED );
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // A failed connect reports ERROR, which also sets the device's MQTT flag to false.
            notifyConnectionStatus( mConnection , MqttConnection.ConnectionStatus.ERROR );

        }
    }

    /**
     * Unknown handles are ignored; if any step throws, the exception is printed and DISCONNECTED
     * is not reported.
     */
    public void stopClient(String clientHandle){
        MqttConnection connection =  getConnection(clientHandle);
        if(connection == null)
            return;

        MqttAndroidClient client = connection.getClient();
        try {
            client.unregisterResources();
            client.close();
            client.disconnect();
            client.setCallback(null);
            notifyConnectionStatus( connection, MqttConnection.ConnectionStatus.DISCONNECTED );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAll(){
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            stopClient(entry.getValue().getHandle());
        }
    }

    /**
     * Builds a status request from the device's internet token with a zero byte argument and
     * publishes it to the device's sys topic on a new thread. It returns early when no device
     * matches the handle, and publish failures are dropped. The handle must be registered, or
     * getHandle throws.
     */
    public void requestDeviceStatus( String deviceHandle ){
        final MqttConnection connection =  getConnection(deviceHandle);
        RadkitDevice device = mPersistence.getHome().getDeviceBySerial( connection.getHandle() );
        if (device == null) return;

        final byte[] message = CommandFactory.makeRequestStatus( device.getInternetToken() , ( byte ) 0 );

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                publish( device.getSerialNumber() , Constants.makeMqttSysTopic(device.getSerialNumber()) , message);
            }
        });
        t.start();
    }

    /**
     * Sends the same request for each registered connection that has a matching device, one thread
     * per device; connections without a device are skipped.
     */
    public void requestDevicesStatus( ){
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            final MqttConnection connection =  entry.getValue();

            RadkitDevice device = mPersistence.getHome().getDeviceBySerial( connection.getHandle() );
            if (device == null) continue;

            final byte[] message = CommandFactory.makeRequestStatus( device.getInternetToken() , ( byte ) 0 );
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    publish( device.getSerialNumber() , Constants.makeMqttSysTopic(device.getSerialNumber()) , message);
                }
            });
            t.start();

        }

    }

    /**
     * Routes Paho's trace output to logcat; connectClient turns tracing on.
     */
    private class MqttTraceCallback implements MqttTraceHandler{

        @Override
        public void traceDebug(String tag, String message) {
            Log.i(tag, message);
        }

        @Override
        public void traceError(String tag, String message) {
            Log.e(tag, message);
        }

        @Override
        public void traceException(String tag, String message, Exception e) {
            Log.e(tag, message, e);

        }
    }


    /**
     * Publish / send message to topic
     * @param clientHandle the client for the connection
     * @param topicName the topic to send the message to
     * @param message the payload of the message
     * @return true if the message has published
     */
    public boolean publish(String clientHandle, String topicName, byte[] message){
        // Returns false for an unknown handle, a null client, or anything the private overload
        // rejects; messages sent through here are never retained.
        MqttConnection connection= getConnection(clientHandle);
        if(connection == null)
            return false;

        MqttAndroidClient client = connection.getClient();
        if(client == null)
            return false;

            return publish(client, topicName, message, false);
    }

    private boolean publish(MqttAndroidClient client, String topicName, byte[] msg, boolean retained){

        if(client == null)
            return false;

        // Publishes only while connected; otherwise it returns false at once and the message is
        // dropped, not buffered.
        if (client.isConnected()) {
            MqttMessage message = new MqttMessage(new byte[0]);
            // A null message becomes an empty retained message, which under MQTT clears the
            // broker's retained message on that topic.
            if (msg == null)
                message.setRetained(true);
            else {
                message.setRetained(retained);
                message.setPayload(msg);
            }
            try {
                // True means the client accepted the message; delivery then happens asynchronously
                // at MqttMessage's default QoS.
                client.publish(topicName, message);
                return true;
            } catch (MqttException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    //         Event listener         //
    // Add ConnectionStatus listener //

    public interface OnConnectionStatusChanged  {
        void connectionStatusChanged(MqttConnection connection, MqttConnection.ConnectionStatus status);
    }

    // Add MessageReceived listener //
    public interface OnMessageReceived  {
        void messageReceived(MqttConnection connection, String topic, byte[] message);
    }

    /**
     * Set by connectAll and read from the callbacks; both stay null until then, so events before
     * connectAll reach no listener.
     */
    private OnConnectionStatusChanged mOnConnectionStatusChanged;
    private OnMessageReceived mOnMessageReceived;

    /**
     * Only DEVICE_CONNECTED sets the device's MQTT flag to true. Every other status, including
     * CONNECTED, resets it to false. The connection takes the status, and listeners are notified
     * even when no device matches the handle.
     */
    private void notifyConnectionStatus(MqttConnection connection, MqttConnection.ConnectionStatus status ){
        connection.changeConnectionStatus( status );
        RadkitDevice device = mPersistence.getHome().getDeviceBySerial( connection.getHandle() );
        if (device != null) {
            if(status == MqttConnection.ConnectionStatus.DEVICE_CONNECTED )
                device.setMqttConnected( true );
            else
                device.setMqttConnected( false );
        }
        if(mOnConnectionStatusChanged != null){
            mOnConnectionStatusChanged.connectionStatusChanged( connection , status );
        }
    }
}
