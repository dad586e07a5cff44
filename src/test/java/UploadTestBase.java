/*
 * A test first calls startServer, because url() and stopServer read the server field. It then
 * fills props, builds transfers with transfer(), and runs each one with upload(). Sources go under
 * local/ and UploadServer's files under server/, both inside a TemporaryFolder. Every transfer
 * gets a Conf built from the one props object and reports to the Recorder held in events.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.http.HTTPUploadTransfer;
import zalderex.transfer.client.util.Conf;

/**
 * Drives HTTPUploadTransfer as its caller does, against the upload server's stand-in.
 */
public abstract class UploadTestBase {

    /**
     * JUnit creates this folder before each test and deletes it, with everything under it,
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected UploadServer server;

    /** The server's folder. */
    protected File stored;

    /** Properties and resources of the transfer. */
    protected Properties props = new Properties();

    /**
     * transfer() registers the Recorder held here when it is called, so replacing the field
     * affects only transfers built later.
     */
    protected Recorder events = new Recorder();

    /**
     * TemporaryFolder.newFolder throws if "server" already exists, so a test can call this only
     * once. Port 0 lets the system pick a free port.
     */
    protected void startServer(String auth, long maxsize) throws IOException {
        stored = tmp.newFolder("server");
        server = new UploadServer(0, stored, auth, maxsize);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /** A local file of size pseudo-random bytes, its folders made. */
    protected File file(String path, int size) throws IOException {
        File f = new File(tmp.getRoot(), "local/" + path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the size, so two files of equal
        // size hold identical bytes.
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    protected HTTPUploadTransfer transfer(String url, File... sources) {
        HTTPUploadTransfer t = new HTTPUploadTransfer();
        // The same Properties object serves as both Conf arguments.
        t.setRawConf(new Conf(props, props));
        // A null URL leaves the target list empty.
        if (url != null) {
            t.getTarget().add(url);
        }
        for (File f : sources) {
            t.getSource().add(f.getAbsolutePath());
        }
        t.getTransferListeners().add(events);
        t.getSplitListeners().add(events);
        return t;
    }

    /**
     * Runs init and then begin on the given transfer, and returns the same transfer.
     */
    protected HTTPUploadTransfer upload(HTTPUploadTransfer t) throws ClientException {
        t.init();
        t.begin();
        return t;
    }

    protected static boolean sameBytes(File a, File b) throws IOException {
        // The isFile check comes first, so a missing stored file yields false instead of an
        // IOException. Files.mismatch returns -1 only when the contents are identical.
        return b.isFile() && Files.mismatch(a.toPath(), b.toPath()) == -1;
    }

    /** Records what the listeners hear, one line an event. */
    public static class Recorder implements TransferListener, SplitListener {

        /**
         * The lists are synchronized because listeners may be called from a transfer's own thread
         * while the test reads them.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public final List<String> responses = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Total of every dataTransferred length; dataSplit lengths are not added.
         */
        public volatile long bytes;

        public void transferTriggered(List files, int type) {
            events.add("triggered " + files.size() + " " + type);
        }

        public void transferStarted(File file, long size) {
            events.add("started " + file.getName() + " " + size);
        }

        public void dataTransferred(long length) {
            bytes += length;
        }

        public void transferCompleted(File file, byte[] response) {
            events.add("completed " + file.getName());
            // Decodes the response with the platform charset and keeps null as null.
            responses.add(response == null ? null : new String(response));
        }

        public void transferDone(List files) {
            events.add("done " + files.size());
        }

        public void transferFailed(ClientException e) {
            events.add("failed " + e.getMessage());
        }

        public void transferCancelled() {
            events.add("cancelled");
        }

        public void splitTriggered(File file, long size, long chunksize, long chunks, String name) {
            events.add("split " + name + " " + chunks);
        }

        public void splitStarted(int chunk, long size) {
            events.add("split started " + chunk + " " + size);
        }

        public void dataSplit(long length) {
        }

        public void splitCompleted(int chunk) {
            events.add("split completed " + chunk);
        }

        /** Events that start with prefix. */
        public List<String> all(String prefix) {
            List<String> found = new ArrayList<String>();
            // Copies the list before iterating, so an event added meanwhile cannot throw
            // ConcurrentModificationException.
            for (String e : new ArrayList<String>(events)) {
                if (e.startsWith(prefix)) {
                    found.add(e);
                }
            }
            return found;
        }
    }
}
