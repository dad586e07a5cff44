package zalderex.transfer.client.http;

import java.io.IOException;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * File part of a multipart upload that can be closed to cancel it.
 */
public class CustomFilePart extends FilePart {

    private CustomFilePartSource source = null;

    /**
     * @param name Form field name
     * @param source File range to send
     * @param contentType Mime type, or null for the default
     * @param charset Charset of the part headers
     */
    public CustomFilePart(String name, CustomFilePartSource source, String contentType, String charset) {
        super(name, source, contentType, charset);
        // Kept as CustomFilePartSource so that close can reach its stream.
        this.source = source;
    }

    /**
     * Closes the source's stream.
     */
    public void close() throws IOException {
        // The write in progress then fails on the closed stream.
        source.close();
    }
}
