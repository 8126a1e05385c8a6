/*
 * Keeps at most one chosen switch by index and stores the wanted state in that SwitchInfo itself;
 * getSelectedSwitch wraps the same object. Each tap changes statuses in the list and redraws all
 * rows, and binding colors each tile by its status.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.SwitchInfo;

import java.util.List;

/**
 * Picks one switch and the state it is to take: the first tap on a switch chooses it as ON, each
 * further tap flips it between OFF and ON.
 */
public class SelectSwitchViewAdapter extends RecyclerView.Adapter<SwitchControlViewAdapter.ViewHolder> {
    public static class SwitchBean {
        private final SwitchInfo switchInfo;

        SwitchBean(SwitchInfo switchInfo) {
            this.switchInfo = switchInfo;
        }

        public SwitchInfo getSwitchInfo() {
            return switchInfo;
        }
    }

    private final Context mContext;
    private final List<SwitchInfo> mSwitches;
    /**
     * -1 until the first tap, then the index of the switch chosen last.
     */
    private int mSelected = -1;

    public SelectSwitchViewAdapter(Context context, List<SwitchInfo> switches) {
        mContext = context;
        mSwitches = switches;
    }

    @NonNull
    @Override
    public SwitchControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SwitchControlViewAdapter.ViewHolder holder = new SwitchControlViewAdapter.ViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_switch, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            SwitchInfo s = mSwitches.get(pos);
            // Tapping a new switch resets the one chosen before to UNKNOWN so only one tile shows
            // a color; with switch 2 chosen, a tap on 4 turns 2 gray and 4 ON.
            if (pos != mSelected) {
                if (mSelected >= 0) mSwitches.get(mSelected).setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                mSelected = pos;
                s.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
            } else {
                // A repeated tap on the chosen switch flips it: ON becomes OFF, and any other
                // status becomes ON.
                s.setSwitchStatus(s.getSwitchStatus() == SwitchInfo.SwitchStatus.ON
                        ? SwitchInfo.SwitchStatus.OFF : SwitchInfo.SwitchStatus.ON);
            }
            // All rows are redrawn because two tiles may have changed.
            notifyDataSetChanged();
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchControlViewAdapter.ViewHolder holder, int position) {
        SwitchInfo s = mSwitches.get(position);
        holder.title.setText(s.getSwitchName());
        holder.background.setImageResource(SwitchControlViewAdapter.backgroundOf(s.getSwitchStatus()));
        // A switch without its own icon gets the drawable named switch_icon_1.
        holder.icon.setImageResource(ItemActions.drawable(mContext, s.getSwitchIcon() != null ? s.getSwitchIcon() : "switch_icon_1"));
    }

    @Override
    public int getItemCount() {
        return mSwitches.size();
    }

    /** Null when nothing is chosen. */
    public SwitchBean getSelectedSwitch() {
        return mSelected < 0 ? null : new SwitchBean(mSwitches.get(mSelected));
    }
}
