/*
 * Lets the user pick one output switch of an Inputs or Switches appliance and returns it to the
 * caller as a JSON ScenarioCommandSwitch. onCreate finds the appliance through DataProvider from
 * the room and appliance indexes in the intent extras, then takes its switch list.
 * setupRecyclerView sets every switch status to UNKNOWN and shows the list in a two-column grid.
 * Pressing the OK menu item runs saveResult, which reads the adapter's current selection, and the
 * activity finishes only when saveResult succeeds. Up navigation returns RESULT_CANCELED.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.SelectSwitchViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Inputs;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.Switches;
import ir.cyvidor.app.model.scenario.ScenarioCommandSwitch;

import java.util.List;

public class SelectSwitchActivity extends AppCompatActivity {

    /**
     * Intent extra keys that the caller sets to choose the appliance by room index and by
     * appliance index within that room.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    /**
     * Result extra key; its value is the JSON string built in saveResult.
     */
    public static final String EXTRA_SCENARIO_COMMAND = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND";


    /**
     * Switches of the chosen appliance, filled in onCreate and handed to the adapter.
     */
    private List<SwitchInfo> mApplianceSwitches;

    /**
     * saveResult reads the user's selection from this adapter.
     */
    SelectSwitchViewAdapter mAdapter;

    @Override
    protected void attachBaseContext (Context newBase){
        // Wraps the base context so ViewPump interceptors, including the Calligraphy font one, act
        // on views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font asset and the fontPath attribute for Calligraphy; this runs before
        // setContentView so the inflated layout picks it up.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_switch_scenario);

        final Toolbar toolbar = findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            // The up arrow is handled by onSupportNavigateUp.
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final DataProvider provider = DataProvider.getInstance(this);

        // Both extras default to -1, so the appliance is looked up only when the caller supplied
        // both indexes.
        final int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        final int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        String commandClass;

        if(roomIndex > -1 && applianceIndex > -1){
            final Appliance appliance = provider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
            commandClass = appliance.getApplianceType();
            // The appliance type string picks the cast: "CLASS_INPUTS_APPLIANCE_KEY" reads the
            // switches from an Inputs, and "CLASS_SWITCHES_KEY" reads them from a Switches.
            switch (commandClass){
                case "CLASS_INPUTS_APPLIANCE_KEY":
                    mApplianceSwitches = ((Inputs)appliance).getAllSwitches();
                    break;
                case "CLASS_SWITCHES_KEY":
                    mApplianceSwitches = ((Switches)appliance).getAllSwitches();
                    break;
                default:
                    // For any other appliance type the activity closes and returns before
                    // setupRecyclerView runs.
                    finish();
                    return;
            }
        }

        setupRecyclerView();

    }

    private void setupRecyclerView(){
        final RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        // Two columns, so the switches are laid out in pairs across each row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Every switch starts as UNKNOWN, so no on or off state is shown before the user chooses
        // one.
        for (SwitchInfo switchInfo : mApplianceSwitches){
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }
        mAdapter = new SelectSwitchViewAdapter(this, mApplianceSwitches);
        recyclerView.setAdapter(mAdapter);
    }


    private boolean saveResult(){
        // A null selection means the user has not chosen anything. A toast is shown, false is
        // returned, and the screen stays open.
        final SelectSwitchViewAdapter.SwitchBean selectedSwitch = mAdapter.getSelectedSwitch();
        if (selectedSwitch == null){
            Toast.makeText(SelectSwitchActivity.this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The command's flag is true only when the chosen switch's status is ON. UNKNOWN or any
        // other status gives false.
        final ScenarioCommandSwitch scenarioCommand = new ScenarioCommandSwitch(selectedSwitch.getSwitchInfo(),
                selectedSwitch.getSwitchInfo().getSwitchStatus() == SwitchInfo.SwitchStatus.ON);

        // The caller reads this JSON back from EXTRA_SCENARIO_COMMAND.
        final String outputString = new Gson().toJson(scenarioCommand);

        final Intent dataIntent = new Intent();
        dataIntent.putExtra(EXTRA_SCENARIO_COMMAND, outputString);

        // This only sets the result; onOptionsItemSelected decides whether to finish.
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
            // The screen closes only after a result has been stored. The item is consumed either
            // way, so a failed save leaves the user on the screen.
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
        // The result is set to canceled before going back, so the caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
