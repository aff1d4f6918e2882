/*
 * Starts the desktop client: it initializes auth state, runs a security check that ends the
 * process on failure, and cleans up after the standalone updater. Then, on the Swing event thread,
 * it installs a dark FlatLaf theme and shows a login window, waiting on a secondary event loop
 * until that window is done. The login window's session field decides whether the dashboard opens
 * or the process exits. The theme setup ties the UI delegate names and classes in the UIManager
 * tables to this class's class loader before applying theme colors and fonts.
 */
package com.raldanor.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.raldanor.update.StandaloneUpdater;
import com.raldanor.update.UpdateClient;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.List;
import java.util.Optional;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import app.embedded.AppConfig;
import app.embedded.AppContext;
import app.embedded.AuthService;
import app.embedded.DevelopmentScriptLaunch;
import app.embedded.JarFiles;
import app.embedded.LoginFrame;
import app.embedded.SecurityCheck;
import app.embedded.Session;
import app.embedded.Theme;

public final class RaldaNorApplication {
    /**
     * UI delegate keys that installLookAndFeel rewrites; the current look-and-feel maps each one
     * to a delegate class or class name.
     */
    private static final List<String> LOOK_AND_FEEL_KEYS =
        List.of(
            "ButtonUI",
            "CheckBoxUI",
            "ComboBoxUI",
            "EditorPaneUI",
            "FormattedTextFieldUI",
            "LabelUI",
            "ListUI",
            "MenuBarUI",
            "MenuItemUI",
            "MenuUI",
            "PanelUI",
            "PasswordFieldUI",
            "PopupMenuUI",
            "ProgressBarUI",
            "RadioButtonUI",
            "RadioButtonMenuItemUI",
            "RootPaneUI",
            "ScrollBarUI",
            "ScrollPaneUI",
            "SeparatorUI",
            "SliderUI",
            "SpinnerUI",
            "SplitPaneUI",
            "TabbedPaneUI",
            "TableHeaderUI",
            "TableUI",
            "TextAreaUI",
            "TextFieldUI",
            "TextPaneUI",
            "ToggleButtonUI",
            "ToolBarUI",
            "ToolTipUI",
            "TreeUI",
            "ViewportUI");

    private RaldaNorApplication() {
    }

    /**
     * Command-line arguments are not read.
     */
    public static void main(String[] ignoredArguments) {
        AuthService.initialize();
        try {
            // On failure the message goes to stderr and to an error dialog, and the process exits
            // with status 1 before any UI is built.
            SecurityCheck.verify();
        } catch (SecurityException securityException) {
            System.err.println(securityException.getMessage());
            JOptionPane.showMessageDialog(null, securityException.getMessage(), "RaldaNor security", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }
        // Passes null when no current jar is found.
        StandaloneUpdater.cleanUp(JarFiles.currentJar().orElse(null));
        // All Swing work, including look-and-feel installation, runs on the event dispatch thread.
        EventQueue.invokeLater(
            () -> {
                installLookAndFeel();
                // Declared outside the try so the catch block can close it if startup fails.
                DevelopmentScriptLaunch developmentLaunch = null;
                try {
                    developmentLaunch = DevelopmentScriptLaunch.detect().orElse(null);
                    AppConfig config = AppConfig.fromEnvironment();
                    AppContext context = new AppContext(config, developmentLaunch);
                    UpdateClient updateClient = new UpdateClient(config);
                    LoginFrame loginFrame = new LoginFrame(context.authClient(), updateClient);
                    // Wait on a secondary event loop while the login window is shown.
                    loginFrame.exitLoop = Toolkit.getDefaultToolkit().getSystemEventQueue()
                        .createSecondaryLoop();
                    loginFrame.setVisible(true);
                    // Enters the loop only while the frame is still displayable. enter() blocks
                    // this event-thread task while events keep being dispatched, until
                    // exitLoop.exit() is called.
                    if (loginFrame.isDisplayable()) {
                        loginFrame.exitLoop.enter();
                    }
                    // A null session closes any development launch and exits with status 0 without
                    // opening the dashboard.
                    Session session = Optional.ofNullable(loginFrame.session)
                        .orElse(null);
                    if (session == null) {
                        closeDevelopmentLaunch(developmentLaunch);
                        System.exit(0);
                        return;
                    }
                    AuthService.setSession(session);
                    DashboardFrame dashboardFrame =
                        new DashboardFrame(
                            context,
                            session,
                            developmentLaunch,
                            updateClient);
                    // Cleared once the dashboard holds the launch, so the catch block below will
                    // not close it if setVisible throws.
                    developmentLaunch = null;
                    dashboardFrame.setVisible(true);
                } catch (RuntimeException | LinkageError exception) {
                    closeDevelopmentLaunch(developmentLaunch);
                    System.err.println("RaldaNor startup failed: " + exception.getMessage());
                    exception.printStackTrace(System.err);
                    JOptionPane.showMessageDialog(null,
                        exception.getMessage(),
                        "RaldaNor auth",
                        JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            });
    }

    private static void closeDevelopmentLaunch(DevelopmentScriptLaunch developmentLaunch) {
        if (developmentLaunch != null) {
            developmentLaunch.close();
        }
    }

    /**
     * The class loader entries are written both before and after setLookAndFeel, because
     * installing a look-and-feel replaces the look-and-feel defaults table. Without the second
     * call, the new table would lack the ClassLoader entry.
     */
    public static void installLookAndFeel() {
        setClassLoaderDefaults();
        // Frames and dialogs get title bars drawn by the look-and-feel rather than the OS, which
        // is what the TitlePane and JRootPane keys below style.
        FlatLaf.setUseNativeWindowDecorations(false);
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        try {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } catch (UnsupportedLookAndFeelException exception) {
            throw new IllegalStateException("Failed to install RaldaNor look and feel", exception);
        }
        setClassLoaderDefaults();
        ClassLoader classLoader = RaldaNorApplication.class.getClassLoader();
        UIDefaults defaults = UIManager.getDefaults();
        UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
        for (String key : LOOK_AND_FEEL_KEYS) {
            Object value = lookAndFeelDefaults == null ? null : lookAndFeelDefaults.get(key);
            if (value == null) {
                continue;
            }
            // Class values give their name, and String values are kept only if they contain a dot
            // past the first character. For example, "a.b.ButtonUI" is kept, while "ButtonUI" or
            // ".ButtonUI" are skipped.
            String className =
                value instanceof Class<?> uiClass
                    ? uiClass.getName()
                    : value instanceof String text && text.indexOf('.') > 0 ? text : null;
            if (className == null) {
                continue;
            }
            // A null result still lets the key map to the name, so Swing can try loading the class
            // itself later.
            Class<?> uiClass = loadClassOrNull(className, classLoader);
            // The same key-to-name and name-to-class pairs go into the developer, merged and
            // look-and-feel tables. A UIDefaults lookup finds the class under its name and then
            // needs no loading through another loader.
            UIManager.put(key, className);
            if (uiClass != null) {
                UIManager.put(className, uiClass);
            }
            if (defaults != null) {
                defaults.put(key, className);
                if (uiClass != null) {
                    defaults.put(className, uiClass);
                }
            }
            if (lookAndFeelDefaults != null) {
                lookAndFeelDefaults.put(key, className);
                if (uiClass != null) {
                    lookAndFeelDefaults.put(className, uiClass);
                }
            }
        }
        // Colors and fonts are set after setLookAndFeel. UIManager.put stores them as developer
        // defaults, which take precedence over the look-and-feel's own values.
        Font labelFont = Theme.barlowFont(Font.PLAIN, 12);
        UIManager.put("TitlePane.background", Theme.colorDeepest);
        UIManager.put("TitlePane.foreground", Theme.colorText);
        UIManager.put("TitlePane.inactiveBackground", Theme.colorTrack);
        UIManager.put("TitlePane.inactiveForeground", Theme.colorTextMuted);
        UIManager.put("TitlePane.buttonHoverBackground", Theme.colorRaised);
        UIManager.put("TitlePane.buttonPressedBackground", Theme.colorSeparator);
        UIManager.put("JRootPane.titleBarBackground", Theme.colorDeepest);
        UIManager.put("JRootPane.titleBarForeground", Theme.colorText);
        UIManager.put("Panel.background", Theme.colorTrack);
        UIManager.put("Viewport.background", Theme.colorSurface);
        UIManager.put("TabbedPane.background", Theme.colorSurface);
        UIManager.put("TabbedPane.foreground", Theme.colorText);
        UIManager.put("TabbedPane.selected", Theme.colorHover);
        UIManager.put("TabbedPane.contentAreaColor", Theme.colorSurface);
        UIManager.put("TabbedPane.focus", Theme.colorAmber);
        UIManager.put("SplitPane.background", Theme.colorTrack);
        // A one-pixel divider, so split panes show only a thin line between sides.
        UIManager.put("SplitPane.dividerSize", 1);
        UIManager.put("ScrollPane.background", Theme.colorSurface);
        UIManager.put("ScrollBar.thumb", Theme.colorSeparator);
        UIManager.put("ScrollBar.track", Theme.colorBackground);
        UIManager.put("TextArea.background", Theme.colorInput);
        UIManager.put("TextArea.foreground", Theme.colorText);
        UIManager.put("Table.background", Theme.colorInput);
        UIManager.put("Table.foreground", Theme.colorText);
        UIManager.put("Table.selectionBackground", Theme.colorRaised);
        UIManager.put("Table.selectionForeground", Theme.colorText);
        UIManager.put("TableHeader.background", Theme.colorSurface);
        UIManager.put("TableHeader.foreground", Theme.colorTextDim);
        UIManager.put("List.selectionBackground", Theme.colorRaised);
        UIManager.put("List.selectionForeground", Theme.colorText);
        UIManager.put("Label.font", labelFont);
        UIManager.put("List.font", labelFont);
        UIManager.put("Table.font", labelFont);
    }

    /**
     * Sets the current thread's context class loader and the "ClassLoader" entry that UIDefaults
     * uses to load delegate classes. The null checks let it run even before any look-and-feel
     * tables exist.
     */
    private static void setClassLoaderDefaults() {
        ClassLoader classLoader = RaldaNorApplication.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        UIManager.put("ClassLoader", classLoader);
        UIDefaults defaults = UIManager.getDefaults();
        if (defaults != null) {
            defaults.put("ClassLoader", classLoader);
        }
        UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
        if (lookAndFeelDefaults != null) {
            lookAndFeelDefaults.put("ClassLoader", classLoader);
        }
    }

    /**
     * Loads and initializes the class, returning null when it is not found or fails to link, so
     * the caller writes only the name mapping.
     */
    private static Class<?> loadClassOrNull(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
