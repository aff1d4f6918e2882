/*
 * Installs a debug overlay into a RuneLite client that runs in a separate URLClassLoader. It waits
 * for RuneLite's injector and asks it for the OverlayManager, then compiles a subclass of
 * RuneLite's Overlay at runtime, loads that subclass in a child loader and registers it. The
 * generated subclass forwards each render call reflectively to this host. The host then draws
 * debug data and painter output from settings held in volatile fields. close marks the host inert,
 * removes the overlay on the Swing event thread and closes the generated loader.
 */
package app.embedded;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** RuneLite overlay host backed by one classloader-local generated delegate. */
public final class RuneLiteOverlayHost implements AutoCloseable {
    /**
     * Every path through render returns this zero-size value, so the host never reserves layout
     * space in RuneLite.
     */
    private static final Dimension EMPTY_DIMENSION = new Dimension(0, 0);
    /**
     * The manager object from RuneLite's loader, kept so close calls remove on the same instance
     * that install called add on.
     */
    private final Object overlayManager;
    /**
     * This is the generated child loader, not the runtime loader passed to install, and close is
     * what releases it.
     */
    private final URLClassLoader loader;
    /**
     * Stays null until install has constructed the generated overlay, and close skips removal
     * while it is null.
     */
    private Object overlay;
    /**
     * Read once per render call; a null value skips DebugRenderer but not OverlayPainter.
     */
    volatile BaseHookAdapter dataSource;
    /**
     * The setters replace null with the disabled value, so render never has to null-check these
     * two fields.
     */
    private volatile OverlaySettings settings = OverlaySettings.disabled();
    private volatile OverlayPainter.PainterConfig painterConfig = OverlayPainter.PainterConfig.disabled();
    /**
     * Volatile because close and render can run on different threads; render checks it before
     * drawing anything.
     */
    private volatile boolean closed;

    private RuneLiteOverlayHost(Object overlayManager, URLClassLoader loader) {
        this.overlayManager = overlayManager;
        this.loader = loader;
    }

    /**
     * Compiles the generated debug overlay and registers it with RuneLite's
     * {@code OverlayManager} on the Swing event thread.
     */
    public static RuneLiteOverlayHost install(
        URLClassLoader loader,
        String layerName,
        String positionName,
        String priorityName
    ) throws IOException, ReflectiveOperationException {
        // The returned value is the injector, which awaitInjector polls for up to 15 seconds;
        // getInstance is then called on it.
        Object runeLite = awaitInjector(Class.forName("net.runelite.client.RuneLite", true, loader));
        Class<?> overlayManagerType = Class.forName(
            "net.runelite.client.ui.overlay.OverlayManager",
            true,
            loader
        );
        // Asks the injector for the OverlayManager instance, looked up by the Class object from
        // RuneLite's own loader.
        Object manager = findMethod(runeLite.getClass(), "getInstance", Class.class).invoke(runeLite, overlayManagerType);
        if (manager == null) {
            throw new ReflectiveOperationException("RuneLite OverlayManager is not ready");
        }

        // Compiled before the host exists, so the host can own and later close the generated
        // loader.
        GeneratedOverlay generated = compileOverlay(loader);
        RuneLiteOverlayHost host = new RuneLiteOverlayHost(manager, generated.loader());
        Object overlay;
        try {
            // The host is passed as the renderer object, and the three names are resolved with
            // valueOf inside the generated constructor. An unknown constant name therefore
            // surfaces here as an InvocationTargetException.
            overlay = generated.type().getConstructor(Object.class, String.class, String.class, String.class)
                .newInstance(host, layerName, positionName, priorityName);
        } catch (InvocationTargetException ex) {
            // The host is never returned on this path, so its loader is closed here rather than
            // through close.
            generated.loader().close();
            throw new ReflectiveOperationException("Generated debug overlay constructor failed", ex.getCause());
        }
        // Assigned before registration so that the close in the catch below can also attempt
        // removal.
        host.overlay = overlay;
        // add is looked up by exact parameter type, so this must be RuneLite's Overlay class
        // rather than the generated subclass.
        Class<?> overlayType = Class.forName("net.runelite.client.ui.overlay.Overlay", true, loader);
        try {
            // runOnEdt blocks until the add call has finished on the Swing event thread, or
            // rethrows its failure.
            runOnEdt(() -> findMethod(manager.getClass(), "add", overlayType).invoke(manager, overlay));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Marks the host closed, attempts removal and closes the generated loader before the
            // failure is rethrown.
            host.close();
            throw ex;
        }
        return host;
    }

    final void setSettings(OverlaySettings settings) {
        this.settings = settings == null ? OverlaySettings.disabled() : settings;
    }

    final void setPainterConfig(OverlayPainter.PainterConfig config) {
        this.painterConfig = config == null ? OverlayPainter.PainterConfig.disabled() : config;
    }

    /**
     * Invoked through reflection by the generated {@code Overlay} subclass.
     */
    public final Dimension render(Graphics2D graphics) {
        // Both volatile fields are read once, so a concurrent setter cannot change them between
        // the checks and their use below.
        OverlaySettings settings = this.settings;
        BaseHookAdapter dataSource = this.dataSource;
        // After close, a still-registered overlay keeps calling this method, but it draws nothing.
        if (closed || graphics == null) {
            return EMPTY_DIMENSION;
        }
        // DebugRenderer needs both an enabled setting and a data source; OverlayPainter always
        // runs, and its own config decides what it draws.
        if (settings.anyEnabled() && dataSource != null) {
            DebugRenderer.render(graphics, settings, dataSource);
        }
        OverlayPainter.paint(graphics, painterConfig);
        return EMPTY_DIMENSION;
    }

    @Override
    public final void close() {
        // A second call returns here, so the loader is closed at most once through this path.
        if (closed) {
            return;
        }
        closed = true;
        Object overlay = this.overlay;
        if (overlay == null) {
            return;
        }
        try {
            // The generated class extends Overlay directly, so its superclass matches the
            // parameter type used for add.
            Class<?> overlayType = overlay.getClass().getSuperclass();
            runOnEdt(() -> findMethod(overlayManager.getClass(), "remove", overlayType).invoke(overlayManager, overlay));
        } catch (ReflectiveOperationException ignored) {
            // The generated delegate becomes inert through closed even if Swing removal fails.
        }
        try {
            // Runs even if removal failed, because the closed flag already keeps render from
            // drawing.
            loader.close();
        } catch (IOException ignored) {
            // Best-effort cleanup of the generated classloader.
        }
    }

    private static Object awaitInjector(Class<?> runelite) throws ReflectiveOperationException {
        Method getInjector = findMethod(runelite, "getInjector");
        // A 15 000 ms deadline with 100 ms sleeps gives about 150 polls before the timeout below.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline) {
            // getInjector is static, so it is invoked with a null receiver and returns null until
            // RuneLite has created its injector.
            Object injector = getInjector.invoke(null);
            if (injector != null) {
                return injector;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before converting the interruption into a checked
                // failure.
                Thread.currentThread().interrupt();
                throw new ReflectiveOperationException("Interrupted waiting for RuneLite injector", ex);
            }
        }
        throw new ReflectiveOperationException("Timed out waiting for RuneLite injector");
    }

    /** Compiles the overlay subclass in its own loader so it can extend RuneLite's runtime {@code Overlay}. */
    private static GeneratedOverlay compileOverlay(URLClassLoader runtimeLoader) throws IOException {
        // Null when running on a runtime without the javac tool.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("JDK compiler is unavailable; cannot install RuneLite debug overlay");
        }
        Path generatedRoot = Files.createTempDirectory("raldanor-runelite-overlay-");
        // The root is registered first; deleteOnExit removes paths in reverse order of
        // registration, so the root is removed last.
        generatedRoot.toFile().deleteOnExit();
        String fqcn = "com.raldanor.generated.RaldaNorDeveloperDebugOverlay";
        // Mirrors the package layout that javac -d expects, giving
        // root/com/raldanor/generated/RaldaNorDeveloperDebugOverlay.java.
        Path source = generatedRoot.resolve(fqcn.replace('.', '/') + ".java");
        Files.createDirectories(source.getParent());
        // The generated class resolves render(Graphics2D) once in its constructor. At render time
        // it returns a zero size when the call fails or the result is not a Dimension.
        Files.writeString(source, """
            package com.raldanor.generated;

            import java.awt.Dimension;
            import java.awt.Graphics2D;
            import java.lang.reflect.Method;
            import net.runelite.client.ui.overlay.Overlay;
            import net.runelite.client.ui.overlay.OverlayLayer;
            import net.runelite.client.ui.overlay.OverlayPosition;
            import net.runelite.client.ui.overlay.OverlayPriority;

            public final class RaldaNorDeveloperDebugOverlay extends Overlay {
                private final Object renderer;
                private final Method renderMethod;

                public RaldaNorDeveloperDebugOverlay(
                    Object renderer,
                    String layerName,
                    String positionName,
                    String priorityName
                ) throws ReflectiveOperationException {
                    this.renderer = renderer;
                    this.renderMethod = renderer.getClass().getMethod("render", Graphics2D.class);
                    setPosition(OverlayPosition.valueOf(positionName));
                    setLayer(OverlayLayer.valueOf(layerName));
                    setPriority(OverlayPriority.valueOf(priorityName));
                }

                @Override
                public String getName() {
                    return "RaldaNor Developer Debug";
                }

                @Override
                public Dimension render(Graphics2D graphics) {
                    try {
                        Object result = renderMethod.invoke(renderer, graphics);
                        return result instanceof Dimension dimension ? dimension : new Dimension(0, 0);
                    } catch (ReflectiveOperationException ex) {
                        return new Dimension(0, 0);
                    }
                }
            }
            """, StandardCharsets.UTF_8);

        List<String> args = new ArrayList<>();
        args.add("-classpath");
        // Built from the runtime loader's file URLs, so javac can resolve Overlay and the three
        // overlay enums.
        args.add(buildClassPath(runtimeLoader));
        args.add("-d");
        args.add(generatedRoot.toString());
        // Turns off annotation processing, so nothing on RuneLite's classpath runs during
        // compilation.
        args.add("-proc:none");
        args.add(source.toString());
        ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
        // Passing null for the first two streams uses the process's standard input and output;
        // compiler messages go to the captured diagnostics stream.
        int result = compiler.run(null, null, diagnostics, args.toArray(String[]::new));
        if (result != 0) {
            throw new IllegalStateException("Failed compiling RuneLite debug overlay: "
                + diagnostics.toString(StandardCharsets.UTF_8));
        }

        // A directory is deleted on exit only once empty, and registered paths are deleted in
        // reverse order, so every file and folder below the root is registered after it.
        try (Stream<Path> generatedPaths = Files.walk(generatedRoot)) {
            generatedPaths.forEach(path -> path.toFile().deleteOnExit());
        }

        // Parent delegation to the runtime loader makes Overlay resolve to the same class the
        // OverlayManager knows; otherwise the add lookup would not match.
        URLClassLoader generatedLoader = new URLClassLoader(
            new URL[] {generatedRoot.toUri().toURL()},
            runtimeLoader
        );
        try {
            Class<?> generatedType = Class.forName(fqcn, true, generatedLoader);
            return new GeneratedOverlay(generatedType, generatedLoader);
        } catch (ClassNotFoundException ex) {
            try {
                generatedLoader.close();
            } catch (IOException ignored) {
                // Best effort cleanup before surfacing the loading failure.
            }
            throw new IllegalStateException("Generated RuneLite debug overlay class was not loadable", ex);
        }
    }

    private static String buildClassPath(URLClassLoader runtimeLoader) {
        List<String> entries = new ArrayList<>();
        for (URL url : runtimeLoader.getURLs()) {
            // Only file URLs can become javac classpath entries; entries with any other protocol
            // are skipped.
            if ("file".equalsIgnoreCase(url.getProtocol())) {
                try {
                    // toURI decodes escapes, so a URL path containing %20 becomes a real space.
                    // The fallback keeps the raw, still-escaped path.
                    entries.add(Path.of(url.toURI()).toString());
                } catch (URISyntaxException ex) {
                    entries.add(url.getPath());
                }
            }
        }
        // Joined with the platform separator, such as ':' on Unix-like systems or ';' on Windows.
        return String.join(System.getProperty("path.separator"), entries);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... argumentTypes)
        throws NoSuchMethodException {
        Method method = type.getMethod(name, argumentTypes);
        // Lets a public method be invoked even when it is declared on a non-public implementation
        // class.
        method.setAccessible(true);
        return method;
    }

    private static void runOnEdt(ThrowingAction action) throws ReflectiveOperationException {
        // Runs the action directly on the event thread, because invokeAndWait throws an Error when
        // called from it.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        // A one-slot array lets the lambda hand back a checked failure, which is rethrown after
        // invokeAndWait returns.
        final ReflectiveOperationException[] error = new ReflectiveOperationException[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    action.run();
                } catch (ReflectiveOperationException ex) {
                    error[0] = ex;
                }
            });
        } catch (InvocationTargetException ex) {
            // Only unchecked exceptions reach this branch, since the checked ones are caught
            // inside the lambda; they are rewrapped as a reflective failure.
            throw new ReflectiveOperationException("RuneLite overlay EDT action failed", ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ReflectiveOperationException("Interrupted waiting for RuneLite overlay EDT action", ex);
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    @FunctionalInterface
    interface ThrowingAction {
        /**
         * Declares the checked exceptions of findMethod and Method.invoke, all of which are
         * ReflectiveOperationException subclasses caught by runOnEdt.
         */
        void run() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Keeps the compiled class together with its loader, so failure paths and close can release
     * that loader.
     */
    record GeneratedOverlay(Class<?> type, URLClassLoader loader) {
    }
}
