/*
 * Shows and controls one power-plant appliance, located by room and appliance index from the
 * launching intent. The appliance's single PowerPlantInfo (mOutput) is the shared state: the
 * on/off switch and the circular seek bar change its mode and temperature difference, and
 * sendCommand sends those values through ConnectionService and marks the output pending. Status
 * frames from the MQTT and TCP data broadcasts are parsed by DataReceiver into mOutput, and
 * updateView redraws the screen from it. Both receivers exist only between onResume and onPause.
 * With admin view on, the add menu picks a device output in AddSwitchesActivity, and the result
 * replaces the appliance's output.
 */
package ir.cyvidor.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.PowerPlantInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class ControlPowerPlantActivity extends AppCompatActivity {

    /**
     * Log tag used by DataReceiver when it logs each received broadcast.
     */
    private static final String TAG = "ControlPlantActivity";
    /**
     * Intent extra keys that callers must set; onCreate reads both with getInt, so a missing key
     * yields index 0.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    /**
     * Request code that ties the AddSwitchesActivity result back to onActivityResult.
     */
    private static final int ADD_SWITCH_REQUEST = 1;

    private Context mContext;
    private DataProvider mDataProvider;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;
    /**
     * Serials whose broadcasts this screen accepts; updatePresentDevicesList keeps at most one
     * entry, the serial of mOutput, and DataReceiver.getDevice drops frames from any other device.
     */
    private Set<String> mPresentDeviceSerials;

    private TextView mTxtLog;

    private View mRootLayout;
    private TextView mViewDeviceSerial;
    private View mControlBorder;
    private TextView mTorchStatus;
    private SwitchCompat mPowerPlantStatus;
    private CircularSeekBar mSeekBarOutputValue;
    private TextView mTextOutputValue;
    private TextView mSetTemperature;
    private TextView mInsideTemperature;
    private TextView mOutsideTemperature;
    private TextView mPumpStatus1;
    private TextView mPumpStatus2;
    private TextView mPumpStatus3;
    private TextView mReturnTemperature1;
    private TextView mReturnTemperature2;
    private TextView mReturnTemperature3;


    /**
     * The appliance being controlled; onActivityResult stores a new output in it before the home
     * is saved.
     */
    private PowerPlant mPowerPlant;
    /**
     * Output state that is read and written by the UI listeners, sendCommand, handleStatusCode and
     * updateView; null means no output is configured, and then the root layout is hidden.
     */
    private PowerPlantInfo mOutput;
    /**
     * Kept in a field so updateView can detach it and attach it again around programmatic
     * setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchListener;
    /**
     * Whole-number value the seek bar last reported; it is only sent to the device when the touch
     * ends.
     */
    private float mRoundedSetTemperature;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the fonts set up through ViewPump in onCreate are applied when
        // layouts are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets IRANSansMobile as the default font, and R.attr.fontPath as a per-view override, for
        // views inflated after this point, so it runs before setContentView.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        ))
                        .build()
        );

        setContentView(R.layout.activity_control_power_plant);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mDataProvider = DataProvider.getInstance(this);

        mTxtLog = findViewById(R.id.txt_log);

        // Without extras there are no room or appliance indices, so the screen closes at once.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // Receivers are created here but registered only in onResume, so they never receive
        // broadcasts while the activity is paused.
        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        // The title is set to the appliance name before the type check, so a screen that is about
        // to finish also gets that title.
        if (actionBar != null) {
            actionBar.setTitle(appliance.getName());
        }

        // Only PowerPlant appliances can be shown here; any other appliance type closes the
        // screen.
        if (! (appliance instanceof PowerPlant)) {
            finish();
            return;
        }

        mPowerPlant = (PowerPlant) appliance;
        // Output values are reset before mOutput is read, so the screen starts from reset values
        // until the first status frame arrives.
        mPowerPlant.resetOutputValues();

        mOutput = mPowerPlant.getOutput();
        // Must run after mPresentDeviceSerials is created and mOutput is set, or DataReceiver
        // would accept no device.
        updatePresentDevicesList();

        mRootLayout = findViewById(R.id.layout_root);
        mViewDeviceSerial = findViewById(R.id.text_view_device_serial);
        mTorchStatus = findViewById(R.id.text_torch_status);
        mPowerPlantStatus = findViewById(R.id.switch_power_plant_status);
        mSeekBarOutputValue = findViewById(R.id.seek_bar_output_value);
        mTextOutputValue = findViewById(R.id.text_view_output_value);
        mSetTemperature = findViewById(R.id.text_view_sett_temp);
        mInsideTemperature = findViewById(R.id.text_view_inside_temperature);
        mOutsideTemperature = findViewById(R.id.text_view_outside_temperature);
        mPumpStatus1 = findViewById(R.id.text_view_pump_status_1);
        mReturnTemperature1 = findViewById(R.id.text_view_return_temperature_1);
        mPumpStatus2 = findViewById(R.id.text_view_pump_status_2);
        mReturnTemperature2 = findViewById(R.id.text_view_return_temperature_2);
        mPumpStatus3 = findViewById(R.id.text_view_pump_status_3);
        mReturnTemperature3 = findViewById(R.id.text_view_return_temperature_3);


        // The seek bar doubles as the control border, so its background carries the pending
        // highlight; this must be set before the first updateView call.
        mControlBorder = mSeekBarOutputValue;
        updateView();
        setupActions();
    }

    /**
     * Rebuilds the accepted-serial set from mOutput; with no output the set keeps its previous
     * contents.
     */
    private void updatePresentDevicesList() {

        if (mOutput == null) {
            return;
        }

        mPresentDeviceSerials.clear();
        mPresentDeviceSerials.add(mOutput.getDeviceSerial());
    }

    private void setupActions() {

        // Checked maps to AUTO and unchecked to OFF, and every user toggle sends a command at
        // once.
        mSwitchListener = (compoundButton, isChecked) -> {
                mOutput.setMode(isChecked ? PowerPlantInfo.PlantMode.AUTO : PowerPlantInfo.PlantMode.OFF);
                sendCommand(mOutput);
        };

        mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);

        // The seek bar spans 0 to 20 in whole steps of the temperature difference.
        mSeekBarOutputValue.setMax(20);
        mSeekBarOutputValue.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {

                // The float progress is truncated toward zero, so 7.8 becomes 7 and is stored back
                // as 7.0.
                mRoundedSetTemperature = (int) progress;

                // Positive values get an explicit sign: 7 shows as "+7", and 0 shows as "0".
                mTextOutputValue.setText(MessageFormat.format(mRoundedSetTemperature > 0 ? "{0,number,+#}" : "{0,number,#}", mRoundedSetTemperature));
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Sending only when the touch ends means one command per drag, not one per
                // progress step.
                mOutput.setDiffTemp(mRoundedSetTemperature);
                sendCommand(mOutput);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });
    }

    /**
     * Builds a power-plant control command from the output's mode and temperature difference and
     * sends it to the output's device serial. The diff temperature is truncated to int, and the
     * fourth argument is always 0. If ConnectionService has no instance, nothing is sent and the
     * status stays unchanged. Otherwise the status becomes PENDING and the pending highlight is
     * drawn until handleStatusCode writes the next reported status.
     */
    private void sendCommand(PowerPlantInfo output) {
        byte timeout = 9;
        String deviceSerial = output.getDeviceSerial();
        String uid = "xxxyyy";
        byte mode = (byte) output.getMode().getValue();
        int diffTemp = (int) output.getDiffTemp();

        ConnectionService connectionService = ConnectionService.getInstance();
        if (connectionService == null) return;
        connectionService.send(deviceSerial, CommandFactory.makePowerPlantControl(uid, timeout, mode, 0, diffTemp));
        mOutput.setStatus(PowerPlantInfo.Status.PENDING);
        updateView();
    }

    /**
     * Redraws every field from mOutput. PENDING only adds the blue border and returns early, so
     * the other fields keep their last values. UNKNOWN resets every reading to a dash, and OFF and
     * ON set the torch label before the full redraw.
     */
    private void updateView() {

        if (mOutput == null) {
            mRootLayout.setVisibility(View.GONE);
            return;
        }
        mViewDeviceSerial.setText(MessageFormat.format("S/{0}", mOutput.getDeviceSerial()));
        mRootLayout.setVisibility(View.VISIBLE);

        // Clears any earlier pending highlight so it stays only while the status is PENDING.
        mControlBorder.setBackgroundResource(0);



        switch (mOutput.getStatus()) {

            case OFF:
                mTorchStatus.setText("خاموش");
                break;

            case ON:
                mTorchStatus.setText("روشن");
                break;

            case PENDING:
                mControlBorder.setBackgroundResource(R.drawable.bg_rounded_stroke_blue);
                return;

            case UNKNOWN:
                mTorchStatus.setText("-");
                mSetTemperature.setText("-");
                mInsideTemperature.setText("-");
                mOutsideTemperature.setText("-");
                mPumpStatus1.setText("-");
                mPumpStatus2.setText("-");
                mPumpStatus3.setText("-");
                mReturnTemperature1.setText("-");
                mReturnTemperature2.setText("-");
                mReturnTemperature3.setText("-");
                return;
        }

        // The listener is detached during setChecked so that showing the device's reported mode
        // does not fire mSwitchListener and send the same mode back as a new command.
        switch (mOutput.getMode()) {
            case OFF:
                mPowerPlantStatus.setOnCheckedChangeListener(null);
                mPowerPlantStatus.setChecked(false);
                mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);
                break;

            case AUTO:
                mPowerPlantStatus.setOnCheckedChangeListener(null);
                mPowerPlantStatus.setChecked(true);
                mPowerPlantStatus.setOnCheckedChangeListener(mSwitchListener);
                break;

        }
        // Keeps the seek bar in step with the reported diff, using the same sign format as the
        // seek bar listener.
        mSeekBarOutputValue.setProgress(mOutput.getDiffTemp());

        if ((mOutput.getDiffTemp() > 0)){
            mTextOutputValue.setText(MessageFormat.format("{0,number,+#}", mOutput.getDiffTemp()));
        }else {
            mTextOutputValue.setText(MessageFormat.format("{0,number,#}", mOutput.getDiffTemp()));
        }

        mSetTemperature.setText(MessageFormat.format("{0} °C", mOutput.getSettTemp()));
        mInsideTemperature.setText(MessageFormat.format("{0} °C", mOutput.getInsideTemperature()));
        mOutsideTemperature.setText(MessageFormat.format("{0} °C", mOutput.getOutsideTemperature()));

        // A reading equal to Float.MIN_VALUE or to -64 is shown as a dash instead of a
        // temperature; the same check is repeated for each temperature field below.
        if ((mOutput.getSettTemp() == Float.MIN_VALUE) || (mOutput.getSettTemp() == -64)){
            mSetTemperature.setText("-");
        }

        if ((mOutput.getInsideTemperature() == Float.MIN_VALUE) || (mOutput.getInsideTemperature() == -64)){
            mInsideTemperature.setText("-");
        }

        if ((mOutput.getOutsideTemperature() == Float.MIN_VALUE) || (mOutput.getOutsideTemperature() == -64)){
            mOutsideTemperature.setText("-");
        }


        // A pump value of exactly 0x01 gets the first label and any other byte gets the second.
        mPumpStatus1.setText(MessageFormat.format("{0}", mOutput.getPumpStatus1() == 0x01 ? "روشن" : "خاموش"));
        mPumpStatus2.setText(MessageFormat.format("{0}", mOutput.getPumpStatus2() == 0x01 ? "روشن" : "خاموش"));
        mPumpStatus3.setText(MessageFormat.format("{0}", mOutput.getPumpStatus3() == 0x01 ? "روشن" : "خاموش"));
        mReturnTemperature1.setText(MessageFormat.format("{0} °C", mOutput.getReturnTemperature1()));
        mReturnTemperature2.setText(MessageFormat.format("{0} °C", mOutput.getReturnTemperature2()));
        mReturnTemperature3.setText(MessageFormat.format("{0} °C", mOutput.getReturnTemperature3()));


        if ((mOutput.getReturnTemperature1() == Float.MIN_VALUE) || (mOutput.getReturnTemperature1() == -64)){
            mReturnTemperature1.setText("-");
        }

        if ((mOutput.getReturnTemperature2() == Float.MIN_VALUE) || (mOutput.getReturnTemperature2() == -64)){
            mReturnTemperature2.setText("-");
        }

        if ((mOutput.getReturnTemperature3() == Float.MIN_VALUE) || (mOutput.getReturnTemperature3() == -64)){
            mReturnTemperature3.setText("-");
        }



    }


    /**
     * Opens AddSwitchesActivity for a thermostat-type device in the power-plant appliance mode;
     * the chosen output comes back through onActivityResult.
     */
    private void addOutput() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.Thermostat.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_POWER_PLANT_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, or results without data or extras, leave the current output
        // unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }

        switch (requestCode) {

            case ADD_SWITCH_REQUEST: {

                String handle = extras.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
                List<Integer> list = extras.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");

                // Only a selection of exactly one switch number is accepted. That number becomes
                // both the output number and its name, the returned handle is passed as the third
                // constructor argument, and the home is saved before the first status request goes
                // to that handle.
                if (list != null && list.size() == 1) {
                    Integer output = list.get(0);
                    mOutput = new PowerPlantInfo(output, String.valueOf(output), handle);
                    mPowerPlant.setOutput(mOutput);
                    updatePresentDevicesList();
                    mDataProvider.saveHome();
                    updateView();
                    if (ConnectionService.getInstance() != null)
                        ConnectionService.getInstance().send(handle, CommandFactory.makeRequestStatus("xxxyyy", (byte) 0));
                }
            }
            break;
        }
    }

    private void makeToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connection-state broadcasts are received, but ConnectionStatusReceiver ignores them for
        // now.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.radkit.tcp.connected");
        intentFilter.addAction("ir.radkit.tcp.connect.failed");
        intentFilter.addAction("ir.radkit.tcp.disconnected");
        intentFilter.addAction("ir.radkit.mqtt.connected");
        intentFilter.addAction("ir.radkit.mqtt.device.connected");
        intentFilter.addAction("ir.radkit.mqtt.connect.failed");
        intentFilter.addAction("ir.radkit.mqtt.disconnected");
        registerReceiver(mConnectionStatusReceiver, intentFilter);

        // Data broadcasts from both transports go to DataReceiver, which tells MQTT and TCP frames
        // apart by action.
        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("ir.radkit.mqtt.data");
        dataIntentFilter.addAction("ir.radkit.tcp.data");
        registerReceiver(mDataReceiver, dataIntentFilter);

        // With no configured output there is nothing to query, but the receivers are still
        // registered so onPause can unregister them.
        if (mOutput == null) {
            return;
        }
        // If the service is not running it is started instead, and no status request is sent in
        // this call. If it is running, a status request goes to each present serial so the screen
        // refreshes on every resume.
        if (ConnectionService.getInstance() == null) {
            startService(new Intent(this, ConnectionService.class));
        } else {
            for (String deviceSerial : mPresentDeviceSerials) {
                ConnectionService.getInstance().send(deviceSerial, CommandFactory.makeRequestStatus("xxxyyy", (byte) 0));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the two registrations in onResume; removing either side would leak a receiver or
        // throw on unregister.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The add item is shown only in admin view; otherwise the menu is empty, yet true is still
        // returned.
        if (Settings.isAdminViewEnabled(this)) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_add:
                addOutput();
                return true;
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button, so the previous screen is restored rather than
        // recreated.
        super.onBackPressed();
        return true;
    }

    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Accepts data broadcasts only from the present device. MQTT frames start with two token bytes
     * and a command byte, and their payload starts at offset 3. TCP frames start with the command
     * byte, and their payload starts at offset 1. Only command values 1 and 3 are parsed, as
     * status frames.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            String handle = intent.getStringExtra("HANDLE_BUNDLE_KEY");

            RadkitDevice device = getDevice(handle);
            if (device == null) {
                return;
            }

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) {
                return;
            }

            if (action.equals("ir.radkit.mqtt.data")) {
                // The length check guarantees that data[2] exists before it is read;
                // checkMqttToken checks its own two token bytes again.
                if (data.length > 2 && checkMqttToken(device, data, 0)) {
                    if (data[2] == 1 || data[2] == 3) {
                        handleStatusCode(device, data, 3);
                    }
                }
            } else if (action.equals("ir.radkit.tcp.data")) {
                if (data.length > 0 && (data[0] == 1 || data[0] == 3)) {
                    handleStatusCode(device, data, 1);
                }
            }

            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Returns the home's device with this serial only if that serial is in
         * mPresentDeviceSerials; an unknown device, or a device that is not present, gives null
         * and the frame is dropped.
         */
        private RadkitDevice getDevice(String serial) {
            RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(serial);
            if (device == null) {
                return null;
            }
            for (String aSerial : mPresentDeviceSerials) {
                if (aSerial.equals(device.getSerialNumber())) {
                    return device;
                }
            }
            return null;
        }

        /**
         * Returns the outputs tied to the device; this screen has a single output, so the list
         * holds just mOutput whatever device is passed.
         */
        private List<PowerPlantInfo> getDeviceOutputs(RadkitDevice device) {

            List<PowerPlantInfo> list = new ArrayList<>();
            list.add(mOutput);

            return list;
        }


        /**
         * Checks that the two bytes at offset equal bytes 4 and 5 of the device's internet token.
         * A BUS-connected device uses its bus master's token instead. Tokens shorter than six
         * bytes, or frames too short to hold two bytes at offset, fail the check.
         */
        private boolean checkMqttToken(RadkitDevice device, byte[] data, int offset) {
            int count = getDeviceOutputs(device).size();
            if (count == 0) {
                return false;
            }

            byte[] token = device.getInternetToken().getBytes();

            if (device.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {

                token = mDataProvider.getHome()
                        .getDeviceBySerial(device.getBusMasterDeviceSerial()).getInternetToken().getBytes();
            }

            if (offset < 0 || data.length < offset + 2 || token.length < 6) {
                return false;
            }

            if (data[offset] == token[4] && data[offset + 1] == token[5]) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Linear search by output number; returns the first match, or null if none matches.
         */
        private PowerPlantInfo findOutputByNumber(int number, List<PowerPlantInfo> list) {
            for (PowerPlantInfo outputInfo : list) {
                if (outputInfo.getOutputNo() == number) {
                    return outputInfo;
                }
            }
            return null;
        }

        /**
         * Reads a 12-byte status payload at offset. The byte at offset+1 must be 6 or 7, or else a
         * toast asks the user to check the device's work-mode settings and nothing is updated. The
         * other bytes map in order to outside temp, mode, set temp, diff, inside temp, three
         * return temps and three pump states.
         */
        private void handleStatusCode(RadkitDevice device, byte[] data, int offset) {
            if (data == null || offset < 0 || data.length < offset + 12) {
                return;
            }
            if (!(data[offset + 1] >= 6 && data[offset + 1] <= 7)) {
                makeToast("تنظیمات مد کاری دستگاه بررسی شود");
                return;
            }

            // Signed raw byte: 45 is stored as 22.5 °C, and -10 as -5.0 °C.
            byte outsideTemp = data[offset];
            byte status = data[offset + 1];
            byte mode = data[offset + 2];
            byte settTemp = data[offset + 3];
            byte diffTemp = data[offset + 4];
            byte insideTemperature = data[offset + 5];
            byte returnTemperature1 = data[offset + 6];
            byte returnTemperature2 = data[offset + 7];
            byte returnTemperature3 = data[offset + 8];
            byte pumpStatus1 = data[offset + 9];
            byte pumpStatus2 = data[offset + 10];
            byte pumpStatus3 = data[offset + 11];


            if (mOutput == null) {
                return;
            }
            // outside temperature arrives in half-degree steps
            mOutput.setOutsideTemperature(outsideTemp / 2.0f);
            // The received status overwrites any PENDING status set by sendCommand, which clears
            // the border highlight on the next redraw.
            mOutput.setStatus(PowerPlantInfo.Status.fromInteger(status));
            mOutput.setMode(PowerPlantInfo.PlantMode.fromInteger(mode));
            mOutput.setSettTemp(settTemp);
            mOutput.setDiffTemp(diffTemp);
            mOutput.setInsideTemperature(insideTemperature);
            mOutput.setReturnTemperature1(returnTemperature1);
            mOutput.setReturnTemperature2(returnTemperature2);
            mOutput.setReturnTemperature3(returnTemperature3);
            mOutput.setPumpStatus1(pumpStatus1);
            mOutput.setPumpStatus2(pumpStatus2);
            mOutput.setPumpStatus3(pumpStatus3);

            // Redraws after all fields are set, so the screen never shows a mix of old and new
            // readings.
            updateView();

        }
    }
}
