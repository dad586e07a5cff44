/*
 * Reads a properties file named by the first argument and hands it to the upload as both
 * properties and resources. Keys starting with "param." are copied, with the prefix stripped, into
 * the custom parameters. The second argument becomes the only target and each later argument a
 * source path. Two listeners print the events. The upload is then initialised and begun, and main
 * polls its status until it reports 2, exiting with 1 if any failure was heard and 0 otherwise.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.http.HTTPUploadTransfer;
import zalderex.transfer.client.util.Conf;

/**
 * Example caller: uploads files and folders with the settings of a properties file, printing
 * each event. Keys that begin with param. become custom parameters.
 *
 * UploadExample <properties file> <upload url> <file or folder>...
 */
public class UploadExample {

    /**
     * Set by the failure listener and read by main when it exits; volatile so the write is seen
     * even if listeners run on another thread.
     */
    private static volatile boolean failed = false;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: UploadExample <properties file> <upload url> <file or folder>...");
            // Exit code 2 marks wrong usage, apart from 1 for a failed upload.
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        HTTPUploadTransfer upload = new HTTPUploadTransfer();
        upload.setRawConf(new Conf(props, props));
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("param.")) {
                // For example "param.user=x" becomes the custom parameter "user" with value "x";
                // the substring drops the six-character prefix.
                upload.getCustomParameters().put(key.substring("param.".length()), props.getProperty(key));
            }
        }
        upload.getTarget().add(args[1]);
        for (int i = 2; i < args.length; i++) {
            // Absolute paths make the paths named in failure messages independent of the working
            // directory.
            upload.getSource().add(new File(args[i]).getAbsolutePath());
        }
        upload.getTransferListeners().add(new TransferListener() {
            public void transferTriggered(List files, int type) {
                System.out.println("triggered: " + files);
            }

            public void transferStarted(File file, long size) {
                System.out.println("started: " + file + " (" + size + " bytes)");
            }

            public void dataTransferred(long length) {
            }

            public void transferCompleted(File file, byte[] response) {
                // A null answer prints as empty; the bytes are decoded with the platform charset.
                System.out.println("completed: " + file + ", server answered:\n" + (response == null ? "" : new String(response)));
            }

            public void transferDone(List files) {
                System.out.println("done: " + files);
            }

            public void transferFailed(ClientException e) {
                failed = true;
                System.out.println("failed: " + e.getMessage());
            }

            public void transferCancelled() {
                System.out.println("cancelled");
            }
        });
        upload.getSplitListeners().add(new SplitListener() {
            public void splitTriggered(File file, long size, long chunksize, long chunks, String name) {
            }

            public void splitStarted(int chunk, long size) {
                System.out.println("split started: chunk " + chunk + " (" + size + " bytes)");
            }

            public void dataSplit(long length) {
            }

            public void splitCompleted(int chunk) {
                System.out.println("split completed: chunk " + chunk);
            }
        });
        // The target must already be set here, since init rejects a transfer without one.
        upload.init();
        upload.begin();
        // Status 2 means the run ended; if it never reaches 2, this loop does not end.
        while (upload.getStatus() != 2) {
            Thread.sleep(100);
        }
        System.exit(failed ? 1 : 0);
    }
}
