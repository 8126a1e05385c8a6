/*
 * Edits the PowerPlantInfo returned by getOutput of a stored power-plant appliance, found through
 * the room and appliance index extras. The mode switch and the seek bar write into that object as
 * the user moves them. OK serialises its current state with Gson for the caller. Without a valid
 * index pair or an output, the screen shows a toast and finishes cancelled before any control is
 * wired.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.PowerPlantInfo;

/**
 * Sets a power plant's mode (auto or off) and temperature difference; OK returns its
 * PowerPlantInfo as JSON under EXTRA_OUTPUT_INFO.
 */
public class SelectPowerPlantActivity extends AppCompatActivity {
    /**
     * Index extras; -1 when missing, which leaves mOutput null.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO";

    /**
     * The output being edited. The controls change it directly, and OK serialises whatever state
     * it holds at that moment.
     */
    private PowerPlantInfo mOutput;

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
        setContentView(R.layout.activity_select_power_plant);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_set_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // Both indexes must be present; the cast takes the appliance at those indexes to be a
        // PowerPlant.
        if (roomIndex > -1 && applianceIndex > -1)
            mOutput = ((PowerPlant) DataProvider.getInstance(this).getHome().getRoom(roomIndex)
                    .getAppliance(applianceIndex)).getOutput();
        // Returns early so that none of the listeners below are attached to a null output.
        if (mOutput == null) {
            Toast.makeText(this, "در این تجهیز خروجی انتخاب نشده", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text_view_device_serial)).setText("S/" + mOutput.getDeviceSerial());
        SwitchCompat mode = findViewById(R.id.switch_power_plant_status);
        // Switch on means AUTO and any other mode shows as off; flipping the switch can only set
        // AUTO or OFF.
        mode.setChecked(mOutput.getMode() == PowerPlantInfo.PlantMode.AUTO);
        mode.setOnCheckedChangeListener((button, checked) ->
                mOutput.setMode(checked ? PowerPlantInfo.PlantMode.AUTO : PowerPlantInfo.PlantMode.OFF));
        TextView value = findViewById(R.id.text_view_output_value);
        // The cast drops any fractional part; for example, 3.7 shows as 3.
        value.setText(String.valueOf((int) mOutput.getDiffTemp()));
        SeekBar diff = findViewById(R.id.seek_bar_output_value);
        // Set before the listener is attached, so this initial setProgress does not write back
        // into mOutput.
        diff.setProgress((int) mOutput.getDiffTemp());
        diff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change stores the bar's integer progress, so once the bar moves, any
                // fraction in the difference is gone.
                mOutput.setDiffTemp(progress);
                value.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_ok) {
            Intent data = new Intent();
            // Returns the output as it stands, even when nothing was changed.
            data.putExtra(EXTRA_OUTPUT_INFO, new Gson().toJson(mOutput));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
