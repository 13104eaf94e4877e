/*
 * Collects every .class file under target/classes and runs each through
 * ClassPreprocessor.instrument with thread-creation enhancement on. The test fails if no files are
 * found, if instrument returns null, or if it throws a runtime exception.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

/** MicroEmulator's window loads the MIDlet through its ASM 3 class rewriting, which in-process tests bypass. */
public class EmulatorCompatTest {

    @Test
    public void everyMainClassSurvivesMicroEmulatorInstrumentation() throws Exception {
        List<File> classes = new ArrayList<File>();
        collect(new File("target/classes"), classes);
        // Keeps the test from passing vacuously when the build output is missing or empty, since
        // collect then adds nothing.
        assertTrue("no classes found", classes.size() > 0);
        InstrumentationConfig cfg = new InstrumentationConfig();
        cfg.setEnhanceThreadCreation(true);
        for (File f : classes) {
            InputStream in = new FileInputStream(f);
            try {
                assertNotNull(f.toString(), ClassPreprocessor.instrument(in, cfg));
            } catch (RuntimeException e) {
                throw new AssertionError("MicroEmulator cannot load " + f + ": " + e);
            } finally {
                in.close();
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir does not exist or is not a directory, so that branch
        // simply adds nothing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().endsWith(".class")) {
                out.add(f);
            }
        }
    }
}
