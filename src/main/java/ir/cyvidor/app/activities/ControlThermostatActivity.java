/*
 * Shows and controls the outputs of one thermostat appliance, picked by the room and appliance
 * indices passed in the launching intent. The outputs list from the Thermostat is handed to
 * ThermostatControlViewAdapter, and the set of device serials that own those outputs is rebuilt
 * after every add or remove. While the screen is resumed, broadcast receivers take status replies
 * from the connection service over MQTT or TCP and write the decoded readings into the matching
 * ThermostatInfo objects. User edits come back through ThermostatManipulation, which sends a
 * control command and marks the row pending until a later status reply overwrites it. Adding,
 * renaming or removing an output saves the home through the DataProvider.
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
import ir.cyvidor.app.adapters.ThermostatControlViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.dialogs.SimpleTextDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.io.ConnectionService;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceConnectionType;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Settings;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Thermostat;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlThermostatActivity extends AppCompatActivity
{
	/**
	 * Both extras are read with getInt in onCreate, so a missing key yields index 0 rather than an
	 * error.
	 */
	public static final String ROOM_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
	public static final String APPLIANCE_INDEX_BUNDLE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";

	private static final String TAG = "ControlThermostatAct";
	/**
	 * Request code for AddSwitchesActivity; onActivityResult only acts on results carrying this
	 * code.
	 */
	private static final int ADD_SWITCH_REQUEST = 1;

	private ConnectionStatusReceiver mConnectionStatusReceiver;
	private DataReceiver mDataReceiver;
	private DataProvider mDataProvider; // singleton
	/**
	 * The same list object is given to the adapter, so values written into its elements by
	 * DataReceiver show up once the adapter is notified.
	 */
	private List<ThermostatInfo> mOutputs;
	private Context mContext;

	/**
	 * Derived from mOutputs by updatePresentDevicesList; it picks which devices get status
	 * requests and which incoming broadcasts are accepted.
	 */
	private Set<String> mPresentDeviceSerials;
	private TextView mTxtLog;
	private ThermostatControlViewAdapter mAdapter;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The ViewPump wrapper is what lets the Calligraphy interceptor set up in onCreate apply
		// its font to inflated views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up before setContentView so the layout inflated next already gets the default font.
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
		if(actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mContext = this;
		mDataProvider = DataProvider.getInstance(this);
		mTxtLog = findViewById(R.id.txt_log);
		Bundle extras = getIntent().getExtras();

		// finish() does not end onCreate by itself, so the return is needed to avoid using the
		// missing extras.
		if(extras == null) {
			finish();
			return;
		}

		mConnectionStatusReceiver = new ConnectionStatusReceiver();
		mDataReceiver = new DataReceiver();

		int roomIndex = extras.getInt(ROOM_INDEX_BUNDLE_KEY);
		int applianceIndex = extras.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

		mPresentDeviceSerials = new HashSet<>();
		Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
		if(actionBar != null) {
			actionBar.setTitle(appliance.getName());
		}

		// The title was already set from the appliance name; any appliance that is not a
		// Thermostat closes the screen here.
		if(!(appliance instanceof Thermostat)) {
			finish();
			return;
		}

		Thermostat thermostat = (Thermostat) appliance;
		// Runs before the list is handed to the adapter; the shown values are then filled in from
		// status replies handled by DataReceiver.
		thermostat.resetAllOutputValues();
		mOutputs = thermostat.getAllOutputs();
		// Must run before onResume, which sends one status request per serial in this set.
		updatePresentDevicesList();

		RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		// create an adapter
		mAdapter = new ThermostatControlViewAdapter(this, mOutputs, new ThermostatManipulation());
		recyclerView.setAdapter(mAdapter);
	}

	private void updatePresentDevicesList()
	{
		// Serials of the devices that own at least one of the shown outputs
		mPresentDeviceSerials.clear();
		for(ThermostatInfo thermostatInfo: mOutputs) {
			mPresentDeviceSerials.add(thermostatInfo.getDeviceSerial());
		}
	}

	/**
	 * A name that is empty after trimming is ignored, and only the row at pos is redrawn after the
	 * home is saved.
	 */
	private void renameSwitchDialog(final ThermostatInfo thermostatInfo, final int pos)
	{
		SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_output_name));
		dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
			@Override
			public void onDialogPositiveClick(SimpleTextDialog dialog) {
				String name = dialog.getText().trim();
				if(name.isEmpty()) return;
				thermostatInfo.setOutputName(name);
				mDataProvider.saveHome();
				mAdapter.notifyItemChanged(pos);
			}

			@Override
			public void onDialogNegativeClick(SimpleTextDialog dialog) {}
		});

		if(getFragmentManager() != null) {
			dialog.show(getSupportFragmentManager(), TAG);
		}
	}

	/**
	 * Asks AddSwitchesActivity for outputs of thermostat-type devices; the chosen device serial
	 * and output numbers come back in onActivityResult.
	 */
	private void addOutput()
	{
		Intent intent = new Intent(this, AddSwitchesActivity.class);
		intent.putExtra("DEVICE_TYPE_KEY", RadkitDeviceType.Thermostat.toString());
		intent.putExtra("APPLIANCE_TYPE_KEY", "CLASS_THERMOSTAT_KEY");
		startActivityForResult(intent, ADD_SWITCH_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, a missing intent or an intent without extras ends handling before
		// the request code is checked.
		if(resultCode != RESULT_OK) {
			return;
		}

		if(data == null) {
			return;
		}

		Bundle extras = data.getExtras();
		if(extras == null) {
			return;
		}

		switch(requestCode)
		{
			case ADD_SWITCH_REQUEST:
			{
				String deviceSerial = extras.getString("ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SWITCHES");
				List<Integer> checkedIndices = extras.getIntegerArrayList("ir.cyvidor.app.activities.LIST_OF_SWITCHES_NUMBERS");

				if(checkedIndices == null || checkedIndices.size() == 0) {
					return;
				}

				// Each checked index becomes a new output named "T" plus the index, so index 3
				// gives "T3". The serial set is rebuilt and the home saved after each one.
				for(Integer index: checkedIndices) {
					String name = "T" + index;
					ThermostatInfo thermostatInfo = new ThermostatInfo(index, name, deviceSerial);
					mAdapter.addOutput(thermostatInfo);
					updatePresentDevicesList();
					mDataProvider.saveHome();
				}
			}
		}
	}

	private void makeToast(String data)
	{
		Toast.makeText(this, data, Toast.LENGTH_LONG).show();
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
		// Receivers are registered here and unregistered in onPause, so each pair matches and
		// broadcasts are handled only while the screen is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ir.radkit.tcp.connected");
		filter.addAction("ir.radkit.tcp.connect.failed");
		filter.addAction("ir.radkit.tcp.disconnected");
		filter.addAction("ir.radkit.mqtt.connected");
		filter.addAction("ir.radkit.mqtt.device.connected");
		filter.addAction("ir.radkit.mqtt.connect.failed");
		filter.addAction("ir.radkit.mqtt.disconnected");
		registerReceiver(mConnectionStatusReceiver, filter);

		IntentFilter dataFilter = new IntentFilter();
		dataFilter.addAction("ir.radkit.mqtt.data");
		dataFilter.addAction("ir.radkit.tcp.data");
		registerReceiver(mDataReceiver, dataFilter);

		// With no outputs there is nothing to ask for, but the receivers stay registered until
		// onPause.
		if(mOutputs.size() == 0) {
			return;
		}

		ConnectionService cs = ConnectionService.getInstance();
		// If the service is not running it is started, and no status request is sent on this pass.
		if(cs == null) {
			startService(new Intent(this, ConnectionService.class));
		} else {
			// send requests
			for(String serial: mPresentDeviceSerials) {
				// The serials are held in a set, so a device that owns several outputs gets a
				// single request; three outputs on two devices give two requests.
				cs.send(serial, CommandFactory.makeRequestStatus("xxxyyy", (byte)0x00));
			}
		}
	} // onResume

	@Override
	public void onPause()
	{
		super.onPause();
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
		MenuInflater menuInflater = getMenuInflater();
		// The add item appears only in admin view, and returning true still shows a menu that may
		// be empty.
		if(Settings.isAdminViewEnabled(this)){
			menuInflater.inflate(R.menu.add_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		switch(id)
		{
			case R.id.item_add: {
				addOutput();
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up navigation behaves exactly like the back button.
		super.onBackPressed();
		return true;
	}

	public class ConnectionStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Accepts a data broadcast only when its handle names a known device that owns a shown output.
	 * It then checks the frame header for its transport and passes the status bytes on to
	 * handleStatusCode.
	 */
	public class DataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			byte[] data;
			final String action = intent.getAction();
			if(action == null) return;

			String handle = intent.getStringExtra("HANDLE_BUNDLE_KEY");
			RadkitDevice device = getDevice(handle);
			if(device == null) {
				return;
			}

			data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
			if(data == null) {
				return;
			}

			// An MQTT frame has two token bytes at 0 and 1, a command byte at 2, and status data
			// from 3. A TCP frame has the command byte at 0 and data from 1. Only command bytes
			// 0x01 and 0x03 are decoded.
			if(action.equals("ir.radkit.mqtt.data")) {
				if(data.length > 2 && checkMqttToken(device, data, 0) && (data[2] == 0x01 || data[2] == 0x03)) {
					handleStatusCode(device, data, 3);
				}
			} else if(action.equals("ir.radkit.tcp.data")) {
				if(data.length > 0 && (data[0] == 0x01 || data[0] == 0x03)) {
					handleStatusCode(device, data, 1);
				}
			}

			Log.i(TAG, "onReceive data: "
					+ " action: " + intent.getAction()
			);
		}

		/**
		 * Returns null, so the broadcast is dropped, when the serial is unknown to the home or
		 * belongs to no output on this screen.
		 */
		private RadkitDevice getDevice(String handle)
		{
			RadkitDevice d = mDataProvider.getHome().getDeviceBySerial(handle);
			if(d == null) {
				return null;
			}

			for(String serial: mPresentDeviceSerials) {
				if(serial.equals(d.getSerialNumber())) {
					return d;
				}
			}

			return null;
		}

		private List<ThermostatInfo> getDeviceOutputs(RadkitDevice device)
		{
			List<ThermostatInfo> deviceThermostatInfos = new ArrayList<>();
			for(ThermostatInfo thermostatInfo: mOutputs) {
				if(thermostatInfo.getDeviceSerial().equals(device.getSerialNumber())) {
					deviceThermostatInfos.add(thermostatInfo);
				}
			}

			return deviceThermostatInfos;
		}

		/**
		 * Returns false for a device with no outputs here. A BUS device is checked against its bus
		 * master's token, and the frame's first two bytes must equal bytes 4 and 5 of that token.
		 */
		private boolean checkMqttToken(RadkitDevice device, byte[] data, int offset)
		{
			if(getDeviceOutputs(device).size() == 0) {
				return false;
			}

			byte[] token = device.getInternetToken().getBytes();
			if(device.getConnectionType().equals(RadkitDeviceConnectionType.BUS)) {
				RadkitDevice busMaster = mDataProvider.getHome().getDeviceBySerial(device.getBusMasterDeviceSerial());
				token = busMaster.getInternetToken().getBytes();
			}

			return (data[offset] == token[4]) && (data[offset + 1] == token[5]);
		}

		private ThermostatInfo findOutputByNumber(int number, List<ThermostatInfo> deviceThermostatInfos)
		{
			for(ThermostatInfo thermostatInfo: deviceThermostatInfos) {
				if(thermostatInfo.getOutputNo() == number) {
					return thermostatInfo;
				}
			}

			return null;
		}

		/**
		 * Status data holds five outputs of five bytes each: current temperature in half degrees,
		 * on flag, mode, set temperature and differential. For example a first byte of 45 gives
		 * 22.5.
		 */
		private void handleStatusCode(RadkitDevice device, byte[] data, int firstDataPosition)
		{
			List<ThermostatInfo> deviceThermostatInfos = getDeviceOutputs(device);
			if(deviceThermostatInfos.size() == 0) {
				return;
			}

			int position;
			int outputsCount = 5;
			// At least two bytes are needed from firstDataPosition before the status byte at
			// firstDataPosition+1 can be read.
			if(firstDataPosition < 0 || data.length < firstDataPosition + 2) {
				return;
			}

			// an unexpected status byte means the device's working mode is misconfigured
			if(data[firstDataPosition+1] < 0x00 || data[firstDataPosition+1] > 0x01) {
				makeToast("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0645\u062f \u06a9\u0627\u0631\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u0631\u0631\u0633\u06cc \u0634\u0648\u062f");
				return;
			}

			// All 25 bytes must be present, so a TCP frame needs a length of at least 26 and an
			// MQTT frame at least 28. The loop then reads no further than index
			// firstDataPosition+24.
			if(data.length < firstDataPosition + outputsCount * 5) {
				return;
			}

			byte settTemp;
			byte diffTemp;
			float currentTemp;
			ThermostatInfo.OutputMode outputMode;
			ThermostatInfo.OutputStatus outputStatus;

			for(int i = 0; i < outputsCount; i++)
			{
				position = i * 5;
				currentTemp = data[firstDataPosition + position  ] / 2.0f;
				outputStatus = (data[firstDataPosition + position + 1] == 0x01) ? ThermostatInfo.OutputStatus.ON : ThermostatInfo.OutputStatus.OFF;
				// Mode byte 0x01 means Cooler, 0x02 Off and 0x03 On, and any other value is read
				// as Heater.
				outputMode = ThermostatInfo.OutputMode.Heater;
				if(data[firstDataPosition + position + 2] == 0x01) outputMode = ThermostatInfo.OutputMode.Cooler;
				if(data[firstDataPosition + position + 2] == 0x02) outputMode = ThermostatInfo.OutputMode.Off;
				if(data[firstDataPosition + position + 2] == 0x03) outputMode = ThermostatInfo.OutputMode.On;
				settTemp = data[firstDataPosition + position + 3];
				diffTemp = data[firstDataPosition + position + 4];

				// Outputs are numbered from 1 to 5 in frame order, and slots with no matching
				// output on this device are decoded and then skipped.
				int outputNo = i+1;
				ThermostatInfo thermostatInfo = findOutputByNumber(outputNo, deviceThermostatInfos);
				if(thermostatInfo != null) {
					thermostatInfo.setCurrentTemp(currentTemp);
					thermostatInfo.setOutputStatus(outputStatus);
					thermostatInfo.setOutputMode(outputMode);
					thermostatInfo.setSettTemp(settTemp);
					thermostatInfo.setDiffTemp(diffTemp);
				}
			}

			// The whole list is refreshed once after all five slots are written, not once per row.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Receives row actions from the adapter. Edit opens the rename dialog, remove drops the row,
	 * and any mode or temperature change sends the row's current values to its device.
	 */
	public class ThermostatManipulation implements ThermostatControlViewAdapter.ThermostatManipulationListener
	{
		@Override
		public void onEdit(final ThermostatInfo thermostatInfo, int pos)
		{
			renameSwitchDialog(thermostatInfo, pos);
		}

		@Override
		public void onRemove(final ThermostatInfo thermostatInfo, int pos)
		{
			// The serials are rebuilt after removal, so a device left with no outputs gets no more
			// status requests and its broadcasts are ignored.
			mAdapter.removeOutput(pos);
			updatePresentDevicesList();
			mDataProvider.saveHome();
		}

		@Override
		public void onClick(ThermostatInfo thermostatInfo, int pos) {
		}

		@Override
		public void onChangeMode(ThermostatInfo thermostatInfo, int pos)
		{
			sendThermostatCommand(thermostatInfo, pos);
		}

		@Override
		public void onChangeSettTemp(ThermostatInfo thermostatInfo, int pos)
		{
			sendThermostatCommand(thermostatInfo, pos);
		}

		@Override
		public void onChangeDiffTemp(ThermostatInfo thermostatInfo, int pos)
		{
			sendThermostatCommand(thermostatInfo, pos);
		}

		/**
		 * Sends the mode, set temperature and differential the ThermostatInfo holds at call time.
		 * If the service is not running, nothing is sent and the row is left unchanged.
		 */
		private void sendThermostatCommand(ThermostatInfo thermostatInfo, int pos)
		{
			ConnectionService cs = ConnectionService.getInstance();
			if(cs == null) {
				return;
			}
			cs.send(thermostatInfo.getDeviceSerial(),
					CommandFactory.makeThermostatControl("xxxyyy",
					(byte) thermostatInfo.getOutputNo(),
					thermostatInfo.getOutputMode(),
					thermostatInfo.getSettTemp(),
					thermostatInfo.getDiffTemp()));
			// PENDING stays until the next status reply for this output replaces it in
			// handleStatusCode.
			thermostatInfo.setOutputStatus(ThermostatInfo.OutputStatus.PENDING);
			mAdapter.notifyItemChanged(pos);
		}
	}
}
