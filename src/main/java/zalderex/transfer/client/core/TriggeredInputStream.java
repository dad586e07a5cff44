package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Input stream that tells transfer listeners of every byte read.
 */
public class TriggeredInputStream extends FilterInputStream {

    private List listeners = null;

    /**
     * @param in Stream to read
     * @param listeners TransferListeners told of each read
     */
    public TriggeredInputStream(InputStream in, List listeners) {
        super(in);
        this.listeners = listeners;
    }

    /**
     * Reads one byte.
     */
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            // Only real bytes are counted; end of stream (-1) reports nothing.
            trigger(1);
        }
        return b;
    }

    /**
     * Reads up to len bytes.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) comes through here, so each byte is reported once. A
        // return of 0 or -1 reports nothing.
        int n = super.read(b, off, len);
        if (n > 0) {
            trigger(n);
        }
        return n;
    }

    private void trigger(long n) {
        // Every listener is called on every read, on the reading thread. The list must not be
        // null.
        for (TransferListener listener : (List<TransferListener>) listeners) {
            listener.dataTransferred(n);
        }
    }
}
