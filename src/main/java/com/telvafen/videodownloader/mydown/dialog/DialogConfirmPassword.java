/*
 * Password gate for the private list. newInstance stores the caller's callback, OK compares the
 * typed text with the stored password, and the result is reported through OnPassword: success from
 * the OK button, cancel from back or Cancel.
 */
package com.telvafen.videodownloader.mydown.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.telvafen.videodownloader.mydown.AppController;

/**
 * Asks for the stored password before the private list opens.
 */
public class DialogConfirmPassword extends CheckedDialog {

    public interface OnPassword {
        void onPasswordSuccess();

        void onPasswordCancel();
    }

    private OnPassword onPassword;
    private EditText password;

    public static DialogConfirmPassword newInstance(OnPassword onPassword) {
        DialogConfirmPassword dialog = new DialogConfirmPassword();
        // The callback is kept in a field and not in the fragment's arguments, so it must be
        // supplied through newInstance before show().
        dialog.onPassword = onPassword;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        password = new EditText(getActivity());
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return builder("Private videos", password, "OK").create();
    }

    @Override
    boolean onPositive() {
        // A wrong entry sets an error and returns false, so the dialog stays open for another try.
        // String.equals returns false for a null stored password, so no typed text passes when
        // none is stored.
        if (!password.getText().toString().equals(AppController.getInstance().getPassword())) {
            password.setError("Wrong password");
            return false;
        }
        // The success callback runs from inside the button click, before CheckedDialog calls
        // dismiss().
        onPassword.onPasswordSuccess();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back and the Cancel button both end up here through cancel(). A successful OK dismisses
        // instead, so onPasswordCancel never follows onPasswordSuccess.
        onPassword.onPasswordCancel();
    }
}
