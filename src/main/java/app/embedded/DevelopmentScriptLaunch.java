/*
 * Finds and instantiates the one script class in a configured jar or class folder. detect() builds
 * a URLClassLoader over that path, with this class's loader as parent. loadScript() takes the
 * top-level class names from classNames() and loads each without initialising it. It keeps the
 * concrete BotScript types that the new loader itself defined, then calls that single type's
 * no-argument constructor. If any step fails, the loader is closed before the error propagates;
 * otherwise the launch holds it until close().
 */
package app.embedded;

import com.raldanor.api.BotScript;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * A script under development that the program was started with: the one BotScript in the jar or
 * classes folder named by raldanor.devScript (then RALDANOR_DEV_SCRIPT), loaded in its own class
 * loader so that close() releases it.
 */
public final class DevelopmentScriptLaunch {
    /**
     * The loader that defined the script's classes; close() closes it.
     */
    private final URLClassLoader loader;
    private final BotScript script;

    private DevelopmentScriptLaunch(URLClassLoader loader, BotScript script) {
        this.loader = loader;
        this.script = script;
    }

    /**
     * Empty when no development script is set. A set path without exactly one BotScript fails the
     * start.
     */
    public static Optional<DevelopmentScriptLaunch> detect() {
        String configured = AppConfig.setting("raldanor.devScript", "RALDANOR_DEV_SCRIPT");
        if (configured == null) {
            return Optional.empty();
        }
        // An absolute path makes a relative setting resolve against the working directory, and
        // Path.toUri ends an existing directory's URI with '/', which URLClassLoader needs to read
        // it as a class folder.
        Path source = Path.of(configured).toAbsolutePath();
        URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[]{source.toUri().toURL()}, DevelopmentScriptLaunch.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Development script path is invalid: " + source, e);
        }
        try {
            return Optional.of(new DevelopmentScriptLaunch(loader, loadScript(source, loader)));
        } catch (RuntimeException | LinkageError e) {
            close(loader);
            throw e;
        }
    }

    public BotScript script() {
        return script;
    }

    public void close() {
        close(loader);
    }

    private static void close(URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BotScript loadScript(Path source, URLClassLoader loader) {
        List<Class<? extends BotScript>> scripts = new ArrayList<>();
        for (String className : classNames(source)) {
            Class<?> type;
            try {
                // Passing false for initialisation keeps static initialisers from running for
                // classes that are not scripts; the chosen class is initialised only when it is
                // instantiated.
                type = Class.forName(className, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Development script class cannot be loaded: " + className, e);
            }
            // Only classes of the development path count, not API classes it was built with.
            if (type.getClassLoader() == loader && BotScript.class.isAssignableFrom(type)
                    && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                scripts.add(type.asSubclass(BotScript.class));
            }
        }
        // Exactly one script is required; with two, the message lists both classes.
        if (scripts.size() != 1) {
            throw new IllegalStateException(scripts.isEmpty() ? "No BotScript in " + source
                    : "More than one BotScript in " + source + ": " + scripts);
        }
        try {
            // A missing or inaccessible no-argument constructor, or one that throws, surfaces as a
            // ReflectiveOperationException and is rewrapped below.
            return scripts.get(0).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Development script cannot be created: " + scripts.get(0).getName(), e);
        }
    }

    private static List<String> classNames(Path source) {
        try {
            if (Files.isDirectory(source)) {
                try (Stream<Path> files = Files.walk(source)) {
                    // The walk includes the folder itself, which relativizes to an empty name and
                    // is dropped by the filter; the separator swap turns Windows names like
                    // a\B.class into a/B.class. Sorting gives a stable order in error messages.
                    return files.map(source::relativize).map(Path::toString).filter(DevelopmentScriptLaunch::isTopLevelClass)
                            .map(name -> name.replace(source.getFileSystem().getSeparator(), "/")).map(DevelopmentScriptLaunch::className)
                            .sorted().toList();
                }
            }
            // Any path that is not a directory is opened as a jar, so a missing file fails here as
            // an IOException.
            try (JarFile jar = new JarFile(source.toFile())) {
                return jar.stream().map(JarEntry::getName).filter(DevelopmentScriptLaunch::isTopLevelClass)
                        .map(DevelopmentScriptLaunch::className).sorted().toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Development script cannot be read: " + source, e);
        }
    }

    private static boolean isTopLevelClass(String name) {
        // A name containing "$" is a nested or anonymous class and is skipped, as is module-info.
        return name.endsWith(".class") && !name.contains("$") && !name.endsWith("module-info.class");
    }

    private static String className(String path) {
        // For example, "com/example/Miner.class" becomes "com.example.Miner".
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
