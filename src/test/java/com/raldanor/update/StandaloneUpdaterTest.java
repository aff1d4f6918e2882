/*
 * Tests StandaloneUpdater by running its class file alone in a separate JVM against small jars
 * built in a temporary directory. With a matching SHA-256 the updater must exit 0, put the staged
 * bytes in place of the jar and start the staged release, whose Restarted main leaves a mark file.
 * With another hash it must exit 1 and change nothing. cleanUp is called directly to check which
 * leftover files it deletes.
 */
package com.raldanor.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.embedded.JarFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneUpdaterTest {
    /**
     * Child processes run on the JVM that runs the tests, so they can load the class files this
     * build produced.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /** The staged release's main: it leaves a mark in its working directory. */
    public static final class Restarted {
        public static void main(String[] args) throws IOException {
            // The path is relative, so the mark lands in the restarted process's working
            // directory, which the tests expect to be dir.
            Files.writeString(Path.of("restarted"), "");
        }
    }

    @Test
    void replacesTheJarWithTheStagedOneAndRestartsIt(@TempDir Path dir) throws Exception {
        // This jar has no main class, so its bytes differ from the staged jar's and reading it
        // back shows whether it was replaced.
        Path jar = jar(dir.resolve("raldanor.jar"), null);
        Path staged = jar(dir.resolve(".raldanor.jar.update-1.jar"), Restarted.class);
        byte[] release = Files.readAllBytes(staged);
        assertEquals(0, runUpdater(dir, jar, staged, JarFiles.sha256(staged)));
        assertArrayEquals(release, Files.readAllBytes(jar));
        // The restarted process runs on its own, so poll for the mark at most 300 times 50 ms,
        // about 15 seconds.
        for (int i = 0; i < 300 && !Files.exists(dir.resolve("restarted")); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.exists(dir.resolve("restarted")));
    }

    @Test
    void refusesAStagedJarWithAnotherHash(@TempDir Path dir) throws Exception {
        Path jar = jar(dir.resolve("raldanor.jar"), null);
        byte[] old = Files.readAllBytes(jar);
        Path staged = jar(dir.resolve(".raldanor.jar.update-1.jar"), Restarted.class);
        // The hash is a well-formed 64-character string that differs from the staged file's
        // digest, so the swap must be refused.
        assertEquals(1, runUpdater(dir, jar, staged, "0".repeat(64)));
        assertArrayEquals(old, Files.readAllBytes(jar));
        // There is no mark to poll for, so wait a fixed half second before checking that nothing
        // was started.
        Thread.sleep(500);
        assertFalse(Files.exists(dir.resolve("restarted")));
    }

    @Test
    void cleanUpRemovesLeftoverStagedAndPartialDownloads(@TempDir Path dir) throws Exception {
        for (String name : new String[] {"raldanor.jar", ".raldanor.jar.update-1.jar", ".raldanor-update-2.jar.part", "other.jar"}) {
            Files.createFile(dir.resolve(name));
        }
        StandaloneUpdater.cleanUp(dir.resolve("raldanor.jar"));
        try (var names = Files.list(dir)) {
            assertEquals("[other.jar, raldanor.jar]", names.map(p -> p.getFileName().toString()).sorted().toList().toString());
        }
    }

    /** Runs the updater as UpdateClient does: its class file copied alone, behind an old process. */
    private static int runUpdater(Path dir, Path jar, Path staged, String sha256) throws Exception {
        Path root = dir.resolve("updater");
        // Only StandaloneUpdater.class is copied, under its package path, so the launch fails if
        // the updater needs any other class of the program, nested ones included.
        Path copy = Files.createDirectories(root.resolve("com/raldanor/update")).resolve("StandaloneUpdater.class");
        try (InputStream input = StandaloneUpdater.class.getResourceAsStream("StandaloneUpdater.class")) {
            Files.copy(input, copy);
        }
        // This process exits almost at once; its pid fills the process-id argument with a process
        // that ends on its own.
        Process old = new ProcessBuilder(JAVA, "-version").start();
        // Output is discarded so that an unread pipe cannot fill up and stall the child.
        Process updater = new ProcessBuilder(JAVA, "-cp", root.toString(), StandaloneUpdater.class.getName(),
                Long.toString(old.pid()), jar.toString(), staged.toString(), dir.toString(), sha256, JAVA, root.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(updater.waitFor(60, TimeUnit.SECONDS));
        // The updater must delete its class root, given as the last argument, whether it swapped
        // the jar or refused.
        assertFalse(Files.exists(root));
        return updater.exitValue();
    }

    private static Path jar(Path path, Class<?> main) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (main != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        }
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(path), manifest)) {
            if (main != null) {
                // Restarted is nested, so the entry is
                // com/raldanor/update/StandaloneUpdaterTest$Restarted.class, read from the test
                // classpath.
                String entry = main.getName().replace('.', '/') + ".class";
                output.putNextEntry(new JarEntry(entry));
                try (InputStream input = main.getClassLoader().getResourceAsStream(entry)) {
                    input.transferTo(output);
                }
            }
        }
        return path;
    }
}
