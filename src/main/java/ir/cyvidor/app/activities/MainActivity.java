/*
 * Turns the saved home into one flat list whose rows and click actions are built together in
 * onResume, so row position i runs mActions.get(i). Room header rows get a no-op action. Appliance
 * rows open the screen mapped from their appliance type. Scenario rows, listed after all rooms,
 * open the editor for a result. onActivityResult hands a program to the running ConnectionService,
 * or writes a new or edited scenario into the home's list and saves it; the onResume that follows
 * redraws the list.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.Room;
import ir.cyvidor.app.model.appliances.Appliance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the rooms with their appliances and the kept scenarios. An appliance opens
 * its Control screen, a scenario opens AddScenarioActivity to edit it; the menu adds a scenario
 * or a program. A program goes to its device through ConnectionService.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes tell onActivityResult which screen answered. ADD_PROGRAM_REQUEST takes its own
     * path, and EDIT_SCENARIO_REQUEST decides between replacing and appending.
     */
    private static final int ADD_SCENARIO_REQUEST = 1;
    private static final int EDIT_SCENARIO_REQUEST = 2;
    private static final int ADD_PROGRAM_REQUEST = 3;
    /**
     * Maps an appliance type key to its control screen; for a type missing here, openControl
     * returns without opening anything.
     */
    private static final Map<String, Class<?>> CONTROL_SCREENS = new HashMap<>();

    static {
        CONTROL_SCREENS.put(Appliance.CLASS_SWITCHES_KEY, ControlSwitchesActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_INPUTS_APPLIANCE_KEY, ControlInputsActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_DIMMER_KEY, ControlDimmerActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_THERMOSTAT_KEY, ControlThermostatActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_HUMIDITY_KEY, ControlHumidityActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_POWER_PLANT_KEY, ControlPowerPlantActivity.class);
        CONTROL_SCREENS.put(Appliance.CLASS_SWITCH_SCENARIO_KEY, ControlSwitchScenarioActivity.class);
    }

    private DataProvider mDataProvider;
    /**
     * One action per list row, in row order; it is rebuilt with the rows in onResume so the two
     * stay aligned.
     */
    private final List<Runnable> mActions = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.main_toolbar));
        mDataProvider = DataProvider.getInstance(this);
        ((ListView) findViewById(R.id.list_home)).setOnItemClickListener((parent, view, position, id) -> mActions.get(position).run());
        // Starts the connection service only when getInstance returns null.
        if (ConnectionService.getInstance() == null)
            startService(new Intent(this, ConnectionService.class));
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so saved scenarios and other changes show up on return. For
        // example, one room with two appliances plus one scenario gives the actions no-op,
        // openControl(0,0), openControl(0,1) and editScenario(0).
        super.onResume();
        List<String> rows = new ArrayList<>();
        mActions.clear();
        Home home = mDataProvider.getHome();
        for (int r = 0; r < home.getRooms().size(); r++) {
            Room room = home.getRoom(r);
            rows.add(room.getName());
            // Room headers get an empty action so that positions stay aligned.
            mActions.add(() -> { });
            for (int a = 0; a < room.getAppliances().size(); a++) {
                rows.add("    " + room.getAppliance(a).getName());
                // Copies the loop counters into finals for the lambda. The action keeps indexes
                // rather than the appliance, so openControl looks the appliance up again on tap.
                final int roomIndex = r, applianceIndex = a;
                mActions.add(() -> openControl(roomIndex, applianceIndex));
            }
        }
        for (int s = 0; s < home.getScenarios().size(); s++) {
            rows.add(home.getScenarios().get(s).title);
            final int position = s;
            mActions.add(() -> editScenario(position));
        }
        ((ListView) findViewById(R.id.list_home)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void openControl(int roomIndex, int applianceIndex) {
        Class<?> screen = CONTROL_SCREENS.get(mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex).getApplianceType());
        if (screen == null) return;
        Intent intent = new Intent(this, screen);
        // The index extras use ControlSwitchesActivity's key names for every screen in the map.
        intent.putExtra(ControlSwitchesActivity.ROOM_INDEX_BUNDLE_KEY, roomIndex);
        intent.putExtra(ControlSwitchesActivity.APPLIANCE_INDEX_BUNDLE_KEY, applianceIndex);
        startActivity(intent);
    }

    /**
     * Sends the stored scenario's fields with its position. onActivityResult replaces the entry at
     * the position that comes back, or appends when that position is missing or out of range.
     */
    private void editScenario(int position) {
        Home.Scenario scenario = mDataProvider.getHome().getScenarios().get(position);
        Intent intent = new Intent(this, AddScenarioActivity.class);
        intent.putExtra(AddScenarioActivity.EXTRA_SCENARIO_POSITION, position);
        intent.putExtra(AddScenarioActivity.EXTRA_SCENARIO_TITLE, scenario.title);
        intent.putExtra(AddScenarioActivity.EXTRA_SCENARIO_IMAGE, scenario.image);
        intent.putExtra(AddScenarioActivity.EXTRA_SCENARIO_COMMANDS, scenario.commandsJson);
        intent.putExtra(AddScenarioActivity.EXTRA_SCENARIO_NUM_EXEC, scenario.numExec);
        startActivityForResult(intent, EDIT_SCENARIO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data changes nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == ADD_PROGRAM_REQUEST) {
            // When no service instance exists, the program is not sent.
            if (ConnectionService.getInstance() == null) return;
            ConnectionService.getInstance().send(data.getStringExtra(AddProgramActivity.DEVICE_HANDLE_TO_SEND),
                    data.getByteArrayExtra(AddProgramActivity.PROGRAM_BYTES_TO_SEND));
            return;
        }
        // Any other OK result is treated as a scenario; a missing run count defaults to 1.
        Home.Scenario scenario = new Home.Scenario(data.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_TITLE),
                data.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_IMAGE),
                data.getStringExtra(AddScenarioActivity.EXTRA_SCENARIO_COMMANDS),
                data.getIntExtra(AddScenarioActivity.EXTRA_SCENARIO_NUM_EXEC, 1));
        List<Home.Scenario> scenarios = mDataProvider.getHome().getScenarios();
        int position = data.getIntExtra(AddScenarioActivity.EXTRA_SCENARIO_POSITION, -1);
        // Replaces only for an edit whose position lies inside the list. An add, or an edit with
        // position -1 or beyond the list's end, appends instead.
        if (requestCode == EDIT_SCENARIO_REQUEST && position >= 0 && position < scenarios.size())
            scenarios.set(position, scenario);
        else
            scenarios.add(scenario);
        // Saves at once; the on-screen list is refreshed by the onResume that follows this
        // callback.
        mDataProvider.saveHome();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_add_scenario) {
            startActivityForResult(new Intent(this, AddScenarioActivity.class), ADD_SCENARIO_REQUEST);
            return true;
        }
        if (item.getItemId() == R.id.item_add_program) {
            startActivityForResult(new Intent(this, AddProgramActivity.class), ADD_PROGRAM_REQUEST);
            return true;
        }
        return false;
    }
}
