/*
 * Runs the whole program on a small tree built anew for each test, and checks the printed text and
 * exit code. The tests cover listing and digests, entry into archives and skipping of duplicates,
 * filters, hashing with an index, dependency inputs, streaming, depth limits and errors. scan
 * captures standard output and standard error together, so log lines can be asserted beside items.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs the program through its start. The input holds a.txt, sub/B.class and the
 * same jar at copy/a.jar and lib/a.jar, with a Maven id and a nested inner.zip.
 */
public class MainTest {

    /**
     * Gives each test a fresh temporary folder that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File in;

    @Before
    public void createInput() throws IOException {
        in = tmp.newFolder("in");
        write("a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        write("sub/B.class", "cafe".getBytes(StandardCharsets.UTF_8));
        // The jar holds a class file, a pom.properties from which the Maven id g:a:1.0 comes, and
        // a nested zip as raw bytes.
        byte[] jar = zip("x/B.class", "cafe", "META-INF/maven/g/a/pom.properties", "groupId=g\nartifactId=a\nversion=1.0\n",
                "inner.zip", zip("e.txt", "entry"));
        // The same bytes go to both places, so both jars have one SHA-1. Only the first in sorted
        // order, copy/a.jar, is entered.
        write("copy/a.jar", jar);
        write("lib/a.jar", jar);
    }

    private void write(String path, byte[] content) throws IOException {
        File file = new File(in, path);
        // Creates parent folders such as sub and lib before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * @param entries name, then content as a String or bytes
     */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Reads the arguments as name and content pairs; an odd count fails on the missing
        // content.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String)entries[i]));
            zip.write(entries[i + 1] instanceof String ? ((String)entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[])entries[i + 1]);
        }
        // Closing finishes the zip, which must happen before the bytes are taken.
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Runs the program with the configuration lines, if any, and gives what it printed, its log
     * lines among them.
     */
    private String scan(String configuration, String... args) throws IOException {
        List<String> all = new ArrayList<String>();
        if (configuration != null) {
            File file = tmp.newFile();
            Files.write(file.toPath(), configuration.getBytes(StandardCharsets.UTF_8));
            all.add("-c");
            all.add(file.getPath());
        }
        // Without explicit arguments the input folder is the single path.
        all.addAll(Arrays.asList(args.length == 0 ? new String[] {in.getPath()} : args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true, "UTF-8");
        PrintStream err = System.err;
        // Standard error is redirected so that usage text and log lines land in the same output,
        // and it is restored even if the run fails.
        System.setErr(stream);
        try {
            // Every scan in these tests must succeed with code 0.
            assertEquals(0, Main.run(all.toArray(new String[0]), stream));
        } finally {
            System.setErr(err);
        }
        // The leading newline lets "\npath=" find the first line as well as later ones.
        return "\n" + out.toString("UTF-8");
    }

    @Test
    public void scansFolder() throws IOException {
        // The second path does not exist, so it gives one error line.
        String out = scan("digestOptions=MD5", in.getPath(), in.getPath() + "/missing");
        assertTrue(out.contains("\npath=a.txt SHA-1=aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d MD5=5d41402abc4b2a76b9719d911017c592 size=5 lastModified=20"));
        assertTrue(out.contains("\npath=sub/B.class SHA-1="));
        // A missing file reports length 0 and time 0, which prints as the epoch.
        assertTrue(out.contains("path=" + in.getPath() + "/missing size=0 lastModified=1970-01-01T00:00:00Z error=Cannot hash "));
        assertTrue(out.contains("files=6 classFiles=2 directories=4 archives=3 inaccessibleArchives=0 symlinks=0 errors=1"));
    }

    @Test
    public void looksInsideArchives() throws IOException {
        String out = scan(null);
        // An archive's size is that of its own file
        assertTrue(out.matches("(?s).*\narchive path=copy/a.jar ids=\\[g:a:1.0\\] SHA-1=\\w+ size=" + new File(in, "copy/a.jar").length() + " .*"));
        assertTrue(out.contains("\n  path=x/B.class "));
        assertTrue(out.contains("\n  archive path=inner.zip "));
        assertTrue(out.contains("\n    path=e.txt "));
        // The second copy is listed but not entered
        assertTrue(out.contains("\narchive path=lib/a.jar SHA-1="));
        // The first and last index being equal means the class inside the jar is listed exactly
        // once, so lib/a.jar was not entered.
        assertEquals(out.indexOf("path=x/B.class"), out.lastIndexOf("path=x/B.class"));

        // With recursion into jars off, the jar is still listed but its entries are not.
        out = scan("recurseIntoJars=false");
        assertTrue(out.contains("\narchive path=copy/a.jar "));
        assertFalse(out.contains("path=x/B.class"));

        // With hashIds=true, the ids list shows hashes instead of Maven ids.
        assertTrue(scan("hashIds=true").contains(" ids=[48a278c31068f4ead4badc46af50bf08b44754e8] "));
    }

    @Test
    public void filtersFromConfiguration() throws IOException {
        String out = scan("directoryFilter=!sub/**");
        assertFalse(out.contains("path=sub/B.class"));
        assertTrue(out.contains("\npath=a.txt "));
        // With an include pattern, only what it selects is listed.
        out = scan("directoryFilter=sub/**");
        assertFalse(out.contains("path=a.txt"));
        assertTrue(out.contains("\npath=sub/B.class "));
        out = scan("fileFilter=**/*.txt");
        assertFalse(out.contains("B.class"));
        assertTrue(out.contains("\npath=a.txt "));
        // The path filter withholds the path but keeps the item, which then starts with its SHA-1
        // and carries noPathReason=pathFilter.
        out = scan("pathFilter=!sub/**");
        assertFalse(out.contains("path=sub/B.class"));
        assertTrue(out.contains("\nSHA-1=984e18fe201c8f99e0e443707464d5b5ffaf326a"));
        assertTrue(out.contains(" noPathReason=pathFilter"));
        // With hashFiles=false, no line carries a noPathReason.
        assertFalse(scan("pathFilter=!sub/**\nhashFiles=false").contains("noPathReason"));

        out = scan("archivePathFilter=!**/*.jar\nnonProprietaryFilter=!**/in/lib/*.jar");
        assertFalse(out.contains("path=lib/a.jar"));
        // With its path withheld, the archive line starts with its ids.
        assertTrue(out.contains("\narchive ids=[g:a:1.0] SHA-1="));
        // Equal first and last indexes mean exactly one item is marked proprietary.
        assertEquals(out.indexOf("proprietary=true"), out.lastIndexOf("proprietary=true"));
    }

    @Test
    public void anonymisesWithHashIndex() throws IOException {
        File index = new File(tmp.getRoot(), "index.properties");
        String out = scan("hashPaths=true\nhashNames=true\nhashIds=true\nhashIndex=" + index.getPath());
        assertFalse(out.contains("a.txt"));
        assertFalse(out.contains("g:a:1.0"));
        // With both hashPaths and hashNames on, the path and the name of a.txt give the same hash.
        assertTrue(out.contains("\npath=cfc7b4885384957ae445bc14914d4588f607651c nameSha1=cfc7b4885384957ae445bc14914d4588f607651c SHA-1="));
        Properties hashes = new Properties();
        FileInputStream stream = new FileInputStream(index);
        hashes.load(stream);
        stream.close();
        assertEquals("a.txt", hashes.getProperty("cfc7b4885384957ae445bc14914d4588f607651c"));
        assertEquals("g:a:1.0", hashes.getProperty("48a278c31068f4ead4badc46af50bf08b44754e8"));
        assertEquals(in.getPath() + "/a.txt", hashes.getProperty("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d"));
    }

    @Test
    public void scansDependencies() throws IOException {
        // A path relative to the working folder, to check that a relative dependency path is
        // printed as given and logged as absolute.
        String jar = new File("").getAbsoluteFile().toPath().relativize(new File(in, "lib/a.jar").toPath()).toString();
        String out = scan(null, "-d", "com.example:lib:1.0=" + jar, "-d", "g:f:2=" + in.getPath() + "/a.txt");
        assertTrue(out.contains("\narchive path=" + jar + " id=com.example:lib:1.0 ids=[g:a:1.0] SHA-1="));
        assertTrue(out.contains("Scanning " + new File(jar).getAbsolutePath() + "..."));
        // A zip inside a dependency is a plain file, and only the outermost items are marked
        assertTrue(out.contains("\n  path=inner.zip SHA-1="));
        assertTrue(out.contains("\npath=" + in.getPath() + "/a.txt id=g:f:2 SHA-1="));
        // Splitting gives one more part than there are matches, so the count is 2.
        assertEquals(2, out.split("dependency=true").length - 1);

        // An argument to -d without '=' is a usage error, and the run returns 2.
        assertEquals(2, Main.run(new String[] {"-d", "nothing", in.getPath()}, System.out));
    }

    @Test
    public void streamsItems() throws IOException {
        // Sorted line by line, the two outputs must hold the same lines, log lines included, and
        // differ only in order.
        String[] collected = scan(null).split("\n");
        String streamed = scan("streamItems=true");
        // Items are printed as found, so the copy comes before the log line of the next archive
        assertTrue(streamed.indexOf("archive path=copy/a.jar") < streamed.indexOf("Scanning " + in.getPath() + "/lib/a.jar"));
        String[] lines = streamed.split("\n");
        Arrays.sort(collected);
        Arrays.sort(lines);
        assertEquals(Arrays.asList(collected), Arrays.asList(lines));
    }

    @Test
    public void limitsDepths() throws IOException {
        // A link to sub makes B.class reachable under a second path.
        Files.createSymbolicLink(new File(in, "link").toPath(), new File(in, "sub").toPath());
        String out = scan(null);
        assertTrue(out.contains("\npath=link/B.class "));
        assertTrue(out.contains(" symlinks=1 "));
        // A symlink depth of 0 stops the walk at the link.
        out = scan("maxSymlinkDepth=0");
        assertFalse(out.contains("path=link/B.class"));
        assertTrue(out.contains("Not recursing into " + in.getPath() + "/link, maximum symlink depth reached"));

        // A scan depth of 2 reaches sub/B.class and lists the jar but does not enter it.
        out = scan("maxScanDepth=2");
        assertTrue(out.contains("\npath=sub/B.class "));
        assertTrue(out.contains("\narchive path=copy/a.jar "));
        assertFalse(out.contains("path=x/B.class"));
        assertTrue(out.contains("Not recursing into " + in.getPath() + "/copy/a.jar, maximum scan depth reached"));
    }

    @Test
    public void listsErrorsAndGoesOn() throws IOException {
        // A dangling link named like a zip gives an archive that can't be read.
        Files.createSymbolicLink(new File(in, "broken.zip").toPath(), new File(in, "nowhere").toPath());
        String out = scan(null);
        assertTrue(out.contains("\narchive path=broken.zip error=Cannot read archive " + in.getPath() + "/broken.zip: "));
        // The run goes on and still lists the other files.
        assertTrue(out.contains(" inaccessibleArchives=1 symlinks=0 errors=1"));
        assertTrue(out.contains("\npath=a.txt "));

        // An unknown digest name makes hashing fail for every file. Each item is still listed with
        // its size and an error.
        out = scan("digestOptions=NOPE");
        assertTrue(out.contains("\npath=a.txt size=5 lastModified="));
        assertTrue(out.contains(" error=Cannot hash " + in.getPath() + "/a.txt: NOPE MessageDigest not available"));
        // An archive that can't be hashed is listed with its error, and its entries are not
        assertTrue(out.contains("\narchive path=copy/a.jar size="));
        assertFalse(out.contains("x/B.class"));
    }
}
