/*
 * A scan item that is also a collector, so the entries found inside an archive gather under it as
 * children. This builds a tree that Main walks to print nested lines.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * An archive, holding the items found inside it.
 */
class ArchiveItem extends ScanItem implements ItemCollector {

    private final List<ScanItem> items = new ArrayList<ScanItem>();

    public void addItem(ScanItem item) {
        items.add(item);
    }

    /**
     * Returns the live list and not a copy, so items added later are seen by anyone already
     * holding it.
     */
    public List<ScanItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "archive " + super.toString();
    }
}
