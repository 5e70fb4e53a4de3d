/*
 * Static routines for the scan. They count and log a failure, unmount an archive when the walk
 * leaves it, and digest the raw bytes of a file.
 */
package app.scan;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

class ScanHelper {

    /**
     * Counts and logs the error, and records its message on the item when there is one.
     */
    public static void reportError(ScanStatistics statistics, Exception e, ScanItem item, String displayPath, Logger logger) {
        // The count always rises, even when no item is given.
        statistics.errors.incrementAndGet();
        // Only the message is logged at error level. The stack trace goes to debug.
        logger.error("Error scanning {}: {}", displayPath, e.getMessage());
        logger.debug("Error details", e);
        if (item != null)
            item.setError(e.getMessage());
    }

    /**
     * Unmounts an archive that the walk leaves.
     */
    public static void release(TFile file, Logger logger, String displayPath) {
        // Folders and plain files are not mounted, so only archives are unmounted.
        if (file.isArchive()) {
            try {
                TVFS.umount(file);
            } catch (FsSyncException e) {
                // A failed unmount is logged as a warning and not thrown, so the walk goes on.
                logger.warn("Failed to release {}: {}", displayPath, e.getMessage());
            }
        }
    }

    /**
     * Sets SHA-1 and the extra digests of the file's own bytes; of an archive, its file and not
     * its entries.
     */
    public static void computeDigests(ScanItem item, TFile file, DigestCalculator digests, List<String> digestOptions) throws IOException, NoSuchAlgorithmException {
        List<String> algorithms = new ArrayList<String>();
        // SHA-1 always comes first, so getSha1 finds it and it prints before the extra digests.
        // "SHA-1" named again in the options keeps this first position.
        algorithms.add("SHA-1");
        algorithms.addAll(digestOptions);
        // toNonArchiveFile reads the archive's own bytes, not its entries. An unknown algorithm in
        // the options fails inside digest before the digest is stored on the item.
        InputStream in = new TFileInputStream(file.toNonArchiveFile());
        try {
            item.setDigests(digests.digest(in, algorithms));
        } finally {
            in.close();
        }
    }
}
