/*
 * Wraps one ready-made view as a one-row adapter, so it can be added as a section of a combined
 * list. The same view instance is handed out each time a holder is created.
 */
package sys.social.clubhouseun.base.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-row section showing a fixed view, such as a section's title.
 */
public class HeaderHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final View view;

    public HeaderHolder(View view) {
        this.view = view;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A view can have only one parent, so it is taken out of any earlier one before being
        // wrapped again.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
