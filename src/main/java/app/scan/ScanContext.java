/*
 * Bundles the objects every scanner of one run needs: the job, the set of archive SHA-1s already
 * entered, the optional hash index and the optional streaming handler. Main builds one per run and
 * hands it to each input's scanner, so all of them share this state.
 */
package app.scan;

import java.util.Set;

/**
 * State shared by every scanner of one run.
 */
class ScanContext {

    private final Job job;
    /**
     * The caller's set is stored as given and not copied. Adding to it through getScannedHashes
     * changes the one set all scanners see.
     */
    private final Set<String> scannedHashes;
    private final HashIndex hashIndex;
    private final ArchiveHandler archiveHandler;

    /**
     * @param hashIndex null when no index is kept
     * @param archiveHandler null when items go to the collectors
     */
    public ScanContext(Job job, Set<String> scannedHashes, HashIndex hashIndex, ArchiveHandler archiveHandler) {
        this.job = job;
        this.scannedHashes = scannedHashes;
        this.hashIndex = hashIndex;
        this.archiveHandler = archiveHandler;
    }

    public Job getJob() {
        return job;
    }

    /**
     * SHA-1s of the archives already entered.
     */
    public Set<String> getScannedHashes() {
        return scannedHashes;
    }

    public HashIndex getHashIndex() {
        return hashIndex;
    }

    public ArchiveHandler getArchiveHandler() {
        return archiveHandler;
    }
}
