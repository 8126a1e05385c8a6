/*
 * Runs ConnectionService against a DeviceStub on the loopback address and checks which link
 * carries a command and which token it bears. The first test sends over TCP while that link is up,
 * then over MQTT once the stub drops it. The second sends for a device with a bus master, using
 * the master's token. Each test waits on Host for the connected broadcasts, then for the stub to
 * receive the command, then for the service to rebroadcast the reply.
 */
package ir.cyvidor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    /**
     * The first six bytes of a command hold the device token, e.g. "tokR01".
     */
    private static byte[] token(byte[] command) {
        return Arrays.copyOf(command, 6);
    }

    @Test
    public void sendsOverTcpWhileTheLinkIsUpThenOverMqtt() throws Exception {
        try (DeviceStub stub = new DeviceStub("RELAY", DeviceStub.Kind.RELAY_BOX).withMqtt(); Host host = new Host()) {
            RadkitDevice device = TestHomes.device("RELAY", "tokR01", RadkitDeviceType.RelayBox06Channel);
            device.setLocalAddress("127.0.0.1", stub.getPort());
            device.setServer("127.0.0.1", DeviceStub.TLS_PORT, null, null);
            ConnectionService service = host.startConnectionService();
            assertNotNull(host.awaitBroadcast("ir.radkit.tcp.connected", "RELAY"));
            assertNotNull(host.awaitBroadcast("ir.radkit.mqtt.connected", "RELAY"));

            // The command is built with "xxxyyy", yet the stub receives "tokR01": the service
            // writes the device's own token in before sending.
            service.send("RELAY", CommandFactory.makeSwitchControl("xxxyyy", (byte) 2, true));
            byte[] command = stub.awaitCommand(CommandFactory.CODE_SWITCH_CONTROL, 5000);
            assertArrayEquals("tokR01".getBytes(StandardCharsets.UTF_8), token(command));
            Intent reply = host.awaitReply("ir.radkit.tcp.data", "RELAY", 3);
            assertArrayEquals(new byte[]{3, 0, 2}, reply.getByteArrayExtra("DATA_BUNDLE_KEY"));

            // With TCP gone, the same send goes out over MQTT. Its reply data starts with two
            // extra bytes, '0' and '1', the last characters of "tokR01"; in the bus test, "mstr42"
            // gives '4' and '2'.
            stub.dropTcp();
            assertNotNull(host.awaitBroadcast("ir.radkit.tcp.disconnected", "RELAY"));
            service.send("RELAY", CommandFactory.makeSwitchControl("xxxyyy", (byte) 1, true));
            assertNotNull(stub.awaitCommand(CommandFactory.CODE_SWITCH_CONTROL, 5000));
            reply = host.awaitReply("ir.radkit.mqtt.data", "RELAY", 3);
            assertArrayEquals(new byte[]{'0', '1', 3, 0, 3}, reply.getByteArrayExtra("DATA_BUNDLE_KEY"));
        }
    }

    @Test
    public void busDeviceGoesWithItsMastersToken() throws Exception {
        try (DeviceStub stub = new DeviceStub("SLAVE", DeviceStub.Kind.DIMMER).withMqtt(); Host host = new Host()) {
            TestHomes.device("MASTER", "mstr42", RadkitDeviceType.RelayBox12Channel);
            RadkitDevice slave = TestHomes.device("SLAVE", "slv001", RadkitDeviceType.Dimmer);
            // The slave gets no local address and the test waits only for its MQTT link; its
            // commands must carry "mstr42" rather than its own "slv001".
            slave.setBusMaster("MASTER");
            slave.setServer("127.0.0.1", DeviceStub.TLS_PORT, "user", "pass");
            ConnectionService service = host.startConnectionService();
            assertNotNull(host.awaitBroadcast("ir.radkit.mqtt.connected", "SLAVE"));

            service.send("SLAVE", CommandFactory.makeDimmerControl("xxxyyy", (byte) 3, 200, true));
            byte[] command = stub.awaitCommand(CommandFactory.CODE_DIMMER_CONTROL, 5000);
            assertArrayEquals("mstr42".getBytes(StandardCharsets.UTF_8), token(command));
            Intent reply = host.awaitReply("ir.radkit.mqtt.data", "SLAVE", 3);
            assertArrayEquals(new byte[]{'4', '2', 3, 0, 0, (byte) 200, 0, 0, 0}, reply.getByteArrayExtra("DATA_BUNDLE_KEY"));
        }
    }
}
