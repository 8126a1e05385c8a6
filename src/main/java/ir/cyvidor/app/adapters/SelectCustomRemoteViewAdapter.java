/*
 * Shows the buttons of a remote as switch tiles, reusing SwitchControlViewAdapter's holder and
 * item layout, and forwards a tap or a long-press choice to the listener with the button and its
 * position. Binding looks up a drawable named after the button name: when one exists it shows as
 * the icon with the button label as title, otherwise the name itself is the title.
 */
package ir.cyvidor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.cyvidor.app.R;
import ir.cyvidor.app.model.appliances.IrButton;

import java.util.List;

/** The buttons of a remote: a tap chooses one; a long press offers rename, learn and remove. */
public class SelectCustomRemoteViewAdapter extends RecyclerView.Adapter<SwitchControlViewAdapter.ViewHolder> {
    public interface ButtonManipulationListener {
        void onClick(IrButton button, ImageView switchBackground, int index);

        void onRemove(IrButton button, int index);

        void onEdit(IrButton button, int index);

        void onLearn(IrButton button, int index);
    }

    private final Context mContext;
    private final List<IrButton> mButtons;
    private final ButtonManipulationListener mListener;

    public SelectCustomRemoteViewAdapter(Context context, List<IrButton> buttons, ButtonManipulationListener listener) {
        mContext = context;
        mButtons = buttons;
        mListener = listener;
    }

    @NonNull
    @Override
    public SwitchControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SwitchControlViewAdapter.ViewHolder holder = new SwitchControlViewAdapter.ViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_switch, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The tile's background image goes along with the button, so the listener can change
            // that view directly.
            if (pos != RecyclerView.NO_POSITION) mListener.onClick(mButtons.get(pos), holder.background, pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return true;
            IrButton b = mButtons.get(pos);
            // Labels and runnables are in the same order: rename runs onEdit, learn onLearn and
            // remove onRemove, all with the button and position read at the long press.
            ItemActions.show(mContext, new int[]{R.string.rename, R.string.learn, R.string.remove},
                    () -> mListener.onEdit(b, pos), () -> mListener.onLearn(b, pos), () -> mListener.onRemove(b, pos));
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchControlViewAdapter.ViewHolder holder, int position) {
        IrButton b = mButtons.get(position);
        int image = ItemActions.drawable(mContext, b.getButtonName());
        holder.icon.setImageResource(image);
        // ItemActions.drawable gives 0 both for a null name and for a name that matches no
        // drawable, and either case puts the name in the title.
        holder.title.setText(image == 0 ? b.getButtonName() : b.getButtonLabel());
        // Gray when the button holds no value, green once it has one.
        holder.background.setImageResource(b.getButtonValue() == null ? R.drawable.switch_back_gray : R.drawable.switch_back_green);
    }

    @Override
    public int getItemCount() {
        return mButtons.size();
    }
}
