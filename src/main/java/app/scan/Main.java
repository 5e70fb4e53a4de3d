/*
 * Parses the command line into a configuration and a list of inputs. It then builds one shared
 * ScanContext, statistics object and set of helpers, and walks each input with its own
 * FileScanner; every scanner adds its items to one root ArchiveItem. The walk enters folders and
 * archives through the scanner, visits their children in sorted order and releases each one
 * afterwards. The tree is then printed through PrintingHandler, which with streamItems=true also
 * receives the items during the scan. The statistics line and the optional hash index come last.
 * Returns 0 on success and 2 on bad usage.
 */
package app.scan;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program: {@code [-c CONFIG.properties] [-d ID=PATH]... PATH...}. Scans each path, and each
 * dependency under its id, then prints the items, each archive's items indented under it, and the
 * statistics.
 */
public class Main {

    private static final String USAGE = "Usage: java -jar security.jar [-c CONFIG.properties] [-d ID=PATH]... PATH...";

    public static void main(String[] args) throws IOException {
        // The code from run becomes the process exit code.
        System.exit(run(args, System.out));
    }

    static int run(String[] args, PrintStream out) throws IOException {
        Properties configuration = new Properties();
        // Each input is {root id, path}; the root id is null for a path that is not a dependency
        List<String[]> inputs = new ArrayList<String[]>();
        for (int i = 0; i < args.length; i++) {
            // Each -c loads one more file into the same Properties, so a key in a later file
            // replaces one in an earlier file.
            if (args[i].equals("-c") && i + 1 < args.length) {
                InputStream in = new FileInputStream(args[++i]);
                try {
                    configuration.load(in);
                } finally {
                    in.close();
                }
            } else if (args[i].equals("-d") && i + 1 < args.length && args[i + 1].contains("=")) {
                inputs.add(args[++i].split("=", 2));
            } else if (args[i].startsWith("-")) {
                System.err.println(USAGE);
                return 2;
            } else {
                inputs.add(new String[] {null, args[i]});
            }
        }
        // At least one path is required; options alone are a usage error.
        if (inputs.isEmpty()) {
            System.err.println(USAGE);
            return 2;
        }

        String hashIndexFile = configuration.getProperty("hashIndex");
        // An index exists only when the hashIndex key is set. Its value is the file written after
        // the scan.
        HashIndex hashIndex = hashIndexFile == null ? null : new HashIndex();
        PrintingHandler printer = new PrintingHandler(out);
        // With streamItems=true, the printer receives items while they are found. Otherwise the
        // handler is null and items go to the collectors.
        ArchiveHandler handler = Boolean.parseBoolean(configuration.getProperty("streamItems")) ? printer : null;
        // One set of entered archive SHA-1s serves all inputs, so an archive seen under one input
        // counts as entered for the later ones too.
        ScanContext context = new ScanContext(new Job(configuration), new HashSet<String>(), hashIndex, handler);
        ScanStatistics statistics = new ScanStatistics();
        DigestCalculator digests = new DigestCalculator();
        PathHasher pathHasher = new PathHasher();
        Logger logger = LoggerFactory.getLogger(FileScanner.class);
        // Root collector that is never printed itself. Only its children are printed, at the
        // outermost level.
        ArchiveItem collected = new ArchiveItem();
        for (String[] input : inputs) {
            // The dependency flag is true exactly when -d gave an id for this input.
            FileScanner scanner = new FileScanner(context, collected, input[1], input[0], input[0] != null, statistics, digests, pathHasher, logger);
            // The root's relative path is empty, so its children get bare names such as "sub", and
            // then "sub/B.class".
            walk(scanner, new TFile(input[1]), "");
        }

        for (ScanItem item : collected.getItems()) {
            print(printer, item);
        }
        out.println(statistics);
        if (hashIndex != null)
            hashIndex.write(new File(hashIndexFile));
        return 0;
    }

    /**
     * A folder, or an archive that TrueZIP can open, is entered, its entries walked with the
     * scanner that enterDirectory gives, and then released; anything else is visited.
     */
    private static void walk(FileScanner scanner, File file, String path) throws IOException {
        // isDirectory is also true for an archive that TrueZIP can open, which is why archives
        // follow this branch.
        if (file.isDirectory()) {
            FileScanner entered = scanner.enterDirectory(file, path);
            // A null scanner, or a null list of children, means nothing is walked inside this
            // folder.
            File[] children = entered == null ? null : entered.listChildren(file);
            if (children != null) {
                // Sorting makes the order of the walk fixed, for example copy/a.jar before
                // lib/a.jar. Without it, which duplicate archive gets entered would depend on the
                // listing order.
                Arrays.sort(children);
                for (File child : children) {
                    walk(entered, child, path.isEmpty() ? child.getName() : path + '/' + child.getName());
                }
            }
            // Release runs after all children and even when the folder was not entered. This way
            // every folder or archive that was checked is released.
            scanner.releaseFile(file, path);
        } else {
            scanner.visitFile(file, path);
        }
    }

    /**
     * Prints a collected item through the same handler that streams items, so both listings have
     * the same lines.
     */
    private static void print(PrintingHandler printer, ScanItem item) {
        if (item instanceof ArchiveItem) {
            // The printer ignores the file argument, so null is passed here.
            printer.enterArchive((ArchiveItem)item, null);
            for (ScanItem child : ((ArchiveItem)item).getItems()) {
                print(printer, child);
            }
            // Balances the enterArchive above, so the indent returns to this archive's own level.
            printer.leaveArchive(null);
        } else {
            printer.addItem(item);
        }
    }

    /**
     * Prints each item, indented by the archives entered and not yet left. With streamItems=true
     * it is the scan's ArchiveHandler.
     */
    private static class PrintingHandler implements ArchiveHandler {

        private final PrintStream out;
        /**
         * Grows by two spaces per open archive: top-level items have no indent, items in an
         * archive two spaces, and items in a nested archive four.
         */
        private String indent = "";

        PrintingHandler(PrintStream out) {
            this.out = out;
        }

        public void enterArchive(ArchiveItem item, File file) {
            out.println(indent + item);
            indent += "  ";
        }

        public void addItem(ScanItem item) {
            out.println(indent + item);
        }

        public void leaveArchive(File file) {
            // Must follow a matching enterArchive, or substring fails on an indent shorter than
            // two characters.
            indent = indent.substring(2);
        }
    }
}
