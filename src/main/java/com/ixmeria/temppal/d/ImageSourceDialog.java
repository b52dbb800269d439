package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;

import com.b.a.b.a_2;
import com.ixmeria.temppal.R;

import rx.c.b_2;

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

    private ImagePickerListener listener;

    /**
     * Both button labels come from the caller. The listener must be set before any selection is
     * tapped.
     */
    public ImageSourceDialog(Context context, String firstSelection, String secondSelection) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_two_selection);

        Button firstSelectButton = (Button)findViewById(R.id.dialog_first_selection_button);
        Button secondSelectButton = (Button)findViewById(R.id.dialog_second_selection_button);
        Button cancelButton = (Button)findViewById(R.id.dialog_cancel_button);

        firstSelectButton.setText(firstSelection);
        secondSelectButton.setText(secondSelection);

        a_2.ca(firstSelectButton).a(new b_2<Void>() {
            @Override
            public void call(Void aVoid) {
                // The listener runs before the dialog closes.
                listener.onFirstSelected();
                ImageSourceDialog.this.dismiss();
            }
        });

        a_2.ca(secondSelectButton).a(new b_2<Void>() {
            @Override
            public void call(Void aVoid) {
                listener.onSecondSelected();
                ImageSourceDialog.this.dismiss();
            }
        });

        // Cancel only dismisses and the listener is not notified.
        a_2.ca(cancelButton).a(new b_2<Void>() {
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
