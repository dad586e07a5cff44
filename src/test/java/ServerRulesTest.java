/*
 * Each test starts an UploadServer through UploadTestBase, puts transfer properties into the
 * shared props object before it builds a transfer, and then checks three things: the server's
 * request log, the files stored under the server folder, and the lines a Recorder heard. Within
 * one test, props, events and server.log carry over from one upload to the next. Later assertions
 * therefore count cumulatively, and an earlier property stays in force until it is removed or
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zalderex.transfer.client.core.Filter;
import zalderex.transfer.client.http.HTTPUploadTransfer;
import zalderex.transfer.client.util.Conf;

/**
 * Retry, checksum, pre-upload check, filters, authentication, threaded run and
 * cancel, delete after upload.
 */
public class ServerRulesTest extends UploadTestBase {

    /**
     * Counts the logged request lines that begin with the prefix. A line that ends in a Cookie
     * suffix still matches a prefix such as "POST /upload". Server threads append to the
     * synchronized log, so it is copied before the loop, which avoids a
     * ConcurrentModificationException if a request is logged meanwhile.
     */
    private int count(String line) {
        int n = 0;
        for (String l : new ArrayList<String>(server.log)) {
            n += l.startsWith(line) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void retryAndServerErrors() throws Exception {
        // There is no authentication, and any body over 100 bytes is refused with 413 and an
        // X-Upload-Error header. The 500-byte file below is therefore refused on every attempt.
        startServer(null, 100);
        File a = file("a.txt", 500);
        props.setProperty("retry", "2");
        HTTPUploadTransfer t = transfer(url("/upload"), a);
        // Names the header UploadServer sets on a refusal. The expected failure text is "server
        // error: " followed by that header's value, here "file too large: 500 bytes, max 100".
        t.getCustomParameters().put("errorheader", "X-Upload-Error");
        upload(t);
        // With retry set to 2, the test expects three refused POSTs in the log.
        assertEquals(3, count("POST /upload 413"));
        assertEquals("failed server error: file too large: 500 bytes, max 100", events.all("failed").get(0));

        // The log is not cleared, so one more POST raises the count from 3 to 4. With
        // retryonerrorheader false, the test expects no repeat of the refused request.
        t.getCustomParameters().put("retryonerrorheader", "false");
        upload(t);
        assertEquals(4, count("POST /upload 413"));
    }

    @Test
    public void checksumHeaderIsAccepted() throws Exception {
        // A maxsize of -1 turns off UploadServer's size check, which only applies when maxsize >=
        // 0.
        startServer(null, -1);
        File a = file("a.txt", 900);
        // UploadServer keeps the body only if the checksum header matches the decimal CRC32 or the
        // hex MD5 of the stored bytes; otherwise it deletes the file. An identical stored copy
        // therefore shows that the header was accepted.
        for (String type : new String[] {"crc", "md5"}) {
            props.setProperty("checksum", type);
            upload(transfer(url("/" + type), a));
            assertTrue(type, sameBytes(a, new File(stored, type + "/a.txt")));
        }
        // The test expects httpmethod none to report a completion without any request: three
        // completions in all, but only two logged requests.
        HTTPUploadTransfer none = transfer(url("/none"), a);
        none.getCustomParameters().put("httpmethod", "none");
        upload(none);
        assertEquals(3, events.all("completed a.txt").size());
        assertEquals(2, server.log.size());
        // The second response answers the md5 upload. UploadServer echoes the checksum header back
        // as a field line, so the line must be 32 lowercase hex digits followed by a newline. (?s)
        // lets .* span the answer's several lines.
        assertTrue(events.responses.get(1), events.responses.get(1).matches("(?s).*checksum=[0-9a-f]{32}\n.*"));
        assertTrue(events.all("failed").isEmpty());
    }

    @Test
    public void preUploadCheckRefusesExistingPathsAndSendsCookies() throws Exception {
        startServer(null, -1);
        File a = file("a.txt", 300);
        File b = file("b.txt", 400);
        // A one-byte file already at upload/a.txt makes UploadServer's precheck mark that path
        // with -1 and answer success:0.
        File taken = new File(stored, "upload/a.txt");
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), new byte[] {1});
        props.setProperty("preuplcheck", "T");
        props.setProperty("preuplcheck_url", url("/upload"));
        // The delimiter ";" matches the separators in the precheck answer, which has the form
        // "success:0;totalFiles:2;f0:...".
        props.setProperty("preuplcheck_response_param_delimeter", ";");
        // UploadServer appends " Cookie: <value>" to a log line whenever a Cookie header arrives,
        // which is what the session=abc assertion reads.
        props.setProperty("cookiename", "session");
        props.setProperty("cookievalue", "abc");
        upload(transfer(url("/upload"), a, b));
        assertTrue(events.all("failed").get(0), events.all("failed").get(0).contains("Already Exists :a.txt\n"));
        // Only the precheck POST is expected to reach the server, so b.txt is not stored even
        // though its own path is free.
        assertEquals(1, count("POST /upload"));
        assertTrue(server.log.toString(), server.log.get(0).contains("session=abc"));
        assertFalse(new File(stored, "upload/b.txt").exists());

        // Once the blocker is deleted, taken is also the path where the uploaded a.txt lands.
        taken.delete();
        upload(transfer(url("/upload"), a, b));
        assertTrue(sameBytes(a, taken));
        assertTrue(sameBytes(b, new File(stored, "upload/b.txt")));

        // A check URL without a scheme is expected to fail with MalformedURLException. Failures
        // accumulate in the same Recorder, so this is the second one.
        props.setProperty("preuplcheck_url", "localhost/upload");
        upload(transfer(url("/upload"), a));
        assertTrue(events.all("failed").get(1), events.all("failed").get(1).contains("MalformedURLException"));
    }

    /** A caller's filter: copies its input to a file with this suffix; clean deletes the copies. */
    public static class Suffix implements Filter {

        /**
         * Holds the copies this instance made, for clean() to delete.
         */
        private List<File> made = new ArrayList<File>();

        /**
         * Given a List, returns each entry with ".alt" appended and touches no file. Given a File,
         * copies it to the same path plus ".f" and returns the copy. Files.copy without
         * REPLACE_EXISTING throws FileAlreadyExistsException when the copy already exists, and
         * that exception surfaces here wrapped in a RuntimeException.
         */
        public Object execute(Object input) {
            if (input instanceof List) {
                List<String> paths = new ArrayList<String>();
                for (Object path : (List) input) {
                    paths.add(path + ".alt");
                }
                return paths;
            }
            File in = (File) input;
            File out = new File(in.getPath() + ".f");
            try {
                Files.copy(in.toPath(), out.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            made.add(out);
            return out;
        }

        public void clean() {
            for (File f : made) {
                f.delete();
            }
        }
    }

    @Test
    public void filtersReplaceSourcesAndFiles() throws Exception {
        startServer(null, -1);
        File a = file("a.txt", 300);
        // The preprocessing filter turns the source a.txt into a.txt.alt, so that file must exist
        // to be uploaded in its place.
        file("a.txt.alt", 200);
        props.setProperty("filter.preprocessing", Suffix.class.getName());
        upload(transfer(url("/pre"), a));
        assertTrue(new File(stored, "pre/a.txt.alt").exists());
        assertFalse(new File(stored, "pre/a.txt").exists());

        props.remove("filter.preprocessing");
        // Two filters each applied to a.txt are expected to give two POSTs. Both copies are named
        // a.txt.f, so the server folder ends up with one file.
        props.setProperty("filters", "one,two");
        props.setProperty("filter.one", Suffix.class.getName());
        props.setProperty("filter.two", Suffix.class.getName());
        upload(transfer(url("/parallel"), a));
        assertEquals(2, count("POST /parallel 200"));
        assertEquals(1, new File(stored, "parallel").list().length);

        // In series, the second filter receives the first one's output: a.txt becomes a.txt.f,
        // which becomes a.txt.f.f.
        props.setProperty("filterchain", "series");
        upload(transfer(url("/series"), a));
        assertTrue(new File(stored, "series/a.txt.f.f").exists());
        // The local folder should hold only a.txt and a.txt.alt, so every .f copy is expected to
        // be gone after the upload.
        assertEquals(2, a.getParentFile().list().length);
    }

    @Test
    public void authenticationAndProxy() throws Exception {
        // UploadServer then requires the header "Basic " followed by the Base64 of "user:secret".
        startServer("user:secret", -1);
        File a = file("a.txt", 300);
        upload(transfer(url("/none"), a));
        assertTrue(events.all("failed").get(0), events.all("failed").get(0).contains("401"));

        props.setProperty("username", "user");
        props.setProperty("password", "secret");
        upload(transfer(url("/www"), a));
        assertTrue(sameBytes(a, new File(stored, "www/a.txt")));

        // Clearing props removes the username and password, so only the custom parameters can
        // supply credentials for the dynamic case.
        props.clear();
        HTTPUploadTransfer t = transfer(url("/dynamic"), a);
        t.getCustomParameters().put("dynamicauth", "true");
        t.getCustomParameters().put("username", "user");
        t.getCustomParameters().put("password", "secret");
        upload(t);
        assertTrue(sameBytes(a, new File(stored, "dynamic/a.txt")));

        props.setProperty("proxyhost", "localhost");
        props.setProperty("proxyport", String.valueOf(server.getPort()));
        props.setProperty("proxyusername", "user");
        props.setProperty("proxypassword", "secret");
        upload(transfer("http://upload.invalid/proxied", a));
        assertTrue(sameBytes(a, new File(stored, "proxied/a.txt")));
        // The test expects exactly one 407, meaning a single challenge followed by an
        // authenticated retry. UploadServer logs the URI path, so the line reads /proxied.
        assertEquals(1, count("POST /proxied 407"));
    }

    @Test
    public void threadedRunAndCancel() throws Exception {
        startServer(null, -1);
        File a = file("a.txt", 300);
        File b = file("b.txt", 300);
        final CountDownLatch go = new CountDownLatch(1);
        final List<Object> seen = new ArrayList<Object>();
        props.setProperty("threaded", "true");
        final HTTPUploadTransfer t = transfer(url("/threaded"), a, b);
        // This listener records the status when the trigger arrives, then blocks until the latch
        // opens or 5 seconds pass.
        t.getTransferListeners().add(0, new Recorder() {
            public void transferTriggered(List files, int type) {
                seen.add(t.getStatus());
                try {
                    seen.add(go.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    seen.add(e);
                }
            }
        });
        // With threaded true, upload is expected to return while the listener still waits. If the
        // run stayed on this thread, the await would time out and record false, which fails the
        // "[1, true]" check.
        upload(t);
        go.countDown();
        // Polls for status 2 for at most 100 × 50 ms, which is 5 seconds.
        for (int i = 0; i < 100 && t.getStatus() != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, t.getStatus());
        assertEquals("[1, true]", seen.toString());
        assertEquals(2, new File(stored, "threaded").list().length);

        props.remove("threaded");
        // transfer() registers whatever Recorder events holds at that moment, so a fresh one keeps
        // the cancel run's events apart from the threaded run's.
        events = new Recorder();
        final HTTPUploadTransfer c = transfer(url("/cancel"), a, b);
        // Cancels as soon as the first file completes. The test expects a cancelled event, no
        // start for b.txt, and one stored file.
        c.getTransferListeners().add(new Recorder() {
            public void transferCompleted(File file, byte[] response) {
                c.cancel();
            }
        });
        upload(c);
        assertTrue(events.events.toString(), events.events.contains("cancelled"));
        assertTrue(events.all("started b.txt").isEmpty());
        assertEquals(1, new File(stored, "cancel").list().length);
    }

    @Test
    public void deleteAfterUploadUnlessSafe() throws Exception {
        startServer(null, -1);
        File a = file("a.txt", 300);
        HTTPUploadTransfer t = transfer(url("/upload"), a);
        t.getCustomParameters().put("deleteafterupload", "true");
        // Conf.SAFE is static, so it is reset in finally to keep it from leaking into other tests.
        // While it is set, the source is expected to survive deleteafterupload.
        Conf.SAFE = true;
        try {
            upload(t);
        } finally {
            Conf.SAFE = false;
        }
        assertTrue(a.exists());
        upload(t);
        assertFalse(a.exists());
        assertTrue(new File(stored, "upload/a.txt").exists());
    }
}
