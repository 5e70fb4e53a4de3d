/*
 * One item of the listing, filled in through setters and printed by toString as a single line.
 * Unset or false fields are left out, and set fields appear in a fixed order.
 */
package app.scan;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One file found by the scan. Printed as one line of the fields that are set.
 */
class ScanItem {

    private String path;
    private String nameSha1;
    /**
     * The boxed type lets null mean "not set", so an unrecorded size or time is left out of the
     * line.
     */
    private Long size;
    private Long lastModified;
    private String id;
    /**
     * Only the text form of each Maven id is kept, and it prints as a list, e.g. [g:a:1.0].
     */
    private final List<String> ids = new ArrayList<String>();
    /**
     * Printed only when true.
     */
    private boolean dependency;
    private boolean proprietary;
    private String noPathReason;
    /**
     * Hex digests by algorithm name, SHA-1 first.
     */
    private final Map<String, String> digests = new LinkedHashMap<String, String>();
    private String error;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNameSha1(String nameSha1) {
        this.nameSha1 = nameSha1;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addId(MavenCoordinates id) {
        // Only the string id is kept. Adding the same coordinates twice lists them twice.
        ids.add(id.getId());
    }

    public void setDependency(boolean dependency) {
        this.dependency = dependency;
    }

    public void setProprietary(boolean proprietary) {
        this.proprietary = proprietary;
    }

    public void setNoPathReason(String noPathReason) {
        this.noPathReason = noPathReason;
    }

    public String getSha1() {
        // Null until digests have been set.
        return digests.get("SHA-1");
    }

    public void setDigests(Map<String, String> digests) {
        // Merges into the existing map and keeps the key order. A key that is already present
        // keeps its position and takes the new value.
        this.digests.putAll(digests);
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Example: an item with path a.txt and size 5, and nothing else set, prints "path=a.txt
        // size=5".
        StringBuilder line = new StringBuilder();
        append(line, "path", path);
        append(line, "nameSha1", nameSha1);
        append(line, "id", id);
        append(line, "ids", ids.isEmpty() ? null : ids);
        for (Map.Entry<String, String> digest : digests.entrySet()) {
            append(line, digest.getKey(), digest.getValue());
        }
        append(line, "size", size);
        // Printed as an ISO-8601 instant. A time of 0 prints as 1970-01-01T00:00:00Z.
        append(line, "lastModified", lastModified == null ? null : Instant.ofEpochMilli(lastModified));
        // Mapping false to null drops the field, so only "dependency=true" ever appears.
        append(line, "dependency", dependency ? true : null);
        append(line, "proprietary", proprietary ? true : null);
        append(line, "noPathReason", noPathReason);
        append(line, "error", error);
        return line.toString();
    }

    private static void append(StringBuilder line, String name, Object value) {
        if (value != null)
            line.append(line.length() == 0 ? "" : " ").append(name).append('=').append(value);
    }
}
