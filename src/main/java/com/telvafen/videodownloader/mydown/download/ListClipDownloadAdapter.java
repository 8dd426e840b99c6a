/*
 * List adapter for the downloads of one mode. It keeps the very ArrayList it was given, so callers
 * can change items and then refresh. changeData swaps the mode and the list together. getItemByID
 * maps a row id, such as the index DownloadService broadcasts, back to its item.
 */
package com.telvafen.videodownloader.mydown.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.model.ItemDownload;

import java.util.ArrayList;

/**
 * The downloads of one mode (0 public, 1 private): name, size or state, and progress.
 */
public class ListClipDownloadAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<ItemDownload> data;
    private int mode;

    public ListClipDownloadAdapter(Context context, ArrayList<ItemDownload> data, int mode) {
        this.context = context;
        // The list is kept by reference, so changes made through getData() appear after
        // notifyDataSetChanged().
        this.data = data;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public ArrayList<ItemDownload> getData() {
        return data;
    }

    public void changeData(int mode, ArrayList<ItemDownload> data) {
        this.mode = mode;
        this.data = data;
        notifyDataSetChanged();
    }

    public ItemDownload getItemByID(int id) {
        // A linear search that returns null when the id is not in the current list, for example
        // after changeData switched to the other mode.
        for (ItemDownload item : data) {
            if (item.getId() == id)
                return item;
        }
        return null;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ItemDownload getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are database ids, so they stay stable when list positions shift.
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused through convertView, and every field below is set again so nothing
        // carries over from the previous item.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_clip_download, parent, false);
        ItemDownload item = getItem(position);
        // Progress 2 is the only finished state, giving the size text (5.04 shows as 5.0MB) and a
        // full bar. Progress 1 shows Downloading, any other value shows Waiting, and the bar stays
        // at 0, so byte-level progress is not drawn.
        boolean finished = item.getProgress() == 2;
        ((TextView) view.findViewById(R.id.item_clip_local_title)).setText(item.getName());
        ((TextView) view.findViewById(R.id.item_clip_local_progress_title)).setText(finished
                ? String.format("%.1fMB", item.getSize()) : item.getProgress() == 1 ? "Downloading" : "Waiting");
        ((ProgressBar) view.findViewById(R.id.item_clip_local_downloadprogress)).setProgress(finished ? 100 : 0);
        return view;
    }
}
