/*
 * Lets the user pick one output of a dimmer and returns that output's info as JSON. onCreate
 * installs the font interceptor and resolves the Dimmer from the room and appliance indices in the
 * intent. It then clears its output values, marks every output UNKNOWN and lists the outputs
 * vertically through SelectDimmerViewAdapter. The choice is read from the adapter only when OK is
 * pressed. saveResult serializes it and sets RESULT_OK before finish, while navigating up returns
 * RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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
import ir.cyvidor.app.adapters.SelectDimmerViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.Dimmer;
import ir.cyvidor.app.model.appliances.DimmerInfo;

public class SelectDimmerActivity extends AppCompatActivity {
    /**
     * Result key for the selected output's JSON, which the caller reads after RESULT_OK.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectDimmerActivity.EXTRA_OUTPUT_INFO";
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    private Dimmer mAppliance;
    /**
     * Held after setup so saveResult can ask it for the current selection.
     */
    SelectDimmerViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font setup must precede setContentView so the inflated list and toolbar pick up the
        // default font.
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
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // Both indices must be present, or stay at the -1 default, and the indexed appliance must
        // be a Dimmer for the cast to succeed.
        if (roomIndex > -1 && applianceIndex > -1)
            mAppliance = (Dimmer) dataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        // The looked-up dimmer's stored output values are reset before its outputs are shown.
        mAppliance.resetAllOutputValues();
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // get the recycler view and
        // set up the app design
        RecyclerView recyclerView = findViewById(R.id.recycler_view_switch_scenario);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Every DimmerInfo is set to UNKNOWN in place. These are the same objects handed to the
        // adapter, so the list starts without a known on or off state.
        for (DimmerInfo dimmerInfo : mAppliance.getAllOutputs()){
            dimmerInfo.setOutputStatus(DimmerInfo.OutputStatus.UNKNOWN);
        }
        mAdapter = new SelectDimmerViewAdapter(this, mAppliance.getAllOutputs());
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Returns true only after a result has been set. For example, with nothing selected it shows a
     * toast and returns false, so the OK handler keeps the activity open.
     */
    private boolean saveResult() {
        SelectDimmerViewAdapter.DimmerOutputBean item = mAdapter.getSelectedOutput();
        if (item == null) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        Gson gson = new Gson();
        // Only the output info inside the adapter's bean is serialized, not the bean itself.
        String jsonCommand = gson.toJson(item.getDimmerOutputInfo());
        Intent data = new Intent();
        data.putExtra(EXTRA_OUTPUT_INFO, jsonCommand);
        setResult(Activity.RESULT_OK, data);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // OK finishes only when saveResult succeeded, but the event is consumed either way.
        if (id == R.id.item_ok) {
            if (saveResult())
                finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving through the up arrow reports cancellation, so the caller gets no output info.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
