package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.PartSource;

import zalderex.transfer.client.util.Conf;

/**
 * Part source sending a byte range of a file and reporting progress to the listeners.
 */
public class CustomFilePartSource implements PartSource {

    private File file = null;

    private List listeners = null;

    private String filename = null;

    private long offset = 0;

    private long size = 0;

    private Conf conf = null;

    private InputStream in = null;

    /**
     * @param file File to send
     * @param listeners TransferListeners told of the bytes sent
     * @param filename Name given to the server
     * @param offset First byte sent; below 0 means 0
     * @param size Bytes sent; below 0 means up to the end of the file
     * @param conf Configuration that wraps the stream
     */
    public CustomFilePartSource(File file, List listeners, String filename, long offset, long size, Conf conf) {
        this.file = file;
        this.listeners = listeners;
        this.filename = filename;
        // A negative offset starts at byte 0.
        this.offset = offset < 0 ? 0 : offset;
        // For a 1000-byte file at offset 400, a negative size gives 600, the rest of the file.
        this.size = size < 0 ? file.length() - this.offset : size;
        this.conf = conf;
    }

    /**
     * @return Bytes sent
     */
    public long getLength() {
        return size;
    }

    /**
     * @return Name given to the server
     */
    public String getFileName() {
        return filename;
    }

    /**
     * Opens the file at the offset; the stream ends after the bytes to send.
     */
    public InputStream createInputStream() throws IOException {
        final FileInputStream fin = new FileInputStream(file);
        // Skips straight to the offset instead of reading the bytes before it.
        fin.getChannel().position(offset);
        InputStream range = new InputStream() {
            private long left = size;

            public int read() throws IOException {
                byte[] b = new byte[1];
                // Goes through the range read so left stays right. The mask turns byte 0xff into
                // 255, not -1.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Ends the stream after size bytes even when the file goes on.
                if (left <= 0) {
                    return -1;
                }
                // The cast is safe because the result is at most len, an int.
                int n = fin.read(b, off, (int) Math.min(len, left));
                if (n > 0) {
                    left -= n;
                }
                return n;
            }

            public void close() throws IOException {
                fin.close();
            }
        };
        in = conf.getTriggeredInputStream(range, listeners);
        return in;
    }

    /**
     * Closes the stream in use, which aborts a transfer in progress.
     */
    public void close() throws IOException {
        // Null until createInputStream has run, so closing before then does nothing.
        if (in != null) {
            in.close();
        }
    }
}
