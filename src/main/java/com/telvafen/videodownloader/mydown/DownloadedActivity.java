/*
 * Hosts an in-app browser that finds videos on loaded pages and offers to play or download them.
 * onCreate wires up a navigation drawer, an address bar with history and bookmark suggestions, and
 * a WebView whose client injects a script after each page load. The script reports video sources
 * back through JavaScriptInterface, which posts each one to downloadDialog on the main thread, and
 * download hands the chosen URL to DownloadService as JSON. A runScript flag in MyWebViewClient,
 * cleared in onPageStarted, limits the injection to once per page load. Interstitial ads appear on
 * every third use of two drawer actions, counted in default SharedPreferences.
 */
package com.telvafen.videodownloader.mydown;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.dialog.DialogFeedback;
import com.telvafen.videodownloader.mydown.download.DBConnect;
import com.telvafen.videodownloader.mydown.download.DownloadService;
import com.telvafen.videodownloader.mydown.history.HistoryActivity;
import com.telvafen.videodownloader.mydown.model.ItemDownload;
import com.telvafen.videodownloader.mydown.model.WebDetail;
import com.telvafen.videodownloader.mydown.request.Request;
import com.telvafen.videodownloader.mydown.setting.SettingActivity;
import com.telvafen.videodownloader.mydown.utils.AccentRemover;

import java.util.ArrayList;

/**
 * One activity holds the whole browser state: the address field, the WebView and the suggestion
 * adapter are shared by the listeners, the WebView client and the JavaScript bridge.
 */
public class DownloadedActivity extends AppCompatActivity  {
    private Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener;
    InterstitialAd mInterstitialAd;
    /**
     * Parsed form of the text last submitted from the address bar; onReceivedError reuses it as
     * the search query, and it stays null until the first submission.
     */
    private String textUserType;
    public static final String TAG = "XMOB Download";
    /**
     * Interstitial that createInterstitial builds and loadInterstitial refills; the two counter
     * methods display it through displayInterstitial.
     */
    private InterstitialAd interstitial;
    private static final int REQUEST_PERMISSION_CODE = 100;
    /**
     * Preference key for the counter behind showInterstitial; NEW_PAGE below keys the separate
     * counter behind showInterstitialHistory.
     */
    public static final String START_GAME_COUNT = "START_GAME_COUNT";
    public static final String NEW_PAGE = "NEW_PAGE";
    /**
     * Request code shared by the bookmark, history and settings screens; onActivityResult treats
     * any OK result with this code as a URL to open.
     */
    private static final int CODE_HISTORY = 6591;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        AppController.getInstance().getPreference();

        // The ad is created first, so its first load is already under way before the user can
        // reach a drawer action that shows it.
        createInterstitial();


        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // The drawer is closed before acting so it does not stay open over the new screen
                // or page.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.ic_drawer_download:
                        // Counts this visit and shows the interstitial on every third one before
                        // the download manager opens.
                        showInterstitial();
                        startActivity(new Intent(DownloadedActivity.this, VideoManagerActivity.class));
                        break;
                    case R.id.ic_drawer_new_page:
                        // New page resets both the address bar and the WebView to the configured
                        // startup URL, using its own ad counter.
                        showInterstitialHistory();
                        address.setText(AppController.getInstance().getStartupUrl());
                        webview.loadUrl(AppController.getInstance().getStartupUrl());
                        break;
                    case R.id.ic_drawer_bookmark: {
                        Intent intent = new Intent(DownloadedActivity.this, HistoryActivity.class);
                        // The type extra differs per entry: the bookmark item passes 1 and the
                        // history item below passes 0.
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, CODE_HISTORY);
                        break;
                    }
                    case R.id.ic_drawer_history: {
                        Intent intent = new Intent(DownloadedActivity.this, HistoryActivity.class);
                        intent.putExtra("type", 0);
                        startActivityForResult(intent, CODE_HISTORY);
                        break;
                    }
                    case R.id.ic_drawer_setting:
                        Intent intent = new Intent(DownloadedActivity.this, SettingActivity.class);
                        // Settings is started for a result with the same request code, so an OK
                        // result from it that carries a url extra would also be loaded by
                        // onActivityResult.
                        startActivityForResult(intent, CODE_HISTORY);
                        break;
                    case R.id.ic_drawer_help:
                        startActivity(new Intent(DownloadedActivity.this, ActivityHelp.class));
                        break;
                    case R.id.ic_drawer_feedback:
                        showFeedback();
                        break;
                    case R.id.ic_drawer_rate:
                        goToApp();
                        break;
                    case R.id.ic_drawer_other_app:
                        goToStore();
                        break;
                }
                // Unchecking the item and returning false keep any drawer entry from staying
                // highlighted as selected.
                menuItem.setChecked(false);
                return false;
            }

        });


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionbar = getSupportActionBar();

        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // The toggle ties the toolbar's home icon to the drawer; its open and close hooks are
        // empty overrides.
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // syncState makes the icon match the drawer's current state once setup is done.
        actionBarDrawerToggle.syncState();

        address = findViewById(R.id.address);

        // Suggestions drop down below the toolbar rather than directly under the text field.
        address.setDropDownAnchor(R.id.toolbar);
        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Adapter items are WebDetail records, so choosing one loads its URL, hides the
                // keyboard and closes the drawer.
                WebDetail detail = (WebDetail) adapterView.getItemAtPosition(position);
                address.setText(detail.getUrl());
                webview.loadUrl(detail.getUrl());
                hideKeyboard();
                drawerLayout.closeDrawers();
            }
        });
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // The database is queried on every change, but the result only seeds the adapter
                // on the first change; after that, the existing adapter's filter narrows the list
                // for the new text.
                ArrayList<WebDetail> detail = AppController.getInstance().getDBConnect().getListSuggest(charSequence.toString());
                if (addressAdapter == null) {
                    addressAdapter = new ListSuggestAdapter(DownloadedActivity.this, detail);
                    address.setAdapter(addressAdapter);
                } else {
                    addressAdapter.getFilter().filter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // JavaScript must stay enabled, because video detection depends on the script injected in
        // onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // Stops page scripts from opening windows on their own.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        // The bridge name must match the _VideoEnabledWebView identifier that the injected script
        // calls; renaming either side breaks video detection.
        webview.addJavascriptInterface(new JavaScriptInterface(), "_VideoEnabledWebView");
        webview.setWebViewClient(new MyWebViewClient(this));
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME done action submits the address; other actions do nothing here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String url = address.getText().toString();
                    // Kept for onReceivedError, which searches for this text if the page fails to
                    // load.
                    textUserType = Request.parse(url);
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    webview.loadUrl("");
                    webview.loadUrl(url);
                    hideKeyboard();
                    drawerLayout.closeDrawers();
                }
                // Returning false lets the editor also run its default handling of the action.
                return false;
            }
        });
        // Initial page; its onPageFinished triggers the first video scan.
        webview.loadUrl(AppController.getInstance().getStartupUrl());
        // Storage access is asked for at startup, before any download can be started.
        checkGrandPermission();
        if (AppController.getInstance().isFirstTimeUseApp()) {
            startActivity(new Intent(this, ActivityHelp.class));
        }
        AppController.getInstance().addTimeUseApp();

    }

    /**
     * Opens a publisher search in a store app, falling back to the web store page when no activity
     * handles the market scheme.
     */
    public void goToStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(("market://search?q=pub:Sample Publisher"))));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(("http://play.google.com/store/search?q=pub:Sample Publisher"))));
        }
    }

    /**
     * The counter persists across launches in default SharedPreferences. Each call adds one and
     * shows the ad when the new value is a multiple of 3: a stored 2 becomes 3 and shows the ad, 4
     * and 5 do not, and 6 does.
     */
    public void showInterstitial() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int count = sp.getInt(START_GAME_COUNT, 0);
        SharedPreferences.Editor spe = sp.edit();
        count++;
        Log.i("COUNT: ", count + "");
        spe.putInt(START_GAME_COUNT, count);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // count for the next call.
        spe.apply();
        if (count % 3 == 0) {
            displayInterstitial();
        }
    }

    /**
     * Same every-third-call rule as showInterstitial, but on the NEW_PAGE counter, so the two
     * drawer actions are counted independently.
     */
    public void showInterstitialHistory() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int count = sp.getInt(NEW_PAGE, 0);
        SharedPreferences.Editor spe = sp.edit();
        count++;
        spe.putInt(NEW_PAGE, count);
        spe.apply();
        if (count % 3 == 0) {
            displayInterstitial();
        }
    }

    /**
     * Builds the interstitial once and starts its first load. Closing an ad triggers a fresh load
     * so another is ready for the next display. Failures during setup are only logged.
     */
    public void createInterstitial() {
        try {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitial();
                }
            });
            loadInterstitial();
        } catch (Exception ex) {
            Log.i("show ads", "fail!!");
        }
    }

    /**
     * Each call sends a new default ad request into the shared interstitial.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Shows whatever the interstitial currently holds; it is called only from the two counter
     * methods.
     */
    public void displayInterstitial() {
        interstitial.show();
    }

    /**
     * Opens the rating page for this package in the store app first, and the web page if launching
     * the store app throws any exception.
     */
    public void goToApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));

        }
    }


    /**
     * Requests write and read storage access when write access is missing. If the system says a
     * rationale is due (the user denied before), a non-cancelable dialog offers to ask again or to
     * finish the activity; otherwise the system prompt is shown directly. If access is already
     * granted, nothing happens.
     */
    public void checkGrandPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                dialog.setTitle("Could not use app");
                dialog.setMessage("Access to external storage is denied.");
                dialog.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ActivityCompat.requestPermissions(DownloadedActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    }
                });
                dialog.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, which is write access because it is listed first in
        // every request. An empty result array, as when the prompt is interrupted, counts as
        // denied.
        if (requestCode == REQUEST_PERMISSION_CODE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

            // Same blocking dialog as in checkGrandPermission; choosing Grant asks again, so the
            // user loops here until access is granted or the app is exited.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            dialog.setTitle("Could not use app");
            dialog.setMessage("Access to external storage is denied.");
            dialog.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ActivityCompat.requestPermissions(DownloadedActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                }
            });
            dialog.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * address and webview are set in onCreate and read by the listeners and the WebView client;
     * addressAdapter stays null until the first text change in the address bar creates it.
     */
    AutoCompleteTextView address;
    WebView webview;
    ListSuggestAdapter addressAdapter;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bookmark, history and settings screens all return here; an OK result is expected to
        // carry the URL to open in the url extra.
        if (requestCode == CODE_HISTORY && resultCode == RESULT_OK) {
            webview.loadUrl(data.getStringExtra("url"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and only asks to exit when there is nothing
        // left to go back to.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            showExitAlert();
        }

    }

    /**
     * Bookmarks the current page. If its URL is already stored, a toast is shown; otherwise a
     * dialog lets the user edit the title before the title and URL are saved.
     */
    public void showAddToBookmarkDialog() {
        final String title = webview.getTitle();
        // This local shadows the address field and holds the page URL, not the address bar text.
        final String address = webview.getUrl();
        final DBConnect db = AppController.getInstance().getDBConnect();
        if (db.containItemBookmark(address)) {
            Toast.makeText(this, "URL đã tồn tại in bookmark", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            dialog.setIcon(R.drawable.ic_bookmark_black_24dp);
            dialog.setTitle("Add to Bookmark");
            // Cancel has no listener, so it only dismisses the dialog without saving.
            dialog.setNegativeButton("Cancel", null);
            final View view = getLayoutInflater().inflate(R.layout.dialog_bookmark, null);
            final EditText titleEditText = view.findViewById(R.id.title);
            final TextView addressEditText = view.findViewById(R.id.address);
            titleEditText.setText(title);
            addressEditText.setText(address);
            dialog.setView(view);
            dialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebDetail item = new WebDetail();
                    item.setTitle(titleEditText.getText().toString());
                    item.setUrl(addressEditText.getText().toString());
                    db.addItemBookmark(item);
                }
            });
            dialog.show();
        }

    }

    private void showFeedback() {
        new DialogFeedback().show(getSupportFragmentManager(), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions act on the current page; unhandled items pass to the superclass.
        switch (item.getItemId()) {
            case R.id.action_refresh_page:
                webview.reload();
                break;
            case R.id.action_add_to_bookmark:
                showAddToBookmarkDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before finishing; Cancel just dismisses the dialog.
     */
    public void showExitAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dialog.setMessage("Do you want to exit app?");
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Ad listener that logs each ad event and finishes the activity when an ad is closed.
     */
    class LoggingAdListener extends AdListener {

        @Override
        public void onAdClosed() {
            Log.v("XMOB", "onAdClosed");
            finish();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.v("XMOB", "onAdFailedToLoad :" + errorCode);
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLoaded() {
            Log.v("XMOB", "onAdLoaded");
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            Log.v("XMOB", "onAdOpened");
            super.onAdOpened();
        }
    }

    /**
     * Object exposed to page JavaScript as _VideoEnabledWebView; only methods annotated with
     * JavascriptInterface can be reached from the page.
     */
    public class JavaScriptInterface {

        /**
         * Receives the list of video sources from the script. WebView calls bridge methods on a
         * background thread, so each URL is posted to the main looper before a dialog is built. An
         * empty list shows nothing, and three sources give three stacked dialogs.
         */
        @JavascriptInterface
        public void notifyVideoEnd(final String[] listurl) // Called by the script injected in onPageFinished
        {
            Log.d(TAG, "GOT total Video : " + listurl.length);
            if (listurl.length > 0) {
                for (int i = 0; i < listurl.length; i++) {
                    // Copied into a final local so the posted Runnable captures this iteration's
                    // index.
                    final int index = i;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog(listurl[index]);
                        }
                    });

                }
            }
        }

    }


    /**
     * Asks what to do with one video URL. Open plays it in VideoPlayerActivity, passing the URL as
     * the path extra; Download starts a download named after the current page title. Each download
     * increments a counter and may then show a rating prompt.
     */
    public void downloadDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle("Do you want to download video");

        builder.setNegativeButton("Open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(DownloadedActivity.this, VideoPlayerActivity.class);
                intent.putExtra("path", url);
                startActivity(intent);
            }
        });
        final View view = getLayoutInflater().inflate(R.layout.dialog_download, null);
        final TextView message = view.findViewById(R.id.message);
        // The full URL is shown in the dialog body.
        message.setText(url);
        builder.setView(view);
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Mode 0 means the file is named from the page title with an .mp4 extension.
                download(url, 0, webview.getTitle());
                AppController.getInstance().addDownloadTime();
                // Rating prompt: "No, thanks" and "Rate" both call disableShowRateApp, while
                // "Later" only dismisses, so a later download may ask again.
                if (AppController.getInstance().shouldShowRateApp()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle("Rate Our App");
                    builder.setCancelable(false);
                    builder.setMessage("If you love our app, please take a moment to rate it");
                    builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppController.getInstance().disableShowRateApp();
                        }
                    });
                    builder.setNeutralButton("Later", null);
                    builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppController.getInstance().disableShowRateApp();
                            String packager = getApplicationContext().getPackageName();
                            Log.v("XMOB",packager);
                            try {
                                // Store app first, then the web store page if no activity handles
                                // the market link.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packager)));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packager)));
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
        builder.show();
    }

    /**
     * Packs a download request into an ItemDownload, serializes it to JSON under the detail extra
     * and starts DownloadService with its PUT action. Mode 1 names the file after the current time
     * in milliseconds with no extension, e.g. 1234567890123; any other mode uses the cleaned title
     * plus .mp4. The display name is the cleaned title either way, and the file always sits
     * directly under AppController.rootDirectory.
     */
    public void download(String url, int mode, String name) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.telvafen.downloadvideo.mydownloader.service.download.PUT");
        ItemDownload item = new ItemDownload();
        item.setUrl(url);
        String fileName;
        String clideName = String.valueOf(System.currentTimeMillis());
        String nameFile = AccentRemover.getNameFromURL(name);
        Log.i("videoname", nameFile);
        if (mode == 1) {
            fileName = clideName;
        } else {
            fileName = nameFile + ".mp4";
        }
        item.setName(nameFile);
        item.setPath(AppController.rootDirectory.getPath() + "/" + fileName);
        // New items start at progress 0, and the mode travels with the item in the JSON.
        item.setProgress(0);
        item.setMode(mode);
        intent.putExtra("detail", new Gson().toJson(item));
        startService(intent);
    }

    /**
     * WebViewClient that keeps the address bar and history in step with navigation, injects the
     * video-scanning script once per page, and falls back to a web search on load errors.
     */
    public class MyWebViewClient extends WebViewClient {
        DownloadedActivity activity;

        public MyWebViewClient(DownloadedActivity activity) {
            this.activity = activity;
        }

        /**
         * True once the scan script has run or a video link has been offered for the current page;
         * onPageStarted clears it. While it is false, navigations are intercepted and checked for
         * video file types.
         */
        public boolean runScript = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            boolean needReturn;
            if (!runScript) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                needReturn = true;
                if (extension != null) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType != null && mimeType.toLowerCase().contains("video")) {
                        downloadDialog(url);
                        runScript = true;
                        needReturn = true;
                    }
                    if (needReturn) {
                        view.loadUrl(url);
                    }
                }
            } else {
                needReturn = super.shouldOverrideUrlLoading(view, url);
            }
            return needReturn;
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            // Each new page gets its own scan, and the address bar shows the URL being loaded.
            runScript = false;
            address.setText(url);
            address.clearFocus();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppController app = AppController.getInstance();
            DBConnect db = app.getDBConnect();
            // Empty URLs are skipped, as is everything when history is disabled. An existing entry
            // for the URL is deleted before the new one is added, so each URL is stored once with
            // its latest title.
            if (!url.equals("") && app.isEnableHistory()) {
                if (db.containItemHistory(url)) {
                    db.deleteHistory(url);
                }
                WebDetail item = new WebDetail();
                item.setTitle(view.getTitle());
                item.setUrl(url);
                db.addItemHistory(item);
            }
            // onPageFinished can fire more than once per load; the flag keeps the script from
            // being injected again until the next onPageStarted.
            if (!runScript) {
                Log.v(TAG, "onPageFinished : " + url);
                // Collects the sources of the page's video elements and hands them to notifyVideoEnd
                String javascript = "javascript:" +
                        "var vids = document.getElementsByTagName('video');" +
                        "var listsrc = [];" +
                        "for (var i =0; i< vids.length ; i++ ) { " +
                        "if (vids[i].src.length >0) { " +
                        "listsrc[listsrc.length]=vids[i].src;" +
                        "} else { " +
                        "var sources = vids[i].getElementsByTagName('source');" +
                        "if (sources.length > 0) { listsrc[listsrc.length]=sources[0].src; }" +
                        "} " +
                        "} " +
                        "_VideoEnabledWebView.notifyVideoEnd( listsrc );";
                Log.v(TAG, javascript);
                // Loading a javascript: URL runs the script inside the current page instead of
                // navigating away.
                webview.loadUrl(javascript);
                runScript = true;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failed load turns into a Google search for the last submitted address text. A
            // failing search URL is excluded, so the fallback cannot keep retrying itself in a
            // loop.
            if (!failingUrl.contains("https://www.google.com/search?")) {
                webview.loadUrl("https://www.google.com/search?q=" + textUserType);
            }
        }
    }

    /**
     * Hides the soft keyboard using the address field's window token.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
    }
}
