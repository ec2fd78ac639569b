package com.valvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvizo.security.crypto.RC4;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The string, file and cipher rules that the print jobs, the archive and the web client rest on. */
public class UtilRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rc4EnciphersAsHexAndBack() {
        assertEquals("bbf316e8d940af0ad3", RC4.encode("Plaintext", "Key"));
        assertEquals("Plaintext", RC4.decode(RC4.encode("Plaintext", "Key"), "Key"));
        assertNull(RC4.decode("not hex", "Key"));
    }

    @Test
    public void blankCountsAsEmptyAndRegexIsEscaped() {
        assertTrue(StrUtil.isEmpty("  "));
        assertFalse(StrUtil.isEmpty(" a "));
        assertTrue("cost $1.50 (net)".matches(StrUtil.makeRegExSafe("cost $1.50 (net)")));
    }

    @Test
    public void deletesOnlyOldFilesOfTheExtensionUpToTheLimit() throws Exception {
        long old = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        File oldPdf1 = folder.newFile("a.pdf"), oldPdf2 = folder.newFile("b.PDF");
        File oldTxt = folder.newFile("c.txt"), newPdf = folder.newFile("d.pdf");
        for (File f : new File[] {oldPdf1, oldPdf2, oldTxt}) {
            f.setLastModified(old);
        }
        FileUtil.deleteOldFiles(folder.getRoot().toPath(), "pdf", 1);
        assertEquals(1, (oldPdf1.exists() ? 1 : 0) + (oldPdf2.exists() ? 1 : 0));
        FileUtil.deleteOldFiles(folder.getRoot().toPath(), "pdf", 10);
        assertFalse(oldPdf1.exists() || oldPdf2.exists());
        assertTrue(oldTxt.exists() && newPdf.exists());

        File sub = folder.newFolder("job", "pages");
        Files.write(new File(sub, "p1").toPath(), new byte[] {1});
        FileUtil.pruneFolder(new File(folder.getRoot(), "job"), false);
        assertTrue(new File(folder.getRoot(), "job").isDirectory());
        assertEquals(0, new File(folder.getRoot(), "job").list().length);
    }
}
