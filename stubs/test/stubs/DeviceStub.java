/*
 * Stand-in for a home automation device (the hardware itself is not here). It answers the app's
 * commands as a device of the given kind would, over TCP on 127.0.0.1 and over MQTT through the
 * broker of stubs/broker.sh, keeps its state (relays, inputs, dimmer values, thermostat outputs,
 * the power plant) so that replies follow the commands, and records every command and program.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DeviceStub implements AutoCloseable {
    /** What the device is: a relay box (with inputs), a dimmer, or a thermostat-type device in one of its working modes. */
    public enum Kind { RELAY_BOX, DIMMER, THERMOSTAT, HUMIDITY, POWER_PLANT }

    public static final int TLS_PORT = 18884;
    public static final int PLAIN_PORT = TLS_PORT - 10000;

    private final String serial;
    private final Kind kind;
    private final ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> programs = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> pending = new ArrayList<>();
    private MqttClient mqtt;

    // state
    public int relays;
    public int inputs;
    public final int[] dimmer = new int[6];
    /** Thermostat outputs 1-5 (humidity uses the first): temperature x2, mode, set point, difference. */
    public final int[][] thermostat = new int[5][];
    public int plantMode;
    public int plantDiff;
    public int plantSett = 60;
    public int outsideTemp2 = 10;

    public DeviceStub(String serial, Kind kind) throws IOException {
        this.serial = serial;
        this.kind = kind;
        for (int i = 0; i < 5; i++)
            thermostat[i] = new int[]{44 + i * 2, 0, 25, 1};
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "device-" + serial);
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Connects to the broker's plain listener and answers on the device's topics. */
    public DeviceStub withMqtt() throws MqttException {
        mqtt = new MqttClient("tcp://127.0.0.1:" + PLAIN_PORT, "device-" + serial + "-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mqtt.connect(options);
        mqtt.subscribe("radkit/" + serial + "/sys", 0, (topic, message) -> {
            byte[] cmd = message.getPayload();
            byte[] reply = handle(cmd);
            if (reply != null && cmd.length > 5) {
                byte[] out = new byte[reply.length + 2];
                out[0] = cmd[4];
                out[1] = cmd[5];
                System.arraycopy(reply, 0, out, 2, reply.length);
                new Thread(() -> publish(out)).start();
            }
        });
        return this;
    }

    private void publish(byte[] payload) {
        try {
            mqtt.publish("radkit/" + serial + "/app", payload, 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] reply = handle(Arrays.copyOf(buffer, n));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(socket);
        }
    }

    /** Applies one command and returns the reply ([code][data]), or null. */
    synchronized byte[] handle(byte[] cmd) {
        commands.add(cmd);
        pending.add(cmd);
        notifyAll();
        if (cmd.length < 7) return null;
        int code = cmd[6];
        switch (code) {
            case 0x01:
                return reply(1);
            case 0x03:
                setRelay(cmd[7], cmd[8] != 0);
                return reply(3);
            case 0x04:
                setRelay(cmd[7], true);
                return reply(3);
            case 0x05:
                for (int i = 0; i < cmd[7]; i++)
                    setRelay(cmd[8 + 2 * i], cmd[9 + 2 * i] != 0);
                return reply(3);
            case 0x06:
                dimmer[cmd[7] - 1] = cmd[8] & 0xff;
                return reply(3);
            case 0x07: {
                int[] t = thermostat[kind == Kind.HUMIDITY ? 0 : cmd[7] - 1];
                t[1] = cmd[8];
                t[2] = cmd[9];
                t[3] = cmd[10];
                return reply(3);
            }
            case 0x08:
                plantMode = cmd[8];
                plantDiff = cmd[10];
                return reply(3);
            case 0x0B:
                return new byte[]{0x0B, (byte) (inputs >> 8), (byte) inputs};
            default:
                if (code >= 0x10 && code <= 0x15) programs.add(cmd);
                return null;
        }
    }

    private void setRelay(int no, boolean on) {
        if (on) relays |= 1 << (no - 1);
        else relays &= ~(1 << (no - 1));
    }

    private static int heating(int[] t) {
        switch (t[1]) {
            case 0: return t[0] / 2 < t[2] ? 1 : 0;   // heater
            case 1: return t[0] / 2 > t[2] ? 1 : 0;   // cooler
            case 3: return 1;                         // on
            default: return 0;                        // off
        }
    }

    private byte[] reply(int code) {
        byte[] data;
        switch (kind) {
            case DIMMER:
                data = new byte[6];
                for (int i = 0; i < 6; i++) data[i] = (byte) dimmer[i];
                break;
            case THERMOSTAT:
                data = new byte[25];
                for (int i = 0; i < 5; i++) {
                    int[] t = thermostat[i];
                    data[i * 5] = (byte) t[0];
                    data[i * 5 + 1] = (byte) heating(t);
                    data[i * 5 + 2] = (byte) t[1];
                    data[i * 5 + 3] = (byte) t[2];
                    data[i * 5 + 4] = (byte) t[3];
                }
                break;
            case HUMIDITY: {
                int[] t = thermostat[0];
                data = new byte[15];
                data[1] = 2;
                data[10] = (byte) (t[0] / 2);
                data[11] = (byte) heating(t);
                data[12] = (byte) t[1];
                data[13] = (byte) t[2];
                data[14] = (byte) t[3];
                break;
            }
            case POWER_PLANT:
                data = new byte[]{(byte) outsideTemp2, (byte) (plantMode == 1 ? 7 : 6), (byte) plantMode,
                        (byte) plantSett, (byte) plantDiff, 21, 40, 41, 42, 1, 0, (byte) plantMode};
                break;
            default:
                data = new byte[]{(byte) (relays >> 8), (byte) relays};
        }
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) code;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    /** Waits for a command with the given code not returned before, and returns it (null on timeout). */
    public synchronized byte[] awaitCommand(int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < pending.size(); i++) {
                byte[] c = pending.get(i);
                if (c.length > 6 && c[6] == code) return pending.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    public List<byte[]> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public List<byte[]> getPrograms() {
        synchronized (programs) {
            return new ArrayList<>(programs);
        }
    }

    /** Drops every TCP connection, as a device that goes off the LAN. */
    public void dropTcp() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    @Override
    public void close() throws Exception {
        dropTcp();
        if (mqtt != null && mqtt.isConnected()) {
            mqtt.disconnect();
            mqtt.close();
        }
    }
}
