/*
 * Hosts a RuneLite-based game client inside the application. Launch loads the client jar in its
 * own class loader and starts it on a daemon thread. It then moves the client's window content
 * into a debug overlay panel and hides the client's own frames, while a second waiter builds
 * reflective hooks on the running client object. Once hooks exist, getGameState reads players,
 * NPCs, items, skills, scene objects, projectiles and widgets through them, and performAction
 * turns bot actions into queued client menu actions. Swing global state is captured before launch
 * and restored on failure or stop.
 */
package app.embedded;

import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameGraphicsObject;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameProjectile;
import com.raldanor.core.GameState;
import com.raldanor.core.GameTile;
import com.raldanor.core.GameWidget;
import com.raldanor.core.GroundItem;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.protocol.ServerOpcodeTable;
import com.raldanor.servers.delanor.protocol.DelanorOpcodes;
import com.raldanor.ui.DashboardFrame;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Owns one embedded client session at a time. launch, stop and setClientProfile are synchronized
 * on this instance, while the volatile fields let the waiter threads and game-state polling read
 * the current session without locking.
 */
public final class EmbeddedDelanorClient implements BotClient {
    /**
     * All opcode values below are read once from the Delanor opcode table when the class
     * initialises. Each option array is indexed by the position of a menu option in an entity's
     * action list, so the first action maps to entry 0.
     */
    private static final ServerOpcodeTable opcodes = DelanorOpcodes.OPCODES;
    static final int inventoryInterfaceId = opcodes.inventoryInterfaceId();
    static final int[] npcOptionOpcodes = opcodes.npcOptionOpcodes();
    static final int[] playerOptionOpcodes = opcodes.playerOptionOpcodes();
    static final int[] objectOptionOpcodes = opcodes.objectOptionOpcodes();
    private static final int[] groundItemOptionOpcodes = opcodes.groundItemOptionOpcodes();
    private static final int groundItemTakeOpcode = opcodes.groundItemTakeOpcode();
    private static final int[] itemOptionOpcodes = opcodes.itemOptionOpcodes();
    static final int widgetActionOpcode = opcodes.widgetActionOpcode();
    static final int itemUseOpcode = opcodes.itemUseOpcode();
    private static final int itemDropOpcode = opcodes.itemDropOpcode();
    static final int itemOnItemOpcode = opcodes.itemOnItemOpcode();
    static final int itemOnNpcOpcode = opcodes.itemOnNpcOpcode();
    static final int itemOnObjectOpcode = opcodes.itemOnObjectOpcode();
    private final ServerProfile profile;
    private final DashboardFrame.ActivityLog dashboard;
    private final DebugOverlayPanel panel;
    private volatile ServerRuntimeState state = ServerRuntimeState.DISCONNECTED;
    /**
     * Set during launch and cleared by stop; loadSprite reads it, so sprites are only available
     * while a session is running.
     */
    private volatile URLClassLoader clientLoader;
    private volatile ClientProfile clientProfile;
    /**
     * Null until the hook waiter has built a complete ClientHooks, and null again after stop.
     * getGameState and performAction each copy it to a local once, so one call works with a single
     * hook set.
     */
    private volatile ClientHooks hooks;
    /**
     * Set once by attachFrame for the first matching client window. It stays null until then,
     * which is how the content waiter detects a timeout.
     */
    volatile JFrame clientFrame;
    private volatile AWTEventListener awtListener;
    /**
     * Swing state captured at launch; restoreSwingState consumes and clears it, so a second
     * restore does nothing.
     */
    private volatile SwingSnapshot swingSnapshot;
    /**
     * True from the start of a launch until stop or a launch failure. The waiter and
     * frame-suppressor threads poll it and end their loops once it turns false.
     */
    private volatile boolean launched;
    /**
     * Caches loaded sprites under the key spriteId:index. Only successful loads are stored, so a
     * missing sprite is looked up again on every request.
     */
    private final Map<String, BufferedImage> spriteCache = new ConcurrentHashMap<>();

    /**
     * Advanced once per getGameState call and stamped on every snapshot, including the fallback
     * ones.
     */
    private long tick;

    /**
     * The debug overlay panel is created up front so getPanel can return it before any client has
     * been launched.
     */
    public EmbeddedDelanorClient(ServerProfile profile, DashboardFrame.ActivityLog dashboard) {
        this.profile = profile;
        this.dashboard = dashboard;
        this.panel = new DebugOverlayPanel();
    }

    @Override
    public ServerProfile getProfile() {
        return profile;
    }

    @Override
    public ServerRuntimeState getState() {
        return state;
    }

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    public synchronized void setClientProfile(ClientProfile profile) {
        // Changing the profile while running is refused because the class loader built from it
        // stays fixed for the whole launched session.
        if (launched) {
            throw new IllegalStateException("Stop the client before changing its profile");
        }
        this.clientProfile = Objects.requireNonNull(profile, "profile");
    }

    @Override
    public synchronized void launch() {
        // A second launch while one is active only logs; it never starts a second client.
        if (launched) {
            log("Embedded client already launched.");
            return;
        }
        // A profile without a client jar throws here, before launched is set. A missing file or
        // directory below is reported through fail and leaves the instance unlaunched.
        Path clientJar = profile.clientJar().orElseThrow(() -> new IllegalStateException("Delanor profile requires client.jar"));
        Path workingDirectory = profile.workingDirectory().orElse(Path.of("."));
        if (!Files.isRegularFile(clientJar)) {
            fail("Delanor client jar is missing: " + clientJar, null);
            return;
        }
        if (!Files.isDirectory(workingDirectory)) {
            fail("Delanor working directory is missing: " + workingDirectory, null);
            return;
        }

        // launched and LAUNCHING are set before any step that can fail, so the catch blocks at the
        // end must roll them back along with the AWT listener and Swing state.
        launched = true;
        state = ServerRuntimeState.LAUNCHING;
        panel.onStatus("Launching embedded Delanor client...");
        log("Launching embedded client from " + clientJar);
        try {
            // Swing state is captured before anything touches UIManager, so restoreSwingState can
            // undo the class loader entries and the look and feel that the client installs.
            swingSnapshot = captureSwingState();
            // The client reads its settings from JVM-wide system properties, so the working
            // directory and the developer and beta flags from the profile are published here.
            // Neither stop nor restoreSwingState resets these properties.
            System.setProperty("user.dir", workingDirectory.toAbsolutePath().toString());
            System.setProperty("runelite.launcher.nojvm", "true");
            System.setProperty("delanor.developerMode", profile.property("client.developerMode", "false"));
            System.setProperty("delanor.serverBeta", profile.property("client.serverBeta", "false"));
            // Any listener from an earlier session is removed before a new one is registered, so
            // only one window listener is active. It receives WINDOW_EVENT_MASK events only and is
            // removed again once a frame attaches.
            removeAwtListener();
            AWTEventListener listener = event -> onAwtEvent(event);
            awtListener = listener;
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);

            ClientProfile currentProfile = clientProfile;
            // Without a client profile a plain URLClassLoader over the jar is used; with one,
            // ProfiledClassLoader wraps the jar. Either way the parent is the platform loader, so
            // client classes resolve against the JDK platform modules and not against this
            // application's classpath.
            URLClassLoader loader = currentProfile == null
                    ? new URLClassLoader(
                    new URL[]{clientJar.toUri().toURL()},
                    ClassLoader.getPlatformClassLoader())
                    : new ProfiledClassLoader(
                    clientJar,
                    ClassLoader.getPlatformClassLoader(),
                    profile.id(),
                    currentProfile);
            clientLoader = loader;
            if (currentProfile != null) {
                log("Using client profile " + currentProfile.name() + '.');
            }

            // Swing looks up component UI classes through the ClassLoader entry in UIManager and
            // its defaults tables. Pointing those entries, and the EDT's context loader, at the
            // client loader lets the client's Swing classes resolve. This runs on the EDT, inline
            // if already there and otherwise through invokeAndWait; its failures become
            // IllegalStateException, which the outer catch handles.
            Runnable prepareSwingClassLoader = () -> {
                Thread.currentThread().setContextClassLoader(loader);
                UIManager.put("ClassLoader", loader);
                var uiDefaults = UIManager.getDefaults();
                if (uiDefaults != null) {
                    uiDefaults.put("ClassLoader", loader);
                }
                var lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
                if (lookAndFeelDefaults != null) {
                    lookAndFeelDefaults.put("ClassLoader", loader);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                prepareSwingClassLoader.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(prepareSwingClassLoader);
                } catch (InvocationTargetException error) {
                    throw new IllegalStateException("Failed to prepare Delanor Swing classloader", error.getCause());
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted preparing Delanor Swing classloader", error);
                }
            }

            // Runs the client's Application.main on its own daemon thread, so launch returns at
            // once. A main that blocks does not hold the launch lock, and the thread does not keep
            // the JVM alive.
            Thread launcher = new Thread(() -> {
                Thread current = Thread.currentThread();
                ClassLoader previous = current.getContextClassLoader();
                current.setContextClassLoader(loader);
                // The context class loader is swapped only for this thread and restored in
                // finally, after main returns or fails.
                try {
                    Class<?> configuration = Class.forName("com.client.Configuration", true, loader);
                    // The public static flags on Configuration are set before Application is
                    // loaded. setStaticBoolean skips a flag the class does not expose as a public
                    // field, and an access failure is reported through fail as a launcher error.
                    setStaticBoolean(configuration, "DEVELOPER_MODE", profile.getBooleanProperty("client.developerMode", false));
                    setStaticBoolean(configuration, "SERVER_BETA", profile.getBooleanProperty("client.serverBeta", false));
                    log("Delanor runtime target: " + profile.endpoint()
                            + " developerMode=" + profile.property("client.developerMode", "false")
                            + " beta=" + profile.property("client.serverBeta", "false"));
                    Class<?> application = Class.forName("Application", true, loader);
                    application.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
                } catch (InvocationTargetException error) {
                    // Exceptions thrown inside main arrive wrapped, so the cause is unwrapped to
                    // log the client's own failure.
                    fail("Embedded Delanor client failed", error.getCause() != null ? error.getCause() : error);
                } catch (ReflectiveOperationException error) {
                    fail("Embedded Delanor launcher failed", error);
                } finally {
                    current.setContextClassLoader(previous);
                }
            }, "raldanor-delanor-embedded");
            launcher.setDaemon(true);
            launcher.start();

            // Polls every 250 ms, for up to 90 seconds, for a displayable frame whose title
            // matches, alongside the AWT listener. Whichever path calls attachFrame first wins,
            // because attachFrame ignores later calls once clientFrame is set. The loop also
            // checks launched on every round, so stop ends it early.
            Thread contentWaiter = new Thread(() -> {
                long deadline = System.currentTimeMillis() + 90_000;
                while (System.currentTimeMillis() < deadline && launched) {
                    JFrame found = null;
                    for (Frame value : Frame.getFrames()) {
                        if (value instanceof JFrame candidate && isDelanorFrame(candidate)) {
                            found = candidate;
                            break;
                        }
                    }
                    if (found != null) {
                        attachFrame(found);
                        return;
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // A timeout is reported only if the session is still running and neither path has
                // attached a frame.
                if (launched && clientFrame == null) {
                    fail("Timed out waiting for Delanor client window", null);
                }
            }, "raldanor-delanor-content-waiter");
            contentWaiter.setDaemon(true);
            contentWaiter.start();

            // Polls every 250 ms, for up to 90 seconds, until RuneLite's injector exists and
            // yields a Client instance. A null injector or null client just leads to another
            // round.
            Thread hookWaiter = new Thread(() -> {
                long deadline = System.currentTimeMillis() + 90_000;
                while (System.currentTimeMillis() < deadline && launched) {
                    try {
                        Class<?> runeLiteClass = Class.forName("net.runelite.client.RuneLite", true, loader);
                        Method injectorMethod = findMethod(runeLiteClass, "getInjector");
                        Object injector = injectorMethod.invoke(null);
                        Object runeliteClient = null;
                        if (injector != null) {
                            Class<?> clientClass = Class.forName("net.runelite.api.Client", true, loader);
                            // The Client interface is loaded through the client's loader, so the
                            // injector lookup uses the same Class object the client itself was
                            // built against.
                            Method getInstanceMethod = findMethod(injector.getClass(), "getInstance", Class.class);
                            runeliteClient = getInstanceMethod.invoke(injector, clientClass);
                        }
                        if (runeliteClient != null) {
                            // The overlay data source and renderer are installed before hooks are
                            // published. A failure to register the renderer is only reported as a
                            // warning and does not stop the hooks from attaching.
                            panel.setDataSource(new ClientDebugOverlay(loader, runeliteClient));
                            try {
                                panel.setRenderer(RuneLiteOverlayHost.install(
                                        loader,
                                        "ABOVE_WIDGETS",
                                        "DYNAMIC",
                                        "HIGHEST"));
                                log("Delanor RuneLite debug overlay registered.");
                            } catch (ReflectiveOperationException | IOException | RuntimeException error) {
                                dashboard.warn(profile.id(),
                                        "Delanor RuneLite debug overlay registration failed: " + rootMessage(error));
                            }
                            // Assigned last, so performAction and getGameState see either no
                            // hooks or fully built ones.
                            hooks = new ClientHooks(loader, runeliteClient);
                            log("Delanor debugger attached to RuneLite Client.");
                            return;
                        }
                        Thread.sleep(250);
                    } catch (ReflectiveOperationException error) {
                        dashboard.warn(profile.id(),
                                "Delanor debugger attach failed: " + rootMessage(error));
                        return;
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (launched) {
                    dashboard.warn(profile.id(), "Timed out waiting for Delanor debugger hooks.");
                }
            }, "raldanor-delanor-debug-hooks-waiter");
            hookWaiter.setDaemon(true);
            hookWaiter.start();
        } catch (IOException error) {
            // Rollback for failures before the threads start: clearing launched lets a later
            // launch try again, and removing the listener and restoring Swing undo the setup
            // above. An IOException here comes from building the jar URL or the class loader.
            launched = false;
            removeAwtListener();
            restoreSwingState();
            fail("Failed to start embedded Delanor client", error);
        } catch (RuntimeException error) {
            launched = false;
            removeAwtListener();
            restoreSwingState();
            fail("Failed to prepare embedded Delanor client", error);
        }
    }

    @Override
    public synchronized void stop() {
        // The listener is removed first, so no further window events reach onAwtEvent during
        // teardown.
        removeAwtListener();
        URLClassLoader loader = clientLoader;
        // A ProfiledClassLoader is released before the loader is closed; closing lets go of the
        // jar the loader holds open.
        if (loader instanceof ProfiledClassLoader) {
            ((ProfiledClassLoader) loader).release();
        }
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // The jar is released at exit at the latest.
            }
        }
        JFrame frame = clientFrame;
        if (frame != null) {
            // Disposal is posted to the EDT without waiting, so stop returns before the frame is
            // gone. The local copy keeps the frame reference after clientFrame is cleared below.
            SwingUtilities.invokeLater(() -> {
                frame.setVisible(false);
                frame.dispose();
            });
        }
        // Clearing launched ends the waiter and suppressor loops on their next check. Clearing
        // hooks makes performAction reject hook-based actions right away.
        state = ServerRuntimeState.STOPPED;
        launched = false;
        hooks = null;
        clientLoader = null;
        clientFrame = null;
        panel.clearOverlay();
        // Swing state is restored last, after the client frame has been queued for disposal.
        restoreSwingState();
        log("Embedded Delanor shutdown requested.");
    }

    @Override
    public GameState getGameState() {
        tick++;
        // The base snapshot carries only the tick and whether the last known state was CONNECTED.
        // It is returned when hooks are missing or any read below throws.
        GameState base = GameState.empty()
                .withTick(tick)
                .withConnected(state == ServerRuntimeState.CONNECTED);
        ClientHooks activeHooks = hooks;
        if (activeHooks == null) {
            return base;
        }
        try {
            // Each reader returns an empty list or map instead of throwing when a client method is
            // missing, so a partly supported client still produces a partial snapshot.
            List<GamePlayer> players = activeHooks.readPlayers();
            List<NpcSnapshot> npcSnapshots = activeHooks.readNpcs();
            List<GameNpc> npcs = new ArrayList<>(npcSnapshots.size());
            for (NpcSnapshot npc : npcSnapshots) {
                npcs.add(new GameNpc(npc.index(), npc.id(), npc.name(), npc.combatLevel(), npc.healthPercent(), npc.animation(), npc.graphicsId(),
                        npc.dead(), npc.interactingWithLocalPlayer(), npc.location(), npc.actions()));
            }
            // Inventory is read from container 93, or from 3214 if 93 yields nothing; equipment
            // comes from 94, then 1688. In each case the first non-null container wins.
            List<GameItem> inventory = activeHooks.readInventory(93, 3214);
            List<GameItem> equipment = activeHooks.readInventory(94, 1688);
            // Skill maps are keyed by the Skill enum constant names, which is why HITPOINTS is
            // looked up by name for the vitals. When it is absent, the base snapshot's hitpoint
            // values are kept.
            Map<String, Integer> boostedSkills = activeHooks.readSkills(activeHooks.boostedSkillLevel);
            Map<String, Integer> realSkills = activeHooks.readSkills(activeHooks.realSkillLevel);
            Map<String, Integer> skillExperience = activeHooks.readSkillExperience();
            GamePlayer localPlayer = players.stream().filter(GamePlayer::localPlayer).findFirst().orElse(null);
            // The connection signal is simply whether any player could be read, including the
            // local-player fallback in readPlayers.
            boolean connectedSignal = !players.isEmpty();
            GameState current = base
                    .withConnected(connectedSignal)
                    .withSkills(boostedSkills, realSkills, skillExperience)
                    .withVitals(boostedSkills.getOrDefault("HITPOINTS", base.hitpoints()), realSkills.getOrDefault("HITPOINTS", base.maxHitpoints()))
                    .withPlayers(players)
                    .withLocalPlayer(localPlayer)
                    .withNpcs(npcs)
                    .withInventoryItems(inventory)
                    .withEquipmentItems(equipment);
            // Any state becomes CONNECTED once players are read. A lost signal only demotes
            // CONNECTED to RUNNING and leaves other states, such as LAUNCHING or ERROR, as they
            // are.
            if (current.connected()) {
                state = ServerRuntimeState.CONNECTED;
            } else if (state == ServerRuntimeState.CONNECTED) {
                state = ServerRuntimeState.RUNNING;
            }

            // The scene reads below are centred on the snapshot's location and keep only points
            // within 32 tiles on the same plane.
            WorldPoint location = current.location();
            current = current.withScene(activeHooks.readGroundItems(location), activeHooks.readObjects(location));
            current = current.withTiles(readTiles(activeHooks, location));
            current = current.withGraphicsObjects(readGraphicsObjects(activeHooks, location));
            current = current.withProjectiles(readProjectiles(activeHooks, location));
            current = current.withWidgets(activeHooks.readWidgets());
            return current;
        } catch (RuntimeException ignored) {
            return base;
        }
    }

    /**
     * Walks the scene's tile array as [plane][x][y] and emits a tile for each tile whose world
     * location lies within 32 tiles on that plane. Any level that is null or not an array
     * contributes no tiles.
     */
    private static List<GameTile> readTiles(ClientHooks hooks, WorldPoint local) {
        Object tilesRaw = hooks.readTiles();
        if (tilesRaw == null || !tilesRaw.getClass().isArray()) {
            return List.of();
        }
        // local must be non-null, because its plane is read as the fallback argument before
        // getPlane is tried.
        int plane = invokeIntGetter(hooks.client, "getPlane", local.plane());
        if (plane < 0 || plane >= Array.getLength(tilesRaw)) {
            return List.of();
        }
        Object planeTiles = Array.get(tilesRaw, plane);
        if (planeTiles == null || !planeTiles.getClass().isArray()) {
            return List.of();
        }
        List<GameTile> tiles = new ArrayList<>();
        for (int x = 0; x < Array.getLength(planeTiles); x++) {
            Object columnTiles = Array.get(planeTiles, x);
            if (columnTiles == null || !columnTiles.getClass().isArray()) {
                continue;
            }
            for (int y = 0; y < Array.getLength(columnTiles); y++) {
                WorldPoint tileLocation = toWorldPoint(Array.get(columnTiles, y));
                if (isNear(tileLocation, local)) {
                    tiles.add(new GameTile(tileLocation, 0));
                }
            }
        }
        return tiles;
    }

    private static List<GameGraphicsObject> readGraphicsObjects(ClientHooks hooks, WorldPoint local) {
        // Graphics objects come from the client's linked deque. Only nodes whose world location is
        // near the local point are kept, and the id is -1 when getId is missing.
        List<Object> nodes = hooks.readDequeNodes(hooks.graphicsObjects);
        if (nodes.isEmpty()) {
            return List.of();
        }
        List<GameGraphicsObject> graphics = new ArrayList<>();
        for (Object node : nodes) {
            if (node == null) {
                continue;
            }
            WorldPoint location = toWorldPoint(node);
            if (isNear(location, local)) {
                graphics.add(new GameGraphicsObject(invokeIntGetter(node, "getId", -1), location));
            }
        }
        return graphics;
    }

    private static List<GameProjectile> readProjectiles(ClientHooks hooks, WorldPoint local) {
        List<Object> nodes = hooks.readDequeNodes(hooks.projectiles);
        if (nodes.isEmpty()) {
            return List.of();
        }
        List<GameProjectile> projectiles = new ArrayList<>();
        for (Object node : nodes) {
            if (node == null) {
                continue;
            }
            // getX and getY may return floating values, so they are rounded before the scene
            // conversion. A missing getter gives -1, which places the projectile at
            // WorldPoint.ZERO.
            int x = invokeRoundedIntGetter(node, "getX", -1);
            int y = invokeRoundedIntGetter(node, "getY", -1);
            WorldPoint location;
            if (x >= 0 && y >= 0 && local != null) {
                // Projectile coordinates are in 1/128 tile units relative to the scene base.
                int sceneX = x >> 7;
                int sceneY = y >> 7;
                // Scene to world: with x 3200, sceneX is 25, and a base of 3100 places the
                // projectile at world x 3125. If getBaseX is missing, the fallback makes baseX +
                // sceneX equal local.x(), so the projectile lands on the local player's column;
                // the same holds for y.
                int baseX = invokeIntGetter(hooks.client, "getBaseX", local.x() - sceneX);
                int baseY = invokeIntGetter(hooks.client, "getBaseY", local.y() - sceneY);
                location = new WorldPoint(baseX + sceneX, baseY + sceneY, local.plane());
            } else {
                location = WorldPoint.ZERO;
            }
            // A ZERO location passes isNear only when the local point is on plane 0 within 32
            // tiles of the origin, so projectiles without coordinates are otherwise dropped.
            if (isNear(location, local)) {
                projectiles.add(new GameProjectile(invokeIntGetter(node, "getId", -1), x, y,
                        invokeRoundedIntGetter(node, "getZ", 0),
                        invokeIntGetter(node, "getRemainingCycles", -1),
                        invokeIntGetter(node, "getStartCycle", -1),
                        invokeIntGetter(node, "getEndCycle", -1),
                        invokeIntGetter(node, "getSlope", -1),
                        invokeIntGetter(node, "getStartHeight", -1),
                        invokeIntGetter(node, "getEndHeight", -1),
                        location));
            }
        }
        return projectiles;
    }

    @Override
    public Optional<BufferedImage> loadSprite(int spriteId, int index) {
        URLClassLoader loader = this.clientLoader;
        // No loader means no running session. Sprite ids of zero or below are treated as absent.
        if (loader == null || spriteId <= 0) {
            return Optional.empty();
        }
        // Index values below 1 are clamped to 1, so index 0 and index 1 share a cache key, for
        // example 1234:1.
        int safeIndex = Math.max(1, index);
        String cacheKey = spriteId + ":" + safeIndex;
        BufferedImage cached = spriteCache.get(cacheKey);
        if (cached != null) {
            return Optional.of(cached);
        }
        // SpriteLoader reads through the client's class loader, and results are cached only when
        // present.
        Optional<BufferedImage> loaded = SpriteLoader.load(loader, spriteId, safeIndex);
        loaded.ifPresent(image -> spriteCache.put(cacheKey, image));
        return loaded;
    }

    @Override
    public ActionResult performAction(BotAction action) {
        // Overlay, paint and keyboard actions go to the panel and work even before hooks attach;
        // only the hook-based types below need the reflective client.
        if (action.type() == ActionType.DEBUG_OVERLAY) {
            return panel.applyDebugCommand(action);
        }
        if (action.type() == ActionType.SCRIPT_PAINT) {
            return panel.applyScriptPaint(action);
        }
        if (action.type() == ActionType.KEYBOARD) {
            return panel.sendKeys(action);
        }
        ClientHooks activeHooks = hooks;
        // Every type listed here is handled by ClientHooks.dispatch. Any other type, or any listed
        // type before hooks exist, is rejected with the same not-ready message.
        if ((action.type() == ActionType.INTERACT_NPC
                || action.type() == ActionType.INTERACT_PLAYER
                || action.type() == ActionType.INTERACT_OBJECT
                || action.type() == ActionType.INTERACT_GROUND_ITEM
                || action.type() == ActionType.INTERACT_ITEM
                || action.type() == ActionType.INTERACT_WIDGET
                || action.type() == ActionType.ITEM_ON_ITEM
                || action.type() == ActionType.ITEM_ON_NPC
                || action.type() == ActionType.ITEM_ON_OBJECT
                || action.type() == ActionType.USE_ITEM
                || action.type() == ActionType.MENU_ACTION)
                && activeHooks != null) {
            return activeHooks.dispatch(action);
        }
        return ActionResult.rejected("Delanor direct hooks are not ready yet.");
    }

    private static SwingSnapshot captureSwingState() {
        // A one-element array carries the result out of the lambda, because a lambda cannot assign
        // a local variable. The capture runs on the EDT so the EDT's own context loader is the one
        // recorded.
        SwingSnapshot[] snapshot = new SwingSnapshot[1];
        Runnable capture = () -> snapshot[0] = new SwingSnapshot(
                UIManager.getLookAndFeel(),
                UIManager.get("ClassLoader"),
                UIManager.getDefaults() == null ? null : UIManager.getDefaults().get("ClassLoader"),
                UIManager.getLookAndFeelDefaults() == null ? null : UIManager.getLookAndFeelDefaults().get("ClassLoader"),
                Thread.currentThread().getContextClassLoader());
        if (SwingUtilities.isEventDispatchThread()) {
            capture.run();
            return snapshot[0];
        }
        try {
            SwingUtilities.invokeAndWait(capture);
            return snapshot[0];
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("Failed to capture Swing state", error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted capturing Swing state", error);
        }
    }

    private void restoreSwingState() {
        // The snapshot is taken and cleared before restoring, so the stop and failure paths
        // between them restore at most once.
        SwingSnapshot snapshot = swingSnapshot;
        swingSnapshot = null;
        if (snapshot == null) {
            return;
        }
        // Runs on the EDT and waits. It resets the EDT context loader first, then the look and
        // feel, then the ClassLoader entries; a saved null removes the key instead of storing a
        // value.
        runOnEdt(() -> {
            Thread.currentThread().setContextClassLoader(snapshot.edtContextClassLoader());
            try {
                if (snapshot.lookAndFeel() != null) {
                    UIManager.setLookAndFeel(snapshot.lookAndFeel());
                }
                if (snapshot.uiManagerClassLoader() == null) {
                    var uiDefaults = UIManager.getDefaults();
                    if (uiDefaults != null) {
                        uiDefaults.remove("ClassLoader");
                    }
                    UIManager.put("ClassLoader", null);
                } else {
                    UIManager.put("ClassLoader", snapshot.uiManagerClassLoader());
                }
                // setDefaultsLoader applies the same rule to both tables: null removes the entry,
                // and anything else is stored back.
                setDefaultsLoader(UIManager.getDefaults(), snapshot.defaultsClassLoader());
                setDefaultsLoader(UIManager.getLookAndFeelDefaults(), snapshot.lookAndFeelDefaultsClassLoader());
            } catch (UnsupportedLookAndFeelException error) {
                // Only an unsupported look and feel is caught here; other failures propagate out
                // of runOnEdt.
                dashboard.warn(profile.id(), "Failed restoring RaldaNor look and feel: " + error.getMessage());
            }
        });
    }

    private static void setDefaultsLoader(UIDefaults defaults, Object loader) {
        if (defaults == null) {
            return;
        }
        if (loader == null) {
            defaults.remove("ClassLoader");
        } else {
            defaults.put("ClassLoader", loader);
        }
    }

    /**
     * Runs the action inline when already on the EDT, since invokeAndWait cannot be called from
     * the EDT itself. Otherwise it waits for completion, turns failures into IllegalStateException
     * and restores the interrupt flag when interrupted.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("EDT action failed", error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for EDT", error);
        }
    }

    /**
     * Uses getField, so only public fields, declared or inherited, are considered. A missing field
     * is skipped without error, while a final field makes setBoolean throw IllegalAccessException.
     */
    private static void setStaticBoolean(Class<?> type, String fieldName, boolean value) throws IllegalAccessException {
        Field field;
        try {
            field = type.getField(fieldName);
        } catch (NoSuchFieldException ignored) {
            return;
        }
        field.setBoolean(null, value);
    }

    /**
     * Does nothing when no listener is registered, so repeated calls have no further effect.
     */
    private void removeAwtListener() {
        AWTEventListener listener = awtListener;
        if (listener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            awtListener = null;
        }
    }

    /**
     * Only opened and activated window events can trigger an attach; all other events under the
     * mask are ignored.
     */
    private void onAwtEvent(AWTEvent event) {
        if (!(event instanceof WindowEvent windowEvent)) {
            return;
        }
        int id = windowEvent.getID();
        if (id != WindowEvent.WINDOW_OPENED && id != WindowEvent.WINDOW_ACTIVATED) {
            return;
        }
        Window window = windowEvent.getWindow();
        if (window instanceof JFrame && isDelanorFrame((JFrame) window)) {
            attachFrame((JFrame) window);
        }
    }

    private boolean isDelanorFrame(JFrame frame) {
        // Returns false for the frame already attached, so repeated activation events do not
        // attach it twice, for a frame an earlier launch disposed, and for the window hosting the
        // panel.
        if (frame == clientFrame || !frame.isDisplayable() || SwingUtilities.getWindowAncestor(panel) == frame) {
            return false;
        }
        // Matching uses the title without regard to case. The word delanor or the profile's
        // display name anywhere in the title qualifies, and a null title counts as empty.
        String title = Optional.ofNullable(frame.getTitle()).orElse("").toLowerCase(Locale.ROOT);
        return title.contains("delanor") || title.contains(profile.displayName().toLowerCase(Locale.ROOT));
    }

    /**
     * Synchronized and guarded by clientFrame, so when the listener and the content waiter both
     * find the frame, only the first call attaches it. The AWT listener is removed because this
     * session attaches no further frame.
     */
    private synchronized void attachFrame(JFrame frame) {
        if (clientFrame != null) {
            return;
        }
        clientFrame = frame;
        removeAwtListener();

        // Every 100 ms, on the EDT, hides any other visible window whose title matches the client.
        // The loop ends when the session stops or a different frame is attached, and on any
        // failure or interrupt.
        Thread frameSuppressor = new Thread(() -> {
            while (launched && clientFrame == frame) {
                try {
                    SwingUtilities.invokeAndWait(this::suppressOtherWindows);
                } catch (InvocationTargetException error) {
                    dashboard.warn(profile.id(),
                            "Delanor frame suppressor failed: " + rootMessage(error));
                    return;
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "raldanor-delanor-frame-suppressor");
        frameSuppressor.setDaemon(true);
        frameSuppressor.start();

        SwingUtilities.invokeLater(() -> {
            Container clientContentPane = frame.getContentPane();
            // The client's preferred size is kept so the moved content keeps its layout size. If
            // the preferred size is unset or zero, the frame size is used, and if that is empty
            // too, 765 by 503.
            Dimension clientPreferredSize = clientContentPane.getPreferredSize();
            if (clientPreferredSize == null || clientPreferredSize.width <= 0 || clientPreferredSize.height <= 0) {
                Dimension frameSize = frame.getSize();
                clientPreferredSize = frameSize.width > 0 && frameSize.height > 0 ? frameSize : new Dimension(765, 503);
            }

            // The original frame is neutralised: closing it does nothing, any later attempt to
            // show it is undone at once, and its content pane is swapped for an empty panel so the
            // client's pane can be reparented into the overlay.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent event) {
                    frame.setVisible(false);
                }
            });
            frame.setContentPane(new JPanel(new BorderLayout()));
            frame.setJMenuBar(null);
            frame.setVisible(false);

            JComponent clientPanel;
            // A content pane that is not a JComponent is wrapped in a BorderLayout panel, because
            // the overlay takes a JComponent.
            if (clientContentPane instanceof JComponent) {
                clientPanel = (JComponent) clientContentPane;
            } else {
                clientPanel = new JPanel(new BorderLayout());
                clientPanel.add(clientContentPane, BorderLayout.CENTER);
            }
            clientPanel.setPreferredSize(clientPreferredSize);
            panel.setContent(clientPanel);
            log("Embedded Delanor content attached.");
            // Only a launch still in progress is promoted to RUNNING; a session that is already
            // CONNECTED or in ERROR keeps its state.
            if (state == ServerRuntimeState.LAUNCHING) {
                state = ServerRuntimeState.RUNNING;
            }
        });
    }

    void suppressOtherWindows() {
        // Runs on the EDT from the frame suppressor. Windows that host the panel, either as its
        // ancestor or by containing it anywhere in their tree, are skipped so the overlay is never
        // hidden. JFrames are matched by title and other windows by component name.
        Window ownerWindow = SwingUtilities.getWindowAncestor(panel);
        for (Window window : Window.getWindows()) {
            if (window == ownerWindow || containsComponent(window, panel) || !window.isDisplayable() || !window.isVisible()) {
                continue;
            }
            String title = window instanceof JFrame
                    ? Optional.ofNullable(((JFrame) window).getTitle()).orElse("")
                    : Optional.ofNullable(window.getName()).orElse("");
            String normalized = title.toLowerCase(Locale.ROOT);
            if (normalized.contains("delanor")
                    || normalized.contains(profile.displayName().toLowerCase(Locale.ROOT))) {
                window.setVisible(false);
            }
        }
    }

    /**
     * Depth-first search through nested containers; a null argument returns false.
     */
    private static boolean containsComponent(Container container, Component component) {
        if (container == null || component == null) {
            return false;
        }
        for (Component direct : container.getComponents()) {
            if (direct == component) {
                return true;
            }
            if (direct instanceof Container && containsComponent((Container) direct, component)) {
                return true;
            }
        }
        return false;
    }

    private void log(String message) {
        dashboard.info(profile.id(), message);
    }

    /**
     * Every failure moves the state to ERROR and shows the message on the panel. With a cause it
     * is logged as an error, without one as a warning.
     */
    private void fail(String message, Throwable cause) {
        state = ServerRuntimeState.ERROR;
        panel.onStatus(message);
        if (cause == null) {
            dashboard.warn(profile.id(), message);
        } else {
            dashboard.error(profile.id(), message, cause);
        }
    }

    /**
     * EDT-side Swing values captured at launch. A null entry means the key was absent, and restore
     * removes it again.
     */
    record SwingSnapshot(
            LookAndFeel lookAndFeel,
            Object uiManagerClassLoader,
            Object defaultsClassLoader,
            Object lookAndFeelDefaultsClassLoader,
            ClassLoader edtContextClassLoader) {
    }

    /**
     * Resolves client methods once by name and signature at construction and reuses them for every
     * read and action. The two skill-level methods are required, and construction fails with
     * NoSuchMethodException without them. Every other method is optional and stored as null, and
     * each reader checks for null before use.
     */
    static final class ClientHooks {
        final Object client;
        private final Class<?> skillClass;
        final Method boostedSkillLevel;
        final Method realSkillLevel;
        private final Method skillExperience;
        private final Method scene;
        private final Method players;
        private final Method npcs;
        final Method graphicsObjects;
        final Method projectiles;
        private final Method widgetRoots;
        private final Method itemContainer;
        private final Method itemComposition;
        private final Method objectDefinition;
        private final Method groundItems;
        private final Method doActionInt;
        private final Method doActionLong;

        ClientHooks(ClassLoader loader, Object client) throws ClassNotFoundException, NoSuchMethodException {
            this.client = client;
            this.skillClass = Class.forName("net.runelite.api.Skill", true, loader);
            this.boostedSkillLevel = findMethod(client.getClass(), "getBoostedSkillLevel", skillClass);
            this.realSkillLevel = findMethod(client.getClass(), "getRealSkillLevel", skillClass);
            this.skillExperience = findMethodOrNull(client.getClass(), "getSkillExperience", skillClass);
            this.scene = findMethodOrNull(client.getClass(), "getScene");
            this.players = findMethodOrNull(client.getClass(), "getPlayers");
            this.npcs = findMethodOrNull(client.getClass(), "getNpcs");
            this.graphicsObjects = findMethodOrNull(client.getClass(), "getGraphicsObjectDeque");
            this.projectiles = findMethodOrNull(client.getClass(), "getProjectilesDeque");
            this.widgetRoots = findMethodOrNull(client.getClass(), "getWidgetRoots");
            this.itemContainer = findMethodOrNull(client.getClass(), "getItemContainer", int.class);
            this.itemComposition = findMethodOrNull(client.getClass(), "getItemComposition", int.class);
            this.objectDefinition = findMethodOrNull(client.getClass(), "getObjectDefinition", int.class);
            this.groundItems = findMethodOrNull(client.getClass(), "getGroundItemDeque");
            // Two doAction signatures are probed, one taking an int identifier and one a long.
            // queueAction prefers the int form, and each dispatch case rejects the action when
            // neither exists.
            this.doActionInt = findMethodOrNull(client.getClass(), "doAction", int.class, int.class, int.class, int.class, int.class, int.class, String.class, String.class, int.class, int.class);
            this.doActionLong = findMethodOrNull(client.getClass(), "doAction", int.class, int.class, int.class, int.class, long.class, int.class, String.class, String.class, int.class, int.class);
        }

        /**
         * Finds the target in a fresh read of client state, maps the requested option to an
         * opcode, then queues one or two doAction calls. An accepted result means the calls were
         * queued, not that the client carried them out. Reflective and runtime failures become a
         * rejection with the root cause message.
         */
        final ActionResult dispatch(BotAction action) {
            try {
                return switch (action.type()) {
                    case INTERACT_NPC -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct NPC action hook is not available");
                        }
                        NpcSnapshot npc = findNpc(readNpcs(), action);
                        if (npc == null) {
                            yield ActionResult.rejected("NPC not found: " + action.target());
                        }
                        // The default option is Attack, which npcActionIndex also accepts on an
                        // NPC with no action list, mapping it to the first NPC opcode.
                        String requestedOption = action.attributes().getOrDefault("option", "Attack");
                        int optionIndex = npcActionIndex(npc.actions(), requestedOption);
                        // The option index is bounded by the opcode array, so an option found past
                        // the array's length is rejected instead of indexing past the end.
                        if (optionIndex < 0 || optionIndex >= npcOptionOpcodes.length) {
                            yield ActionResult.rejected("NPC action not found: " + requestedOption + " on " + npc.name());
                        }
                        int opcode = npcOptionOpcodes[optionIndex];
                        queueAction(0, 0, opcode, npc.index(), -1, requestedOption, npc.name());
                        yield ActionResult.accepted("npc action queued: " + requestedOption + " opcode=" + opcode + " -> " + npc.name() + "[" + npc.index() + "]");
                    }
                    case INTERACT_PLAYER -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct player action hook is not available");
                        }
                        GamePlayer player = findPlayer(readPlayers(), action);
                        // If the first player matching the filters is the local player, the action
                        // is rejected, even if another player would also match.
                        if (player == null || player.localPlayer()) {
                            yield ActionResult.rejected("Player not found: " + action.target());
                        }
                        String requestedOption = action.attributes().getOrDefault("option", "Follow");
                        // Player actions come from the fixed list Follow, Trade with, so Follow
                        // maps to index 0 and Trade with to index 1.
                        int optionIndex = actionIndex(player.actions(), requestedOption);
                        if (optionIndex < 0 || optionIndex >= playerOptionOpcodes.length) {
                            yield ActionResult.rejected("Player action not found: " + requestedOption + " on " + player.name());
                        }
                        int opcode = playerOptionOpcodes[optionIndex];
                        queueAction(0, 0, opcode, player.index(), -1, requestedOption, player.name());
                        yield ActionResult.accepted("player action queued: " + requestedOption + " opcode=" + opcode + " -> " + player.name() + "[" + player.index() + "]");
                    }
                    case INTERACT_ITEM, USE_ITEM -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct item action hook is not available");
                        }
                        List<GameItem> inventory = readInventory(93, 3214);
                        GameItem item = findInventoryItem(inventory, action);
                        if (item == null) {
                            yield ActionResult.rejected("Inventory item not found: " + action.target());
                        }
                        // USE_ITEM always uses the Use option, and INTERACT_ITEM defaults to it.
                        String requestedOption = action.type() == ActionType.USE_ITEM
                                ? "Use"
                                : action.attributes().getOrDefault("option", "Use");
                        int opcode = inventoryActionOpcode(item.actions(), requestedOption);
                        if (opcode < 0) {
                            yield ActionResult.rejected("Inventory action not found: " + requestedOption + " on " + item.name());
                        }
                        // Inventory actions pass the slot as param0 and the inventory interface id
                        // as param1, with the item id as the identifier.
                        queueAction(item.slot(), inventoryInterfaceId, opcode, item.id(), -1, requestedOption, item.name());
                        yield ActionResult.accepted("item action queued: " + requestedOption + " -> " + item.name() + "[" + item.slot() + "]");
                    }
                    case INTERACT_OBJECT -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct object action hook is not available");
                        }
                        WorldPoint local = toWorldPoint(invokeGetter(client, "getLocalPlayer"));
                        GameObject object = findObject(readObjects(local), action);
                        if (object == null) {
                            yield ActionResult.rejected("Object not found: " + action.target());
                        }
                        // Object interaction defaults to First, which actionIndex resolves to
                        // index 0 unless an action is literally named first.
                        String requestedOption = action.attributes().getOrDefault("option", "First");
                        int optionIndex = actionIndex(object.actions(), requestedOption);
                        if (optionIndex < 0 || optionIndex >= objectOptionOpcodes.length) {
                            yield ActionResult.rejected("Object action not found: " + requestedOption + " on " + object.name());
                        }
                        // The client works in scene coordinates, so the world location is shifted
                        // by the scene base; an object at world x 3222 with base 3200 goes out as
                        // scene x 22. A missing base getter leaves the world value unchanged.
                        int sceneX = object.location().x() - invokeIntGetter(client, "getBaseX", 0);
                        int sceneY = object.location().y() - invokeIntGetter(client, "getBaseY", 0);
                        int opcode = objectOptionOpcodes[optionIndex];
                        queueAction(sceneX, sceneY, opcode, object.id(), -1, requestedOption, object.name());
                        yield ActionResult.accepted("object action queued: " + requestedOption + " opcode=" + opcode + " -> " + object.name() + "[" + object.id() + "]");
                    }
                    case INTERACT_GROUND_ITEM -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct ground item action hook is not available");
                        }
                        WorldPoint local = toWorldPoint(invokeGetter(client, "getLocalPlayer"));
                        GroundItem item = findGroundItem(readGroundItems(local), action);
                        if (item == null) {
                            yield ActionResult.rejected("Ground item not found: " + action.target());
                        }
                        String requestedOption = action.attributes().getOrDefault("option", "Take");
                        // Ground items without a ground action list get the default list with Take
                        // at position 2. Take then resolves to groundItemOptionOpcodes[2] when
                        // that array is long enough, and otherwise to the dedicated take opcode.
                        int opcode = groundActionOpcode(item.actions(), requestedOption);
                        if (opcode < 0) {
                            yield ActionResult.rejected("Ground item action not found: " + requestedOption + " on " + item.name());
                        }
                        int sceneX = item.location().x() - invokeIntGetter(client, "getBaseX", 0);
                        int sceneY = item.location().y() - invokeIntGetter(client, "getBaseY", 0);
                        queueAction(sceneX, sceneY, opcode, item.id(), -1, requestedOption, item.name());
                        yield ActionResult.accepted("ground item action queued: " + requestedOption + " opcode=" + opcode + " -> " + item.name() + "[" + item.id() + "]");
                    }
                    case INTERACT_WIDGET -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct widget action hook is not available");
                        }
                        // Widget actions take raw values from the attributes. widgetId and option
                        // are required; identifier defaults to the option number, opcode to the
                        // widget action opcode, and index and itemId to -1. The option text
                        // defaults to Op plus the option, for example Op3.
                        Integer widgetId = attributeInt(action, "widgetId");
                        Integer option = attributeInt(action, "option");
                        if (widgetId == null || option == null) {
                            yield ActionResult.rejected("Widget action requires widgetId and option");
                        }
                        int index = attributeIntOr(action, "index", -1);
                        int itemId = attributeIntOr(action, "itemId", -1);
                        int opcode = attributeIntOr(action, "opcode", widgetActionOpcode);
                        int identifier = attributeIntOr(action, "identifier", option);
                        String optionName = action.attributes().getOrDefault("optionText", "Op" + option);
                        queueAction(index, widgetId, opcode, identifier, itemId, optionName, action.target());
                        yield ActionResult.accepted("widget action queued: widget=" + widgetId + " option=" + option
                                + " index=" + index + " opcode=" + opcode + " identifier=" + identifier + " item=" + itemId);
                    }
                    case ITEM_ON_ITEM -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct item-on-item hook is not available");
                        }
                        // Both items come from one inventory read, each found by slot, then id,
                        // then name through matchItem.
                        List<GameItem> inventory = readInventory(93, 3214);
                        GameItem primary = matchItem(inventory,
                                action.attributes().get("primarySlot"),
                                action.attributes().get("primaryId"),
                                action.attributes().getOrDefault("primaryName", ""));
                        GameItem secondary = matchItem(inventory,
                                action.attributes().get("secondarySlot"),
                                action.attributes().get("secondaryId"),
                                action.attributes().getOrDefault("secondaryName", ""));
                        if (primary == null || secondary == null) {
                            yield ActionResult.rejected("Inventory items not found for item-on-item: " + action.target());
                        }
                        // Two calls are queued in order: the first selects the primary item with
                        // the Use opcode, and the second applies it to the secondary item,
                        // carrying the primary item id as its item argument.
                        queueAction(primary.slot(), inventoryInterfaceId, itemUseOpcode, primary.id(), -1, "Use", primary.name());
                        queueAction(secondary.slot(), inventoryInterfaceId, itemOnItemOpcode, secondary.id(), primary.id(), "Use", action.target());
                        yield ActionResult.accepted("item-on-item queued: " + primary.name() + " -> " + secondary.name());
                    }
                    case ITEM_ON_NPC -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct item-on-NPC hook is not available");
                        }
                        List<GameItem> inventory = readInventory(93, 3214);
                        GameItem item = matchItem(inventory,
                                action.attributes().get("itemSlot"),
                                action.attributes().get("itemId"),
                                action.attributes().getOrDefault("itemName", ""));
                        if (item == null) {
                            yield ActionResult.rejected("Inventory item not found for item-on-NPC: " + action.target());
                        }
                        // A separate query action is built so findNpc sees npcIndex and npcId
                        // under its own index and id keys. When they are absent it searches for
                        // -1, then falls back to the NPC name, which defaults to the action
                        // target.
                        BotAction npcQuery = BotAction.builder(ActionType.ITEM_ON_NPC,
                                        action.attributes().getOrDefault("npcName", action.target()))
                                .attribute("index", action.attributes().getOrDefault("npcIndex", "-1"))
                                .attribute("id", action.attributes().getOrDefault("npcId", "-1"))
                                .build();
                        NpcSnapshot npc = findNpc(readNpcs(), npcQuery);
                        if (npc == null) {
                            yield ActionResult.rejected("NPC not found for item-on-NPC: " + action.target());
                        }
                        queueAction(item.slot(), inventoryInterfaceId, itemUseOpcode, item.id(), -1, "Use", item.name());
                        queueAction(0, 0, itemOnNpcOpcode, npc.index(), item.id(), "Use", action.target());
                        yield ActionResult.accepted("item-on-NPC queued: " + item.name() + " -> " + npc.name());
                    }
                    case ITEM_ON_OBJECT -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct item-on-object hook is not available");
                        }
                        List<GameItem> inventory = readInventory(93, 3214);
                        GameItem item = matchItem(inventory,
                                action.attributes().get("itemSlot"),
                                action.attributes().get("itemId"),
                                action.attributes().getOrDefault("itemName", ""));
                        if (item == null) {
                            yield ActionResult.rejected("Inventory item not found for item-on-object: " + action.target());
                        }
                        // Objects use the same approach: objectId, x, y and plane become the id
                        // and coordinate filters of findObject, and objectName defaults to the
                        // target.
                        BotAction objectQuery = BotAction.builder(ActionType.ITEM_ON_OBJECT,
                                        action.attributes().getOrDefault("objectName", action.target()))
                                .attribute("id", action.attributes().get("objectId"))
                                .attribute("x", action.attributes().get("x"))
                                .attribute("y", action.attributes().get("y"))
                                .attribute("plane", action.attributes().get("plane"))
                                .build();
                        WorldPoint local = toWorldPoint(invokeGetter(client, "getLocalPlayer"));
                        GameObject object = findObject(readObjects(local), objectQuery);
                        if (object == null) {
                            yield ActionResult.rejected("Object not found for item-on-object: " + action.target());
                        }
                        int sceneX = object.location().x() - invokeIntGetter(client, "getBaseX", 0);
                        int sceneY = object.location().y() - invokeIntGetter(client, "getBaseY", 0);
                        queueAction(item.slot(), inventoryInterfaceId, itemUseOpcode, item.id(), -1, "Use", item.name());
                        // The target call uses the object's scene coordinates as params and the
                        // selected item's id, following the Use selection queued just before it.
                        queueAction(sceneX, sceneY, itemOnObjectOpcode, object.id(), item.id(), "Use", action.target());
                        yield ActionResult.accepted("item-on-object queued: " + item.name() + " -> " + object.name());
                    }
                    case MENU_ACTION -> {
                        if (doActionInt == null && doActionLong == null) {
                            yield ActionResult.rejected("Delanor direct menu action hook is not available");
                        }
                        // Menu actions pass values straight through with no lookup. All four
                        // numbers must be present and parse as int, otherwise the action is
                        // rejected before anything is queued.
                        Integer identifier = attributeInt(action, "identifier");
                        Integer opcode = attributeInt(action, "opcode");
                        Integer param0 = attributeInt(action, "param0");
                        Integer param1 = attributeInt(action, "param1");
                        if (identifier == null || opcode == null || param0 == null || param1 == null) {
                            yield ActionResult.rejected("Menu action requires identifier, opcode, param0 and param1");
                        }
                        String option = action.attributes().getOrDefault("option", "");
                        int itemId = attributeIntOr(action, "itemId", -1);
                        queueAction(param0, param1, opcode, identifier, itemId, option, action.target());
                        yield ActionResult.accepted("menu action queued: opcode=" + opcode
                                + " identifier=" + identifier
                                + " param0=" + param0
                                + " param1=" + param1
                                + " option=" + option
                                + " target=" + action.target());
                    }
                    default -> ActionResult.rejected("Delanor direct hook does not handle action: " + action.type());
                };
            } catch (ReflectiveOperationException | RuntimeException error) {
                return ActionResult.rejected("Delanor direct hook failed: " + rootMessage(error));
            }
        }

        /**
         * Prefers the int identifier signature; the long form is reached only when the int one is
         * absent, and every caller has checked that one of them exists. The leading 0 and the
         * trailing -1, -1 are the same on every call.
         */
        private void queueAction(int param0, int param1, int opcode, int identifier, int itemId, String actionText, String target)
                throws IllegalAccessException, InvocationTargetException {
            if (doActionInt != null) {
                doActionInt.invoke(client, 0, param0, param1, opcode, identifier, itemId, actionText, target, -1, -1);
                return;
            }
            doActionLong.invoke(client, 0, param0, param1, opcode, (long) identifier, itemId, actionText, target, -1, -1);
        }

        /**
         * Takes container ids in priority order and uses the first one the client returns as
         * non-null. Slots keep their array position, so empty slots leave gaps instead of shifting
         * later items. Entries with an id or quantity of zero or below are skipped.
         */
        final List<GameItem> readInventory(int... containerIds) {
            if (itemContainer == null) {
                return List.of();
            }
            Object container = null;
            try {
                for (int containerId : containerIds) {
                    container = itemContainer.invoke(client, containerId);
                    if (container != null) {
                        break;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return List.of();
            }
            Object itemsRaw = invokeGetter(container, "getItems");
            if (itemsRaw == null || !itemsRaw.getClass().isArray()) {
                return List.of();
            }
            List<GameItem> items = new ArrayList<>();
            for (int slot = 0; slot < Array.getLength(itemsRaw); slot++) {
                Object item = Array.get(itemsRaw, slot);
                if (item == null) {
                    continue;
                }
                int id = invokeIntGetter(item, "getId", -1);
                int quantity = invokeIntGetter(item, "getQuantity", 0);
                if (id <= 0 || quantity <= 0) {
                    continue;
                }
                // Names, prices and actions come from the item definition. A missing definition
                // yields the id as the name, a price of 0 and no actions.
                Object composition = itemComposition(id);
                items.add(new GameItem(slot, id, displayName(composition, id), quantity, invokeIntGetter(composition, "getPrice", 0), readInventoryActions(composition)));
            }
            return items;
        }

        final List<NpcSnapshot> readNpcs() {
            if (npcs == null) {
                return List.of();
            }
            Object npcsRaw;
            try {
                npcsRaw = npcs.invoke(client);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return List.of();
            }
            if (!(npcsRaw instanceof Iterable<?>)) {
                return List.of();
            }
            List<NpcSnapshot> snapshots = new ArrayList<>();
            for (Object npc : (Iterable<?>) npcsRaw) {
                if (npc == null) {
                    continue;
                }
                // The composition comes from getTransformedComposition, or else from
                // getComposition followed by its transform when that returns non-null. The name is
                // taken from the composition, then from the NPC itself, and NPCs with a blank name
                // are left out.
                Object composition = invokeGetter(npc, "getTransformedComposition");
                if (composition == null) {
                    composition = invokeGetter(npc, "getComposition");
                    Object transformed = invokeGetter(composition, "transform");
                    if (transformed != null) {
                        composition = transformed;
                    }
                }
                String name = invokeStringGetter(composition, "getName", invokeStringGetter(npc, "getName", ""));
                if (name.isBlank()) {
                    continue;
                }
                int scale = invokeIntGetter(npc, "getHealthScale", -1);
                int ratio = invokeIntGetter(npc, "getHealthRatio", -1);
                // Health is ratio over scale as a rounded, clamped percentage: ratio 15 of scale
                // 30 gives 50. A missing or zero scale, or a negative ratio, gives -1.
                int healthPercent = scale <= 0 || ratio < 0
                        ? -1
                        : Math.min(100, Math.max(0, (int) Math.round((ratio * 100.0d) / scale)));
                // dead is true only when getHealthRatio returns exactly 0; a missing getter
                // defaults to 1 and counts as alive. The id and the combat level each try one
                // source, then the other.
                snapshots.add(new NpcSnapshot(npc,
                        invokeIntGetter(npc, "getIndex", -1),
                        invokeIntGetter(npc, "getId", invokeIntGetter(composition, "getId", -1)),
                        name,
                        invokeIntGetter(composition, "getCombatLevel", invokeIntGetter(npc, "getCombatLevel", -1)),
                        healthPercent,
                        invokeIntGetter(npc, "getAnimation", -1),
                        graphicId(npc),
                        invokeIntGetter(npc, "getHealthRatio", 1) == 0,
                        false,
                        toWorldPoint(npc),
                        readActions(composition)));
            }
            return snapshots;
        }

        /**
         * Invokes the given per-skill method for every Skill enum constant and keeps declaration
         * order. Skills that fail or return a non-number are left out of the map.
         */
        final Map<String, Integer> readSkills(Method method) {
            Map<String, Integer> values = new LinkedHashMap<>();
            Object[] skills = skillClass.getEnumConstants();
            if (skills == null) {
                return values;
            }
            for (Object skill : skills) {
                try {
                    Object value = method.invoke(client, skill);
                    if (value instanceof Number number && skill instanceof Enum<?> enumSkill) {
                        values.put(enumSkill.name(), number.intValue());
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Missing skills are skipped instead of failing the whole state read.
                }
            }
            return values;
        }

        /**
         * Works like readSkills for experience values; a client without getSkillExperience yields
         * an empty map.
         */
        final Map<String, Integer> readSkillExperience() {
            Map<String, Integer> values = new LinkedHashMap<>();
            if (skillExperience == null) {
                return values;
            }
            Object[] skills = skillClass.getEnumConstants();
            if (skills == null) {
                return values;
            }
            for (Object skill : skills) {
                try {
                    Object value = skillExperience.invoke(client, skill);
                    if (value instanceof Number number && skill instanceof Enum<?> enumSkill) {
                        values.put(enumSkill.name(), number.intValue());
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Missing skills are skipped instead of failing the whole state read.
                }
            }
            return values;
        }

        final List<GamePlayer> readPlayers() {
            // The local player is identified by reference, comparing each listed player with
            // getLocalPlayer. Without a players method, or when iteration yields no named players,
            // only the local player is returned, if it has a name. A failing or non-iterable
            // players call returns an empty list.
            Object localPlayer = invokeGetter(client, "getLocalPlayer");
            if (players == null) {
                String name = invokeStringGetter(localPlayer, "getName", "");
                return name.isBlank() ? List.of() : List.of(GamePlayer.local(name, toWorldPoint(localPlayer)));
            }
            Object playersRaw;
            try {
                playersRaw = players.invoke(client);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return List.of();
            }
            if (!(playersRaw instanceof Iterable<?>)) {
                return List.of();
            }
            List<GamePlayer> snapshots = new ArrayList<>();
            for (Object player : (Iterable<?>) playersRaw) {
                if (player == null) {
                    continue;
                }
                String name = invokeStringGetter(player, "getName", "");
                if (name.isBlank()) {
                    continue;
                }
                int scale = invokeIntGetter(player, "getHealthScale", -1);
                int ratio = invokeIntGetter(player, "getHealthRatio", -1);
                int healthPercent = scale <= 0 || ratio < 0
                        ? -1
                        : Math.min(100, Math.max(0, (int) Math.round((ratio * 100.0d) / scale)));
                // The index falls back to the player id when getIndex is missing.
                snapshots.add(new GamePlayer(invokeIntGetter(player, "getIndex", invokeIntGetter(player, "getPlayerId", -1)),
                        invokeIntGetter(player, "getPlayerId", -1),
                        name,
                        invokeIntGetter(player, "getCombatLevel", -1),
                        healthPercent,
                        invokeIntGetter(player, "getAnimation", -1),
                        graphicId(player),
                        player == localPlayer,
                        toWorldPoint(player),
                        List.of("Follow", "Trade with")));
            }
            if (snapshots.isEmpty()) {
                String localName = invokeStringGetter(localPlayer, "getName", "");
                if (!localName.isBlank()) {
                    snapshots.add(GamePlayer.local(localName, toWorldPoint(localPlayer)));
                }
            }
            return snapshots;
        }

        /**
         * local must not be null here, since its plane is read when the client has no
         * getPlane.
         */
        final List<GroundItem> readGroundItems(WorldPoint local) {
            // Walks the same [plane][x][y] tile grid as readTiles, limited to tiles within 32
            // tiles of local. For each tile, the client's ground item array is tried first, and
            // the tile's own getGroundItems is used only when that added nothing, so one stack is
            // not counted twice.
            Object tilesRaw = readTiles();
            if (tilesRaw == null || !tilesRaw.getClass().isArray()) {
                return List.of();
            }
            int plane = invokeIntGetter(client, "getPlane", local.plane());
            if (plane < 0 || plane >= Array.getLength(tilesRaw)) {
                return List.of();
            }
            Object planeTiles = Array.get(tilesRaw, plane);
            if (planeTiles == null || !planeTiles.getClass().isArray()) {
                return List.of();
            }
            List<GroundItem> items = new ArrayList<>();
            for (int x = 0; x < Array.getLength(planeTiles); x++) {
                Object columnTiles = Array.get(planeTiles, x);
                if (columnTiles == null || !columnTiles.getClass().isArray()) {
                    continue;
                }
                for (int y = 0; y < Array.getLength(columnTiles); y++) {
                    Object tile = Array.get(columnTiles, y);
                    WorldPoint tileLocation = toWorldPoint(tile);
                    if (!isNear(tileLocation, local)) {
                        continue;
                    }
                    int before = items.size();
                    addGroundItems(items, findGroundStack(plane, x, y), tileLocation);
                    if (items.size() == before) {
                        addGroundItems(items, invokeGetter(tile, "getGroundItems"), tileLocation);
                    }
                }
            }
            return items;
        }

        /**
         * Indexes the ground item array as [plane][x][y] using the tile's array position.
         * arrayElement returns null for any null level or out-of-range index, so a short or
         * missing array gives no stack.
         */
        private Object findGroundStack(int plane, int x, int y) {
            if (groundItems == null) {
                return null;
            }
            try {
                return arrayElement(arrayElement(arrayElement(groundItems.invoke(client), plane), x), y);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Items with an id of zero or below are dropped. The quantity defaults to 1 when the
         * getter is missing, and names and ground actions come from the item definition.
         */
        private void addGroundItems(List<GroundItem> items, Object rawStack, WorldPoint location) {
            if (!(rawStack instanceof Iterable<?>)) {
                return;
            }
            for (Object item : (Iterable<?>) rawStack) {
                if (item == null) {
                    continue;
                }
                int id = invokeIntGetter(item, "getId", -1);
                if (id <= 0) {
                    continue;
                }
                Object composition = itemComposition(id);
                items.add(new GroundItem(id,
                        displayName(composition, id),
                        invokeIntGetter(item, "getQuantity", 1),
                        location,
                        readGroundActions(composition)));
            }
        }

        /**
         * Array access with bounds and type checks, returning null instead of throwing.
         */
        private static Object arrayElement(Object array, int index) {
            if (array == null || !array.getClass().isArray() || index < 0 || index >= Array.getLength(array)) {
                return null;
            }
            return Array.get(array, index);
        }

        /**
         * Collects ground, wall, decorative and game objects from every tile within 32 tiles of
         * local on the client's plane.
         */
        final List<GameObject> readObjects(WorldPoint local) {
            Object tilesRaw = readTiles();
            if (tilesRaw == null || !tilesRaw.getClass().isArray()) {
                return List.of();
            }
            int plane = invokeIntGetter(client, "getPlane", local.plane());
            if (plane < 0 || plane >= Array.getLength(tilesRaw)) {
                return List.of();
            }
            Object planeTiles = Array.get(tilesRaw, plane);
            if (planeTiles == null || !planeTiles.getClass().isArray()) {
                return List.of();
            }
            List<GameObject> objects = new ArrayList<>();
            for (int x = 0; x < Array.getLength(planeTiles); x++) {
                Object columnTiles = Array.get(planeTiles, x);
                if (columnTiles == null || !columnTiles.getClass().isArray()) {
                    continue;
                }
                for (int y = 0; y < Array.getLength(columnTiles); y++) {
                    Object tile = Array.get(columnTiles, y);
                    WorldPoint tileLocation = toWorldPoint(tile);
                    if (!isNear(tileLocation, local)) {
                        continue;
                    }
                    // Per tile, up to three single objects and every entry of the game object
                    // array are collected; addObject drops nulls and negative ids.
                    addObject(objects, "GROUND_OBJECT", invokeGetter(tile, "getGroundObject"), tileLocation);
                    addObject(objects, "WALL_OBJECT", invokeGetter(tile, "getWallObject"), tileLocation);
                    addObject(objects, "DECORATIVE_OBJECT", invokeGetter(tile, "getDecorativeObject"), tileLocation);
                    Object gameObjectsRaw = invokeGetter(tile, "getGameObjects");
                    if (gameObjectsRaw != null && gameObjectsRaw.getClass().isArray()) {
                        for (int index = 0; index < Array.getLength(gameObjectsRaw); index++) {
                            addObject(objects, "GAME_OBJECT", Array.get(gameObjectsRaw, index), tileLocation);
                        }
                    }
                }
            }
            return objects;
        }

        /**
         * Walks a circular linked deque from the node after its sentinel until it returns to the
         * sentinel, reaches a null next, or has taken 2048 nodes. The cap bounds the walk if the
         * links never lead back.
         */
        final List<Object> readDequeNodes(Method dequeMethod) {
            if (dequeMethod == null) {
                return List.of();
            }
            Object deque;
            try {
                deque = dequeMethod.invoke(client);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return List.of();
            }
            // A null deque makes both getters return null, so a missing deque just yields an empty
            // list.
            Object sentinel = invokeGetter(deque, "getSentinel");
            Object node = invokeGetter(sentinel, "getNext");
            if (sentinel == null || node == null) {
                return List.of();
            }
            List<Object> result = new ArrayList<>();
            int guard = 0;
            while (node != sentinel && guard++ < 2048) {
                result.add(node);
                node = invokeGetter(node, "getNext");
                if (node == null) {
                    break;
                }
            }
            return result;
        }

        final List<GameWidget> readWidgets() {
            if (widgetRoots == null) {
                return List.of();
            }
            Object roots;
            try {
                roots = widgetRoots.invoke(client);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return List.of();
            }
            if (roots == null || !roots.getClass().isArray()) {
                return List.of();
            }
            List<GameWidget> widgets = new ArrayList<>();
            // The visited set compares by identity, so a widget reachable through several child
            // lists is recorded once and a cycle cannot recurse forever. The list stops growing at
            // 600 widgets.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int index = 0; index < Array.getLength(roots) && widgets.size() < 600; index++) {
                addWidget(widgets, visited, Array.get(roots, index));
            }
            return widgets;
        }

        private void addWidget(List<GameWidget> widgets, Set<Object> visited, Object widget) {
            if (widget == null || !visited.add(widget) || widgets.size() >= 600) {
                return;
            }
            int id = invokeIntGetter(widget, "getId", -1);
            // A packed id carries the group in the high 16 bits and the child in the low 16 bits;
            // id 0x00950002 gives group 149 and child 2. A negative id leaves both at -1.
            int group = id < 0 ? -1 : id >>> 16;
            int child = id < 0 ? -1 : id & 0xffff;
            boolean hidden = invokeBooleanGetter(widget, "isHidden", false);
            // A widget counts as visible only when it is not hidden and isVisible does not return
            // false; a missing isVisible counts as true.
            boolean visible = !hidden && invokeBooleanGetter(widget, "isVisible", true);
            widgets.add(new GameWidget(id,
                    group,
                    child,
                    invokeIntGetter(widget, "getIndex", -1),
                    invokeIntGetter(widget, "getType", -1),
                    invokeStringGetter(widget, "getText", ""),
                    invokeStringGetter(widget, "getName", ""),
                    visible,
                    hidden,
                    invokeIntGetter(widget, "getItemId", -1),
                    invokeIntGetter(widget, "getItemQuantity", 0),
                    readActions(widget)));
            // Children are read from four getters, and the visited set keeps a widget listed by
            // more than one of them from being recorded twice.
            addWidgetChildren(widgets, visited, invokeGetter(widget, "getChildren"));
            addWidgetChildren(widgets, visited, invokeGetter(widget, "getDynamicChildren"));
            addWidgetChildren(widgets, visited, invokeGetter(widget, "getStaticChildren"));
            addWidgetChildren(widgets, visited, invokeGetter(widget, "getNestedChildren"));
        }

        private void addWidgetChildren(List<GameWidget> widgets, Set<Object> visited, Object children) {
            if (children == null || !children.getClass().isArray()) {
                return;
            }
            for (int index = 0; index < Array.getLength(children) && widgets.size() < 600; index++) {
                addWidget(widgets, visited, Array.get(children, index));
            }
        }

        /**
         * Returns the scene's tile array, or null when the client has no scene getter or the call
         * fails.
         */
        final Object readTiles() {
            if (scene == null) {
                return null;
            }
            try {
                return invokeGetter(scene.invoke(client), "getTiles");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * The object's own location is used unless it is ZERO, in which case the tile's location
         * takes its place. The name comes from the object, then its definition, then the id.
         */
        private void addObject(List<GameObject> objects, String type, Object object, WorldPoint fallback) {
            if (object == null) {
                return;
            }
            int id = invokeIntGetter(object, "getId", -1);
            if (id < 0) {
                return;
            }
            Object composition = objectDefinition(id);
            objects.add(new GameObject(id,
                    fallbackName(object, composition, id),
                    type,
                    orDefaultPoint(toWorldPoint(object), fallback),
                    readActions(composition)));
        }

        private Object itemComposition(int id) {
            if (itemComposition == null) {
                return null;
            }
            try {
                return itemComposition.invoke(client, id);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        private Object objectDefinition(int id) {
            if (objectDefinition == null) {
                return null;
            }
            try {
                return objectDefinition.invoke(client, id);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * NPC values copied at read time, with the raw npc object kept alongside them.
     */
    record NpcSnapshot(
            Object npc,
            int index,
            int id,
            String name,
            int combatLevel,
            int healthPercent,
            int animation,
            int graphicsId,
            boolean dead,
            boolean interactingWithLocalPlayer,
            WorldPoint location,
            List<String> actions) {
    }

    /**
     * Looks up a no-argument method by name on each call and invokes it. A null target, a missing
     * method or any failure returns null, which callers treat as absent.
     */
    static Object invokeGetter(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethodOrNull(target.getClass(), name);
            if (method == null) {
                return null;
            }
            return method.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts any Number and truncates it with intValue; anything else, including null, gives the
     * fallback.
     */
    static int invokeIntGetter(Object target, String name, int fallback) {
        Object value = invokeGetter(target, name);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Rounds instead of truncating, so 2.6 becomes 3.
     */
    private static int invokeRoundedIntGetter(Object target, String name, int fallback) {
        Object value = invokeGetter(target, name);
        return value instanceof Number number ? (int) Math.round(number.doubleValue()) : fallback;
    }

    static String invokeStringGetter(Object target, String name, String fallback) {
        Object value = invokeGetter(target, name);
        return value instanceof String string ? string : fallback;
    }

    static boolean invokeBooleanGetter(Object target, String name, boolean fallback) {
        Object value = invokeGetter(target, name);
        return value instanceof Boolean bool ? bool : fallback;
    }

    /**
     * Tries five getter names in order and returns the first non-negative value, ending at -1 when
     * none answers.
     */
    static int graphicId(Object model) {
        int graphic = invokeIntGetter(model, "getGraphic", -1);
        if (graphic >= 0) {
            return graphic;
        }
        graphic = invokeIntGetter(model, "getGraphicId", -1);
        if (graphic >= 0) {
            return graphic;
        }
        graphic = invokeIntGetter(model, "getGraphicsId", -1);
        if (graphic >= 0) {
            return graphic;
        }
        graphic = invokeIntGetter(model, "getSpotAnimation", -1);
        if (graphic >= 0) {
            return graphic;
        }
        return invokeIntGetter(model, "getSpotAnim", -1);
    }

    /**
     * An object without getWorldLocation maps to WorldPoint.ZERO, and missing coordinate getters
     * default to 0.
     */
    static WorldPoint toWorldPoint(Object maybeLocatable) {
        Object location = invokeGetter(maybeLocatable, "getWorldLocation");
        if (location == null) {
            return WorldPoint.ZERO;
        }
        return new WorldPoint(invokeIntGetter(location, "getX", 0), invokeIntGetter(location, "getY", 0), invokeIntGetter(location, "getPlane", 0));
    }

    /**
     * Non-string entries, such as null slots, become empty strings so list positions still line up
     * with option indices.
     */
    static List<String> readActions(Object composition) {
        Object raw = invokeGetter(composition, "getActions");
        if (raw == null || !raw.getClass().isArray()) {
            return List.of();
        }
        List<String> actions = new ArrayList<>();
        for (int index = 0; index < Array.getLength(raw); index++) {
            Object value = Array.get(raw, index);
            actions.add(value instanceof String text ? text : "");
        }
        return actions;
    }

    /**
     * Without a ground action list, the default puts Take in the third position, which
     * groundActionOpcode maps through the ground option opcodes.
     */
    static List<String> readGroundActions(Object composition) {
        Object raw = invokeGetter(composition, "getGroundActions");
        if (raw == null || !raw.getClass().isArray()) {
            return List.of("", "", "Take", "", "");
        }
        List<String> actions = new ArrayList<>();
        for (int index = 0; index < Array.getLength(raw); index++) {
            Object value = Array.get(raw, index);
            actions.add(value instanceof String text ? text : "");
        }
        return actions;
    }

    static List<String> readInventoryActions(Object composition) {
        Object raw = invokeGetter(composition, "getInventoryActions");
        if (raw == null || !raw.getClass().isArray()) {
            return List.of();
        }
        List<String> actions = new ArrayList<>();
        for (int index = 0; index < Array.getLength(raw); index++) {
            Object value = Array.get(raw, index);
            actions.add(value instanceof String text ? text : "");
        }
        return actions;
    }

    /**
     * A blank or missing name falls back to the id as text, so names built here are never blank.
     */
    static String displayName(Object composition, int id) {
        String name = invokeStringGetter(composition, "getName", "");
        return name.isBlank() ? String.valueOf(id) : name;
    }

    static String fallbackName(Object primary, Object fallback, int id) {
        String name = invokeStringGetter(primary, "getName", "");
        if (!name.isBlank()) {
            return name;
        }
        name = invokeStringGetter(fallback, "getName", "");
        return name.isBlank() ? String.valueOf(id) : name;
    }

    /**
     * A point counts as near only on the same plane and at a distance of at most 32; a null
     * argument returns false.
     */
    static boolean isNear(WorldPoint candidate, WorldPoint local) {
        return candidate != null && local != null && candidate.plane() == local.plane()
                && candidate.distanceTo(local) <= 32;
    }

    /**
     * Treats WorldPoint.ZERO as no location and returns the fallback instead.
     */
    static WorldPoint orDefaultPoint(WorldPoint candidate, WorldPoint fallback) {
        return WorldPoint.ZERO.equals(candidate) ? fallback : candidate;
    }

    /**
     * Every filter that is present must match, and the first such object is returned. An id or
     * coordinate that does not parse as int is ignored as if absent, and a blank target turns off
     * the name check.
     */
    static GameObject findObject(List<GameObject> objects, BotAction action) {
        Integer id = attributeInt(action, "id");
        Integer x = attributeInt(action, "x");
        Integer y = attributeInt(action, "y");
        Integer plane = attributeInt(action, "plane");
        String target = normalize(action.target());
        for (GameObject object : objects) {
            if (id != null && object.id() != id) {
                continue;
            }
            if (x != null && object.location().x() != x) {
                continue;
            }
            if (y != null && object.location().y() != y) {
                continue;
            }
            if (plane != null && object.location().plane() != plane) {
                continue;
            }
            if (!target.isBlank() && !normalize(object.name()).equals(target)) {
                continue;
            }
            return object;
        }
        return null;
    }

    /**
     * Uses the same filtering rules as findObject, applied to ground items.
     */
    static GroundItem findGroundItem(List<GroundItem> items, BotAction action) {
        Integer id = attributeInt(action, "id");
        Integer x = attributeInt(action, "x");
        Integer y = attributeInt(action, "y");
        Integer plane = attributeInt(action, "plane");
        String target = normalize(action.target());
        for (GroundItem item : items) {
            if (id != null && item.id() != id) {
                continue;
            }
            if (x != null && item.location().x() != x) {
                continue;
            }
            if (y != null && item.location().y() != y) {
                continue;
            }
            if (plane != null && item.location().plane() != plane) {
                continue;
            }
            if (!target.isBlank() && !normalize(item.name()).equals(target)) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Inventory lookup uses the slot and id attributes, with the action target as the name.
     */
    static GameItem findInventoryItem(List<GameItem> items, BotAction action) {
        return matchItem(items,
                action.attributes().get("slot"),
                action.attributes().get("id"),
                action.target());
    }

    /**
     * Unlike findObject, the keys are tried in priority order: a slot hit wins, then an id hit,
     * then an exact normalized name. An unparsable or unmatched slot falls through to the id. Item
     * names are never blank, so an empty target matches nothing.
     */
    static GameItem matchItem(List<GameItem> items, String rawSlot, String rawId, String target) {
        if (rawSlot != null) {
            try {
                int slot = Integer.parseInt(rawSlot);
                for (GameItem item : items) {
                    if (item.slot() == slot) {
                        return item;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Continue with id or name lookup.
            }
        }
        if (rawId != null) {
            try {
                int id = Integer.parseInt(rawId);
                for (GameItem item : items) {
                    if (item.id() == id) {
                        return item;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Continue with name lookup.
            }
        }
        String normalizedTarget = normalize(target);
        for (GameItem item : items) {
            if (normalize(item.name()).equals(normalizedTarget)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Tries index, then id, then normalized name, each only if the earlier ones found nothing.
     * Names from readNpcs are never blank, so a blank target matches no NPC.
     */
    static NpcSnapshot findNpc(List<NpcSnapshot> npcs, BotAction action) {
        String rawIndex = action.attributes().get("index");
        if (rawIndex != null) {
            try {
                int index = Integer.parseInt(rawIndex);
                for (NpcSnapshot npc : npcs) {
                    if (npc.index() == index) {
                        return npc;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Fall through to id/name lookup.
            }
        }
        String rawId = action.attributes().get("id");
        if (rawId != null) {
            try {
                int id = Integer.parseInt(rawId);
                for (NpcSnapshot npc : npcs) {
                    if (npc.id() == id) {
                        return npc;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Fall through to name lookup.
            }
        }
        String target = normalize(action.target());
        for (NpcSnapshot npc : npcs) {
            if (normalize(npc.name()).equals(target)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * All present filters must match at once. A blank target with no index or id returns the first
     * player in the list.
     */
    static GamePlayer findPlayer(List<GamePlayer> players, BotAction action) {
        Integer index = attributeInt(action, "index");
        Integer id = attributeInt(action, "id");
        String target = normalize(action.target());
        for (GamePlayer player : players) {
            if (index != null && player.index() != index) {
                continue;
            }
            if (id != null && player.id() != id) {
                continue;
            }
            if (!target.isBlank() && !normalize(player.name()).equals(target)) {
                continue;
            }
            return player;
        }
        return null;
    }

    /**
     * Use and drop map straight to their opcodes without checking the item's actions. Other
     * options are looked up by position, so the second action maps to itemOptionOpcodes[1].
     */
    static int inventoryActionOpcode(List<String> actions, String requestedOption) {
        String normalized = normalize(requestedOption);
        if (normalized.equals("use")) {
            return itemUseOpcode;
        }
        if (normalized.equals("drop")) {
            return itemDropOpcode;
        }
        int actionIndex = actionIndex(actions, requestedOption);
        if (actionIndex >= 0 && actionIndex < itemOptionOpcodes.length) {
            return itemOptionOpcodes[actionIndex];
        }
        return -1;
    }

    /**
     * A Take request with no matching position falls back to the dedicated take opcode; any other
     * unmatched option gives -1.
     */
    static int groundActionOpcode(List<String> actions, String requestedOption) {
        int actionIndex = actionIndex(actions, requestedOption);
        if (actionIndex >= 0 && actionIndex < groundItemOptionOpcodes.length) {
            return groundItemOptionOpcodes[actionIndex];
        }
        return normalize(requestedOption).equals("take") ? groundItemTakeOpcode : -1;
    }

    /**
     * Attack is allowed on an NPC with no action list at all and maps to index 0; with a non-empty
     * list, Attack must appear in it.
     */
    static int npcActionIndex(List<String> actions, String requestedOption) {
        int actionIndex = actionIndex(actions, requestedOption);
        if (actionIndex >= 0) {
            return actionIndex;
        }
        String normalized = normalize(requestedOption);
        return actions.isEmpty() && normalized.equals("attack") ? 0 : -1;
    }

    static Integer attributeInt(BotAction action, String key) {
        String raw = action.attributes().get(key);
        if (raw == null) {
            return null;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    static int attributeIntOr(BotAction action, String key, int fallback) {
        Integer value = attributeInt(action, key);
        return value == null ? fallback : value;
    }

    /**
     * Matches by normalized text first, then accepts ordinal words and digits. For the actions
     * Talk-to, Trade, the option trade gives 1, second also gives 1, and sixth gives -1. Literal
     * text wins, so an action named second would take precedence over the ordinal.
     */
    static int actionIndex(List<String> actions, String requestedOption) {
        String normalized = normalize(requestedOption);
        for (int i = 0; i < actions.size(); i++) {
            if (normalize(actions.get(i)).equals(normalized)) {
                return i;
            }
        }
        return switch (normalized) {
            case "first", "1", "1st" -> 0;
            case "second", "2", "2nd" -> 1;
            case "third", "3", "3rd" -> 2;
            case "fourth", "4", "4th" -> 3;
            case "fifth", "5", "5th" -> 4;
            default -> -1;
        };
    }

    /**
     * Unwraps nested InvocationTargetException layers to the first real cause. A null or blank
     * message is replaced by the exception's simple class name.
     */
    static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Normalizes names for matching: non-breaking spaces become spaces, markup tags are stripped,
     * a trailing (level ...), (lvl ...) or (combat ...) suffix is removed, whitespace collapses
     * and case is lowered. For example, <col=ffff00>Guard</col> (level-21) becomes guard.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\u00a0', ' ')
                .replaceAll("<[^>]+>", "")
                .replaceAll("\\s*\\((?:level|lvl|combat)[^)]*\\)\\s*$", "")
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Tries getMethod first, which finds public methods including inherited ones. It then walks
     * declared methods up the superclass chain so private and protected ones are found too. The
     * result is made accessible either way.
     */
    static Method findMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        try {
            Method method = type.getMethod(name, params);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Method method = current.getDeclaredMethod(name, params);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored2) {
                    current = current.getSuperclass();
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
    }

    /**
     * Returns null instead of throwing when no method matches; a setAccessible failure still
     * propagates as a runtime exception.
     */
    static Method findMethodOrNull(Class<?> type, String name, Class<?>... params) {
        try {
            return findMethod(type, name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Closing is the same as stop, so the instance can be launched again afterwards.
     */
    @Override
    public void close() {
        stop();
    }
}
