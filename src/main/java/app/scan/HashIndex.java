/*
 * Collects hash-to-text pairs in memory and writes them once, as a properties file, after the
 * scan. A hidden path, name or id can then be looked up by its hash.
 */
package app.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Maps each hash put in the listing back to its clear text, written as a properties file after
 * the scan.
 */
class HashIndex {

    private final Properties hashes = new Properties();

    public void addFileHash(String sha1, String path) {
        // Putting the same hash again replaces its text with the later one, so each hash has one
        // line.
        hashes.setProperty(sha1, path);
    }

    public void write(File file) throws IOException {
        // Replaces any existing file. The finally block closes the stream even if store fails.
        OutputStream out = new FileOutputStream(file);
        try {
            hashes.store(out, "hash = clear text");
        } finally {
            out.close();
        }
    }
}
