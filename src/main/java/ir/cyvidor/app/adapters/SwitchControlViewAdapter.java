/*
 * Shows switches as tiles and routes taps, long presses and touches to the listener with the live
 * SwitchInfo and its position. The edit flag, switch mode and position are read when each event
 * happens, so setEditMode takes effect without a redraw. Normal switches report a tap; momentary
 * switches report a push on finger down and a release on finger up or cancel, and never a tap. In
 * edit mode a tap, like a long press in any mode, opens the rename, icon and remove dialog.
 */
package ir.cyvidor.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.SwitchInfo;

import java.util.List;

/**
 * Switches as tiles: green on, red off, gray unknown, a blue frame while pending. A tap switches,
 * a momentary switch is pushed while held; a long press, or a tap in edit mode, offers rename,
 * icon and remove.
 */
public class SwitchControlViewAdapter extends RecyclerView.Adapter<SwitchControlViewAdapter.ViewHolder> {
    public interface SwitchManipulationListener {
        void onClick(SwitchInfo switchInfo, int pos);

        void onMomentaryPush(SwitchInfo switchInfo, int pos);

        void onMomentaryRelease(SwitchInfo switchInfo, int pos);

        void onEdit(SwitchInfo switchInfo, int pos);

        void onPickIcon(SwitchInfo switchInfo, int pos);

        void onRemove(SwitchInfo switchInfo, int pos);
    }

    private final Context mContext;
    private final List<SwitchInfo> mSwitches;
    private final SwitchManipulationListener mListener;
    /**
     * Drawable name used for switches without their own icon; the three-argument constructor
     * passes switch_icon_1.
     */
    private final String mDefaultIcon;
    private boolean mEditMode;

    public SwitchControlViewAdapter(Context context, List<SwitchInfo> switches, SwitchManipulationListener listener) {
        this(context, switches, listener, "switch_icon_1");
    }

    public SwitchControlViewAdapter(Context context, List<SwitchInfo> switches, SwitchManipulationListener listener,
                                    String defaultIcon) {
        mContext = context;
        mSwitches = switches;
        mListener = listener;
        mDefaultIcon = defaultIcon;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView background;
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.image_switch_background);
            icon = view.findViewById(R.id.image_switch_image);
            title = view.findViewById(R.id.text_title);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_switch, parent, false));
    }

    /**
     * ON maps to green and OFF to red; every other status, UNKNOWN and PENDING included, gets
     * gray.
     */
    static int backgroundOf(SwitchInfo.SwitchStatus status) {
        switch (status) {
            case ON: return R.drawable.switch_back_green;
            case OFF: return R.drawable.switch_back_red;
            default: return R.drawable.switch_back_gray;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SwitchInfo s = mSwitches.get(position);
        holder.title.setText(s.getSwitchName());
        holder.background.setImageResource(backgroundOf(s.getSwitchStatus()));
        // Resource 0 clears a frame left over from a recycled pending row.
        holder.itemView.setBackgroundResource(s.getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING
                ? R.drawable.bg_rounded_stroke_blue : 0);
        holder.icon.setImageResource(ItemActions.drawable(mContext,
                s.getSwitchIcon() != null ? s.getSwitchIcon() : mDefaultIcon));

        // Listeners are set again on every bind, replacing the earlier ones, yet they read the
        // position from the holder at event time rather than using position.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // A momentary switch is left out here because its touch listener already reported push
            // and release.
            if (mEditMode) showActions(pos);
            else if (mSwitches.get(pos).getSwitchMode() != SwitchInfo.SwitchMode.MOMENTARY)
                mListener.onClick(mSwitches.get(pos), pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) showActions(pos);
            return true;
        });
        // Returns false for every event so the view still handles clicks and long presses; the
        // momentary branch only adds its own calls and is skipped entirely in edit mode.
        holder.itemView.setOnTouchListener((v, event) -> {
            int pos = holder.getAdapterPosition();
            if (mEditMode || pos == RecyclerView.NO_POSITION) return false;
            SwitchInfo sw = mSwitches.get(pos);
            if (sw.getSwitchMode() != SwitchInfo.SwitchMode.MOMENTARY) return false;
            // Only down, up and cancel matter; moves in between change nothing. setPressed runs
            // before each listener call, so the switch is updated when the listener sees it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                sw.setPressed(true);
                mListener.onMomentaryPush(sw, pos);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                sw.setPressed(false);
                mListener.onMomentaryRelease(sw, pos);
            }
            return false;
        });
    }

    /**
     * Labels and runnables share their order: rename runs onEdit, pick icon onPickIcon and remove
     * onRemove.
     */
    private void showActions(int pos) {
        SwitchInfo s = mSwitches.get(pos);
        ItemActions.show(mContext, new int[]{R.string.rename, R.string.pick_icon, R.string.remove},
                () -> mListener.onEdit(s, pos), () -> mListener.onPickIcon(s, pos), () -> mListener.onRemove(s, pos));
    }

    @Override
    public int getItemCount() {
        return mSwitches.size();
    }

    /**
     * No rebind is needed because the handlers read the flag on each event.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    /**
     * indexOf finds the switch by equals; when it is absent the index is -1 and nothing is
     * redrawn.
     */
    public void notifySwitch(SwitchInfo switchInfo) {
        int index = mSwitches.indexOf(switchInfo);
        if (index >= 0) notifyItemChanged(index);
    }

    /**
     * The new switch becomes the last row, so its index is the size after adding.
     */
    public void addSwitches(SwitchInfo switchInfo) {
        mSwitches.add(switchInfo);
        notifyItemInserted(mSwitches.size() - 1);
    }

    /**
     * pos must be a valid index of the list; the view is told after the list has changed so both
     * agree on the count.
     */
    public void removeSwitch(int pos) {
        mSwitches.remove(pos);
        notifyItemRemoved(pos);
    }
}
