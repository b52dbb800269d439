/*
 * Compound view that inflates the profile mask layout into itself and keeps the photo ImageView
 * from it. setProfileImageView passes a file to CacheHelper to load into that image, and
 * getProfileImageView gives callers the same view.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;

import java.io.File;

public class CustomProfileMaskView extends RelativeLayout {
    private ImageView profileImage;

    public CustomProfileMaskView(Context context) {
        super(context);
        init(context);
    }

    public CustomProfileMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomProfileMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_profile_mask, this, true);

        profileImage = (ImageView) findViewById(R.id.custom_account_photo_image);
    }

    public void setProfileImageView(File file) {
        // Loading is handed entirely to CacheHelper with this view's context; the file is not
        // checked here.
        CacheHelper.INSTANCE.loadFileImage(getContext(), file, profileImage);
    }

    public ImageView getProfileImageView() {
        return profileImage;
    }
}
