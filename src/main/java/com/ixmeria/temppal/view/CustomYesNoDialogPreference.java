/*
 * Dialog preference with Yes and No button labels from string resources that calls a
 * ConfirmListener when the user picks Yes.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ixmeria.temppal.R;

public class CustomYesNoDialogPreference extends DialogPreference {

    private ConfirmListener confirmListener;
    private String message;

    public CustomYesNoDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(R.string.CUSTOMDIALOGPREFERENCE_YES);
        setNegativeButtonText(R.string.CUSTOMDIALOGPREFERENCE_NO);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a positive close notifies the listener; a No or a dismissed dialog does nothing.
        // The listener must be set through setConfirmListener beforehand.
        if (positiveResult)
            this.confirmListener.onConfirmed();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface ConfirmListener {
        void onConfirmed();
    }
}
