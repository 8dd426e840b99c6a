/*
 * Adapter behind the history picker and the suggestion list: each row shows a WebDetail's title
 * above its url. Filtering runs one database query per typed text, and publishing replaces all of
 * the adapter's items with that query's result. When a completion view picks a suggestion,
 * convertResultToString puts the entry's url into the field, not its title.
 */
package com.telvafen.videodownloader.mydown;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telvafen.videodownloader.mydown.model.WebDetail;

import java.util.ArrayList;

/**
 * Rows of title and url; the filter lists the history and bookmark entries whose url or title
 * contains the typed text.
 */
public class ListSuggestAdapter extends ArrayAdapter<WebDetail> {

    public ListSuggestAdapter(Context context, ArrayList<WebDetail> items) {
        // simple_list_item_2 holds two TextViews. Naming text1 here lets ArrayAdapter bind its
        // default toString text into it, and getView then overwrites that text with the title.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getUrl());
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            // performFiltering runs on the Filter's worker thread, so the query does not block the
            // UI. A null constraint, as when the field is cleared, becomes an empty string, and
            // SQLite's instr(x, '') returns 1, so every history and bookmark row matches.
            ArrayList<WebDetail> found = AppController.getInstance().getDBConnect().getListSuggest(text == null ? "" : text.toString());
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results) {
            // With auto-notify off, clear() and addAll() do not each trigger a redraw. The single
            // notifyDataSetChanged() at the end redraws once and turns notifying back on.
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<WebDetail>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object result) {
            // The url is the text written into the completion field when the user picks a row.
            return ((WebDetail) result).getUrl();
        }
    };
}
