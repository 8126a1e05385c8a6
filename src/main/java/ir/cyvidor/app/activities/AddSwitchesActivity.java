/*
 * Builds a channel picker for one device of the saved home. onCreate filters the home's devices
 * through matches and channelCount and fills a spinner whose positions line up with mDevices. Each
 * spinner selection rebuilds the check-box rows through showChannels. The appliance-type extra,
 * read once into mApplianceType, decides which devices qualify, how many rows appear, whether
 * picks are exclusive and whether each row carries a state switch. saveResult reads the rows back
 * by index, so mChannels and mStates must stay parallel to channel numbers 1..n. The OK item
 * finishes only when at least one channel is ticked.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.appliances.SwitchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a device of the home and some of its channel numbers. In: DEVICE_TYPE_KEY and
 * APPLIANCE_TYPE_KEY. Out: DEVICE_HANDLE_TO_SWITCHES and LIST_OF_SWITCHES_NUMBERS, or for a switch
 * scenario LIST_OF_SWITCHES_NUMBERS_W_STATUS, the switches as JSON with the state chosen for each.
 */
public class AddSwitchesActivity extends AppCompatActivity {
    public static final String DEVICE_HANDLE_TO_SWITCHES = "ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES";
    public static final String LIST_OF_SWITCHES_NUMBERS = "ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS";
    /**
     * Set only in switch-scenario mode. It holds a Gson JSON array of SwitchInfo, each with the
     * channel number, a name equal to that number as text, and ON or OFF taken from its row's
     * switch.
     */
    public static final String LIST_OF_SWITCHES_NUMBERS_W_STATUS = "ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS_W_STATUS";

    /**
     * Null when APPLIANCE_TYPE_KEY is absent. "X".equals(null) is false, so in that case matches,
     * channelCount, singleOutput and withStatus all take their default paths.
     */
    private String mApplianceType;
    /**
     * Devices that passed the filter, in the same order as the spinner's names, so a spinner
     * position indexes straight into this list.
     */
    private final List<RadkitDevice> mDevices = new ArrayList<>();
    /**
     * One check box per channel of the shown device; index i stands for channel i + 1.
     */
    private final List<CheckBox> mChannels = new ArrayList<>();
    /**
     * Filled only in switch-scenario mode, parallel to mChannels; otherwise empty, so saveResult
     * reads it only under withStatus.
     */
    private final List<SwitchCompat> mStates = new ArrayList<>();
    private LinearLayout mChannelsLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's interceptors, including the Calligraphy font one
        // set up in onCreate, apply to views inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the Calligraphy interceptor with a default font before setContentView, so the
        // layout inflated next picks up the font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_add_switches);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_add_switches);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // May be absent; a null wanted type lets matches accept any device that has channels.
        String deviceType = getIntent().getStringExtra("DEVICE_TYPE_KEY");
        mApplianceType = getIntent().getStringExtra("APPLIANCE_TYPE_KEY");
        List<String> names = new ArrayList<>();
        for (RadkitDevice device : DataProvider.getInstance(this).getHome().getDevices()) {
            // A device is listed only when it has at least one channel for this appliance type and
            // matches the wanted type. For example, on the inputs screen a RelayBox04Channel has 0
            // inputs and is dropped.
            if (channelCount(device.getDeviceType()) > 0 && matches(deviceType, device.getDeviceType())) {
                mDevices.add(device);
                names.add(device.getSerialNumber() + " (" + device.getDeviceType() + ")");
            }
        }
        // With no devices the spinner stays empty and no rows are drawn, so saveResult later stops
        // at its empty-selection check.
        if (mDevices.isEmpty())
            Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();

        mChannelsLayout = findViewById(R.id.layout_channels);
        Spinner spinner = findViewById(R.id.spinner_devices);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position matches mDevices because both lists were filled in the same loop.
                showChannels(mDevices.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Draws the first device's rows at once. showChannels clears before building, so a later
        // selection callback for the same device just redraws the same rows.
        if (!mDevices.isEmpty())
            showChannels(mDevices.get(0));
    }

    private static boolean isRelayBox(RadkitDeviceType type) {
        // True for any enum constant whose name begins with RelayBox, whatever channel count
        // follows.
        return type.name().startsWith("RelayBox");
    }

    private static boolean is12Channel(RadkitDeviceType type) {
        return type.name().startsWith("RelayBox12Channel");
    }

    /** Relay boxes stand for each other; inputs are on 12-channel boxes, RGB, dimmers and thermostats. */
    private boolean matches(String wanted, RadkitDeviceType type) {
        // The inputs screen ignores the wanted type and accepts only 12-channel relay boxes, RGB,
        // dimmers and thermostats.
        if ("CLASS_INPUTS_APPLIANCE_KEY".equals(mApplianceType))
            return is12Channel(type) || type == RadkitDeviceType.RGB || type == RadkitDeviceType.Dimmer
                    || type == RadkitDeviceType.Thermostat;
        if (wanted == null) return true;
        // valueOf needs an exact enum constant name. A wanted relay box of any size admits relay
        // boxes of any size; for example, wanted RelayBox02Channel admits a RelayBox06Channel.
        // Other types must be equal.
        RadkitDeviceType wantedType = RadkitDeviceType.valueOf(wanted);
        return isRelayBox(wantedType) ? isRelayBox(type) : wantedType == type;
    }

    /** How many outputs (or, for the inputs screen, inputs) a device of this type has. */
    private int channelCount(RadkitDeviceType type) {
        // Inputs: 16 on 12-channel relay boxes, 4 on RGB, dimmer and thermostat, and 0 on anything
        // else.
        if ("CLASS_INPUTS_APPLIANCE_KEY".equals(mApplianceType))
            return is12Channel(type) ? 16 : (type == RadkitDeviceType.RGB || type == RadkitDeviceType.Dimmer
                    || type == RadkitDeviceType.Thermostat) ? 4 : 0;
        switch (type) {
            case RelayBox01Channel: return 1;
            case RelayBox02Channel: return 2;
            case RelayBox03Channel: return 3;
            case RelayBox04Channel: return 4;
            case RelayBox06Channel: return 6;
            case RGB:
            case Dimmer: return 6;
            case Thermostat: return 5;
            // Unlisted types give 0 unless their name starts with RelayBox12Channel, which gives
            // 12. A 0 keeps the device off the spinner.
            default: return is12Channel(type) ? 12 : 0;
        }
    }

    private boolean singleOutput() {
        // Humidity and power-plant appliances take one output, so ticking one box unticks the
        // others.
        return "CLASS_HUMIDITY_KEY".equals(mApplianceType) || "CLASS_POWER_PLANT_KEY".equals(mApplianceType);
    }

    private boolean withStatus() {
        return "CLASS_SWITCH_SCENARIO_KEY".equals(mApplianceType);
    }

    private void showChannels(RadkitDevice device) {
        // Clears the old rows and both lists first so list indexes restart at 0 for the new
        // device.
        mChannelsLayout.removeAllViews();
        mChannels.clear();
        mStates.clear();
        // Row i (counting from 1) gets a check box labelled i and, in switch-scenario mode, a
        // state switch beside it.
        for (int i = 1; i <= channelCount(device.getDeviceType()); i++) {
            LinearLayout row = new LinearLayout(this);
            CheckBox box = new CheckBox(this);
            box.setText(String.valueOf(i));
            // Unticking the others fires this listener again for each of them, but with checked
            // false, so the loop does not recurse.
            box.setOnCheckedChangeListener((view, checked) -> {
                if (checked && singleOutput())
                    for (CheckBox other : mChannels)
                        if (other != view) other.setChecked(false);
            });
            row.addView(box);
            mChannels.add(box);
            if (withStatus()) {
                SwitchCompat state = new SwitchCompat(this);
                state.setText(R.string.on);
                row.addView(state);
                mStates.add(state);
            }
            mChannelsLayout.addView(row);
        }
    }

    /**
     * Walks the boxes in order, so numbers come out ascending; for example, ticking the boxes at
     * index 0 and 2 yields [1, 3]. When nothing is ticked it shows a toast, sets no result and
     * returns false.
     */
    private boolean saveResult() {
        Spinner spinner = findViewById(R.id.spinner_devices);
        ArrayList<Integer> numbers = new ArrayList<>();
        List<SwitchInfo> switches = new ArrayList<>();
        for (int i = 0; i < mChannels.size(); i++) {
            if (!mChannels.get(i).isChecked()) continue;
            numbers.add(i + 1);
            if (withStatus()) {
                // The number and the name are both the channel number; the third argument is left
                // null.
                SwitchInfo s = new SwitchInfo(i + 1, String.valueOf(i + 1), null);
                s.setSwitchStatus(mStates.get(i).isChecked() ? SwitchInfo.SwitchStatus.ON : SwitchInfo.SwitchStatus.OFF);
                switches.add(s);
            }
        }
        if (numbers.isEmpty()) {
            Toast.makeText(this, "هیچ خروجی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The device comes from the spinner's current position. This line is reached only when
        // rows exist, which needs at least one device.
        String serial = mDevices.get(spinner.getSelectedItemPosition()).getSerialNumber();
        Intent data = new Intent();
        data.putExtra(DEVICE_HANDLE_TO_SWITCHES, serial);
        data.putIntegerArrayListExtra(LIST_OF_SWITCHES_NUMBERS, numbers);
        if (withStatus())
            data.putExtra(LIST_OF_SWITCHES_NUMBERS_W_STATUS, new Gson().toJson(switches));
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
        // The screen stays open when saveResult rejects the choice; true is returned either way so
        // the item counts as handled.
        if (item.getItemId() == R.id.item_ok) {
            if (saveResult()) finish();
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
