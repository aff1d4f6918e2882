/*
 * Runs a game client as an external process and shows its output in a ConsolePanel. Subclasses
 * supply the command line through buildCommand, for example from javaJarCommand, and launch starts
 * it in the profile's working directory with stderr merged into stdout. Each launch starts two
 * daemon threads: one streams output lines to the console on the EDT, the other waits for exit and
 * records the final state. launch, stop and the exit handler synchronize on the instance, and the
 * exit handler changes state only if its process is still the current one. Game state is a
 * tick-counting placeholder, and every action is rejected.
 */
package app.embedded;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.ui.DashboardFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ProcessClientAdapter implements ServerClient {
  private final ServerProfile profile;
  private final DashboardFrame.ActivityLog logger;
  private final ConsolePanel console;

  /**
   * Moves through LAUNCHING, RUNNING, STOPPED and ERROR in launch, stop and the exit handler.
   */
  private volatile ServerRuntimeState state = ServerRuntimeState.DISCONNECTED;
  private volatile Process process;
  private volatile long tickCount;

  public ProcessClientAdapter(ServerProfile profile, DashboardFrame.ActivityLog logger) {
    this.profile = profile;
    this.logger = logger;
    this.console = new ConsolePanel(profile);
  }

  /**
   * Called inside launch's try block, so a RuntimeException thrown here is logged as a failed
   * launch.
   */
  protected abstract List<String> buildCommand();

  @Override
  public final ServerProfile getProfile() {
    return profile;
  }

  @Override
  public final ServerRuntimeState getState() {
    return state;
  }

  @Override
  public final JComponent getPanel() {
    return console;
  }

  @Override
  public final synchronized void launch() {
    // Launching again while the process is alive starts nothing and just reports RUNNING.
    if (process != null && process.isAlive()) {
      log("Client already running.");
      state = ServerRuntimeState.RUNNING;
      return;
    }
    state = ServerRuntimeState.LAUNCHING;
    log("Launching " + profile.displayName() + " client.");
    try {
      List<String> command = buildCommand();
      // With no working directory in the profile, the current directory is used.
      Path dir = profile.workingDirectory().orElse(Path.of("."));
      if (!Files.isDirectory(dir)) {
        state = ServerRuntimeState.ERROR;
        log("Missing working directory: " + dir);
        return;
      }
      ProcessBuilder builder = new ProcessBuilder(command);
      builder.directory(dir.toFile());
      // Merging the streams lets one reader drain both, since an undrained pipe can block the
      // child.
      builder.redirectErrorStream(true);
      process = builder.start();
      state = ServerRuntimeState.RUNNING;
      // Captured so both threads keep referring to this launch's process even after the field
      // changes.
      Process started = process;
      // Forwards the client's combined stdout/stderr to the console panel.
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          // readLine returns null at end of stream, which ends the loop once the process closes
          // its output.
          while ((line = in.readLine()) != null) {
            final String message = line;
            SwingUtilities.invokeLater(() -> console.appendLine(message));
          }
        } catch (IOException ex) {
          logger.warn(profile.id(), "Client output reader stopped: " + ex.getMessage());
        }
      }, "raldanor-" + profile.id() + "-stdout");
      reader.setDaemon(true);
      reader.start();
      // Waits for the process to exit and updates the state if it is still the active one.
      Thread watchdog = new Thread(() -> {
        int code;
        try {
          code = started.waitFor();
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          return;
        }
        // Example: stop sets STOPPED and clears the field; when the destroyed process then exits
        // with a non-zero code, process != started, so the state stays STOPPED instead of becoming
        // ERROR.
        synchronized (ProcessClientAdapter.this) {
          if (process == started) {
            state = code == 0 ? ServerRuntimeState.STOPPED : ServerRuntimeState.ERROR;
            process = null;
          }
        }
        log("Client exited with code " + code);
      }, "raldanor-" + profile.id() + "-watcher");
      watchdog.setDaemon(true);
      watchdog.start();
    } catch (RuntimeException ex) {
      state = ServerRuntimeState.ERROR;
      logger.error(profile.id(), "Failed to prepare client launch", ex);
      log("Launch failed: " + ex.getMessage());
    } catch (IOException ex) {
      state = ServerRuntimeState.ERROR;
      logger.error(profile.id(), "Failed to launch client", ex);
      log("Launch failed: " + ex.getMessage());
    }
  }

  @Override
  public final synchronized void stop() {
    Process active = process;
    // Cleared before destroy so the exit handler sees a different process and leaves the state
    // alone; destroy only requests termination and does not wait.
    process = null;
    if (active != null && active.isAlive()) {
      active.destroy();
      log("Client process stopped.");
    }
    state = ServerRuntimeState.STOPPED;
  }

  @Override
  public final GameState getGameState() {
    // Each call advances the tick by one.
    tickCount++;
    boolean connected = state == ServerRuntimeState.CONNECTED;
    return GameState.empty().withTick(tickCount).withConnected(connected);
  }

  @Override
  public final ActionResult performAction(BotAction action) {
    return ActionResult.rejected(profile.displayName()
        + " process adapter has no packet/action bridge yet: " + action.type());
  }

  protected static String javaExecutable() {
    // Uses the running JVM's own launcher, named java.exe when os.name contains "win".
    return Path.of(System.getProperty("java.home"), "bin",
        System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java")
        .toString();
  }

  /**
   * The JVM options come before -jar, since anything after the jar path is passed to the
   * application.
   */
  protected static List<String> javaJarCommand(Path jar) {
    List<String> command = new ArrayList<>();
    command.add(javaExecutable());
    command.add("-XX:-OmitStackTraceInFastThrow");
    command.add("-Drunelite.launcher.nojvm=true");
    command.add("-Xmx4g");
    command.add("-Xms1g");
    command.add("-Xss2m");
    command.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
    command.add("-jar");
    command.add(jar.toString());
    return command;
  }

  // Writes a message to the activity log and, on the EDT, to the console panel.
  private void log(String message) {
    logger.info(profile.id(), message);
    SwingUtilities.invokeLater(() -> console.appendLine(message));
  }
}
