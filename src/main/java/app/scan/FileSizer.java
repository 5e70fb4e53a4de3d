/*
 * Measures a file by its bytes on disk, even when TrueZIP would treat the file as an archive
 * folder.
 */
package app.scan;

import de.schlichtherle.truezip.file.TFile;

class FileSizer {

    /**
     * TrueZIP gives 0 for an archive that it opens as a folder, so an archive is measured by its
     * own file.
     */
    public static long sizeOf(TFile file) {
        return file.toNonArchiveFile().length();
    }
}
