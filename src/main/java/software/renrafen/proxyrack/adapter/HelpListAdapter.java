/*
 * Shows question-and-answer rows with at most one answer expanded at a time. openPosition is the
 * only state: the shared row listener toggles it and redraws the whole list, and onBindViewHolder
 * shows the content only for the row at that position. setItems swaps the data and collapses every
 * row.
 */
package software.renrafen.proxyrack.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.model.QuestionsAnswers;

/**
 * FAQ rows: each shows its title, and a tap shows or hides its content.
 */
public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            content = row.findViewById(R.id.content_text);
        }
    }

    private final LayoutInflater inflater;
    private final RecyclerView recyclerView;
    private ArrayList<QuestionsAnswers> items;
    /**
     * Position of the expanded row, or NO_POSITION when all rows are collapsed.
     */
    private int openPosition = RecyclerView.NO_POSITION;

    /**
     * One listener serves every row; it asks the RecyclerView for the tapped row's position, which
     * is why the adapter keeps that view.
     */
    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View row) {
            int position = recyclerView.getChildAdapterPosition(row);
            // Example: with no row open, a tap on row 2 opens it; a second tap closes it; a tap on
            // row 3 while row 2 is open moves the opening to row 3.
            openPosition = position == openPosition ? RecyclerView.NO_POSITION : position;
            notifyDataSetChanged();
        }
    };

    public HelpListAdapter(Context context, ArrayList<QuestionsAnswers> items, RecyclerView recyclerView) {
        this.inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
        setItems(items);
    }

    public void setItems(ArrayList<QuestionsAnswers> items) {
        // A null list becomes an empty one, so binding and counting never meet null. No notify is
        // made here; a caller replacing the items of a list already shown has to call
        // notifyDataSetChanged.
        this.items = items != null ? items : new ArrayList<QuestionsAnswers>();
        openPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.item_faq, parent, false);
        row.setOnClickListener(rowClick);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QuestionsAnswers item = items.get(position);
        holder.title.setText(item.title);
        holder.content.setText(item.content);
        // Set on every bind both ways, because recycled holders keep the visibility of the row
        // they showed before.
        holder.content.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
