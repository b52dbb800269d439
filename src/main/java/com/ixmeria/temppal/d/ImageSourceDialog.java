/*
 * Two-choice dialog: the caller supplies both button labels and learns the pick through
 * ImagePickerListener. Clicks arrive as RxView click streams. Each choice notifies the listener
 * and then dismisses the dialog, while cancel dismisses it without any callback.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;

import com.jakewharton.rxbinding.view.RxView;
import com.ixmeria.temppal.R;

import rx.functions.Action1;

/**
 *
 * Dialog for selecting two items
 *
 */
public class ImageSourceDialog extends Dialog {

    public interface ImagePickerListener{
        void onFirstSelected();
        void onSecondSelected();
    }

    /**
     * Must be set before either choice button is clicked, because both click handlers call it
     * directly.
     */
    private ImagePickerListener listener;

    public ImageSourceDialog(Context context, String firstSelection, String secondSelection) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_two_selection);

        Button firstSelectButton = (Button)findViewById(R.id.dialog_first_selection_button);
        Button secondSelectButton = (Button)findViewById(R.id.dialog_second_selection_button);
        Button cancelButton = (Button)findViewById(R.id.dialog_cancel_button);

        firstSelectButton.setText(firstSelection);
        secondSelectButton.setText(secondSelection);

        RxView.clicks(firstSelectButton).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The listener runs before dismiss, so the dialog is still showing while it
                // handles the choice.
                listener.onFirstSelected();
                ImageSourceDialog.this.dismiss();
            }
        });

        RxView.clicks(secondSelectButton).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                listener.onSecondSelected();
                ImageSourceDialog.this.dismiss();
            }
        });

        // Cancel only closes the dialog; the listener is not told of it.
        RxView.clicks(cancelButton).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                ImageSourceDialog.this.dismiss();
            }
        });
    }

    public void setListener(ImagePickerListener listener) {
        this.listener = listener;
    }
}
