/*
 * Shows the thermostat outputs of one humidity appliance, chosen by room and appliance index from
 * the intent extras, and lets the user rename, remove, add and reconfigure them. Edits made in the
 * list come back through an inner listener. That listener sends a control command through the
 * shared connection service, marks the output pending and refreshes its row. While the screen is
 * resumed, two broadcast receivers are registered. The data receiver matches incoming MQTT or TCP
 * packets to a device serial held by this screen, parses the status bytes and writes them into the
 * same ThermostatInfo objects the adapter displays.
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
import android.widget.TextView;
import android.widget.Toast;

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
import ir.cyvidor.app.adapters.HumidityControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.dialogs.SimpleTextDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlHumidityActivity extends AppCompatActivity
{
    /**
     * Callers must put both values as ints; a missing key reads as 0 through Bundle.getInt, which
     * selects the first room or appliance.
     */
    public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";

    private Context mContext;
    private TextView mTxtLog;
    private DataProvider mDataProvider;

    /**
     * The list returned by the Humidity appliance is handed to the adapter as is. The receivers
     * change its elements in place, so rows only show new values after a notify call on the
     * adapter.
     */
    private List<ThermostatInfo> mOutputs;
    private HumidityControlViewAdapter mAdapter;

    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private DataReceiver mDataReceiver;

    /**
     * Distinct serials of the devices owning outputs in mOutputs. It filters incoming data packets
     * and decides which devices get a status request in onResume.
     */
    private Set<String> mPresentDeviceSerials;

    private static final String TAG = "ControlHumidityActivity";
    /**
     * Request code that ties the result of addOutput to the branch in onActivityResult.
     */
    private static final int ADD_SWITCH_REQUEST = 1;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the ViewPump interceptors, such as the font one set up in
        // onCreate, apply to every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The interceptor must be installed before setContentView so that the inflated layout
        // already gets the default font.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/IRANSansMobile.ttf").setFontAttrId(R.attr.fontPath).build())).build());

        setContentView(R.layout.activity_control_switches);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        mDataProvider = DataProvider.getInstance(this);
        mTxtLog = findViewById(R.id.txt_log);

        Intent incomingIntent = getIntent();
        final Bundle extras = incomingIntent.getExtras();
        // Without extras the room and appliance indices cannot be read, so the screen closes
        // before any receiver or list is created.
        if (extras == null)
        {
            finish();
            return;
        }

        mConnectionStatusReceiver = new ConnectionStatusReceiver();
        mDataReceiver = new DataReceiver();

        final int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
        final int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        mPresentDeviceSerials = new HashSet<>();
        // The title is set from the appliance before its type is checked, so it is shown even for
        // an appliance that then closes the screen.
        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        if (actionBar != null)
            actionBar.setTitle(appliance.getName());

        // Only Humidity appliances carry thermostat outputs; any other appliance type closes the
        // screen.
        if (!(appliance instanceof Humidity))
        {
            finish();
            return;
        }
        Humidity humidity = (Humidity) appliance;
        // Output values are reset before the list is built, so rows show reset values until a
        // status packet from the device fills them in.
        humidity.resetAllOutputValues();
        mOutputs = humidity.getAllOutputs();

        // Must run after mOutputs is assigned, since it iterates that list.
        updatePresentDevicesList();

        final RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        mAdapter = new HumidityControlViewAdapter(this, mOutputs, new ThermostatManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the set from scratch, so duplicates collapse: outputs on serials A, A and B give
     * {A, B}. Called after every add or remove so the filter always matches the current list.
     */
    private void updatePresentDevicesList()
    {
        mPresentDeviceSerials.clear();
        for (ThermostatInfo output : mOutputs)
        {
            mPresentDeviceSerials.add(output.getDeviceSerial());
        }
    }

    /**
     * Callbacks from the adapter; position is the row index in the adapter, used to refresh just
     * that row.
     */
    public class ThermostatManipulation implements HumidityControlViewAdapter.ThermostatManipulationListener
    {
        /**
         * Tapping a row takes no action on this screen.
         */
        @Override
        public void onClick(ThermostatInfo output, int position)
        {

        }
        @Override
        public void onEdit(ThermostatInfo output, int position)
        {
            renameSwitchDialog(output, position);
        }

        @Override
        public void onRemove(ThermostatInfo output, int position)
        {
            // The adapter drops the row first. Then the serial set is rebuilt, so a device left
            // with no outputs stops passing the data filter, and the home is saved.
            mAdapter.removeOutput(position);
            updatePresentDevicesList();
            mDataProvider.saveHome();
        }

        /**
         * Mode, set temperature and differential changes all send the output's complete current
         * state, not only the field that changed.
         */
        @Override
        public void onChangeMode(ThermostatInfo output, int position)
        {
            sendThermostatCommand(output, position);
        }

        @Override
        public void onChangeSettTemp(ThermostatInfo output, int position)
        {
            sendThermostatCommand(output, position);
        }

        @Override
        public void onChangeDiffTemp(ThermostatInfo output, int position)
        {
            sendThermostatCommand(output, position);
        }

        /**
         * Builds one control command from the output's current mode, set temperature and
         * differential, and sends it to the output's device serial. With no service instance it
         * returns without sending, leaving the status as it was. After sending, the output is
         * shown as PENDING until a status packet handled by handleStatusCode overwrites it.
         */
        private void sendThermostatCommand(ThermostatInfo output, int pos)
        {
            String uid = "xxxyyy";
            ConnectionService srvConnection = ConnectionService.getInstance();
            if (srvConnection == null)
                return;
            srvConnection.send(output.getDeviceSerial(), CommandFactory.makeThermostatControl(uid, (byte)0x08, output.getOutputMode(), output.getSettTemp(), output.getDiffTemp()));
            output.setOutputStatus(ThermostatInfo.OutputStatus.PENDING);
            mAdapter.notifyItemChanged(pos);
        }
    }

    private void renameSwitchDialog(final ThermostatInfo thermostat, final int position)
    {
        // Starts with empty text; the old name is not prefilled.
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener()
        {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog)
            {
                String value = dialog.getText().trim();
                // A name that is blank after trimming is ignored and the old name stays.
                if (value.isEmpty())
                    return;
                thermostat.setOutputName(value);
                mDataProvider.saveHome();
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog)
            {

            }
        });
        if (getFragmentManager() != null)
            dialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Opens the picker for a thermostat device under the humidity appliance key; its answer
     * arrives in onActivityResult under ADD_SWITCH_REQUEST.
     */
    private void addOutput()
    {
        Intent intent = new Intent(this, AddSwitchesActivity.class);
        intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.Thermostat.toString());
        intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_HUMIDITY_KEY");
        startActivityForResult(intent, ADD_SWITCH_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_OK || resultIntent == null)
            return;
        final Bundle dataBundle = resultIntent.getExtras();
        if (dataBundle == null)
            return;

        if (requestCode == ADD_SWITCH_REQUEST)
        {
            String handle = dataBundle.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
            List<Integer> outputs = dataBundle.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");
            // Exactly one output number is accepted; a list with zero or two or more entries
            // leaves the current outputs untouched.
            if (outputs == null || outputs.size() != 1)
                return;
            // Clearing first makes the picked output replace any existing one, so the appliance
            // keeps a single output, which handleStatusCode relies on.
            mAdapter.clearOutputs();
            for (int outputNo : outputs)
            {
                // The default name is "T" plus the number, so output 3 becomes "T3"; the handle
                // from the picker is stored as the output's device reference.
                ThermostatInfo output = new ThermostatInfo(outputNo, "T" + outputNo, handle);
                mAdapter.addOutput(output);
                updatePresentDevicesList();
                mDataProvider.saveHome();
            }
        }
    }

    private void makeToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Receivers are registered here and unregistered in onPause, so broadcasts only arrive
        // while the screen is in the foreground. The pairing must be kept, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(); // register broadcasts
        filter.addAction("ir.radkit.tcp.connected");
        filter.addAction("ir.radkit.tcp.connect.failed");
        filter.addAction("ir.radkit.tcp.disconnected");
        filter.addAction("ir.radkit.mqtt.connected");
        filter.addAction("ir.radkit.mqtt.device.connected");
        filter.addAction("ir.radkit.mqtt.connect.failed");
        filter.addAction("ir.radkit.mqtt.disconnected");
        registerReceiver(mConnectionStatusReceiver, filter);
        filter = new IntentFilter(); // register broadcasts
        filter.addAction("ir.radkit.mqtt.data");
        filter.addAction("ir.radkit.tcp.data");
        registerReceiver(mDataReceiver, filter);

        // With no outputs there is nothing to query, so the service is neither started nor asked
        // for status.
        if (mOutputs.size() == 0)
            return;

        // If the service is not running it is only started and no status request is sent on this
        // resume. Otherwise one status request goes to each distinct serial in
        // mPresentDeviceSerials.
        ConnectionService srvConnection = ConnectionService.getInstance();
        if (srvConnection == null)
            startService(new Intent(this, ConnectionService.class));
        else
        {
            for (String deviceSerial : mPresentDeviceSerials)
                srvConnection.send(deviceSerial, CommandFactory.makeRequestStatus("xxxyyy", (byte)0x0));
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Both receivers were registered in onResume, so both must be released here.
        unregisterReceiver(mConnectionStatusReceiver);
        unregisterReceiver(mDataReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The add item appears only in admin view; returning true still shows the menu, which is
        // then empty.
        if (Settings.isAdminViewEnabled(this))
            inflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_add)
        {
            addOutput();
            return true;
        }
        // Items other than add are not consumed here; the up arrow is handled in
        // onSupportNavigateUp.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The up arrow behaves exactly like the back button.
        super.onBackPressed();
        return true;
    }

    /**
     * Turns data broadcasts into output state. A packet is dropped when its action is missing, its
     * device is unknown or not shown here, or it carries no data.
     */
    public class DataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action == null)
                return;
            String deviceHandle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            RadkitDevice device = getDevice(deviceHandle);
            if (device == null)
                return;
            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null)
                return;

            if (action.equals("ir.radkit.mqtt.data"))
            {
                // MQTT layout: bytes 0 and 1 are the token check, byte 2 is the message type, and
                // only types 1 and 3 are parsed, starting from offset 3. TCP packets have no
                // token, so their type is byte 0 and parsing starts at offset 1.
                if (data.length > 2 && checkMqttToken(device, data, 0))
                {
                    if ((data[2] == 1) || (data[2] == 3))
                        handleStatusCode(device, data, 3);
                }
            }
            else if (action.equals("ir.radkit.tcp.data"))
            {
                if (data.length > 0 && ((data[0] == 1) || (data[0] == 3)))
                    handleStatusCode(device, data, 1);
            }

            Log.i(TAG, "onReceive data:  action: " + intent.getAction());
        }

        /**
         * Looks up the device by handle in the home, then requires its serial to be in
         * mPresentDeviceSerials; if either step fails it returns null.
         */
        private RadkitDevice getDevice(String deviceHandle)
        {
            RadkitDevice device = mDataProvider.getHome().getDeviceBySerial(deviceHandle);
            if (device == null)
                return null;
            for (String deviceInCollection : mPresentDeviceSerials)
            {
                if (deviceInCollection.equals(device.getSerialNumber()))
                    return device;
            }
            return null;
        }

        /**
         * Collects, in list order, every output in mOutputs whose device serial equals the
         * device's serial.
         */
        private List<ThermostatInfo> getDeviceOutputs(RadkitDevice device)
        {
            List<ThermostatInfo> ret = new ArrayList<>();
            for (ThermostatInfo output : mOutputs)
            {
                if (output.getDeviceSerial().equals(device.getSerialNumber()))
                    ret.add(output);
            }
            return ret;
        }

        /**
         * Returns false when this screen shows no output of the device. Otherwise it compares the
         * first two packet bytes with bytes 4 and 5 of the token string; a bus device is checked
         * against its bus master's token instead of its own.
         */
        private boolean checkMqttToken(RadkitDevice device, byte[] data, int offset)
        {
            int count = getDeviceOutputs(device).size();
            if (count == 0)
                return false;
            boolean ret = false;
            byte[] token = device.getInternetToken().getBytes();
            if (device.getConnectionType().equals(RadkitDeviceConnectionType.BUS))
            {
                RadkitDevice masterDevice = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
                token = masterDevice.getInternetToken().getBytes();
            }
            if ((data[0] == token[4]) && (data[1] == token[5]))
                ret = true;
            return ret;
        }

        /**
         * Returns the first output with the given number, or null when none matches.
         */
        private ThermostatInfo findOutputByNumber(int outputNo, List<ThermostatInfo> outputs)
        {
            ThermostatInfo ret = null;
            for (ThermostatInfo output : outputs)
            {
                if (output.getOutputNo() == outputNo)
                {
                    ret = output;
                    break;
                }
            }
            return ret;
        }

        /**
         * offset points at the message type byte, and the status code follows it. Example with the
         * TCP offset 1: temperature is data[11], power data[12], mode data[13], set data[14] and
         * differential data[15], so the packet needs at least 16 bytes. With the MQTT offset 3 it
         * needs at least 18.
         */
        private void handleStatusCode(RadkitDevice device, byte[] data, int offset)
        {
            List<ThermostatInfo> outputs = getDeviceOutputs(device);
            // only a device with exactly one output is handled
            if (outputs.size() != 1)
                return;
            // Guards the read of the status code byte at offset + 1.
            if (data.length <= offset + 1)
                return;
            byte statusCode = data[offset + 1];
            // Codes 2 to 5 carry a state block; any other code shows a toast instead, and no
            // output changes.
            if (statusCode >= 2 && statusCode <= 5)
            {
                if (data.length <= offset + 14)
                    return;
                // Temperature is read unsigned, so byte -56 becomes 200, while set and
                // differential stay signed bytes.
                int temp = data[offset + 10] &0xff;
                byte rawPower = data[offset + 11];
                byte rawMode = data[offset + 12];
                byte sett = data[offset + 13];
                byte diff = data[offset + 14];
                ThermostatInfo.OutputStatus status = ThermostatInfo.OutputStatus.OFF;
                // Power byte 1 means ON; every other value means OFF.
                if (rawPower == 1)
                    status = ThermostatInfo.OutputStatus.ON;
                // Mode byte 1 gives Cooler, 2 gives Off and 3 gives On; any other value, including
                // 0, gives Heater.
                ThermostatInfo.OutputMode mode = ThermostatInfo.OutputMode.Heater;
                if (rawMode == 1)
                    mode = ThermostatInfo.OutputMode.Cooler;
                if (rawMode == 2)
                    mode = ThermostatInfo.OutputMode.Off;
                if (rawMode == 3)
                    mode = ThermostatInfo.OutputMode.On;
                ThermostatInfo output = outputs.get(0);
                if (output != null)
                {
                    output.setCurrentTemp(temp);
                    output.setOutputStatus(status);
                    output.setOutputMode(mode);
                    output.setSettTemp(sett);
                    output.setDiffTemp(diff);
                }
                // The whole list is redrawn rather than only the updated row.
                mAdapter.notifyDataSetChanged();
            }
            else
                makeToast("تنظیمات مد کاری دستگاه بررسی شود");
        }
    }

    /**
     * Receives the TCP and MQTT connection broadcasts registered in onResume but takes no action
     * on them.
     */
    public class ConnectionStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }
}
