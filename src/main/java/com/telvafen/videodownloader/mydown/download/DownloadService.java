/*
 * Worker that records a download request and streams its url to a file. IntentService handles
 * intents one at a time on a single background thread, in arrival order, so downloads never
 * overlap. The row is inserted with progress 1 before any network access, and START carries the
 * new row id. UPDATE follows every buffer read with the bytes so far and the announced total. Only
 * a completed copy sets progress 2, records the size in MB and sends SUCCESS.
 */
package com.telvafen.videodownloader.mydown.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.telvafen.videodownloader.mydown.AppController;
import com.telvafen.videodownloader.mydown.model.ItemDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Takes action ...download.PUT with the item as JSON in extra "detail", stores it and fetches its url
 * to its path, one download after another, broadcasting START, UPDATE and SUCCESS with the item's id.
 */
public class DownloadService extends IntentService {
    private static final String ACTION = "com.telvafen.downloadvideo.mydownloader.service.download.";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extra "detail" holds an ItemDownload as JSON, and Gson fills its fields by name.
        ItemDownload item = new Gson().fromJson(intent.getStringExtra("detail"), ItemDownload.class);
        DBConnect db = AppController.getInstance().getDBConnect();
        // Progress 1 is written into the inserted row, so any list read from the database shows
        // the item as started.
        item.setProgress(1);
        item.setId(db.addItemDownload(item));
        sendBroadcast(new Intent(ACTION + "START").putExtra("index", item.getId()));
        File file = new File(item.getPath());
        // Creates any missing folders on the way to the target path.
        file.getParentFile().mkdirs();
        try {
            URLConnection connection = new URL(item.getUrl()).openConnection();
            // getContentLength returns -1 when the server sends no length, and listeners then
            // receive size -1 in every UPDATE.
            int size = connection.getContentLength();
            int downloaded = 0;
            // Reads up to 64 KB at a time. A 10 MB file therefore gives at least 160 UPDATE
            // broadcasts, and more whenever read returns fewer bytes.
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    sendBroadcast(new Intent(ACTION + "UPDATE").putExtra("index", item.getId())
                            .putExtra("downloaded", downloaded).putExtra("size", size));
                }
            }
            item.setProgress(2);
            // Converts bytes to MB: 5,242,880 bytes / 1024 / 1024 = 5.0.
            item.setSize(downloaded / 1024f / 1024f);
            db.updateItemDownload(item);
            sendBroadcast(new Intent(ACTION + "SUCCESS").putExtra("index", item.getId()).putExtra("size", item.getSize()));
        } catch (IOException e) {
            // On an I/O error the row keeps progress 1, no SUCCESS is sent, and any partly written
            // file stays at the path.
            Log.e("DownloadService", "Download failed: " + item.getUrl(), e);
        }
    }
}
