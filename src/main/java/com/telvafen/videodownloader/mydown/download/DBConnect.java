/*
 * SQLite store for the app's downloads, browsing history and bookmarks, opened once as one
 * writable database held for the object's lifetime. Each table has an autoincrement id that the
 * reads use for ordering: downloads oldest first, history and bookmarks newest first. A download
 * row is inserted when a download starts and later updated with its progress and size. History and
 * bookmark rows are plain title and url pairs, searched with a case-insensitive substring match
 * for suggestions.
 */
package com.telvafen.videodownloader.mydown.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvafen.videodownloader.mydown.AppController;
import com.telvafen.videodownloader.mydown.model.ItemDownload;
import com.telvafen.videodownloader.mydown.model.WebDetail;

import java.util.ArrayList;

public class DBConnect extends SQLiteOpenHelper {
    private static final String HISTORY = "history";
    private static final String BOOKMARK = "bookmark";
    private static final String DOWNLOAD = "download";
    // ?1 is the typed text in lower case.
    private static final String CONTAINS = " WHERE instr(lower(url), ?1) OR instr(lower(title), ?1)";

    private final SQLiteDatabase db;

    public DBConnect(Context context) {
        super(context, "downloader.db", null, 1);
        // Opening the database in the constructor runs onCreate on first use, so the tables exist
        // before any method below touches db.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, path TEXT, progress INTEGER, mode INTEGER, size REAL)");
    }

    /**
     * Version 1 is the only schema, and there are no migration steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Downloads
     */
    public ArrayList<ItemDownload> getAllItemDownloads(int mode) {
        ArrayList<ItemDownload> list = new ArrayList<>();
        // mode is bound as a string. Because the column has INTEGER affinity, SQLite converts '1'
        // to 1 before comparing, so the match still works.
        Cursor cursor = db.rawQuery("SELECT id, name, url, path, progress, mode, size FROM download WHERE mode = ? ORDER BY id", new String[]{String.valueOf(mode)});
        while (cursor.moveToNext()) {
            ItemDownload item = new ItemDownload();
            item.setId(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setUrl(cursor.getString(2));
            item.setPath(cursor.getString(3));
            item.setProgress(cursor.getInt(4));
            item.setMode(cursor.getInt(5));
            // size is stored as REAL and read back as a float, in MB.
            item.setSize(cursor.getFloat(6));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    public int addItemDownload(ItemDownload item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("url", item.getUrl());
        values.put("path", item.getPath());
        values.put("progress", item.getProgress());
        values.put("mode", item.getMode());
        values.put("size", item.getSize());
        // insert returns the new row id, or -1 if the insert fails. The cast narrows that long id
        // to an int.
        return (int) db.insert(DOWNLOAD, null, values);
    }

    public void updateItemDownload(ItemDownload item) {
        ContentValues values = new ContentValues();
        // Only progress and size change after the insert; name, url, path and mode stay as they
        // were when the row was added.
        values.put("progress", item.getProgress());
        values.put("size", item.getSize());
        db.update(DOWNLOAD, values, "id = ?", new String[]{String.valueOf(item.getId())});
    }

    public void deleteItemDownloads(int mode) {
        // Removes every row of the mode in one statement. Files on disk are not touched;
        // SettingActivity.resetAll deletes them before calling this.
        db.delete(DOWNLOAD, "mode = ?", new String[]{String.valueOf(mode)});
    }

    /**
     * History and bookmarks
     */
    public ArrayList<WebDetail> getListSuggest(String text) {
        // ?1 appears four times in the query but is bound once by the single argument. Lowercasing
        // here matches lower() in the SQL, so 'Video' finds 'video.html'. UNION also drops a title
        // and url pair that exists in both tables.
        return getWebDetails("SELECT title, url FROM history" + CONTAINS + " UNION SELECT title, url FROM bookmark" + CONTAINS, text.toLowerCase());
    }

    /**
     * type 0 gives the history, 1 the bookmarks, newest first.
     */
    public ArrayList<WebDetail> getListWeb(int type) {
        // Any type other than 1 reads the history.
        return getWebDetails("SELECT title, url FROM " + (type == 1 ? BOOKMARK : HISTORY) + " ORDER BY id DESC");
    }

    private ArrayList<WebDetail> getWebDetails(String sql, String... args) {
        ArrayList<WebDetail> list = new ArrayList<>();
        // The varargs go straight in as bind arguments; with none, an empty array binds nothing.
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            WebDetail item = new WebDetail();
            item.setTitle(cursor.getString(0));
            item.setUrl(cursor.getString(1));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    public boolean containItemBookmark(String url) {
        // Counts exact url matches only, so two urls that differ by a trailing slash count as
        // different entries.
        return DatabaseUtils.queryNumEntries(db, BOOKMARK, "url = ?", new String[]{url}) > 0;
    }

    public void addItemBookmark(WebDetail item) {
        addWebDetail(BOOKMARK, item);
    }

    public boolean containItemHistory(String url) {
        return DatabaseUtils.queryNumEntries(db, HISTORY, "url = ?", new String[]{url}) > 0;
    }

    public void deleteHistory(String url) {
        db.delete(HISTORY, "url = ?", new String[]{url});
    }

    public void addItemHistory(WebDetail item) {
        addWebDetail(HISTORY, item);
    }

    private void addWebDetail(String table, WebDetail item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        // The insert does not check for duplicates. Callers that want one row per url must check
        // containItemBookmark or containItemHistory first.
        db.insert(table, null, values);
    }

    public String getlastHistoryUrl() {
        Cursor cursor = db.rawQuery("SELECT url FROM history ORDER BY id DESC LIMIT 1", null);
        // An empty history gives AppController.BLANK_PAGE instead of null.
        String url = cursor.moveToFirst() ? cursor.getString(0) : AppController.BLANK_PAGE;
        cursor.close();
        return url;
    }
}
