/*
 * Callback contract for a recording's lifecycle: start, pause, resume, stop, save with time, file
 * URI and length, errors, and file readiness.
 */
package com.ixmeria.temppal.event;

import android.net.Uri;

import java.util.Date;

public interface RecordingListener {
    void onStarted();
    void onPaused();
    void onResumed();
    void onStopped();
    void onSaved(Date recordingTime, Uri recordingFileUri, int fileLengthInMilliseconds);
    void onError(Exception error);
    void onFileReady(Uri recordingFileUri);
}
