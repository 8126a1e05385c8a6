/*
 * Shows a list of dimmer outputs and turns user input on each row into listener calls carrying the
 * output and its current position. onCreateViewHolder attaches every listener once per row view,
 * and each reads the position when the event happens, so a recycled row always reports the item it
 * now shows. onBindViewHolder only pushes model values into the views. Moving the bar writes the
 * new value into the shared DimmerInfo before the listener hears of it. The list is the caller's
 * own, so changes made outside addOutput and removeOutput need their own notify call.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.DimmerInfo;

import java.util.List;

/**
 * Dimmer outputs: a seek bar (0-255) that sends its value when released, on and off buttons; a
 * long press offers rename and remove.
 */
public class DimmerControlViewAdapter extends RecyclerView.Adapter<DimmerControlViewAdapter.ViewHolder> {
    /**
     * Every callback receives the live DimmerInfo from the list and its adapter position at the
     * moment of the event; onChangeValue comes on each move of the bar, onStopTrackingTouch once
     * on release.
     */
    public interface DimmerManipulationListener {
        void onClick(DimmerInfo dimmer, int pos);

        void onEdit(DimmerInfo dimmer, int pos);

        void onRemove(DimmerInfo dimmer, int pos);

        void onChangeValue(DimmerInfo dimmer, int pos);

        void onSwitchOn(DimmerInfo dimmer, int pos);

        void onSwitchOff(DimmerInfo dimmer, int pos);

        void onStopTrackingTouch(DimmerInfo dimmer, int pos);
    }

    private final Context mContext;
    private final List<DimmerInfo> mOutputs;
    private final DimmerManipulationListener mListener;

    public DimmerControlViewAdapter(Context context, List<DimmerInfo> outputs, DimmerManipulationListener listener) {
        mContext = context;
        mOutputs = outputs;
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;
        final SeekBar seekBar;
        final Button on;
        final Button off;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_title);
            value = view.findViewById(R.id.text_value);
            seekBar = view.findViewById(R.id.seek_bar_value);
            on = view.findViewById(R.id.button_on);
            off = view.findViewById(R.id.button_off);
        }

        /** Shows the output; a pending one gets a blue frame, an unknown one no value. */
        void bind(DimmerInfo d) {
            title.setText(d.getOutputName());
            // setProgress here fires onProgressChanged with fromUser false, which the seek
            // listener ignores, so binding never writes back into the model or calls the listener.
            seekBar.setProgress(d.getOutputValue());
            value.setText(d.getOutputStatus() == DimmerInfo.OutputStatus.UNKNOWN ? "-" : String.valueOf(d.getOutputValue()));
            // Resource 0 removes the frame, so a recycled row that was pending loses it when it
            // shows a non-pending output.
            itemView.setBackgroundResource(d.getOutputStatus() == DimmerInfo.OutputStatus.PENDING ? R.drawable.bg_rounded_stroke_blue : 0);
        }
    }

    /** Calls back with the output and position when the user moves and releases the bar. */
    interface SeekListener {
        void onSeek(int pos, boolean released);
    }

    /**
     * Shared with SelectDimmerViewAdapter so both lists handle the bar the same way: a user move
     * stores progress into the output at the holder's position, then calls onSeek(pos, false);
     * release calls onSeek(pos, true) without storing anything.
     */
    static SeekBar.OnSeekBarChangeListener seekListener(RecyclerView.ViewHolder holder, List<DimmerInfo> outputs,
                                                        SeekListener listener) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // NO_POSITION comes back while the row is being removed or relaid, and the event
                // is then dropped instead of indexing the list with -1.
                int pos = holder.getAdapterPosition();
                if (!fromUser || pos == RecyclerView.NO_POSITION) return;
                outputs.get(pos).setOutputValue(progress);
                listener.onSeek(pos, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onSeek(pos, true);
            }
        };
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dimmer, parent, false));
        // released picks the callback: false goes to onChangeValue, true to onStopTrackingTouch.
        holder.seekBar.setOnSeekBarChangeListener(seekListener(holder, mOutputs, (pos, released) -> {
            if (released) mListener.onStopTrackingTouch(mOutputs.get(pos), pos);
            else mListener.onChangeValue(mOutputs.get(pos), pos);
        }));
        holder.on.setOnClickListener(v -> call(holder, mListener::onSwitchOn));
        holder.off.setOnClickListener(v -> call(holder, mListener::onSwitchOff));
        holder.itemView.setOnClickListener(v -> call(holder, mListener::onClick));
        // Labels and runnables share their order, so the first entry runs onEdit and the second
        // onRemove, each with the output and position read at the long press. Returning true
        // consumes the long press so no click follows it.
        holder.itemView.setOnLongClickListener(v -> {
            call(holder, (d, pos) -> ItemActions.show(mContext, new int[]{R.string.rename, R.string.remove},
                    () -> mListener.onEdit(d, pos), () -> mListener.onRemove(d, pos)));
            return true;
        });
        return holder;
    }

    private interface Action {
        void run(DimmerInfo dimmer, int pos);
    }

    /**
     * Gives every button and row handler the same position guard before running its action.
     */
    private void call(ViewHolder holder, Action action) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) action.run(mOutputs.get(pos), pos);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mOutputs.get(position));
    }

    @Override
    public int getItemCount() {
        return mOutputs.size();
    }

    /**
     * The new output goes to the end, so its index is the size after adding; with two outputs the
     * third lands at 2.
     */
    public void addOutput(DimmerInfo output) {
        mOutputs.add(output);
        notifyItemInserted(mOutputs.size() - 1);
    }

    public void removeOutput(int pos) {
        mOutputs.remove(pos);
        notifyItemRemoved(pos);
    }
}
