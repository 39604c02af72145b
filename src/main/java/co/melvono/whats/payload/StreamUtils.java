/*
 * Copies one stream into another in fixed-size chunks, reporting the running byte total after each
 * write and returning the total once the source is exhausted.
 */
package co.melvono.whats.payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }

    public static final int DEFAULT_BUFFER_SIZE = 8192;

    public static long copy(InputStream in, OutputStream out, int bufferSize, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int bytesRead = in.read(buffer);
        long progress = 0;
        while (bytesRead >= 0) {
            out.write(buffer, 0, bytesRead);
            progress += bytesRead;
            bytesRead = in.read(buffer);
            // Called after the next read, so it runs once per written chunk; listener must not be
            // null. Two full 8192-byte chunks report 8192 and then 16384.
            listener.onProgress(progress);
        }
        return progress;
    }

    public static long copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        return copy(in, out, DEFAULT_BUFFER_SIZE, listener);
    }
}
