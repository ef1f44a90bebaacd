/*
 * Keeps every location in allItems and the filtered subset in shownItems, which alone backs the
 * RecyclerView's positions and count. The constructor marks the leading fastest entry checked from
 * the FASTEST_SERVER preference, then shows all items. setMode rebuilds shownItems from allItems
 * on each call and redraws the list, so switching modes never loses items.
 */
package software.renrafen.proxyrack.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.activity.MainActivity;

/**
 * The locations to choose from: the "Fastest server" row first, then the servers. A row's tag is
 * its Item; the row's layout sends taps to the activity's itemClick.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    /**
     * The filter for setMode: free mode keeps items with free set, premium mode keeps those
     * without it.
     */
    public enum Mode {
        MODE_SHOW_ALL,
        MODE_SHOW_FREE,
        MODE_SHOW_PREMIUM
    }

    public static class Item {
        public boolean checked;
        public boolean free;
        public String name;

        public Item(boolean checked, boolean free, boolean fastest, boolean header, String name, String image) {
            this.checked = checked;
            this.free = free;
            this.name = name;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View premium;
        final View checked;

        ViewHolder(View row) {
            super(row);
            name = row.findViewById(R.id.name_text);
            premium = row.findViewById(R.id.premium_text);
            checked = row.findViewById(R.id.checked_image);
        }
    }

    private final List<Item> allItems = new ArrayList<>();
    private final List<Item> shownItems = new ArrayList<>();

    public LocationListAdapter(Context context, List<Item> items) {
        boolean fastestChosen = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(MainActivity.FASTEST_SERVER, false);
        // The fastest entry is created as free, so it appears in the all and free modes but not in
        // the premium one.
        allItems.add(new Item(fastestChosen, true, true, false, context.getString(R.string.fastest_server), null));
        allItems.addAll(items);
        setMode(Mode.MODE_SHOW_ALL);
    }

    public void setMode(Mode mode) {
        shownItems.clear();
        for (Item item : allItems) {
            // Worked cases: all mode adds every item; free mode compares true with item.free, so
            // only free items pass; premium mode compares false with item.free, so only non-free
            // items pass.
            if (mode == Mode.MODE_SHOW_ALL || (mode == Mode.MODE_SHOW_FREE) == item.free) {
                shownItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item item = shownItems.get(position);
        // The tag lets a click handler get the Item from the tapped row itself.
        holder.itemView.setTag(item);
        holder.name.setText(item.name);
        // Both marks are set on every bind because holders are recycled; INVISIBLE keeps the check
        // mark's space so rows line up.
        holder.premium.setVisibility(item.free ? View.GONE : View.VISIBLE);
        holder.checked.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }
}
