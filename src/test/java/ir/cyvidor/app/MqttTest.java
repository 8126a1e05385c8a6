/*
 * Runs paho's MqttClient and the MqttConnections registry against live MQTT on loopback. Each test
 * gets a fresh Host in @Before, which the MqttService binding needs, and closes it in @After. The
 * client tests record callbacks in Events, and the registry tests in status and message lists.
 * Both are polled with Host.waitFor, bounded by DeviceStub.awaitCommand, and checked against the
 * commands the stubs receive.
 */
package ir.cyvidor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.mqtt.MqttClient;
import ir.cyvidor.app.io.mqtt.MqttConnection;
import ir.cyvidor.app.io.mqtt.MqttConnections;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.utils.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStub;

/** MqttClient and MqttConnections against the mosquitto broker and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static RadkitDevice device(String serial, int port) {
        RadkitDevice device = TestHomes.device(serial, "tok" + serial, RadkitDeviceType.RelayBox06Channel);
        device.setServer("127.0.0.1", port, null, null);
        return device;
    }

    /** Records what MqttClient reports. */
    private static class Events implements MqttClient.MqttActionsListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<byte[]> messages = new CopyOnWriteArrayList<>();

        public void connected(String serverUri, int port) { events.add("connected"); }

        public void disconnected(String serverAddress, int port) { events.add("disconnected"); }

        public void subscribed() { events.add("subscribed"); }

        public void messageReceived(byte[] msg) { messages.add(msg); }

        /**
         * The entry carries host and port, so a test can tell which connection failed.
         */
        public void connectionError(Exception exception, String serverAddress, int port) {
            events.add("error " + serverAddress + ":" + port);
        }
    }

    @Test
    public void clientSubscribesReceivesItsAppTopicAndSendsToSysTopic() throws Exception {
        try (DeviceStub stub = new DeviceStub("M1", DeviceStub.Kind.RELAY_BOX).withMqtt()) {
            MqttClient client = new MqttClient(RuntimeEnvironment.getApplication(), device("M1", DeviceStub.TLS_PORT));
            Events events = new Events();
            client.setMqttActionsListener(events);
            client.run();
            // Subscription is the last step, so once it is seen both the connection check and the
            // earlier "connected" event must hold.
            assertTrue(Host.waitFor(() -> events.events.contains("subscribed")));
            assertTrue(client.isConnected());
            assertTrue(events.events.contains("connected"));

            // Asks for channel 3 to be switched on; the stub's copy of command 3 has 3, 1 at bytes
            // 7 and 8.
            client.send(CommandFactory.makeSwitchControl("tokM1x", (byte) 3, true));
            assertArrayEquals(new byte[]{3, 1}, java.util.Arrays.copyOfRange(stub.awaitCommand(3, 5000), 7, 9));
            assertTrue(Host.waitFor(() -> events.messages.size() == 1));
            // The listener gets the raw payload that came back on the app topic.
            assertArrayEquals(new byte[]{'1', 'x', 3, 0, 4}, events.messages.get(0));

            // Calls the callback directly: the sys-topic message is dropped and only the app-topic
            // one reaches the listener, so the count goes from 1 to 2.
            client.new DiscoveryCallback().messageArrived(Constants.makeMqttSysTopic("M1"), new MqttMessage(new byte[]{1}));
            client.new DiscoveryCallback().messageArrived(Constants.makeMqttAppTopic("M1"), new MqttMessage(new byte[]{2}));
            assertEquals(2, events.messages.size());
            assertArrayEquals(new byte[]{2}, events.messages.get(1));
            client.stopClient();
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void clientReportsARefusedConnection() {
        // Nothing listens on port 18999, so run ends in an error event for that address.
        MqttClient client = new MqttClient(RuntimeEnvironment.getApplication(), device("M2", 18999));
        Events events = new Events();
        client.setMqttActionsListener(events);
        client.run();
        assertTrue(Host.waitFor(() -> events.events.contains("error 127.0.0.1:18999")));
        assertFalse(client.isConnected());

        RadkitDevice noPassword = device("M3", DeviceStub.TLS_PORT);
        // A user with a null password.
        noPassword.setServer("127.0.0.1", DeviceStub.TLS_PORT, "user", null);
        MqttClient client3 = new MqttClient(RuntimeEnvironment.getApplication(), noPassword);
        client3.setMqttActionsListener(events);
        client3.run();
        // Checked right after run with no waitFor, so this error is reported before run returns.
        assertTrue(events.events.contains("error 127.0.0.1:" + DeviceStub.TLS_PORT));
    }

    @Test
    public void connectionsConnectAskForStatusPublishAndStop() throws Exception {
        try (DeviceStub a = new DeviceStub("A", DeviceStub.Kind.RELAY_BOX).withMqtt();
             DeviceStub b = new DeviceStub("B", DeviceStub.Kind.DIMMER).withMqtt()) {
            RadkitDevice deviceA = device("A", DeviceStub.TLS_PORT);
            // B is built only for its side effect of being present in the home with a server.
            device("B", DeviceStub.TLS_PORT);
            // LAN has no server set, so the registry holds no connection for it.
            TestHomes.device("LAN", "tokLAN", RadkitDeviceType.Dimmer);
            MqttConnections connections = MqttConnections.getInstance(RuntimeEnvironment.getApplication(), true);
            assertNotNull(connections.getConnection("A"));
            assertNotNull(connections.getConnection("B"));
            assertEquals(null, connections.getConnection("LAN"));
            // Publishing before connectAll returns false.
            assertFalse(connections.publish("A", Constants.makeMqttSysTopic("A"), new byte[]{1}));

            List<String> statuses = new CopyOnWriteArrayList<>();
            List<String> received = new CopyOnWriteArrayList<>();
            // Status updates are recorded as "handle status" and messages as "handle topic", for
            // matching below.
            connections.connectAll((connection, status) -> statuses.add(connection.getHandle() + " " + status),
                    (connection, topic, message) -> received.add(connection.getHandle() + " " + topic));
            assertTrue(Host.waitFor(() -> statuses.contains("A DEVICE_CONNECTED") && statuses.contains("B DEVICE_CONNECTED")));
            // A reports CONNECTED before DEVICE_CONNECTED.
            assertTrue(statuses.indexOf("A CONNECTED") < statuses.indexOf("A DEVICE_CONNECTED"));
            assertTrue(deviceA.isMqttConnected());
            assertTrue(received.contains("A " + Constants.makeMqttAppTopic("A")));
            // Connecting alone makes a status request reach A, starting with its token.
            assertArrayEquals("tokA".getBytes(), java.util.Arrays.copyOf(a.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000), 4));

            assertTrue(connections.publish("A", Constants.makeMqttSysTopic("A"), CommandFactory.makeSwitchControl("tokA00", (byte) 1, true)));
            assertNotNull(a.awaitCommand(CommandFactory.CODE_SWITCH_CONTROL, 5000));
            connections.requestDeviceStatus("B");
            assertNotNull(b.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000));
            // Two status requests are awaited at B; connecting already sent it one, as A showed
            // above.
            assertNotNull(b.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000));
            connections.requestDevicesStatus();
            assertNotNull(a.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000));
            assertNotNull(b.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000));

            // Stops A only; its status, toString text and the device's MQTT flag all show it
            // disconnected.
            connections.stopClient("A");
            assertTrue(Host.waitFor(() -> statuses.contains("A DISCONNECTED")));
            assertTrue(connections.getConnection("A").toString().endsWith("Disconnected from 127.0.0.1"));
            assertFalse(deviceA.isMqttConnected());
            // stopAll then stops B, which is still connected.
            connections.stopAll();
            assertTrue(Host.waitFor(() -> statuses.contains("B DISCONNECTED")));
        }
    }

    @Test
    public void connectionToStringShowsEachStatus() {
        // Never connected, so toString shows the initial status.
        MqttConnection connection = MqttConnection.createConnection("H", "client", "host", 18884,
                RuntimeEnvironment.getApplication(), true);
        // The text is the client id, a newline and a space, the status phrase, a space, then the
        // host.
        assertEquals("client\n Unknown status host", connection.toString());
        String[][] expected = {{"CONNECTED", "Connected to"}, {"DISCONNECTED", "Disconnected from"},
                {"CONNECTING", "Connecting to"}, {"DISCONNECTING", "Disconnecting from"}, {"ERROR", "Error connecting to"}};
        for (String[] e : expected) {
            connection.changeConnectionStatus(MqttConnection.ConnectionStatus.valueOf(e[0]));
            assertEquals("client\n " + e[1] + " host", connection.toString());
        }
    }
}
