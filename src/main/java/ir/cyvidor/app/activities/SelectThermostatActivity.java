/*
 * Lets the user pick one output of a Thermostat appliance and returns that output's ThermostatInfo
 * as JSON. It reuses the switch-scenario layout and title. onCreate finds the thermostat from the
 * room and appliance index extras and resets its scenario output values. setupRecyclerView then
 * marks each output UNKNOWN and lists the outputs in one column. The OK menu item runs saveResult
 * and finishes only when an output is selected, while Up navigation returns RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.SelectThermostatViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.Thermostat;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

public class SelectThermostatActivity extends AppCompatActivity {

    /**
     * These hold the same string values as SelectSwitchActivity's keys, so one set of extras works
     * for either screen.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    /**
     * Result extra key; its value is the selected ThermostatInfo serialized by Gson.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectThermostatActivity.EXTRA_OUTPUT_INFO";

    private Thermostat mAppliance;

    /**
     * saveResult reads the selected output from this adapter.
     */
    SelectThermostatViewAdapter mAdapter;

    @Override
    protected void attachBaseContext (Context newBase){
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

        // This is SelectSwitchActivity's layout, so the toolbar and recycler view ids below match
        // that screen.
        setContentView(R.layout.activity_switch_scenario);

        final Toolbar toolbar = findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final DataProvider provider = DataProvider.getInstance(this);

        final int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        final int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // The lookup runs only when both index extras were supplied, since each defaults to -1.
        if(roomIndex > -1 && applianceIndex > -1){
            mAppliance = (Thermostat) provider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        }

        // Resets the thermostat's scenario output values before the list is built, so the screen
        // starts from the reset state.
        mAppliance.resetAllOutputValuesForScenario();

        setupRecyclerView();

    }

    private void setupRecyclerView(){
        final RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Every output starts as UNKNOWN, so no status is preset when the list appears.
        for (ThermostatInfo thermostatInfo : mAppliance.getAllOutputs()){
            thermostatInfo.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
        }

        // The adapter gets the thermostat's output list through a second getAllOutputs call.
        mAdapter = new SelectThermostatViewAdapter(this, mAppliance.getAllOutputs());
        recyclerView.setAdapter(mAdapter);
    }


    private boolean saveResult(){
        final SelectThermostatViewAdapter.ThermostatOutputBean selectedOutput = mAdapter.getSelectedOutput();
        // With nothing selected, a toast is shown, false is returned, and the screen stays open.
        if (selectedOutput == null){
            Toast.makeText(SelectThermostatActivity.this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }

       // The selected output's ThermostatInfo is serialized directly, not wrapped in a command
       // object as SelectSwitchActivity does.
       final String outputString = new Gson().toJson(selectedOutput.getThermostatOutputInfo());

        final Intent dataIntent = new Intent();
        dataIntent.putExtra(EXTRA_OUTPUT_INFO, outputString);

        // This only stores the result; onOptionsItemSelected finishes only when this method
        // returns true.
        setResult(Activity.RESULT_OK, dataIntent);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.item_ok) {
            // The OK item is consumed even when saving fails, which keeps the user on the screen
            // to make a choice.
            if(saveResult()){
                finish();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Canceled is set before going back, so the caller gets RESULT_CANCELED and no data.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
