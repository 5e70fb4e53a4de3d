/*
 * Reads every scan setting from the configuration once, in the constructor. Each filter is built
 * from a comma-separated list under the key of its own name, and that name becomes its reason.
 * Boolean and number settings take the defaults coded here when their keys are absent.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The scan settings, each read from the configuration key of the same name.
 */
class ScanOptions {

    /**
     * A key left unset gives a filter with no patterns, which selects every path. The reason put
     * on an item is the key, such as "pathFilter".
     */
    final PatternFilter directoryFilter;
    final PatternFilter fileFilter;
    final PatternFilter pathFilter;
    final PatternFilter nonProprietaryFilter;
    final PatternFilter archivePathFilter;
    final boolean hashFiles;
    final boolean recordSizes;
    final boolean readMavenIds;
    final boolean recurseIntoJars;
    final boolean hashNames;
    final boolean hashPaths;
    final boolean hashIds;
    final int maxScanDepth;
    final int maxSymlinkDepth;
    /**
     * MessageDigest algorithms computed beside SHA-1.
     */
    final List<String> digestOptions;

    public ScanOptions(Properties configuration) {
        directoryFilter = filter(configuration, "directoryFilter");
        fileFilter = filter(configuration, "fileFilter");
        pathFilter = filter(configuration, "pathFilter");
        nonProprietaryFilter = filter(configuration, "nonProprietaryFilter");
        archivePathFilter = filter(configuration, "archivePathFilter");
        // These four default to true. The parse gives true only for "true" in any case, so "yes"
        // or "1" turn them off.
        hashFiles = Boolean.parseBoolean(configuration.getProperty("hashFiles", "true"));
        recordSizes = Boolean.parseBoolean(configuration.getProperty("recordSizes", "true"));
        readMavenIds = Boolean.parseBoolean(configuration.getProperty("readMavenIds", "true"));
        recurseIntoJars = Boolean.parseBoolean(configuration.getProperty("recurseIntoJars", "true"));
        // An absent key gives null, which parses as false, so these three are off unless set to
        // "true".
        hashNames = Boolean.parseBoolean(configuration.getProperty("hashNames"));
        hashPaths = Boolean.parseBoolean(configuration.getProperty("hashPaths"));
        hashIds = Boolean.parseBoolean(configuration.getProperty("hashIds"));
        // A value that is not a whole number makes parseInt throw, and the constructor fails.
        maxScanDepth = Integer.parseInt(configuration.getProperty("maxScanDepth", "100"));
        maxSymlinkDepth = Integer.parseInt(configuration.getProperty("maxSymlinkDepth", "5"));
        // Empty when unset, so only SHA-1 is computed.
        digestOptions = split(configuration.getProperty("digestOptions"));
    }

    private static PatternFilter filter(Properties configuration, String key) {
        return new PatternFilter(key, split(configuration.getProperty(key)));
    }

    /**
     * The non-empty, trimmed parts of a comma-separated setting; none when it is not set.
     */
    static List<String> split(String setting) {
        List<String> parts = new ArrayList<String>();
        if (setting != null) {
            // Example: " MD5, ,SHA-256 " gives [MD5, SHA-256]; the blank part is dropped and the
            // others are trimmed.
            for (String part : setting.split(",")) {
                if (!part.trim().isEmpty())
                    parts.add(part.trim());
            }
        }
        return parts;
    }
}
