/*
 * Builds a pick list from the rooms of the saved home, one entry per appliance, and records which
 * room and appliance the user tapped before calling the listener's positive callback. The chosen
 * indexes and appliance class are read back through the getters. Cancel calls the negative
 * callback and leaves them unset.
 */
package ir.cyvidor.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ir.cyvidor.app.R;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.Room;
import ir.cyvidor.app.model.appliances.Appliance;

import java.util.ArrayList;
import java.util.List;

/** Lists every appliance of the home as "room - appliance"; a tap on one chooses it. */
public class SelectApplianceDialog extends DialogFragment {
    public interface SimpleDialogListener {
        void onDialogPositiveClick(SelectApplianceDialog dialog);

        void onDialogNegativeClick(SelectApplianceDialog dialog);
    }

    private SimpleDialogListener mListener;
    /**
     * -1 until an item is tapped, so a caller can tell no choice has been made.
     */
    private int mRoomIndex = -1;
    private int mApplianceIndex = -1;
    private Class<?> mApplianceType;

    public static SelectApplianceDialog newInstance() {
        return new SelectApplianceDialog();
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    public int getRoomIndex() {
        return mRoomIndex;
    }

    public int getApplianceIndex() {
        return mApplianceIndex;
    }

    /** The class of the chosen appliance. */
    public Class<?> getApplianceType() {
        return mApplianceType;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Room> rooms = DataProvider.getInstance(requireContext()).getHome().getRooms();
        // indexes runs parallel to names: entry i holds the room and appliance index of label i.
        // Rooms with 2 and 1 appliances give labels 0 and 1 for room 0 and label 2 for room 1,
        // with indexes {0,0}, {0,1}, {1,0}.
        List<int[]> indexes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A home without appliances leaves the list with no entries.
        for (int r = 0; r < rooms.size(); r++) {
            List<Appliance> appliances = rooms.get(r).getAppliances();
            for (int a = 0; a < appliances.size(); a++) {
                indexes.add(new int[]{r, a});
                names.add(rooms.get(r).getName() + " - " + appliances.get(a).getName());
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_select_appliance)
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    // The indexes are set before the listener runs so it can read them from the
                    // dialog.
                    mRoomIndex = indexes.get(which)[0];
                    mApplianceIndex = indexes.get(which)[1];
                    // Looks the appliance up again in the list read at creation and keeps its
                    // runtime class.
                    mApplianceType = rooms.get(mRoomIndex).getAppliance(mApplianceIndex).getClass();
                    if (mListener != null) mListener.onDialogPositiveClick(this);
                })
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    if (mListener != null) mListener.onDialogNegativeClick(this);
                })
                .create();
    }
}
