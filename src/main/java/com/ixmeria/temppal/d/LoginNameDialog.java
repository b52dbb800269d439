/*
 * Message dialog that shows a login name, built on the edit-note layout with centred text and no
 * icon set.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class LoginNameDialog extends Dialog{

        public LoginNameDialog(Context context, String loginNameContent) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_edit_note);
            TextView textView = (TextView)findViewById(R.id.dialog_edit_note_content);
            Button dismissBtn =(Button)findViewById(R.id.edit_note_dialog_ok_button);
            dismissBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            textView.setText(loginNameContent);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // The cast requires the text view's parent in dialog_edit_note to be a FrameLayout.
            // Only the top and bottom margins change, to 40 and 20 pixels, while the left and
            // right margins are kept.
            FrameLayout.LayoutParams textViewParam = (FrameLayout.LayoutParams) textView.getLayoutParams();
            textViewParam.setMargins(textViewParam.leftMargin, 40, textViewParam.rightMargin, 20);
            textView.setLayoutParams(textViewParam);
        }
}
