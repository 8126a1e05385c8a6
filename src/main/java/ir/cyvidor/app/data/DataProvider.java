/*
 * Keeps one Home model for the app, read from a JSON file in the app's files directory when the
 * instance is made and written back only when saveHome is called. Gson is set up with a
 * deserializer for the abstract Appliance type that reads the applianceType field and maps it to a
 * concrete class through a fixed table. getHome returns the live object, so changes to it stay in
 * memory until saveHome writes them.
 */
package ir.cyvidor.app.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.CustomRemote;
import ir.cyvidor.app.model.appliances.Dimmer;
import ir.cyvidor.app.model.appliances.FanCoil;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.Inputs;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.Rgb;
import ir.cyvidor.app.model.appliances.SwitchRemote;
import ir.cyvidor.app.model.appliances.SwitchScenario;
import ir.cyvidor.app.model.appliances.Switches;
import ir.cyvidor.app.model.appliances.Television;
import ir.cyvidor.app.model.appliances.Thermostat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one Home of the app, saved as JSON in the app's private storage.
 */
public class DataProvider {
    private static final String TAG = "DataProvider";
    private static final String FILE_NAME = "home.json";
    /**
     * Maps each applianceType value to the class its JSON object is read into; a type missing here
     * cannot be loaded.
     */
    private static final Map<String, Class<? extends Appliance>> APPLIANCE_CLASSES = new HashMap<>();

    static {
        APPLIANCE_CLASSES.put(Appliance.CLASS_SWITCHES_KEY, Switches.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_INPUTS_APPLIANCE_KEY, Inputs.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_DIMMER_KEY, Dimmer.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_THERMOSTAT_KEY, Thermostat.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_HUMIDITY_KEY, Humidity.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_FAN_COIL_KEY, FanCoil.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_POWER_PLANT_KEY, PowerPlant.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_SWITCH_SCENARIO_KEY, SwitchScenario.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_RGB_KEY, Rgb.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_TELEVISION_KEY, Television.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_CUSTOM_REMOTE_KEY, CustomRemote.class);
        APPLIANCE_CLASSES.put(Appliance.CLASS_SWITCH_REMOTE_KEY, SwitchRemote.class);
    }

    /**
     * One instance per process, tied to the application context so it does not hold an activity.
     */
    private static DataProvider sInstance;

    private final Context mContext;
    private final Gson mGson;
    private Home mHome;

    /** Reads the home again when the application changes (a new process). */
    public static synchronized DataProvider getInstance(Context context) {
        // Comparing against the application context, not the caller's, lets activities and
        // services of one application share the instance.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext)
            sInstance = new DataProvider(appContext);
        return sInstance;
    }

    private DataProvider(Context context) {
        mContext = context;
        // Registered for Appliance only, so values declared as Appliance go through this lookup.
        mGson = new GsonBuilder().registerTypeAdapter(Appliance.class, (JsonDeserializer<Appliance>) (json, type, ctx) -> {
            String key = json.getAsJsonObject().get("applianceType").getAsString();
            Class<? extends Appliance> cls = APPLIANCE_CLASSES.get(key);
            // An unknown key fails the whole parse; load catches that and starts from an empty
            // Home.
            if (cls == null) throw new JsonParseException("unknown appliance type " + key);
            // Deserializing as the concrete class rather than Appliance keeps Gson from calling
            // this adapter again for the same object.
            return ctx.deserialize(json, cls);
        }).create();
        // The file is read once here; later changes to the file are not picked up by this
        // instance.
        mHome = load();
    }

    private Home load() {
        File file = new File(mContext.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // fromJson returns null for an empty file, which also falls through to a new Home.
                Home home = mGson.fromJson(reader, Home.class);
                if (home != null) return home;
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "cannot read the home", e);
            }
        }
        // Reached when the file is missing, empty or unreadable, so mHome is never null.
        return new Home();
    }

    public Home getHome() {
        return mHome;
    }

    public synchronized void saveHome() {
        File file = new File(mContext.getFilesDir(), FILE_NAME);
        // FileOutputStream truncates the file first, so each save replaces the whole content;
        // synchronized keeps two saves from writing the file at once. A failed write is only
        // logged.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            mGson.toJson(mHome, writer);
        } catch (IOException e) {
            Log.e(TAG, "cannot save the home", e);
        }
    }
}
