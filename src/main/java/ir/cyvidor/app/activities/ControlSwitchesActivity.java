/*
 * Shows one appliance's switches as a grid, sends switch commands through ConnectionService and
 * updates each switch from incoming status broadcasts. onCreate reads the room and appliance
 * indexes from the launching intent, marks every switch UNKNOWN and builds the set of device
 * serials. onResume registers both receivers and then either starts the service or asks each
 * present device for its status; onPause unregisters the receivers. DataReceiver turns mqtt or tcp
 * data into a bitmask that sets each switch ON or OFF, while SwitchManipulation turns taps into
 * commands and marks a switch PENDING until the next status arrives.
 */
package ir.cyvidor.app.activities;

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
import android.widget.TextView;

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
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.Switches;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlSwitchesActivity extends AppCompatActivity {
    private static final String TAG = "ControlSwitchesActivity";
    /**
     * Both index extras are read with getInt, so a missing key yields 0 and the first room or
     * appliance is used.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    /**
     * Request codes that let onActivityResult tell an add-switch result from an icon-pick result.
     */
    private static final int ADD_SWITCH_REQUEST = 1;
    private static final int PICK_ICON_REQUEST = 2;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;
    private boolean mEditMode;
    private DataProvider mDataProvider;
    private Context mContext;
    private TextView mTxtLog;
    private SwitchControlViewAdapter mAdapter;
    private List<SwitchInfo> mSwitches;
    /**
     * Serials of the devices that own at least one shown switch. As a set, a device with several
     * switches appears once, so it gets a single status request in onResume. It is rebuilt after
     * every add or remove.
     */
    private Set<String> mPresentDeviceSerials;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which applies the
        // Calligraphy font configured in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Registered in onResume for tcp and mqtt connection-state actions; its onReceive ignores
     * them, so connection changes leave switch states untouched.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            // The handle extra is used as a device serial; getDevice returns null unless the
            // device is both known to the home and present in this screen.
            String deviceHandle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            RadkitDevice radkitDevice = getDevice(deviceHandle);
            if (radkitDevice == null)
                return;

            byte msg[] = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (msg == null)
                return;
            // MQTT frame: bytes 0-1 token, byte 2 command, bytes 3-4 status. Only commands 1 and 3
            // are handled. For example [t4, t5, 1, 0x00, 0x05] passes the token check and hands
            // status 0x0005 to handleStatusCode.
            if (action.equals("ir.radkit.mqtt.data")) {
                // 2 byte mqtt token + command byte + status code
                if (msg.length > 2 && checkMqttToken(radkitDevice, msg, 0))
                    if (msg[2] == 1 || msg[2] == 3)
                        handleStatusCode(radkitDevice, msg,3);

            } else
            if (action.equals("ir.radkit.tcp.data")) {
                // command byte + status code
                if  (msg.length > 0 && (msg[0] == 1 || msg[0] == 3))
                    handleStatusCode(radkitDevice, msg,1);
            }

            // Reached only when the device is present and the frame is non-null, whether or not it
            // was handled.
            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        /**
         * Two-step filter: the serial must resolve to a home device, and that device's serial must
         * be in mPresentDeviceSerials.
         */
        private RadkitDevice getDevice(String deviceHandle) {
            RadkitDevice radkitDevice = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (radkitDevice == null)
                return null;

            for (String deviceSerial : mPresentDeviceSerials)
                if (deviceSerial.equals(radkitDevice.getSerialNumber())) {
                    return radkitDevice;// device is in the present devices
                }
            return null; // device is not in the list
        }

        /**
         * Keeps mSwitches order, so switches are handled in the same order they appear in the
         * grid.
         */
        private List<SwitchInfo> getDeviceSwitches(RadkitDevice radkitDevice) {
            List<SwitchInfo> result = new ArrayList<>();
            for (SwitchInfo switchInfo : mSwitches)
                if (switchInfo.getDeviceSerial().equals(radkitDevice.getSerialNumber()))
                    result.add(switchInfo);
            return result;
        }

        /**
         * Accepts the frame only when this screen shows at least one switch of the device and the
         * two token bytes match bytes 4 and 5 of the expected internet token.
         */
        private boolean checkMqttToken(RadkitDevice radkitDevice, byte[] msg, int firstTokenByteIndex) {
            int numberOfPresentSwitchesOnTheDevice = getDeviceSwitches(radkitDevice).size();
            if (numberOfPresentSwitchesOnTheDevice == 0) return false;
            if (msg == null || firstTokenByteIndex < 0 || msg.length < firstTokenByteIndex + 2) return false;

            byte expectedToken[] = radkitDevice.getInternetToken().getBytes();
            // A bus-connected device is checked against its bus master's token instead of its own.
            if (radkitDevice.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {
                String busMasterSerialNumber = radkitDevice.getBusMasterDeviceSerial();
                RadkitDevice busMasterDevice = mDataProvider.getHome().getDeviceBySerial(busMasterSerialNumber);
                expectedToken = busMasterDevice.getInternetToken().getBytes();
            }
            // Tokens shorter than 6 bytes have no byte 5 to compare, so they are rejected.
            if (expectedToken.length < 6) return false;

            return (msg[firstTokenByteIndex] == expectedToken[4] && msg[firstTokenByteIndex + 1] == expectedToken[5]);
        }

        /**
         * Needs two status bytes from the given index; shorter frames or devices without shown
         * switches are ignored.
         */
        private void handleStatusCode(RadkitDevice radkitDevice, byte[] statusCode, int firstStatusCodeByteIndex) {
            List<SwitchInfo> relatedSwitches = getDeviceSwitches(radkitDevice);
            if (relatedSwitches.size() == 0) return;
            if (statusCode == null || firstStatusCodeByteIndex < 0 || statusCode.length < firstStatusCodeByteIndex + 2) return;

            int sc1 = statusCode[firstStatusCodeByteIndex];
            int sc2 = statusCode[firstStatusCodeByteIndex + 1];

            // Big-endian join of the two bytes. For sc1=0x00 and sc2=0x05 the result is 5 (binary
            // 101), so switches 1 and 3 become ON and the other switches of that device become
            // OFF.
            int statusCodeInInt = (sc1 << 8) | (sc2 & 0xFF);
            for (int i = 0; i < relatedSwitches.size(); i++) {
                SwitchInfo switchInfo = relatedSwitches.get(i);
                // A momentary switch that is currently pressed is skipped, so status frames don't
                // change it while it is held.
                if (!(switchInfo.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY && switchInfo.isPressed())) {
                    // Switch number n maps to bit n-1, so switch 1 is the lowest bit.
                    if (((1 << (switchInfo.getSwitchNo() - 1)) & statusCodeInInt) > 0) {
                        if (switchInfo.getSwitchStatus() != SwitchInfo.SwitchStatus.ON) {
                            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
                            mAdapter.notifySwitch(switchInfo);
                        }

                        // Momentary switches are notified on every frame even when their status
                        // did not change, so the adapter redraws them each time.
                        if (switchInfo.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY)
                            mAdapter.notifySwitch(switchInfo);
                    } else {
                        if (switchInfo.getSwitchStatus() != SwitchInfo.SwitchStatus.OFF) {
                            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
                            mAdapter.notifySwitch(switchInfo);
                        }

                        if (switchInfo.getSwitchMode() == SwitchInfo.SwitchMode.MOMENTARY)
                            mAdapter.notifySwitch(switchInfo);
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edit mode always starts off; the menu item toggles it.
        mEditMode = false;
        // Sets the global ViewPump font config before setContentView, so the inflated layout
        // already gets the default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_control_switches);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);
        mTxtLog =  findViewById(R.id.txt_log);

        // Without extras there are no indexes to resolve, so the activity closes.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        // Only Switches appliances can be shown; any other type closes the activity.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionBar != null)
            actionBar.setTitle(appliance.getName());
        if (appliance instanceof Switches) {
            mSwitches = ((Switches) appliance).getAllSwitches();
            // Every switch starts as UNKNOWN, which onClick ignores, so nothing can be toggled
            // until the device reports its status.
            for (SwitchInfo s : mSwitches)
                s.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        } else {
            finish();
            return;
        }

        // Must run after mSwitches is set, because the receivers and onResume read the resulting
        // set.
        updatePresentDevicesList();
        RecyclerView recyclerView =  findViewById(R.id.recycler_view_switches);
        // Allows some optimization in case all items have the same size
        recyclerView.setHasFixedSize(true);

        // Use a grid layout manager
        GridLayoutManager layoutManager;
        // The grid uses four columns in landscape and two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager = new GridLayoutManager(this, 4);
        else
            layoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new SwitchControlViewAdapter(this, mSwitches, new SwitchManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilt from scratch, so a device loses its entry once its last switch is removed.
     */
    private void updatePresentDevicesList() {
        mPresentDeviceSerials.clear();
        for (SwitchInfo switchInfo: mSwitches)
            mPresentDeviceSerials.add(switchInfo.getDeviceSerial());
    }

    /**
     * Adapter callbacks; pos is the adapter position the tap came from.
     */
    public class SwitchManipulation implements SwitchControlViewAdapter.SwitchManipulationListener {
        @Override
        public void onClick(SwitchInfo switchInfo, int pos) {
            switch (switchInfo.getSwitchStatus()) {
                // PENDING and UNKNOWN taps are ignored, which blocks a second command until a
                // status frame resolves the first.
                case PENDING:
                case UNKNOWN:
                    break;
                case OFF:
                case ON:
                default:
                    // The command requests the opposite state: OFF sends true (turn on), ON sends
                    // false.
                    boolean onOffState = false;
                    if (switchInfo.getSwitchStatus() == SwitchInfo.SwitchStatus.OFF)
                        onOffState = true;

                    ConnectionService connectionService = ConnectionService.getInstance();
                    // Without a running service nothing is sent and the status stays as it was.
                    if (connectionService == null)
                        break;
                    connectionService.send(switchInfo.getDeviceSerial(),
                            CommandFactory.makeSwitchControl("xxxyyy", (byte)switchInfo.getSwitchNo(), onOffState));
                    // PENDING is not ON or OFF, so the next status frame always replaces it and
                    // refreshes the cell.
                    switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.PENDING);
                    mAdapter.notifyItemChanged(pos);
                    break;
            }
        }

        @Override
        public void onMomentaryPush(SwitchInfo switchInfo, int pos) {
            //handle using
            //makeSwitchControlMomentary
            RadkitDevice radkitDevice = mDataProvider.getHome().getDeviceBySerial(switchInfo.getDeviceSerial());
            // Mode 0x03 is the default; 0x06 is used only when the device is known and reports an
            // MQTT connection.
            byte connectionMode = 0x03;
            if (radkitDevice != null && radkitDevice.isMqttConnected())
                connectionMode = 0x06;
            if (ConnectionService.getInstance() == null) return;
            ConnectionService.getInstance().send(switchInfo.getDeviceSerial(),
                    CommandFactory.makeSwitchControlMomentary("xxxyyy", (byte)switchInfo.getSwitchNo(), connectionMode));
        }

        @Override
        public void onMomentaryRelease(SwitchInfo switchInfo, int pos) {
            //handle using
            //makeSwitchControl
            if (ConnectionService.getInstance() == null) return;
            // Releasing sends the ordinary off command for that switch number.
            ConnectionService.getInstance().send(switchInfo.getDeviceSerial(),
                    CommandFactory.makeSwitchControl("xxxyyy", (byte)switchInfo.getSwitchNo(), false));
        }

        @Override
        public void onEdit(SwitchInfo switchInfo, int pos) {
            renameSwitchDialog(switchInfo, pos);
        }

        @Override
        public void onPickIcon(SwitchInfo switchInfo, int pos) {
            Intent intent = new Intent(getApplicationContext(), PickSwitchIconActivity.class);
            // The position travels to the picker and comes back as SELECTED_ITEM_KEY, where
            // onActivityResult uses it as an index into mSwitches.
            intent.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(intent, PICK_ICON_REQUEST);
        }

        @Override
        public void onRemove(SwitchInfo switchInfo, int pos) {
            // The switch is removed, the serial set is rebuilt and the home is saved, in that
            // order, so the saved home and the set both reflect the removal.
            mAdapter.removeSwitch(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }
    }

    private void renameSwitchDialog(final SwitchInfo switchInfo, final int pos) {
        // The dialog opens with empty text, not the current switch name.
        String switchName = "";
        SimpleTextDialog simpleTextDialog = SimpleTextDialog.newInstance(switchName, getString(R.string.dialog_title_switch_name));
        simpleTextDialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String newName = dialog.getText().trim();
                // A blank or whitespace-only name leaves the switch unchanged.
                if (newName.isEmpty())
                    return;
                switchInfo.setSwitchName(newName);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });
        // The check uses getFragmentManager while the dialog is shown on the support fragment
        // manager.
        if (getFragmentManager() != null)
            simpleTextDialog.show(getSupportFragmentManager(), TAG);
    }

    private void addSwitch() {
        Intent intent = new Intent(ControlSwitchesActivity.this, AddSwitchesActivity.class);
        // The add screen is always opened for the RelayBox06Channel device type.
        intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.RelayBox06Channel.toString());
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data or extras are ignored.
        if (resultCode != RESULT_OK || data == null)
            return;
        Bundle bundle = data.getExtras();

        if (bundle == null)
            return;

        if (requestCode == ADD_SWITCH_REQUEST) {
            String deviceSerial = bundle.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
            List<Integer> switchNumberList = bundle.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");

            // A null or empty number list adds nothing.
            if (switchNumberList == null || switchNumberList.size() == 0)
                return;
            for (int switchNo : switchNumberList) {
                // Each new switch is named after its own number, for example switch 4 is named
                // "4"; the set is rebuilt and the home saved once per added switch.
                SwitchInfo switchInfo = new SwitchInfo(switchNo, String.valueOf(switchNo), deviceSerial);
                mAdapter.addSwitches(switchInfo);
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        } else if (requestCode == PICK_ICON_REQUEST) {
            int position = bundle.getInt("SELECTED_ITEM_KEY");
            String iconName = bundle.getString("SELECTED_ICON_NAME");
            // The echoed position is used as an index without a bounds check.
            mSwitches.get(position).setSwitchIcon(iconName);
            mAdapter.notifySwitch(mSwitches.get(position));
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
        // Connection-state actions are routed to ConnectionStatusReceiver, while data actions go
        // to DataReceiver.
        IntentFilter connectionStatusIntentFilter = new IntentFilter();

        connectionStatusIntentFilter.addAction("ir.radkit.tcp.connected");
        connectionStatusIntentFilter.addAction("ir.radkit.tcp.connect.failed");
        connectionStatusIntentFilter.addAction("ir.radkit.tcp.disconnected");

        connectionStatusIntentFilter.addAction("ir.radkit.mqtt.connected");
        connectionStatusIntentFilter.addAction("ir.radkit.mqtt.device.connected");
        connectionStatusIntentFilter.addAction("ir.radkit.mqtt.connect.failed");
        connectionStatusIntentFilter.addAction("ir.radkit.mqtt.disconnected");

        registerReceiver(mConnectionStatusReceiver, connectionStatusIntentFilter);

        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("ir.radkit.mqtt.data");
        dataIntentFilter.addAction("ir.radkit.tcp.data");
        registerReceiver(mDataReceiver, dataIntentFilter);

        // With no switches there is nothing to query, but the receivers stay registered until
        // onPause.
        if (mSwitches.size() == 0)
            return;

        // If the service is not running it is started and no status request is sent on this
        // resume; otherwise each present device is asked once for its status.
        if (ConnectionService.getInstance() == null) {
            Intent connectionServiceIntent = new Intent(this, ConnectionService.class);
            startService(connectionServiceIntent);
        } else {
            for (String deviceSerial : mPresentDeviceSerials) {
                ConnectionService.getInstance().send(deviceSerial, CommandFactory.makeRequestStatus("xxxyyy", (byte) 0));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so receivers are active only while the activity
        // is in the foreground.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The home is saved only when edit mode is turned off, so edits made in edit mode are
     * persisted on leaving it.
     */
    private void setEditMode(boolean status) {
        if (status) {
            mEditMode = true;
            mAdapter.setEditMode(true);
        } else {
            mEditMode = false;
            mAdapter.setEditMode(false);
            mDataProvider.saveHome();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The add and edit items exist only when the admin view is enabled; without them the menu
        // is empty but still reported as shown.
        if (Settings.isAdminViewEnabled(this)) {
            inflater.inflate(R.menu.switch_control_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_add:
                addSwitch();
                return true;

            case R.id.item_edit:
                // Toggles edit mode and swaps the icon: the check icon while editing, the edit
                // icon otherwise.
                if (mEditMode) {
                    setEditMode(false);
                    item.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_edit_white_24dp));
                } else {
                    setEditMode(true);
                    item.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_check_white_24dp));
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back and simply closes this screen.
        super.onBackPressed();
        return true;
    }
}
