package com.valvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities: checking that a written file is complete, and removing old or unused files.
 */
public final class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /** Time a file's size must stay unchanged to count as completely written. */
    private static final long SETTLE_MILLIS = 500;
    /** Files last modified longer ago than this count as old. */
    private static final long OLD_FILE_AGE_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Checks that a file was saved: it exists, is not empty, and its size no longer changes.
     *
     * @return true when the file is complete.
     */
    public static boolean checkFileCopy(String fileName) {
        File file = new File(fileName);
        // length() is 0 for a missing file, so a missing or empty file fails the check either way.
        // This size is compared after the pause.
        long size = file.length();
        if (!file.isFile() || size == 0) {
            return false;
        }
        try {
            // Blocks the calling thread for 500 ms; a size that differs afterwards means the file
            // is still being written.
            Thread.sleep(SETTLE_MILLIS);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set for callers and treats the file as not yet complete.
            Thread.currentThread().interrupt();
            return false;
        }
        return file.length() == size;
    }

    /**
     * Deletes files with the given extension that were last modified more than a day ago,
     * at most maxFiles of them in one call. A missing folder is left alone.
     */
    public static void deleteOldFiles(Path dir, String extension, int maxFiles) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Cutoff: a file last modified before now minus one day is deleted, so at 10:00 anything
        // untouched since before 10:00 the day before goes.
        long oldestKept = System.currentTimeMillis() - OLD_FILE_AGE_MILLIS;
        // The extension is given without its dot and matched ignoring case: "pdf" matches
        // report.PDF.
        String suffix = "." + extension.toLowerCase();
        int deleted = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                // At most maxFiles deletions per call, so a large folder is cleaned over several
                // calls; maxFiles 0 or less deletes nothing.
                if (deleted >= maxFiles) {
                    break;
                }
                if (Files.isRegularFile(file)
                        && file.getFileName().toString().toLowerCase().endsWith(suffix)
                        && Files.getLastModifiedTime(file).toMillis() < oldestKept) {
                    try {
                        Files.delete(file);
                        deleted++;
                    } catch (IOException ex) {
                        log.debug("Could not delete old file {}: {}", file, ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Deletes everything inside the folder, and the folder itself when deleteFolder is true.
     *
     * @throws IOException if a file or folder cannot be deleted.
     */
    public static void pruneFolder(File folder, boolean deleteFolder) throws IOException {
        if (!folder.isDirectory()) {
            return;
        }
        Path root = folder.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order puts every child before its parent, so each folder is already
            // empty when it is deleted.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            // Without deleteFolder the root stays, left empty.
            if (deleteFolder || !path.equals(root)) {
                // Stops at the first path that cannot be deleted; paths already deleted stay
                // deleted.
                Files.delete(path);
            }
        }
    }
}
