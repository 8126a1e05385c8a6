/*
 * Loads a stored television by room and appliance index and shows all of its buttons in a
 * two-column grid through SelectCustomRemoteViewAdapter. A tap is the only way to return a result.
 * A button with a value is serialised with Gson and sent back at once, while one without a value
 * only raises a toast. The OK item never finishes; it just asks the user to tap a button. Up
 * navigation cancels.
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
import ir.cyvidor.app.model.appliances.IrButton;
import ir.cyvidor.app.model.appliances.Television;

/**
 * Shows a TV's buttons; a tap on a learned one returns it as a JSON IrButton under
 * EXTRA_SCENARIO_COMMAND.
 */
public class SelectTvActivity extends AppCompatActivity {
    /**
     * These two index keys use the same strings as the same-named keys in SelectRgbActivity and
     * SelectPowerPlantActivity.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_SCENARIO_COMMAND = "ir.cyvidor.app.SelectTvActivity.EXTRA_SCENARIO_COMMAND";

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
        setContentView(R.layout.activity_select_custom_remote);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        Television tv = null;
        // Both indexes must be present; the cast takes the appliance at those indexes to be a
        // Television.
        if (roomIndex > -1 && applianceIndex > -1)
            tv = (Television) DataProvider.getInstance(this).getHome().getRoom(roomIndex).getAppliance(applianceIndex);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        // Two columns of buttons, filled from every button the television holds.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new SelectCustomRemoteViewAdapter(this, tv.getAllButtons(),
                new SelectCustomRemoteViewAdapter.ButtonManipulationListener() {
                    @Override
                    public void onClick(IrButton button, ImageView switchBackground, int index) {
                        // A button whose value is null is refused with a toast, and the screen
                        // stays open.
                        if (button.getButtonValue() == null) {
                            Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent data = new Intent();
                        // Only the tapped button is returned, as a Gson JSON IrButton; the screen
                        // finishes right after.
                        data.putExtra(EXTRA_SCENARIO_COMMAND, new Gson().toJson(button));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    /** This screen only selects buttons. */
                    @Override
                    public void onRemove(IrButton button, int index) {
                    }

                    // Edit and learn are ignored here as well.
                    @Override
                    public void onEdit(IrButton button, int index) {
                    }

                    @Override
                    public void onLearn(IrButton button, int index) {
                    }
                }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // OK never returns a result here; it only reminds the user to tap a button.
        if (item.getItemId() == R.id.item_ok) {
            Toast.makeText(this, "لطفا یکی از کلید\u200cها را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reports a cancel, then leaves the way the back key does.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
