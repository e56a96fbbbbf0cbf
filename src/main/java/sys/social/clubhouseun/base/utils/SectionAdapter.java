/*
 * Concatenates child adapters into one list. A global position is mapped to a child by walking the
 * sections in order and subtracting each one's item count. viewTypes is a registry whose index is
 * the view type RecyclerView sees, so onCreateViewHolder depends on getItemViewType having
 * registered that index first. Child change events are re-sent with the section's starting offset
 * added.
 */
package sys.social.clubhouseun.base.utils;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One adapter made of several, shown one after the other. Each section's changes are passed on at
 * the section's place in the whole, and each (section, view type) pair gets a view type of its own.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RecyclerView.Adapter> sections = new ArrayList<>();
    /**
     * Each entry is {section index, child view type}. Entries are only appended, so a type already
     * handed out stays valid.
     */
    private final List<int[]> viewTypes = new ArrayList<>();

    public void addSection(RecyclerView.Adapter section) {
        sections.add(section);
        section.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(offsetOf(section) + start, count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                // Example: with sections of 3 and 5 items, 2 rows inserted at 1 in the second
                // section become an insert at 4.
                notifyItemRangeInserted(offsetOf(section) + start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(offsetOf(section) + start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // A move is passed on as a full change rather than as two offset positions.
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sums the counts of the sections before this one; an adapter that was never added yields the
     * total of all sections.
     */
    private int offsetOf(RecyclerView.Adapter section) {
        int offset = 0;
        for (RecyclerView.Adapter s : sections) {
            if (s == section) {
                break;
            }
            offset += s.getItemCount();
        }
        return offset;
    }

    /** The section that shows the given position. */
    public RecyclerView.Adapter getSectionAt(int position) {
        for (RecyclerView.Adapter section : sections) {
            // Example: with counts 1 and 4, position 3 skips the first section (3 - 1 = 2) and
            // lands on row 2 of the second; a position past the end gives null.
            if (position < section.getItemCount()) {
                return section;
            }
            position -= section.getItemCount();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter section : sections) {
            count += section.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerView.Adapter section = getSectionAt(position);
        int index = sections.indexOf(section);
        int type = section.getItemViewType(position - offsetOf(section));
        // Linear search of the registered pairs; a pair not seen before gets the next index.
        for (int i = 0; i < viewTypes.size(); i++) {
            if (viewTypes.get(i)[0] == index && viewTypes.get(i)[1] == type) {
                return i;
            }
        }
        viewTypes.add(new int[]{index, type});
        return viewTypes.size() - 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int[] sectionType = viewTypes.get(viewType);
        return sections.get(sectionType[0]).onCreateViewHolder(parent, sectionType[1]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerView.Adapter section = getSectionAt(position);
        section.onBindViewHolder(holder, position - offsetOf(section));
    }
}
