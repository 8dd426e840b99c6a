/*
 * Drives the main browser activity under Robolectric and checks what it loads, records and opens.
 * setUp builds a fresh activity through its whole start-up and takes the app's shared DB
 * connection, so assertions read exactly what the activity wrote. The helpers below read the
 * WebView shadow's last loaded URL, fire page events through the installed WebViewClient, and
 * submit text the way the keyboard does. Dialogs and looper work go through Helpers. The
 * exact-list assertions on the DB assume each test starts with no history or bookmarks.
 */
package com.telvafen.videodownloader.mydown;

import static com.telvafen.videodownloader.mydown.Helpers.click;
import static com.telvafen.videodownloader.mydown.Helpers.dialog;
import static com.telvafen.videodownloader.mydown.Helpers.idle;
import static com.telvafen.videodownloader.mydown.Helpers.type;
import static com.telvafen.videodownloader.mydown.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.download.DBConnect;
import com.telvafen.videodownloader.mydown.history.HistoryActivity;
import com.telvafen.videodownloader.mydown.model.WebDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private DownloadedActivity activity;
    private DBConnect db;

    @Before
    public void setUp() {
        // setup() runs create, start, resume and visible, so the start-up page load, the help
        // screen launch and the permission request have all happened before a test begins.
        activity = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        db = AppController.getInstance().getDBConnect();
    }

    private String loaded() {
        // Only the most recent loadUrl argument is kept, so each assertion must come straight
        // after the load it checks.
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    private WebViewClient client() {
        // Calling this client's callbacks by hand stands in for real page events, so no network is
        // needed.
        return shadowOf(activity.webview).getWebViewClient();
    }

    private void enter(String text) {
        activity.address.setText(text);
        // The editor action submits the address; the text alone is only what the activity reads
        // when it is submitted.
        activity.address.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Keeps list order and drops titles, so tests can compare visit order with a plain list.
     */
    private static List<String> urls(List<WebDetail> list) {
        List<String> urls = new ArrayList<>();
        for (WebDetail item : list)
            urls.add(item.getUrl());
        return urls;
    }

    @Test
    public void startShowsTheBrowserOnTheStartupPageWithHelpAndThePermission() {
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.drawerLayout);
        assertNotNull(activity.navigationView);
        assertNotNull(activity.address);
        assertTrue(AppController.rootDirectory.isDirectory());
        assertTrue(activity.getDatabasePath("downloader.db").isFile());
        // With no start-up setting saved, the first load is the blank page.
        assertEquals(AppController.BLANK_PAGE, loaded());
        // A first start opens the help screen.
        assertEquals(ActivityHelp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only a denied grant result is passed, with an empty permissions array, under request
        // code 100, the code this check answers to.
        activity.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Grant", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining the explanation dialog closes the browser instead of running without storage.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedAddressLoadsAndAFailingPageSearchesForIt() {
        enter("example.com");
        // A bare host gets an http scheme put in front of it.
        assertEquals("http://example.com", loaded());
        enter("https://example.com/a b");
        // An address that already has a scheme loads unchanged, space included.
        assertEquals("https://example.com/a b", loaded());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The failed address is sent to a search with the
        // whole URL form-encoded: ':' becomes %3A, '/' becomes %2F and the space becomes '+'.
        client().onReceivedError(activity.webview, -2, "", loaded());
        assertEquals("https://www.google.com/search?q=https%3A%2F%2Fexample.com%2Fa+b", loaded());
        // A failure on the search page itself does not wrap the search URL in a second search; the
        // last load stays the same.
        client().onReceivedError(activity.webview, -2, "", loaded());
        assertEquals("https://www.google.com/search?q=https%3A%2F%2Fexample.com%2Fa+b", loaded());
    }

    @Test
    public void refreshAndBackGoBackOrAskToExit() {
        shadowOf(activity).clickMenuItem(R.id.action_refresh_page);
        assertEquals(1, shadowOf(activity.webview).getReloadInvocations());
        // While the WebView has history, back steps within it and does not leave the app.
        shadowOf(activity.webview).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());

        shadowOf(activity.webview).setCanGoBack(false);
        // With no history left, back asks to exit, and confirming finishes the activity.
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedPagesAreRecordedOnceNewestLastAndHistoryLoadsThePickedOne() {
        client().onPageFinished(activity.webview, "http://a.test/");
        client().onPageFinished(activity.webview, "http://b.test/");
        client().onPageFinished(activity.webview, "http://a.test/");
        // An empty URL is never recorded.
        client().onPageFinished(activity.webview, "");
        // Type 0 is the history list. The repeat visit to a.test adds no second row and does not
        // move the first, so the list stays in first-visit order.
        assertEquals(Arrays.asList("http://a.test/", "http://b.test/"), urls(db.getListWeb(0)));

        AppController.getInstance().setStatupPageType(AppController.TYPE_HOMEPAGE_LAST_PAGE);
        DownloadedActivity next = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        // The last-page start-up uses the last finished page, a.test, not the last row of the
        // list, b.test.
        assertEquals("http://a.test/", shadowOf(next.webview).getLastLoadedUrl());

        activity.navigationView.getMenu().performIdentifierAction(R.id.ic_drawer_history, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Building the history screen from the captured intent gives it the extras the browser
        // chose.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is b.test, the second row, the same order as getListWeb(0).
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // The picked URL only reaches the browser through this result, which the browser then
        // loads.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals("http://b.test/", loaded());
    }

    @Test
    public void addToBookmarkSavesTitleAndAddressOnceAndBookmarksListsThem() {
        activity.webview.loadUrl("http://a.test/");
        shadowOf(activity).clickMenuItem(R.id.action_add_to_bookmark);
        // The bookmark dialog's title field is filled before saving, so the stored title is the
        // one typed.
        type(R.id.title, "Page A");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.containItemBookmark("http://a.test/"));
        assertEquals("Page A", db.getListWeb(1).get(0).getTitle());
        // A bookmark goes only to list type 1; no history row is made without a finished page.
        assertFalse(db.containItemHistory("http://a.test/"));

        shadowOf(activity).clickMenuItem(R.id.action_add_to_bookmark);
        // A second bookmark of the same URL shows this toast and no dialog.
        assertEquals("URL đã tồn tại in bookmark", ShadowToast.getTextOfLatestToast());

        activity.navigationView.getMenu().performIdentifierAction(R.id.ic_drawer_bookmark, 0);
        // The bookmarks drawer item opens the same list screen as history, with type 1 in the
        // extras.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("type", 0));
    }

    @Test
    public void typingListsMatchingSuggestionsAndPickingOneLoadsIt() throws InterruptedException {
        WebDetail video = new WebDetail();
        video.setTitle("Video site");
        video.setUrl("http://videos.test/");
        db.addItemHistory(video);
        WebDetail news = new WebDetail();
        news.setTitle("News");
        news.setUrl("http://news.test/");
        db.addItemBookmark(news);

        activity.address.setText("E");
        // "E" matches both saved entries though neither holds an upper-case E, so matching ignores
        // case and covers history and bookmarks together. Filtering finishes off the main thread,
        // hence the polling.
        waitFor(() -> activity.addressAdapter.getCount() == 2);
        activity.address.setText("Ne");
        // "Ne" leaves only the bookmarked news entry.
        waitFor(() -> activity.addressAdapter.getCount() == 1);
        // A throwaway ListView on the same adapter gives the click listener a parent to read
        // position 0 from.
        ListView list = new ListView(activity);
        list.setAdapter(activity.addressAdapter);
        activity.address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // The load is posted to the main looper, so it must run before the check.
        idle();
        assertEquals("http://news.test/", loaded());
    }
}
