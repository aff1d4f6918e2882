/*
 * Builds the undecorated login window with rounded corners, collects a username and auth code, and
 * runs two background jobs. The constructor lays out a fixed-width column of brand, fields,
 * options and status/actions, then starts an update check with the form busy. A required restart
 * disposes the window and exits the process; any other outcome re-enables the form. Login
 * snapshots the inputs on the event thread and hands them to LoginWorker, which fills session and
 * calls dispose. dispose in turn exits exitLoop so code waiting on that loop can continue.
 */
package app.embedded;

import com.raldanor.ui.ModernButton;
import com.raldanor.update.UpdateClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Compact login window: centered section stack, rounded corners and a logo
 * header. Login stays disabled while the update check runs.
 */
public final class LoginFrame extends JFrame {

    /**
     * Opened by the auth-code button; also shown in a message dialog when the browser cannot be
     * opened.
     */
    private static final URI DASHBOARD_URI = URI.create("https://acmeflow.example/dashboard");

    /**
     * Package-private so LoginWorker can call authClient.login from its background thread.
     */
    final AuthClient authClient;
    final UpdateClient updateClient;
    private final RoundedTextField usernameField = new RoundedTextField();
    /**
     * Package-private so LoginWorker can clear it and take focus back to it after a failed login.
     */
    final RoundedPasswordField authCodeField = new RoundedPasswordField();
    private final JCheckBox rememberUsernameBox = new JCheckBox("Remember username");
    private final JCheckBox rememberAuthBox = new JCheckBox("Remember auth");
    private final JButton authCodeButton = new JButton("Get Auth Code");
    /**
     * Written by setBusy and by update-status callbacks, which are posted to the event thread with
     * invokeLater.
     */
    final JLabel statusLabel = new JLabel("Enter your Acmeflow account credentials.");
    private final ModernButton loginButton = new ModernButton("Login", ModernButton.Kind.PRIMARY);
    private final ModernButton cancelButton = new ModernButton("Cancel", ModernButton.Kind.SECONDARY);

    /** Set on a successful login. */
    public Session session;

    /** Exited when the frame is disposed. */
    public SecondaryLoop exitLoop;

    /**
     * Cleared for good after the first failed setShape, so later resizes stop retrying.
     */
    private boolean roundedShape = true;

    public LoginFrame(AuthClient authClient, UpdateClient updateClient) {
        super("Acmeflow Login");
        this.authClient = authClient;
        this.updateClient = updateClient;
        final LoginFrame frame = this;

        // An undecorated frame with FRAME decoration style has the look and feel draw the title
        // bar inside the root pane; the client properties give it theme colors where the look and
        // feel reads them.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.colorDeepest);
        getRootPane().putClientProperty("JRootPane.titleBarForeground", Theme.colorText);
        // The icon is set only when the logo cache returns one.
        if (LogoCache.icon() != null) setIconImage(LogoCache.icon());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // A single centered GridBagLayout cell keeps the stack centered when the window is larger
        // than its packed size, for example after the 420x290 minimum is applied.
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(Theme.colorTrack);
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));

        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));

        // The GridBagLayout wrapper centers the logo-and-text row at its preferred size instead of
        // stretching it.
        JPanel brand = new JPanel(new GridBagLayout());
        brand.setOpaque(false);
        JPanel brandRow = new JPanel(new BorderLayout(12, 0));
        brandRow.setOpaque(false);
        brandRow.add(new LogoPanel(42), BorderLayout.WEST);
        JPanel brandText = new JPanel();
        brandText.setOpaque(false);
        brandText.setLayout(new BoxLayout(brandText, BoxLayout.Y_AXIS));
        JLabel brandTitle = new JLabel("Acmeflow");
        brandTitle.setForeground(Theme.colorText);
        brandTitle.setFont(Theme.barlowCondensedFont(28));
        brandTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel version = new JLabel("v" + AppVersion.current());
        version.setForeground(Theme.colorTextMuted.darker());
        version.setFont(Theme.barlowFont(Font.PLAIN, 9));
        version.setAlignmentX(Component.LEFT_ALIGNMENT);
        brandText.add(brandTitle);
        brandText.add(version);
        brandRow.add(brandText, BorderLayout.CENTER);
        brand.add(brandRow);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        styleTextField(usernameField);
        styleTextField(authCodeField);
        styleCheckBox(rememberUsernameBox);
        styleCheckBox(rememberAuthBox);

        authCodeButton.setOpaque(false);
        authCodeButton.setContentAreaFilled(false);
        authCodeButton.setBorderPainted(false);
        authCodeButton.setFocusPainted(false);
        authCodeButton.setForeground(Theme.colorAccent);
        authCodeButton.setFont(Theme.barlowFont(Font.BOLD, 11));
        authCodeButton.setBorder(BorderFactory.createEmptyBorder());
        authCodeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        authCodeButton.setToolTipText("Open the Acmeflow dashboard");
        // Both an unsupported desktop and a failed browse end in the same catch, which shows the
        // dashboard address in a dialog. The UnsupportedOperationException is thrown only to route
        // the unsupported case there.
        authCodeButton.addActionListener(e -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new UnsupportedOperationException("Browser integration is unavailable");
                }
                Desktop.getDesktop().browse(DASHBOARD_URI);
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(frame, "Open " + DASHBOARD_URI + " to get your auth code.",
                        "Acmeflow dashboard", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // The checkboxes show the stored remember flags, and the fields are filled with whatever
        // the credential store returns.
        rememberUsernameBox.setSelected(CredentialStore.isUsernameRemembered());
        rememberAuthBox.setSelected(CredentialStore.isAuthRemembered());

        final String savedUsername = CredentialStore.savedUsername();
        String savedAuth = CredentialStore.savedAuth();
        usernameField.setText(savedUsername);
        authCodeField.setText(savedAuth);

        // Row 0 uses grid rows 0 and 1, and row 1 uses grid rows 2 and 3; only the auth row gets
        // the side button.
        addFormRow(fields, 0, "Username", usernameField, null);
        addFormRow(fields, 1, "Auth code", authCodeField, authCodeButton);
        // Called after the rows are added, so the height it keeps reflects their contents.
        limitWidth(fields);

        JPanel options = new JPanel(new GridBagLayout());
        options.setOpaque(false);
        // Unchecking clears the stored value at once. Checking stores nothing here; values are
        // saved only by a successful login.
        rememberUsernameBox.addActionListener(e -> { if (!rememberUsernameBox.isSelected()) CredentialStore.clearUsername(); });
        rememberAuthBox.addActionListener(e -> { if (!rememberAuthBox.isSelected()) CredentialStore.clearAuth(); });
        options.add(rememberUsernameBox, constraintsAt(0));
        options.add(rememberAuthBox, constraintsAt(1));
        limitWidth(options);

        statusLabel.setForeground(Theme.colorTextMuted);
        statusLabel.setFont(Theme.barlowFont(Font.BOLD, 12));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The label is pinned at 340 wide and at the height of the initial text, so longer status
        // messages do not change the layout width.
        Dimension statusSize = statusLabel.getPreferredSize();
        Dimension statusFixed = new Dimension(340, statusSize.height);
        statusLabel.setPreferredSize(statusFixed);
        statusLabel.setMaximumSize(statusFixed);

        JPanel actions = new JPanel(new GridBagLayout());
        actions.setOpaque(false);
        loginButton.setPreferredSize(new Dimension(116, 34));
        cancelButton.setPreferredSize(new Dimension(96, 34));
        // Fields and checkboxes are read on the event thread before the worker starts.
        // rememberedPassword is a separate copy when "Remember auth" is selected and an empty
        // array otherwise; the worker zeroes both arrays when it finishes.
        loginButton.addActionListener(e -> {
            final String username = usernameField.getText();
            final char[] password = authCodeField.getPassword();
            final char[] rememberedPassword = rememberAuthBox.isSelected() ? Arrays.copyOf(password, password.length) : new char[0];
            final boolean rememberUsername = rememberUsernameBox.isSelected();
            final boolean rememberPassword = rememberAuthBox.isSelected();
            setBusy(true, "Checking subscription...");
            new LoginWorker(frame, username, password, rememberedPassword, rememberUsername, rememberPassword).execute();
        });
        // Goes through the overridden dispose, so a cancel also exits exitLoop.
        cancelButton.addActionListener(e -> dispose());
        actions.add(cancelButton, constraintsAt(0));
        actions.add(loginButton, constraintsAt(1));

        JPanel statusSection = new JPanel();
        statusSection.setOpaque(false);
        statusSection.setLayout(new BoxLayout(statusSection, BoxLayout.Y_AXIS));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        actions.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusSection.add(statusLabel);
        statusSection.add(Box.createVerticalStrut(12));
        statusSection.add(actions);
        limitWidth(statusSection);

        // A Y-axis BoxLayout centers a child only when that child's alignmentX is
        // CENTER_ALIGNMENT, so each section sets it.
        brand.setAlignmentX(Component.CENTER_ALIGNMENT);
        fields.setAlignmentX(Component.CENTER_ALIGNMENT);
        options.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusSection.setAlignmentX(Component.CENTER_ALIGNMENT);
        stack.add(brand);
        stack.add(Box.createVerticalStrut(18));
        stack.add(fields);
        stack.add(Box.createVerticalStrut(9));
        stack.add(options);
        stack.add(Box.createVerticalStrut(16));
        stack.add(statusSection);
        limitWidth(stack);

        GridBagConstraints rootGc = new GridBagConstraints();
        rootGc.gridx = 0;
        rootGc.gridy = 0;
        rootGc.anchor = GridBagConstraints.CENTER;
        root.add(stack, rootGc);

        // Enter triggers Login whenever the button is enabled.
        getRootPane().setDefaultButton(loginButton);
        setContentPane(root);
        // pack sizes the window first; the minimum size can then enlarge it, and the window is
        // centered on screen after its final size is set.
        pack();
        setMinimumSize(new Dimension(420, 290));
        setResizable(false);
        setLocationRelativeTo(null);

        // The shape is built from absolute pixel sizes, so it has to be rebuilt whenever the size
        // changes.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                applyWindowShape();
            }
        });
        // The first shaping attempt is deferred until the constructor has finished and pack has
        // set a size.
        SwingUtilities.invokeLater(this::applyWindowShape);

        // Everything is disabled during the update check except Cancel, which is re-enabled so the
        // window can still be closed.
        setBusy(true, "Checking for updates...");
        cancelButton.setEnabled(true);
        new SwingWorker<UpdateClient.Result, Void>() {
            @Override
            protected UpdateClient.Result doInBackground() throws AuthException {
                // The status callback may be called off the event thread, so each text update is
                // posted to it.
                return updateClient.checkAndUpdate(status -> SwingUtilities.invokeLater(() -> statusLabel.setText(status)));
            }

            @Override
            protected void done() {
                try {
                    UpdateClient.Result result = get();
                    // When a restart is required, the window is disposed and the process exits
                    // with status 0, so the form is never re-enabled.
                    if (result == UpdateClient.Result.RESTART_REQUIRED) {
                        setBusy(true, "Update ready. Restarting Acmeflow...");
                        frame.dispose();
                        System.exit(0);
                        return;
                    }
                    // Any other result re-enables the form; a development build gets its own
                    // message.
                    setBusy(false, result == UpdateClient.Result.DEVELOPMENT
                            ? "Development build. Enter your credentials."
                            : "Enter your Acmeflow account credentials.");
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag, then treats an interrupted check like a
                    // failure: login stays available.
                    Thread.currentThread().interrupt();
                    setBusy(false, "Update check interrupted. Login is still available.");
                } catch (ExecutionException ex) {
                    setBusy(false, "Update check failed. Login is still available.");
                }
            }
        }.execute();
    }

    /**
     * exitLoop is read and cleared before exit is called, so a second dispose, for example a
     * worker finishing after Cancel, does not exit the loop again.
     */
    @Override
    public void dispose() {
        super.dispose();
        SecondaryLoop loop = exitLoop;
        exitLoop = null;
        if (loop != null) loop.exit();
    }

    /**
     * All inputs are toggled together, and the message replaces the status text in both states.
     */
    void setBusy(boolean busy, String message) {
        loginButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        usernameField.setEnabled(!busy);
        authCodeField.setEnabled(!busy);
        authCodeButton.setEnabled(!busy);
        rememberUsernameBox.setEnabled(!busy);
        rememberAuthBox.setEnabled(!busy);
        statusLabel.setText(message);
    }

    /**
     * Each logical row takes two grid rows: the label, plus an optional side button anchored east
     * in column 1, at y = row*2, and the field spanning both columns at y+1. For row 1, the label
     * sits at y=2 with a 12px top inset to separate it from the field above, and the field sits at
     * y=3.
     */
    private static void addFormRow(JPanel panel, int row, String labelText, JTextField field, JButton sideButton) {
        int y = row * 2;
        JLabel label = new JLabel(labelText);
        label.setForeground(Theme.colorTextDim);
        label.setFont(Theme.barlowFont(Font.BOLD, 12));
        GridBagConstraints labelGc = new GridBagConstraints();
        labelGc.gridx = 0;
        labelGc.gridy = y;
        labelGc.weightx = 1;
        labelGc.anchor = GridBagConstraints.WEST;
        labelGc.insets = new Insets(row == 0 ? 0 : 12, 0, 5, 0);
        panel.add(label, labelGc);

        if (sideButton != null) {
            GridBagConstraints buttonGc = new GridBagConstraints();
            buttonGc.gridx = 1;
            buttonGc.gridy = y;
            buttonGc.anchor = GridBagConstraints.EAST;
            buttonGc.insets = new Insets(row == 0 ? 0 : 12, 8, 5, 0);
            panel.add(sideButton, buttonGc);
        }

        GridBagConstraints fieldGc = new GridBagConstraints();
        fieldGc.gridx = 0;
        fieldGc.gridy = y + 1;
        fieldGc.gridwidth = 2;
        fieldGc.weightx = 1;
        fieldGc.fill = GridBagConstraints.HORIZONTAL;
        fieldGc.insets = new Insets(0, 0, row == 0 ? 2 : 0, 0);
        panel.add(field, fieldGc);
    }

    /**
     * All cells go in grid row 0; every column after the first gets an 8px left gap.
     */
    private static GridBagConstraints constraintsAt(int column) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = column;
        gc.gridy = 0;
        gc.insets = new Insets(0, column == 0 ? 0 : 8, 0, 0);
        return gc;
    }

    /**
     * Keeps the current preferred height but pins the width at 340. Setting the maximum too stops
     * the BoxLayout parent from stretching the panel, so it must be called after the panel's
     * children are added.
     */
    private static void limitWidth(JPanel panel) {
        Dimension size = panel.getPreferredSize();
        Dimension fixed = new Dimension(340, size.height);
        panel.setPreferredSize(fixed);
        panel.setMaximumSize(fixed);
    }

    private static void styleTextField(JTextField field) {
        field.setBackground(Theme.colorInput);
        field.setForeground(Theme.colorText);
        field.setCaretColor(Theme.colorText);
        field.setFont(Theme.barlowFont(Font.BOLD, 13));
        // With the field non-opaque, the UI delegate does not paint a rectangular fill over the
        // rounded background drawn by paintFieldBackground.
        field.setOpaque(false);
        field.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    }

    private static void styleCheckBox(JCheckBox checkBox) {
        checkBox.setOpaque(false);
        checkBox.setForeground(Theme.colorTextMuted);
        checkBox.setFont(Theme.barlowFont(Font.BOLD, 12));
        checkBox.setFocusPainted(false);
        checkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * Uses an 18px corner arc. If shaping throws, rounding is switched off and the default shape
     * is restored, and a failure of that reset is ignored.
     */
    void applyWindowShape() {
        if (!roundedShape || getWidth() <= 0 || getHeight() <= 0) return;
        try {
            setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 18, 18));
        } catch (UnsupportedOperationException | IllegalComponentStateException e) {
            roundedShape = false;
            try {
                setShape(null);
            } catch (RuntimeException ignored) {
                // Shaping is unavailable; keep the default window shape.
            }
        }
    }

    /**
     * Paints the rounded fill before the normal text painting and replaces the standard border
     * with the rounded outline.
     */
    static final class RoundedTextField extends JTextField {
        @Override
        protected void paintComponent(Graphics g) {
            paintFieldBackground(this, g);
            super.paintComponent(g);
        }

        @Override
        protected void paintBorder(Graphics g) {
            paintFieldBorder(this, g);
        }
    }

    /**
     * Same rounded painting as RoundedTextField, applied to the auth-code field.
     */
    static final class RoundedPasswordField extends JPasswordField {
        @Override
        protected void paintComponent(Graphics g) {
            paintFieldBackground(this, g);
            super.paintComponent(g);
        }

        @Override
        protected void paintBorder(Graphics g) {
            paintFieldBorder(this, g);
        }
    }

    static void paintFieldBackground(JTextField field, Graphics context) {
        // Drawing on a copy keeps the antialiasing hint and color from leaking into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) context.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled fields, for example while setBusy(true) is active, get the surface color, so
        // the busy state is visible.
        g2.setColor(field.isEnabled() ? Theme.colorInput : Theme.colorSurface);
        // Width and height minus one keep the right and bottom edges inside the component.
        g2.fillRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }

    static void paintFieldBorder(JTextField field, Graphics context) {
        Graphics2D g2 = (Graphics2D) context.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Amber outline while the field owns focus, separator color otherwise.
        g2.setColor(field.isFocusOwner() ? Theme.colorAmber : Theme.colorSeparator);
        g2.drawRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }
}
