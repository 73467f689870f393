/*
 * Backs a GridView page. cells holds the page's labels and counts maps class labels to book
 * counts. A label found in counts shows as a class with its count. Any other label, such as a page
 * cell, shows as it is. setData replaces the page and redraws it.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melleza.R;

import java.util.List;
import java.util.Map;

/**
 * One page of the home class grid: a cell per class, with its book count, and the "&lt;" and "&gt;" page
 * cells.
 */
public class GridAdapter extends BaseAdapter {
    private final Context context;
    private final Map<String, String> counts;
    private List<String> cells;

    public GridAdapter(Context context, List<String> cells, Map<String, String> counts) {
        this.context = context;
        this.cells = cells;
        this.counts = counts;
    }

    public void setData(List<String> cells) {
        this.cells = cells;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the GridView offers one and inflates a new one otherwise.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_class_item, parent, false);
        String text = cells.get(position);
        // The lookup picks the form: with counts {"9": "12"}, cell "9" shows "Class 9" and "12
        // Books", while cell ">" shows ">" with an empty count.
        String count = counts.get(text);
        ((TextView) cell.findViewById(R.id.gridClass)).setText(count == null ? text : "Class " + text);
        ((TextView) cell.findViewById(R.id.gridCount)).setText(count == null ? "" : count + " Books");
        return cell;
    }
}
