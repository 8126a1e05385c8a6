/*
 * Shows the outputs of one dimmer appliance, picked by room and appliance index from the launching
 * intent, and turns user actions on that list into commands sent through ConnectionService. While
 * the screen is resumed, two broadcast receivers are registered. Status frames from devices whose
 * serials appear in the output list update the output values, mark those outputs ON and refresh
 * the list. Adding or removing outputs goes through the adapter, then rebuilds the set of present
 * device serials and saves the home through DataProvider. The set must be rebuilt after every list
 * change, because incoming data and status requests are filtered by it.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.DimmerControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.dialogs.SimpleTextDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Dimmer;
import ir.cyvidor.app.model.appliances.DimmerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlDimmerActivity extends AppCompatActivity {
    /**
     * The two index keys are read with Bundle.getInt, so a missing key yields index 0 rather than
     * an error.
     */
    public final static String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public final static String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    /**
     * Request code sent with the AddSwitchesActivity launch and matched again in onActivityResult.
     */
    private final static int ADD_OUTPUT_REQUEST = 1;
    private final static String TAG = "ControlDimmerActivity";

    private DataProvider mDataProvider;
    private DimmerControlViewAdapter mAdapter;
    private Context mContext;
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    /* This set holds serial numbers of all present devices */
    private Set<String> mPresentDeviceSerials;
    /**
     * The dimmer's own output list, taken from Dimmer.getAllOutputs. The same list object is
     * handed to the adapter and read by the data receiver.
     */
    private List<DimmerInfo> mOutputs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewPump is configured before setContentView so the layout is inflated with the default
        // font already in place.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_control_switches);

        Toolbar mainToolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(mainToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mDataProvider = DataProvider.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no room or appliance to show, so the activity closes before any
        // receiver or list is set up.
        if(extras == null){
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
        int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();

        Appliance appliance =  mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        // The title is set before the type check, so a non-dimmer appliance briefly names the
        // screen before it finishes.
        if(actionBar != null) actionBar.setTitle(appliance.getName());
        if( !(appliance instanceof  Dimmer) ) {
            finish();
            return;
        }
        Dimmer d = (Dimmer) appliance;

        // Output values are reset before the list is built. Current values arrive later, from the
        // status replies requested in onResume.
        d.resetAllOutputValues();
        mOutputs = d.getAllOutputs();

        // Must run before onResume, which sends one status request per serial in this set.
        updatePresentDevicesList();

        RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // DimmerManipulation receives the row callbacks (edit, remove, on/off, slider release).
        mAdapter = new DimmerControlViewAdapter(this, mOutputs, new DimmerManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * This function should be called every time outputs list is changed.
     */
    private void updatePresentDevicesList(){
        // Clearing before refilling drops serials of removed outputs. Outputs on the same device
        // collapse to one entry.
        mPresentDeviceSerials.clear();
        for (DimmerInfo input : mOutputs) mPresentDeviceSerials.add(input.getDeviceSerial());
    }

    private void renameSwitchDialog(final DimmerInfo dimmer, final int pos){
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("",getString(R.string.dialog_title_output_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String str = dialog.getText().trim();
                // Blank or whitespace-only input leaves the name unchanged and skips the save.
                if(str.isEmpty()) return;
                dimmer.setOutputName(str);

                /* Save settings and notify adapter */
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {
            }
        });

        if( getFragmentManager() != null ) dialog.show(getSupportFragmentManager(), TAG);
    }

    private void addOutput(){
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        // Tells AddSwitchesActivity which device type's outputs to offer.
        intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.Dimmer.toString());
        startActivityForResult(intent, ADD_OUTPUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results and results without data are ignored.
        if(resultCode != RESULT_OK || intent == null) return;

        Bundle bundle = intent.getExtras();
        if(bundle == null) return;

        if(requestCode == ADD_OUTPUT_REQUEST){
            String handle = bundle.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
            List<Integer> numbers = bundle.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");
            if(numbers == null || numbers.size() == 0) return;

            for(Integer number : numbers){
                // Each returned number becomes an output named "D" plus the number (3 gives "D3"),
                // bound to the returned handle. The serial set and the saved home are updated
                // after every single addition.
                DimmerInfo dimmer = new DimmerInfo(number, "D" + number, handle);
                mAdapter.addOutput(dimmer);
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered here and unregistered in onPause, so broadcasts are handled
        // only while this screen is in the foreground.
        IntentFilter connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("ir.radkit.tcp.connected");
        connectionIntentFilter.addAction("ir.radkit.tcp.connect.failed");
        connectionIntentFilter.addAction("ir.radkit.tcp.disconnected");
        connectionIntentFilter.addAction("ir.radkit.mqtt.connected");
        connectionIntentFilter.addAction("ir.radkit.mqtt.device.connected");
        connectionIntentFilter.addAction("ir.radkit.mqtt.connect.failed");
        connectionIntentFilter.addAction("ir.radkit.mqtt.disconnected");
        registerReceiver(mConnectionStatusReceiver, connectionIntentFilter);

        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("ir.radkit.mqtt.data");
        dataIntentFilter.addAction("ir.radkit.tcp.data");
        registerReceiver(mDataReceiver, dataIntentFilter);

        // With no outputs there is nothing to query, so the service is neither started nor asked
        // for status.
        if(mOutputs.size() == 0) return;

        // When the service is not yet running it is only started. No status request is sent in
        // that pass.
        if( ConnectionService.getInstance() == null )
            startService(new Intent(this, ConnectionService.class));
        else {
            /* Send message to devices to acquire their current status */
            for (String serial : mPresentDeviceSerials) {
                // One status request per distinct device serial, not per output.
                ConnectionService.getInstance().send(serial, CommandFactory.makeRequestStatus("xxxyyy", (byte) 0));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume. Each pause must follow a resume for
        // unregistering to succeed.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }


    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The add item exists only when admin view is enabled. Otherwise the menu stays empty and
        // addOutput cannot be reached.
        if(Settings.isAdminViewEnabled(this)) inflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_add :
                addOutput();
                break;

            default:
                // Items this activity does not handle report false.
                return false;
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        super.onBackPressed();
        return true;
    }

    public class DimmerManipulation implements  DimmerControlViewAdapter.DimmerManipulationListener{
        @Override
        public void onClick(final DimmerInfo dimmer, final int pos) {
        }

        @Override
        public void onEdit(final DimmerInfo dimmer, final int pos) {
            renameSwitchDialog(dimmer, pos);
        }

        @Override
        public void onRemove(final DimmerInfo dimmer, final int pos) {
            mAdapter.removeOutput(pos);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        @Override
        public void onChangeValue(final DimmerInfo dimmer, final int pos) {
        }

        @Override
        public void onSwitchOn(DimmerInfo dimmer, int pos) {
            // 0xFF is the largest output value (255), used for fully on.
            dimmer.setOutputValue(0xFF);
            sendDimmerCommand(dimmer, pos, true);
        }

        @Override
        public void onSwitchOff(DimmerInfo dimmer, int pos) {
            dimmer.setOutputValue(0);
            sendDimmerCommand(dimmer, pos, true);
        }

        @Override
        public void onStopTrackingTouch(DimmerInfo dimmer, int pos) {
            // Sends whatever value the output holds when the slider is released.
            sendDimmerCommand(dimmer, pos, true);
        }

        private void sendDimmerCommand(DimmerInfo dimmer, int pos, boolean waitForResponse){
            ConnectionService connectionService = ConnectionService.getInstance();
            // Without a running service nothing is sent and the row status stays unchanged.
            if (connectionService == null) return;
            connectionService.send(dimmer.getDeviceSerial(), CommandFactory.makeDimmerControl("xxxyyy", (byte) dimmer.getOutputNo(), dimmer.getOutputValue(), waitForResponse));
            // The row stays PENDING until a status frame for its device sets it ON.
            dimmer.setOutputStatus(DimmerInfo.OutputStatus.PENDING);
            mAdapter.notifyItemChanged(pos);

        }
    }

    /**
     * Registered for connection broadcasts but takes no action on them.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(action == null) return;

            // The handle extra is looked up as a device serial, and only devices that also own a
            // listed output pass.
            RadkitDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if(device == null) return;

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if(data == null) return;

            // MQTT frames carry two token bytes, then a command byte, then values from index 3.
            // TCP frames carry the command byte first and values from index 1. Only commands 1 and
            // 3 are treated as status.
            if(action.equals("ir.radkit.mqtt.data")){
                if(data.length > 3 && checkMqttToken(device, data, 0) && ((data[2] == 1) || (data[2] == 3)) )
                    handleStatusCode(device, data, 3);
            } else if(action.equals("ir.radkit.tcp.data")){
                // Example: TCP frame {1, 128, 0, 255} sets output 1 to 128, output 2 to 0 and
                // output 3 to 255.
                if(data.length > 1 && ((data[0] == 1) || (data[0] == 3)))
                    handleStatusCode(device, data, 1);
            }

            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        private RadkitDevice getDevice(String handle){
            // Returns null when the serial is unknown to the home, or when no listed output
            // belongs to that device.
            RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(handle);
            if(device == null) return null;

            for(String serial : mPresentDeviceSerials){
                if(serial.equals(device.getSerialNumber())) return device;
            }

            return null;
        }

        /**
         * Collects the outputs bound to this device, in list order. The result is empty when none
         * match.
         */
        private List<DimmerInfo> getDeviceOutputs(RadkitDevice device){
            List<DimmerInfo> outputs = new ArrayList<>();
            for(DimmerInfo output : mOutputs){
                if(output.getDeviceSerial().equals(device.getSerialNumber())) outputs.add(output);
            }

            return outputs;
        }

        /**
         * Fails when the device has no listed output or the frame is too short. Bus devices are
         * checked against their bus master's token, and the check fails if the master is unknown.
         * Frame bytes start and start+1 must equal bytes 4 and 5 of the token's getBytes result,
         * so tokens shorter than six bytes are rejected.
         */
        private boolean checkMqttToken(RadkitDevice d, byte[] data, int start){
            if(getDeviceOutputs(d).size() == 0) return false;
            if(data.length < start + 2) return false;

            byte[] token = d.getInternetToken().getBytes();
            if(d.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {
                RadkitDevice master = mDataProvider.getHome().getDeviceBySerial(d.getBusMasterDeviceSerial());
                if(master == null) return false;
                token = master.getInternetToken().getBytes();
            }
            if(token.length < 6) return false;

            return (data[start] == token[4]) && (data[start + 1] == token[5]);
        }


        /**
         * Returns the first output with the given number, or null. With duplicate numbers, later
         * outputs are never updated.
         */
        private DimmerInfo findOutputByNumber(int number, List<DimmerInfo> outputs){
            for(DimmerInfo output : outputs){
                if(output.getOutputNo() == number)
                    return output;
            }

            return null;
        }

        private void handleStatusCode(RadkitDevice device, byte[] data, int start){
            List<DimmerInfo> outputs = getDeviceOutputs(device);
            if(outputs.size() == 0) return;

            // At most six values are read, fewer if the frame ends sooner. Byte i maps to output
            // number i+1. Masking with 0xff gives 0 to 255, so byte -1 becomes 255.
            for (int i = 0; i < 6 && start + i < data.length; i++) {
                int value = data[start + i] & 0xff;
                DimmerInfo output = findOutputByNumber(i + 1, outputs);
                if(output != null){
                    output.setOutputValue(value);
                    output.setOutputStatus(DimmerInfo.OutputStatus.ON);
                }
            }
            // The whole list is refreshed because several rows may have changed in one frame.
            mAdapter.notifyDataSetChanged();
        }
    }
}
