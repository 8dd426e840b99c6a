/*
 * Lists downloaded items from the database in one of two modes, public (0) or private (1), chosen
 * with a spinner. Switching to private needs a stored password. With none, the create-password
 * dialog opens and the spinner snaps back to public. Otherwise a confirm dialog is shown, and its
 * success is remembered for the life of the activity. A broadcast receiver, registered from
 * onResume to onPause, updates rows as the download service reports start, progress and success.
 * The options menu shows password actions based on the stored password, the email and the current
 * mode, and updateUIreset returns the list to public.
 */
package com.telvafen.videodownloader.mydown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.dialog.DialogConfirmPassword;
import com.telvafen.videodownloader.mydown.dialog.DialogCreatePassword;
import com.telvafen.videodownloader.mydown.download.ListClipDownloadAdapter;
import com.telvafen.videodownloader.mydown.model.ItemDownload;
import com.telvafen.videodownloader.mydown.setting.SettingActivity;

public class VideoManagerActivity extends AppCompatActivity {

    /**
     * Values match the spinner positions ("Public" at 0, "Private" at 1) and the mode passed to
     * getAllItemDownloads. Inside this class MODE_PRIVATE hides Context.MODE_PRIVATE.
     */
    private static final int MODE_PRIVATE = 1;
    private static final int MODE_PUBLIC = 0;
    private ListClipDownloadAdapter adapter;
    /**
     * Once true it stays true until the activity is destroyed, so later switches to private skip
     * the confirm dialog.
     */
    private boolean isVerifyPassword = false;
    private ListView listView;
    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_manager);

        listView = findViewById(R.id.list_video);
        // Starts in public mode to match the spinner's initial position 0.
        adapter = new ListClipDownloadAdapter(this, AppController.getInstance().getDBConnect().getAllItemDownloads(MODE_PUBLIC),MODE_PUBLIC);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ItemDownload item = (ItemDownload)adapterView.getItemAtPosition(i);
                // progress 2: download finished
                if(item.getProgress()== 2){
                    // Clicks on unfinished items do nothing; a finished item's file path is handed
                    // to the player under the "path" extra.
                    Intent intent = new Intent(VideoManagerActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("path", item.getPath());
                    startActivity(intent);
                }
            }
        });

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionbar = getSupportActionBar();
        // Non-null here because setSupportActionBar was just given the toolbar.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        spinner = findViewById(R.id.video_mode);
        spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item_mode, new String[]{"Public", "Private"}));
        // onItemSelected also fires for the spinner's first layout and for every setSelection call
        // below. Each of those calls ends in the mode == adapter.getMode() case and does nothing,
        // so no reload loops occur.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int mode, long l) {
                // check if don't have password
                if(mode == MODE_PRIVATE) {
                    // With no password stored, the create dialog opens and the list stays public.
                    if(AppController.getInstance().getPassword() == null){
                        new DialogCreatePassword().show(getSupportFragmentManager(),null);
                        spinner.setSelection(MODE_PUBLIC);
                    }else if (!isVerifyPassword) {
                    // Snaps back to Public first, so the spinner shows Public while the dialog is
                    // open; only success moves it to Private.
                    spinner.setSelection(MODE_PUBLIC);
                    DialogConfirmPassword.newInstance(new DialogConfirmPassword.OnPassword() {
                        @Override
                        public void onPasswordSuccess() {
                            // Set before setSelection(mode), so the re-fired onItemSelected takes
                            // the verified branch, finds the adapter already in that mode and does
                            // nothing.
                            isVerifyPassword = true;
                            if(mode != adapter.getMode()) {
                                adapter.changeData(mode,AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                                spinner.setSelection(mode);
                                // Rebuilds the menu so the change-password item follows the new
                                // mode.
                                supportInvalidateOptionsMenu();
                            }
                        }

                        @Override
                        public void onPasswordCancel() {
                            spinner.setSelection(MODE_PUBLIC);
                        }
                    }).show(getSupportFragmentManager(), null);
                } else {
                        // Verified earlier in this activity, so the private list loads without
                        // asking again.
                        if(mode != adapter.getMode()) {
                            adapter.changeData(mode,AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                            spinner.setSelection(mode);
                            supportInvalidateOptionsMenu();
                        }
                    }
                } else {

                    // Public needs no password, so switching back from private reloads the public
                    // list directly.
                    if(mode != adapter.getMode()) {
                        adapter.changeData(mode,AppController.getInstance().getDBConnect().getAllItemDownloads(mode));
                        spinner.setSelection(mode);
                        supportInvalidateOptionsMenu();
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register download receiver
        IntentFilter filter = new IntentFilter();
        // These action strings must match the ones the download service sends. Broadcasts sent
        // while the activity is paused are not received.
        filter.addAction("com.telvafen.downloadvideo.mydownloader.service.download.START");
        filter.addAction("com.telvafen.downloadvideo.mydownloader.service.download.UPDATE");
        filter.addAction("com.telvafen.downloadvideo.mydownloader.service.download.SUCCESS");
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Each action finds the item by the ID in the "index" extra and ignores items that belong to
     * the mode not shown.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.telvafen.downloadvideo.mydownloader.service.download.UPDATE")){
                int index = intent.getIntExtra("index", -1);
                // Byte counts arrive as int extras and become megabytes: 5242880 bytes gives 5.0.
                float downloaded = intent.getIntExtra("downloaded",0)/1024f/1024f;
                float size = intent.getIntExtra("size",0)/1024f/1024f;
                ItemDownload item = adapter.getItemByID(index);
                if(item != null && item.getMode() == adapter.getMode()){
                    // Example: 2.5 of 10.0 MB gives 25. With size 0 and nothing downloaded, 0/0 is
                    // NaN, which casts to 0.
                    int progressPercent = (int) (100f*downloaded/size);
                    // Example: list index 7 with first visible position 5 gives child 2.
                    View view = listView.getChildAt(adapter.getData().indexOf(item) - listView.getFirstVisiblePosition());
                    // Children count from the first visible row; getChildAt returns null for a row
                    // that is scrolled out of sight, and then nothing is drawn.
                    if(view!=null) {
                        ((TextView) view.findViewById(R.id.item_clip_local_progress_title)).setText(String.format("%.1fMB/%.1fMB",downloaded,size));
                        ((ProgressBar) view.findViewById(R.id.item_clip_local_downloadprogress)).setProgress(progressPercent);
                    }
                }
            } else if(action.equals("com.telvafen.downloadvideo.mydownloader.service.download.SUCCESS")){
                int indexSuccess = intent.getIntExtra("index", -1);
                // The size for a finished download comes as a float extra and is stored as is,
                // unlike the int byte counts in UPDATE.
                float size = intent.getFloatExtra("size",0);
                ItemDownload item = adapter.getItemByID(indexSuccess);
                if(item != null && item.getMode() == adapter.getMode()){
                    int index = adapter.getData().indexOf(item);
                    // Progress 2 marks the item finished, which makes a click on it open the
                    // player; notifyDataSetInvalidated redraws every row.
                    adapter.getItem(index).setProgress(2);
                    adapter.getItem(index).setSize(size);
                    adapter.notifyDataSetInvalidated();
                }
            } else if(action.equals("com.telvafen.downloadvideo.mydownloader.service.download.START")){
                int indexItemStart = intent.getIntExtra("index", -1);
                ItemDownload item = adapter.getItemByID(indexItemStart);
                if(item != null && item.getMode() == adapter.getMode()){
                    int index = adapter.getData().indexOf(item);
                    // Progress 1 marks the item as started.
                    adapter.getItem(index).setProgress(1);
                    adapter.notifyDataSetInvalidated();
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_private_download, menu);
        // With no password, change and forget are hidden. With one, create is hidden, change shows
        // only in private mode and forget only when an email is stored. Reset is never hidden
        // here.
        if(AppController.getInstance().getPassword() == null){
            menu.findItem(R.id.action_change_password).setVisible(false);
            menu.findItem(R.id.action_forget_password).setVisible(false);
        }else{
            menu.findItem(R.id.action_create_password).setVisible(false);

            if(adapter.getMode() == MODE_PUBLIC)
                menu.findItem(R.id.action_change_password).setVisible(false);

            if(AppController.getInstance().getEmail() == null){
                menu.findItem(R.id.action_forget_password).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; the password and reset items hand this activity to the
        // SettingActivity helpers.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_create_password:
                SettingActivity.createPassword(this);
                break;
            case R.id.action_change_password:
                SettingActivity.changePassword(this);
                break;
            case R.id.action_forget_password:
                SettingActivity.forgetPassword(this);
                break;
            case R.id.action_reset_factory:
                SettingActivity.resetAll(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateUIreset() {
        // Returns to the public list only if private is shown; isVerifyPassword is left set. The
        // setSelection call re-fires the spinner listener, which finds the mode unchanged and does
        // nothing.
        if(adapter.getMode() != MODE_PUBLIC) {
            adapter.changeData(MODE_PUBLIC,AppController.getInstance().getDBConnect().getAllItemDownloads(MODE_PUBLIC));
            spinner.setSelection(MODE_PUBLIC);
            supportInvalidateOptionsMenu();
        }
    }
}
