/*
 * Shows the input switches of one Inputs appliance, chosen by room and appliance index from the
 * launching intent, as a grid whose states are filled from device replies. onResume registers two
 * broadcast receivers and either starts ConnectionService or asks every distinct device serial for
 * its input status; onPause unregisters both receivers, so the two calls must stay paired.
 * DataReceiver decodes the MQTT or TCP replies into ON/OFF per switch. mSwitches is the list
 * handed to the adapter, and mPresentDeviceSerials is rebuilt from it after each add or remove so
 * that status requests and incoming data are limited to devices actually shown.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.SwitchControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.dialogs.SimpleTextDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Inputs;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.utils.Constants;
import ir.cyvidor.app.utils.NetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlInputsActivity extends AppCompatActivity {
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    private static final String TAG = "ControlSwitchesActivity";
    /**
     * Request codes that onActivityResult uses to tell apart results from AddSwitchesActivity and
     * PickSwitchIconActivity.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;

    private Context mContext;
    /**
     * Same list instance given to SwitchControlViewAdapter, so status changes made here are what
     * the adapter renders.
     */
    private List<SwitchInfo> mSwitches;
    /**
     * Distinct device serials among mSwitches. The Set removes duplicates, so requestStatus sends
     * one request per device rather than one per switch.
     */
    private Set<String> mPresentDeviceSerials;
    private DataProvider mDataProvider;
    private SwitchControlViewAdapter mAdapter;
    private DataReceiver mDataReceiver;
    private ConnectionStatusReceiver mConnectionStatusReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which the Calligraphy
        // font setup in onCreate depends on.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewPump is initialised before setContentView so the default font applies to the views
        // inflated by this layout.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_inputs);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_inputs));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);

        // Without extras there is no room or appliance to show, so the activity closes before any
        // receiver is created.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        // Bundle.getInt returns 0 for a missing key, so an absent index silently selects the first
        // room or appliance.
        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);
        mPresentDeviceSerials = new HashSet<>();
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionBar != null)
            actionBar.setTitle(appliance.getName());
        // Only Inputs appliances expose getAllSwitches; any other appliance type closes the
        // activity.
        if (!(appliance instanceof Inputs)) {
            finish();
            return;
        }
        mSwitches = ((Inputs) appliance).getAllSwitches();
        // Every status is reset to UNKNOWN so the grid shows no stale ON/OFF until a device
        // replies with fresh status.
        for (SwitchInfo switchInfo : mSwitches) {
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        // Four columns in landscape and two in portrait; the count is fixed at creation and is not
        // changed later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        else
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new SwitchControlViewAdapter(this, mSwitches, new SwitchManipulation(), "switch_icon_19");
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilt from scratch, not updated incrementally, so a serial whose last switch was removed
     * drops out of the set.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchInfo switchInfo : mSwitches) {
            mPresentDeviceSerials.add(switchInfo.getDeviceSerial());
        }
    }

    private void renameSwitchDialog(final SwitchInfo switchInfo, final int pos) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("",
                getString(R.string.dialog_title_switch_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                // Trimmed text that ends up empty leaves the name unchanged and skips both the
                // save and the refresh.
                String newName = dialog.getText().trim();
                if (newName.isEmpty()) return;
                switchInfo.setSwitchName(newName);
                mDataProvider.saveHome();
                // pos is captured when the dialog opens and used to refresh only that single row.
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
            }
        });
        if (getFragmentManager() != null)
            dialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Asks AddSwitchesActivity for inputs, passing the RelayBox06Channel type name and an Inputs
     * appliance key as extras; the reply arrives in onActivityResult under ADD_SWITCH_REQUEST.
     */
    private void addSwitch() {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.RelayBox06Channel.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_INPUTS_APPLIANCE_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, missing intents and missing extras are all ignored without any
        // change.
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;

        Bundle bundle = data.getExtras();
        if (bundle == null) return;

        if (requestCode == ADD_SWITCH_REQUEST) {
            String deviceHandle = bundle.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
            List<Integer> switchNumberArray = bundle.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");
            // A null or empty selection adds nothing.
            if (switchNumberArray == null || switchNumberArray.size() == 0) return;
            String switchName = "";
            for (int switchNumber : switchNumberArray) {
                // The device is looked up again for each number, although the handle stays the
                // same throughout the loop.
                RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
                switch (device.getDeviceType()) {
                    case UniversalRemote:
                    case UNKNOWN:
                    case RelayBox01Channel:
                    case RelayBox02Channel:
                    case RelayBox03Channel:
                    case RelayBox04Channel:
                    case RelayBox06Channel:
                        // These device types end the whole result handling at once; switches added
                        // in earlier iterations stay.
                        return;
                    case RGB:
                    case Dimmer:
                    case Thermostat:
                        // Numbers above 4 stop all further processing, so with a selection of 2,
                        // 5, 3 only number 2 is added.
                        if (switchNumber > 4) return;
                        switchName = "\u0633\u0646\u0627\u0631\u06cc\u0648 " + NetUtils.convertToPersianDigits(String.valueOf(switchNumber));
                        break;
                    case RelayBox12Channel:
                    case RelayBox12Channel_Black:
                    case RelayBox12Channel_Black_2:
                    case RelayBox12Channel_Black_3:
                    case RelayBox12Channel_GSM:
                        // Numbers 1 to 12 use one fixed prefix plus the number, and 13 to 16 use
                        // another prefix with the number reduced by 12. For example, 14 becomes
                        // the second prefix with 2 in Persian digits, and 17 stops processing.
                        if (switchNumber <= 12)
                            switchName = "\u0648\u0631\u0648\u062f\u06cc " + NetUtils.convertToPersianDigits(String.valueOf(switchNumber));
                        else if (switchNumber <= 16)
                            switchName = "\u0633\u0646\u0627\u0631\u06cc\u0648 " + NetUtils.convertToPersianDigits(String.valueOf(switchNumber - 12));
                        else
                            return;
                        break;
                }
                // Each selected number becomes a new switch on the returned device. The presence
                // set is rebuilt and the home saved once per switch, not once at the end.
                SwitchInfo switchInfo = new SwitchInfo(switchNumber, switchName, deviceHandle);
                mAdapter.addSwitches(switchInfo);
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        } else if (requestCode == PICK_ICON_REQUEST) {
            // The index is the position that onPickIcon placed under the same key. It is read back
            // from the picker's result and used directly as an index into mSwitches.
            int index = bundle.getInt("SELECTED_ITEM_KEY");
            String icon = bundle.getString("SELECTED_ICON_NAME");
            mSwitches.get(index).setSwitchIcon(icon);
            mAdapter.notifySwitch(mSwitches.get(index));
            mDataProvider.saveHome();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receivers are registered on every resume and removed in onPause, so broadcasts are handled
     * only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter connIntentFilter = new IntentFilter();
        connIntentFilter.addAction("ir.radkit.tcp.connected");
        connIntentFilter.addAction("ir.radkit.tcp.connect.failed");
        connIntentFilter.addAction("ir.radkit.tcp.disconnected");
        connIntentFilter.addAction("ir.radkit.mqtt.connected");
        connIntentFilter.addAction("ir.radkit.mqtt.device.connected");
        connIntentFilter.addAction("ir.radkit.mqtt.connect.failed");
        connIntentFilter.addAction("ir.radkit.mqtt.disconnected");
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from inside the app.
        ContextCompat.registerReceiver(this, mConnectionStatusReceiver, connIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("ir.radkit.mqtt.data");
        dataIntentFilter.addAction("ir.radkit.tcp.data");
        ContextCompat.registerReceiver(this, mDataReceiver, dataIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // With no switches there is nothing to query, and the connection service is not started
        // either.
        if (mSwitches.size() == 0) return;
        // A freshly started service gets no status request here. An existing instance is queried
        // right away, and the replies come back through DataReceiver.
        if (ConnectionService.getInstance() == null) {
            Intent serviceIntent = new Intent(this, ConnectionService.class);
            startService(serviceIntent);
        } else {
            requestStatus();
        }
    }

    /**
     * Sends the input-status command once to each distinct device serial; it does nothing if the
     * service is not running.
     */
    private void requestStatus() {
        ConnectionService connectionService = ConnectionService.getInstance();
        if (connectionService == null) return;
        for (String deviceSerial : mPresentDeviceSerials) {
            connectionService.send(deviceSerial,
                    CommandFactory.makeGetDeviceInputStatus("xxxyyy"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
        // The add and refresh items exist only when admin view is enabled; true is returned anyway
        // so the menu can still be shown.
        if (Settings.isAdminViewEnabled(this))
            inflater.inflate(R.menu.input_control_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_add:
                addSwitch();
                return true;
            case R.id.item_refresh:
                requestStatus();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button instead of going to a parent
        // activity.
        super.onBackPressed();
        return true;
    }

    /**
     * Handler for data received from the devices over MQTT or TCP.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Processing stops quietly when the action, the device, or the byte payload is
            // missing.
            String action = intent.getAction();
            if (action == null) return;
            String handle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            RadkitDevice device = getDevice(handle);
            if (device == null) return;
            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) return;
            // MQTT frames carry a two-byte token first, then a 0x0B marker at index 2, with the
            // status at indexes 3 and 4. TCP frames have no token, so the marker is at index 0 and
            // the status at 1 and 2.
            if (action.equals("ir.radkit.mqtt.data")) {
                if (checkMqttToken(device, data, 0)) {
                    if (data.length > 2 && data[2] == 0x0B)
                        handleStatusCode(device, data, 3);
                }
            } else if (action.equals("ir.radkit.tcp.data")) {
                if (data.length > 0 && data[0] == 0x0B)
                    handleStatusCode(device, data, 1);
            }
            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        /**
         * Search registered devices for the given device. Only devices that have inputs
         * shown in this activity are of interest, so that is checked too.
         *
         * @param handle Serial number of the device.
         * @return If all requirements are met, the matching device is returned; otherwise, null.
         */
        private RadkitDevice getDevice(String handle) {
            // Only devices registered in the home and also present in mPresentDeviceSerials are
            // returned; any other device yields null and the broadcast is dropped.
            RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(handle);
            if (device == null) return null;
            for (String s : mPresentDeviceSerials) {
                if (s.equals(device.getSerialNumber())) {
                    return device;
                }
            }
            return null;
        }

        /**
         * Find the list of Inputs present in this activity for the given device.
         *
         * @param device The device which device switches are needed.
         * @return Non-null list of Inputs for the given device.
         */
        private List<SwitchInfo> getDeviceSwitches(RadkitDevice device) {
            // Builds a new list on each call by matching serials, so the result always reflects
            // the current mSwitches.
            List<SwitchInfo> switches = new ArrayList<>();
            for (SwitchInfo switchInfo : mSwitches) {
                if (switchInfo.getDeviceSerial().equals(device.getSerialNumber())) {
                    switches.add(switchInfo);
                }
            }
            return switches;
        }

        /**
         * Check if the MQTT token is correct.
         *
         * @param device The device that should carry the given token.
         * @param data   Extracted byte array that is received from mqtt broker.
         * @param pos    Index where the MQTT token starts from.
         * @return True for correct token, otherwise False.
         */
        private boolean checkMqttToken(RadkitDevice device, byte[] data, int pos) {
            // A device with no switches in this activity fails the check, and so does a frame
            // shorter than pos + 2 bytes.
            List<SwitchInfo> switches = getDeviceSwitches(device);
            if (switches.size() == 0) return false;
            if (data.length < pos + 2) return false;
            byte[] token = device.getInternetToken().getBytes();
            // A device on a bus is checked against its bus master's internet token, not its own.
            if (device.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {
                RadkitDevice master = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                token = master.getInternetToken().getBytes();
            }
            // Only bytes 4 and 5 of the token are compared with the two frame bytes at pos, so a
            // token shorter than six bytes always fails.
            if (token.length < 6) return false;
            return data[pos] == token[4] && data[pos + 1] == token[5];
        }

        /**
         * Update data on the switches of the given device.
         *
         * @param device   Device whose switches are getting updated.
         * @param data     Data consisting the status of all switches of the given device.
         * @param pos      Index where the status code starts from.
         */
        private void handleStatusCode(RadkitDevice device, byte[] data, int pos) {
            List<SwitchInfo> switches = getDeviceSwitches(device);
            if (switches.size() == 0) return;
            // At least two status bytes must follow pos; otherwise no switch is updated.
            if (data.length < pos + 2) return;

            // The high byte shifted left by 8 is OR'ed with the low byte masked by 0xFF so the low
            // byte does not sign-extend. Bytes 0x01 and 0x05 give 0x0105, and bytes 0x80 and 0x80
            // give 0x8080 after the cast to short.
            short statusCode = (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
            for (int i = 0; i < switches.size(); i++) {
                SwitchInfo switchInfo = switches.get(i);
                // Switch numbers start at 1 while bit indexes start at 0, so switch 3 asks
                // Constants.checkBit about bit 2 of the status code.
                if (Constants.checkBit(statusCode, switchInfo.getSwitchNo() - 1)) {
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
                } else {
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
                }
                // Each switch is refreshed through the adapter right after its status is set, once
                // per switch of the device.
                mAdapter.notifySwitch(switchInfo);
            }
        }
    }

    /**
     * Handler for connection status update.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SwitchManipulation implements SwitchControlViewAdapter.SwitchManipulationListener {

        @Override
        public void onPickIcon(SwitchInfo info, int position) {
            // The clicked position is sent to the picker under SELECTED_ITEM_KEY so
            // onActivityResult knows which switch gets the icon.
            Intent intent = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            intent.putExtra("SELECTED_ITEM_KEY", position);
            startActivityForResult(intent, PICK_ICON_REQUEST);
        }

        @Override
        public void onEdit(SwitchInfo info, int position) {
            renameSwitchDialog(info, position);
        }

        @Override
        public void onRemove(SwitchInfo info, int position) {
            // Removal goes through the adapter. The presence set is then rebuilt, so data from a
            // device with no remaining switches is ignored and no status request is sent to it.
            mAdapter.removeSwitch(position);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        @Override
        public void onMomentaryPush(SwitchInfo info, int position) {

        }

        @Override
        public void onMomentaryRelease(SwitchInfo info, int position) {

        }

        @Override
        public void onClick(SwitchInfo info, int position) {
            // ON/OFF is not possible for input switches
        }
    }
}
