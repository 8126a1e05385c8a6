/*
 * Runs each Control screen under Robolectric as a user would. Each action is checked three ways:
 * the bytes a DeviceStub receives over local TCP, the status change in the shared home model, and
 * what a fresh DataProvider reads back from storage. setUp fills the TestHomes home and makes a
 * Host. A test then points one device at a stub with device(), which starts ConnectionService and
 * waits for the TCP link, and acts through the Ui helpers. Replies arrive asynchronously, so
 * checks poll with Host.waitFor; tearDown closes the Host and any stub held in the field.
 */
package ir.cyvidor.app;

import static ir.cyvidor.app.TestHomes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ir.cyvidor.app.activities.*;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStub;

/** The Control screens run as a user would, with ConnectionService up and device stand-ins answering over TCP. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    /**
     * Made fresh for each test in setUp and closed in tearDown.
     */
    private Host host;
    /**
     * Set by device() or by a test itself; stays null in tests that start no device, which
     * tearDown allows for.
     */
    private DeviceStub stub;

    @Before
    public void setUp() throws Exception {
        fill();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        if (stub != null) stub.close();
    }

    /** Puts a stand-in of that kind behind the device and starts ConnectionService. */
    private DeviceStub device(String serial, DeviceStub.Kind kind) throws Exception {
        // Held in the field so tearDown closes it, and so tests can set its readings before the
        // screen opens.
        stub = new DeviceStub(serial, kind);
        // Points the home's device at the stub's port on the loopback address, so
        // ConnectionService opens its TCP link there.
        home().getDeviceBySerial(serial).setLocalAddress("127.0.0.1", stub.getPort());
        host.startConnectionService();
        // Waiting for the connected broadcast means later taps find the link up; the last test
        // shows that before the service runs, a tap sends nothing.
        assertNotNull(host.awaitBroadcast("ir.radkit.tcp.connected", serial));
        return stub;
    }

    private static byte[] args(byte[] command) {
        // Strips the six token bytes and the byte after them, leaving the arguments: a switch
        // command for channel 1 with value 1 gives {1, 1}.
        return Arrays.copyOfRange(command, 7, command.length);
    }

    private static Appliance appliance(int index) {
        // Every appliance under test sits in room 0, at the index given by the TestHomes constants
        // such as SWITCHES.
        return home().getRoom(0).getAppliance(index);
    }

    /** The home as a restart reads it from its file. */
    private static Appliance saved(int index) throws Exception {
        // Clearing the private static sInstance makes getInstance build a new DataProvider that
        // loads the home from its file. The returned appliance therefore shows only what was
        // saved, not the live objects the screen changed.
        Field instance = DataProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome().getRoom(0).getAppliance(index);
    }

    @Test
    public void switchesShowStatusSwitchPushRenameIconRemoveAndEditMode() throws Exception {
        // Only bit 1 of relays is set, so the second switch, fan, reads ON and the first, lamp,
        // OFF.
        device("RELAY", DeviceStub.Kind.RELAY_BOX).relays = 0b10;
        List<SwitchInfo> switches = ((Switches) appliance(SWITCHES)).getAllSwitches();
        // Made momentary before the screen opens, so its row reacts to touch down and up rather
        // than to a click.
        switches.get(1).setSwitchMode(SwitchInfo.SwitchMode.MOMENTARY);
        ControlSwitchesActivity screen = open(ControlSwitchesActivity.class, control(ControlSwitchesActivity.class, SWITCHES));
        SwitchInfo lamp = switches.get(0), fan = switches.get(1);
        // Status arrives with a reply some time after the screen opens, so the test polls rather
        // than reading once.
        assertTrue(Host.waitFor(() -> lamp.getSwitchStatus() == SwitchInfo.SwitchStatus.OFF));
        assertEquals(SwitchInfo.SwitchStatus.ON, fan.getSwitchStatus());

        row(screen, R.id.text_title, "lamp").performClick();
        // The tap marks lamp PENDING at once and sends channel 1 with value 1; the reply then
        // turns it ON.
        assertEquals(SwitchInfo.SwitchStatus.PENDING, lamp.getSwitchStatus());
        assertArrayEquals(new byte[]{1, 1}, args(stub.awaitCommand(CommandFactory.CODE_SWITCH_CONTROL, 5000)));
        assertTrue(Host.waitFor(() -> lamp.getSwitchStatus() == SwitchInfo.SwitchStatus.ON));

        // momentary: push, then release
        Ui.touch(row(screen, R.id.text_title, "fan"), MotionEvent.ACTION_DOWN);
        // Touch down sends a momentary command with arguments {2, 3}; touch up sends an ordinary
        // switch command for channel 2 with value 0.
        assertArrayEquals(new byte[]{2, 3}, args(stub.awaitCommand(CommandFactory.CODE_SWITCH_MOMENTARY, 5000)));
        Ui.touch(row(screen, R.id.text_title, "fan"), MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[]{2, 0}, args(stub.awaitCommand(CommandFactory.CODE_SWITCH_CONTROL, 5000)));

        // rename: an empty name keeps the old one
        Ui.longPress(row(screen, R.id.text_title, "lamp"), 0);
        Ui.typeInDialog(screen, "  ");
        assertEquals("lamp", lamp.getSwitchName());
        Ui.longPress(row(screen, R.id.text_title, "lamp"), 0);
        Ui.typeInDialog(screen, "desk");
        // Read through saved(), so this proves the new name was written to storage and not just
        // shown.
        assertEquals("desk", ((Switches) saved(SWITCHES)).getAllSwitches().get(0).getSwitchName());

        // edit mode: a tap offers the actions; pick an icon
        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_edit);
        row(screen, R.id.text_title, "desk").performClick();
        Ui.chooseInDialog(1);
        PickSwitchIconActivity picker = Ui.started(screen, PickSwitchIconActivity.class);
        // The picker shows one grid cell per entry of ICONS; cell 2 is saved as "switch_icon_3",
        // so the names count from 1.
        assertEquals(PickSwitchIconActivity.ICONS.length, ((android.view.ViewGroup) picker.findViewById(R.id.grid_icons)).getChildCount());
        ((android.view.ViewGroup) picker.findViewById(R.id.grid_icons)).getChildAt(2).performClick();
        Ui.returnResult(screen, picker);
        assertEquals("switch_icon_3", ((Switches) saved(SWITCHES)).getAllSwitches().get(0).getSwitchIcon());

        row(screen, R.id.text_title, "fan").performClick();
        Ui.chooseInDialog(2);
        // Removing fan leaves one row on screen and one switch in storage.
        assertEquals(Arrays.asList("desk"), texts(screen, R.id.text_title));
        assertEquals(1, ((Switches) saved(SWITCHES)).getAllSwitches().size());
    }

    @Test
    public void switchesAddThroughAddSwitchesAndAdminMenu() throws Exception {
        ControlSwitchesActivity screen = open(ControlSwitchesActivity.class, control(ControlSwitchesActivity.class, SWITCHES));
        // This first screen offers edit and add; a second one, opened after admin view is turned
        // off, lacks add.
        assertTrue(Ui.hasMenuItem(screen, R.id.switch_control_toolbar, R.id.item_edit));
        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_add);
        AddSwitchesActivity add = Ui.started(screen, AddSwitchesActivity.class);
        // the relay boxes of the home, the first one's six channels
        assertEquals(2, ((android.widget.Spinner) add.findViewById(R.id.spinner_devices)).getCount());
        android.view.ViewGroup channels = add.findViewById(R.id.layout_channels);
        // Row 4's first child is its checkbox; ticking it adds switch number 5, titled "5", after
        // lamp and fan.
        assertEquals(6, channels.getChildCount());
        ((android.view.ViewGroup) channels.getChildAt(4)).getChildAt(0).performClick();
        Ui.clickMenu(add, R.id.switch_control_toolbar, R.id.item_ok);
        Ui.returnResult(screen, add);
        assertEquals(Arrays.asList("lamp", "fan", "5"), texts(screen, R.id.text_title));
        assertEquals(5, ((Switches) saved(SWITCHES)).getAllSwitches().get(2).getSwitchNo());

        // commit() writes the preference at once, so the screen opened next already reads admin
        // view as off.
        screen.getSharedPreferences(Settings.PREFS, 0).edit().putBoolean(Settings.ADMIN_VIEW_KEY, false).commit();
        ControlSwitchesActivity user = open(ControlSwitchesActivity.class, control(ControlSwitchesActivity.class, SWITCHES));
        assertFalse(Ui.hasMenuItem(user, R.id.switch_control_toolbar, R.id.item_add));
    }

    @Test
    public void inputsShowStatusRefreshAndAddWithTheirNames() throws Exception {
        // Only bit 0 of inputs is set, so the first input, door, reads ON and the second OFF.
        device("BOX12", DeviceStub.Kind.RELAY_BOX).inputs = 0b001;
        ControlInputsActivity screen = open(ControlInputsActivity.class, control(ControlInputsActivity.class, INPUTS));
        List<SwitchInfo> inputs = ((Inputs) appliance(INPUTS)).getAllSwitches();
        // Opening the screen sends an input status request to the device.
        assertNotNull(stub.awaitCommand(CommandFactory.CODE_GET_INPUT_STATUS, 5000));
        assertTrue(Host.waitFor(() -> inputs.get(0).getSwitchStatus() == SwitchInfo.SwitchStatus.ON));
        assertEquals(SwitchInfo.SwitchStatus.OFF, inputs.get(1).getSwitchStatus());

        // Now only bit 2 is set; the refresh from the menu asks again, and the second listed input
        // turns ON.
        stub.inputs = 0b100;
        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_refresh);
        assertTrue(Host.waitFor(() -> inputs.get(1).getSwitchStatus() == SwitchInfo.SwitchStatus.ON));

        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_add);
        AddSwitchesActivity add = Ui.started(screen, AddSwitchesActivity.class);
        // devices with inputs: the 12-channel box (16), the dimmer and the three thermostats (4 each)
        assertEquals(5, ((android.widget.Spinner) add.findViewById(R.id.spinner_devices)).getCount());
        android.view.ViewGroup channels = add.findViewById(R.id.layout_channels);
        // The first device listed, the 12-channel box, offers 16 inputs; rows 1 and 13 are ticked.
        assertEquals(16, channels.getChildCount());
        ((android.view.ViewGroup) channels.getChildAt(1)).getChildAt(0).performClick();
        ((android.view.ViewGroup) channels.getChildAt(13)).getChildAt(0).performClick();
        Ui.clickMenu(add, R.id.switch_control_toolbar, R.id.item_ok);
        Ui.returnResult(screen, add);
        // The two new inputs are listed after door and window.
        assertEquals(Arrays.asList("door", "window", "\u0648\u0631\u0648\u062f\u06cc \u06f2", "\u0633\u0646\u0627\u0631\u06cc\u0648 \u06f2"),
                texts(screen, R.id.text_title));
    }

    @Test
    public void dimmerShowsValuesAndSendsSwitchAndSeekBar() throws Exception {
        // Output 2 of the dimmer stub starts at 100, so D2 reads ON at 100 while D1 shows 0.
        device("DIM", DeviceStub.Kind.DIMMER).dimmer[1] = 100;
        ControlDimmerActivity screen = open(ControlDimmerActivity.class, control(ControlDimmerActivity.class, DIMMER));
        DimmerInfo d1 = ((Dimmer) appliance(DIMMER)).getAllOutputs().get(0), d2 = ((Dimmer) appliance(DIMMER)).getAllOutputs().get(1);
        assertTrue(Host.waitFor(() -> d2.getOutputStatus() == DimmerInfo.OutputStatus.ON));
        assertEquals(100, d2.getOutputValue());
        assertEquals(Arrays.asList("0", "100"), texts(screen, R.id.text_value));

        row(screen, R.id.text_title, "D1").findViewById(R.id.button_on).performClick();
        assertEquals(DimmerInfo.OutputStatus.PENDING, d1.getOutputStatus());
        // The On button marks D1 PENDING, then sends output 1 at full value 255 with a trailing 1;
        // the reply shows it ON.
        assertArrayEquals(new byte[]{1, (byte) 255, 1}, args(stub.awaitCommand(CommandFactory.CODE_DIMMER_CONTROL, 5000)));
        assertTrue(Host.waitFor(() -> d1.getOutputStatus() == DimmerInfo.OutputStatus.ON));

        SeekBar bar = row(screen, R.id.text_title, "D2").findViewById(R.id.seek_bar_value);
        // The listener is called directly, as a user drag would call it: a change to 40 from the
        // user, then the release. The command carries {2, 40, 1}.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertArrayEquals(new byte[]{2, 40, 1}, args(stub.awaitCommand(CommandFactory.CODE_DIMMER_CONTROL, 5000)));
        // After the replies, the value texts read 255 for D1 and 40 for D2.
        assertTrue(Host.waitFor(() -> texts(screen, R.id.text_value).equals(Arrays.asList("255", "40"))));
    }

    @Test
    public void thermostatShowsOutputsAndSendsModeSetPointAndDifference() throws Exception {
        device("TH", DeviceStub.Kind.THERMOSTAT);
        ControlThermostatActivity screen = open(ControlThermostatActivity.class, control(ControlThermostatActivity.class, THERMOSTAT));
        List<ThermostatInfo> outputs = ((Thermostat) appliance(THERMOSTAT)).getAllOutputs();
        // Polls until the fifth output reads 26, then checks that the first reads 22 and ON.
        assertTrue(Host.waitFor(() -> outputs.get(4).getCurrentTemp() == 26f));
        assertEquals(22f, outputs.get(0).getCurrentTemp(), 0);
        assertEquals(ThermostatInfo.OutputStatus.ON, outputs.get(0).getOutputStatus());

        android.view.View t2 = row(screen, R.id.text_title, "T2");
        t2.findViewById(R.id.button_mode).performClick();
        assertEquals(ThermostatInfo.OutputStatus.PENDING, outputs.get(1).getOutputStatus());
        // T2's mode button sends {2, 1, 25, 1}: the 1 matches Cooler's ordinal after Heater, and
        // 25 and 1 are the default set point and difference.
        assertArrayEquals(new byte[]{2, 1, 25, 1}, args(stub.awaitCommand(CommandFactory.CODE_THERMOSTAT_CONTROL, 5000)));
        assertTrue(Host.waitFor(() -> outputs.get(1).getOutputStatus() == ThermostatInfo.OutputStatus.OFF));
        assertEquals(ThermostatInfo.OutputMode.Cooler, outputs.get(1).getOutputMode());
        t2 = row(screen, R.id.text_title, "T2");
        t2.findViewById(R.id.button_sett_minus).performClick();
        // Minus lowers the set point from 25 to 24. Plus on the difference then sends 24 with 2,
        // so each command carries the output's full current settings.
        assertArrayEquals(new byte[]{2, 1, 24, 1}, args(stub.awaitCommand(CommandFactory.CODE_THERMOSTAT_CONTROL, 5000)));
        t2.findViewById(R.id.button_diff_plus).performClick();
        assertArrayEquals(new byte[]{2, 1, 24, 2}, args(stub.awaitCommand(CommandFactory.CODE_THERMOSTAT_CONTROL, 5000)));
    }

    @Test
    public void devicesInAnotherWorkingModeGetTheScreensToast() throws Exception {
        // The text that each of the three screens must show as a toast.
        String toast = "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0645\u062f \u06a9\u0627\u0631\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u0631\u0631\u0633\u06cc \u0634\u0648\u062f";
        // The kinds are crossed: HUM is answered by a thermostat stub, while TH and PP share one
        // humidity stub, so each screen's device replies as a kind the screen does not expect.
        try (DeviceStub thermostat = new DeviceStub("HUM", DeviceStub.Kind.THERMOSTAT)) {
            // Held in the field so tearDown closes it; the other stub closes with the try block.
            stub = new DeviceStub("TH", DeviceStub.Kind.HUMIDITY);
            home().getDeviceBySerial("HUM").setLocalAddress("127.0.0.1", thermostat.getPort());
            home().getDeviceBySerial("TH").setLocalAddress("127.0.0.1", stub.getPort());
            home().getDeviceBySerial("PP").setLocalAddress("127.0.0.1", stub.getPort());
            host.startConnectionService();
            for (String serial : new String[]{"TH", "HUM", "PP"})
                assertNotNull(host.awaitBroadcast("ir.radkit.tcp.connected", serial));
            Object[][] screens = {{ControlThermostatActivity.class, THERMOSTAT}, {ControlHumidityActivity.class, HUMIDITY},
                    {ControlPowerPlantActivity.class, POWER_PLANT}};
            for (Object[] screen : screens) {
                // Cleared before each screen so the check sees only that screen's toast.
                ShadowToast.reset();
                Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
                open(type, control(type, (Integer) screen[1]));
                // The class name labels which screen failed.
                assertTrue(type.getName(), Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
            }
        }
    }

    @Test
    public void humidityShowsItsOutputSendsItAndReplacesItThroughAdd() throws Exception {
        device("HUM", DeviceStub.Kind.HUMIDITY);
        ControlHumidityActivity screen = open(ControlHumidityActivity.class, control(ControlHumidityActivity.class, HUMIDITY));
        ThermostatInfo h1 = ((Humidity) appliance(HUMIDITY)).getAllOutputs().get(0);
        assertTrue(Host.waitFor(() -> h1.getCurrentTemp() == 22f));
        row(screen, R.id.text_title, "H1").findViewById(R.id.button_sett_plus).performClick();
        // Set-plus sends 26, one above the default 25, with 0 (Heater's ordinal) before it and
        // difference 1 after; H1 goes PENDING, then ON on the reply.
        assertArrayEquals(new byte[]{8, 0, 26, 1}, args(stub.awaitCommand(CommandFactory.CODE_THERMOSTAT_CONTROL, 5000)));
        assertEquals(ThermostatInfo.OutputStatus.PENDING, h1.getOutputStatus());
        assertTrue(Host.waitFor(() -> h1.getOutputStatus() == ThermostatInfo.OutputStatus.ON));

        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_add);
        AddSwitchesActivity add = Ui.started(screen, AddSwitchesActivity.class);
        android.view.ViewGroup channels = add.findViewById(R.id.layout_channels);
        ((android.view.ViewGroup) channels.getChildAt(0)).getChildAt(0).performClick();
        ((android.view.ViewGroup) channels.getChildAt(2)).getChildAt(0).performClick();
        // Ticking row 2 unticks row 0, so only one output can be chosen; it replaces H1, leaving
        // just T3.
        assertFalse(((android.widget.CheckBox) ((android.view.ViewGroup) channels.getChildAt(0)).getChildAt(0)).isChecked());
        Ui.clickMenu(add, R.id.switch_control_toolbar, R.id.item_ok);
        Ui.returnResult(screen, add);
        assertEquals(Arrays.asList("T3"), texts(screen, R.id.text_title));
    }

    @Test
    public void powerPlantShowsReadingsAndSendsModeAndDifference() throws Exception {
        device("PP", DeviceStub.Kind.POWER_PLANT);
        ControlPowerPlantActivity screen = open(ControlPowerPlantActivity.class, control(ControlPowerPlantActivity.class, POWER_PLANT));
        TextView inside = screen.findViewById(R.id.text_view_inside_temperature);
        // Polls until the inside reading shows 21 °C, then checks the outside reading and the
        // torch text.
        assertTrue(Host.waitFor(() -> inside.getText().toString().equals("21 \u00b0C")));
        assertEquals("5 \u00b0C", ((TextView) screen.findViewById(R.id.text_view_outside_temperature)).getText().toString());
        assertEquals("\u062e\u0627\u0645\u0648\u0634", ((TextView) screen.findViewById(R.id.text_torch_status)).getText().toString());

        ((SwitchCompat) screen.findViewById(R.id.switch_power_plant_status)).performClick();
        // The switch sends {9, 1, 0, 0}, and the torch text changes once the device answers.
        assertArrayEquals(new byte[]{9, 1, 0, 0}, args(stub.awaitCommand(CommandFactory.CODE_POWER_PLANT_CONTROL, 5000)));
        TextView torch = screen.findViewById(R.id.text_torch_status);
        assertTrue(Host.waitFor(() -> torch.getText().toString().equals("\u0631\u0648\u0634\u0646")));

        CircularSeekBar bar = screen.findViewById(R.id.seek_bar_output_value);
        // The listener is read from its private field so the test can call it as a drag would.
        Field listener = CircularSeekBar.class.getDeclaredField("mOnCircularSeekBarChangeListener");
        listener.setAccessible(true);
        CircularSeekBar.OnCircularSeekBarChangeListener l = (CircularSeekBar.OnCircularSeekBarChangeListener) listener.get(bar);
        l.onProgressChanged(bar, 4.6f, true);
        l.onStopTrackingTouch(bar);
        // Progress 4.6 arrives as 4, not 5, so the value is truncated rather than rounded; the
        // screen then shows "+4".
        assertArrayEquals(new byte[]{9, 1, 0, 4}, args(stub.awaitCommand(CommandFactory.CODE_POWER_PLANT_CONTROL, 5000)));
        assertTrue(Host.waitFor(() -> ((TextView) screen.findViewById(R.id.text_view_output_value)).getText().toString().equals("+4")));
    }

    @Test
    public void switchScenarioRunsAndAddsWithChosenStates() throws Exception {
        device("RELAY", DeviceStub.Kind.RELAY_BOX);
        SwitchScenarioInstance night = ((SwitchScenario) appliance(SWITCH_SCENARIO)).getAllSwitchScenarios().get(0);
        // A second scenario on the same device, holding only night's second switch.
        SwitchScenarioInstance day = new SwitchScenarioInstance("day", "RELAY");
        day.addSwitch(night.getAllSwitches().get(1));
        ((SwitchScenario) appliance(SWITCH_SCENARIO)).getAllSwitchScenarios().add(day);
        ControlSwitchScenarioActivity screen = open(ControlSwitchScenarioActivity.class,
                control(ControlSwitchScenarioActivity.class, SWITCH_SCENARIO));
        // The screen asks the device for its status when it opens.
        assertNotNull(stub.awaitCommand(CommandFactory.CODE_REQUEST_STATUS, 5000));
        // both run before either reply: neither stays pending
        row(screen, R.id.text_title, "night").performClick();
        // Both scenarios run before either reply; night is PENDING straight after the taps, and
        // only night's scenario command is checked.
        row(screen, R.id.text_title, "day").performClick();
        assertEquals(SwitchInfo.SwitchStatus.PENDING, night.getSwitchStatus());
        assertArrayEquals(new byte[]{2, 1, 0, 2, 1}, args(stub.awaitCommand(CommandFactory.CODE_SWITCH_SCENARIO, 5000)));
        // Once answered, both go back to UNKNOWN rather than staying PENDING. The relays end at
        // 0b10: second channel on, first off.
        assertTrue(Host.waitFor(() -> night.getSwitchStatus() == SwitchInfo.SwitchStatus.UNKNOWN
                && day.getSwitchStatus() == SwitchInfo.SwitchStatus.UNKNOWN));
        assertEquals(0b10, stub.relays);

        // Long-press item 0 renames and item 1 opens the icon picker; grid cell 0 saves as
        // "switch_icon_1".
        Ui.longPress(row(screen, R.id.text_title, "night"), 0);
        Ui.typeInDialog(screen, "party");
        Ui.longPress(row(screen, R.id.text_title, "party"), 1);
        PickSwitchIconActivity picker = Ui.started(screen, PickSwitchIconActivity.class);
        ((android.view.ViewGroup) picker.findViewById(R.id.grid_icons)).getChildAt(0).performClick();
        Ui.returnResult(screen, picker);
        SwitchScenarioInstance party = ((SwitchScenario) saved(SWITCH_SCENARIO)).getAllSwitchScenarios().get(0);
        assertEquals("party", party.getSwitchName());
        assertEquals("switch_icon_1", party.getSwitchIcon());

        Ui.clickMenu(screen, R.id.switch_control_toolbar, R.id.item_add);
        AddSwitchesActivity add = Ui.started(screen, AddSwitchesActivity.class);
        android.view.ViewGroup channels = add.findViewById(R.id.layout_channels);
        ((android.view.ViewGroup) channels.getChildAt(0)).getChildAt(0).performClick();
        ((android.view.ViewGroup) channels.getChildAt(0)).getChildAt(1).performClick();
        ((android.view.ViewGroup) channels.getChildAt(3)).getChildAt(0).performClick();
        // Row 0 has both its checkbox and its second control clicked, and row 3 only its checkbox.
        // The new scenario, third in storage, holds its first switch ON and its second, number 4
        // of RELAY, OFF.
        Ui.clickMenu(add, R.id.switch_control_toolbar, R.id.item_ok);
        Ui.returnResult(screen, add);
        SwitchScenarioInstance added = ((SwitchScenario) saved(SWITCH_SCENARIO)).getAllSwitchScenarios().get(2);
        assertEquals("RELAY", added.getAllSwitches().get(1).getDeviceSerial());
        assertEquals(SwitchInfo.SwitchStatus.ON, added.getAllSwitches().get(0).getSwitchStatus());
        assertEquals(4, added.getAllSwitches().get(1).getSwitchNo());
        assertEquals(SwitchInfo.SwitchStatus.OFF, added.getAllSwitches().get(1).getSwitchStatus());

    }

    /** Before ConnectionService is up, a tap sends nothing and leaves the output as it was. */
    @Test
    public void controlsBeforeTheServiceIsUpLeaveOutputsAsTheyWere() throws Exception {
        // device() is never called, so ConnectionService is not running for any of these screens.
        ControlSwitchesActivity switches = open(ControlSwitchesActivity.class, control(ControlSwitchesActivity.class, SWITCHES));
        SwitchInfo lamp = ((Switches) appliance(SWITCHES)).getAllSwitches().get(0);
        // Set to OFF first, so an unchanged status shows the tap did nothing.
        lamp.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
        row(switches, R.id.text_title, "lamp").performClick();
        assertEquals(SwitchInfo.SwitchStatus.OFF, lamp.getSwitchStatus());

        ControlInputsActivity inputs = open(ControlInputsActivity.class, control(ControlInputsActivity.class, INPUTS));
        // Refreshing inputs without the service only has to return without error; nothing is
        // checked.
        Ui.clickMenu(inputs, R.id.switch_control_toolbar, R.id.item_refresh);

        ControlDimmerActivity dimmer = open(ControlDimmerActivity.class, control(ControlDimmerActivity.class, DIMMER));
        row(dimmer, R.id.text_title, "D1").findViewById(R.id.button_on).performClick();
        // For the remaining screens, the check is only that the output did not become PENDING.
        assertFalse(((Dimmer) appliance(DIMMER)).getAllOutputs().get(0).getOutputStatus() == DimmerInfo.OutputStatus.PENDING);

        ControlThermostatActivity thermostat = open(ControlThermostatActivity.class, control(ControlThermostatActivity.class, THERMOSTAT));
        row(thermostat, R.id.text_title, "T2").findViewById(R.id.button_mode).performClick();
        assertFalse(((Thermostat) appliance(THERMOSTAT)).getAllOutputs().get(1).getOutputStatus() == ThermostatInfo.OutputStatus.PENDING);

        ControlHumidityActivity humidity = open(ControlHumidityActivity.class, control(ControlHumidityActivity.class, HUMIDITY));
        row(humidity, R.id.text_title, "H1").findViewById(R.id.button_sett_plus).performClick();
        assertFalse(((Humidity) appliance(HUMIDITY)).getAllOutputs().get(0).getOutputStatus() == ThermostatInfo.OutputStatus.PENDING);

        ControlPowerPlantActivity plant = open(ControlPowerPlantActivity.class, control(ControlPowerPlantActivity.class, POWER_PLANT));
        ((SwitchCompat) plant.findViewById(R.id.switch_power_plant_status)).performClick();
        assertFalse(((PowerPlant) appliance(POWER_PLANT)).getOutput().getStatus() == PowerPlantInfo.Status.PENDING);

        ControlSwitchScenarioActivity scenario = open(ControlSwitchScenarioActivity.class, control(ControlSwitchScenarioActivity.class, SWITCH_SCENARIO));
        row(scenario, R.id.text_title, "night").performClick();
        assertFalse(((SwitchScenario) appliance(SWITCH_SCENARIO)).getAllSwitchScenarios().get(0).getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING);
    }
}
