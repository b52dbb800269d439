/*
 * Dialog for naming a new group with an optional photo. Tapping the round image calls onPhotoClick
 * so the listener can get a photo, and the caller hands the chosen bitmap back through
 * setGroupPhoto. The OK button passes the typed name to onCreateGroup and then closes the dialog.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixmeria.temppal.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupNameDialog extends Dialog{

    public interface NewGroupListener{
        public void onPhotoClick();
        public void onCreateGroup(String name);
    }

    private CircleImageView groupImageView;
    private Button okButton;
    private EditText nameEditText;
    private ImageButton cameraButton;
    /**
     * Must be set through setListener before the image or the OK button is tapped, because both
     * click handlers call it directly.
     */
    NewGroupListener listener;

    public GroupNameDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_new_group);
        cameraButton = (ImageButton)findViewById(R.id.dialog_new_group_camera_imageButton);
        okButton = (Button)findViewById(R.id.dialog_new_group_ok_button);
        nameEditText = (EditText)findViewById(R.id.dialog_new_group_editText);
        groupImageView = (CircleImageView)findViewById(R.id.dialog_new_group_roundedImageView);

        groupImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPhotoClick();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                // The text is passed on exactly as typed, so an empty name reaches the listener
                // unchanged.
                listener.onCreateGroup(name);
                GroupNameDialog.this.dismiss();
            }
        });

    }

    public void setGroupPhoto(Bitmap photo){
        // Once a photo is set, the camera button is hidden and only the image remains.
        cameraButton.setVisibility(View.GONE);
        groupImageView.setImageBitmap(photo);
    }

    public void setListener(NewGroupListener listener) {
        this.listener = listener;
    }
}
