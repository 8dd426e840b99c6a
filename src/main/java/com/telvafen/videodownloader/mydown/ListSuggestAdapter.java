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
 * Rows of title and url; the filter keeps the entries whose url or title contains the typed text.
 */
public class ListSuggestAdapter extends ArrayAdapter<WebDetail> {
    private final ArrayList<WebDetail> allItems;

    public ListSuggestAdapter(Context context, ArrayList<WebDetail> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(items));
        allItems = items;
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
            String typed = text == null ? "" : text.toString().toLowerCase();
            ArrayList<WebDetail> found = new ArrayList<>();
            for (WebDetail item : allItems) {
                if (contains(item.getUrl(), typed) || contains(item.getTitle(), typed))
                    found.add(item);
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<WebDetail>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object result) {
            return ((WebDetail) result).getUrl();
        }
    };

    private static boolean contains(String value, String typed) {
        return value != null && value.toLowerCase().contains(typed);
    }
}
