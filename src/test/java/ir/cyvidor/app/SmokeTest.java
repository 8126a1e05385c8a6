package ir.cyvidor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.activities.ControlSwitchesActivity;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Room;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.Switches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Home home = DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome();
        home.addDevice(new RadkitDevice("S1", "abcdef", RadkitDeviceType.RelayBox06Channel));
        Room room = new Room("r");
        Switches sw = new Switches("lights");
        sw.getAllSwitches().add(new SwitchInfo(1, "one", "S1"));
        room.addAppliance(sw);
        home.addRoom(room);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ControlSwitchesActivity.class);
        i.putExtra(ControlSwitchesActivity.ROOM_INDEX_BUNDLE_KEY, 0);
        i.putExtra(ControlSwitchesActivity.APPLIANCE_INDEX_BUNDLE_KEY, 0);
        ControlSwitchesActivity a = Robolectric.buildActivity(ControlSwitchesActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycler_view_switches);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
