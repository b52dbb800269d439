package com.ixmeria.temppal.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Takes a photo with the camera app into the external cache and reports the saved file, with the
 * rotation its EXIF data asks for, through RecordingListener.onSaved. Other apps get the file as a
 * content URI of the app's FileProvider.
 */
public class ImagePicker {
    private static final int REQUEST_CAMERA = 1888;
    private static final String KEY_PHOTO_URI = "imagePickerPhotoUri";

    private final Activity activity;
    private final RecordingListener listener;
    private Uri photoUri;

    public ImagePicker(Activity activity, RecordingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void openCamera() {
        photoUri = contentUri(activity, photoFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK || photoUri == null) return;
        int rotation = 0;
        try {
            switch (new ExifInterface(photoFile().getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
            }
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onSaved(new Date(), photoUri, rotation);
    }

    private File photoFile() {
        return new File(activity.getExternalCacheDir(), "capture.jpg");
    }

    /** A content URI for a file in the external cache, which another app can be granted. */
    public static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_PHOTO_URI, photoUri);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        photoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI);
    }
}
