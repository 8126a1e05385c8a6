/*
 * Shows the switch scenarios of one SwitchScenario appliance in a grid, sends a scenario's command
 * to its device on tap, and tracks each scenario's pending state until the device answers.
 * onCreate finds the appliance from room and appliance indexes in the launch extras, resets every
 * scenario to UNKNOWN and builds the set of device serials in use. onResume registers DataReceiver
 * and asks each of those devices for its status, and onPause unregisters it. SwitchManipulation
 * handles the adapter's taps, adds, renames, icon picks and removals, and persists each change
 * through DataProvider.saveHome.
 */
package ir.cyvidor.app.activities;

import android.app.FragmentManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.SwitchScenarioControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.dialogs.SimpleTextDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.SwitchScenario;
import ir.cyvidor.app.model.appliances.SwitchScenarioInstance;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlSwitchScenarioActivity extends AppCompatActivity {

    /**
     * Both keys are read with bundle.getInt, which returns 0 for a missing key, so a caller that
     * omits one silently selects room 0 or appliance 0.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    /**
     * Request codes let onActivityResult tell a finished AddSwitchesActivity from a finished
     * PickSwitchIconActivity.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;

    private static final String TAG = "ControlSwitchScenario";

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * device data while the activity is in the foreground.
     */
    private DataReceiver mDataReceiver;

    private DataProvider mDataProvider;

    private List<SwitchScenarioInstance> mSwitches;
    private SwitchScenarioControlViewAdapter mAdapter;
    private Context mContext;
    /**
     * Distinct serials of the devices that the scenarios use. The set collapses duplicates, so
     * three scenarios on two devices give two entries: one status request each in onResume. It
     * also filters incoming broadcasts in DataReceiver.getDevice.
     */
    private Set<String> mPresentDeviceSerials;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors configured in onCreate act on
        // every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewPump is configured before setContentView so the default font applies to the layout
        // inflated just below.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_switch_scenario);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);
        Intent callingIntent = getIntent();
        Bundle bundle = callingIntent.getExtras();

        if (bundle == null) {
            finish();
            return;
        }

        mDataReceiver = new  DataReceiver();

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        Appliance appliance = mDataProvider.getHome()
                .getRoom(roomIndex).getAppliance(applianceIndex);
        // The generic title set above is replaced by the appliance name before the type check.
        if(actionBar != null)
            actionBar.setTitle(appliance.getName());
        if (!(appliance instanceof SwitchScenario)) {
            finish();
            return;
        }
        SwitchScenario switchesAppliance = (SwitchScenario) appliance;
        mSwitches = switchesAppliance.getAllSwitchScenarios();
        // Every scenario starts as UNKNOWN when the screen opens, so none stays PENDING from an
        // earlier visit; a PENDING scenario would otherwise ignore taps in
        // SwitchManipulation.onClick.
        for(SwitchScenarioInstance switchInfo : mSwitches)
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        // Four grid columns in landscape, two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(this,4);
        } else {
            layoutManager = new GridLayoutManager(this,2);
        }
        recyclerView.setLayoutManager(layoutManager);


        mAdapter = new SwitchScenarioControlViewAdapter(this, mSwitches, new SwitchManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the set from scratch, so it must run after every add or remove; otherwise status
     * requests and the receiver's device filter would still follow the old list.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchScenarioInstance switchInfo : mSwitches)
            mPresentDeviceSerials.add(switchInfo.getDeviceSerial());
    }

    /**
     * The dialog opens with empty text. Input that is empty after trimming is ignored and keeps
     * the old name; otherwise the name is stored, the home saved and only row pos redrawn.
     */
    private void renameSwitchDialog(final SwitchScenarioInstance switchInfo, final int pos) {
        SimpleTextDialog switchRenameDialog = SimpleTextDialog.newInstance(
                "", getString(R.string.dialog_title_switch_scenario_name));
        switchRenameDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String switchName = dialog.getText().trim();
                if (switchName.isEmpty())
                    return;
                switchInfo.setSwitchName(switchName);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
                // No requirements
            }
        });
        FragmentManager fm = getFragmentManager();
        if (fm != null)
            switchRenameDialog.show(getSupportFragmentManager(), TAG);
    }

    private void addSwitchScenario() {
        // We need to run AddSwitchesActivity
        Intent addSwitchActivity = new Intent(this, AddSwitchesActivity.class);
        addSwitchActivity.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.RelayBox06Channel.toString());
        addSwitchActivity.putExtra("APPLIANCE_TYPE_KEY", "CLASS_SWITCH_SCENARIO_KEY");
        startActivityForResult(addSwitchActivity, ADD_SWITCH_REQUEST);
    }


    // We get here when AddSwitchesActivity or PickSwitchIconActivity has finished running.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or one without data changes nothing.
        if (resultCode != RESULT_OK || data == null)
            return;

        Bundle extras = data.getExtras();
        if (extras == null)
            return;

        if (requestCode == ADD_SWITCH_REQUEST) {
            String deviceHandle = extras.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
            String listOfSwitchesNumbersJson = extras.getString("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS_W_STATUS");
            // The TypeToken keeps the generic element type so Gson builds SwitchInfo objects
            // rather than plain maps.
            Type listType = new TypeToken<ArrayList<SwitchInfo>>(){}.getType();
            List<SwitchInfo> listOfSwitchesNumbers = new Gson().fromJson(listOfSwitchesNumbersJson, listType);
            // Gson returns null when the JSON string is null, and an empty list would produce a
            // scenario with nothing to switch, so both cases add nothing.
            if (listOfSwitchesNumbers == null || listOfSwitchesNumbers.size() == 0)
                return;
            // A new scenario gets the default name "SC". Each chosen switch is tagged with the
            // device handle, so the command later built from getAllSwitches addresses that device.
            SwitchScenarioInstance switchScenarioInstance = new SwitchScenarioInstance("SC", deviceHandle);
            switchScenarioInstance.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
            for (SwitchInfo switchInfo : listOfSwitchesNumbers) {
                switchInfo.setDeviceSerial(deviceHandle);
                switchScenarioInstance.addSwitch(switchInfo);
            }
            // Adapter first, then the serial set is rebuilt so the new device is included in
            // status requests and reply filtering, then the home is saved.
            mAdapter.addSwitches(switchScenarioInstance);
            updatePresentDevicesList();
            mDataProvider.saveHome();

        } else if (requestCode == PICK_ICON_REQUEST) {
            // pos is the index that onPickIcon sent to the picker and that came back with the
            // result; it indexes mSwitches and assumes the list has not changed in between.
            int pos = extras.getInt("SELECTED_ITEM_KEY");
            String iconName = extras.getString("SELECTED_ICON_NAME");
            mSwitches.get(pos).setSwitchIcon(iconName);
            mAdapter.notifySwitch(mSwitches.get(pos));
            mDataProvider.saveHome();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Data from both the MQTT and the TCP transport arrives as broadcasts.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.radkit.mqtt.data");
        intentFilter.addAction("ir.radkit.tcp.data");
        ContextCompat.registerReceiver(this, mDataReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // With no scenarios there is nothing to query. The receiver is still registered, which
        // keeps the unregister in onPause balanced.
        if (mSwitches.size() == 0)
            return;

        ConnectionService connectionService = ConnectionService.getInstance();
        //In case we are resuming from a state that the service is killed.
        if (connectionService == null) {
            Intent intent = new Intent(this, ConnectionService.class);
            startService(intent);
        } else {
            // Request status for all devices.
            for (String deviceSerial : mPresentDeviceSerials) {
                byte[] commandData = CommandFactory.makeRequestStatus("xxxyyy", (byte) 0);
                connectionService.send(deviceSerial, commandData);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Balances the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The add item exists only when admin view is enabled; otherwise the menu is empty and
        // addSwitchScenario cannot be reached.
        if (Settings.isAdminViewEnabled(this))
            inflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_add:
                addSwitchScenario();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back and returns to whatever screen opened this one.
        super.onBackPressed();
        return true;
    }

    /**
     * Receives the adapter's per-item callbacks with the scenario and its row position.
     */
    public class SwitchManipulation implements SwitchScenarioControlViewAdapter.SwitchScenarioManipulationListener {
        @Override
        public void onClick(SwitchScenarioInstance switchScenario, int pos) {
            // A scenario that is waiting for a reply ignores further taps, so it cannot send
            // repeated commands before the device answers.
            if (switchScenario.getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING)
                return;
            ConnectionService connectionService = ConnectionService.getInstance();
            // Without a running service the tap is dropped and the status does not change.
            if (connectionService == null)
                return;
            byte[] commandData = CommandFactory.makeSwitchScenarioControl("xxxyyy", switchScenario.getAllSwitches());
            connectionService.send(switchScenario.getDeviceSerial(), commandData);
            // PENDING is set only after the command is handed to the service;
            // DataReceiver.handleStatusCode clears it when the device replies.
            switchScenario.setSwitchStatus(SwitchInfo.SwitchStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }

        @Override
        public void onPickIcon(SwitchScenarioInstance switchInfo, int pos) {
            Intent pickIconActivity = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            // The position goes to the picker and returns in its result, where onActivityResult
            // uses it to find the scenario.
            pickIconActivity.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(pickIconActivity, PICK_ICON_REQUEST);
        }

        @Override
        public void onEdit(SwitchScenarioInstance switchScenario, int pos) {
            renameSwitchDialog(switchScenario, pos);
        }

        @Override
        public void onRemove(SwitchScenarioInstance switchScenario, int pos) {
            // After removal the serial set is rebuilt, so a device no longer used by any scenario
            // gets no status requests and its replies are dropped; then the home is saved.
            mAdapter.removeSwitch(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }
    }

    /**
     * Turns device data broadcasts into status updates for the scenarios of the device that sent
     * them.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Broadcasts from a handle that is not in the home, or whose device no scenario here
            // uses, are dropped.
            RadkitDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (device == null)
                return;

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null)
                return;
            // MQTT payloads carry two token bytes at positions 0 and 1 and the message code at 2,
            // so the checked part starts at 3. TCP payloads have the code at 0 and the rest from
            // 1. In both cases only codes 1 and 3 are handled.
            if (action.equals("ir.radkit.mqtt.data")) {
                if (data.length > 2 && checkMqttToken(device, data, 0))
                    if (data[2] == 1 || data[2] == 3)
                        handleStatusCode(device, data, 3);

            } else if (action.equals("ir.radkit.tcp.data"))
                if (data.length > 0 && (data[0] == 1 || data[0] == 3))
                    handleStatusCode(device, data, 1);

            // Logged for every broadcast that gets this far, handled or not.
            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        /**
         * Returns the device only if it exists in the home and its serial is one of the serials in
         * use here; otherwise null.
         */
        private RadkitDevice getDevice(String deviceSerial) {
            RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(deviceSerial);
            if (device == null)
                return null;

            for (String serial : mPresentDeviceSerials)
                if (serial.equals(device.getSerialNumber()))
                    return device;

            return null;
        }

        /**
         * Builds a new list on each call, so it reflects adds and removes made since the last
         * broadcast.
         */
        private List<SwitchScenarioInstance> getDeviceSwitches(RadkitDevice device) {
            List<SwitchScenarioInstance> switches = new ArrayList<>();
            for (SwitchScenarioInstance switchInfo : mSwitches)
                if (switchInfo.getDeviceSerial().equals(device.getSerialNumber()))
                    switches.add(switchInfo);
            return switches;
        }

        /**
         * For a device on a bus, the master device's internet token is used. The check compares
         * data[base] and data[base + 1] with token bytes 4 and 5; for example, token "abcdef"
         * needs the payload to start with the bytes of 'e' and 'f'. A token shorter than six
         * bytes, or data too short, fails the check.
         */
        private boolean checkMqttToken(RadkitDevice device, byte[] data, int base) {
            if (getDeviceSwitches(device).size() == 0)
                return false;
            byte[] token = device.getInternetToken().getBytes();
            if (device.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {
                RadkitDevice masterDevice = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                token = masterDevice.getInternetToken().getBytes();
            }
            if (token.length < 6 || data.length < base + 2)
                return false;
            return (data[base] == token[4] && data[base + 1] == token[5]);
        }

        /**
         * The status bytes are not read here. Any status or acknowledgement from a device clears
         * the pending state of every scenario of that device, since replies cannot be matched to
         * one particular scenario.
         */
        private void handleStatusCode(RadkitDevice device, byte[] data, int base) {
            List<SwitchScenarioInstance> deviceSwitches = getDeviceSwitches(device);
            if (deviceSwitches.size() == 0)
                return;
            for (SwitchScenarioInstance switchScenarioInstance : deviceSwitches) {
                // Scenarios that are not pending are skipped, so only rows whose status actually
                // changes are redrawn.
                if (switchScenarioInstance.getSwitchStatus() != SwitchInfo.SwitchStatus.PENDING)
                    continue;
                switchScenarioInstance.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                mAdapter.notifySwitch(switchScenarioInstance);
            }
        }
    }

}
