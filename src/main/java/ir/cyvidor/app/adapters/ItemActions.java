package ir.cyvidor.app.adapters;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The list of actions a long press (or a tap in edit mode) offers on an item. */
final class ItemActions {
    private ItemActions() {
    }

    static void show(Context context, int[] labels, Runnable... actions) {
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++)
            items[i] = context.getString(labels[i]);
        new AlertDialog.Builder(context).setItems(items, (dialog, which) -> actions[which].run()).show();
    }

    /** The drawable of the given name, or 0. */
    static int drawable(Context context, String name) {
        if (name == null) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
