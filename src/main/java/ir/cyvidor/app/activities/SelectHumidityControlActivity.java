/*
 * Lists the outputs of a humidity appliance and returns the one the user selects as JSON. onCreate
 * finds the appliance from the room and appliance indices in the launching intent and resets its
 * scenario output values. It then hands the outputs to SelectHumidityControlViewAdapter, which
 * tracks the selection. Confirming through the menu asks the adapter for that selection and
 * finishes only if one exists; Up cancels.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import ir.cyvidor.app.adapters.SelectHumidityControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

public class SelectHumidityControlActivity extends AppCompatActivity {

    /**
     * The index keys have the same values as on the fan coil screen; EXTRA_OUTPUT_INFO carries the
     * selected output's JSON back to the caller.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO";

    private Humidity mAppliance;
    /**
     * Created in setupRecyclerView; saveResult reads the user's selection from it.
     */
    SelectHumidityControlViewAdapter mAdapter;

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

        setContentView(R.layout.activity_switch_scenario);

        Toolbar toolbar = findViewById(R.id.add_scenarios_switch_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);
        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // -1 marks a missing extra; the appliance at both indices must be a Humidity or the cast
        // throws ClassCastException.
        if (roomIndex > -1 && applianceIndex > -1) {
            mAppliance = (Humidity) dataProvider.getHome().getRoom(roomIndex).getAppliance
                    (applianceIndex);
        }

        // Runs before the list is built, so the adapter receives the outputs after their scenario
        // values are reset.
        mAppliance.resetAllOutputValuesForScenario();
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Every output's status is set to UNKNOWN before the adapter receives the list.
        for (ThermostatInfo thermostatInfo : mAppliance.getAllOutputs()) {
            thermostatInfo.setOutputStatus(ThermostatInfo.OutputStatus.UNKNOWN);
        }

        mAdapter = new SelectHumidityControlViewAdapter(
                this,
                mAppliance.getAllOutputs()
        );

        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns false and shows a toast when nothing is selected, which keeps the activity open.
     * Otherwise only the selected output's info is serialized, not the bean that wraps it.
     */
    private boolean saveResult() {
        SelectHumidityControlViewAdapter.ThermostatOutputBean output = mAdapter.getSelectedOutput();
        if (output == null) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            Gson gson = new Gson();
            String data = gson.toJson(output.getThermostatOutputInfo());
            Intent intent = new Intent();
            intent.putExtra(EXTRA_OUTPUT_INFO, data);
            setResult(RESULT_OK, intent);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Other items return false so the framework can route the Up arrow to onSupportNavigateUp.
        switch (item.getItemId()) {
            case R.id.item_ok: {
                if (saveResult()) {
                    finish();
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up sets a cancelled result with no intent, so the caller gets no selection.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
