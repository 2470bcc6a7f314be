/*
 * Runs PS_UnZipper on zip files built in a temporary folder and records what its listener hears in
 * fields: the entry count, the last progress position, any error and whether it finished. The
 * assertions read these fields right after unzip() returns, so they rely on the listener having
 * been called by then.
 */
package com.sollario.httputils.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PS_UnZipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * -1 means the listener never reported a value.
     */
    private int total = -1, current = -1;
    private Exception error;
    private boolean finished;

    /**
     * Only total, current, error and finished are kept; the progress-bar callbacks are ignored.
     */
    private void unzip(File zip, File dest) {
        new PS_UnZipper("", zip.getPath(), dest.getPath(), new PS_UnZipper.PS_UnZipListener() {
            public void setTotal(int t) { total = t; }
            public void setCurrent(int c) { current = c; }
            public void unZipError(Exception e) { error = e; }
            public void progressBarMax(int max) { }
            public void progressBarUpdate(int progress) { }
            public void finishedSuccessfully() { finished = true; }
        }).unzip();
    }

    @Test
    public void extractsEveryEntryAndProgressReachesTotal() throws Exception {
        File zip = tmp.newFile("edition.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry, a file inside it and a top-level file: three entries, all of them
            // counted in total.
            for (String name : new String[]{"pages/", "pages/1.pdf", "edition.json"}) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries carry no bytes. Each file holds its own name as its content,
                // so reading it back shows the right entry was written.
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        File dest = tmp.newFolder("content");
        unzip(zip, dest);

        assertNull(error);
        assertTrue(finished);
        assertEquals(3, total);
        // Progress must end at the entry count, 3.
        assertEquals(total, current);
        assertEquals("pages/1.pdf", Files.readString(new File(dest, "pages/1.pdf").toPath()));
    }

    @Test
    public void brokenZipReachesUnZipError() throws Exception {
        File zip = tmp.newFile("broken.zip");
        // Not a valid archive, so extraction has to call unZipError and never call
        // finishedSuccessfully.
        Files.writeString(zip.toPath(), "PK not really a zip");
        unzip(zip, tmp.newFolder("content"));

        assertNotNull(error);
        assertFalse(finished);
    }
}
