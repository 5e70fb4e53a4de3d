/*
 * Counters for one run, held as AtomicLongs so that increments from any thread are not lost.
 * toString prints one line of name=value pairs in a fixed order, beginning with files= and ending
 * with errors=. Main prints that line after the items.
 */
package app.scan;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one run, printed after the scan.
 */
class ScanStatistics {

    final AtomicLong files = new AtomicLong();
    final AtomicLong classFiles = new AtomicLong();
    final AtomicLong directories = new AtomicLong();
    final AtomicLong archives = new AtomicLong();
    final AtomicLong inaccessibleArchives = new AtomicLong();
    final AtomicLong symlinks = new AtomicLong();
    /**
     * Raised by ScanHelper.reportError once per reported failure.
     */
    final AtomicLong errors = new AtomicLong();

    @Override
    public String toString() {
        return "files=" + files + " classFiles=" + classFiles + " directories=" + directories + " archives=" + archives
                + " inaccessibleArchives=" + inaccessibleArchives + " symlinks=" + symlinks + " errors=" + errors;
    }
}
