package ir.cyvidor.app.model;

import android.content.Context;

public class Settings {
    public static final String PREFS = "settings";
    public static final String ADMIN_VIEW_KEY = "admin_view";

    /** The admin view is on until something turns it off. */
    public static boolean isAdminViewEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ADMIN_VIEW_KEY, true);
    }
}
