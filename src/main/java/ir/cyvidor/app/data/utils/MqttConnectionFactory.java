/*
 * Builds one configured MQTT connection for each device in the saved home that has a server
 * address, using the device's serial number as the handle along with its broker address, port and
 * optional login. Every connection gets a clean session and a subscription to the app topic made
 * from the serial.
 */
package ir.cyvidor.app.data.utils;

import android.content.Context;
import android.os.Build;

import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.io.mqtt.MqttConnection;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttConnectionFactory {
    /** One connection for each device of the home that has a broker, its handle the serial. */
    public static List<MqttConnection> MakeDeviceConnections(Context context) {
        List<MqttConnection> connections = new ArrayList<>();
        for (RadkitDevice device : DataProvider.getInstance(context).getHome().getDevices()) {
            // Devices with no server address get no connection.
            if (device.getServerAddress() == null)
                continue;
            // The client id is random, so each call gives new ids for the same devices.
            MqttConnection connection = MqttConnection.createConnection(device.getSerialNumber(),
                    "ID_" + UUID.randomUUID(), device.getServerAddress(), device.getPortNumber(), context,
                    Build.VERSION.SDK_INT > 19);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            // Credentials are set only when there is a user name; a missing password becomes an
            // empty one.
            if (device.getUser() != null) {
                options.setUserName(device.getUser());
                options.setPassword(device.getPass() == null ? new char[0] : device.getPass().toCharArray());
            }
            connection.addConnectionOptions(options);
            connection.addSubscription(Constants.makeMqttAppTopic(device.getSerialNumber()));
            connections.add(connection);
        }
        return connections;
    }
}
