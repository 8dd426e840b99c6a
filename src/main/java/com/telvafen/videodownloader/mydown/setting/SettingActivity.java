/*
 * Settings screen whose widgets write straight through to AppController. The spinner sets the
 * startup page type, the homepage field saves on an editor action, and the checkbox turns history
 * on or off. The password and reset buttons call public static methods that take any
 * AppCompatActivity, so VideoManagerActivity's menu reuses the same dialogs. After each password
 * change the given activity's options menu is invalidated.
 */
package com.telvafen.videodownloader.mydown.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.AppController;
import com.telvafen.videodownloader.mydown.VideoManagerActivity;
import com.telvafen.videodownloader.mydown.dialog.DialogCreatePassword;
import com.telvafen.videodownloader.mydown.model.ItemDownload;

import java.io.File;

/**
 * Startup page, homepage, history, and the password actions that VideoManagerActivity's menu
 * shares.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Same code as ItemDownload's mode 1, the private downloads.
     */
    private static final int MODE_PRIVATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final AppController app = AppController.getInstance();

        Spinner startupPage = findViewById(R.id.startup_page);
        // Spinner positions are the TYPE_HOMEPAGE_* values.
        startupPage.setSelection(app.getStatupPageType());
        startupPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int type, long id) {
                // The selected position is saved as is, which works only while the positions match
                // the TYPE_HOMEPAGE_* values.
                app.setStatupPageType(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final EditText homepage = findViewById(R.id.homepage);
        homepage.setText(app.getHomepageUrl());
        homepage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Saves on any editor action, such as Done; leaving the field without one saves
                // nothing. The field is then reloaded from AppController so it shows the value as
                // stored. Returning false lets the default action, such as closing the keyboard,
                // still run.
                app.setHomepageUrl(homepage.getText().toString().trim());
                homepage.setText(app.getHomepageUrl());
                return false;
            }
        });

        CheckBox history = findViewById(R.id.history);
        history.setChecked(app.isEnableHistory());
        history.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each toggle is stored at once.
                app.enableHistory(isChecked);
            }
        });

        findViewById(R.id.create_password).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Switching on resource ids works here because R ids are constants in app code.
        switch (view.getId()) {
            case R.id.create_password:
                createPassword(this);
                break;
            case R.id.change_password:
                changePassword(this);
                break;
            case R.id.forget_password:
                forgetPassword(this);
                break;
            case R.id.reset:
                resetAll(this);
                break;
        }
    }

    public static void createPassword(AppCompatActivity activity) {
        // DialogCreatePassword itself decides between create and change from whether a password
        // exists, so one call serves both buttons. No tag is given to the fragment.
        new DialogCreatePassword().show(activity.getSupportFragmentManager(), null);
    }

    /**
     * With a password set, DialogCreatePassword asks for the old one before it takes the new one.
     */
    public static void changePassword(AppCompatActivity activity) {
        createPassword(activity);
    }

    public static void forgetPassword(final AppCompatActivity activity) {
        // The dialog is built on the given activity, so it works the same from this screen and
        // from VideoManagerActivity.
        final EditText email = new EditText(activity);
        email.setHint("Recovery email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Unlike the CheckedDialog forms, this plain AlertDialog closes on OK whether or not the
        // email matched. The outcome is shown in a toast.
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle("Forgot password")
                .setView(email)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AppController app = AppController.getInstance();
                        // The typed email is trimmed and compared ignoring case. equalsIgnoreCase
                        // returns false for null, so nothing is removed when no email is stored.
                        if (email.getText().toString().trim().equalsIgnoreCase(app.getEmail())) {
                            // A match removes only the password; the recovery email stays stored.
                            app.removePassword();
                            Toast.makeText(activity, "The password is removed", Toast.LENGTH_SHORT).show();
                            // The menu is rebuilt to reflect that no password is set any more.
                            activity.supportInvalidateOptionsMenu();
                        } else {
                            Toast.makeText(activity, "The email does not match", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    public static void resetAll(final AppCompatActivity activity) {
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle("Reset")
                .setMessage("Remove the password, the email and all private videos?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AppController app = AppController.getInstance();
                        app.removePassword();
                        app.removeEmail();
                        // The credentials go first, then the private files, whose paths are read
                        // from the rows, and only then the rows themselves. Deleting the rows
                        // first would lose the paths.
                        for (ItemDownload item : app.getDBConnect().getAllItemDownloads(MODE_PRIVATE))
                            new File(item.getPath()).delete();
                        app.getDBConnect().deleteItemDownloads(MODE_PRIVATE);
                        // The type check lets the same method run from this screen as well. Only
                        // VideoManagerActivity gets updateUIreset.
                        if (activity instanceof VideoManagerActivity)
                            ((VideoManagerActivity) activity).updateUIreset();
                        activity.supportInvalidateOptionsMenu();
                    }
                })
                .show();
    }
}
