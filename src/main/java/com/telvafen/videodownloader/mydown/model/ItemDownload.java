/*
 * Plain holder for one download, filled from the JSON sent to DownloadService and from rows of the
 * download table.
 */
package com.telvafen.videodownloader.mydown.model;

public class ItemDownload {
    /**
     * Database row id, assigned by DBConnect.addItemDownload; it stays 0 until that insert.
     */
    private int id;
    private String name;
    private String url;
    /**
     * Full path of the target file. DownloadService creates its parent folders before writing.
     */
    private String path;
    /**
     * 0 waiting, 1 started, 2 finished.
     */
    private int progress;
    /**
     * 0 public, 1 private.
     */
    private int mode;
    /**
     * In MB, set when the download is finished.
     */
    private float size;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
