/*
 * Checks that bad input stops a run before anything is sent. Init must reject a transfer that has
 * no target. A missing source, or a file whose extension is not allowed, must fail the run with
 * that path in the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import zalderex.transfer.client.core.ClientException;

/**
 * Input checks, before anything is sent.
 */
public class InputChecksTest extends UploadTestBase {

    @Test
    public void initFailsWithoutTarget() {
        try {
            transfer(null).init();
            fail("init passed without a target");
        } catch (ClientException e) {
            assertEquals("HTTP upload url is missing", e.getMessage());
        }
    }

    @Test
    public void missingOrDisallowedSourceFailsTheRun() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.txt");
        upload(transfer("http://localhost:9/", missing));
        assertTrue(events.events.toString(), events.all("failed").get(0).contains(missing.getAbsolutePath()));

        // A fresh recorder makes the second run's first failure the one examined.
        events = new Recorder();
        // isAllowed lower-cases and trims each entry, so ".TXT" still admits ok.txt while a.bin is
        // refused.
        props.setProperty("extensions", ".TXT, .pdf");
        File bin = file("a.bin", 10);
        upload(transfer("http://localhost:9/", file("ok.txt", 10), bin));
        assertTrue(events.events.toString(), events.all("failed").get(0).contains(bin.getAbsolutePath()));
        // Even ok.txt, listed first, never starts: every source is checked before any upload
        // begins.
        assertTrue(events.all("started").isEmpty());
    }
}
