package zalderex.transfer.client.core;

import java.io.File;
import java.util.List;

/**
 * Hears the events of a transfer.
 */
public interface TransferListener {

    /**
     * Files selected for a transfer; type 1 is an upload.
     */
    void transferTriggered(List files, int type);

    /**
     * A file starts, with the bytes it will send.
     */
    void transferStarted(File file, long size);

    /**
     * Bytes just sent.
     */
    void dataTransferred(long length);

    /**
     * A file is sent, with the server's answer.
     */
    void transferCompleted(File file, byte[] response);

    /**
     * The run ended, with the files uploaded.
     */
    void transferDone(List files);

    /**
     * The run failed.
     */
    void transferFailed(ClientException e);

    /**
     * The run was cancelled.
     */
    void transferCancelled();
}
