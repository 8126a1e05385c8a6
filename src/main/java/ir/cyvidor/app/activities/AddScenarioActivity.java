/*
 * Builds a new scenario or edits an existing one, with a title, an icon name, a repeat count and
 * an ordered list of commands, and returns the result to its caller. Tapping the plus button or an
 * existing command opens SelectApplianceDialog; the chosen appliance class picks a selector
 * activity, which is launched for a result under its own request code. onActivityResult maps that
 * request code to the matching JSON extra and appliance class, and addCommand wraps it into a
 * ScenarioItem that is appended or replaces a row, depending on the edit flag and position saved
 * before the dialog opened. A position extra on the launching intent switches the screen to edit
 * mode and prefills it; the OK menu item validates and replies with RESULT_OK, while up navigation
 * replies with RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.ScenarioCommandViewAdapter;
import ir.cyvidor.app.dialogs.SelectApplianceDialog;
import ir.cyvidor.app.model.appliances.CustomRemote;
import ir.cyvidor.app.model.appliances.Dimmer;
import ir.cyvidor.app.model.appliances.DimmerInfo;
import ir.cyvidor.app.model.appliances.FanCoil;
import ir.cyvidor.app.model.appliances.FanCoilInfo;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.IrButton;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.PowerPlantInfo;
import ir.cyvidor.app.model.appliances.Rgb;
import ir.cyvidor.app.model.appliances.SwitchRemote;
import ir.cyvidor.app.model.appliances.Switches;
import ir.cyvidor.app.model.appliances.Television;
import ir.cyvidor.app.model.appliances.Thermostat;
import ir.cyvidor.app.model.appliances.ThermostatInfo;
import ir.cyvidor.app.model.scenario.ScenarioCommandSwitch;
import ir.cyvidor.app.model.scenario.ScenarioItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the scenario being edited through three views and the command adapter; the edit flag and
 * position fields carry state from a command tap, across the dialog and the selector activity, to
 * the result.
 */
public class AddScenarioActivity extends AppCompatActivity {

	private static final String TAG = "AddScenarioActivity";

	/**
	 * Gson needs a reified generic type to handle List<ScenarioItem>. The same type parses
	 * incoming commands in setupEditView and serializes outgoing ones in saveScenario, so both
	 * directions use one JSON shape.
	 */
	public static final Type SCENARIO_ITEM_LIST_TYPE = new TypeToken<List<ScenarioItem>>(){}.getType();

	/**
	 * onActivityResult tells the selector activities apart only by these numbers, so each one must
	 * stay distinct.
	 */
	private static final int ADD_SWITCH_SCENARIO_REQUEST 	= 1, // Request codes for Activities
			ADD_THERMOSTAT_SCENARIO_REQUEST 				= 2,
			ADD_DIMMER_SCENARIO_REQUEST 					= 3,
			ADD_RGB_SCENARIO_REQUEST 						= 4,
			ADD_TV_SCENARIO_REQUEST 						= 5,
			ADD_CUSTOM_REMOTE_SCENARIO_REQUEST 				= 6,
			ADD_SWITCH_REMOTE_SCENARIO_REQUEST 				= 7,
			ADD_FAN_COIL_SCENARIO_REQUEST 					= 8,
			ADD_POWER_PLANT_SCENARIO_REQUEST 				= 9,
			ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST 			= 10;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets the ViewPump interceptors set up in onCreate apply fonts
		// to views inflated from this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * The same keys serve both directions: the caller sends them to prefill an edit, and
	 * saveScenario sends them back in the reply.
	 */
	public static final String EXTRA_SCENARIO_TITLE          = "ir.cyvidor.app.activities.EXTRA_SCENARIO_TITLE";
	public static final String EXTRA_SCENARIO_IMAGE          = "ir.cyvidor.app.activities.EXTRA_SCENARIO_IMAGE";
	public static final String EXTRA_SCENARIO_COMMANDS       = "ir.cyvidor.app.activities.EXTRA_SCENARIO_COMMANDS";
	public static final String EXTRA_SCENARIO_NUM_EXEC       = "ir.cyvidor.app.activities.EXTRA_SCENARIO_NUM_EXEC";
	/**
	 * The mere presence of this key means edit mode; its value is echoed back unchanged so the
	 * caller knows which scenario to replace.
	 */
	public static final String EXTRA_SCENARIO_POSITION       = "ir.cyvidor.app.activities.EXTRA_SCENARIO_POSITION";

    private NumberPicker pickerNumExec;
    private EditText editTitle;
    private ImageView imageScenario;

    private ScenarioCommandViewAdapter mAdapter;
    /**
     * True after a tap on an existing command and false after a tap on the plus button; it is read
     * later in addCommand, once the selector activity's result arrives.
     */
    private boolean mIsCommandEdit;
    /**
     * Row to overwrite; only meaningful while mIsCommandEdit is true.
     */
    private int mPosCommandEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialised before setContentView so the layout is inflated with the default font.
		ViewPump.init(ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(
						new CalligraphyConfig.Builder()
								.setDefaultFontPath("fonts/IRANSansMobile.ttf")
								.setFontAttrId(R.attr.fontPath)
								.build()
				))
				.build());

		setContentView(R.layout.activity_add_scenario);

		Toolbar toolbar = findViewById(R.id.add_scenarios_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String title;
			// The title follows the same rule as setupEditView: a position extra means editing.
			if (getIntent().hasExtra(EXTRA_SCENARIO_POSITION)) {
				title = getResources().getString(R.string.activity_edit_scenario);
			} else {
				title = getResources().getString(R.string.activity_add_scenario);
			}
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		editTitle = findViewById(R.id.scenario_title);
		imageScenario = findViewById(R.id.scenario_image);

		FloatingActionButton actionButton = findViewById(R.id.plus_fab);
		// Clears the edit flag so a new command is appended even if an earlier command tap set it.
		actionButton.setOnClickListener(v -> {
			mIsCommandEdit = false;
			selectApplianceDialog();
		});

		// setupRecyclerView must run before setupEditView, because the prefill adds commands to
		// mAdapter and sets pickerNumExec, both created by the two earlier calls.
		setupNumberPickerView();
		setupRecyclerView();
		setupEditView();
	}



	private void setupNumberPickerView() {
		pickerNumExec = findViewById(R.id.number_execute);
		// Repeat count runs from 1 to 100.
		pickerNumExec.setMinValue(1);
		pickerNumExec.setMaxValue(100);
		// The maximum value stands for endless repetition
		pickerNumExec.setFormatter(num -> {
		    // The formatter only changes the label; getValue still returns 100, so 100 is the
		    // value saved for endless repetition.
		    if (num == 100) {
                return "بینهایت";
            } else
                return String.valueOf(num);
        });
	}

	private void setupRecyclerView() {
		final RecyclerView recyclerView = findViewById(R.id.recycler_view_scenario_commands);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Starts with an empty list; in edit mode setupEditView fills it. The listener turns a row
		// tap into an edit of that row.
		mAdapter = new ScenarioCommandViewAdapter(this, new ArrayList<>(), new ScenarioCommandEditorListener(), this);
		recyclerView.setAdapter(mAdapter);
	}

	private void setupEditView() {

		// In add mode the fields stay blank.
		if(!getIntent().hasExtra(EXTRA_SCENARIO_POSITION)) return;

		final Bundle extras = getIntent().getExtras();
		if (extras == null) return;

		editTitle.setText(extras.getString(EXTRA_SCENARIO_TITLE));

		String scenarioIcon = extras.getString(EXTRA_SCENARIO_IMAGE);
		// getIdentifier turns the stored drawable name into a resource id and returns 0 when no
		// drawable has that name.
		int drawableResourceId = getResources().getIdentifier(scenarioIcon, "drawable", getPackageName());
		imageScenario.setImageResource(drawableResourceId);
		// The name is kept as the tag because saveScenario needs the name, not the resource id, to
		// send back.
		imageScenario.setTag(scenarioIcon);

		String commandsJson = extras.getString(EXTRA_SCENARIO_COMMANDS);
		Gson gson = new Gson();
		// Gson returns null for null or empty input, hence the null check before adding.
		List<ScenarioItem> list = gson.fromJson(commandsJson, SCENARIO_ITEM_LIST_TYPE);
		if (list != null) {
            for (ScenarioItem item : list) {
                mAdapter.addCommand(item);
            }
        }

		// getInt yields 0 when the extra is absent.
		pickerNumExec.setValue(extras.getInt(EXTRA_SCENARIO_NUM_EXEC));
	}

	/**
	 * Runs for both adding and editing; the caller sets mIsCommandEdit first. The appliance class
	 * is matched by exact equality, so a class not listed here launches nothing.
	 */
	private void selectApplianceDialog(){
		final SelectApplianceDialog dialog = SelectApplianceDialog.newInstance();
		dialog.setDialogListener(new SelectApplianceDialog.SimpleDialogListener(){
			@Override
			public void onDialogPositiveClick(SelectApplianceDialog dialog) {
				int roomIndex = dialog.getRoomIndex();
				int applianceIndex = dialog.getApplianceIndex();
				Class classType = dialog.getApplianceType();
				if(classType == Switches.class){
					startSelectSwitch(roomIndex, applianceIndex);
				}else if(classType == Thermostat.class){
					startSelectThermostat(roomIndex, applianceIndex);
				}else if(classType == Dimmer.class){
					startSelectDimmer(roomIndex, applianceIndex);
				}else if(classType == Rgb.class){
					startSelectRgb(roomIndex, applianceIndex);
				}else if(classType == Television.class){
					startSelectTV(roomIndex, applianceIndex);
				}else if(classType == CustomRemote.class){
					startSelectCustomRemote(roomIndex, applianceIndex);
				}else if(classType == SwitchRemote.class){
					startSelectSwitchRemote(roomIndex, applianceIndex);
				}else if(classType == FanCoil.class){
					startSelectFanCoil(roomIndex, applianceIndex);
				}else if(classType == PowerPlant.class){
					startSelectPowerPlant(roomIndex, applianceIndex);
				}else if(classType == Humidity.class){
					startSelectHumidityControl(roomIndex, applianceIndex);
				}
			}

			@Override
			public void onDialogNegativeClick(SelectApplianceDialog dialog) {}
		});
		dialog.show(getSupportFragmentManager(), "SelectApplianceDialog");
	}

	/**
	 * Each launcher follows one pattern: the room and appliance indices go under the same two key
	 * strings, and the request code identifies which result handler applies.
	 */
	private void startSelectSwitch(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectSwitchActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_SWITCH_SCENARIO_REQUEST);
	}

	private void startSelectThermostat(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectThermostatActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_THERMOSTAT_SCENARIO_REQUEST);
	}

	private void startSelectDimmer(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectDimmerActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_DIMMER_SCENARIO_REQUEST);
	}

	private void startSelectRgb(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectRgbActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_RGB_SCENARIO_REQUEST);
	}

	private void startSelectTV(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectTvActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_TV_SCENARIO_REQUEST);
	}

	private void startSelectCustomRemote(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectCustomRemoteActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_CUSTOM_REMOTE_SCENARIO_REQUEST);
	}

	private void startSelectSwitchRemote(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectSwitchRemoteActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_SWITCH_REMOTE_SCENARIO_REQUEST);
	}

	private void startSelectFanCoil(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectFanCoilActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_FAN_COIL_SCENARIO_REQUEST);
	}

	private void startSelectPowerPlant(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectPowerPlantActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_POWER_PLANT_SCENARIO_REQUEST);
	}

	private void startSelectHumidityControl(int roomIndex, int applianceIndex) {
		Intent intent = new Intent(this, SelectHumidityControlActivity.class);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
		intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
		startActivityForResult(intent, ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST);
	}

	/**
	 * Returns false, leaving the activity open after a toast, when the title is blank or there are
	 * no commands; otherwise it sets the reply and returns true.
	 */
	private boolean saveScenario() {

		String title = editTitle.getText().toString();
		String scenarioIcon = (String) imageScenario.getTag();
		Gson gson = new Gson();
		// Serialized before validation; an empty adapter list serializes to "[]", which is what
		// the command check below compares against.
		String commandsJson = gson.toJson(mAdapter.getData(), SCENARIO_ITEM_LIST_TYPE);

		// Falls back to a fixed icon name when the image view has no tag, for example in add mode
		// when the tag was never set in setupEditView.
		if (scenarioIcon == null) {
			scenarioIcon = "app_scenario";
		}

		// trim() means a title made only of spaces also counts as empty.
		if (title.trim().isEmpty()) {
			Toast.makeText(this, "لطفا نام سناریو را وارد کنید", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (commandsJson.trim().equals("[]")) {
			Toast.makeText(this, "لطفا دستورات سناریو را انتخاب کنید", Toast.LENGTH_SHORT).show();
			return false;
		}

		// 100 here means the endless setting shown by the picker's formatter.
		int numExecute = pickerNumExec.getValue();

		Intent replyIntent = new Intent();
		replyIntent.putExtra(EXTRA_SCENARIO_TITLE, title);
		replyIntent.putExtra(EXTRA_SCENARIO_IMAGE, scenarioIcon);
		replyIntent.putExtra(EXTRA_SCENARIO_COMMANDS, commandsJson);
		replyIntent.putExtra(EXTRA_SCENARIO_NUM_EXEC, numExecute);

		// -1 is the sentinel for add mode, so a position is only returned when the caller supplied
		// one.
		int pos = getIntent().getIntExtra(EXTRA_SCENARIO_POSITION, -1);
		if (pos != -1) {
			replyIntent.putExtra(EXTRA_SCENARIO_POSITION, pos);
		}

		setResult(RESULT_OK, replyIntent);
		return true;
	}

	/**
	 * commandStr is stored in the item unchanged as its payload; it is parsed only to build a
	 * display title and to choose the class key string.
	 */
	private void addCommand(String commandStr, Class classType) {

		Gson gson = new Gson();

        // Every command type gets the same 500 delay.
        int switchDelay = 500;
		ScenarioItem item = null;

		if(classType == Switches.class){
			ScenarioCommandSwitch switchCommand = gson.fromJson(commandStr, ScenarioCommandSwitch.class);
            // The title joins the switch name and status with an arrow, so a switch named Lamp
            // with status 1 becomes "Lamp --> 1".
            String title = switchCommand.getSwitchInfo().getSwitchName() + " --> " + switchCommand.getSwitchStatus();
            item = new ScenarioItem(title, "CLASS_SWITCHES_KEY", commandStr, switchDelay);
		}else if(classType == Thermostat.class){
            ThermostatInfo thermostatInfo = gson.fromJson(commandStr, ThermostatInfo.class);
            item = new ScenarioItem(thermostatInfo.getOutputName(), "CLASS_THERMOSTAT_KEY", commandStr, switchDelay);
		}else if(classType == Dimmer.class){
            DimmerInfo dimmerInfo = gson.fromJson(commandStr, DimmerInfo.class);
            item = new ScenarioItem(dimmerInfo.getOutputName(), "CLASS_DIMMER_KEY", commandStr, switchDelay);
		}else if(classType == Rgb.class){
		    SelectRgbActivity.RgbOutputBean rgbInfo = gson.fromJson(commandStr, SelectRgbActivity.RgbOutputBean.class);
            item = new ScenarioItem(rgbInfo.getSelectedOutputName(), "CLASS_RGB_KEY", commandStr, switchDelay);
		}else if(classType == Television.class){
			// The TV payload is not parsed; its title is the fixed text "IR".
			item = new ScenarioItem("IR", "CLASS_TELEVISION_KEY", commandStr, switchDelay);
		}else if(classType == CustomRemote.class){
			IrButton remote = gson.fromJson(commandStr, IrButton.class);
            item = new ScenarioItem(remote.getButtonName(), "CLASS_CUSTOM_REMOTE_KEY", commandStr, switchDelay);
		}else if(classType == SwitchRemote.class){
			IrButton remote = gson.fromJson(commandStr, IrButton.class);
            item = new ScenarioItem(remote.getButtonName(), "CLASS_SWITCH_REMOTE_KEY", commandStr, switchDelay);
		}else if(classType == FanCoil.class){
			FanCoilInfo fanCoilInfo = gson.fromJson(commandStr, FanCoilInfo.class);
            item = new ScenarioItem(fanCoilInfo.getOutputName(), "CLASS_FAN_COIL_KEY", commandStr, switchDelay);
		}else if(classType == PowerPlant.class){
			PowerPlantInfo powerPlantInfo = gson.fromJson(commandStr, PowerPlantInfo.class);
            item = new ScenarioItem(powerPlantInfo.getOutputName(), "CLASS_POWER_PLANT_KEY", commandStr, switchDelay);
		}else if(classType == Humidity.class){
            // The humidity payload is read with ThermostatInfo to get its output name.
            ThermostatInfo thermostatInfo = gson.fromJson(commandStr, ThermostatInfo.class);
            item = new ScenarioItem(thermostatInfo.getOutputName(), "CLASS_HUMIDITY_KEY", commandStr, switchDelay);
		}

        // An unmatched class leaves item null, and the adapter is left as it was.
        if (item == null) return;

		// In edit mode the row at the stored position is replaced instead of a new row being
		// appended.
		if (mIsCommandEdit) mAdapter.updateCommand(item, mPosCommandEdit);
		else mAdapter.addCommand(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled results and results without data are ignored, so the adapter is left as it
		// was.
		if(resultCode != RESULT_OK || intent == null) return;
		final Bundle extras = intent.getExtras();
		if(extras == null) return;

		// Each request code reads its own extra key; the switch, TV and two remote selectors use
		// an EXTRA_SCENARIO_COMMAND key, and the others use EXTRA_OUTPUT_INFO.
		if(requestCode == ADD_SWITCH_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND"), Switches.class);
		}else if(requestCode == ADD_THERMOSTAT_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectThermostatActivity.EXTRA_OUTPUT_INFO"), Thermostat.class);
		}else if(requestCode == ADD_DIMMER_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectDimmerActivity.EXTRA_OUTPUT_INFO"), Dimmer.class);
		}else if(requestCode == ADD_RGB_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectRgbActivity.EXTRA_OUTPUT_INFO"), Rgb.class);
		}else if(requestCode == ADD_TV_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectTvActivity.EXTRA_SCENARIO_COMMAND"), Television.class);
		}else if(requestCode == ADD_CUSTOM_REMOTE_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND"), CustomRemote.class);
		}else if(requestCode == ADD_SWITCH_REMOTE_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND"), SwitchRemote.class);
		}else if(requestCode == ADD_FAN_COIL_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectFanCoilActivity.EXTRA_OUTPUT_INFO"), FanCoil.class);
		}else if(requestCode == ADD_POWER_PLANT_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO"), PowerPlant.class);
		}else if(requestCode == ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST){
			addCommand(extras.getString("ir.cyvidor.app.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO"), Humidity.class);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the OK item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.ok_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.item_ok:
				// The activity closes only when saveScenario validated and set RESULT_OK;
				// otherwise the user stays to correct the input.
				if(saveScenario()) finish();
				return true;

			default:
				// Returning false lets other handlers process the item.
				return false;
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The result is set before leaving so the caller sees a cancel, not a stale or missing
		// result.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		return true;
	}

	/**
	 * As an inner class it writes the activity's edit fields directly, so the next selector result
	 * updates the tapped row.
	 */
	class ScenarioCommandEditorListener implements ScenarioCommandViewAdapter.ScenarioCommandManipulationListener{
		@Override
		public void onClick(ScenarioItem scenario, int pos) {
			mIsCommandEdit = true;
			mPosCommandEdit = pos;
			selectApplianceDialog();
		}
	}
}
