package sys.social.clubhouseun.appkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows can be tapped: a row whose holder is a ClickableRow and whose view
 * has no click listener of its own gets its holder's onClick.
 */
public class UsableRecyclerView extends RecyclerView {

    public interface ClickableRow {
        void onClick();
    }

    public UsableRecyclerView(@NonNull Context context) {
        super(context);
    }

    public UsableRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ClickableRow && !child.hasOnClickListeners()) {
            child.setOnClickListener(v -> ((ClickableRow) holder).onClick());
        }
    }
}
