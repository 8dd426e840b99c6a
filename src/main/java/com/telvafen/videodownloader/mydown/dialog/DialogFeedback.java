/*
 * Feedback form. An empty or whitespace-only entry keeps the dialog open with an error. Otherwise
 * a mailto intent carries the text to a mail app, with the app name as subject and the address
 * taken from the feedback_email resource.
 */
package com.telvafen.videodownloader.mydown.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.telvafen.videodownloader.R;

/**
 * Sends the typed text by email.
 */
public class DialogFeedback extends CheckedDialog {
    private EditText text;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        text = new EditText(getActivity());
        text.setHint("Your feedback");
        return builder("Feedback", text, "Send").create();
    }

    @Override
    boolean onPositive() {
        if (text.getText().toString().trim().isEmpty()) {
            text.setError("Please write your feedback");
            return false;
        }
        // ACTION_SENDTO with a mailto: uri limits the choice to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The text is sent exactly as typed; trimming was used only for the empty check.
        intent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
        startActivity(intent);
        return true;
    }
}
