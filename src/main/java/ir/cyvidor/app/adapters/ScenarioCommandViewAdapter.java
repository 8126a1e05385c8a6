/*
 * Lists the commands of a scenario by title in the platform's one-line item layout and reports a
 * tap with the command and its position, so the caller can replace it through updateCommand.
 * addCommand appends to the end and updateCommand swaps the entry at a given index; both change
 * the caller's list and then notify only that row.
 */
package ir.cyvidor.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.model.scenario.ScenarioItem;

import java.util.List;

/** The commands of a scenario by title; a tap on one lets the user pick it again. */
public class ScenarioCommandViewAdapter extends RecyclerView.Adapter<ScenarioCommandViewAdapter.ViewHolder> {
    public interface ScenarioCommandManipulationListener {
        void onClick(ScenarioItem scenario, int pos);
    }

    private final List<ScenarioItem> mItems;
    private final ScenarioCommandManipulationListener mListener;
    private final Activity mActivity;

    public ScenarioCommandViewAdapter(Context context, List<ScenarioItem> items,
                                      ScenarioCommandManipulationListener listener, Activity activity) {
        mItems = items;
        mListener = listener;
        mActivity = activity;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates through the activity's inflater, using the platform layout whose text view has
        // the id text1.
        ViewHolder holder = new ViewHolder(mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The position check skips taps on a row that is being removed or relaid.
            if (pos != RecyclerView.NO_POSITION) mListener.onClick(mItems.get(pos), pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(mItems.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the list itself, not a copy, so it reflects every add and update made here.
     */
    public List<ScenarioItem> getData() {
        return mItems;
    }

    public void addCommand(ScenarioItem item) {
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * pos must already exist in the list; set replaces that entry rather than inserting one.
     */
    public void updateCommand(ScenarioItem item, int pos) {
        mItems.set(pos, item);
        notifyItemChanged(pos);
    }
}
