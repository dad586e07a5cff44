package zalderex.transfer.client.core;

import java.io.File;

/**
 * Hears the chunks a file is split into.
 */
public interface SplitListener {

    /**
     * A file is about to be split into chunks of chunksize bytes.
     */
    void splitTriggered(File file, long size, long chunksize, long chunks, String name);

    /**
     * Chunk number chunk (from 1) starts, with its size.
     */
    void splitStarted(int chunk, long size);

    /**
     * Bytes just split.
     */
    void dataSplit(long length);

    /**
     * Chunk number chunk is ready.
     */
    void splitCompleted(int chunk);
}
