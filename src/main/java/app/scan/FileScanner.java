/*
 * Turns the files, directories and archives met during a tree walk into scan items. visitFile
 * filters a plain file and builds its item. enterDirectory decides whether to descend and returns
 * the scanner for the children: this one, a new one with changed depths, inclusion flag or
 * collector, or null to skip. releaseFile later tells the context's archive handler to leave an
 * archive that this same instance entered, because pendingFiles is kept per instance. Items go to
 * the context's archive handler when there is one, otherwise to the collector under its lock, and
 * an entered archive's item becomes the collector for its children.
 */
package app.scan;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

class FileScanner {

    private final Logger logger;
    private final DigestCalculator digests;
    private final PathHasher pathHasher;
    private final ScanOptions scanOptions;
    private final ScanStatistics statistics;
    private final ItemCollector collector;
    /**
     * Whether files directly under this scanner may pass fileFilter at all; when false, visitFile
     * treats every file as NOT_INCLUDED. It is taken from the directory filter's answer for the
     * enclosing directory, or for "" at the root.
     */
    private final boolean inclusionEnabled;
    /**
     * Count of leading characters that stripRoot cuts from a path so that items inside an archive
     * get paths relative to it, e.g. an archive at "lib/a.jar" (9 chars) gives 10, turning
     * "lib/a.jar/x/Y.class" into "x/Y.class".
     */
    private final int rootOffset;
    /**
     * Counts archives and directories outside archives on the way down; compared with
     * maxScanDepth, and in dependency mode a file at depth 0 or less gets rootId.
     */
    private final int archiveDepth;
    /**
     * Counts symlinked non-archive directories on the way down, limited by maxSymlinkDepth.
     */
    private final int symlinkDepth;
    private final String rootPath;
    private final String rootId;
    /**
     * In dependency mode displayPath shows absolute paths and listChildren lists archives as plain
     * files.
     */
    private final boolean dependency;
    /**
     * Files handed to the archive handler by recordArchive, so forgetFile calls leaveArchive only
     * for those.
     */
    private final Map<File, Boolean> pendingFiles = new HashMap<File, Boolean>();

    private final ScanContext context;

    private static final Marker pathsMarker = MarkerFactory.getDetachedMarker("PATHS");

    public FileScanner(ScanContext context, ItemCollector collector, String rootPath, String rootId, ScanStatistics statistics, DigestCalculator digestCalculator, PathHasher pathHasher, Logger logger) {
        this(context, collector, rootPath, rootId, false, statistics, digestCalculator, pathHasher, logger);
    }

    public FileScanner(ScanContext context, ItemCollector collector, String rootPath, String rootId, boolean dependency, ScanStatistics statistics, DigestCalculator digestCalculator, PathHasher pathHasher, Logger logger) {
        // Scan options are built from the job configuration, and every child scanner shares the
        // same instance.
        this(context, collector, new ScanOptions(context.getJob().getConfiguration()), rootPath, rootId, dependency, statistics, digestCalculator, pathHasher, logger);
    }

    private FileScanner(ScanContext context, ItemCollector collector, ScanOptions scanOptions, String rootPath, String rootId, boolean dependency, ScanStatistics statistics, DigestCalculator digestCalculator, PathHasher pathHasher, Logger logger) {
        // The root scanner starts with offset and depths at zero; its inclusion flag is whether
        // the directory filter selects the empty root path.
        this(context, collector, 0, 0, 0, PatternFilter.FilterResult.SELECTED.equals(scanOptions.directoryFilter.match("")), rootPath, rootId, dependency, scanOptions, statistics, digestCalculator, pathHasher, logger);
    }

    private FileScanner(ScanContext context, ItemCollector collector, int rootOffset, int archiveDepth, int symlinkDepth, boolean inclusionEnabled, String rootPath, String rootId, boolean dependency, ScanOptions scanOptions, ScanStatistics statistics, DigestCalculator digestCalculator, PathHasher pathHasher, Logger logger) {
        this.context = context;
        this.collector = collector;
        this.rootOffset = rootOffset;
        this.archiveDepth = archiveDepth;
        this.symlinkDepth = symlinkDepth;
        this.inclusionEnabled = inclusionEnabled;
        this.rootPath = rootPath;
        this.rootId  = rootId;
        this.dependency = dependency;
        this.scanOptions = scanOptions;
        this.statistics = statistics;
        this.digests = digestCalculator;
        this.pathHasher = pathHasher;
        this.logger = logger;
    }

    /**
     * Naive path join for archive path part and item root path
     */
    private String joinPaths(String path, String subpath) {
        // A null or empty side yields the other unchanged; otherwise one slash joins them, e.g.
        // ("base", "a/b") gives "base/a/b".
        if (path == null || path.isEmpty()) {
            return subpath;
        } else if (subpath == null || subpath.isEmpty()) {
            return path;
        } else {
            return path + '/' + subpath;
        }
    }

    private String resolvePath(String path) {
        return joinPaths(rootPath, path);
    }

    /**
     * Log and error text uses the absolute file path in dependency mode, otherwise the path joined
     * to rootPath.
     */
    private String displayPath(File file, String path) {
        if (dependency)
            return file.getAbsolutePath();
        else
            return resolvePath(path);
    }

    private void reportError(File file, Exception e, ScanItem item, String path) {
        ScanHelper.reportError(statistics, e, item, displayPath(file, path), logger);
    }

    public File[] listChildren(File file) {
        // The NULL detector stops TrueZIP from presenting archives as directories, so a
        // dependency's archives show up as plain children.
        if (dependency && file instanceof TFile) {
            return ((TFile)file).listFiles(TArchiveDetector.NULL);
        }
        return file.listFiles();
    }

    public void visitFile(File file, String path) throws IOException {

        ScanItem item = null;
        try {
            // Non-TFile input fails the cast; the RuntimeException is reported with item still
            // null, so nothing is submitted.
            TFile tFile = (TFile)file;
            // Test if we can actually read the contents of this "file", as it may not be an archive under a strict detector
            if (tFile.getArchiveDetector().getScheme(tFile.getName()) != null && !PatternFilter.FilterResult.EXCLUDED.equals(scanOptions.directoryFilter.match(path))) {
                try {
                    // Opening and closing a stream is the probe; an unreadable archive lands in
                    // the catch below.
                    new TFileInputStream(file).close();
                } catch (IOException e) {
                    statistics.inaccessibleArchives.incrementAndGet();

                    // The unreadable archive is still recorded as an item; it is submitted in the finally block
                    item = new ArchiveItem();
                    if (scanOptions.archivePathFilter.match(joinPaths(rootPath, path)) == PatternFilter.FilterResult.SELECTED) {
                        assignPath(item, path);
                    }

                    // Whatever happens to this exception, the finally block still submits the
                    // archive item built above.
                    throw new ArchiveAccessException(displayPath(file, path), e);
                }
            }

            PatternFilter.FilterResult filterResult;
            if (inclusionEnabled)
                filterResult = scanOptions.fileFilter.match(path);
            else
                filterResult = PatternFilter.FilterResult.NOT_INCLUDED;
            // Any result other than SELECTED returns at once; the finally block then sees a null
            // item and submits nothing.
            if (!PatternFilter.FilterResult.SELECTED.equals(filterResult)) {
                logger.debug("Not visiting {}, {}", displayPath(file, path), filterResult);
                return;
            }

            logger.debug("Visiting {}", displayPath(file, path));

            // A path is reported only when pathFilter selects the root-stripped path and
            // nonProprietaryFilter selects the full joined path.
            boolean report = scanOptions.pathFilter.match(stripRoot(path)) == PatternFilter.FilterResult.SELECTED;
            if (report) {
                report = scanOptions.nonProprietaryFilter.match(joinPaths(rootPath, path)) == PatternFilter.FilterResult.SELECTED;
            }
            // With no reportable path and no content hashing the item would carry nothing, so no
            // item is created or counted.
            if (!report && !scanOptions.hashFiles) {
                // skip item
                return;
            }

            statistics.files.incrementAndGet();
            if (path.endsWith(".class")) {
                statistics.classFiles.incrementAndGet();
            }

            // The item exists before the error hook below, so a forced error is reported against
            // it and the item is still submitted.
            item = new ScanItem();
            if (throwOnError) {
                throw new RuntimeException("InsightFileVisitor.visitFile error on "+path);
            }
            // Only files not inside any archive or directory level of a dependency take the
            // dependency flag and rootId.
            if (dependency) {
                if (archiveDepth <= 0) {
                    item.setDependency(true);
                    item.setId(rootId);
                }
            }
            if (report) {
                assignPath(item, path);
            } else {
                item.setNoPathReason(scanOptions.pathFilter.getReason());
            }
            // The name hash is set when hashNames is on and either no path was assigned or paths
            // are hashed; a plain reported path (report true, hashPaths false) skips it.
            if (scanOptions.hashNames && !(report && !scanOptions.hashPaths)) {
                // SHA1 of filename is needed when there is no path or the path is hashed
                assignNameSha1(item, tFile);
            }
            if (scanOptions.recordSizes) {
                assignSize(item, tFile);
            }
            item.setLastModified(tFile.lastModified());
            if (scanOptions.hashFiles) {
                // Failures surface as HashException; any RuntimeException is reported here and the
                // partly filled item is still submitted.
                hashContents(item, tFile, path);
            }

        } catch (RuntimeException e) {
            reportError(file, e, item, path);
        } finally {
            submitItem(item);
        }
    }

    /**
     *
     * @param file a directory or archive file
     * @param path path within the scanned input of the file or archive
     * @return a scanner to enter the directory or archive, null if not entering
     * @throws IOException
     */
    public FileScanner enterDirectory(File file, String path) throws IOException {

        ArchiveItem item = null;
        try {

            // Check the pattern filter
            PatternFilter.FilterResult filterResult = scanOptions.directoryFilter.match(path);
            // Taken before the root override below, so the child scanner's inclusion flag reflects
            // the filter's real answer even for the root.
            boolean selected = PatternFilter.FilterResult.SELECTED.equals(filterResult);
            if (path.isEmpty())
                // Always acceptable to enter the root directory/archive
                filterResult = PatternFilter.FilterResult.SELECTED;
            // Only EXCLUDED stops descent; NOT_INCLUDED directories are still walked, with
            // inclusion turned off for their files.
            if (PatternFilter.FilterResult.EXCLUDED.equals(filterResult)) {
                // Exclude filtered paths
                logger.debug("Not entering {}, {}", displayPath(file, path), filterResult);
                return null;
            }

            TFile tFile = (TFile)file;
            // Plain directories are always logged, archives only when selected.
            if (!tFile.isArchive() || PatternFilter.FilterResult.SELECTED.equals(filterResult)) {
                logger.debug("Scanning {}...", displayPath(file, path));
            }

            ItemCollector newCollector = this.collector;
            int newRootOffset = rootOffset;
            int newArchiveDepth = archiveDepth;
            int newSymlinkDepth = symlinkDepth;

            if (isSymlink(tFile, path)) {
                logger.debug("Detected symlink {}", displayPath(file, path));
                // A symlinked archive counts toward the symlink statistic but not toward the
                // symlink depth limit.
                if (!tFile.isArchive())
                    ++newSymlinkDepth;
                statistics.symlinks.incrementAndGet();
            }

            // An archive file is treated as an item in its own right.  A NULL detector keeps TrueZIP from
            // looking into the archive when testing whether it is a plain file
            TFile nullArchive = new TFile(tFile.getParentFile(), tFile.getName(), TArchiveDetector.NULL);
            if (tFile.isArchive() && nullArchive.isFile()) {

                // Every real archive file raises the depth, even when not selected; then it keeps
                // the current collector and offset.
                ++newArchiveDepth;
                if (PatternFilter.FilterResult.SELECTED.equals(filterResult)) {

                    logger.info(pathsMarker, "Scanning {}...", displayPath(file, path));
                    statistics.archives.incrementAndGet();
                    item = new ArchiveItem();
                    // Only the outermost archive of a dependency carries the dependency flag and
                    // rootId.
                    if (newArchiveDepth <= 1)
                        item.setDependency(dependency);
                    if (rootId != null && newArchiveDepth <= 1)
                        item.setId(rootId);
                    boolean report = scanOptions.archivePathFilter.match(joinPaths(rootPath, path)) == PatternFilter.FilterResult.SELECTED;
                    if (report) {
                        assignPath(item, path);
                    }
                    if (scanOptions.hashNames && !(report && !scanOptions.hashPaths)) {
                        assignNameSha1(item, tFile);
                    }
                    // Unlike files, archives are not dropped when nonProprietaryFilter excludes
                    // them; they are flagged proprietary instead.
                    if (scanOptions.nonProprietaryFilter.match(joinPaths(rootPath, path)) == PatternFilter.FilterResult.EXCLUDED) {
                        item.setProprietary(true);
                    }
                    if (scanOptions.recordSizes) {
                        assignSize(item, tFile);
                    }
                    item.setLastModified(tFile.lastModified());
                    if (scanOptions.hashFiles) {
                        hashContents(item, tFile, path);

                        // An archive whose content hash was already seen is only referenced, not entered again
                        Set<String> cache = context.getScannedHashes();
                        // The hash is added only after the lookup, so the first archive with a
                        // given SHA-1 is entered and any later copy is submitted as a reference
                        // and skipped.
                        if (cache != null) {
                            if (cache.contains(item.getSha1())) {
                                logger.debug("Adding reference to file {} with a hash of {} that has already been scanned", item.getPath(), item.getSha1());
                                submitItem(item);
                                return null;
                            }
                            cache.add(item.getSha1());
                        }
                    }
                    if (scanOptions.readMavenIds) {
                        addMavenIds(item, tFile);
                    }

                    // The archive is recorded before the jar check below, so a jar that is not
                    // entered is still registered or submitted.
                    recordArchive(item, file);
                    newCollector = item;
                    // Child paths carry this archive's path and a slash as a prefix, e.g. path
                    // "a.zip" gives offset 6; the root archive (empty path) gives 0.
                    newRootOffset = path.length() > 0 ? path.length() + 1 : 0;

                    // JAR files are only entered when the options allow it
                    if (path.endsWith(".jar") && !scanOptions.recurseIntoJars) {
                        return null;
                    }
                }

            } else if (tFile.getEnclArchive() == null) {
                statistics.directories.incrementAndGet();
                ++newArchiveDepth;
            }

            // Limits are checked after the increments, so with maxScanDepth 2 a third nested
            // archive or directory is not entered.
            if (newArchiveDepth > scanOptions.maxScanDepth){
                logger.info("Not recursing into {}, maximum scan depth reached", displayPath(file, path));
                return null;
            }
            if (newSymlinkDepth > scanOptions.maxSymlinkDepth) {
                logger.info("Not recursing into {}, maximum symlink depth reached", displayPath(file, path));
                return null;
            }

            // A new scanner is built only when collector, depths or inclusion change; otherwise
            // this instance is reused for the children.
            if (newCollector != this.collector || newArchiveDepth != this.archiveDepth || newSymlinkDepth != this.symlinkDepth || selected != inclusionEnabled) {
                return new FileScanner(context, newCollector, newRootOffset, newArchiveDepth, newSymlinkDepth, selected, rootPath, rootId, dependency, scanOptions, statistics, digests, pathHasher, logger);
            }
            if (throwOnError) {
                throw new RuntimeException("InsightFileVisitor.enterDirectory error on "+path);
            }

        } catch (RuntimeException e) {
            reportError(file, e, item, path);
            if (item != null) {
                // An archive that failed before it was recorded is listed with its error, not entered
                submitItem(item);
                return null;
            }
        }
        return this;
    }

    public void releaseFile(File file, String path) throws IOException {
        // Leaving the archive in the handler comes before TrueZIP releases the file.
        forgetFile(file);
        ScanHelper.release((TFile)file, logger, displayPath(file, path));
    }

    /**
     * Entries inside archives are never symlinks. The parent is canonicalised first, so only the
     * last path element is tested: "/a/link" pointing to "/b/t" has canonical "/b/t" but absolute
     * "/a/link", so it counts as a symlink. An I/O failure is logged and treated as not a symlink.
     */
    private boolean isSymlink(TFile file, String path) {
        if (file.getEnclArchive() != null)
            return false;
        else {
            try {
                File parentDirectory = file.getAbsoluteFile().getParentFile();
                File canonicalFile;
                if (parentDirectory == null)
                    canonicalFile = file;
                else
                    canonicalFile = new File(parentDirectory.getCanonicalFile(), file.getName());
                // unless plain file/dir has canonicalFile equal to absoluteFile then it is a symlink
                return !(canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile()));
            } catch (IOException e) {
                logger.warn("Failed to test {} for symlink: {}", displayPath(file, path), e.getMessage());
                logger.debug("Error details", e);
                return false;
            }
        }
    }

    /**
     * Reads each META-INF/maven/<group>/<artifact>/pom.properties inside the archive and adds one
     * id per readable file; a missing key becomes "", and an unreadable file is logged and
     * skipped.
     */
    private void addMavenIds(ScanItem item, TFile file) {
        TFile metaInfMaven = new TFile(file, "META-INF/maven");
        final File[] groupDirectories = metaInfMaven.listFiles();
        if (groupDirectories == null)
            return;
        for (File groupDirectory : groupDirectories) {
            File[] artifactDirectories = groupDirectory.listFiles();
            if (artifactDirectories == null)
                continue;
            for (File artifactDirectory : artifactDirectories) {
                TFile possiblePropertiesFile = new TFile(artifactDirectory, "pom.properties");
                if (possiblePropertiesFile.isFile()) {
                    try {
                        InputStream pomProperties = new TFileInputStream(possiblePropertiesFile);
                        try {
                            Properties properties = new Properties();
                            properties.load(pomProperties);

                            MavenCoordinates id = MavenCoordinates.maven(
                                    properties.getProperty("groupId", ""),
                                    properties.getProperty("artifactId", ""),
                                    properties.getProperty("version", ""));
                            if (scanOptions.hashIds)
                                id.setId(pathHasher.hashId(id.getId(), context.getHashIndex()));
                            item.addId(id);
                        } finally {
                            pomProperties.close();
                        }
                    } catch (IOException e) {
                        logger.warn("Failed to read {}: {}", possiblePropertiesFile, e.getMessage());
                        logger.debug("Error details", e);
                    }
                }
            }
        }
    }

    /**
     * The path is stripped to the current root first and then optionally hashed through the
     * context's hash index.
     */
    private void assignPath(ScanItem item, String path) {
        path = stripRoot(path);
        if (scanOptions.hashPaths)
            path = pathHasher.hashPath(path, context.getHashIndex());
        item.setPath(path);
    }

    /**
     * An empty path stands for the root itself and is replaced by rootPath; any other path loses
     * its first rootOffset characters.
     */
    private String stripRoot(String path) {
        if (path.length() > 0)
            path = path.substring(rootOffset);
        else
            path = rootPath;
        return path;
    }

    private void assignSize(ScanItem item, TFile file) {
        item.setSize(FileSizer.sizeOf(file));
    }

    private void assignNameSha1(ScanItem item, TFile file) {
        item.setNameSha1(pathHasher.hashName(file.getName(), context.getHashIndex()));
    }

    /**
     * Any failure while computing digests is wrapped in HashException with the display path; on
     * success the hash index maps the SHA-1 to the full root-joined path.
     */
    private void hashContents(ScanItem item, TFile file, String path) {
        try {
            ScanHelper.computeDigests(item, file, digests, scanOptions.digestOptions);
            if (context.getHashIndex() != null) {
                context.getHashIndex().addFileHash(item.getSha1(), resolvePath(path));
            }
        } catch (Exception e) {
            throw new HashException(displayPath(file, path), e);
        }
    }

    /**
     * With an archive handler the archive is registered for a later leaveArchive, and the handler
     * receives the item through enterArchive; without one the item is submitted directly.
     */
    private void recordArchive(ArchiveItem item, File file) throws IOException {
        if (context.getArchiveHandler() != null) {
            pendingFiles.put(file, true);
            context.getArchiveHandler().enterArchive(item, file);
        } else {
            submitItem(item);
        }
    }

    private void forgetFile(File file) throws IOException {
        if (context.getArchiveHandler() != null && pendingFiles.containsKey(file)) {
            context.getArchiveHandler().leaveArchive(file);
            pendingFiles.remove(file);
        }
    }

    /**
     * A null item is ignored; without a handler, adds to the shared collector are serialised on
     * the collector itself.
     */
    private void submitItem(ScanItem item) throws IOException {
        if (item != null) {
            if (context.getArchiveHandler() != null) {
                context.getArchiveHandler().addItem(item);
            } else {
                synchronized (collector) { // Ensure thread safety
                    collector.addItem(item);
                }
            }
        }
    }

    /**
     * A flag shared by every instance; when true, visitFile and enterDirectory throw a
     * RuntimeException that their own catch blocks report as a scan error.
     */
    private static boolean throwOnError = false;
    public static void setThrowOnError(boolean throwOnError) {
        FileScanner.throwOnError = throwOnError;
    }
}
