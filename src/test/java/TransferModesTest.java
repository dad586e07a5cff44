/*
 * Checks how HTTPUploadTransfer reshapes what it sends. Each case compares the bytes UploadServer
 * stored with the local originals and, for chunked and resumed uploads, reads the Recorder's split
 * lines and byte count. Before each test a server starts with no authentication and no size limit.
 * Sources live under tmp/local, stored files under the server folder, and props carry over between
 * uploads inside one test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

import zalderex.transfer.client.http.HTTPUploadTransfer;

/**
 * Folders, zip, chunks, on-fly chunks, resume and renaming.
 */
public class TransferModesTest extends UploadTestBase {

    @Before
    public void start() throws Exception {
        startServer(null, -1);
    }

    /**
     * Points into the same local root as file() but creates nothing.
     */
    private File folder(String path) {
        return new File(tmp.getRoot(), "local/" + path);
    }

    @Test
    public void folderRebuildsTreeToMaxDepthOrGoesAsOneZip() throws Exception {
        File a = file("tree/a.txt", 1000);
        File b = file("tree/sub/b.txt", 1200);
        file("tree/sub/deep/c.txt", 1300);
        folder("tree/empty").mkdirs();
        // With maxdepth 1, the test expects tree/a.txt at depth 0 and tree/sub/b.txt at depth 1 to
        // be sent, but not tree/sub/deep/c.txt.
        props.setProperty("maxdepth", "1");
        HTTPUploadTransfer t = transfer(url("/upload"), folder("tree"));
        t.getCustomParameters().put("relativefilename", "true");
        // UploadServer creates the folder named by an emptydirectory field when a request carries
        // no file part, which is how tree/empty is expected to appear.
        t.getCustomParameters().put("emptydirectory", "true");
        upload(t);
        assertTrue(sameBytes(a, new File(stored, "upload/tree/a.txt")));
        assertTrue(sameBytes(b, new File(stored, "upload/tree/sub/b.txt")));
        assertFalse(new File(stored, "upload/tree/sub/deep").exists());
        assertTrue(new File(stored, "upload/tree/empty").isDirectory());

        // maxdepth is still 1 here, yet the zip is expected to hold the deep c.txt as well.
        props.setProperty("zipfolder", "true");
        props.setProperty("ziponfly", "true");
        upload(transfer(url("/zipped"), folder("tree")));
        try (ZipFile zip = new ZipFile(new File(stored, "zipped/tree.zip"))) {
            assertNotNull(zip.getEntry("tree/sub/b.txt"));
            assertNotNull(zip.getEntry("tree/sub/deep/c.txt"));
        }
    }

    @Test
    public void zipOnFlySendsZipLeavesNoTemporaryAndSkipsOverMax() throws Exception {
        File a = file("a.txt", 3000);
        File spool = tmp.newFolder("spool");
        props.setProperty("ziponfly", "9");
        // The spool folder is expected to be empty after each upload, so any temporary zip must be
        // removed.
        props.setProperty("tmpfolder", spool.getAbsolutePath());
        upload(transfer(url("/upload"), a));
        try (ZipFile zip = new ZipFile(new File(stored, "upload/a.txt.zip"))) {
            assertArrayEquals(Files.readAllBytes(a.toPath()), zip.getInputStream(zip.getEntry("a.txt")).readAllBytes());
        }
        assertEquals(0, spool.list().length);

        // A 3000-byte file with zipmaxsize 100 is expected to be skipped silently: nothing stored,
        // no failure, and nothing left in the spool.
        props.setProperty("zipmaxsize", "100");
        upload(transfer(url("/small"), a));
        assertFalse(new File(stored, "small").exists());
        assertTrue(events.all("failed").isEmpty());
        assertEquals(0, spool.list().length);
    }

    @Test
    public void chunksAreJoinedByTheServer() throws Exception {
        File c = file("c.bin", 3500);
        File spool = tmp.newFolder("spool");
        // 3500 bytes in chunks of 1000 gives four chunks of 1000, 1000, 1000 and 500. The
        // chunkextension part{0} names the first one c.bin.part1.
        props.setProperty("chunksize", "1000");
        props.setProperty("tmpfolder", spool.getAbsolutePath());
        HTTPUploadTransfer t = transfer(url("/upload"), c);
        t.getCustomParameters().put("chunkextension", "part{0}");
        upload(t);
        // UploadServer stores each piece and, once the number received equals chunkamount, joins
        // the pieces in chunkid order into chunkbase and deletes them.
        assertTrue(sameBytes(c, new File(stored, "upload/c.bin")));
        assertEquals(Arrays.asList("split started 1 1000", "split started 2 1000", "split started 3 1000",
                "split started 4 500"), events.all("split started"));
        assertEquals(4, events.all("split completed").size());
        // The first answer names the piece rather than the joined file, because the join is not
        // complete at that point.
        assertTrue(events.responses.get(0), events.responses.get(0).startsWith("/upload/c.bin.part1\n"));
        assertEquals(0, spool.list().length);

        // the chunkratio resource sends a small file through the chunk path too
        File s = file("s.bin", 600);
        // With chunkratio, the 600-byte file is expected to go through the chunk path as a single
        // chunk named s.bin.
        props.setProperty("progress.bar.upload.option", "chunkratio");
        upload(transfer(url("/ratio"), s));
        assertTrue(sameBytes(s, new File(stored, "ratio/s.bin")));
        assertTrue(events.all("split s.bin 1").size() == 1);

        props.setProperty("maxsize", "2000");
        upload(transfer(url("/big"), c));
        // A chunksize of 1000 is still set, but the 3500-byte file exceeds maxsize 2000. It is
        // expected to fail with its absolute path, and it is the only failure so far.
        assertEquals(Arrays.asList("failed max size exceeded: " + c.getAbsolutePath()), events.all("failed"));
    }

    @Test
    public void onFlyChunksLeaveNoTemporaryFiles() throws Exception {
        File c = file("c.bin", 3500);
        props.setProperty("chunksize", "1000");
        for (String mode : new String[] {"onfly", "onflyrange"}) {
            props.setProperty("chunkmode", mode);
            upload(transfer(url("/" + mode), c));
            assertTrue(mode, sameBytes(c, new File(stored, mode + "/c.bin")));
            // The parent is tmp/local, which held only c.bin, so a count of 1 means no on-fly
            // piece was left beside it.
            assertEquals(mode, 1, c.getParentFile().list().length);
        }
    }

    @Test
    public void resumeSendsOnlyTheRest() throws Exception {
        File r = file("r.bin", 5000);
        byte[] data = Files.readAllBytes(r.toPath());
        new File(stored, "upload").mkdirs();
        // Each case lists a resume value, a method and the bytes expected to be sent. The server
        // already holds the first 2000 of 5000 bytes, so a match means 3000 bytes are sent.
        // UploadServer answers a HEAD with the stored size and the CRC32 or MD5 of the stored
        // bytes.
        String[][] cases = {{"md5", "post", "3000"}, {"crc", "post", "5000"}, {"true", "put", "3000"}};
        for (String[] c : cases) {
            byte[] head = Arrays.copyOf(data, 2000);
            // Corrupting one byte of the stored head makes the crc comparison fail, so all 5000
            // bytes are expected to be sent again.
            if (c[2].equals("5000")) {
                head[10]++;
            }
            Files.write(new File(stored, "upload/r.bin").toPath(), head);
            props.setProperty("resume", c[0]);
            // A fresh Recorder per case restarts the byte count at 0.
            events = new Recorder();
            HTTPUploadTransfer t = transfer(url("/upload" + (c[1].equals("put") ? "/" : "")), r);
            t.getCustomParameters().put("httpmethod", c[1]);
            upload(t);
            assertTrue(c[0], sameBytes(r, new File(stored, "upload/r.bin")));
            assertEquals(c[0], Long.parseLong(c[2]), events.bytes);
        }
    }

    @Test
    public void takenNamesAndTemplatesRename() throws Exception {
        File n = file("n.txt", 800);
        new File(stored, "upload").mkdirs();
        Files.write(new File(stored, "upload/n.txt").toPath(), new byte[] {1});
        // With overwrite false and upload/n.txt taken, the file is expected to be stored as
        // n_1.txt.
        props.setProperty("overwrite", "false");
        upload(transfer(url("/upload"), n));
        assertTrue(sameBytes(n, new File(stored, "upload/n_1.txt")));

        File f = file("tree/sub/f.txt", 700);
        // The expected result applies the template to every path part: tree becomes tree-x, sub
        // becomes sub-x, and f.txt becomes f + "-x" + ".txt".
        props.setProperty("template", "{0}-x{1}");
        props.setProperty("templatescope", "path");
        HTTPUploadTransfer t = transfer(url("/tpl"), folder("tree"));
        t.getCustomParameters().put("relativefilename", "true");
        upload(t);
        assertTrue(sameBytes(f, new File(stored, "tpl/tree-x/sub-x/f-x.txt")));
    }
}
