/*
 * Covers the manager's public and private modes, the password dialogs and the settings screen.
 * setUp makes an empty private file and adds two downloads, mode 0 public and mode 1 private
 * pointing at that file, then opens the manager; spinner position 0 lists public rows and 1
 * private ones. The helpers pick private mode, read the first shown row, check toolbar menu
 * visibility, and unlock by setting a password directly and typing it into the prompt. Tests
 * assert on AppController's stored password and email after each dialog.
 */
package com.telvafen.videodownloader.mydown;

import static com.telvafen.videodownloader.mydown.Helpers.click;
import static com.telvafen.videodownloader.mydown.Helpers.dialog;
import static com.telvafen.videodownloader.mydown.Helpers.idle;
import static com.telvafen.videodownloader.mydown.Helpers.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.model.ItemDownload;
import com.telvafen.videodownloader.mydown.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrivateListTest {
    private AppController app;
    private File privateFile;
    private VideoManagerActivity manager;
    private Spinner spinner;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = AppController.getInstance();
        privateFile = new File(AppController.rootDirectory, "1234567");
        // createNewFile returns false if the file already exists, so the assertion also checks the
        // run starts clean.
        assertTrue(privateFile.createNewFile());
        for (int mode = 0; mode < 2; mode++) {
            ItemDownload item = new ItemDownload();
            item.setName("clip " + mode);
            // Only the private row points at a real file, so reset can be seen deleting it.
            item.setPath(mode == 1 ? privateFile.getPath() : "public.mp4");
            item.setMode(mode);
            app.getDBConnect().addItemDownload(item);
        }
        manager = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        spinner = (Spinner) manager.findViewById(R.id.video_mode);
        list = (ListView) manager.findViewById(R.id.list_video);
    }

    private void choosePrivate() {
        spinner.setSelection(1);
        // Idles so the selection listener's dialog is on screen.
        idle();
    }

    private String shownName() {
        return ((ItemDownload) list.getItemAtPosition(0)).getName();
    }

    private boolean menuShows(int id) {
        // Reads the toolbar's own menu, where these items live.
        return ((Toolbar) manager.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private void menu(int id) {
        shadowOf(manager).clickMenuItem(id);
        idle();
    }

    private void unlock(String password) {
        // Setting the password directly skips the create dialog, so choosing private shows the
        // unlock prompt.
        app.setPassword(password);
        choosePrivate();
        // The unlock prompt's field is its custom view, hence id 0.
        type(0, password);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void privateAsksToCreateAPasswordThenOnlyTheRightOneOpensIt() {
        assertTrue(menuShows(R.id.action_create_password));
        assertFalse(menuShows(R.id.action_forget_password));
        choosePrivate();
        // With no password, picking private shows the create dialog and the spinner falls back to
        // public.
        assertEquals(0, spinner.getSelectedItemPosition());
        type(R.id.password, "1234");
        type(R.id.repeat_password, "123");
        // The repeat does not match, so the dialog stays open and saves nothing.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        type(R.id.repeat_password, "1234");
        type(R.id.email, "me@example");
        click(DialogInterface.BUTTON_POSITIVE);
        // An address like me@example is refused, so still no password is stored.
        assertNull(app.getPassword());
        type(R.id.email, "me@example.com");
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals("1234", app.getPassword());
        assertEquals("me@example.com", app.getEmail());
        assertFalse(menuShows(R.id.action_create_password));
        assertFalse(menuShows(R.id.action_change_password));
        // While locked, create and change are hidden and forget is shown.
        assertTrue(menuShows(R.id.action_forget_password));

        choosePrivate();
        // Cancelling the prompt also falls back to public.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, spinner.getSelectedItemPosition());
        choosePrivate();
        type(0, "0000");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        // A wrong password keeps the prompt open and the list public.
        assertEquals("clip 0", shownName());
        type(0, "1234");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("clip 1", shownName());
        // Change password shows only once private mode is open.
        assertTrue(menuShows(R.id.action_change_password));
    }

    @Test
    public void changeAndForgetPasswordFromTheMenu() {
        unlock("1234");
        app.setEmail("me@example.com");
        menu(R.id.action_change_password);
        type(R.id.old_password, "0000");
        type(R.id.password, "abcd");
        type(R.id.repeat_password, "abcd");
        click(DialogInterface.BUTTON_POSITIVE);
        // A wrong old password leaves the stored one as it was.
        assertEquals("1234", app.getPassword());
        type(R.id.old_password, "1234");
        // The dialog stayed open, so the new and repeat fields keep "abcd" and only the old one is
        // retyped.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("abcd", app.getPassword());

        menu(R.id.action_forget_password);
        type(0, "you@example.com");
        click(DialogInterface.BUTTON_POSITIVE);
        // A different email shows this toast and keeps the password.
        assertEquals("The email does not match", ShadowToast.getTextOfLatestToast());
        assertEquals("abcd", app.getPassword());
        menu(R.id.action_forget_password);
        type(0, "me@example.com");
        click(DialogInterface.BUTTON_POSITIVE);
        // The matching email clears the password.
        assertNull(app.getPassword());
    }

    @Test
    public void resetRemovesPasswordEmailAndPrivateDownloadsAndReturnsToPublic() {
        unlock("1234");
        app.setEmail("me@example.com");
        assertEquals("clip 1", shownName());
        menu(R.id.action_reset_factory);
        // Confirming reset clears password, email, private rows and their files, and returns the
        // list to public.
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(app.getPassword());
        assertNull(app.getEmail());
        assertTrue(app.getDBConnect().getAllItemDownloads(1).isEmpty());
        assertFalse(privateFile.exists());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("clip 0", shownName());
        assertTrue(menuShows(R.id.action_create_password));
    }

    @Test
    public void settingsPersistAndTheBrowserFollowsThem() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.startup_page)).setSelection(AppController.TYPE_HOMEPAGE_URL);
        EditText homepage = (EditText) settings.findViewById(R.id.homepage);
        homepage.setText("example.org");
        homepage.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Submitting puts an http scheme in front of a bare host.
        assertEquals("http://example.org", homepage.getText().toString());
        ((CheckBox) settings.findViewById(R.id.history)).performClick();
        idle();
        assertFalse(app.isEnableHistory());

        DownloadedActivity browser = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        assertEquals("http://example.org", shadowOf(browser.webview).getLastLoadedUrl());
        shadowOf(browser.webview).getWebViewClient().onPageFinished(browser.webview, "http://example.org");
        // With history off, a finished page is not recorded.
        assertFalse(app.getDBConnect().containItemHistory("http://example.org"));

        // The settings screen offers the same create-password dialog as the manager.
        settings.findViewById(R.id.create_password).performClick();
        idle();
        assertTrue(dialog().isShowing());
    }
}
