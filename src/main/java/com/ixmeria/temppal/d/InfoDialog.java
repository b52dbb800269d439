/*
 * Message dialog that shows the given text and icon resource, with one button that closes it.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class InfoDialog extends Dialog{


    public InfoDialog(Context context, String info, int iconID) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the edit-note layout: its content text, icon and OK button serve as the message,
        // the icon and the dismiss button.
        setContentView(R.layout.dialog_edit_note);
        TextView textView = (TextView)findViewById(R.id.dialog_edit_note_content);
        ImageView imageView = (ImageView)findViewById(R.id.dialog_edit_note_icon);
        Button dismissBtn =(Button)findViewById(R.id.edit_note_dialog_ok_button);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.this.dismiss();
            }
        });
        textView.setText(info);
        imageView.setImageResource(iconID);


    }


}
