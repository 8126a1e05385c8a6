package ir.cyvidor.app.model;

import android.content.Context;

public class Settings {
    private static final String PREFS = "settings";
    private static final String ADMIN_VIEW_KEY = "admin_view";

    /** The admin view is on until something turns it off. */
    public static boolean isAdminViewEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ADMIN_VIEW_KEY, true);
    }

    public static void setAdminViewEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ADMIN_VIEW_KEY, enabled).apply();
    }
}
