/*
 * Robolectric tests of app-wide behaviour reached through AppController and the browser activity.
 * They cover drawer items that start screens or intents, the feedback dialog's check, Volley text
 * and image requests against a local HTTP server, the network-state helpers, and AppController's
 * own helpers. All tests share the AppController singleton, so settings changed in one, such as
 * the startup page type, can still hold in a later one.
 */
package com.telvafen.videodownloader.mydown;

import static com.telvafen.videodownloader.mydown.Helpers.click;
import static com.telvafen.videodownloader.mydown.Helpers.dialog;
import static com.telvafen.videodownloader.mydown.Helpers.idle;
import static com.telvafen.videodownloader.mydown.Helpers.type;
import static com.telvafen.videodownloader.mydown.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;
import com.telvafen.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    /**
     * Triggers a drawer item as if tapped and reports what it started. An explicit intent gives
     * its component class name, an implicit one its data uri, and null means nothing started, as
     * with the feedback item, which only opens a dialog.
     */
    private static String nextStarted(DownloadedActivity browser, int drawerItem) {
        browser.navigationView.getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void drawerOpensHelpFeedbackNewPageDownloadsAndTheStore() {
        DownloadedActivity browser = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        // The browser starts ActivityHelp by itself as soon as it is set up, so that first intent
        // is consumed here before the drawer checks.
        assertEquals(ActivityHelp.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ActivityHelp.class.getName(), nextStarted(browser, R.id.ic_drawer_help));
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        help.findViewById(R.id.close).performClick();
        assertTrue(help.isFinishing());

        assertNull(nextStarted(browser, R.id.ic_drawer_feedback));
        // Sending with an empty text must keep the dialog open and start nothing.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(browser).getNextStartedActivity());
        // With text typed, Send now launches the mail intent checked below.
        type(0, "Works well");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address and subject come from the feedback_email and app_name string resources.
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Video Downloader", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("market://details?id=com.telvafen.videodownloader", nextStarted(browser, R.id.ic_drawer_rate));
        assertEquals("market://search?q=pub:Sample Publisher", nextStarted(browser, R.id.ic_drawer_other_app));
        assertEquals(VideoManagerActivity.class.getName(), nextStarted(browser, R.id.ic_drawer_download));
        // After the startup type is set, the new-page item starts no activity; it loads
        // DEFAULT_PAGE into the browser's web view.
        AppController.getInstance().setStatupPageType(AppController.TYPE_HOMEPAGE_URL);
        nextStarted(browser, R.id.ic_drawer_new_page);
        assertEquals(AppController.DEFAULT_PAGE, shadowOf(browser.webview).getLastLoadedUrl());
    }

    @Test
    public void requestQueueDeliversAndTheImageLoaderServesFromItsCache() throws Exception {
        // A 4×3 PNG is built in memory, so the width and height checks below identify this exact
        // image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger requests = new AtomicInteger();
        // Every request is counted. Paths ending in .png get the image, and any other path gets
        // the text "hello".
        HttpServer server = Helpers.serve(exchange -> {
            requests.incrementAndGet();
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : "hello".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            AppController app = AppController.getInstance();
            AtomicReference<String> text = new AtomicReference<>();
            // Delivery is asynchronous, so the test waits until the listener has stored the body.
            app.addToRequestQueue(new StringRequest(Helpers.url(server, "/text"), text::set, null), "");
            waitFor(() -> "hello".equals(text.get()));

            String url = Helpers.url(server, "/a.png");
            AtomicReference<Bitmap> image = new AtomicReference<>();
            ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    image.set(response.getBitmap());
                }

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                }
            };
            app.getImageLoader().get(url, listener);
            waitFor(() -> image.get() != null);
            assertEquals(4, image.get().getWidth());
            // Clearing the reference proves that the second get fills it again.
            image.set(null);
            app.getImageLoader().get(url, listener);
            // No wait is needed here: on a memory-cache hit, ImageLoader calls the listener at
            // once, inside get().
            assertEquals(3, image.get().getHeight());
            // Two requests in total, the text and one image fetch, show that the second image load
            // came from the cache and not from the server.
            assertEquals(2, requests.get());
        } finally {
            // Stopping with delay 0 frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void wifiAndOnlineFollowTheActiveNetwork() {
        ConnectivityManager manager = AppController.getInstance().getSystemService(ConnectivityManager.class);
        // Wi-Fi counts as both wifi and online, mobile as online but not wifi, and no active
        // network as neither.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppController.isConnectedWifi());
        assertTrue(AppController.isOnline());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(AppController.isConnectedWifi());
        assertTrue(AppController.isOnline());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(AppController.isConnectedWifi());
        assertFalse(AppController.isOnline());
    }

    @Test
    public void ownCallsFollowTheirRules() throws Exception {
        AppController app = AppController.getInstance();
        // createNewFile succeeds only if rootDirectory already exists. clearDataDownload must then
        // remove the whole directory, not just the files in it.
        assertTrue(new File(AppController.rootDirectory, "a.mp4").createNewFile());
        app.clearDataDownload();
        assertFalse(AppController.rootDirectory.exists());

        // Surrounding spaces are accepted, and a bracketed IP domain passes. A domain without a
        // dot fails, and so does an address containing a space.
        assertTrue(AppController.isValidEmailAddress(" me@example.com "));
        assertTrue(AppController.isValidEmailAddress("me@[127.0.0.1]"));
        assertFalse(AppController.isValidEmailAddress("me@example"));
        assertFalse(AppController.isValidEmailAddress("me example.com"));

        // getPhone is checked in two states. With only a device id it is "N_" followed by the id;
        // once a SIM serial exists it is the serial, "_" and the id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("42");
        assertEquals("N_42", app.getPhone());
        shadowOf(telephony).setSimSerialNumber("8901");
        assertEquals("8901_42", app.getPhone());

        // The interstitial check stays false through the first three uses and turns true after the
        // third call to addTimeUseApp.
        for (int use = 0; use < 3; use++) {
            assertFalse(app.shouldShowInterstitialAds());
            app.addTimeUseApp();
        }
        assertTrue(app.shouldShowInterstitialAds());
    }
}
