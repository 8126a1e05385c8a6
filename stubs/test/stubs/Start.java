/*
 * The start, not a test: runs the app as its host would here, under Robolectric, on the sample home
 * stubs/home.json, with a device stand-in for each of its devices answering through the broker of
 * stubs/broker.sh. It prints what the launcher lists, taps the first appliance row and prints what
 * that Control screen shows once the device has answered. Run it by name:
 *     stubs/broker.sh mvn -B test -Dtest=Start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import ir.cyvidor.app.Host;
import ir.cyvidor.app.R;
import ir.cyvidor.app.TestHomes;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.Switches;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.copy(new File("stubs/home.json").toPath(), new File(app.getFilesDir(), "home.json").toPath());
        List<DeviceStub> devices = new ArrayList<>();
        try (Host host = new Host()) {
            for (RadkitDevice device : TestHomes.home().getDevices())
                devices.add(new DeviceStub(device.getSerialNumber(), device.getDeviceType() == RadkitDeviceType.Dimmer
                        ? DeviceStub.Kind.DIMMER : device.getDeviceType() == RadkitDeviceType.Thermostat
                        ? DeviceStub.Kind.THERMOSTAT : DeviceStub.Kind.RELAY_BOX).withMqtt());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            if (shadowOf(main).getNextStartedService() != null)
                host.startConnectionService();
            for (RadkitDevice device : TestHomes.home().getDevices())
                host.awaitBroadcast("ir.radkit.mqtt.device.connected", device.getSerialNumber());

            ListView list = main.findViewById(R.id.list_home);
            System.out.println("The launcher lists:");
            for (int i = 0; i < list.getCount(); i++)
                System.out.println("  " + list.getItemAtPosition(i));

            list.performItemClick(null, 1, 1);
            Intent control = shadowOf(main).getNextStartedActivity();
            Activity screen = TestHomes.open(Class.forName(control.getComponent().getClassName())
                    .asSubclass(Activity.class), control);
            List<SwitchInfo> outputs = ((Switches) TestHomes.home().getRoom(0).getAppliance(0)).getAllSwitches();
            Host.waitFor(() -> outputs.stream().allMatch(s -> s.getSwitchStatus() == SwitchInfo.SwitchStatus.ON
                    || s.getSwitchStatus() == SwitchInfo.SwitchStatus.OFF));
            System.out.println(list.getItemAtPosition(1).toString().trim() + " (" + screen.getLocalClassName() + ") shows:");
            for (SwitchInfo s : outputs)
                System.out.println("  " + s.getSwitchName() + ": " + s.getSwitchStatus());
        } finally {
            for (DeviceStub device : devices)
                device.close();
        }
    }
}
