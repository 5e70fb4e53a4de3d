/*
 * Sink for the items a scan finds. ArchiveItem implements it so that an archive collects its own
 * entries.
 */
package app.scan;

/**
 * Receives the items a scanner finds.
 */
interface ItemCollector {

    void addItem(ScanItem item);
}
