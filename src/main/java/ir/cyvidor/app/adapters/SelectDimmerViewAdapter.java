/*
 * Lets the user choose one dimmer output and the value it should take. Rows reuse
 * DimmerControlViewAdapter's holder and layout with the on and off buttons hidden. A tap on a row,
 * any move of its bar and the release of the bar all end in select, which marks that output ON,
 * every other one UNKNOWN, and redraws all rows. getSelectedOutput then wraps the chosen
 * DimmerInfo, whose value the bar has already written.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.DimmerInfo;

import java.util.List;

/** Picks one dimmer output and its value: a tap or a move of its bar chooses it. */
public class SelectDimmerViewAdapter extends RecyclerView.Adapter<DimmerControlViewAdapter.ViewHolder> {
    /**
     * Holds the chosen DimmerInfo itself, so its value and status are those left in the list.
     */
    public static class DimmerOutputBean {
        private final DimmerInfo dimmerOutputInfo;

        DimmerOutputBean(DimmerInfo dimmerOutputInfo) {
            this.dimmerOutputInfo = dimmerOutputInfo;
        }

        public DimmerInfo getDimmerOutputInfo() {
            return dimmerOutputInfo;
        }
    }

    private final Context mContext;
    private final List<DimmerInfo> mOutputs;
    /**
     * Index of the chosen output, -1 until the first choice.
     */
    private int mSelected = -1;

    public SelectDimmerViewAdapter(Context context, List<DimmerInfo> outputs) {
        mContext = context;
        mOutputs = outputs;
    }

    @NonNull
    @Override
    public DimmerControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DimmerControlViewAdapter.ViewHolder holder = new DimmerControlViewAdapter.ViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_dimmer, parent, false));
        holder.on.setVisibility(View.GONE);
        holder.off.setVisibility(View.GONE);
        holder.seekBar.setOnSeekBarChangeListener(DimmerControlViewAdapter.seekListener(holder, mOutputs,
                (pos, released) -> select(pos)));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) select(pos);
        });
        return holder;
    }

    /** The chosen output shows as ON, the others as UNKNOWN. */
    private void select(int pos) {
        // Every row is marked, so a row chosen earlier goes back to UNKNOWN and its bind then
        // shows "-" for its value.
        for (int i = 0; i < mOutputs.size(); i++)
            mOutputs.get(i).setOutputStatus(i == pos ? DimmerInfo.OutputStatus.ON : DimmerInfo.OutputStatus.UNKNOWN);
        mSelected = pos;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DimmerControlViewAdapter.ViewHolder holder, int position) {
        holder.bind(mOutputs.get(position));
        // Set after bind so the selection frame replaces any pending frame bind may have set.
        holder.itemView.setBackgroundResource(position == mSelected ? R.drawable.bg_rounded_stroke_blue : 0);
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    /** Null when nothing is chosen. */
    public DimmerOutputBean getSelectedOutput() {
        return mSelected < 0 ? null : new DimmerOutputBean(mOutputs.get(mSelected));
    }
}
