/*
 * Wraps the Robolectric main looper, the latest dialog and a JDK HttpServer, so tests can press
 * dialog buttons, fill dialog fields and wait on work the app does on real background threads.
 */
package com.telvafen.videodownloader.mydown;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvafen.videodownloader.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the dialog on screen, waiting on the app's own threads, a local server.
 */
final class Helpers {

    static void idle() {
        // Runs only tasks already due and does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until done, running the main looper and its clock meanwhile, for work on real threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Moving the clock as well lets delayed posts from background work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // Assumes the latest dialog is a support-library AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Idles so work the click handler posts to the main looper runs before the caller checks.
        idle();
    }

    /** Types into a view of the dialog on screen; its custom view when id is 0. */
    static void type(int id, String text) {
        // R.id.custom is the frame AlertDialog puts a setView view into, so the view set there is
        // its first child.
        View view = id == 0 ? ((android.view.ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0) : dialog().findViewById(id);
        ((TextView) view).setText(text);
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // Reads the port picked at bind time, so the URL always matches this server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
