/*
 * Lets the user choose one thermostat output. Row views come from a ThermostatControlViewAdapter
 * built on the same list with no listener; this adapter uses only its inflate and wire methods and
 * hands all three Change callbacks to select, as it does a row tap. select marks the chosen output
 * ON, the others UNKNOWN, and redraws all rows.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.ThermostatInfo;

import java.util.List;

/** Picks one thermostat output with its mode, set point and difference. */
public class SelectThermostatViewAdapter extends RecyclerView.Adapter<ThermostatControlViewAdapter.ViewHolder> {
    public static class ThermostatOutputBean {
        private final ThermostatInfo thermostatOutputInfo;

        ThermostatOutputBean(ThermostatInfo thermostatOutputInfo) {
            this.thermostatOutputInfo = thermostatOutputInfo;
        }

        public ThermostatInfo getThermostatOutputInfo() {
            return thermostatOutputInfo;
        }
    }

    /**
     * Not attached to any list view here; it serves only to build and wire rows.
     */
    private final ThermostatControlViewAdapter mRows;
    private final List<ThermostatInfo> mOutputs;
    private int mSelected = -1;

    public SelectThermostatViewAdapter(Context context, List<ThermostatInfo> outputs) {
        mOutputs = outputs;
        mRows = new ThermostatControlViewAdapter(context, outputs, null);
    }

    @NonNull
    @Override
    public ThermostatControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ThermostatControlViewAdapter.ViewHolder holder = mRows.inflate(parent);
        // One callback fills all three change slots, so any change on a row chooses that row.
        ThermostatControlViewAdapter.Change select = (output, pos) -> select(pos);
        mRows.wire(holder, select, select, select);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) select(pos);
        });
        return holder;
    }

    /** The chosen output shows as ON, the others as UNKNOWN. */
    private void select(int pos) {
        for (int i = 0; i < mOutputs.size(); i++)
            mOutputs.get(i).setOutputStatus(i == pos ? ThermostatInfo.OutputStatus.ON : ThermostatInfo.OutputStatus.UNKNOWN);
        mSelected = pos;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ThermostatControlViewAdapter.ViewHolder holder, int position) {
        // bind comes first so the selection frame set next is what stays on the row.
        holder.bind(mOutputs.get(position));
        holder.itemView.setBackgroundResource(position == mSelected ? R.drawable.bg_rounded_stroke_blue : 0);
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    /** Null when nothing is chosen. */
    public ThermostatOutputBean getSelectedOutput() {
        // Wraps the chosen ThermostatInfo itself, not a copy, so its fields are those now in the
        // list.
        return mSelected < 0 ? null : new ThermostatOutputBean(mOutputs.get(mSelected));
    }
}
