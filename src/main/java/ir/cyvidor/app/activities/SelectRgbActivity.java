/*
 * Loads a stored RGB appliance by room and appliance index and labels the two radio buttons with
 * its output names. On OK it packs the chosen light's colour and brightness into an RgbOutputBean
 * serialised with Gson. The four seek bars are read only when OK is pressed, so nothing is tracked
 * while they move. Only the selected light's fields receive slider values; the other light's
 * fields stay 0 in the bean.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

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
import ir.cyvidor.app.model.appliances.Rgb;

/**
 * Lets the user pick one of the two lights of an RGB appliance, its colour and brightness. The
 * choice is returned as a JSON RgbOutputBean under EXTRA_OUTPUT_INFO.
 */
public class SelectRgbActivity extends AppCompatActivity {
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectRgbActivity.EXTRA_OUTPUT_INFO";

    /** The chosen light (1 or 2) with its colour in outputs 1-3 or 4-6 and its brightness. */
    public static class RgbOutputBean {
        /**
         * Gson writes these private fields under their own names, so renaming a field changes its
         * JSON key.
         */
        private String deviceSerial;
        private int selectedOutput;
        private String selectedOutputName;
        /**
         * Light 1 uses o1 to o3 and light 2 uses o4 to o6; saveResult fills one triple and leaves
         * the other at 0.
         */
        private int o1_r1, o2_g1, o3_b1, o4_r2, o5_g2, o6_b2;
        private int brightness1, brightness2;

        public String getDeviceSerial() { return deviceSerial; }

        public int getSelectedOutput() { return selectedOutput; }

        public String getSelectedOutputName() { return selectedOutputName; }

        public int getO1_r1() { return o1_r1; }

        public int getO2_g1() { return o2_g1; }

        public int getO3_b1() { return o3_b1; }

        public int getO4_r2() { return o4_r2; }

        public int getO5_g2() { return o5_g2; }

        public int getO6_b2() { return o6_b2; }

        public int getBrightness1() { return brightness1; }

        public int getBrightness2() { return brightness2; }
    }

    /**
     * Set in onCreate from the index extras; saveResult reads the serial and the output names from
     * it.
     */
    private Rgb mAppliance;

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
        setContentView(R.layout.activity_select_rgb);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        // Both indexes must be present; the cast takes the appliance at those indexes to be an
        // Rgb.
        if (roomIndex > -1 && applianceIndex > -1)
            mAppliance = (Rgb) DataProvider.getInstance(this).getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        ((RadioButton) findViewById(R.id.radio_output_1)).setText(mAppliance.getOutputName1());
        ((RadioButton) findViewById(R.id.radio_output_2)).setText(mAppliance.getOutputName2());
    }

    /**
     * When no radio button is checked (id -1), it shows a toast, sets no result and returns false.
     */
    private boolean saveResult() {
        int checked = ((RadioGroup) findViewById(R.id.radio_outputs)).getCheckedRadioButtonId();
        if (checked == -1) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Raw seek-bar progress, so the ranges follow each bar's max as set in the layout.
        int red = ((SeekBar) findViewById(R.id.seek_red)).getProgress();
        int green = ((SeekBar) findViewById(R.id.seek_green)).getProgress();
        int blue = ((SeekBar) findViewById(R.id.seek_blue)).getProgress();
        int brightness = ((SeekBar) findViewById(R.id.seek_brightness)).getProgress();

        RgbOutputBean bean = new RgbOutputBean();
        bean.deviceSerial = mAppliance.getDeviceSerial();
        // Any checked id other than radio_output_1 counts as light 2. For example, light 2 with
        // red 255, green 0, blue 128 and brightness 50 gives selectedOutput 2, o4_r2 255, o5_g2 0,
        // o6_b2 128 and brightness2 50, with zeros in o1 to o3 and in brightness1.
        if (checked == R.id.radio_output_1) {
            bean.selectedOutput = 1;
            bean.selectedOutputName = mAppliance.getOutputName1();
            bean.o1_r1 = red;
            bean.o2_g1 = green;
            bean.o3_b1 = blue;
            bean.brightness1 = brightness;
        } else {
            bean.selectedOutput = 2;
            bean.selectedOutputName = mAppliance.getOutputName2();
            bean.o4_r2 = red;
            bean.o5_g2 = green;
            bean.o6_b2 = blue;
            bean.brightness2 = brightness;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_OUTPUT_INFO, new Gson().toJson(bean));
        setResult(Activity.RESULT_OK, data);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_ok) {
            // The screen stays open when saveResult rejects the choice; true is returned either
            // way so the item counts as handled.
            if (saveResult()) finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
