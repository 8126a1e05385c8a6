/*
 * Simulates a user's gestures on the screens, running the main looper through TestHomes.idle
 * around most steps so that the screen's reactions have happened before a test checks them. The
 * dialog helpers act on the latest AlertDialog shown, or on the last DialogFragment in the
 * activity's support fragment manager. started and returnResult together stand in for a screen
 * opened for a result. started stops the caller through the controller that TestHomes.open stored,
 * and opens the requested screen. returnResult hands the picker's result code and intent back to
 * the caller and resumes it.
 */
package ir.cyvidor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A user's gestures on the screens. */
public final class Ui {
    private Ui() {
    }

    /** Chooses the item at this index of the list dialog shown last (a long press's actions, an appliance). */
    public static void chooseInDialog(int index) {
        TestHomes.idle();
        // The latest dialog is cast to the appcompat AlertDialog, so any other kind of dialog
        // throws ClassCastException here.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is passed only if the list has already created that child, else null. Both
        // the position and the id are the index.
        list.performItemClick(list.getChildCount() > index ? list.getChildAt(index) : null, index, index);
        TestHomes.idle();
    }

    public static void longPress(View view, int action) {
        // The long press is expected to open a list dialog for chooseInDialog to act on.
        view.performLongClick();
        chooseInDialog(action);
    }

    /** Types the text into the text dialog the screen shows and confirms it. */
    public static void typeInDialog(AppCompatActivity activity, String text) {
        TestHomes.idle();
        DialogFragment fragment = null;
        // The loop keeps the last DialogFragment found. With none, fragment stays null and the
        // next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) fragment = (DialogFragment) f;
        // The first EditText found depth first gets the text, then the positive button is clicked.
        // Without an EditText, findEditText gives null and the call fails.
        Dialog dialog = fragment.getDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHomes.idle();
    }

    private static View findEditText(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** True when the screen's toolbar shows a menu item with this id. */
    public static boolean hasMenuItem(Activity activity, int toolbarId, int itemId) {
        TestHomes.idle();
        // findItem also finds hidden items, so this tests presence, not visibility.
        return ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId) != null;
    }

    public static void clickMenu(Activity activity, int toolbarId, int itemId) {
        // performIdentifierAction runs the item as if it had been selected, with no flags.
        TestHomes.idle();
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        TestHomes.idle();
    }

    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Builds a single event at (1, 1) with no meta state, with both its down time and event
        // time set to now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Takes the screen the activity started for a result, lets the picker screen run, and hands its result back. */
    public static <T extends Activity> T started(Activity activity, Class<T> screen) {
        // peek leaves the request queued, so returnResult can still take it. With no request,
        // request is null and request.intent throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        // Pausing and then stopping the caller mirrors a screen that goes behind the new one.
        TestHomes.CONTROLLERS.get(activity).pause().stop();
        return TestHomes.open(screen, request.intent);
    }

    public static void returnResult(Activity caller, Activity picker) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // The request's intent is used to match the result to the caller's earlier start for a
        // result.
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // restart before resume is the order in which a stopped activity returns to the front.
        TestHomes.CONTROLLERS.get(caller).restart().resume();
        TestHomes.idle();
    }

    public static Intent resultOf(Activity activity) {
        // The intent the activity passed to setResult, or null if it set none.
        return shadowOf(activity).getResultIntent();
    }
}
