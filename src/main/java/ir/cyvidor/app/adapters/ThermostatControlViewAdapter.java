/*
 * Shows thermostat outputs as rows and lets each row's buttons change the output model in place
 * before telling a listener. onCreateViewHolder wires each holder once: the mode and plus/minus
 * buttons go through wire and change, which edit the ThermostatInfo at the holder's current
 * position, call the matching listener method and then rebind the row, while tap and long press go
 * straight to the listener. onBindViewHolder only copies values into the views, so what a row
 * shows always comes from the shared list.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.List;

/**
 * Thermostat outputs: temperature, status, a mode button that steps through the modes, and the
 * set point and difference with - and + buttons. A long press offers rename and remove.
 */
public class ThermostatControlViewAdapter extends RecyclerView.Adapter<ThermostatControlViewAdapter.ViewHolder> {
    public interface ThermostatManipulationListener {
        void onEdit(ThermostatInfo thermostatInfo, int pos);

        void onRemove(ThermostatInfo thermostatInfo, int pos);

        void onClick(ThermostatInfo thermostatInfo, int pos);

        void onChangeMode(ThermostatInfo thermostatInfo, int pos);

        void onChangeSettTemp(ThermostatInfo thermostatInfo, int pos);

        void onChangeDiffTemp(ThermostatInfo thermostatInfo, int pos);
    }

    /**
     * Protected so code extending the adapter can reach the context and the list; the list is the
     * caller's, not a copy.
     */
    protected final Context mContext;
    protected final List<ThermostatInfo> mOutputs;
    private final ThermostatManipulationListener mListener;

    public ThermostatControlViewAdapter(Context context, List<ThermostatInfo> outputs, ThermostatManipulationListener listener) {
        mContext = context;
        mOutputs = outputs;
        mListener = listener;
    }

    /**
     * Looks up every view once when the holder is made; bind is where values reach the views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, temp, status, sett, diff;
        final Button mode, settMinus, settPlus, diffMinus, diffPlus;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_title);
            temp = view.findViewById(R.id.text_temp);
            status = view.findViewById(R.id.text_status);
            sett = view.findViewById(R.id.text_sett);
            diff = view.findViewById(R.id.text_diff);
            mode = view.findViewById(R.id.button_mode);
            settMinus = view.findViewById(R.id.button_sett_minus);
            settPlus = view.findViewById(R.id.button_sett_plus);
            diffMinus = view.findViewById(R.id.button_diff_minus);
            diffPlus = view.findViewById(R.id.button_diff_plus);
        }

        void bind(ThermostatInfo t) {
            title.setText(t.getOutputName());
            // When the status is UNKNOWN the temperature shows "-" instead of a reading; status
            // and mode show their enum names.
            boolean known = t.getOutputStatus() != ThermostatInfo.OutputStatus.UNKNOWN;
            temp.setText(known ? t.getCurrentTemp() + " °C" : "-");
            status.setText(t.getOutputStatus().toString());
            mode.setText(t.getOutputMode().toString());
            sett.setText(String.valueOf(t.getSettTemp()));
            diff.setText(String.valueOf(t.getDiffTemp()));
            // Pending rows get a blue stroke; 0 clears it on a recycled row.
            itemView.setBackgroundResource(t.getOutputStatus() == ThermostatInfo.OutputStatus.PENDING ? R.drawable.bg_rounded_stroke_blue : 0);
        }
    }

    /** What a control of a row does: changes the output, then tells the listener. */
    protected interface Change {
        void apply(ThermostatInfo output, int pos);
    }

    /** Wires the mode, set point and difference buttons of a row. */
    protected void wire(ViewHolder holder, Change mode, Change sett, Change diff) {
        // Mode steps to the next enum constant and wraps: with three modes, ordinal 2 goes to (2 +
        // 1) % 3 = 0.
        holder.mode.setOnClickListener(v -> change(holder, t -> t.setOutputMode(
                ThermostatInfo.OutputMode.values()[(t.getOutputMode().ordinal() + 1) % ThermostatInfo.OutputMode.values().length]), mode));
        holder.settMinus.setOnClickListener(v -> change(holder, t -> t.setSettTemp(t.getSettTemp() - 1), sett));
        holder.settPlus.setOnClickListener(v -> change(holder, t -> t.setSettTemp(t.getSettTemp() + 1), sett));
        // The difference never goes below 0: from 0, max(0, -1) keeps it at 0.
        holder.diffMinus.setOnClickListener(v -> change(holder, t -> t.setDiffTemp(Math.max(0, t.getDiffTemp() - 1)), diff));
        holder.diffPlus.setOnClickListener(v -> change(holder, t -> t.setDiffTemp(t.getDiffTemp() + 1), diff));
    }

    /**
     * The edit to the model alone, kept apart from Change so one listener call can follow
     * different edits, as the minus and plus buttons share sett and diff.
     */
    private interface Edit {
        void apply(ThermostatInfo output);
    }

    /**
     * Order matters: the model is edited first so the listener sees the new value, and the row is
     * rebound last so the views show it. A holder without a position is skipped entirely.
     */
    private void change(ViewHolder holder, Edit edit, Change then) {
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        edit.apply(mOutputs.get(pos));
        then.apply(mOutputs.get(pos), pos);
        notifyItemChanged(pos);
    }

    /**
     * onCreateViewHolder calls this, so overriding it changes the row layout; the inflated layout
     * must carry every id ViewHolder looks up.
     */
    protected ViewHolder inflate(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_thermostat, parent, false));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here rather than in onBindViewHolder; they find
        // their row through getAdapterPosition when used, so a recycled holder serves whatever
        // item it now shows.
        ViewHolder holder = inflate(parent);
        // Method references turn the listener's three change callbacks into Change values for
        // wire.
        wire(holder, mListener::onChangeMode, mListener::onChangeSettTemp, mListener::onChangeDiffTemp);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) mListener.onClick(mOutputs.get(pos), pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return true;
            // The output and position are taken at the long press; the rename and remove labels
            // pair in order with onEdit and onRemove.
            ThermostatInfo t = mOutputs.get(pos);
            ItemActions.show(mContext, new int[]{R.string.rename, R.string.remove},
                    () -> mListener.onEdit(t, pos), () -> mListener.onRemove(t, pos));
            // Consumed even with no position, so no click follows.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mOutputs.get(position));
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    public void addOutput(ThermostatInfo output) {
        // Appended at the end, so the inserted index is size - 1.
        mOutputs.add(output);
        notifyItemInserted(mOutputs.size() - 1);
    }

    public void removeOutput(int pos) {
        // pos must be a valid index, else remove throws before notifying.
        mOutputs.remove(pos);
        notifyItemRemoved(pos);
    }
}
