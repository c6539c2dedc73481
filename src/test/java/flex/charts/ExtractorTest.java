/*
 * Tests Extractor by calling its main and extract methods against fresh temporary folders and
 * checking what gets printed to standard error and written to disk. Before each test System.err is
 * swapped for an in-memory buffer, and it is restored afterwards, so the assertions read the
 * printed text.
 */
package flex.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractorTest {

    /**
     * A new root folder is made before each test and deleted after it, so the fixed folder names
     * used below never clash between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept so that restoreErr can put the real stream back.
     */
    private final PrintStream originalErr = System.err;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void captureErr() {
        // Autoflush pushes printed text into the buffer without an explicit flush.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreErr() {
        System.setErr(originalErr);
    }

    /**
     * Returns the folder, not the properties file inside it; the fixed folder name means it can be
     * called only once per test.
     */
    private File licenseDir(String content) throws IOException {
        File dir = temp.newFolder("license");
        FileWriter writer = new FileWriter(new File(dir, "license.properties"));
        writer.write(content);
        writer.close();
        return dir;
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws IOException {
        Extractor.main(new String[0]);
        assertTrue(err.toString().startsWith("Usage: java -jar DMV-source.jar"));
        // Clears the buffer so that the next assertion sees only the output of the three-argument
        // call.
        err.reset();
        Extractor.main(new String[] {"a", "b", "c"});
        assertTrue(err.toString().startsWith("Usage: java -jar DMV-source.jar"));
    }

    @Test
    public void licenseIsEchoedAndRefused() throws IOException {
        File out = temp.newFolder("out");
        File license = licenseDir("serial=123\nname=user\n");
        Extractor.main(new String[] {license.getPath(), out.getPath()});
        String printed = err.toString();
        assertTrue(printed, printed.contains("using license {"));
        assertTrue(printed, printed.contains("serial=123") && printed.contains("name=user"));
        assertTrue(printed, printed.contains("Invalid FlexBuilderPro serial number."));
        // An empty output folder shows that nothing was extracted after the refusal.
        assertArrayEquals(new String[0], out.list());
    }

    @Test
    public void emptyLicenseGivesNullAndDefaultOutputDirectory() throws IOException {
        Extractor.main(new String[] {licenseDir("").getPath()});
        assertTrue(err.toString(), err.toString().contains("using license null, outputing to directory .."));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingLicenseThrows() throws IOException {
        // The temporary root holds no license.properties, so the failure to open it reaches the
        // caller.
        Extractor.main(new String[] {temp.getRoot().getPath()});
    }

    @Test
    public void extractUnpacksBothFolders() throws IOException {
        File out = temp.newFolder("out");
        // Calls extract directly, so no licence check is made.
        Extractor.extract(out.getPath());
        assertEquals("placeholder for the datavisualisation source\n",
                read(new File(out, "datavisualisation/README.txt")));
        assertEquals("placeholder for the automation source\n",
                read(new File(out, "automation/README.txt")));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
