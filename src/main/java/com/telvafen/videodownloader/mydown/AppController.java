/*
 * Acts as the app's process-wide object: on start it creates a download folder on external
 * storage, opens DBConnect, records itself in a static field and loads a private SharedPreferences
 * file. A Volley RequestQueue and an ImageLoader are built lazily and share the one queue. The
 * preference methods store a password, an email, a sync flag and two counters. The counters gate
 * the interstitial ads and the rate prompt. They also store a startup page choice, which
 * getStartupUrl resolves to a blank string, the stored homepage or the last history URL from the
 * database. The static network helpers work through the recorded instance and return false until
 * onCreate has set it.
 */
package com.telvafen.videodownloader.mydown;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.download.DBConnect;
import com.telvafen.videodownloader.mydown.utils.LruBitmapCache;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppController extends Application {

    /**
     * Default tag for any queued request given no tag, so cancelPendingRequests(TAG) cancels all
     * of them.
     */
    public static final String TAG = AppController.class.getSimpleName();
    public static final String APP_NAME = "com.telvafen.videodownloader";

    /**
     * Compared with a strict greater-than, so the interstitial check first passes once the use
     * count reaches 3.
     */
    private static final int SHOW_INTERSTITIAL_AFTER_USE = 2;
    /**
     * Compared with greater-or-equal, so the rate prompt becomes possible after the second
     * recorded download.
     */
    private static final int SHOW_RATE_APP_AFTER_DOWNLOAD = 2;

    public DBConnect dbconnect;

    /**
     * Static and set only in onCreate, so it is null until the Application has been created.
     */
    public static File rootDirectory;
    public static final String DEFAULT_PAGE = "https://www.google.com";
    public static final String BLANK_PAGE = "";

    /**
     * Assigned after dbconnect is built, so any caller that gets a non-null instance also gets a
     * ready DBConnect.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    // preference
    private SharedPreferences preference;
    public static final String TAG_PASSWORD = "pasuwaado";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_PASSWORD_SYNCHRONIZE = "synchronize";
    public static final String TAG_TIME_USE_APP = "useapp";
    public static final String TAG_TIME_DOWNLOAD = "download";
    public static final String TAG_SHOULD_RATE_APP = "rateapp";
    public static final String TAG_HOMEPAGE_URL = "homepageurl";
    public static final String TAG_STATUP_TYPE = "homepagetype";
    public static final String TAG_ENABLE_HISTORY = "enablehistory";
    public static final int TYPE_HOMEPAGE_LAST_PAGE = 2;
    public static final int TYPE_HOMEPAGE_BLANK = 0;
    public static final int TYPE_HOMEPAGE_URL = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // create folder
        rootDirectory = new File(Environment.getExternalStorageDirectory() + "/downloader");
        // mkdir creates only this last folder level; its parent is the external storage root.
        if (!rootDirectory.exists())
            rootDirectory.mkdir();
        // database
        dbconnect = new DBConnect(this);
        mInstance = this;
        // preference, read directly by the use-count, rating, homepage and history methods
        preference = getPreference();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public DBConnect getDBConnect() {
        return dbconnect;
    }

    public void clearDataDownload() {
        deleteDirectory(rootDirectory);
    }

    /**
     * Deletes depth-first, emptying each subfolder before the folder itself, because File.delete
     * fails on a non-empty directory. Failures on children are not reported; the result is only
     * that of deleting path itself, so a missing path gives false. When listFiles gives null, as
     * for a plain file, it returns true at once and leaves the path in place. Called with
     * rootDirectory, it removes the folder too, and only the next onCreate creates it again.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Opens the file named by the app_name string resource once and caches it in the field; later
     * calls reuse that object.
     */
    public SharedPreferences getPreference() {
        if (preference == null)
            preference = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        return preference;
    }

    public ImageLoader getImageLoader() {
        // Called first so mRequestQueue is non-null before the ImageLoader is built on it.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache());
        }
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Uses the application context so the queue is not bound to any activity's lifetime.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued, because the queue is created only on first
        // use.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    /**
     * Preference
     */
    public void setPassword(String pass) {
        // The setters go through getPreference, so they work even if the field is still null.
        preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(TAG_PASSWORD, pass);
        editor.apply();
    }

    public void removePassword() {
        preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(TAG_PASSWORD);
        editor.apply();
    }

    public String getPassword() {
        preference = getPreference();
        return preference.getString(TAG_PASSWORD, null);
    }

    public void setSynchronizeStatus(boolean status) {
        preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(TAG_PASSWORD_SYNCHRONIZE, status);
        editor.apply();
    }

    public boolean getSynchronizeStatus() {
        preference = getPreference();
        // Unset means true, so syncing counts as on until it is turned off explicitly.
        return preference.getBoolean(TAG_PASSWORD_SYNCHRONIZE, true);
    }

    public String getEmail() {
        preference = getPreference();
        return preference.getString(TAG_EMAIL, null);
    }

    public void setEmail(String email) {
        preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(TAG_EMAIL, email);
        editor.apply();
    }

    public void removeEmail() {
        preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(TAG_EMAIL);
        editor.apply();
    }

    public boolean shouldShowInterstitialAds() {
        // Reads the field directly, so this and the later methods that do the same need onCreate
        // to have run. Example: three addTimeUseApp calls give 3 > 2, which is true.
        return preference.getInt(TAG_TIME_USE_APP, 0) > SHOW_INTERSTITIAL_AFTER_USE;
    }

    public void addTimeUseApp() {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next getInt already sees time+1.
        int time = preference.getInt(TAG_TIME_USE_APP, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_TIME_USE_APP, time+1);
        editor.apply();
    }

    public boolean isFirstTimeUseApp() {
        // True only until addTimeUseApp has been called once.
        return preference.getInt(TAG_TIME_USE_APP, 0) == 0;
    }

    public void addDownloadTime() {
        int time = preference.getInt(TAG_TIME_DOWNLOAD, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_TIME_DOWNLOAD, time+1);
        editor.apply();
    }

    public void disableShowRateApp() {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(TAG_SHOULD_RATE_APP, false);
        editor.apply();
    }

    public boolean shouldShowRateApp() {
        // Needs both that disableShowRateApp was never called and that at least two downloads were
        // counted; e.g. a count of 2 with the flag unset gives true.
        return preference.getBoolean(TAG_SHOULD_RATE_APP, true) && preference.getInt(TAG_TIME_DOWNLOAD, 0) >= SHOW_RATE_APP_AFTER_DOWNLOAD;
    }

    public String getHomepageUrl() {
        // Falls back to DEFAULT_PAGE when no homepage has been stored.
        return preference.getString(TAG_HOMEPAGE_URL, DEFAULT_PAGE);
    }

    public String getNewPageUrl() {
        return getStartupUrl();
    }

    public void setHomepageUrl(String homepage) {
        SharedPreferences.Editor editor = preference.edit();
        if (!homepage.startsWith("http://") && !homepage.startsWith("https://"))
            homepage = "http://" + homepage;
        editor.putString(TAG_HOMEPAGE_URL, homepage);
        editor.apply();
    }

    public String getStartupUrl() {
        String startupUrl;
        // 0 or unset gives BLANK_PAGE, 1 gives the stored homepage, and any other value, including
        // TYPE_HOMEPAGE_LAST_PAGE (2), asks the database for the last history URL.
        switch (getPreference().getInt(TAG_STATUP_TYPE, TYPE_HOMEPAGE_BLANK)) {
            case TYPE_HOMEPAGE_BLANK: {
                startupUrl = BLANK_PAGE;
                break;
            }
            case TYPE_HOMEPAGE_URL: {
                startupUrl = getHomepageUrl();
                break;
            }
            default: {
                startupUrl = dbconnect.getlastHistoryUrl();
                break;
            }
        }
        return startupUrl;
    }

    public int getStatupPageType() {
        return getPreference().getInt(TAG_STATUP_TYPE, TYPE_HOMEPAGE_BLANK);
    }

    public void setStatupPageType(int type) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(TAG_STATUP_TYPE, type);
        editor.apply();
    }

    public void enableHistory(boolean isEnabled) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(TAG_ENABLE_HISTORY, isEnabled);
        editor.apply();
    }

    public boolean isEnableHistory() {
        return preference.getBoolean(TAG_ENABLE_HISTORY, true);
    }

    public static boolean isConnectedWifi() {
        // Returns false before onCreate has set mInstance, and also when there is no active
        // network.
        if (mInstance == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline() {
        if (mInstance == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo newInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return newInfo != null && newInfo.isConnectedOrConnecting();
    }
    public static boolean isValidEmailAddress(String s) {
        Pattern regex = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
        Matcher m = regex.matcher(s.trim());
        return m.matches();
    }

    public String getPhone() {
        // Gives "serial_deviceId", or "N_deviceId" when the SIM serial is null, empty or the text
        // "null". Any exception is caught and the value reached so far is returned: "" if the
        // serial lookup throws, or the bare serial if only the device ID lookup throws.
        String phone_number = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phone_number = mTelephonyMgr.getSimSerialNumber();
            if (phone_number == null) {
                phone_number = "";
            }
            if (phone_number.equalsIgnoreCase("null")) {
                phone_number = "";
            }
            if (phone_number.equalsIgnoreCase("")) {
                phone_number = "N_" + mTelephonyMgr.getDeviceId();
            } else {
                phone_number = phone_number + "_" + mTelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phone_number;
    }
}
