package com.brivelor.cloud.core.net;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * A subclass of {@link FileEntity} which streams its data from the given
 * {@link File}. <br>
 * <br>
 * It's like FileEntity, but with progress feedback.
 */
public class ProgressFileEntity extends FileEntity {

    private long fileLength;

    private ProgressListener listener;

    /**
     * Creates a new FileEntity with the specified parameters.
     * 
     * @param file The File with the content to be streamed.
     * @param contentType The content type of the file.
     * @param listener The listener which will be called to give progress
     *            feedback.
     */
    public ProgressFileEntity(File file, String contentType, ProgressListener listener) {
        super(file, contentType);

        // The length is read once here, so later changes to the file are not reflected in the
        // reported total.
        this.fileLength = file.length();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new wrapper is made on every call, so each writeTo starts counting again from zero.
        super.writeTo(new ProgressOutputStream(out, fileLength, listener));
    }

    /**
     * Counts the bytes passing through and reports the running count against a fixed total. A null
     * listener only turns reporting off; the bytes are still written.
     */
    public static class ProgressOutputStream extends FilterOutputStream {

        private long written;

        private long total;

        private final ProgressListener listener;

        public ProgressOutputStream(OutputStream stream, long total,
                ProgressListener listener) {
            super(stream);
            this.listener = listener;
            written = 0;
            this.total = total;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Bytes are counted only after the underlying write returns, so a failed write reports
            // no progress.
            out.write(b, off, len);
            written += len;
            if (listener == null) {
                return;
            }
            listener.onProgress(written, total);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
            if (listener == null) {
                return;
            }
            listener.onProgress(written, total);
        }
    }
}
