package zalderex.transfer.client.core;

/**
 * A plug-in that transforms a file, or for the preprocessing id the source list, before upload.
 */
public interface Filter {

    /**
     * @param input File (or List of paths) to transform
     * @return Result to send instead, or null to keep the input
     */
    Object execute(Object input) throws ClientException;

    /**
     * Deletes what execute made.
     */
    void clean();
}
