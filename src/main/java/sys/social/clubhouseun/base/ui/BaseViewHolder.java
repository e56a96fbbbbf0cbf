package sys.social.clubhouseun.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row inflated from a layout and bound to one item: adapters call bind, rows fill their views in
 * onBind.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    protected T item;

    public BaseViewHolder(Context context, int layout) {
        this(context, layout, new FrameLayout(context));
    }

    public BaseViewHolder(Context context, int layout, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    public final void bind(T item) {
        this.item = item;
        onBind(item);
    }

    public abstract void onBind(T item);

    public T getItem() {
        return item;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }
}
