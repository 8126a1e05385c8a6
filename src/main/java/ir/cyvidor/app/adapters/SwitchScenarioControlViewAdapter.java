/*
 * Shows the scenarios of a list as tiles and hands taps and long-press choices to a listener,
 * which does the actual work. The adapter keeps the list it is given and changes it only through
 * addSwitches and removeSwitch, each followed by the matching notify call so the RecyclerView
 * stays in step. Rows reuse the holder type and the background mapping of
 * SwitchControlViewAdapter. Touch handlers look up the position when the touch happens.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.SwitchInfo;
import ir.cyvidor.app.model.appliances.SwitchScenarioInstance;

import java.util.List;

/** Scenario tiles: a tap runs one; a long press offers rename, icon and remove. */
public class SwitchScenarioControlViewAdapter extends RecyclerView.Adapter<SwitchControlViewAdapter.ViewHolder> {
    /**
     * Each callback gets the scenario and its adapter position at the time of the gesture; the
     * adapter itself changes nothing before calling it.
     */
    public interface SwitchScenarioManipulationListener {
        void onClick(SwitchScenarioInstance switchScenario, int pos);

        void onPickIcon(SwitchScenarioInstance switchScenario, int pos);

        void onEdit(SwitchScenarioInstance switchScenario, int pos);

        void onRemove(SwitchScenarioInstance switchScenario, int pos);
    }

    private final Context mContext;
    /**
     * The caller's list, kept as given, so the add and remove methods below change it for the
     * caller too.
     */
    private final List<SwitchScenarioInstance> mScenarios;
    private final SwitchScenarioManipulationListener mListener;

    public SwitchScenarioControlViewAdapter(Context context, List<SwitchScenarioInstance> scenarios,
                                            SwitchScenarioManipulationListener listener) {
        mContext = context;
        mScenarios = scenarios;
        mListener = listener;
    }

    @NonNull
    @Override
    public SwitchControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SwitchControlViewAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_switch, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchControlViewAdapter.ViewHolder holder, int position) {
        SwitchScenarioInstance s = mScenarios.get(position);
        holder.title.setText(s.getSwitchName());
        holder.background.setImageResource(SwitchControlViewAdapter.backgroundOf(s.getSwitchStatus()));
        // A pending scenario gets a blue stroke. Resource 0 clears the background, which a
        // recycled holder needs so a stroke left from an earlier row does not stay.
        holder.itemView.setBackgroundResource(s.getSwitchStatus() == SwitchInfo.SwitchStatus.PENDING
                ? R.drawable.bg_rounded_stroke_blue : 0);
        // A scenario without an icon name falls back to "app_scenario".
        holder.icon.setImageResource(ItemActions.drawable(mContext, s.getSwitchIcon() != null ? s.getSwitchIcon() : "app_scenario"));
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tile is tapped, not captured at bind time, because
            // rows can shift after binding; NO_POSITION means the holder is no longer tied to an
            // item, so the tap is dropped.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) mListener.onClick(mScenarios.get(pos), pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return true;
            SwitchScenarioInstance sc = mScenarios.get(pos);
            // Labels and callbacks are given in the same order: rename to onEdit, pick icon to
            // onPickIcon, remove to onRemove, all with the scenario and position taken at the long
            // press.
            ItemActions.show(mContext, new int[]{R.string.rename, R.string.pick_icon, R.string.remove},
                    () -> mListener.onEdit(sc, pos), () -> mListener.onPickIcon(sc, pos), () -> mListener.onRemove(sc, pos));
            // Returning true consumes the long press, also when the position is gone, so no click
            // follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mScenarios.size();
    }

    public void notifySwitch(SwitchScenarioInstance scenario) {
        // Found with indexOf, so by the scenario's equals; a scenario not in the list is ignored.
        int index = mScenarios.indexOf(scenario);
        if (index >= 0) notifyItemChanged(index);
    }

    public void addSwitches(SwitchScenarioInstance scenario) {
        // Appends, so the new item's index is size - 1 after the add, e.g. 4 for a list that held
        // 4.
        mScenarios.add(scenario);
        notifyItemInserted(mScenarios.size() - 1);
    }

    public void removeSwitch(int pos) {
        // pos must be a valid index, or remove throws IndexOutOfBoundsException before any notify.
        mScenarios.remove(pos);
        notifyItemRemoved(pos);
    }
}
