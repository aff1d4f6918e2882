/*
 * Embeds an external client component in a Swing panel, keeps it at least the default size, and
 * routes debug-overlay, script-paint and keyboard commands to it. Command methods update volatile
 * settings from any thread, then either hand them to an attached RuneLiteOverlayHost or, when none
 * is attached, push them to the local DebugRenderer and OverlayPainter on the EDT. The content,
 * size supplier and refresh timer are only read and written inside invokeLater tasks, so the EDT
 * owns them. Sizing goes through updateSize and clampSize, and layoutContent then stretches the
 * component and every nested Canvas to fill the panel. Keyboard commands become synthetic
 * KeyEvents sent to the first Canvas found, or to the first child.
 */
package app.embedded;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.debug.DebugOverlayType;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class DebugOverlayPanel extends JPanel {
  /**
   * Floor for every computed size: clampSize never returns less than 804x511 in either dimension.
   */
  private static final Dimension defaultSize = new Dimension(804, 511);
  /**
   * Inner panel whose children are swapped between a status label, the embedded content, or
   * nothing.
   */
  private final JPanel contentPanel = new JPanel(new BorderLayout());
  private final DebugRenderer overlayView = new DebugRenderer();
  private final OverlayPainter scriptPaintView = new OverlayPainter();

  /**
   * Current embedded component, null while only a status label or nothing is shown.
   */
  private JComponent content;
  /**
   * Size-polling timer for the current content; stopRefresh stops it before content is replaced or
   * cleared.
   */
  private javax.swing.Timer refreshTimer;
  private Supplier<Dimension> sizeSupplier;
  /**
   * When non-null, this host draws the overlay and script paint, and the local views are kept
   * cleared or disabled.
   */
  private volatile RuneLiteOverlayHost renderer;
  private volatile BaseHookAdapter dataSource;
  /**
   * Starts disabled; applyDebugCommand derives each new value from this one, so omitted attributes
   * keep their previous values.
   */
  private volatile OverlaySettings settings = OverlaySettings.disabled();
  private volatile OverlayPainter.PainterConfig scriptPaint = OverlayPainter.PainterConfig.disabled();

  public DebugOverlayPanel() {
    super(new BorderLayout());
    setBackground(Theme.colorTrack);
    setBorder(BorderFactory.createEmptyBorder());
    setPreferredSize(defaultSize);
    contentPanel.setBackground(Theme.colorDeepest);
    contentPanel.setBorder(BorderFactory.createEmptyBorder());
    contentPanel.setPreferredSize(defaultSize);
    add(contentPanel, BorderLayout.CENTER);
  }

  public static Dimension getDefaultSize() {
    // Returns a copy so callers cannot change the shared default.
    return new Dimension(defaultSize);
  }

  /**
   * Shows the status in the content area while no client content is attached; setContent and
   * clearOverlay replace it.
   */
  public void onStatus(String status) {
    SwingUtilities.invokeLater(() -> {
      // This runs on the EDT after any earlier setContent task, so once content is attached, later
      // status messages are dropped.
      if (content != null) {
        return;
      }
      JLabel label = new JLabel(status, JLabel.CENTER);
      label.setForeground(Theme.colorTextMuted);
      label.setFont(Theme.barlowFont(Font.PLAIN, 13));
      contentPanel.removeAll();
      contentPanel.add(label, BorderLayout.CENTER);
      contentPanel.revalidate();
      contentPanel.repaint();
    });
  }

  public void setContent(JComponent component) {
    // Everything runs on the EDT; the previous timer is stopped first so only one timer polls the
    // current content.
    SwingUtilities.invokeLater(() -> {
      stopRefresh();
      content = component;
      updateSize(component);
      contentPanel.removeAll();
      contentPanel.add(component, BorderLayout.CENTER);
      // Overlays attach to the first Canvas in depth-first order, or to the component itself when
      // it holds none.
      Component canvas = findCanvas(component);
      Component target = canvas != null ? canvas : component;
      overlayView.setCanvas(target);
      scriptPaintView.setTarget(target);
      contentPanel.revalidate();
      // revalidate only schedules layout, so layoutContent forces bounds right away.
      layoutContent(component);
      contentPanel.repaint();
      // A second pass, queued behind the pending validation, picks up sizes that settle only after
      // that layout runs.
      SwingUtilities.invokeLater(() -> {
        updateSize(component);
        layoutContent(component);
        contentPanel.repaint();
      });
      // Periodically picks up size changes of the embedded component.
      javax.swing.Timer sizeTimer = new javax.swing.Timer(250, event -> {
        // A timer left over from replaced or removed content does nothing.
        if (content != component || component.getParent() != contentPanel) {
          return;
        }
        // Relayout and repaint only when the target size actually changed, keeping the 250 ms tick
        // cheap.
        if (updateSize(component)) {
          layoutContent(component);
          contentPanel.repaint();
        }
      });
      sizeTimer.setRepeats(true);
      sizeTimer.start();
      refreshTimer = sizeTimer;
    });
  }

  public void clearOverlay() {
    // Renderer state is reset at once on the caller's thread, so commands arriving afterwards see
    // disabled settings; the old host is closed only after it is detached.
    RuneLiteOverlayHost old = renderer;
    renderer = null;
    dataSource = null;
    settings = OverlaySettings.disabled();
    scriptPaint = OverlayPainter.PainterConfig.disabled();
    if (old != null) {
      old.close();
    }
    // UI teardown is queued on the EDT, where content and the timer are owned.
    SwingUtilities.invokeLater(() -> {
      stopRefresh();
      content = null;
      sizeSupplier = null;
      overlayView.clear();
      overlayView.setOverlayTarget(null);
      overlayView.setCanvas(null);
      scriptPaintView.applyConfig(OverlayPainter.PainterConfig.disabled());
      scriptPaintView.setTarget(null);
      contentPanel.removeAll();
      contentPanel.revalidate();
      contentPanel.repaint();
    });
  }

  private void stopRefresh() {
    if (refreshTimer != null) {
      refreshTimer.stop();
      refreshTimer = null;
    }
  }

  public void setSizeSupplier(Supplier<Dimension> supplier) {
    SwingUtilities.invokeLater(() -> {
      // A new supplier takes effect at once on any attached content, not just at the next timer
      // tick.
      sizeSupplier = supplier;
      JComponent component = content;
      if (component != null && updateSize(component)) {
        layoutContent(component);
        contentPanel.repaint();
      }
    });
  }

  /**
   * With a supplier, its answer (or defaultSize if it throws or returns null) decides the size;
   * without one, the larger of the component's preferred and minimum sizes does. Example:
   * preferred 1024x400 and minimum 700x600 give max(804,1024,700)=1024 by max(511,400,600)=600.
   * Returns true only when the target differs from this panel's preferred size.
   */
  private boolean updateSize(JComponent component) {
    Supplier<Dimension> supplier = sizeSupplier;
    Dimension queried = supplier == null ? null : querySize(supplier);
    Dimension target = supplier == null
        ? clampSize(component.getPreferredSize(), component.getMinimumSize())
        : clampSize(queried != null ? queried : defaultSize, null);
    if (!target.equals(getPreferredSize())) {
      // Both panels get the same preferred and minimum size so the outer layout cannot squeeze the
      // content below the target.
      contentPanel.setPreferredSize(target);
      contentPanel.setMinimumSize(target);
      setPreferredSize(target);
      setMinimumSize(target);
      revalidate();
      return true;
    }
    return false;
  }

  /**
   * A supplier that throws a RuntimeException yields null, which updateSize replaces with
   * defaultSize.
   */
  private static Dimension querySize(Supplier<Dimension> supplier) {
    try {
      return supplier.get();
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /**
   * Element-wise maximum of defaultSize and the two sizes, skipping a null one. Example: first
   * 600x900 and second null give 804x900.
   */
  private static Dimension clampSize(Dimension first, Dimension second) {
    int width = defaultSize.width;
    int height = defaultSize.height;
    if (first != null) {
      width = Math.max(width, first.width);
      height = Math.max(height, first.height);
    }
    if (second != null) {
      width = Math.max(width, second.width);
      height = Math.max(height, second.height);
    }
    return new Dimension(width, height);
  }

  public void setDataSource(BaseHookAdapter source) {
    // Kept even with no renderer attached, so setRenderer can pass it to a host attached later.
    dataSource = source;
    RuneLiteOverlayHost current = renderer;
    if (current != null) {
      current.dataSource = source;
    }
    SwingUtilities.invokeLater(() -> overlayView.setDataSource(source));
  }

  public void setRenderer(RuneLiteOverlayHost newRenderer) {
    // The old host is closed only when a different one replaces it; setting the same instance
    // again keeps it open.
    RuneLiteOverlayHost old = renderer;
    if (old != null && old != newRenderer) {
      old.close();
    }
    renderer = newRenderer;
    if (newRenderer != null) {
      // A new host receives the current data source, settings and paint config; the local views
      // are cleared so nothing is drawn twice.
      newRenderer.dataSource = dataSource;
      newRenderer.setSettings(settings);
      newRenderer.setPainterConfig(scriptPaint);
      SwingUtilities.invokeLater(() -> {
        overlayView.clear();
        scriptPaintView.applyConfig(OverlayPainter.PainterConfig.disabled());
      });
    } else {
      // Without a host, the local views take over the current settings and paint config.
      SwingUtilities.invokeLater(() -> {
        overlayView.setSettings(settings);
        scriptPaintView.setPainterConfig(scriptPaint);
      });
    }
  }

  public ActionResult applyDebugCommand(BotAction action) {
    try {
      OverlaySettings current = settings;
      Map<String, String> attributes = action.attributes();
      // enabled defaults to true, while names and distance default to the current settings.
      boolean requestedEnabled = readBoolean(attributes, "enabled", true);
      boolean requestedNames = readBoolean(attributes, "names", current.namesEnabled());
      int requestedDistance = readInt(attributes, "distance", current.maxDistance());
      // The target selects the change: blank keeps the enabled types and updates only distance and
      // names; off, none or clear empty them; all fills or empties them per enabled; object(s)
      // uses withObjects; anything else is resolved through fromWireName.
      String target = action.target() == null ? "" : action.target().trim();
      OverlaySettings updated;
      if (target.isBlank()) {
        updated = new OverlaySettings(current.enabledTypes(), requestedDistance, requestedNames);
      } else if (target.equalsIgnoreCase("off") || target.equalsIgnoreCase("none")
          || target.equalsIgnoreCase("clear")) {
        updated = new OverlaySettings(java.util.EnumSet.noneOf(DebugOverlayType.class), requestedDistance,
            requestedNames);
      } else if (target.equalsIgnoreCase("all")) {
        updated = new OverlaySettings(
            requestedEnabled ? java.util.EnumSet.allOf(DebugOverlayType.class) : java.util.EnumSet.noneOf(DebugOverlayType.class),
            requestedDistance, requestedNames);
      } else if (target.equalsIgnoreCase("objects") || target.equalsIgnoreCase("object")) {
        updated = new OverlaySettings(current.enabledTypes(), requestedDistance, requestedNames)
            .withObjects(requestedEnabled);
      } else {
        DebugOverlayType type = DebugOverlayType.fromWireName(target);
        updated = new OverlaySettings(current.enabledTypes(), requestedDistance, requestedNames)
            .with(type, requestedEnabled);
      }
      // Published before forwarding, so a renderer attached concurrently picks up the new
      // settings.
      settings = updated;
      RuneLiteOverlayHost currentRenderer = renderer;
      if (currentRenderer != null) {
        currentRenderer.setSettings(updated);
        // With a host present, the local renderer is cleared instead of configured.
        SwingUtilities.invokeLater(overlayView::clear);
      } else {
        SwingUtilities.invokeLater(() -> overlayView.setSettings(updated));
      }
      // The message lists enabled type names sorted alphabetically, or "off" when none are
      // enabled.
      return ActionResult.accepted("debug overlay updated: "
          + (updated.anyEnabled() ? updated.enabledTypes().stream().map(Enum::name).sorted().toList() : "off"));
    } catch (IllegalArgumentException ex) {
      return ActionResult.rejected(ex.getMessage());
    }
  }

  public ActionResult applyScriptPaint(BotAction action) {
    OverlayPainter.PainterConfig config = OverlayPainter.parseConfig(action);
    // Stored in every case so a renderer attached later receives it.
    scriptPaint = config;
    RuneLiteOverlayHost current = renderer;
    if (current != null) {
      current.setPainterConfig(config);
      scriptPaintView.applyConfig(OverlayPainter.PainterConfig.disabled());
      return ActionResult.accepted(config.enabled() ? "script paint updated" : "script paint cleared");
    }
    // With no host, the local painter applies the config and produces the result.
    return scriptPaintView.setPainterConfig(config);
  }

  public ActionResult sendKeys(BotAction action) {
    // Validation runs on the caller's thread, while events are sent later on the EDT through
    // InputDispatcher, so an accepted result means queued, not delivered.
    String event = action.attributes().getOrDefault("event", "").trim();
    String text = action.attributes().get("text");
    int keyCode = readInt(action.attributes(), "keyCode", KeyEvent.VK_UNDEFINED);
    String keyChar = action.attributes().get("keyChar");
    // Only the first character of keyChar is used; an absent or empty value gives CHAR_UNDEFINED.
    char ch = keyChar == null || keyChar.isEmpty() ? KeyEvent.CHAR_UNDEFINED : keyChar.charAt(0);
    boolean sendEnter = readBoolean(action.attributes(), "sendEnter", false);
    // Text wins when event is blank or "type".
    if ((event.isBlank() || event.equalsIgnoreCase("type")) && text != null) {
      SwingUtilities.invokeLater(
          () -> InputDispatcher.dispatch(() -> {
            Component receiver = focusTarget();
            if (receiver == null) {
              return;
            }
            // Each character is pressed, typed and released in order, with its key code from
            // getExtendedKeyCodeForChar.
            for (int i = 0; i < text.length(); i++) {
              char current = text.charAt(i);
              typeChar(receiver, KeyEvent.getExtendedKeyCodeForChar(current), current);
            }
            if (sendEnter) {
              typeChar(receiver, KeyEvent.VK_ENTER, '\n');
            }
          }));
      return ActionResult.accepted("keyboard text queued");
    }
    // Reached when text is absent, or when event names something other than type.
    if (event.isBlank()) {
      return ActionResult.rejected("Keyboard action requires event or text");
    }
    // A typed event must carry a character; KeyEvent refuses CHAR_UNDEFINED for KEY_TYPED.
    if (event.equalsIgnoreCase("typed") && ch == KeyEvent.CHAR_UNDEFINED) {
      return ActionResult.rejected("Typed key event requires keyChar");
    }
    // ctrl matters only for the shortcut event.
    boolean ctrl = readBoolean(action.attributes(), "ctrl", false);
    SwingUtilities.invokeLater(
        () -> InputDispatcher.dispatch(() -> {
          Component receiver = focusTarget();
          if (receiver == null) {
            return;
          }
          // Event names other than pressed, released, typed, shortcut, enter and space are
          // accepted here but dispatch nothing.
          if (event.equalsIgnoreCase("pressed")) {
            sendKeyEvent(receiver, KeyEvent.KEY_PRESSED, keyCode, ch);
          } else if (event.equalsIgnoreCase("released")) {
            sendKeyEvent(receiver, KeyEvent.KEY_RELEASED, keyCode, ch);
          } else if (event.equalsIgnoreCase("typed")) {
            sendKeyEvent(receiver, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch);
          } else if (event.equalsIgnoreCase("shortcut")) {
            // The sequence is Ctrl press with the Ctrl mask, key press and release with the mask,
            // then Ctrl release with no modifiers because Ctrl is already up.
            int modifiers = ctrl ? KeyEvent.CTRL_DOWN_MASK : 0;
            if (ctrl) {
              sendKeyEvent(receiver, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED,
                  KeyEvent.CTRL_DOWN_MASK);
            }
            sendKeyEvent(receiver, KeyEvent.KEY_PRESSED, keyCode, ch, modifiers);
            sendKeyEvent(receiver, KeyEvent.KEY_RELEASED, keyCode, ch, modifiers);
            if (ctrl) {
              sendKeyEvent(receiver, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, 0);
            }
          } else if (event.equalsIgnoreCase("enter")) {
            typeChar(receiver, KeyEvent.VK_ENTER, '\n');
          } else if (event.equalsIgnoreCase("space")) {
            typeChar(receiver, KeyEvent.VK_SPACE, ' ');
          }
        }));
    return ActionResult.accepted("keyboard " + event + " queued");
  }

  /**
   * parseBoolean yields true only for a case-insensitive "true", so values such as "yes" or "1"
   * read as false.
   */
  private static boolean readBoolean(Map<String, String> attributes, String key, boolean fallback) {
    String value = attributes.get(key);
    return value == null ? fallback : Boolean.parseBoolean(value);
  }

  /**
   * A missing or unparseable value gives the fallback; for example, keyCode "abc" gives
   * VK_UNDEFINED.
   */
  private static int readInt(Map<String, String> attributes, String key, int fallback) {
    String value = attributes.get(key);
    if (value == null) {
      return fallback;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      return fallback;
    }
  }

  /**
   * Depth-first pre-order search; the first Canvas wins, and null means the tree has none.
   */
  private static Component findCanvas(Component component) {
    if (component instanceof Canvas) {
      return component;
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        Component found = findCanvas(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Prefers a Canvas, then the first child, then contentPanel itself; it is made focusable first
   * because requestFocusInWindow fails on a component that is not focusable.
   */
  private Component focusTarget() {
    Component receiver = findCanvas(contentPanel);
    if (receiver == null) {
      receiver = contentPanel.getComponentCount() == 0 ? contentPanel : contentPanel.getComponent(0);
    }
    receiver.setFocusable(true);
    receiver.requestFocusInWindow();
    return receiver;
  }

  /**
   * KEY_TYPED is skipped when there is no character, so only press and release are sent.
   */
  private static void typeChar(Component receiver, int keyCode, char ch) {
    sendKeyEvent(receiver, KeyEvent.KEY_PRESSED, keyCode, ch);
    if (ch != KeyEvent.CHAR_UNDEFINED) {
      sendKeyEvent(receiver, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch);
    }
    sendKeyEvent(receiver, KeyEvent.KEY_RELEASED, keyCode, ch);
  }

  private static void sendKeyEvent(Component receiver, int type, int keyCode, char keyChar) {
    sendKeyEvent(receiver, type, keyCode, keyChar, 0);
  }

  /**
   * dispatchEvent delivers the event synchronously to the receiver, stamped with the current time.
   */
  private static void sendKeyEvent(Component receiver, int type, int keyCode, char keyChar, int modifiers) {
    receiver.dispatchEvent(new KeyEvent(receiver, type, System.currentTimeMillis(), modifiers, keyCode, keyChar));
  }

  /**
   * Stretches the component to the inner panel's size, but skips this while the panel is still
   * unsized (zero width or height) and then resizes the nested canvases.
   */
  private void layoutContent(JComponent component) {
    contentPanel.doLayout();
    Dimension size = contentPanel.getSize();
    if (size.width > 0 && size.height > 0) {
      component.setBounds(0, 0, size.width, size.height);
    }
    component.doLayout();
    resizeCanvases(component);
  }

  /**
   * Each Canvas fills its parent, or its own preferred size when it has no parent; recursion stops
   * at a Canvas.
   */
  private static void resizeCanvases(Component component) {
    if (component instanceof Canvas) {
      Dimension size = component.getParent() == null ? component.getPreferredSize() : component.getParent().getSize();
      if (size.width > 0 && size.height > 0) {
        component.setBounds(0, 0, size.width, size.height);
      }
      return;
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        resizeCanvases(child);
      }
    }
  }
}
