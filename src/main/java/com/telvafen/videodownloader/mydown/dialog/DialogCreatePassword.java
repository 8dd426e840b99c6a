/*
 * Form that sets the private-list password, with an optional recovery email. The old-password
 * field is shown only when a password already exists. onPositive checks the fields in a fixed
 * order and stops at the first failure, so only one error shows at a time. On success it stores
 * the values and has the host activity rebuild its options menu.
 */
package com.telvafen.videodownloader.mydown.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telvafen.videodownloader.R;
import com.telvafen.videodownloader.mydown.AppController;

/**
 * Creates the password of the private list, with an optional recovery email; where a password is
 * already set, it asks for the old one first and changes it.
 */
public class DialogCreatePassword extends CheckedDialog {
    private EditText oldPassword, password, repeatPassword, email;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        oldPassword = view.findViewById(R.id.old_password);
        password = view.findViewById(R.id.password);
        repeatPassword = view.findViewById(R.id.repeat_password);
        email = view.findViewById(R.id.email);
        // A non-null getPassword() means a password exists. onPositive makes the same test to
        // decide whether the hidden old-password field is checked at all.
        boolean change = AppController.getInstance().getPassword() != null;
        oldPassword.setVisibility(change ? View.VISIBLE : View.GONE);
        return builder(change ? "Change password" : "Create password", view, "Save").create();
    }

    @Override
    boolean onPositive() {
        AppController app = AppController.getInstance();
        String pass = password.getText().toString();
        String mail = email.getText().toString().trim();
        // Order of checks: old password, non-empty new password, matching repeat, then the email
        // only when one was typed. For example, a wrong old password together with an empty new
        // password shows only the old-password error.
        if (app.getPassword() != null && !oldPassword.getText().toString().equals(app.getPassword())) {
            oldPassword.setError("Wrong password");
        } else if (pass.isEmpty()) {
            password.setError("Enter a password");
        } else if (!pass.equals(repeatPassword.getText().toString())) {
            repeatPassword.setError("The passwords do not match");
        } else if (!mail.isEmpty() && !AppController.isValidEmailAddress(mail)) {
            email.setError("Not a valid email address");
        } else {
            app.setPassword(pass);
            // A blank email leaves any stored email as it was instead of clearing it.
            if (!mail.isEmpty())
                app.setEmail(mail);
            // The host's options menu is rebuilt so it matches the new password state.
            getActivity().supportInvalidateOptionsMenu();
            return true;
        }
        return false;
    }
}
