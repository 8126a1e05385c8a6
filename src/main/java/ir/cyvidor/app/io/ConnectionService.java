/*
 * Runs as an Android service that, when created, starts one reconnecting TCP thread per home
 * device that has a LAN address and port, and asks MqttConnections to connect all its links.
 * Outgoing commands enter through send, which stamps the token and then queues the write on one
 * writer thread. That thread tries the device's TCP link first and publishes over MQTT otherwise.
 * Incoming TCP bytes, MQTT app-topic messages and link state changes become intents whose action
 * names the event. The static instance exists only between onCreate and onDestroy, so callers of
 * getInstance must check for null.
 */
package ir.cyvidor.app.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.io.mqtt.MqttConnection;
import ir.cyvidor.app.io.mqtt.MqttConnections;
import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a TCP link to each device that has a LAN address and the MQTT links of MqttConnections,
 * carries commands to the devices and broadcasts, inside the app, what they answer and each
 * change of a link.
 */
public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";
    /**
     * Extra holding the device serial or MQTT connection handle in every broadcast.
     */
    public static final String HANDLE_BUNDLE_KEY = "HANDLE_BUNDLE_KEY";
    /**
     * Extra holding the received bytes; only data broadcasts set it.
     */
    public static final String DATA_BUNDLE_KEY = "DATA_BUNDLE_KEY";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Pause before each reconnect, after a failed connect and after a lost link alike.
     */
    private static final int RETRY_DELAY_MS = 3000;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads see the change.
     */
    private static volatile ConnectionService sInstance;

    /**
     * One link per device serial, filled only in onCreate; concurrent because send reads it on
     * callers' threads while onDestroy clears it.
     */
    private final Map<String, TcpLink> mTcpLinks = new ConcurrentHashMap<>();
    /**
     * One thread runs every write, so writes and publishes never overlap and callers never block
     * on the network.
     */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private MqttConnections mMqttConnections;
    /**
     * Read by each TcpLink loop; onDestroy clears it before closing sockets so the threads end
     * instead of retrying.
     */
    private volatile boolean mRunning;

    /** The running service, or null. */
    public static ConnectionService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mRunning = true;
        // Only devices with both a LAN address and a positive port get a TCP link; the rest are
        // reached over MQTT. A device added to the home later gets no link until the service is
        // created again.
        for (RadkitDevice device : DataProvider.getInstance(this).getHome().getDevices()) {
            if (device.getLocalAddress() != null && device.getLocalPort() > 0) {
                TcpLink link = new TcpLink(device);
                mTcpLinks.put(device.getSerialNumber(), link);
                link.start();
            }
        }
        mMqttConnections = MqttConnections.getInstance(this, true);
        // Status changes go to onMqttStatus; a message is broadcast as data only when it arrives
        // on the app topic of its connection's own handle, and other topics are dropped.
        mMqttConnections.connectAll(this::onMqttStatus, (connection, topic, message) -> {
            if (topic.equals(Constants.makeMqttAppTopic(connection.getHandle())))
                broadcast("ir.radkit.mqtt.data", connection.getHandle(), message);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // carries no work.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so each TcpLink that fails on its closed socket returns at once without
        // broadcasting.
        mRunning = false;
        for (TcpLink link : mTcpLinks.values())
            link.close();
        mTcpLinks.clear();
        if (mMqttConnections != null)
            mMqttConnections.stopAll();
        // shutdownNow drops any sends still queued.
        mWriter.shutdownNow();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; other components reach the service through getInstance.
        return null;
    }

    /**
     * Sends a command to a device. Its first six bytes become the internet token of the device,
     * or of its bus master for a BUS device. It goes on the TCP link when that is connected, else
     * to the device's MQTT sys topic.
     */
    public void send(String serial, byte[] command) {
        Home home = DataProvider.getInstance(this).getHome();
        RadkitDevice device = home.getDeviceBySerial(serial);
        // A command for an unknown serial, or a null command, is dropped silently.
        if (device == null || command == null) return;
        RadkitDevice tokenOwner = device;
        if (device.getConnectionType() == RadkitDeviceConnectionType.BUS) {
            // A BUS device is stamped with its master's token; if the master is missing from the
            // home, the command is dropped.
            tokenOwner = home.getDeviceBySerial(device.getBusMasterDeviceSerial());
            if (tokenOwner == null) return;
        }
        // Works on a copy, so the caller's array keeps its own first bytes.
        final byte[] data = Arrays.copyOf(command, command.length);
        byte[] token = tokenOwner.getInternetToken().getBytes(StandardCharsets.UTF_8);
        // Copies at most UID_LENGTH bytes and never past the command's end: a 4-byte command takes
        // only 4 token bytes, and a 3-byte token overwrites only the first 3. The token length is
        // counted in UTF-8 bytes, not characters.
        System.arraycopy(token, 0, data, 0, Math.min(Math.min(token.length, CommandFactory.UID_LENGTH), data.length));

        // Looked up by the target's own serial, so a BUS device without its own link goes over
        // MQTT even when its master has a TCP link.
        final TcpLink link = mTcpLinks.get(serial);
        mWriter.execute(() -> {
            // write returns false when the link is not connected or the write fails; in both cases
            // the same bytes go to MQTT.
            if (link != null && link.write(data))
                return;
            if (!mMqttConnections.publish(serial, Constants.makeMqttSysTopic(serial), data))
                Log.w(TAG, "no link to " + serial);
        });
    }

    private void onMqttStatus(MqttConnection connection, MqttConnection.ConnectionStatus status) {
        String action;
        // Status values not listed here send no broadcast.
        switch (status) {
            case CONNECTED: action = "ir.radkit.mqtt.connected"; break;
            case DEVICE_CONNECTED: action = "ir.radkit.mqtt.device.connected"; break;
            case DISCONNECTED: action = "ir.radkit.mqtt.disconnected"; break;
            case ERROR: action = "ir.radkit.mqtt.connect.failed"; break;
            default: return;
        }
        broadcast(action, connection.getHandle(), null);
    }

    private void broadcast(String action, String serial, byte[] data) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        intent.putExtra(HANDLE_BUNDLE_KEY, serial);
        if (data != null) intent.putExtra(DATA_BUNDLE_KEY, data);
        sendBroadcast(intent);
    }

    /** The TCP link of one device: connects, reads each message and connects again when lost. */
    private class TcpLink extends Thread {
        private final RadkitDevice mDevice;
        private volatile Socket mSocket;

        TcpLink(RadkitDevice device) {
            // The thread name carries the serial; daemon, so a link thread does not keep the JVM
            // alive by itself.
            super("tcp-" + device.getSerialNumber());
            mDevice = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            String serial = mDevice.getSerialNumber();
            while (mRunning) {
                // try-with-resources closes the socket at the end of each round, whether by end of
                // stream or by error.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(mDevice.getLocalAddress(), mDevice.getLocalPort()), CONNECT_TIMEOUT_MS);
                    // Set before the status request so that send finds the link connected and uses
                    // TCP for it.
                    mSocket = socket;
                    broadcast("ir.radkit.tcp.connected", serial, null);
                    // as the MQTT links do, ask the device for its status once linked
                    send(serial, CommandFactory.makeRequestStatus("xxxyyy", (byte) 0));
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    // Each read of up to 1024 bytes becomes one data broadcast, so one device
                    // message may span several intents or share one. read returns -1 when the
                    // device closes the link, which ends the round.
                    while ((n = in.read(buffer)) > 0)
                        broadcast("ir.radkit.tcp.data", serial, Arrays.copyOf(buffer, n));
                    mSocket = null;
                    broadcast("ir.radkit.tcp.disconnected", serial, null);
                } catch (IOException e) {
                    // A set socket means the connect had succeeded, so the error is a dropped
                    // link; otherwise the connect itself failed or timed out.
                    boolean wasConnected = mSocket != null;
                    mSocket = null;
                    // An error after onDestroy comes from the service closing the socket, so the
                    // thread ends without a broadcast.
                    if (!mRunning) return;
                    broadcast(wasConnected ? "ir.radkit.tcp.disconnected" : "ir.radkit.tcp.connect.failed", serial, null);
                }
                try {
                    // Reached after every round, so a device that refuses connections is retried
                    // every RETRY_DELAY_MS; the interrupt from close ends the thread here.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        boolean write(byte[] data) {
            // Read once, because the link thread may clear the field at any moment.
            Socket socket = mSocket;
            if (socket == null) return false;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            // The interrupt ends the retry sleep; closing the socket makes a blocked read throw,
            // so the loop then sees mRunning false.
            interrupt();
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
