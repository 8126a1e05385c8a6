/*
 * Lets the user compose one timed program for a single appliance output and hands the encoded
 * command back to the calling activity. A dialog picks the appliance type, a selection activity
 * for that type is launched for a result, and onActivityResult parses the returned JSON into the
 * matching command field and records its type in mApplianceCommandType. When the OK menu item is
 * pressed, saveProgram checks the title and that type. The build method for that type then
 * combines the selection with the hour and minute pickers, the two multi-state day toggles and,
 * for dimmer and RGB only, the fade seek bar, and encodes it through CommandFactory. The bytes and
 * the device serial go back in the result intent and the activity finishes, while navigating up
 * returns RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.dialogs.SelectApplianceDialog;
import ir.cyvidor.app.io.CommandFactory;
import ir.cyvidor.app.model.appliances.CustomRemote;
import ir.cyvidor.app.model.appliances.Dimmer;
import ir.cyvidor.app.model.appliances.DimmerInfo;
import ir.cyvidor.app.model.appliances.FanCoil;
import ir.cyvidor.app.model.appliances.FanCoilInfo;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.Inputs;
import ir.cyvidor.app.model.appliances.IrButton;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.PowerPlantInfo;
import ir.cyvidor.app.model.appliances.Rgb;
import ir.cyvidor.app.model.appliances.SwitchRemote;
import ir.cyvidor.app.model.appliances.Switches;
import ir.cyvidor.app.model.appliances.Television;
import ir.cyvidor.app.model.appliances.Thermostat;
import ir.cyvidor.app.model.appliances.ThermostatInfo;
import ir.cyvidor.app.model.program.Program;
import ir.cyvidor.app.model.scenario.ScenarioCommandSwitch;

import java.util.Locale;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

/**
 * The user's choices live in fields from the time a selection returns until OK is pressed, and
 * only then are the widgets read and the bytes encoded.
 */
public class AddProgramActivity extends AppCompatActivity {

    /**
     * Result extra keys for the encoded program bytes and the serial of the device they belong to;
     * saveProgram sets both together, and only when it succeeds.
     */
    public static final String PROGRAM_BYTES_TO_SEND = "ir.cyvidor.app.activities.PROGRAM_BYTES_TO_SEND";
    public static final String DEVICE_HANDLE_TO_SEND = "ir.cyvidor.app.activities.DEVICE_HANDLE_TO_SEND";

    /**
     * Each request code pairs a launched selection activity with its branch in onActivityResult.
     * The inputs code reuses SelectSwitchActivity but keeps its own value, so that result is
     * tagged as Inputs and its switch number is later shifted by 12.
     */
    private static final int ADD_SWITCH_PROGRAM_REQUEST = 1;
    private static final int ADD_THERMOSTAT_PROGRAM_REQUEST = 2;
    private static final int ADD_DIMMER_PROGRAM_REQUEST = 3;
    private static final int ADD_RGB_PROGRAM_REQUEST = 4;
    private static final int ADD_TV_SCENARIO_REQUEST = 5;
    private static final int ADD_CUSTOM_REMOTE_SCENARIO_REQUEST = 6;
    private static final int ADD_SWITCH_REMOTE_SCENARIO_REQUEST = 7;
    private static final int ADD_FAN_COIL_SCENARIO_REQUEST = 8;
    private static final int ADD_POWER_PLANT_SCENARIO_REQUEST = 9;
    private static final int ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST = 10;
    private static final int ADD_INPUTS_PROGRAM_REQUEST = 11;

    private EditText editTitle;
    private View seekBarFadeView;
    private SeekBar seekBarFade;
    private MultiStateToggleButton mstb;
    private MultiStateToggleButton mstbF;
    private NumberPicker numberPickerHour;
    private NumberPicker numberPickerMinute;

    private Program mProgram;

    /**
     * Decides which command field saveProgram encodes. It is null until a selection returns, which
     * blocks saving and keeps the plus button visible in onResume. Custom remote and switch remote
     * results are also stored as Television, so they share buildIrCommand.
     */
    private Class<?> mApplianceCommandType;
    /**
     * Only the field matching mApplianceCommandType is read. A field left over from an earlier
     * selection of another type stays set but is ignored. Switch and Inputs selections share this
     * one field, while thermostat and humidity use separate fields of the same ThermostatInfo
     * type.
     */
    private ScenarioCommandSwitch mSwitchProgramCommand;
    private ThermostatInfo mThermostatProgramCommand;
    private FanCoilInfo mFanCoilProgramCommand;
    private PowerPlantInfo mPowerPlantProgramCommand;
    private ThermostatInfo mHumidityControlProgramCommand;
    private DimmerInfo mDimmerProgramCommand;
    private SelectRgbActivity.RgbOutputBean mRgbProgramCommand;
    private IrButton mIrProgramCommand;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump, so the Calligraphy
        // interceptor configured in onCreate can apply its default font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewPump configuration is set before setContentView so that the layout inflated next
        // already gets the default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_add_program);

        Toolbar toolbar = findViewById(R.id.add_program_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // With no action bar present the title and up arrow are skipped, and onSupportNavigateUp
        // is then not reachable from a toolbar arrow.
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_add_program));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        editTitle = findViewById(R.id.program_title);
        seekBarFadeView = findViewById(R.id.layout_fade_seekbar);
        seekBarFade = findViewById(R.id.seek_bar_fade);

        // The plus button and the toggle image inside the command row both open the same appliance
        // dialog, so a chosen command can be replaced by picking again.
        FloatingActionButton fab = findViewById(R.id.plus_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApplianceDialog();
            }
        });

        RelativeLayout layout_command = findViewById(R.id.layout_command);
        ImageView imageToggle = layout_command.findViewById(R.id.image_switch_toggle);
        imageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApplianceDialog();
            }
        });

        // These three setup steps look views up, so they must run after setContentView; their
        // order among themselves does not matter.
        setupSeekBarFade();
        setupNumberPickers();
        setupMstbs();
    }

    private void setupSeekBarFade() {
        // Progress runs from 0 to 60. The dimmer and RGB builders add 110 to it, so the fade value
        // they send ranges from 110 to 170.
        seekBarFade.setMax(60);
        seekBarFade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is looked up on every change and shows the current progress inside a
                // fixed text; dragging to 15, for example, writes 15 into it.
                TextView title = findViewById(R.id.text_view_fade_value);
                title.setText("اجرای تدریجی: " + progress + " دقیقه");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupNumberPickers() {
        numberPickerHour = findViewById(R.id.number_hour);
        numberPickerMinute = findViewById(R.id.number_minute);

        // Pads values to two digits, so the pickers show 07 rather than 7; the values the builders
        // read stay plain ints.
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(new Locale("en-US"), "%02d", i);
            }
        };

        // Hours 0 to 23 and minutes 0 to 59 fit in a signed byte, so the byte casts in the
        // builders never wrap these values.
        numberPickerHour.setMinValue(0);
        numberPickerHour.setMaxValue(23);
        numberPickerHour.setFormatter(formatter);

        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setFormatter(formatter);

    }

    private void setupMstbs() {
        mstb = findViewById(R.id.mstb_week);
        mstbF = findViewById(R.id.mstb_day_friday);

        // Multiple choice lets several days be on at once. The builders pass the weekday toggle's
        // states from index 5 down to 0 and then index 0 of the separate Friday toggle, so these
        // toggles need at least six states and one state respectively.
        mstb.enableMultipleChoice(true);
        mstbF.enableMultipleChoice(true);
    }

    /**
     * Opens the appliance picker. The dialog reports a room index, an appliance index and an
     * appliance class, and the class picks which selection activity to launch and with which
     * request code.
     */
    private void selectApplianceDialog() {
        SelectApplianceDialog dialog = SelectApplianceDialog.newInstance();
        dialog.setDialogListener(new SelectApplianceDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SelectApplianceDialog dialog) {

                // A class that matches none of the branches launches nothing. Cancelling the
                // dialog also does nothing, so any earlier selection is kept.
                int roomIndex = dialog.getRoomIndex();
                int applianceIndex = dialog.getApplianceIndex();
                Class<?> applianceType = dialog.getApplianceType();

                if (applianceType == Switches.class) {
                    startSelectSwitch(roomIndex, applianceIndex);
                } else if (applianceType == Thermostat.class) {
                    startSelectThermostat(roomIndex, applianceIndex);
                } else if (applianceType == Dimmer.class) {
                    startSelectDimmer(roomIndex, applianceIndex);
                } else if (applianceType == Rgb.class) {
                    startSelectRgb(roomIndex, applianceIndex);
                } else if (applianceType == Television.class) {
                    startSelectTV(roomIndex, applianceIndex);
                } else if (applianceType == CustomRemote.class) {
                    startSelectCustomRemote(roomIndex, applianceIndex);
                } else if (applianceType == SwitchRemote.class) {
                    startSelectSwitchRemote(roomIndex, applianceIndex);
                } else if (applianceType == FanCoil.class) {
                    startSelectFanCoil(roomIndex, applianceIndex);
                } else if (applianceType == PowerPlant.class) {
                    startSelectPowerPlant(roomIndex, applianceIndex);
                } else if (applianceType == Humidity.class) {
                    startSelectHumidityControl(roomIndex, applianceIndex);
                } else if (applianceType == Inputs.class) {
                    startSelectInputsControl(roomIndex, applianceIndex);
                }
            }

            @Override
            public void onDialogNegativeClick(SelectApplianceDialog dialog) {

            }
        });
        dialog.show(getSupportFragmentManager(), "SelectApplianceDialog");

    }

    /**
     * Every launcher passes the room and appliance indices under the same two SelectSwitchActivity
     * extra keys, whatever activity it starts. Only the request code decides how onActivityResult
     * reads the reply.
     */
    private void startSelectSwitch(int roomIndex, int applianceIndex) {
        Intent intent = new Intent(this, SelectSwitchActivity.class);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_SWITCH_PROGRAM_REQUEST);
    }

    /**
     * Opens the same switch selection screen as startSelectSwitch and differs only in its request
     * code. The returned switch is therefore encoded with its number shifted by 12.
     */
    private void startSelectInputsControl(int roomIndex, int applianceIndex) {
        Intent intent = new Intent(this, SelectSwitchActivity.class);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_INPUTS_PROGRAM_REQUEST);
    }

    private void startSelectThermostat(int roomIndex, int applianceIndex) {
        Intent intent = new Intent(this, SelectThermostatActivity.class);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_THERMOSTAT_PROGRAM_REQUEST);
    }

    private void startSelectDimmer(int roomIndex, int applianceIndex) {
        Intent intent = new Intent(this, SelectDimmerActivity.class);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_DIMMER_PROGRAM_REQUEST);
    }

    private void startSelectRgb(int roomIndex, int applianceIndex) {
        Intent intent = new Intent(this, SelectRgbActivity.class);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX", roomIndex);
        intent.putExtra("ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX", applianceIndex);
        startActivityForResult(intent, ADD_RGB_PROGRAM_REQUEST);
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
     * Returns true only when a result intent was set. A missing title or missing selection shows a
     * toast and returns false, so the activity stays open for correction.
     */
    private boolean saveProgram() {
        
        Pair<byte[], String> result = null;

        // Trimming makes a title made only of spaces count as empty.
        String title = editTitle.getText().toString().trim();
        if (title.isEmpty()) {
            String errorMessage = getResources().getString(R.string.no_program_name);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Picks the builder from the stored type. The Television branch also serves custom and
        // switch remotes, because setCommandIr always stores Television.
        if (mApplianceCommandType == null) {
            String errorMessage = getResources().getString(R.string.no_program_command);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        } else if (mApplianceCommandType == Switches.class) {
            result = buildSwitchCommand(title);
        } else if (mApplianceCommandType == Thermostat.class) {
            result = buildThermostatCommand(title);
        } else if (mApplianceCommandType == Dimmer.class) {
            result = buildDimmerCommand(title);
        } else if (mApplianceCommandType == Rgb.class) {
            result = buildRgbCommand(title);
        } else if (mApplianceCommandType == Television.class) {
            result = buildIrCommand(title);
        } else if (mApplianceCommandType == FanCoil.class) {
            result = buildFanCoilCommand(title);
        } else if (mApplianceCommandType == PowerPlant.class) {
            result = buildPowerPlantCommand(title);
        } else if (mApplianceCommandType == Humidity.class) {
            result = buildHumidityControlCommand(title);
        } else if (mApplianceCommandType == Inputs.class) {
            result = buildInputsCommand(title);
        }

        // The result stays null only if the type matches none of the branches; then no result is
        // set and the caller does not finish.
        if (result != null) {
            Intent i = new Intent();
            i.putExtra(PROGRAM_BYTES_TO_SEND, result.first);
            i.putExtra(DEVICE_HANDLE_TO_SEND, result.second);
            setResult(RESULT_OK, i);

            return true;
        } else {
            return false;
        }
    }


    /**
     * Encodes the chosen switch number and on/off state together with the schedule. The device
     * serial is returned as the Pair's second element, and saveProgram puts it under
     * DEVICE_HANDLE_TO_SEND.
     */
    private Pair<byte[], String> buildSwitchCommand(String title) {
        String deviceHandle = mSwitchProgramCommand.getSwitchInfo().getDeviceSerial();

        // Every builder passes the same schedule tail: hour, minute, the weekday toggle states
        // from index 5 down to 0, the Friday state, then the title.
        byte[] result = CommandFactory.makeProgramSwitchControl("xxxyyy", (byte) mSwitchProgramCommand.getSwitchInfo().getSwitchNo(), mSwitchProgramCommand.getSwitchStatus(),
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);
        return new Pair<>(result, deviceHandle);
    }

    /**
     * Uses the same encoding as buildSwitchCommand except that the switch number is shifted by 12;
     * input 3, for example, is sent as 15.
     */
    private Pair<byte[], String> buildInputsCommand(String title) {
        String deviceHandle = mSwitchProgramCommand.getSwitchInfo().getDeviceSerial();

        byte[] result = CommandFactory.makeProgramSwitchControl("xxxyyy",
                (byte) (mSwitchProgramCommand.getSwitchInfo().getSwitchNo() + 12), mSwitchProgramCommand.getSwitchStatus(),
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);
        return new Pair<>(result, deviceHandle);
    }

    private Pair<byte[], String> buildThermostatCommand(String title) {
        String deviceHandle = mThermostatProgramCommand.getDeviceSerial();
        int outputNo = mThermostatProgramCommand.getOutputNo();
        // The mode is sent as its enum ordinal, so reordering the enum's constants changes the
        // bytes sent.
        int outputMode = mThermostatProgramCommand.getOutputMode().ordinal();

        // Set and difference temperatures are cast straight to byte here, unlike the fan coil,
        // which doubles its set value first.
        int settTemp = mThermostatProgramCommand.getSettTemp();
        int diffTemp = mThermostatProgramCommand.getDiffTemp();

        byte[] result = CommandFactory.makeProgramThermostatControl("xxxyyy", (byte) outputNo, (byte) outputMode, (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    private Pair<byte[], String> buildFanCoilCommand(String title) {
        String deviceHandle = mFanCoilProgramCommand.getDeviceSerial();
        int outputNo = mFanCoilProgramCommand.getOutputNo();
        // Unlike the thermostat mode, the fan coil mode is already an int and is sent unchanged.
        int outputMode = mFanCoilProgramCommand.getMode();

        // Doubling turns half degrees into whole steps, and the int cast truncates. For example,
        // 22.5 becomes 45, and 22.3 becomes 44 because 44.6 is truncated. Values above 63.5 exceed
        // 127 and wrap negative in the byte cast.
        int settTemp = (int) (mFanCoilProgramCommand.getSettTemp() * 2f);
        int diffTemp = 0;

        // The output number is shifted by 5, so output 1 is sent as 6; the difference slot is
        // always filled with 0.
        byte[] result = CommandFactory.makeProgramFanCoilControl("xxxyyy", (byte) (outputNo + 5), (byte) outputMode, (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    /**
     * Reuses the fan coil encoder with a fixed output byte of 0x09 and a set temperature of 0.
     * Only the mode value and the difference come from the selection.
     */
    private Pair<byte[], String> buildPowerPlantCommand(String title) {
        String deviceHandle = mPowerPlantProgramCommand.getDeviceSerial();
        int outputMode = mPowerPlantProgramCommand.getMode().getValue();

        int settTemp = 0;
        // The int cast drops any fractional part of the difference before it is narrowed to a
        // byte.
        int diffTemp = (int) mPowerPlantProgramCommand.getDiffTemp();

        byte[] result = CommandFactory.makeProgramFanCoilControl("xxxyyy", (byte) 0x09, (byte) outputMode, (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    /**
     * Reuses the thermostat encoder with a fixed output byte of 8. The ordinal mode and the set
     * and difference values are read from a ThermostatInfo, just as for a thermostat.
     */
    private Pair<byte[], String> buildHumidityControlCommand(String title) {
        String deviceHandle = mHumidityControlProgramCommand.getDeviceSerial();
        int outputMode = mHumidityControlProgramCommand.getOutputMode().ordinal();

        int settTemp = mHumidityControlProgramCommand.getSettTemp();
        int diffTemp = mHumidityControlProgramCommand.getDiffTemp();

        byte[] result = CommandFactory.makeProgramThermostatControl("xxxyyy", (byte) 8, (byte) outputMode, (byte) settTemp,
                (byte) diffTemp,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    /**
     * Sends the selected output and its intensity plus two extra intensity slots, one of which
     * carries the fade seek bar value.
     */
    private Pair<byte[], String> buildDimmerCommand(String title) {
        String deviceHandle = mDimmerProgramCommand.getDeviceSerial();
        int outputNo = mDimmerProgramCommand.getOutputNo();
        int outputIntensity = mDimmerProgramCommand.getOutputValue();

        // 101 marks the channel that carries the fade time.
        int intensityFade = 100;
        int intensityScenario = 100;

        // Outputs below 4 put the fade in the scenario slot and leave 100 in the fade slot, and
        // outputs 4 and up swap the two. With fade progress 15, output 2 sends fade 100 and
        // scenario 125, while output 5 sends fade 125 and scenario 100.
        if (outputNo < 4) {
            intensityScenario = 101;
        } else {
            intensityFade = 101;
        }

        // The marker 101 itself is never sent, because the ternaries replace it with progress plus
        // 110; a fade of 0 minutes still sends 110.
        byte[] result = CommandFactory.makeProgramDimmerControl("xxxyyy", (byte) outputNo, outputIntensity,
                intensityFade == 101 ? seekBarFade.getProgress() + 110 : intensityFade,
                intensityScenario == 101 ? seekBarFade.getProgress() + 110 : intensityScenario,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    /**
     * Sends all six channel values together with the selected output number; only the two
     * intensity slots depend on which output was chosen.
     */
    private Pair<byte[], String> buildRgbCommand(String title) {
        String deviceHandle = mRgbProgramCommand.getDeviceSerial();

        int o1r = mRgbProgramCommand.getO1_r1();
        int o2g = mRgbProgramCommand.getO2_g1();
        int o3b = mRgbProgramCommand.getO3_b1();

        int o4r = mRgbProgramCommand.getO4_r2();
        int o5g = mRgbProgramCommand.getO5_g2();
        int o6b = mRgbProgramCommand.getO6_b2();

        // An unselected output carries the fade time instead of a brightness.
        int intensityScenario1 = 101;
        int intensityScenario2 = 101;

        // Output 1 puts brightness1 in the first slot and the fade in the second, and output 2
        // does the reverse. Any other output number leaves both slots as fade. With brightness 80
        // on output 1 and fade progress 20, the slots are 80 and 130.
        if (mRgbProgramCommand.getSelectedOutput() == 1) {
            intensityScenario1 = mRgbProgramCommand.getBrightness1();
        }
        if (mRgbProgramCommand.getSelectedOutput() == 2) {
            intensityScenario2 = mRgbProgramCommand.getBrightness2();
        }


        // Only the selected output number is cast to byte here; the six channel values and both
        // slots are passed as ints.
        byte[] result = CommandFactory.makeProgramRgbControl("xxxyyy", (byte) mRgbProgramCommand.getSelectedOutput(),
                o1r, o2g, o3b, o4r, o5g, o6b,
                intensityScenario1 == 101 ? seekBarFade.getProgress() + 110 : intensityScenario1,
                intensityScenario2 == 101 ? seekBarFade.getProgress() + 110 : intensityScenario2,
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }

    /**
     * TV, custom remote and switch remote selections all reach this builder, which sends only the
     * button value with the schedule.
     */
    private Pair<byte[], String> buildIrCommand(String title) {
        String deviceHandle = mIrProgramCommand.getDeviceSerial();

        byte[] result = CommandFactory.makeProgramRemoteControl("xxxyyy", mIrProgramCommand.getButtonValue(),
                (byte) numberPickerHour.getValue(), (byte) numberPickerMinute.getValue(),
                mstb.getStates()[5], mstb.getStates()[4], mstb.getStates()[3],
                mstb.getStates()[2], mstb.getStates()[1], mstb.getStates()[0],
                mstbF.getStates()[0],
                title);

        return new Pair<>(result, deviceHandle);
    }


    /**
     * Clears the title text, resets the background to gray and removes the icon before a new
     * selection fills them, so nothing from a previous appliance type stays visible. Afterwards
     * only switch and inputs results set a new background, and only remote results touch the icon.
     */
    private void refreshSelectedApplianceView() {
        ImageView backView = findViewById(R.id.image_switch_background);
        ImageView imageView = findViewById(R.id.image_switch_image);
        TextView textView = findViewById(R.id.text_title);

        textView.setText("");
        backView.setImageResource(R.drawable.switch_back_gray);
        imageView.setImageDrawable(null);

    }

    /**
     * Parses the JSON returned by the selection activity and records the type. The background
     * turns green for on and red for off, and the switch name becomes the title.
     */
    private void setCommandSwitch(String result) {
        mSwitchProgramCommand = new Gson().fromJson(result, ScenarioCommandSwitch.class);
        mApplianceCommandType = Switches.class;

        ImageView backView = findViewById(R.id.image_switch_background);
        TextView textView = findViewById(R.id.text_title);

        if (mSwitchProgramCommand.getSwitchStatus()) {
            backView.setImageResource(R.drawable.switch_back_green);
        } else {
            backView.setImageResource(R.drawable.switch_back_red);
        }
        textView.setText(mSwitchProgramCommand.getSwitchInfo().getSwitchName());
    }

    /**
     * Works like setCommandSwitch but tags the command as Inputs, which routes it to
     * buildInputsCommand and its offset.
     */
    private void setCommandInputs(String result) {
        mSwitchProgramCommand = new Gson().fromJson(result, ScenarioCommandSwitch.class);
        mApplianceCommandType = Inputs.class;

        ImageView backView = findViewById(R.id.image_switch_background);
        TextView textView = findViewById(R.id.text_title);

        if (mSwitchProgramCommand.getSwitchStatus()) {
            backView.setImageResource(R.drawable.switch_back_green);
        } else {
            backView.setImageResource(R.drawable.switch_back_red);
        }
        textView.setText(mSwitchProgramCommand.getSwitchInfo().getSwitchName());
    }

    /**
     * This setter and the ones after it store the parsed object and its type and show only the
     * output name; the matching builder later reads the same object.
     */
    private void setCommandThermostat(String result) {
        mThermostatProgramCommand = new Gson().fromJson(result, ThermostatInfo.class);
        mApplianceCommandType = Thermostat.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mThermostatProgramCommand.getOutputName());

    }

    private void setCommandFanCoil(String result) {
        mFanCoilProgramCommand = new Gson().fromJson(result, FanCoilInfo.class);
        mApplianceCommandType = FanCoil.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mFanCoilProgramCommand.getOutputName());

    }

    private void setCommandPowerPlant(String result) {
        mPowerPlantProgramCommand = new Gson().fromJson(result, PowerPlantInfo.class);
        mApplianceCommandType = PowerPlant.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mPowerPlantProgramCommand.getOutputName());

    }

    private void setCommandHumidityControl(String result) {
        // Humidity results are parsed into ThermostatInfo, which matches the thermostat encoder
        // that the humidity builder reuses.
        mHumidityControlProgramCommand = new Gson().fromJson(result, ThermostatInfo.class);
        mApplianceCommandType = Humidity.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mHumidityControlProgramCommand.getOutputName());

    }

    private void setCommandDimmer(String result) {
        mDimmerProgramCommand = new Gson().fromJson(result, DimmerInfo.class);
        mApplianceCommandType = Dimmer.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mDimmerProgramCommand.getOutputName());

    }

    private void setCommandRgb(String result) {
        // The parsed RgbOutputBean holds both outputs' channels and brightness, plus which output
        // was chosen and its name.
        mRgbProgramCommand = new Gson().fromJson(result, SelectRgbActivity.RgbOutputBean.class);
        mApplianceCommandType = Rgb.class;

        TextView textView = findViewById(R.id.text_title);
        textView.setText(mRgbProgramCommand.getSelectedOutputName());
    }

    /**
     * Stores the button and always tags the type as Television; the applianceType argument only
     * decides how the button is displayed.
     */
    private void setCommandIr(String irButton, Class<?> applianceType) {
        mIrProgramCommand = new Gson().fromJson(irButton, IrButton.class);
        mApplianceCommandType = Television.class;

        if (applianceType == Television.class) {
            // Looks up a drawable whose name equals the button name. getIdentifier returns 0 when
            // there is none, and the fallback then shows the text IR with no icon.
            int resImg = getApplicationContext().getResources().getIdentifier(mIrProgramCommand.getButtonName(),
                    "drawable", getApplicationContext().getPackageName());

            TextView textView = findViewById(R.id.text_title);
            textView.setText("");

            ImageView imageView = findViewById(R.id.image_switch_image);
            if (resImg > 0) {
                imageView.setImageResource(resImg);
            } else {
                imageView.setImageDrawable(null);
                textView.setText("IR");
            }
        } else if (applianceType == CustomRemote.class || applianceType == SwitchRemote.class) {
            // Custom and switch remote buttons skip the drawable lookup and show their name as
            // text, with no icon.
            TextView textView = findViewById(R.id.text_title);
            textView.setText(mIrProgramCommand.getButtonName());

            ImageView imageView = findViewById(R.id.image_switch_image);
            imageView.setImageDrawable(null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection or missing data returns early, leaving the earlier selection, its
        // fields and the views untouched.
        if (resultCode != AppCompatActivity.RESULT_OK || data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }

        // Resetting the views and hiding the fade bar happens before the branch, so each branch
        // only has to show the fade bar for dimmer and RGB, the two builders that read it.
        refreshSelectedApplianceView();

        seekBarFadeView.setVisibility(View.GONE);

        // Each branch reads its own extra key; the switch and inputs branches share a key because
        // both results come from SelectSwitchActivity.
        if (requestCode == ADD_SWITCH_PROGRAM_REQUEST) {
            String switchCommand = bundle.getString("ir.cyvidor.app.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND");
            setCommandSwitch(switchCommand);
        } else if (requestCode == ADD_THERMOSTAT_PROGRAM_REQUEST) {
            String thermostatCommand = bundle.getString("ir.cyvidor.app.SelectThermostatActivity.EXTRA_OUTPUT_INFO");
            setCommandThermostat(thermostatCommand);
        } else if (requestCode == ADD_DIMMER_PROGRAM_REQUEST) {
            String dimmerCommand = bundle.getString("ir.cyvidor.app.SelectDimmerActivity.EXTRA_OUTPUT_INFO");
            setCommandDimmer(dimmerCommand);
            seekBarFadeView.setVisibility(View.VISIBLE);
        } else if (requestCode == ADD_RGB_PROGRAM_REQUEST) {
            String rgbCommand = bundle.getString("ir.cyvidor.app.SelectRgbActivity.EXTRA_OUTPUT_INFO");
            setCommandRgb(rgbCommand);
            seekBarFadeView.setVisibility(View.VISIBLE);
        } else if (requestCode == ADD_TV_SCENARIO_REQUEST) {
            String irCommand = bundle.getString("ir.cyvidor.app.SelectTvActivity.EXTRA_SCENARIO_COMMAND");
            setCommandIr(irCommand, Television.class);
        } else if (requestCode == ADD_CUSTOM_REMOTE_SCENARIO_REQUEST) {
            String irCommand = bundle.getString("ir.cyvidor.app.SelectCustomRemoteActivity.EXTRA_SCENARIO_COMMAND");
            setCommandIr(irCommand, CustomRemote.class);
        } else if (requestCode == ADD_SWITCH_REMOTE_SCENARIO_REQUEST) {
            String irCommand = bundle.getString("ir.cyvidor.app.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND");
            setCommandIr(irCommand, SwitchRemote.class);
        } else if (requestCode == ADD_FAN_COIL_SCENARIO_REQUEST) {
            String fanCoilCommand = bundle.getString("ir.cyvidor.app.SelectFanCoilActivity.EXTRA_OUTPUT_INFO");
            setCommandFanCoil(fanCoilCommand);
        } else if (requestCode == ADD_POWER_PLANT_SCENARIO_REQUEST) {
            String powerPlantCommand = bundle.getString("ir.cyvidor.app.SelectPowerPlantActivity.EXTRA_OUTPUT_INFO");
            setCommandPowerPlant(powerPlantCommand);
        } else if (requestCode == ADD_HUMIDITY_CONTROL_SCENARIO_REQUEST) {
            String humidityControlCommand = bundle.getString("ir.cyvidor.app.SelectHumidityControlActivity.EXTRA_OUTPUT_INFO");
            setCommandHumidityControl(humidityControlCommand);
        } else if (requestCode == ADD_INPUTS_PROGRAM_REQUEST) {
            String switchCommand = bundle.getString("ir.cyvidor.app.SelectSwitchActivity.EXTRA_SCENARIO_COMMAND");
            setCommandInputs(switchCommand);
        }
    }

    @Override
    protected void onResume() {
        // Android delivers onActivityResult before onResume, so after a selection returns, this
        // step swaps the plus button for the selected appliance view.
        super.onResume();
        View layout = findViewById(R.id.view_selected_appliance);
        FloatingActionButton plusFab = findViewById(R.id.plus_fab);
        if (mApplianceCommandType == null) {
            plusFab.setVisibility(View.VISIBLE);
            layout.setVisibility(View.INVISIBLE);
        } else {
            plusFab.setVisibility(View.INVISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The item is consumed even when saveProgram fails; the screen then stays open showing
            // the toast.
            case R.id.item_ok:
                if ( saveProgram() ) {
                    finish();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reports cancellation and then behaves like back, so the caller receives no
        // program bytes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
