/*
 * Dialog that collects the old password, the new one and its repeat. Confirm hands all three
 * strings to the listener as typed. Neither button compares, validates or dismisses, so the
 * listener decides whether the dialog closes or shows an error.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ixmeria.temppal.R;

public class PasswordChangeDialog extends Dialog {

    public interface ChangePasswordListener {
        void onConfirm(String oldPassword, String newPassword, String verifyPassword);
        void onCancel();
    }

    /**
     * Must be set before either button is pressed, because both click handlers call it directly.
     */
    private ChangePasswordListener listener;

    public PasswordChangeDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_password);

        // Declared final so the confirm click handler can read the fields when it runs.
        final EditText oldPasswordEditText = (EditText) findViewById(R.id.dialog_old_password_editText);
        final EditText newPasswordEditText = (EditText) findViewById(R.id.dialog_new_password_editText);
        final EditText verifyPasswordEditText = (EditText) findViewById(R.id.dialog_verify_password_editText);
        Button confirmButton = (Button) findViewById(R.id.password_dialog_confirm_button);
        Button cancelButton = (Button) findViewById(R.id.password_dialog_cancel_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String verifyPassword = verifyPasswordEditText.getText().toString();

                listener.onConfirm(oldPassword, newPassword, verifyPassword);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel also leaves the dialog open; closing it is left to the listener.
                listener.onCancel();
            }
        });

    }

    public void setListener(ChangePasswordListener listener) {
        this.listener = listener;
    }
}
