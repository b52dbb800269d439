/*
 * Settings preference that opens a dialog with a single text field for a device name, prefilled
 * from setDefaultName. The edited text goes to the listener only when the change button is
 * pressed.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.ixmeria.temppal.R;

public class CustomChangeNameDialogPreference extends DialogPreference {

    public interface NameChangeListener {
        void onNameChanged(String name);
    }

    private EditText nameEdit;
    /**
     * Starts empty and is read each time the dialog view is bound, so setDefaultName takes effect
     * on the next opening of the dialog.
     */
    private String defaultName;

    private NameChangeListener listener;

    public CustomChangeNameDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.defaultName = "";

        setDialogLayoutResource(R.layout.dialog_change_device_name);

        setPositiveButtonText(R.string.CUSTOMDIALOG_NAME_PREFERENCE_CHANGE);
        setNegativeButtonText(R.string.CUSTOMDIALOG_NAME_PREFERENCE_CANCEL);
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        // Looked up again each time the dialog opens, so it always refers to the field in the
        // dialog currently shown.
        nameEdit = (EditText) view.findViewById(R.id.edittext_device_name);
        nameEdit.setText(defaultName);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // DialogPreference passes true only for the positive (change) button. Cancel or dismissal
        // reports nothing.
        if(positiveResult){
            listener.onNameChanged(nameEdit.getText().toString());
        }
    }

    public void setNameChangeListener(NameChangeListener listener) {
        this.listener = listener;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }
}
