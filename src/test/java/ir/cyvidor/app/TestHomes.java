/*
 * Builds a sample home for Robolectric tests and helps open and inspect the app's screens over it.
 * fill registers devices through home(), which asks the DataProvider of the test application each
 * time, then adds one room holding one appliance of each kind to that home. control and select
 * build intents that always name room 0, so the index constants hold when this room is the home's
 * first. open sets a screen up, keeps its controller in CONTROLLERS for Ui to pause, stop and
 * resume, and drains the main looper. texts, find and row lay out the window's decor view and then
 * walk its view tree depth first.
 */
package ir.cyvidor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.RadkitDevice;
import ir.cyvidor.app.model.RadkitDeviceType;
import ir.cyvidor.app.model.Room;
import ir.cyvidor.app.model.appliances.*;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** A home with one appliance of each type in room 0, at the indexes below, and helpers for screens. */
public final class TestHomes {
    /**
     * Positions of the appliances in the order fill adds them to the room: the Switches appliance
     * is added first (0) and the Television last (11).
     */
    public static final int SWITCHES = 0, INPUTS = 1, DIMMER = 2, THERMOSTAT = 3, HUMIDITY = 4, POWER_PLANT = 5,
            SWITCH_SCENARIO = 6, FAN_COIL = 7, CUSTOM_REMOTE = 8, SWITCH_REMOTE = 9, RGB = 10, TV = 11;
    /**
     * Extra names used by control (ROOM_KEY, APPLIANCE_KEY) and by select (the two SELECT_ keys).
     */
    public static final String ROOM_KEY = "ir.cyvidor.app.activities.ROOM_INDEX_BUNDLE_KEY";
    public static final String APPLIANCE_KEY = "ir.cyvidor.app.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public static final String SELECT_ROOM_KEY = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String SELECT_APPLIANCE_KEY = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    private TestHomes() {
    }

    public static Home home() {
        // The home is looked up again on every call instead of being held here.
        return DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome();
    }

    public static RadkitDevice device(String serial, String token, RadkitDeviceType type) {
        RadkitDevice d = new RadkitDevice(serial, token, type);
        // The device is added to the home as a side effect; it is also returned so a test can use
        // it.
        home().addDevice(d);
        return d;
    }

    /** Fills the home: devices RELAY, BOX12, DIM, TH, HUM, PP and IR, and the appliances above. */
    public static Home fill() {
        // The appliance entries below refer to devices by these serials, as "RELAY" for the
        // switches. HUM and PP are registered as Thermostat devices, and the fan coil refers to
        // TH.
        device("RELAY", "tokR01", RadkitDeviceType.RelayBox06Channel);
        device("BOX12", "tokB12", RadkitDeviceType.RelayBox12Channel);
        device("DIM", "tokD01", RadkitDeviceType.Dimmer);
        device("TH", "tokT01", RadkitDeviceType.Thermostat);
        device("HUM", "tokH01", RadkitDeviceType.Thermostat);
        device("PP", "tokP01", RadkitDeviceType.Thermostat);
        device("IR", "tokI01", RadkitDeviceType.UniversalRemote);
        Room room = new Room("hall");
        Switches switches = new Switches("lights");
        switches.getAllSwitches().add(new SwitchInfo(1, "lamp", "RELAY"));
        switches.getAllSwitches().add(new SwitchInfo(2, "fan", "RELAY"));
        room.addAppliance(switches);
        Inputs inputs = new Inputs("doors");
        inputs.getAllSwitches().add(new SwitchInfo(1, "door", "BOX12"));
        inputs.getAllSwitches().add(new SwitchInfo(3, "window", "BOX12"));
        room.addAppliance(inputs);
        Dimmer dimmer = new Dimmer("dimmer");
        dimmer.getAllOutputs().add(new DimmerInfo(1, "D1", "DIM"));
        dimmer.getAllOutputs().add(new DimmerInfo(2, "D2", "DIM"));
        room.addAppliance(dimmer);
        Thermostat thermostat = new Thermostat("thermostat");
        // Five outputs numbered 1 to 5, named T1 to T5, all on device TH.
        for (int i = 1; i <= 5; i++) thermostat.getAllOutputs().add(new ThermostatInfo(i, "T" + i, "TH"));
        room.addAppliance(thermostat);
        Humidity humidity = new Humidity("humidity");
        humidity.getAllOutputs().add(new ThermostatInfo(1, "H1", "HUM"));
        room.addAppliance(humidity);
        PowerPlant plant = new PowerPlant("plant");
        plant.setOutput(new PowerPlantInfo(1, "P1", "PP"));
        room.addAppliance(plant);
        SwitchScenario scenario = new SwitchScenario("scenes");
        SwitchScenarioInstance night = new SwitchScenarioInstance("night", "RELAY");
        // The night scenario sets switch 1 of RELAY off and switch 2 on.
        SwitchInfo off = new SwitchInfo(1, "1", "RELAY");
        off.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
        SwitchInfo on = new SwitchInfo(2, "2", "RELAY");
        on.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
        night.addSwitch(off);
        night.addSwitch(on);
        scenario.getAllSwitchScenarios().add(night);
        room.addAppliance(scenario);
        FanCoil fanCoil = new FanCoil("fan coil");
        fanCoil.setOutput(new FanCoilInfo(1, "F1", "TH"));
        room.addAppliance(fanCoil);
        CustomRemote remote = new CustomRemote("remote");
        // play gets the stored value {1, 2, 3}, while stop below is added without one set.
        IrButton play = new IrButton("", "play", "IR");
        play.setButtonValue(new byte[]{1, 2, 3});
        remote.getAllButtons().add(play);
        remote.getAllButtons().add(new IrButton("", "stop", "IR"));
        room.addAppliance(remote);
        SwitchRemote switchRemote = new SwitchRemote("ir switches");
        SwitchRemoteInfo info = new SwitchRemoteInfo("wall");
        info.getIrPairs().add(new IrPair("porch", "IR", new byte[]{9, 1}, new byte[]{9, 0}));
        // garden is given null codes for both halves of its pair, unlike porch.
        info.getIrPairs().add(new IrPair("garden", "IR", null, null));
        switchRemote.getAllSwitches().add(info);
        room.addAppliance(switchRemote);
        room.addAppliance(new Rgb("rgb", "DIM", "left", "right"));
        Television tv = new Television("tv");
        // Each button's value is 7 followed by the length of its name, so a name of five letters
        // gives {7, 5}.
        for (String name : Television.BUTTON_NAMES) {
            IrButton b = new IrButton("", name, "IR");
            b.setButtonValue(new byte[]{7, (byte) name.length()});
            tv.getAllButtons().add(b);
        }
        room.addAppliance(tv);
        // The room is added only after all twelve appliances are in it.
        Home home = home();
        home.addRoom(room);
        return home;
    }

    /** A Control screen's intent for the appliance at that index of room 0. */
    public static Intent control(Class<? extends Activity> screen, int appliance) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(ROOM_KEY, 0).putExtra(APPLIANCE_KEY, appliance);
    }

    /** A selector's intent for the appliance at that index of room 0. */
    public static Intent select(Class<? extends Activity> screen, int appliance) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(SELECT_ROOM_KEY, 0)
                .putExtra(SELECT_APPLIANCE_KEY, appliance);
    }

    /** The controllers of the opened screens, to pause and resume them. */
    static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.IdentityHashMap<>();

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, post-create, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The map compares keys by identity, so Ui.started and Ui.returnResult find the controller
        // from the activity object itself.
        CONTROLLERS.put(controller.get(), controller);
        // Runs the tasks the screen posted while starting, so its work is done before a test looks
        // at it.
        idle();
        return controller.get();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out on a large screen, so that lists bind all their rows. */
    public static View layout(View view) {
        // EXACTLY forces 1080 by 4000 whatever the views ask for. measure has to come before
        // layout, because layout places views by their measured sizes.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** The texts of the views with this id in the laid-out activity, in order. */
    public static List<String> texts(Activity activity, int id) {
        List<String> out = new ArrayList<>();
        // The walk visits a parent before its children and children in order, so the list follows
        // the view tree.
        collect(layout(activity.getWindow().getDecorView()), id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Only TextViews (and subclasses such as Button) are collected. A matching view of another
        // type is skipped, but its children are still searched.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** The first view with this id whose text is the given one, for a tap. */
    public static View find(Activity activity, int id, String text) {
        // The decor view is laid out first so that list rows exist. The result is null when no
        // view matches.
        layout(activity.getWindow().getDecorView());
        return find(activity.getWindow().getDecorView(), id, text);
    }

    /** The list row that holds the view with this id and text. */
    public static View row(Activity activity, int id, String text) {
        View view = find(activity, id, text);
        // Climbs until the view's direct parent is a RecyclerView, and returns the row itself. If
        // find gave null, or the view is not inside a RecyclerView, the walk ends in an exception.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    private static View find(View view, int id, String text) {
        // The text must be equal, not just contain the given text. The first hit in depth-first
        // order wins.
        if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        return null;
    }
}
