/*
 * Drives AddScenarioActivity, AddProgramActivity and the Select*Activity screens over the home
 * from fill(), run before each test. CHOICES lists ten appliance types, each with its selector
 * class and the taps a user makes in it. pick() chooses the type in the shown dialog, opens the
 * selector that was started, applies the taps, and returns its result. The scenario tests check
 * command titles and JSON, replacement of a tapped command, the toasts shown when the title or
 * commands are missing, and the extras returned in new and edit modes. The program tests read back
 * the returned bytes: code at byte 6, then arguments, hour, minute, day mask and the UTF-8 title.
 */
package ir.cyvidor.app;

import static ir.cyvidor.app.TestHomes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.cyvidor.app.activities.*;
import ir.cyvidor.app.adapters.ScenarioCommandViewAdapter;
import ir.cyvidor.app.model.appliances.Television;
import ir.cyvidor.app.model.appliances.ThermostatInfo;
import ir.cyvidor.app.model.scenario.ScenarioItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScenarioProgramTest {
    /**
     * Expected toast texts, compared verbatim with the latest toast.
     */
    private static final String NOTHING_CHOSEN = "\u0647\u06cc\u0686 \u062e\u0631\u0648\u062c\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!";
    private static final String CHOOSE_A_KEY = "\u0644\u0637\u0641\u0627 \u06cc\u06a9\u06cc \u0627\u0632 \u06a9\u0644\u06cc\u062f\u200c\u0647\u0627 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f";

    @Before
    public void setUp() {
        fill();
    }

    /** Picks the appliance in the dialog shown, lets the user choose in its selector, and hands the result back. */
    private static void pick(AppCompatActivity screen, int appliance, Class<? extends Activity> selector, Choice choice) {
        // The plus button must already have shown the dialog.
        Ui.chooseInDialog(appliance);
        Activity opened = Ui.started(screen, selector);
        choice.make(opened);
        // The selector must have finished itself through its own OK path before its result is
        // handed back.
        assertTrue(opened.isFinishing());
        Ui.returnResult(screen, opened);
    }

    private interface Choice {
        void make(Activity selector);
    }

    /**
     * Selectors use one of two toolbar ids; when add_scenarios_switch_toolbar is absent, the OK
     * item is sought in switch_control_toolbar.
     */
    private static void ok(Activity selector) {
        int toolbar = selector.findViewById(R.id.add_scenarios_switch_toolbar) != null ? R.id.add_scenarios_switch_toolbar : R.id.switch_control_toolbar;
        Ui.clickMenu(selector, toolbar, R.id.item_ok);
    }

    /** The user's choices in each selector, for every type the two screens take. */
    private static final Object[][] CHOICES = {
            {SWITCHES, SelectSwitchActivity.class, (Choice) s -> {
                // Two taps on the same row; the command that results is titled "lamp --> false".
                row(s, R.id.text_title, "lamp").performClick();
                row(s, R.id.text_title, "lamp").performClick();
                ok(s);
            }},
            {THERMOSTAT, SelectThermostatActivity.class, (Choice) s -> {
                // One mode tap and one set-point tap on T2 give Cooler at 26, and program
                // arguments 2, 1, 26, 1.
                row(s, R.id.text_title, "T2").findViewById(R.id.button_mode).performClick();
                row(s, R.id.text_title, "T2").findViewById(R.id.button_sett_plus).performClick();
                ok(s);
            }},
            {DIMMER, SelectDimmerActivity.class, (Choice) s -> {
                SeekBar bar = row(s, R.id.text_title, "D2").findViewById(R.id.seek_bar_value);
                // Calls the seek bar's listener directly with progress 80 as a user change; the
                // command then holds "outputValue":80.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true);
                ok(s);
            }},
            {RGB, SelectRgbActivity.class, (Choice) s -> {
                // Chooses the second output, labelled "right", which becomes the command's title.
                s.findViewById(R.id.radio_output_2).performClick();
                ((SeekBar) s.findViewById(R.id.seek_red)).setProgress(10);
                ((SeekBar) s.findViewById(R.id.seek_blue)).setProgress(30);
                ((SeekBar) s.findViewById(R.id.seek_brightness)).setProgress(70);
                ok(s);
            }},
            {TV, SelectTvActivity.class, (Choice) s -> ((ViewGroup) layout(s.findViewById(R.id.recycler_view_switches))).getChildAt(1).performClick()},
            {CUSTOM_REMOTE, SelectCustomRemoteActivity.class, (Choice) s -> row(s, R.id.text_title, "play").performClick()},
            {SWITCH_REMOTE, SelectSwitchRemoteActivity.class, (Choice) s -> row(s, R.id.text_title, "porch").findViewById(R.id.image_on).performClick()},
            {FAN_COIL, SelectFanCoilActivity.class, (Choice) s -> {
                // Power plus fan 2 gives fanStatus ON and fanSpeed MEDIUM in the JSON.
                s.findViewById(R.id.image_view_power).performClick();
                s.findViewById(R.id.image_view_fan_2).performClick();
                ok(s);
            }},
            {POWER_PLANT, SelectPowerPlantActivity.class, (Choice) s -> {
                // Toggling the status and setting output 3 gives mode AUTO and diffTemp 3.0.
                s.findViewById(R.id.switch_power_plant_status).performClick();
                ((SeekBar) s.findViewById(R.id.seek_bar_output_value)).setProgress(3);
                ok(s);
            }},
            {HUMIDITY, SelectHumidityControlActivity.class, (Choice) s -> {
                // The humidity command is used alone in other tests as CHOICES[9].
                row(s, R.id.text_title, "H1").findViewById(R.id.button_mode).performClick();
                ok(s);
            }},
    };

    /**
     * Reads the adapter's own data list, not the rows on screen.
     */
    private static List<ScenarioItem> commands(AddScenarioActivity screen) {
        return ((ScenarioCommandViewAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_view_scenario_commands)).getAdapter()).getData();
    }

    @Test
    public void scenarioTakesACommandFromEachSelectorAndReplacesATappedOne() {
        AddScenarioActivity screen = open(AddScenarioActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddScenarioActivity.class));
        // Adds one command per entry in CHOICES order, so the title list follows that order.
        for (Object[] c : CHOICES) {
            screen.findViewById(R.id.plus_fab).performClick();
            pick(screen, (Integer) c[0], (Class<? extends Activity>) c[1], (Choice) c[2]);
        }
        List<String> titles = new ArrayList<>();
        for (ScenarioItem item : commands(screen)) titles.add(item.getTitle());
        assertEquals(Arrays.asList("lamp --> false", "T2", "D2", "right", "IR", "play", "porch", "F1", "P1", "H1"), titles);
        // The rows show the same titles, in the same order, as the data.
        assertEquals(Arrays.asList("lamp --> false", "T2", "D2", "right", "IR", "play", "porch", "F1", "P1", "H1"),
                texts(screen, android.R.id.text1));
        // The second command's JSON is read back as a ThermostatInfo.
        ThermostatInfo t2 = new Gson().fromJson(commands(screen).get(1).getCommandJson(), ThermostatInfo.class);
        assertEquals(ThermostatInfo.OutputMode.Cooler, t2.getOutputMode());
        assertEquals(26, t2.getSettTemp());
        assertTrue(commands(screen).get(2).getCommandJson().contains("\"outputValue\":80"));
        assertTrue(commands(screen).get(3).getCommandJson().contains("\"o4_r2\":10"));
        assertTrue(commands(screen).get(4).getCommandJson().contains("tv_mute"));
        // The switch remote command carries [9,1].
        assertTrue(commands(screen).get(6).getCommandJson().contains("[9,1]"));
        assertTrue(commands(screen).get(7).getCommandJson().contains("\"fanStatus\":\"ON\",\"fanSpeed\":\"MEDIUM\""));
        assertTrue(commands(screen).get(8).getCommandJson().contains("\"mode\":\"AUTO\",\"diffTemp\":3.0"));

        // Tapping a command row and picking again replaces that command: index 1 becomes the lamp
        // and the count stays at 10.
        row(screen, android.R.id.text1, "T2").performClick();
        pick(screen, SWITCHES, SelectSwitchActivity.class, (Choice) CHOICES[0][2]);
        assertEquals("lamp --> false", commands(screen).get(1).getTitle());
        assertEquals(10, commands(screen).size());
    }

    @Test
    public void scenarioOkChecksTitleAndCommandsAndReturnsThem() {
        AddScenarioActivity screen = open(AddScenarioActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddScenarioActivity.class));
        // OK with no title only shows a toast.
        Ui.clickMenu(screen, R.id.add_scenarios_toolbar, R.id.item_ok);
        assertEquals("\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u0633\u0646\u0627\u0631\u06cc\u0648 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.scenario_title)).setText("evening");
        // With a title but no commands, a second toast appears and the screen stays open.
        Ui.clickMenu(screen, R.id.add_scenarios_toolbar, R.id.item_ok);
        assertEquals("\u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0648\u0631\u0627\u062a \u0633\u0646\u0627\u0631\u06cc\u0648 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.plus_fab).performClick();
        pick(screen, HUMIDITY, SelectHumidityControlActivity.class, (Choice) CHOICES[9][2]);
        ((NumberPicker) screen.findViewById(R.id.number_execute)).setValue(3);
        Ui.clickMenu(screen, R.id.add_scenarios_toolbar, R.id.item_ok);
        assertTrue(screen.isFinishing());
        Intent result = Ui.resultOf(screen);
        assertEquals("evening", result.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_TITLE));
        assertEquals("app_scenario", result.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_IMAGE));
        assertEquals(3, result.getIntExtra(AddScenarioActivity.EXTRA_SCENARIO_NUM_EXEC, 0));
        // A new scenario returns no position extra.
        assertFalse(result.hasExtra(AddScenarioActivity.EXTRA_SCENARIO_POSITION));
        // The commands come back as JSON, read with the screen's own list type.
        List<ScenarioItem> items = new Gson().fromJson(result.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_COMMANDS),
                AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
        assertEquals("CLASS_HUMIDITY_KEY", items.get(0).getClassKey());

        // edit mode: filled from the extras, returns the position
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddScenarioActivity.class).putExtras(result)
                .putExtra(AddScenarioActivity.EXTRA_SCENARIO_POSITION, 4);
        // Reopening with the returned extras and a position of 4 puts the screen in edit mode.
        AddScenarioActivity editing = open(AddScenarioActivity.class, edit);
        assertEquals("evening", ((EditText) editing.findViewById(R.id.scenario_title)).getText().toString());
        assertEquals(3, ((NumberPicker) editing.findViewById(R.id.number_execute)).getValue());
        assertEquals(Arrays.asList("H1"), texts(editing, android.R.id.text1));
        Ui.clickMenu(editing, R.id.add_scenarios_toolbar, R.id.item_ok);
        // In edit mode OK returns the position it was given.
        assertEquals(4, Ui.resultOf(editing).getIntExtra(AddScenarioActivity.EXTRA_SCENARIO_POSITION, -1));
    }

    @Test
    public void selectorsWithNothingChosenShowTheirToast() {
        // Each case gives a selector class, the appliance it is opened for, and the expected
        // toast: NOTHING_CHOSEN for the first five, CHOOSE_A_KEY for the three remotes.
        Object[][] cases = {{SelectSwitchActivity.class, SWITCHES, NOTHING_CHOSEN}, {SelectDimmerActivity.class, DIMMER, NOTHING_CHOSEN},
                {SelectThermostatActivity.class, THERMOSTAT, NOTHING_CHOSEN}, {SelectHumidityControlActivity.class, HUMIDITY, NOTHING_CHOSEN},
                {SelectRgbActivity.class, RGB, NOTHING_CHOSEN}, {SelectTvActivity.class, TV, CHOOSE_A_KEY},
                {SelectCustomRemoteActivity.class, CUSTOM_REMOTE, CHOOSE_A_KEY}, {SelectSwitchRemoteActivity.class, SWITCH_REMOTE, CHOOSE_A_KEY}};
        for (Object[] c : cases) {
            Activity selector = open((Class<? extends Activity>) c[0], select((Class<? extends Activity>) c[0], (Integer) c[1]));
            ok(selector);
            // The class name labels a failed case.
            assertEquals(c[0].toString(), c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(selector.isFinishing());
        }
        // a button that has no code yet
        Activity remote = open(SelectCustomRemoteActivity.class, select(SelectCustomRemoteActivity.class, CUSTOM_REMOTE));
        // Tapping that button does not finish the selector.
        row(remote, R.id.text_title, "stop").performClick();
        assertFalse(remote.isFinishing());
    }

    @Test
    public void rgbTvAndPowerPlantSelectorsShowTheAppliancePicked() {
        // The RGB radio buttons carry the appliance's two output names.
        Activity rgb = open(SelectRgbActivity.class, select(SelectRgbActivity.class, RGB));
        assertEquals("left", ((android.widget.RadioButton) rgb.findViewById(R.id.radio_output_1)).getText().toString());
        assertEquals("right", ((android.widget.RadioButton) rgb.findViewById(R.id.radio_output_2)).getText().toString());
        Activity tv = open(SelectTvActivity.class, select(SelectTvActivity.class, TV));
        // One row per name in Television.BUTTON_NAMES.
        assertEquals(Television.BUTTON_NAMES.length, ((RecyclerView) layout(tv.findViewById(R.id.recycler_view_switches))).getChildCount());
        Activity plant = open(SelectPowerPlantActivity.class, select(SelectPowerPlantActivity.class, POWER_PLANT));
        // The power plant screen shows "S/PP" as its serial text.
        assertEquals("S/PP", ((android.widget.TextView) plant.findViewById(R.id.text_view_device_serial)).getText().toString());
    }

    /** The bytes of a program command, read back: code and arguments, hour, minute, days and title. */
    private static void assertProgram(byte[] bytes, int code, byte[] args, int hour, int minute, int days, String title) {
        byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
        int end = bytes.length - titleBytes.length;
        // The code is compared as a signed byte, which holds for codes up to 0x7F such as 0x10 to
        // 0x15.
        assertEquals(code, bytes[6]);
        assertArrayEquals(args, Arrays.copyOfRange(bytes, 7, end - 3));
        assertArrayEquals(new byte[]{(byte) hour, (byte) minute, (byte) days}, Arrays.copyOfRange(bytes, end - 3, end));
        assertArrayEquals(titleBytes, Arrays.copyOfRange(bytes, end, bytes.length));
    }

    /**
     * Each call opens a new program screen titled "wake", picks one command, sets 7:30 and the
     * fade, presses OK and returns the screen's result intent.
     */
    private static Intent program(int appliance, Class<? extends Activity> selector, Choice choice, int fade) {
        AddProgramActivity screen = open(AddProgramActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddProgramActivity.class));
        ((EditText) screen.findViewById(R.id.program_title)).setText("wake");
        screen.findViewById(R.id.plus_fab).performClick();
        pick(screen, appliance, selector, choice);
        // Once a command is picked, the selected-appliance view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_selected_appliance).getVisibility());
        ((NumberPicker) screen.findViewById(R.id.number_hour)).setValue(7);
        ((NumberPicker) screen.findViewById(R.id.number_minute)).setValue(30);
        ViewGroup week = screen.findViewById(R.id.mstb_week);
        week.getChildAt(5).performClick(); // Saturday
        week.getChildAt(3).performClick(); // Monday
        ((ViewGroup) screen.findViewById(R.id.mstb_day_friday)).getChildAt(0).performClick();
        ((SeekBar) screen.findViewById(R.id.seek_bar_fade)).setProgress(fade);
        // The screen must finish itself on OK, or there is no result to read.
        Ui.clickMenu(screen, R.id.add_program_toolbar, R.id.item_ok);
        assertTrue(screen.isFinishing());
        return Ui.resultOf(screen);
    }

    @Test
    public void programReturnsTheBytesOfEachCommandTypeWithTimeAndDays() {
        // 0x01 | 0x04 | 0x40 = 0x45 (69): bit 0x01 from the Saturday button, 0x04 from Monday,
        // 0x40 from the mstb_day_friday button.
        int days = 0x01 | 0x04 | 0x40;
        // Each row gives an index into CHOICES, the device handle, the command code and the
        // argument bytes expected from that choice.
        Object[][] expected = {
                {0, "RELAY", 0x10, new byte[]{1, 0}},
                {1, "TH", 0x11, new byte[]{2, 1, 26, 1}},
                {2, "DIM", 0x13, new byte[]{2, 80, 100, 125}},
                {3, "DIM", 0x14, new byte[]{2, 0, 0, 0, 10, 0, 30, 125, 70}},
                {4, "IR", 0x15, new byte[]{2, 7, 7}},
                {5, "IR", 0x15, new byte[]{3, 1, 2, 3}},
                {6, "IR", 0x15, new byte[]{2, 9, 1}},
                {7, "TH", 0x12, new byte[]{6, (byte) 0x80 | (3 << 2) | 1, 48, 0}},
                {8, "PP", 0x12, new byte[]{9, 1, 0, 3}},
                {9, "HUM", 0x11, new byte[]{8, 1, 25, 1}},
        };
        // Every program here uses fade 15.
        for (Object[] e : expected) {
            Object[] c = CHOICES[(Integer) e[0]];
            Intent result = program((Integer) c[0], (Class<? extends Activity>) c[1], (Choice) c[2], 15);
            assertEquals(e[1], result.getStringExtra(AddProgramActivity.DEVICE_HANDLE_TO_SEND));
            assertProgram(result.getByteArrayExtra(AddProgramActivity.PROGRAM_BYTES_TO_SEND), (Integer) e[2], (byte[]) e[3], 7, 30, days, "wake");
        }
        // inputs go as switches 12 higher
        Intent inputs = program(INPUTS, SelectSwitchActivity.class, s -> {
            // The inputs case uses fade 0.
            row(s, R.id.text_title, "window").performClick();
            ok(s);
        }, 0);
        // The command goes to device BOX12.
        assertEquals("BOX12", inputs.getStringExtra(AddProgramActivity.DEVICE_HANDLE_TO_SEND));
        assertProgram(inputs.getByteArrayExtra(AddProgramActivity.PROGRAM_BYTES_TO_SEND), 0x10, new byte[]{15, 1}, 7, 30, days, "wake");
    }

    @Test
    public void programOkNeedsATitleAndACommand() {
        AddProgramActivity screen = open(AddProgramActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddProgramActivity.class));
        // OK with no title shows the no_program_name toast.
        Ui.clickMenu(screen, R.id.add_program_toolbar, R.id.item_ok);
        assertEquals(screen.getString(R.string.no_program_name), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.program_title)).setText("wake");
        // With a title but no command it shows no_program_command and stays open.
        Ui.clickMenu(screen, R.id.add_program_toolbar, R.id.item_ok);
        assertEquals(screen.getString(R.string.no_program_command), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // No result intent is set when OK is refused.
        assertNull(Ui.resultOf(screen));
    }
}
