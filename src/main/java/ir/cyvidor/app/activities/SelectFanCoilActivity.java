/*
 * Shows a fan coil output's state and lets the user edit its power, fan speed, mode and set
 * temperature, then returns the edited output as JSON. onCreate finds the appliance from the room
 * and appliance indices in the launching intent and binds the views. It then runs setupViews once
 * before setupActions wires the listeners. Each button handler writes one field of the shared
 * mOutput and calls setupViews again, so the screen is redrawn from mOutput rather than patched
 * per button. Confirming through the menu serializes mOutput as the result; Up cancels.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.FanCoil;
import ir.cyvidor.app.model.appliances.FanCoilInfo;

import java.text.MessageFormat;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class SelectFanCoilActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the two index keys are read from the launching intent, and
     * EXTRA_OUTPUT_INFO carries the JSON result back to the caller.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectFanCoilActivity.EXTRA_OUTPUT_INFO";

    private ImageView mBtnFanPower;
    private ImageView mBtnFanSpeed1;
    private ImageView mBtnFanSpeed2;
    private ImageView mBtnFanSpeed3;
    private ImageView mBtnFanSpeedAuto;
    private ImageView mBtnFanModeFan;
    private ImageView mBtnFanModeHeat;
    private ImageView mBtnFanModeCool;
    private ImageView mBtnFanModeAuto;
    private CircularSeekBar mSeekBarSetTemperature;
    private View mRootLayout;
    private TextView mViewDeviceSerial;
    private TextView mSetTemperature;
    private TextView mOutsideTemperature;
    private TextView mInsideTemperature;
    private TextView mInsideHumidity;
    private ImageView mImageFanStatus;
    private View mControlBorder;

    /**
     * Appliance found at the given room and appliance indices; mOutput is taken from it, every
     * handler edits mOutput in place, and saveResult serializes it.
     */
    private FanCoil mAppliance;
    private FanCoilInfo mOutput;
    /**
     * Last temperature in degrees computed by the seek bar listener; it is written to mOutput only
     * when the user lifts their finger.
     */
    private float mRoundedSetTemperature;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, so the Calligraphy
        // font configured in onCreate is applied to this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interceptor is installed before setContentView so the default font is already in
        // place when the layout is inflated.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_fan_coil);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(getResources().getString(R.string.activity_set_switch));
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider dataProvider = DataProvider.getInstance(this);
        // -1 marks a missing extra, and both indices must be present; the appliance at them must
        // be a FanCoil or the cast throws ClassCastException.
        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        if (roomIndex > -1 && applianceIndex > -1) {
            mAppliance = (FanCoil) dataProvider.getHome().getRoom(roomIndex).getAppliance
                    (applianceIndex);
            mOutput = mAppliance.getOutput();
        }
        // Covers both a missing index and an appliance with no chosen output. The user sees a
        // toast, the result is cancelled and the method returns before any view is bound, because
        // setupViews reads mOutput.
        if (mOutput == null) {
            Toast.makeText(this, "در این تجهیز خروجی انتخاب نشده", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

        mRootLayout = findViewById(R.id.layout_root);
        mViewDeviceSerial = findViewById(R.id.text_view_device_serial);
        mBtnFanPower = findViewById(R.id.image_view_power);
        mBtnFanSpeed1 = findViewById(R.id.image_view_fan_1);
        mBtnFanSpeed2 = findViewById(R.id.image_view_fan_2);
        mBtnFanSpeed3 = findViewById(R.id.image_view_fan_3);
        mBtnFanSpeedAuto = findViewById(R.id.image_view_fan_auto);
        mBtnFanModeFan = findViewById(R.id.image_view_fan_mode_fan);
        mBtnFanModeHeat = findViewById(R.id.image_view_fan_mode_heat);
        mBtnFanModeCool = findViewById(R.id.image_view_fan_mode_cool);
        mBtnFanModeAuto = findViewById(R.id.image_view_fan_mode_auto);
        mSeekBarSetTemperature = findViewById(R.id.seek_bar_output_value);
        mSetTemperature = findViewById(R.id.text_view_sett_temp);
        mOutsideTemperature = findViewById(R.id.text_view_outside_temperature);
        mInsideTemperature = findViewById(R.id.text_view_inside_temperature);
        mInsideHumidity = findViewById(R.id.text_view_inside_humidity);
        mImageFanStatus = findViewById(R.id.image_view_fan_status);
        mControlBorder = findViewById(R.id.layout_control_border);

        setupViews();
        setupActions();
    }

    /**
     * Redraws every control from mOutput, so it can be called again after any change. Each button
     * group is first greyed, and then only the button matching the stored value has its tint
     * cleared.
     */
    private void setupViews() {
        mRootLayout.setVisibility(View.VISIBLE);
        mImageFanStatus.setImageResource(R.drawable.fan_min);

        mViewDeviceSerial.setText(MessageFormat.format("C{0}-S/{1}",
                mOutput.getOutputName(),
                mOutput.getDeviceSerial()));

        mBtnFanSpeed1.setColorFilter(Color.GRAY);
        mBtnFanSpeed2.setColorFilter(Color.GRAY);
        mBtnFanSpeed3.setColorFilter(Color.GRAY);
        mBtnFanSpeedAuto.setColorFilter(Color.GRAY);
        switch (mOutput.getFanSpeed()) {
            case LOW: {
                mBtnFanSpeed1.clearColorFilter();
                break;
            }
            case MEDIUM: {
                mBtnFanSpeed2.clearColorFilter();
                break;
            }
            case FAST: {
                mBtnFanSpeed3.clearColorFilter();
                break;
            }
            case AUTO: {
                mBtnFanSpeedAuto.clearColorFilter();
                break;
            }
            // A speed value not listed above leaves all four speed buttons grey.
            default: {
                break;
            }
        }

        mBtnFanModeFan.setColorFilter(Color.GRAY);
        mBtnFanModeHeat.setColorFilter(Color.GRAY);
        mBtnFanModeCool.setColorFilter(Color.GRAY);
        mBtnFanModeAuto.setColorFilter(Color.GRAY);
        switch (mOutput.getFanMode()) {
            case HEATER: {
                mBtnFanModeHeat.clearColorFilter();
                break;
            }
            case COOLER: {
                mBtnFanModeCool.clearColorFilter();
                break;
            }
            case FAN: {
                mBtnFanModeFan.clearColorFilter();
                break;
            }
            case AUTO: {
                mBtnFanModeAuto.clearColorFilter();
                break;
            }
            default: {
                break;
            }
        }

        // The seek bar progress is the set temperature offset by 10 degrees
        mSeekBarSetTemperature.setProgress(mOutput.getSettTemp() - 10);
        // With the pattern #.0 a whole value such as 22 is shown as 22.0, and 22.5 is shown as
        // 22.5.
        mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mOutput.getSettTemp()));

        mOutsideTemperature.setText("-");
        mInsideTemperature.setText("-");
        mInsideHumidity.setText("-");

        // This switch runs after the speed and mode highlighting so the OFF branch can override
        // it: with the fan off, every speed and mode button is greyed and disabled and the
        // temperature controls fade to 40% opacity. ON re-enables them and keeps the highlight
        // chosen above.
        switch (mOutput.getFanStatus()) {
            case OFF: {
                mBtnFanPower.setAlpha(0.4f);
                mBtnFanSpeed1.setColorFilter(Color.GRAY);
                mBtnFanSpeed2.setColorFilter(Color.GRAY);
                mBtnFanSpeed3.setColorFilter(Color.GRAY);
                mBtnFanSpeedAuto.setColorFilter(Color.GRAY);
                mBtnFanSpeed1.setEnabled(false);
                mBtnFanSpeed2.setEnabled(false);
                mBtnFanSpeed3.setEnabled(false);
                mBtnFanSpeedAuto.setEnabled(false);

                mBtnFanModeFan.setColorFilter(Color.GRAY);
                mBtnFanModeHeat.setColorFilter(Color.GRAY);
                mBtnFanModeCool.setColorFilter(Color.GRAY);
                mBtnFanModeAuto.setColorFilter(Color.GRAY);
                mBtnFanModeFan.setEnabled(false);
                mBtnFanModeHeat.setEnabled(false);
                mBtnFanModeCool.setEnabled(false);
                mBtnFanModeAuto.setEnabled(false);

                mSetTemperature.setAlpha(0.4f);
                mSeekBarSetTemperature.setAlpha(0.4f);
                mSeekBarSetTemperature.setEnabled(false);
                break;
            }
            case ON: {
                mBtnFanPower.setAlpha(1.0f);
                mBtnFanSpeed1.setEnabled(true);
                mBtnFanSpeed2.setEnabled(true);
                mBtnFanSpeed3.setEnabled(true);
                mBtnFanSpeedAuto.setEnabled(true);

                mBtnFanModeFan.setEnabled(true);
                mBtnFanModeHeat.setEnabled(true);
                mBtnFanModeCool.setEnabled(true);
                mBtnFanModeAuto.setEnabled(true);

                mSetTemperature.setAlpha(1.0f);
                mSeekBarSetTemperature.setAlpha(1.0f);
                mSeekBarSetTemperature.setEnabled(true);
                break;
            }
        }
    }

    private void setupActions() {
        // Toggles between ON and OFF; any other status is left as it is, but the screen is still
        // redrawn.
        mBtnFanPower.setOnClickListener(
                view -> {
                    FanCoilInfo.FanStatus status = mOutput.getFanStatus();
                    switch (status) {
                        case OFF: {
                            mOutput.setFanStatus(FanCoilInfo.FanStatus.ON);
                            break;
                        }
                        case ON: {
                            mOutput.setFanStatus(FanCoilInfo.FanStatus.OFF);
                            break;
                        }
                    }
                    setupViews();
                }
        );

        // Each speed and mode button stores its value in mOutput and then calls setupViews, which
        // re-tints the whole group from the stored value.
        mBtnFanSpeed1.setOnClickListener(
                view -> {
                    mOutput.setFanSpeed(FanCoilInfo.FanSpeed.LOW);
                    mBtnFanSpeed1.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanSpeed2.setOnClickListener(
                view -> {
                    mOutput.setFanSpeed(FanCoilInfo.FanSpeed.MEDIUM);
                    mBtnFanSpeed2.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanSpeed3.setOnClickListener(
                view -> {
                    mOutput.setFanSpeed(FanCoilInfo.FanSpeed.FAST);
                    mBtnFanSpeed3.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanSpeedAuto.setOnClickListener(
                view -> {
                    mOutput.setFanSpeed(FanCoilInfo.FanSpeed.AUTO);
                    mBtnFanSpeedAuto.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanModeFan.setOnClickListener(
                view -> {
                    mOutput.setFanMode(FanCoilInfo.FanMode.FAN);
                    mBtnFanModeFan.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanModeHeat.setOnClickListener(
                view -> {
                    mOutput.setFanMode(FanCoilInfo.FanMode.HEATER);
                    mBtnFanModeHeat.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanModeCool.setOnClickListener(
                view -> {
                    mOutput.setFanMode(FanCoilInfo.FanMode.COOLER);
                    mBtnFanModeCool.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        mBtnFanModeAuto.setOnClickListener(
                view -> {
                    mOutput.setFanMode(FanCoilInfo.FanMode.AUTO);
                    mBtnFanModeAuto.setColorFilter(0x78FFFFFF);
                    setupViews();
                }
        );

        // A range of 0 to 30 plus the 10 degree offset gives set temperatures from 10 to 40
        // degrees.
        mSeekBarSetTemperature.setMax(30);
        mSeekBarSetTemperature.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // Round down to a half degree and add back the 10 degree offset
                int intPart = (int) progress;
                // Example: progress 12.7 gives intPart 12 and a fraction of 0.7, which is above
                // 0.5, so the value is 12 + 0.5 + 10 = 22.5. Progress 12.5 has a fraction of
                // exactly 0.5 and gives 22.0.
                float decimal = (progress - intPart <= 0.5f) ? 0f : 0.5f;
                mRoundedSetTemperature = intPart + decimal + 10;
                mSetTemperature.setText(MessageFormat.format("{0,number,#.0}", mRoundedSetTemperature));
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // Because the value is committed only on release, dragging updates the label
                // continuously while mOutput receives just the final value.
                mOutput.setSettTemp(mRoundedSetTemperature);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }

        });


    }

    /**
     * Serializes the whole edited mOutput with Gson into EXTRA_OUTPUT_INFO and marks the result
     * OK; nothing is checked, so it returns true in every case.
     */
    private boolean saveResult() {
        Gson gson = new Gson();
        String data = gson.toJson(mOutput);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_OUTPUT_INFO, data);
        setResult(RESULT_OK, intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // OK saves and then finishes. Any other item returns false so the framework keeps handling
        // it, which is how the Up arrow reaches onSupportNavigateUp.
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
        // Up sets a cancelled result with no intent, so no JSON is returned to the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
