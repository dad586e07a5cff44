/*
 * Uploads files with POST and with PUT, then checks the stored bytes, the order of listener events
 * and UploadServer's answer. That answer is the stored path followed by one name=value line for
 * each form field, or for each request header in the PUT case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import zalderex.transfer.client.http.HTTPUploadTransfer;

/**
 * POST and PUT uploads.
 */
public class UploadMethodsTest extends UploadTestBase {

    @Before
    public void start() throws Exception {
        startServer(null, -1);
    }

    @Test
    public void postSendsFilesParametersAndEvents() throws Exception {
        File a = file("a.txt", 3000);
        File b = file("b.bin", 5000);
        HTTPUploadTransfer t = transfer(url("/upload"), a, b);
        t.getCustomParameters().put("fullfilename", "true");
        t.getCustomParameters().put("filetimestamp", "true");
        t.getCustomParameters().put("errorheader", "X-Upload-Error");
        t.getCustomParameters().put("note", "hello");
        upload(t);

        assertTrue(sameBytes(a, new File(stored, "upload/a.txt")));
        assertTrue(sameBytes(b, new File(stored, "upload/b.bin")));
        // "triggered 2 1" records the file count and the type. Each "started" line carries the
        // file's size, and 3000 + 5000 accounts for the 8000 bytes reported.
        assertEquals(Arrays.asList("triggered 2 1", "started a.txt 3000", "completed a.txt", "started b.bin 5000",
                "completed b.bin", "done 2"), events.events);
        assertEquals(8000, events.bytes);
        String answer = events.responses.get(0);
        assertTrue(answer, answer.startsWith("/upload/a.txt\n"));
        assertTrue(answer, answer.contains("fullfilename=" + a.getAbsolutePath() + "\n"));
        assertTrue(answer, answer.contains("filetimestamp=" + a.lastModified() + "\n"));
        assertTrue(answer, answer.contains("note=hello\n"));
        // errorheader is expected to configure the client only and never to reach the server as a
        // field.
        assertFalse(answer, answer.contains("errorheader"));
        assertEquals(2, t.getStatus());

        // deprecatedurl replaces an upload URL that nothing answers
        t = transfer("http://localhost:9/gone", a);
        t.getCustomParameters().put("deprecatedurl", url("/moved"));
        upload(t);
        assertTrue(sameBytes(a, new File(stored, "moved/a.txt")));
    }

    @Test
    public void putSendsParametersAsHeadersAndMakesFolders() throws Exception {
        File a = file("a.txt", 2000);
        // A PUT to "/" stores the file at the server root. UploadServer copies PUT headers into
        // its fields under lowercased names, so note=hello shows up in the answer.
        HTTPUploadTransfer t = transfer(url("/"), a);
        t.getCustomParameters().put("httpmethod", "put");
        t.getCustomParameters().put("note", "hello");
        upload(t);
        assertTrue(sameBytes(a, new File(stored, "a.txt")));
        assertTrue(events.responses.get(0), events.responses.get(0).contains("note=hello\n"));

        File b = file("tree/sub/b.txt", 1500);
        t = transfer(url("/"), new File(tmp.getRoot(), "local/tree"));
        t.getCustomParameters().put("httpmethod", "put");
        // UploadServer refuses a PUT with 409 when the target's folder is missing. tree/sub must
        // therefore be created first, by a MKCOL that UploadServer logs with status 201.
        t.getCustomParameters().put("mkcol", "true");
        t.getCustomParameters().put("relativefilename", "true");
        upload(t);
        assertTrue(server.log.toString(), server.log.contains("MKCOL /tree/sub/ 201"));
        assertTrue(sameBytes(b, new File(stored, "tree/sub/b.txt")));
    }
}
