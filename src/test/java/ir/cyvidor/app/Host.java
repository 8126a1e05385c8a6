/*
 * Gives Robolectric tests a host for the app's services. The constructor clears the
 * LocalBroadcastManager singleton, creates paho's MqttService and makes its binder the answer to
 * any bindService for that component, so it must run before anything binds. startConnectionService
 * registers a receiver that appends matching intents to broadcasts and only then creates
 * ConnectionService. awaitBroadcast and awaitReply poll that list through waitFor, which idles the
 * main looper between short sleeps. close destroys both services and clears the singleton again,
 * so the next test starts without it.
 */
package ir.cyvidor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ir.cyvidor.app.io.ConnectionService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part under Robolectric: starting the services, binding paho's MqttService, waiting. */
public final class Host implements AutoCloseable {
    private ServiceController<MqttService> mqttService;
    private ServiceController<ConnectionService> connectionService;
    /**
     * Copy-on-write, so the loop in awaitReply walks a snapshot and a broadcast added meanwhile
     * cannot throw ConcurrentModificationException.
     */
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public Host() throws Exception {
        // Clears the static instance first, so this Host does not reuse a LocalBroadcastManager
        // created in an earlier test.
        resetLocalBroadcastManager();
        Application app = RuntimeEnvironment.getApplication();
        mqttService = Robolectric.buildService(MqttService.class).create();
        // Robolectric's shadow hands this IBinder to any bindService aimed at MqttService, so
        // clients talk to the service built on the line above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.get().onBind(new Intent()));
    }

    /** Starts ConnectionService as the screens do, and records what it broadcasts. */
    public ConnectionService startConnectionService() {
        IntentFilter filter = new IntentFilter();
        // Only these nine actions are recorded; any other broadcast never reaches the list.
        for (String action : new String[]{"ir.radkit.tcp.data", "ir.radkit.mqtt.data", "ir.radkit.tcp.connected",
                "ir.radkit.tcp.connect.failed", "ir.radkit.tcp.disconnected", "ir.radkit.mqtt.connected",
                "ir.radkit.mqtt.device.connected", "ir.radkit.mqtt.connect.failed", "ir.radkit.mqtt.disconnected"})
            filter.addAction(action);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the receiver is registered, so broadcasts sent while the service is being
        // created are recorded too.
        connectionService = Robolectric.buildService(ConnectionService.class).create();
        return connectionService.get();
    }

    /** The first recorded broadcast with this action and device serial, waiting for it. */
    public Intent awaitBroadcast(String action, String serial) {
        // A code of -1 makes the code test in awaitReply always pass, so only action and serial
        // are compared.
        return awaitReply(action, serial, -1);
    }

    /** The same, for data whose reply code (after the two token bytes over MQTT) is the given one. */
    public Intent awaitReply(String action, String serial, int code) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i : broadcasts)
                if (action.equals(i.getAction()) && serial.equals(i.getStringExtra("HANDLE_BUNDLE_KEY"))
                        && (code < 0 || i.getByteArrayExtra("DATA_BUNDLE_KEY")[action.contains("mqtt") ? 2 : 0] == code)) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        // Null when ten seconds pass with no match; otherwise the earliest match in arrival order.
        return found[0];
    }

    /** Runs the main looper with short real sleeps until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles before testing the condition, so work queued on the main looper has run when
            // the condition is read.
            TestHomes.idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and reports false.
                return false;
            }
        }
        return false;
    }

    /**
     * Uses reflection on the support library's private statics mLock and mInstance, clearing the
     * instance while holding the class's own lock.
     */
    private static void resetLocalBroadcastManager() throws Exception {
        Class<?> lbm = Class.forName("android.support.v4.content.LocalBroadcastManager");
        Field lock = lbm.getDeclaredField("mLock");
        lock.setAccessible(true);
        Field instance = lbm.getDeclaredField("mInstance");
        instance.setAccessible(true);
        synchronized (lock.get(null)) {
            instance.set(null, null);
        }
    }

    @Override
    public void close() throws Exception {
        // Null when startConnectionService was never called.
        if (connectionService != null) connectionService.destroy();
        // Runs work queued by the ConnectionService teardown before MqttService goes away.
        TestHomes.idle();
        mqttService.destroy();
        resetLocalBroadcastManager();
    }
}
