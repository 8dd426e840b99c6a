/*
 * Runs the download flow end to end against a local HTTP server. setUp fills a 300 000-byte video
 * with seeded random bytes and serves it for any path ending in .mp4, with a 404 for anything
 * else. Every request first waits on the release latch, so a test can inspect the in-progress
 * state before any bytes are sent. download() confirms the dialog and runs the service the
 * activity started, and tests then poll the shared DB with waitFor while the service works on its
 * own threads.
 */
package com.telvafen.videodownloader.mydown;

import static com.telvafen.videodownloader.mydown.Helpers.click;
import static com.telvafen.videodownloader.mydown.Helpers.dialog;
import static com.telvafen.videodownloader.mydown.Helpers.idle;
import static com.telvafen.videodownloader.mydown.Helpers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.download.DBConnect;
import com.telvafen.videodownloader.mydown.download.DownloadService;
import com.telvafen.videodownloader.mydown.model.ItemDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300 000 bytes is 300000 / 1024 / 1024 ≈ 0.286 MB, which the manager shows as 0.3MB.
     */
    private final byte[] video = new byte[300_000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private DownloadedActivity browser;
    private DBConnect db;

    @Before
    public void setUp() throws Exception {
        // A fixed seed keeps the served content the same on every run.
        new Random(7).nextBytes(video);
        server = Helpers.serve(exchange -> {
            try {
                // The wait is capped at 10 s and its result ignored, so a request whose test never
                // releases it still gets answered.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            int status = exchange.getRequestURI().getPath().endsWith(".mp4") ? 200 : 404;
            // A length of -1 tells HttpServer the 404 has no body.
            exchange.sendResponseHeaders(status, status == 200 ? video.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200)
                    out.write(video);
            }
        });
        browser = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        db = AppController.getInstance().getDBConnect();
    }

    @After
    public void tearDown() {
        // Releases any request still blocked before stopping, and stop(0) waits for no grace
        // period.
        release.countDown();
        server.stop(0);
    }

    /** Download in the dialog, then the service run as Android runs a started one. */
    private DownloadService download() {
        // The positive button is Download. It starts the service rather than calling it, so the
        // started intent is captured below.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(browser).getNextStartedService();
        assertEquals("com.telvafen.downloadvideo.mydownloader.service.download.PUT", intent.getAction());
        // startCommand(0, 1) delivers the intent as onStartCommand with flags 0 and start id 1.
        // The service is returned so a test can check that it stopped itself.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void pageVideoDownloadsIntoTheFolderAndTheManagerFollowsIt() throws Exception {
        String url = Helpers.url(server, "/clip.mp4");
        browser.webview.loadUrl("Phim đẹp: tập 1"); // Robolectric's WebView gives the url as the title
        // Reports the video URL the way page script would, and its dialog is posted to the main
        // looper.
        browser.new JavaScriptInterface().notifyVideoEnd(new String[]{url});
        idle();
        download();
        // The row is written as soon as the download starts, in the public list, mode 0.
        waitFor(() -> db.getAllItemDownloads(0).size() == 1);

        VideoManagerActivity manager = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.list_video);
        TextView state = (TextView) list.getChildAt(0).findViewById(R.id.item_clip_local_progress_title);
        // The server is still holding the response, so the row must show its in-progress state.
        assertEquals("Downloading", state.getText().toString());
        release.countDown();
        // Progress 2 marks a finished download and 1 an unfinished one.
        waitFor(() -> db.getAllItemDownloads(0).get(0).getProgress() == 2);
        idle();

        // The file is named after the page title with its accents dropped and ':' turned into '_'.
        File file = new File(AppController.rootDirectory, "Phim dep_ tap 1.mp4");
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        ItemDownload item = (ItemDownload) list.getItemAtPosition(0);
        assertEquals(2, item.getProgress());
        // Size is kept in megabytes as a float: 300000 / 1024 / 1024 ≈ 0.2861.
        assertEquals(video.length / 1024f / 1024f, item.getSize(), 0.001f);
        state = (TextView) list.getChildAt(0).findViewById(R.id.item_clip_local_progress_title);
        assertEquals("0.3MB", state.getText().toString());
        assertEquals(100, ((ProgressBar) list.getChildAt(0).findViewById(R.id.item_clip_local_downloadprogress)).getProgress());

        // Tapping a finished row opens the player on the saved file.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = shadowOf(manager).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(file.getPath(), shadowOf(view).getVideoPath());
    }

    @Test
    public void updatesReachTheVisibleRowOfAScrolledList() {
        for (int i = 0; i < 30; i++) {
            ItemDownload item = new ItemDownload();
            item.setName("clip " + i);
            item.setProgress(1);
            db.addItemDownload(item);
        }
        VideoManagerActivity manager = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.list_video);
        // Scrolling to 20 puts row 22 away from the first child views, so the update must find its
        // row through the visible offset.
        list.setSelection(20);
        idle();
        // index is the download's DB id. 5242880 bytes is 5 MB and 10485760 is 10 MB, so the row
        // reads 5.0MB/10.0MB.
        manager.sendBroadcast(new Intent("com.telvafen.downloadvideo.mydownloader.service.download.UPDATE")
                .putExtra("index", 22).putExtra("downloaded", 5242880).putExtra("size", 10485760));
        idle();
        // Child views are counted from the first visible row, so that position is subtracted.
        View row = list.getChildAt(21 - list.getFirstVisiblePosition()); // id 22 is at position 21
        assertEquals("5.0MB/10.0MB", ((TextView) row.findViewById(R.id.item_clip_local_progress_title)).getText().toString());
    }

    @Test
    public void aFailedDownloadIsNotMarkedFinished() throws Exception {
        // Released at once so the 404 comes straight back.
        release.countDown();
        browser.downloadDialog(Helpers.url(server, "/missing"));
        DownloadService service = download();
        // On a failed request the service stops itself, and this waits for that.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The row stays at progress 1, the unfinished state.
        assertEquals(1, db.getAllItemDownloads(0).get(0).getProgress());
        assertEquals("video", db.getAllItemDownloads(0).get(0).getName()); // the blank page has no title
    }

    @Test
    public void linkToAVideoOffersItOpenPlaysItAndTheSecondDownloadAsksForARating() {
        String url = "http://videos.test/movie.mp4";
        // A link ending in .mp4 is taken over, so true means the WebView does not load it and a
        // dialog is offered.
        assertTrue(browser.new MyWebViewClient(browser).shouldOverrideUrlLoading(browser.webview, url));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens the video with its URL as the "path" extra.
        assertEquals(url, shadowOf(browser).getNextStartedActivity().getStringExtra("path"));

        browser.downloadDialog(url);
        click(DialogInterface.BUTTON_POSITIVE);
        // The first download does not ask for a rating.
        assertFalse(AppController.getInstance().shouldShowRateApp());
        browser.downloadDialog(url);
        click(DialogInterface.BUTTON_POSITIVE);
        // The second one does, and this dialog's negative button is "No, thanks".
        assertEquals("No, thanks", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining clears the flag, so no later download asks again.
        assertFalse(AppController.getInstance().shouldShowRateApp());

        // With no app store, Rate opens the store's web page.
        AppController.getInstance().getPreference().edit().putBoolean(AppController.TAG_SHOULD_RATE_APP, true).apply();
        // With this on, starting an activity that nothing resolves throws, so the store-app intent
        // fails.
        shadowOf(browser.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.telvafen.videodownloader"));
        // Only the store's web URL can resolve, which forces the fallback.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        browser.downloadDialog(url);
        click(DialogInterface.BUTTON_POSITIVE);
        // The first click downloads and the second presses Rate on the rating dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(browser).getNextStartedActivity().getDataString());
        assertFalse(AppController.getInstance().shouldShowRateApp());
    }
}
