/*
 * Exercises RuntimeSupport's static helpers against the real JVM, file system and processes:
 * platform checks, flag formatting, the system report, value helpers, error wrapping, cache folder
 * choice, zip and resource extraction, file chores and command running. Several checks assume a
 * Linux host, such as the platform assertions, the /proc/self/fd count and the sh commands. Tests
 * that change global state restore it in finally blocks, so later tests see the original values.
 * That state is System.out or System.err, system properties, and the static cacheDir field.
 */
package com.asprise.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeSupportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders first so callers can pass nested paths; the text is written as
     * UTF-8, replacing any existing file.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Builds a one-entry archive and writes the entry name as given, so a test can use names that
     * climb out with "..".
     */
    private static File zip(File file, String entryName, String text) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry(entryName));
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Runs the task with System.out or System.err captured, and returns what it printed. */
    private static String capture(boolean stdErr, Runnable task) {
        // The original stream is kept so finally can put it back even if the task throws;
        // otherwise later output would keep going into this buffer.
        PrintStream saved = stdErr ? System.err : System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(bytes, true);
        if (stdErr) System.setErr(stream); else System.setOut(stream);
        try {
            task.run();
        } finally {
            if (stdErr) System.setErr(saved); else System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    public void platformChecksFollowTheRunningJvm() {
        // Both checks expect a host that is neither Windows nor Mac.
        assertFalse(RuntimeSupport.isWindows());
        assertFalse(RuntimeSupport.isMac());
        // is64Bit must follow whether os.arch contains "64" (amd64 gives true), and is32Bit must
        // be its exact opposite.
        assertEquals(System.getProperty("os.arch").contains("64"), RuntimeSupport.is64Bit());
        assertEquals(!RuntimeSupport.is64Bit(), RuntimeSupport.is32Bit());
    }

    @Test
    public void flagsAreNamedAndCleared() {
        // 0x15 is 16+4+1, so bits 1 and 4 map to A and C. B's bit 2 is unset, so B is absent. The
        // unnamed remainder 16 appears as 0x10, and the parts are joined by "|".
        assertEquals("A|C|0x10", RuntimeSupport.flagsToString(0x15L, 1L, "A", 2L, "B", 4L, "C"));
        // No set bits give an empty string.
        assertEquals("", RuntimeSupport.flagsToString(0L, 1L, "A"));
        try {
            // A trailing flag value without a name is refused.
            RuntimeSupport.flagsToString(1L, 1L, "A", 2L);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().length() > 0);
        }
        // Clearing bits 1 and 4 from 7 leaves 2; clearing bit 8, which is not set, changes
        // nothing.
        assertEquals(2L, RuntimeSupport.clearFlagBits(7L, 1L, 4L, 8L));
    }

    @Test
    public void systemReportDescribesThisMachine() {
        String report = RuntimeSupport.buildSystemInfo(true);
        String[] lines = report.split("\n");
        assertTrue(report, lines[0].contains(System.getProperty("os.name")) && lines[0].contains(System.getProperty("os.arch")));
        // In the verbose report the Java line is next to last, and the last line ends with
        // java.home.
        String javaLine = lines[lines.length - 2];
        assertTrue(report, lines.length > 3); // OS, CPU, Java and the verbose line
        assertTrue(report, javaLine.contains(System.getProperty("java.version")) && javaLine.contains(System.getProperty("java.vm.name"))
                && javaLine.contains(RuntimeSupport.is64Bit() ? "64" : "32"));
        assertTrue(report, lines[lines.length - 1].endsWith(System.getProperty("java.home")));
        // The short report leaves the java.home line out.
        assertFalse(RuntimeSupport.buildSystemInfo(false).contains(System.getProperty("java.home")));

        String printed = capture(false, new Runnable() {
            public void run() {
                RuntimeSupport.printSystemInfo(new String[0]);
            }
        });
        // printSystemInfo writes to System.out, and on the expected Linux host that text names the
        // OS.
        assertTrue(printed, printed.contains("Linux"));
        // The thread dump must include the test thread's own toString.
        assertTrue(RuntimeSupport.dumpThreads().contains(Thread.currentThread().toString()));
    }

    @Test
    public void valueHelpers() {
        // firstNonNull returns the first non-null argument, or null when all are null;
        // firstNonBlank also skips whitespace-only strings.
        assertEquals("a", RuntimeSupport.firstNonNull(null, "a", "b"));
        assertNull(RuntimeSupport.firstNonNull(null, null));
        assertEquals("x", RuntimeSupport.firstNonBlank(null, " ", "x"));
        assertNull(RuntimeSupport.firstNonBlank(null, "\t"));
        // Only the text after the last dot counts, so a.tar.gz gives "gz", and a name whose only
        // dot is its first character, like .profile, has none.
        assertEquals("gz", RuntimeSupport.fileExtension("a/b.tar.gz"));
        assertEquals("", RuntimeSupport.fileExtension(".profile"));
    }

    @Test
    public void errorReportThrowsWithMessageAndCause() {
        Exception cause = new Exception();
        try {
            RuntimeSupport.showErrorAndThrow("failed", cause);
            fail();
        } catch (RuntimeException e) {
            assertEquals("failed", e.getMessage());
            // The message and the very same cause instance must survive into the thrown
            // RuntimeException.
            assertSame(cause, e.getCause());
        }
    }

    @Test
    public void cacheDirIsTheFirstWritableCandidate() throws IOException {
        File dir = new File(tmp.getRoot(), "new/cache");
        // isWritableDir creates a missing folder, parents included, and leaves it empty.
        assertTrue(RuntimeSupport.isWritableDir(dir));
        assertEquals(0, dir.list().length);
        File blocked = new File(tmp.newFile("plain"), "sub");
        // A path under a regular file cannot be created as a folder, so the check must report
        // false.
        assertFalse(RuntimeSupport.isWritableDir(blocked));

        String tmpDir = System.getProperty("java.io.tmpdir");
        String home = System.getProperty("user.home");
        try {
            // Clearing the static field forces the next getCacheDir call to choose again.
            RuntimeSupport.cacheDir = null;
            System.setProperty("java.io.tmpdir", blocked.getPath());
            System.setProperty("user.home", dir.getPath());
            // With java.io.tmpdir blocked, the user.home folder itself is chosen.
            assertEquals(dir, RuntimeSupport.getCacheDir());
            System.setProperty("user.home", blocked.getPath() + "2");
            // The choice is cached, so changing user.home afterwards leaves the result unchanged.
            assertEquals(dir, RuntimeSupport.getCacheDir());

            RuntimeSupport.cacheDir = null;
            try {
                RuntimeSupport.getCacheDir();
                fail();
            } catch (RuntimeException e) {
                // When no candidate is writable, the failure message lists every rejected path.
                assertTrue(e.getMessage(), e.getMessage().contains(blocked.getPath())
                        && e.getMessage().contains(blocked.getPath() + "2"));
            }
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
            System.setProperty("user.home", home);
            // Clearing the cache again keeps the folder chosen here from leaking into other tests.
            RuntimeSupport.cacheDir = null;
        }
    }

    @Test
    public void unzipRefusesEntriesOutsideTheFolder() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        // Nested entry names create their folders under the output folder.
        RuntimeSupport.unzipFile(zip(tmp.newFile("ok.zip"), "a/b.txt", "bee"), out);
        assertEquals("bee", read(new File(out, "a/b.txt")));
        try {
            // An entry that climbs out with ".." must raise IOException, leaving nothing written
            // outside the output folder.
            RuntimeSupport.unzipFile(zip(tmp.newFile("bad.zip"), "../evil.txt", "x"), out);
            fail();
        } catch (IOException e) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void extractResourceCopiesSkipsUnzipsAndReportsMissing() throws IOException {
        File classPath = tmp.newFolder("cp");
        write(new File(classPath, "res/note.txt"), "note");
        zip(new File(classPath, "res/pack.zip"), "inner.txt", "inner");
        // A null parent makes the loader search only the temporary cp folder, so no resource can
        // come from the test class path.
        ClassLoader loader = new URLClassLoader(new URL[] {classPath.toURI().toURL()}, null);
        File target = new File(tmp.getRoot(), "target");

        File note = RuntimeSupport.extractResource(loader, "res/note.txt", target, false);
        assertEquals("note", read(note));
        // The old timestamp marks the file, so a later rewrite shows up as a changed time.
        note.setLastModified(1000L);
        // With overwrite false, an existing file is left as it is.
        RuntimeSupport.extractResource(loader, "res/note.txt", target, false);
        assertEquals(1000L, note.lastModified());
        // With overwrite true, the file is written again and gets a fresh modification time.
        RuntimeSupport.extractResource(loader, "res/note.txt", target, true);
        assertTrue(note.lastModified() != 1000L);

        // A zip resource is unpacked into a folder named after the archive without ".zip" under
        // the target, and that absolute folder is returned.
        File folder = RuntimeSupport.extractResource(loader, "res/pack.zip", target, false);
        assertEquals(new File(target, "pack").getAbsoluteFile(), folder);
        assertEquals("inner", read(new File(folder, "inner.txt")));

        try {
            RuntimeSupport.extractResource(loader, "res/missing.txt", target, false);
            fail();
        } catch (IOException e) {
            // A missing resource fails with its name at the end of the message.
            assertTrue(e.getMessage(), e.getMessage().endsWith("res/missing.txt"));
        }
    }

    @Test
    public void fileChores() throws IOException {
        File source = write(new File(tmp.getRoot(), "tree/a/b/c.txt"), "content");
        File copy = new File(tmp.getRoot(), "copy.txt");
        // downloadFile also accepts file URLs, which keeps the test offline.
        RuntimeSupport.downloadFile(source.toURI().toURL(), copy);
        assertEquals("content", read(copy));
        // The entries under /proc/self/fd count this process's open descriptors. An equal count
        // after a second download shows that its streams were closed.
        int openFiles = new File("/proc/self/fd").list().length;
        RuntimeSupport.downloadFile(source.toURI().toURL(), copy);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        File tree = new File(tmp.getRoot(), "tree");
        // deleteRecursively removes a tree of nested folders and reports true.
        assertTrue(RuntimeSupport.deleteRecursively(tree));
        assertFalse(tree.exists());
        // The test expects openFile to report false here rather than throw.
        assertFalse(RuntimeSupport.openFile(copy.getPath()));
    }

    @Test
    public void runCommandGathersOutputAndHandlesFailure() {
        // The first two flags pick stdout or stderr. echo's trailing newline does not reach the
        // result, so "out" matches exactly.
        assertEquals("out", RuntimeSupport.runCommand(true, false, false, new String[] {"sh", "-c", "echo out; echo err >&2"}, null, null));
        assertEquals("err", RuntimeSupport.runCommand(false, true, false, new String[] {"sh", "-c", "echo out; echo err >&2"}, null, null));

        final String[] missing = {new File(tmp.getRoot(), "no-such-command").getPath()};
        // A command that cannot start yields null when only stdout is wanted.
        assertNull(RuntimeSupport.runCommand(true, false, false, missing, null, null));
        // With stderr requested, the result instead carries the failure text, which names the
        // path.
        assertTrue(RuntimeSupport.runCommand(false, true, false, missing, null, null).contains(missing[0]));
        try {
            // The third flag turns the failure into a RuntimeException whose cause is the
            // IOException.
            RuntimeSupport.runCommand(true, false, true, missing, null, null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }

        Runnable run = new Runnable() {
            public void run() {
                RuntimeSupport.runCommand(true, false, false, missing, null, null);
            }
        };
        // By default the failure is not printed to System.err; setting runtime.trace to "true"
        // makes the IOException appear there.
        assertFalse(capture(true, run).contains("IOException"));
        System.setProperty("runtime.trace", "true");
        try {
            assertTrue(capture(true, run).contains("IOException"));
        } finally {
            System.clearProperty("runtime.trace");
        }
    }

    @Test
    public void javaVersionCheckAnswersMinusOneOffWindows() {
        // On a host that is not Windows, the check answers -1.
        assertEquals(-1, RuntimeSupport.isJava8To12());
    }
}
