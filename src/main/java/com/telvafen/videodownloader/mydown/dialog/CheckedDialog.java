/*
 * Base of the app's input dialogs. A subclass builds its content with builder() inside
 * onCreateDialog and checks the input in onPositive(). The positive button gets a null listener at
 * build time and is rewired in onStart, once the AlertDialog exists and its button can be fetched.
 */
package com.telvafen.videodownloader.mydown.dialog;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.telvafen.videodownloader.R;

/**
 * An alert dialog whose positive button closes it only when onPositive() accepts what was typed;
 * its Cancel button cancels it, as back does.
 */
abstract class CheckedDialog extends DialogFragment {

    /**
     * Return true to close the dialog. Return false to leave it open, normally after setting an
     * error on the field that failed.
     */
    abstract boolean onPositive();

    AlertDialog.Builder builder(String title, View view, String positive) {
        return new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle(title).setView(view).setPositiveButton(positive, null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used rather than dismiss() so that DialogFragment.onCancel
                        // runs; DialogConfirmPassword relies on that to report the cancel.
                        dialog.cancel();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onPositive())
                    dismiss();
            }
        });
    }
}
