/*
 * Lists pairs of IR switch commands by name. Each row has two images, and a tap on one tells the
 * listener the pair, the button (1 for the on image, 0 for the off image) and the tapped image
 * view, so the caller can change that view. A long press on the row offers rename and remove
 * through ItemActions. All listeners are set once per row view and read the position when the
 * event happens.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.IrPair;

import java.util.List;

/** IR switch pairs: tap the on (button 1) or off (button 0) image; a long press offers rename and remove. */
public class SelectSwitchRemoteViewAdapter extends RecyclerView.Adapter<SelectSwitchRemoteViewAdapter.ViewHolder> {
    public interface SwitchRemoteManipulationListener {
        void onClick(IrPair irPair, int button, ImageView imageViewSwitchBack, int pos);

        void onEdit(IrPair irPair, int pos);

        void onRemove(IrPair irPair, int pos);
    }

    private final Context mContext;
    private final List<IrPair> mPairs;
    private final SwitchRemoteManipulationListener mListener;

    public SelectSwitchRemoteViewAdapter(Context context, List<IrPair> pairs, SwitchRemoteManipulationListener listener) {
        mContext = context;
        mPairs = pairs;
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView on;
        final ImageView off;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_title);
            on = view.findViewById(R.id.image_on);
            off = view.findViewById(R.id.image_off);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ir_pair, parent, false));
        // The button number is fixed by the image: on always sends 1, off always sends 0.
        holder.on.setOnClickListener(v -> click(holder, 1, holder.on));
        holder.off.setOnClickListener(v -> click(holder, 0, holder.off));
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return true;
            IrPair p = mPairs.get(pos);
            // Labels and runnables share their order: rename calls onEdit and remove calls
            // onRemove, with the pair read at the long press.
            ItemActions.show(mContext, new int[]{R.string.rename, R.string.remove},
                    () -> mListener.onEdit(p, pos), () -> mListener.onRemove(p, pos));
            return true;
        });
        return holder;
    }

    /**
     * Skips the tap when the row has no adapter position, as during a removal.
     */
    private void click(ViewHolder holder, int button, ImageView image) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) mListener.onClick(mPairs.get(pos), button, image, pos);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the name depends on the item; the images stay as the layout defines them.
        holder.title.setText(mPairs.get(position).getPairName());
    }

    @Override
    public int getItemCount() {
        return mPairs.size();
    }
}
