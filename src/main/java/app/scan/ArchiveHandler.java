/*
 * Callback for receiving items as they are found, nested by archive. In this program only Main's
 * printer implements it, and it indents each line by how many archives are open.
 */
package app.scan;

import java.io.File;
import java.io.IOException;

/**
 * Receives every item as it is found, in place of the collectors. Each enterArchive is followed by
 * the items inside the archive, then by leaveArchive for the same file.
 */
interface ArchiveHandler {

    void enterArchive(ArchiveItem item, File file) throws IOException;

    void addItem(ScanItem item) throws IOException;

    void leaveArchive(File file) throws IOException;
}
