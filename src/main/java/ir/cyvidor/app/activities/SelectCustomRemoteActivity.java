/*
 * Lets the user pick one IR button of a custom remote and hands it back to the calling screen as
 * JSON. onCreate installs the font interceptor, finds the remote in the DataProvider home model
 * using the room and appliance indices from the launching intent, and shows its buttons in a
 * two-column grid. Taps come back from SelectCustomRemoteViewAdapter through the inner
 * ButtonManipulation listener. A tap on a defined button puts its Gson form in the result under
 * EXTRA_OUTPUT_INFO and finishes with RESULT_OK, while navigating up finishes with
 * RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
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
import ir.cyvidor.app.adapters.SelectCustomRemoteViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.CustomRemote;
import ir.cyvidor.app.model.appliances.IrButton;

public class SelectCustomRemoteActivity extends AppCompatActivity {
    /**
     * Result key for the chosen button's JSON, so callers should read the result with this
     * constant rather than a literal.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND";
    /**
     * Both index keys are read in onCreate with a default of -1, which marks the extra as missing.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    private CustomRemote mAppliance;
    private SelectCustomRemoteViewAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper is what lets the Calligraphy interceptor set up in onCreate restyle
        // the views inflated for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, or the layout's text views are inflated without
        // the default font or the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_select_custom_remote);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // The lookup runs only when both extras were supplied. The cast assumes the indexed
        // appliance is a CustomRemote; any other type throws ClassCastException.
        if (roomIndex > -1 && applianceIndex > -1)
            mAppliance = (CustomRemote) dataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets every button of the remote plus the listener, so selection is driven by
        // taps rather than by the OK item.
        mAdapter = new SelectCustomRemoteViewAdapter(this, mAppliance.getAllButtons(), new ButtonManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picking happens by tapping a button, so OK only shows a toast and leaves the activity
        // open, returning true to consume the event.
        if (id == R.id.item_ok) {
            Toast.makeText(this, "لطفا یکی از کلید\u200cها را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set to cancelled before closing, so the caller receives no selection.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

    /**
     * This is an inner rather than static class so it can call setResult and finish on the
     * enclosing activity. Only onClick acts here.
     */
    class ButtonManipulation implements SelectCustomRemoteViewAdapter.ButtonManipulationListener {

        @Override
        public void onClick(IrButton button, final ImageView switchBackground, int index) {
            // A button whose value is null is refused with a toast, and the activity stays open
            // for another choice.
            if (button.getButtonValue() == null){
                Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
                return;
            }
            Gson gson = new Gson();
            // The whole IrButton is serialized, so the caller must parse the JSON back into the
            // same type.
            String jsonCommand = gson.toJson(button);
            Intent data = new Intent();
            data.putExtra(EXTRA_OUTPUT_INFO, jsonCommand);
            // The result must be set before finish so it is delivered along with the closing
            // activity.
            SelectCustomRemoteActivity.this.setResult(Activity.RESULT_OK, data);
            SelectCustomRemoteActivity.this.finish();
        }

        /**
         * Remove, edit and learn requests from the adapter do nothing on this screen.
         */
        @Override
        public void onRemove(IrButton button, int index) {

        }

        @Override
        public void onEdit(IrButton button, int index) {

        }

        @Override
        public void onLearn(IrButton button, int index) {

        }
    }
}
