/*
 * Opens one device's MQTT session and exchanges byte messages over it. The constructor picks the
 * broker URI and a random client id. run then installs a callback and starts an asynchronous
 * connect, whose success sets the offline buffer and subscribes to the device's app topic.
 * Messages arriving on that topic, connection changes and failures reach the single
 * MqttActionsListener, while send publishes to the device's sys topic or to a given topic.
 * stopClient releases and clears the Android client, after which isConnected reports false.
 */
package ir.cyvidor.app.io.mqtt;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.utils.Constants;

import java.util.Random;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * This class provide interaction with mqtt server
 */
public class MqttClient {

    private static final String TAG = "TCPClient";

    /**
     * The specified device
     */
    private RadkitDevice mDevice;

    /**
     * The Mqtt broker server address
     */
    private String mServerUri;

    /**
     * The AndroidMqttClient object which provides send/receive messages to/from mqtt server
     */
    private MqttAndroidClient mMqttAndroidClient;

    /**
     * Current instance of this class
     */
    private MqttClient mInstance = this;

    //Registered mqtt observers
    private MqttActionsListener mMqttActionsListener;

    public MqttClient( Context context , RadkitDevice device ) {
        mDevice = device;
        Random random = new Random();

        if (Build.VERSION.SDK_INT > 19)
            mServerUri = "ssl://" + device.getServerAddress() + ":" + device.getPortNumber();
        else
            mServerUri = "tcp://" + device.getServerAddress() + ":" + (device.getPortNumber() - 10000);
        // The id joins a random long and a random int, so two instances for the same device
        // normally get different ids.
        String clientId = "ID_" + random.nextLong() + "_" + random.nextInt();
        mMqttAndroidClient = new MqttAndroidClient( context , mServerUri, clientId);
    }

    /**
     * Uses DiscoveryCallback, so connect, disconnect and message events are turned into
     * MqttActionsListener calls.
     */
    public void run() {
        mMqttAndroidClient.setCallback(new DiscoveryCallback());
        connect( mDevice.getUser() , mDevice.getPass() );
    }

    /**
     * With a caller's callback, the listener's connected, disconnected and messageReceived are no
     * longer fired from this class; subscribe success and errors still reach it.
     */
    public void run( MqttCallbackExtended callback) {
        mMqttAndroidClient.setCallback(callback);
        connect( mDevice.getUser() , mDevice.getPass());
    }

    private void connect( String userName , String password ){

        try {
            MqttConnectOptions options = new MqttConnectOptions();
            // Paho reconnects on its own after a lost link, and a non-clean session asks the
            // broker to keep this client id's subscriptions and queued messages across those
            // reconnects.
            options.setAutomaticReconnect(true);
            options.setCleanSession(false);
            // Credentials are sent only when a user name exists; a user name with a null password
            // throws here, and the catch below reports it as connectionError.
            if( userName != null ) {
                options.setUserName( userName );
                options.setPassword( password.toCharArray() );
            }

            mMqttAndroidClient.connect( options , null , new IMqttActionListener(){

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Once connected, up to 100 publishes are held in memory while the link is
                    // down; since the oldest are not deleted, a full buffer makes publish throw,
                    // which send reports as connectionError.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    // Subscription runs only from this connect token's success; automatic
                    // reconnects report through connectComplete instead, and rely on the non-clean
                    // session to keep the subscription.
                    subscribeToTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w( "Mqtt", "Failed to connect to: " + mServerUri + exception.toString());
                    if ( mMqttActionsListener != null){
                        mMqttActionsListener.connectionError(new Exception(exception.toString()), mDevice.getServerAddress(), mDevice.getPortNumber()) ;
                    }
                }

            });
        } catch ( Exception e ) {
            e.printStackTrace();
            if( mMqttActionsListener != null){
                mMqttActionsListener.connectionError(e, mDevice.getServerAddress(), mDevice.getPortNumber());
            }
        }
    }

    private void subscribeToTopic() {
        try {
            // Messages are received at QoS 0 on the app topic built from the serial number, while
            // send without a topic writes to the sys topic of the same serial.
            String topic = Constants.makeMqttAppTopic( mDevice.getSerialNumber() );
            int qos = 0;

            mMqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt" + mInstance.toString(), "Subscribed!");

                    if ( mMqttActionsListener != null){
                        mMqttActionsListener.subscribed();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed fail!");
                    if ( mMqttActionsListener != null) {
                        mMqttActionsListener.connectionError(new Exception(exception.toString()), mDevice.getServerAddress(), mDevice.getPortNumber());
                    }
                }
            });
        } catch ( MqttException e ) {
            System.err.println("Exception on subscribing");
            e.printStackTrace();
            if ( mMqttActionsListener != null ){
                mMqttActionsListener.connectionError(e, mDevice.getServerAddress(), mDevice.getPortNumber());
            }
        }
    }

    public void send( byte[] message ) {
        String topic = Constants.makeMqttSysTopic( mDevice.getSerialNumber() );
        send( message , topic );
    }

    public void send( byte[] message , String topic ) {
        try {
            // QoS 0 and not retained, so the broker sends no acknowledgement; any exception,
            // including a null client after stopClient, ends in the catch and goes to
            // connectionError.
            mMqttAndroidClient.publish( topic , message , 0 , false);
            Log.w("Mqtt", "Published " + new String(message));
        } catch ( Exception e ) {
            Log.w("Mqtt", "Publish fail!");
            if( mMqttActionsListener != null ){
                mMqttActionsListener.connectionError( e , mDevice.getServerAddress() , mDevice.getPortNumber());
            }
        }

    }

    public void send( String message ) {
        // The string is encoded with the platform default charset before publishing.
        send( message.getBytes() );
    }

    public void send( String message , String topic) { send( message.getBytes() , topic );}

    /**
     * Unregisters the service receivers, closes and disconnects; an exception is only printed, and
     * the reference is cleared either way, so run must not be called again on this object.
     */
    public void stopClient() {
        try {
            mMqttAndroidClient.unregisterResources();
            mMqttAndroidClient.close();
            mMqttAndroidClient.disconnect();
            mMqttAndroidClient.setCallback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service forgets a disconnected client, so a stopped client is no client.
        mMqttAndroidClient = null;
    }

    /**
     * False after stopClient, because the client reference is then null.
     */
    public Boolean isConnected() { return mMqttAndroidClient != null && mMqttAndroidClient.isConnected(); }

    /**
     * Default callback installed by run(); it turns Paho events into MqttActionsListener calls.
     */
    public class DiscoveryCallback implements MqttCallbackExtended{

        @Override
        public void connectionLost(Throwable cause) {
            if( mMqttActionsListener != null )
                mMqttActionsListener.disconnected(mDevice.getServerAddress() ,  mDevice.getPortNumber() );
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.d("Mqtt " + mInstance.toString() , "messageArrived: " + message.toString());

            // Only this device's app topic is forwarded; messages on any other topic are dropped
            // without notice.
            String desired = Constants.makeMqttAppTopic(mDevice.getSerialNumber());
            if(!topic.equals(desired))
                return;

            Log.d("Mqtt " + mInstance.toString() , "messageArrived: " + message.toString());

            if ( mMqttActionsListener != null ){
                mMqttActionsListener.messageReceived(message.getPayload());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Fires for the first connect and for each automatic reconnect, but the listener gets
            // only the URI and the device port, not the reconnect flag.
            if( mMqttActionsListener != null )
                mMqttActionsListener.connected(serverURI , mDevice.getPortNumber() );
        }
    }

    //         Listener classes         //
    // Set MqttActionsListener //
    public void setMqttActionsListener( MqttActionsListener listener ){
        // Keeps a single observer, replacing any earlier one; every call site checks for null, so
        // events are dropped while none is set.
        this.mMqttActionsListener = listener;
    }

    public interface MqttActionsListener {

        void connected(String serverUri , int port);

        void disconnected(String serverAddress, int port);

        void subscribed();

        void messageReceived(byte[] msg);

        void connectionError(Exception exception, String serverAddress, int port);

    }
}
