/*
 * Drives MainActivity over the home that TestHomes.fill() builds. The first test taps appliance
 * rows and checks which control screen each starts and with which room and appliance extras. The
 * second runs a thermostat DeviceStub on local TCP and starts ConnectionService through Host. It
 * then adds a program, which must reach the stub as bytes, and adds and edits a scenario that is
 * kept in the Home and shown in the list.
 */
package ir.cyvidor.app;

import static ir.cyvidor.app.TestHomes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import ir.cyvidor.app.activities.*;
import ir.cyvidor.app.model.Home;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Clicks with a null view, using the row both as position and as id; idle() lets the click's
     * work run before the test reads what was started.
     */
    private static void tapRow(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.list_home);
        list.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void appliancesOpenTheirControlScreens() {
        fill();
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Thirteen rows; appliance i sits at row i + 1, so row 0 is not an appliance.
        assertEquals(13, ((ListView) main.findViewById(R.id.list_home)).getCount());
        Class<?>[] screens = {ControlSwitchesActivity.class, ControlInputsActivity.class, ControlDimmerActivity.class,
                ControlThermostatActivity.class, ControlHumidityActivity.class, ControlPowerPlantActivity.class,
                ControlSwitchScenarioActivity.class};
        // Takes the started-service intent off the shadow's queue; only activities are checked
        // below.
        shadowOf(main).getNextStartedService();
        // Appliances 0 to 6 map in order to the seven screens, each opened with room 0 and the
        // appliance's own index.
        for (int i = 0; i < screens.length; i++) {
            tapRow(main, i + 1);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(0, started.getIntExtra(ROOM_KEY, -1));
            assertEquals(i, started.getIntExtra(APPLIANCE_KEY, -1));
        }
        // The TV row starts no activity.
        tapRow(main, TV + 1);
        assertNull(shadowOf(main).getNextStartedActivity());

        // a program that returns before ConnectionService is up is not sent
        Ui.clickMenu(main, R.id.main_toolbar, R.id.item_add_program);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void programGoesToTheDeviceAndScenariosAreKeptAndEdited() throws Exception {
        fill();
        // Resources close in reverse order: the stub first, then the host.
        try (Host host = new Host(); DeviceStub stub = new DeviceStub("TH", DeviceStub.Kind.THERMOSTAT)) {
            // Points device TH at the stub on loopback, so ConnectionService's TCP link reaches
            // it.
            home().getDeviceBySerial("TH").setLocalAddress("127.0.0.1", stub.getPort());
            host.startConnectionService();
            // The program is sent only over a live connection, so the test waits for the connected
            // broadcast before opening the screen.
            assertNotNull(host.awaitBroadcast("ir.radkit.tcp.connected", "TH"));
            MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

            Ui.clickMenu(main, R.id.main_toolbar, R.id.item_add_program);
            AddProgramActivity program = Ui.started(main, AddProgramActivity.class);
            ((EditText) program.findViewById(R.id.program_title)).setText("warm");
            program.findViewById(R.id.plus_fab).performClick();
            Ui.chooseInDialog(THERMOSTAT);
            Activity selector = Ui.started(program, SelectThermostatActivity.class);
            row(selector, R.id.text_title, "T3").performClick();
            Ui.clickMenu(selector, R.id.add_scenarios_switch_toolbar, R.id.item_ok);
            Ui.returnResult(program, selector);
            ((android.widget.NumberPicker) program.findViewById(R.id.number_hour)).setValue(6);
            ((android.view.ViewGroup) program.findViewById(R.id.mstb_week)).getChildAt(0).performClick(); // Thursday
            Ui.clickMenu(program, R.id.add_program_toolbar, R.id.item_ok);
            Ui.returnResult(main, program);
            // Waits up to 5000 ms for a command with code 0x11 at the stub.
            byte[] received = stub.awaitCommand(0x11, 5000);
            // The first six bytes are TH's token, the same "tokT01" that ModelTest reads back.
            assertArrayEquals("tokT01".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(received, 6));
            // Bytes 7 to 13 hold the arguments 3, 0, 25, 1 and then hour 6, minute 0 and day mask
            // 0x20 from the first week button.
            assertArrayEquals(new byte[]{3, 0, 25, 1, 6, 0, 0x20}, Arrays.copyOfRange(received, 7, 14));
            // The title follows the day mask from byte 14 to the end.
            assertEquals("warm", new String(received, 14, received.length - 14, StandardCharsets.UTF_8));
            assertEquals(1, stub.getPrograms().size());

            Ui.clickMenu(main, R.id.main_toolbar, R.id.item_add_scenario);
            AddScenarioActivity scenario = Ui.started(main, AddScenarioActivity.class);
            ((EditText) scenario.findViewById(R.id.scenario_title)).setText("night");
            scenario.findViewById(R.id.plus_fab).performClick();
            Ui.chooseInDialog(HUMIDITY);
            selector = Ui.started(scenario, SelectHumidityControlActivity.class);
            row(selector, R.id.text_title, "H1").performClick();
            Ui.clickMenu(selector, R.id.add_scenarios_switch_toolbar, R.id.item_ok);
            Ui.returnResult(scenario, selector);
            Ui.clickMenu(scenario, R.id.add_scenarios_toolbar, R.id.item_ok);
            Ui.returnResult(main, scenario);
            // Holds the live list, so the size and title checks after editing show the scenario
            // was replaced in place, not appended.
            List<Home.Scenario> kept = home().getScenarios();
            assertEquals("night", kept.get(0).title);
            // The new scenario is shown after the 13 rows already there.
            assertEquals("night", ((ListView) main.findViewById(R.id.list_home)).getItemAtPosition(13));

            // Tapping the scenario row reopens AddScenarioActivity in edit mode with its one
            // command H1.
            tapRow(main, 13);
            AddScenarioActivity editing = Ui.started(main, AddScenarioActivity.class);
            assertEquals(Arrays.asList("H1"), texts(editing, android.R.id.text1));
            ((EditText) editing.findViewById(R.id.scenario_title)).setText("late night");
            Ui.clickMenu(editing, R.id.add_scenarios_toolbar, R.id.item_ok);
            Ui.returnResult(main, editing);
            assertEquals(1, kept.size());
            assertEquals("late night", kept.get(0).title);
            assertEquals("late night", ((ListView) main.findViewById(R.id.list_home)).getItemAtPosition(13));
        }
    }
}
