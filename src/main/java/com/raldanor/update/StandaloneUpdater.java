package com.raldanor.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Stream;

/**
 * Replaces the program's jar with a staged update once the program has ended, then starts it
 * again. UpdateClient copies this one class file alone to a temporary folder and runs it from
 * there, so it uses the JDK only and must not have nested classes (they would be files the copy
 * lacks).
 */
public final class StandaloneUpdater {
    private StandaloneUpdater() {
    }

    /**
     * Arguments, as UpdateClient passes them: pid of the old process, current jar, staged jar,
     * working directory, expected SHA-256 of the staged jar, Java launcher, updater root folder.
     */
    public static void main(String[] args) throws IOException {
        long pid = Long.parseLong(args[0]);
        Path currentJar = Path.of(args[1]);
        Path stagedJar = Path.of(args[2]);
        Path workingDirectory = Path.of(args[3]);
        String expectedSha256 = args[4];
        String java = args[5];
        Path updaterRoot = Path.of(args[6]);
        try {
            // The jar can be replaced only after the process that runs it has ended.
            ProcessHandle.of(pid).ifPresent(process -> process.onExit().join());
            if (!sha256(stagedJar).equalsIgnoreCase(expectedSha256)) {
                Files.deleteIfExists(stagedJar);
                throw new IOException("The staged update " + stagedJar + " does not have the expected SHA-256; "
                        + currentJar + " was left as it was.");
            }
            Files.move(stagedJar, currentJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            new ProcessBuilder(java, "-jar", currentJar.toString())
                    .directory(workingDirectory.toFile())
                    .inheritIO()
                    .start();
        } finally {
            try (Stream<Path> paths = Files.walk(updaterRoot)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Removes staged updates and partial downloads that an interrupted update left beside the jar
     * (the names UpdateClient gives them). A null jar, a development build, has nothing to clean.
     */
    public static void cleanUp(Path currentJar) {
        if (currentJar == null || currentJar.getParent() == null) {
            return;
        }
        String stagedPrefix = "." + currentJar.getFileName() + ".update-";
        try (Stream<Path> files = Files.list(currentJar.getParent())) {
            files.filter(file -> {
                String name = file.getFileName().toString();
                return name.startsWith(stagedPrefix) && name.endsWith(".jar")
                        || name.startsWith(".raldanor-update-") && name.endsWith(".jar.part");
            }).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            // Leftovers stay until the next start; they do not stop this one.
        }
    }

    public static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
