package com.raldanor.ui;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.update.UpdateClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import app.embedded.ApiSmokeTest;
import app.embedded.AppContext;
import app.embedded.BotClient;
import app.embedded.ClientProfile;
import app.embedded.DevelopmentScriptLaunch;
import app.embedded.EmbeddedDelanorClient;
import app.embedded.EvolveServer;
import app.embedded.FallbackServers;
import app.embedded.JarProcessClient;
import app.embedded.ScriptOptionsModel;
import app.embedded.ScriptRunner;
import app.embedded.ServerClient;
import app.embedded.Session;
import app.embedded.SimulatedClient;
import app.embedded.StatusPanel;
import app.embedded.Theme;
import app.embedded.TrackerState;

/**
 * The main window: the server profiles and the chosen server's client, its live status, the
 * activity log, and the scripts run on the client through ScriptRunner.
 */
public final class DashboardFrame extends JFrame {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final Pattern PROBE_LINE = Pattern.compile("(PASS|FAIL|SKIP) (\\S+) - (.*)", Pattern.DOTALL);
    private static final List<String> PROBE_IDS = ApiSmokeTest.getProbeEntries().stream().map(ApiSmokeTest.ProbeEntry::id).toList();

    final ActivityLog activityLog = new ActivityLog();
    final JList<ServerProfile> profileList;
    final JLabel clientStateLabel = new JLabel();
    final ModernButton launchButton = new ModernButton("Launch", ModernButton.Kind.PRIMARY);
    final ModernButton stopClientButton = new ModernButton("Stop", ModernButton.Kind.SECONDARY);
    final JComboBox<BotScript> scriptBox = new JComboBox<>();
    final JTable optionsTable;
    final JTable probeTable;
    final JTabbedPane scriptTabs = new JTabbedPane();
    final ModernButton startButton = new ModernButton("Start", ModernButton.Kind.PRIMARY);
    final ModernButton pauseButton = new ModernButton("Pause", ModernButton.Kind.SECONDARY);
    final ModernButton resumeButton = new ModernButton("Resume", ModernButton.Kind.SECONDARY);
    final ModernButton stopScriptButton = new ModernButton("Stop", ModernButton.Kind.SECONDARY);
    final JLabel scriptStateLabel = new JLabel();
    final JLabel updateLabel = new JLabel(" ");
    final ModernButton updateButton = new ModernButton("Check for updates", ModernButton.Kind.SECONDARY);
    final StatusPanel statusPanel = new StatusPanel();
    final JTextArea logArea = new JTextArea();
    final DefaultTableModel trackerModel = new DefaultTableModel(new Object[]{"Tracker", "Value"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    final JPanel clientArea = new JPanel(new BorderLayout());
    final ScriptRunner runner;
    final ApiSmokeTest smokeTest = new ApiSmokeTest();
    private final List<BotScript> scripts = new ArrayList<>();
    private final Map<BotScript, ScriptOptionsModel> optionModels = new IdentityHashMap<>();
    private final UpdateClient updateClient;
    private final DevelopmentScriptLaunch developmentLaunch;
    // Launches, stops and the runner's controls run here, off the event thread. Not a daemon: the
    // stop that dispose queues still ends the client (and its process) before exit.
    private final ExecutorService clientExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "raldanor-client"));
    private final Timer refreshTimer = new Timer(600, event -> refresh());
    volatile ServerClient client;
    private volatile boolean launchFailed;
    private volatile ServerClient stoppingClient;

    public DashboardFrame(AppContext context, Session session, DevelopmentScriptLaunch developmentLaunch, UpdateClient updateClient) {
        super("RaldaNor");
        this.updateClient = updateClient;
        this.developmentLaunch = developmentLaunch;
        runner = new ScriptRunner(activityLog, () -> SwingUtilities.invokeLater(this::refresh),
                state -> SwingUtilities.invokeLater(() -> showTracker(state)));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.colorDeepest);
        getRootPane().putClientProperty("JRootPane.titleBarForeground", Theme.colorText);

        profileList = new JList<>(FallbackServers.profiles().toArray(ServerProfile[]::new));
        profileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        profileList.setSelectedIndex(0);
        profileList.setBackground(Theme.colorInput);
        profileList.setForeground(Theme.colorText);
        profileList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                ServerProfile profile = (ServerProfile) value;
                super.getListCellRendererComponent(list, "<html>" + profile.displayName() + "<br><span style='color:"
                        + Theme.toHex(Theme.colorTextDim) + ";font-size:9px'>" + profile.protocol() + " · "
                        + profile.clientJar().map(Object::toString).orElse(profile.id().equals(FallbackServers.SIMULATED_ID)
                        ? "built in" : "no client.jar set") + "</span></html>", index, selected, focused);
                setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
                return this;
            }
        });
        profileList.addListSelectionListener(event -> {
            if (profileList.getSelectedValue() != null) {
                showScriptsFor(profileList.getSelectedValue());
            }
            refresh();
        });
        launchButton.addActionListener(event -> launchClient());
        stopClientButton.addActionListener(event -> stopClient());

        if (developmentLaunch != null) {
            scripts.add(developmentLaunch.script());
        }
        scripts.add(smokeTest);
        for (BotScript script : scripts) {
            ScriptOptionsModel model = new ScriptOptionsModel();
            model.setData(script.defaultConfig(), script.configuration());
            optionModels.put(script, model);
        }
        scriptBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                String name = value == null ? "No script for this server" : ((BotScript) value).resolvedManifest().name()
                        + (developmentLaunch != null && value == developmentLaunch.script() ? " (development)" : "");
                return super.getListCellRendererComponent(list, name, index, selected, focused);
            }
        });
        scriptBox.addActionListener(event -> showScript());
        optionsTable = new OptionsTable();
        Theme.styleTable(optionsTable);
        probeTable = new JTable(new ProbeTableModel());
        Theme.styleTable(probeTable);
        probeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        probeTable.getColumnModel().getColumn(0).setPreferredWidth(90);
        probeTable.getColumnModel().getColumn(1).setPreferredWidth(170);
        probeTable.getColumnModel().getColumn(2).setPreferredWidth(200);
        probeTable.setRowSelectionInterval(0, 0);
        probeTable.getSelectionModel().addListSelectionListener(event -> {
            int row = probeTable.getSelectedRow();
            optionModels.get(smokeTest).putValue("probe", row <= 0 ? "all" : ApiSmokeTest.getProbeEntries().get(row - 1).id());
        });
        activityLog.addListener(entry -> SwingUtilities.invokeLater(() -> showLogEntry(entry)));
        startButton.addActionListener(event -> startScript());
        // The runner is driven from the client thread: a script thread holding the runner can be
        // waiting for the event thread (an embedded client acts on it), so the event thread must
        // never wait for the runner.
        pauseButton.addActionListener(event -> clientExecutor.execute(runner::pause));
        resumeButton.addActionListener(event -> clientExecutor.execute(runner::resume));
        stopScriptButton.addActionListener(event -> clientExecutor.execute(runner::stop));
        updateButton.addActionListener(event -> checkForUpdates());

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.colorTrack);
        root.add(header(context, session), BorderLayout.NORTH);
        JSplitPane body = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebar(), mainArea());
        body.setBorder(null);
        body.putClientProperty("FlatLaf.style", "style: plain");
        body.setDividerLocation(380);
        root.add(body, BorderLayout.CENTER);
        setContentPane(root);
        showScriptsFor(profileList.getSelectedValue());
        refresh();
        setMinimumSize(new Dimension(1100, 720));
        setSize(1280, 820);
        setLocationRelativeTo(null);
        refreshTimer.start();
    }

    @Override
    public void dispose() {
        refreshTimer.stop();
        ServerClient current = client;
        // On the client thread, after any launch or stop still running there: an embedded client's
        // stop waits for the event thread, so it must not run on it while that one holds the client.
        clientExecutor.execute(() -> {
            runner.close();
            if (current instanceof BotClient embedded) {
                embedded.close();
            } else if (current != null) {
                current.stop();
            }
            // Closed only after the runner has stopped a development script that may be running.
            if (developmentLaunch != null) {
                developmentLaunch.close();
            }
        });
        clientExecutor.shutdown();
        super.dispose();
    }

    /**
     * The profiles without an embedded client run their client jar as a separate process.
     */
    private ServerClient createClient(ServerProfile profile) {
        return switch (profile.id()) {
            case FallbackServers.SIMULATED_ID -> new SimulatedClient(profile, activityLog);
            case FallbackServers.DELANOR_ID -> withClientProfile(new EmbeddedDelanorClient(profile, activityLog), profile);
            case FallbackServers.EVOLVE_ID -> withClientProfile(new EvolveServer(profile, activityLog), profile);
            default -> new JarProcessClient(profile, activityLog);
        };
    }

    /**
     * The profile setting "client.profile" names a client profile folder; its name is the folder's.
     */
    private static BotClient withClientProfile(BotClient embedded, ServerProfile profile) {
        String folder = profile.property("client.profile", "");
        if (!folder.isBlank()) {
            Path directory = Path.of(folder);
            embedded.setClientProfile(new ClientProfile(directory.getFileName().toString(), directory));
        }
        return embedded;
    }

    private void launchClient() {
        if (client instanceof BotClient dropped) {
            // Closing releases what a stopped or failed client still holds, such as its client profile.
            clientExecutor.execute(dropped::close);
        }
        ServerClient launched = createClient(profileList.getSelectedValue());
        client = launched;
        clientArea.removeAll();
        clientArea.add(launched.getPanel(), BorderLayout.CENTER);
        clientArea.revalidate();
        clientArea.repaint();
        // A launch can take a while (an embedded client loads its jar), so it runs off the event thread.
        launchFailed = false;
        clientExecutor.execute(() -> {
            try {
                launched.launch();
            } catch (RuntimeException e) {
                // An embedded client throws for a profile it cannot launch at all (no client jar).
                launchFailed = true;
                activityLog.error(launched.getProfile().id(), "Launch failed: " + e.getMessage(), e);
            }
            SwingUtilities.invokeLater(this::refresh);
        });
        refresh();
    }

    private void stopClient() {
        ServerClient stopped = client;
        // No more state reads from the refresh: one running beside the stop could report the
        // client connected again after it stopped.
        stoppingClient = stopped;
        clientExecutor.execute(() -> {
            runner.stop();
            stopped.stop();
            SwingUtilities.invokeLater(this::refresh);
        });
    }

    private void startScript() {
        if (optionsTable.isEditing()) {
            optionsTable.getCellEditor().stopCellEditing();
        }
        BotScript script = (BotScript) scriptBox.getSelectedItem();
        ServerClient target = client;
        Map<String, String> values = optionModels.get(script).getValues();
        clientExecutor.execute(() -> runner.start(script, target, values));
    }

    private void checkForUpdates() {
        updateButton.setEnabled(false);
        new SwingWorker<UpdateClient.Result, Void>() {
            @Override
            protected UpdateClient.Result doInBackground() throws Exception {
                return updateClient.checkAndUpdate(status -> SwingUtilities.invokeLater(() -> updateLabel.setText(status)));
            }

            @Override
            protected void done() {
                updateButton.setEnabled(true);
                try {
                    UpdateClient.Result result = get();
                    if (result == UpdateClient.Result.RESTART_REQUIRED) {
                        updateLabel.setText("Update ready. Restarting RaldaNor...");
                        dispose();
                        // Exits once the client thread has run the stop that dispose queued.
                        new Thread(() -> {
                            try {
                                clientExecutor.awaitTermination(30, TimeUnit.SECONDS);
                            } catch (InterruptedException ignored) {
                                // Exiting anyway.
                            }
                            System.exit(0);
                        }, "raldanor-restart").start();
                        return;
                    }
                    updateLabel.setText(result == UpdateClient.Result.DEVELOPMENT ? "Development build." : "RaldaNor is up to date.");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    updateLabel.setText("Update check interrupted.");
                } catch (ExecutionException e) {
                    updateLabel.setText("Update check failed: " + e.getCause().getMessage());
                }
            }
        }.execute();
    }

    /**
     * Only the scripts written for the profile's protocol are offered, the development script first.
     */
    private void showScriptsFor(ServerProfile profile) {
        Object selected = scriptBox.getSelectedItem();
        DefaultComboBoxModel<BotScript> model = new DefaultComboBoxModel<>();
        scripts.stream().filter(script -> script.resolvedManifest().protocols().contains(profile.protocol())).forEach(model::addElement);
        if (model.getIndexOf(selected) >= 0) {
            model.setSelectedItem(selected);
        }
        scriptBox.setModel(model);
        showScript();
    }

    private void showScript() {
        BotScript script = (BotScript) scriptBox.getSelectedItem();
        if (optionsTable.isEditing()) {
            optionsTable.getCellEditor().cancelCellEditing();
        }
        optionsTable.setModel(script == null ? new ScriptOptionsModel() : optionModels.get(script));
        // The probes tab belongs to the API smoke test only.
        boolean probes = script == smokeTest;
        if (probes && scriptTabs.getTabCount() == 1) {
            scriptTabs.addTab("Probes", scrollPane(probeTable));
        } else if (!probes && scriptTabs.getTabCount() == 2) {
            scriptTabs.removeTabAt(1);
        }
        refresh();
    }

    void refresh() {
        ServerClient current = client;
        ServerRuntimeState clientState = current == null ? ServerRuntimeState.DISCONNECTED
                : launchFailed ? ServerRuntimeState.ERROR : current.getState();
        // A client counts as active from its creation (still DISCONNECTED while its launch waits) until
        // it has stopped or failed, so a second launch cannot start beside it.
        boolean active = current != null && clientState != ServerRuntimeState.STOPPED && clientState != ServerRuntimeState.ERROR;
        clientStateLabel.setText(current == null ? "No client launched"
                : current.getProfile().displayName() + ": " + clientState);
        clientStateLabel.setForeground(clientState == ServerRuntimeState.ERROR ? Theme.colorOffline
                : active ? Theme.colorOnline : Theme.colorTextMuted);
        profileList.setEnabled(!active);
        launchButton.setEnabled(!active && profileList.getSelectedValue() != null);
        stopClientButton.setEnabled(active);
        if ((clientState == ServerRuntimeState.RUNNING || clientState == ServerRuntimeState.CONNECTED)
                && current != stoppingClient) {
            statusPanel.update(current.getProfile(), current.getGameState());
        }

        ScriptState scriptState = runner.state;
        boolean running = scriptState == ScriptState.RUNNING || scriptState == ScriptState.PAUSED;
        long seconds = runner.getRunTimeMillis() / 1000;
        scriptStateLabel.setText(String.format("%s  %d:%02d:%02d%s", scriptState, seconds / 3600, seconds / 60 % 60, seconds % 60,
                runner.stopReason.isBlank() ? "" : "  " + runner.stopReason));
        scriptStateLabel.setForeground(scriptState == ScriptState.ERROR ? Theme.colorOffline
                : running ? Theme.colorOnline : Theme.colorTextMuted);
        startButton.setEnabled(!running && scriptBox.getSelectedItem() != null
                && (clientState == ServerRuntimeState.RUNNING || clientState == ServerRuntimeState.CONNECTED));
        pauseButton.setEnabled(scriptState == ScriptState.RUNNING);
        resumeButton.setEnabled(scriptState == ScriptState.PAUSED);
        stopScriptButton.setEnabled(running);
        scriptBox.setEnabled(!running);
    }

    private void showTracker(TrackerState state) {
        trackerModel.setRowCount(0);
        state.values().forEach((label, value) -> trackerModel.addRow(new Object[]{label, value}));
    }

    /**
     * Also keeps each API smoke test probe's last result under its status key, from the line the
     * script logs for it.
     */
    private void showLogEntry(ActivityLog.Entry entry) {
        logArea.append(LOG_TIME.format(entry.time()) + "  " + entry.level() + "  " + entry.source() + ": " + entry.message()
                + (entry.error() == null ? "" : " (" + entry.error() + ")") + System.lineSeparator());
        Matcher line = PROBE_LINE.matcher(entry.message());
        int probe = line.matches() && entry.source().equals(smokeTest.resolvedManifest().id()) ? PROBE_IDS.indexOf(line.group(2)) : -1;
        if (probe >= 0) {
            optionModels.get(smokeTest).putValue(ApiSmokeTest.statusConfigKey(line.group(2)), line.group(1) + " - " + line.group(3));
            ((AbstractTableModel) probeTable.getModel()).fireTableRowsUpdated(probe + 1, probe + 1);
        }
    }

    private JComponent header(AppContext context, Session session) {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(Theme.colorDeepest);
        header.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.colorSeparator),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));
        JPanel brand = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        brand.setOpaque(false);
        JLabel title = new JLabel("RaldaNor");
        title.setForeground(Theme.colorText);
        title.setFont(Theme.barlowCondensedFont(24));
        brand.add(title);
        JLabel version = label("v" + context.config().clientVersion(), Theme.colorTextMuted, Font.PLAIN, 10);
        brand.add(version);
        JPanel account = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        account.setOpaque(false);
        updateLabel.setForeground(Theme.colorTextMuted);
        updateLabel.setFont(Theme.barlowFont(Font.PLAIN, 11));
        account.add(updateLabel);
        updateButton.setPreferredSize(new Dimension(150, 28));
        account.add(updateButton);
        account.add(label("Signed in as " + session.username, Theme.colorText, Font.BOLD, 12));
        header.add(brand, BorderLayout.WEST);
        header.add(account, BorderLayout.EAST);
        return header;
    }

    private JComponent sidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(Theme.colorBackground);
        sidebar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        sidebar.add(section("Servers"));
        JScrollPane profiles = scrollPane(profileList);
        profiles.setPreferredSize(new Dimension(340, 172));
        profiles.setMinimumSize(profiles.getPreferredSize());
        sidebar.add(profiles);
        sidebar.add(Box.createVerticalStrut(6));
        clientStateLabel.setFont(Theme.barlowFont(Font.BOLD, 12));
        sidebar.add(row(clientStateLabel));
        sidebar.add(Box.createVerticalStrut(6));
        sidebar.add(buttons(launchButton, stopClientButton));
        sidebar.add(Box.createVerticalStrut(14));
        sidebar.add(section("Scripts"));
        scriptBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        scriptBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        sidebar.add(scriptBox);
        sidebar.add(Box.createVerticalStrut(6));
        scriptTabs.addTab("Options", scrollPane(optionsTable));
        scriptTabs.setAlignmentX(Component.LEFT_ALIGNMENT);
        sidebar.add(scriptTabs);
        sidebar.add(Box.createVerticalStrut(6));
        scriptStateLabel.setFont(Theme.barlowFont(Font.BOLD, 12));
        sidebar.add(row(scriptStateLabel));
        sidebar.add(Box.createVerticalStrut(6));
        sidebar.add(buttons(startButton, pauseButton, resumeButton, stopScriptButton));
        return sidebar;
    }

    private JComponent mainArea() {
        clientArea.setBackground(Theme.colorDeepest);
        JLabel placeholder = label("Choose a server and launch its client.", Theme.colorTextDim, Font.PLAIN, 13);
        placeholder.setHorizontalAlignment(JLabel.CENTER);
        clientArea.add(placeholder, BorderLayout.CENTER);
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setBackground(Theme.colorInput);
        logArea.setForeground(Theme.colorText);
        logArea.setFont(Theme.consolasFont(Font.PLAIN, 11));
        logArea.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));
        JTable trackerTable = new JTable(trackerModel);
        Theme.styleTable(trackerTable);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Status", statusPanel);
        tabs.addTab("Activity log", scrollPane(logArea));
        tabs.addTab("Tracker", scrollPane(trackerTable));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, clientArea, tabs);
        split.setBorder(null);
        split.putClientProperty("FlatLaf.style", "style: plain");
        split.setResizeWeight(0.6);
        split.setDividerLocation(440);
        return split;
    }

    private static JScrollPane scrollPane(Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        Theme.styleScrollPane(scrollPane);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        return scrollPane;
    }

    private static JLabel label(String text, Color color, int style, int size) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(Theme.barlowFont(style, size));
        return label;
    }

    private static JComponent section(String title) {
        JLabel label = label(title.toUpperCase(Locale.ROOT), Theme.colorTextDim, Font.BOLD, 11);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return row(label);
    }

    private static JComponent row(JComponent content) {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.add(content, BorderLayout.WEST);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, content.getPreferredSize().height));
        return row;
    }

    private static JComponent buttons(ModernButton... buttons) {
        JPanel row = new JPanel(new GridLayout(1, buttons.length, 6, 0));
        row.setOpaque(false);
        for (ModernButton button : buttons) {
            row.add(button);
        }
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        row.setPreferredSize(new Dimension(340, 32));
        return row;
    }

    /**
     * Edits each value as its row is: a check box for a boolean row, a list for a row with choices,
     * text otherwise.
     */
    private final class OptionsTable extends JTable {
        OptionsTable() {
            super(new ScriptOptionsModel());
        }

        private ScriptOptionsModel options() {
            return (ScriptOptionsModel) getModel();
        }

        private List<String> choices(int row) {
            return options().choicesByKey.get(options().keys.get(row));
        }

        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            if (column == 1 && options().isBooleanRow(row)) {
                return new DefaultCellEditor(new JCheckBox());
            }
            if (column == 1 && choices(row) != null) {
                return new DefaultCellEditor(new JComboBox<>(choices(row).toArray(String[]::new)));
            }
            return super.getCellEditor(row, column);
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            if (column == 1 && options().isBooleanRow(row)) {
                TableCellRenderer checkBox = getDefaultRenderer(Boolean.class);
                return (table, value, selected, focused, r, c) ->
                        checkBox.getTableCellRendererComponent(table, Boolean.valueOf(String.valueOf(value)), selected, focused, r, c);
            }
            return super.getCellRenderer(row, column);
        }
    }

    /**
     * "all", then every probe in its group, each with its last result.
     */
    private final class ProbeTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return ApiSmokeTest.getProbeEntries().size() + 1;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return List.of("Group", "Probe", "Last result").get(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (row == 0) {
                return column == 1 ? "all" : "";
            }
            ApiSmokeTest.ProbeEntry entry = ApiSmokeTest.getProbeEntries().get(row - 1);
            return switch (column) {
                case 0 -> entry.group();
                case 1 -> entry.label();
                default -> optionModels.get(smokeTest).getValue(ApiSmokeTest.statusConfigKey(entry.id()));
            };
        }
    }

    /**
     * Keeps every entry and hands each new one to the listeners on the thread that wrote it, which
     * is often a client or script thread.
     */
    public static final class ActivityLog {
        public enum Level { INFO, WARN, ERROR }

        /**
         * source is the profile or script id that wrote the entry; error is null except for errors.
         */
        public record Entry(Instant time, Level level, String source, String message, Throwable error) {
        }

        private final List<Entry> entries = new ArrayList<>();
        private final List<Consumer<Entry>> listeners = new CopyOnWriteArrayList<>();

        public void log(String source, String message) {
            add(new Entry(Instant.now(), Level.INFO, source, message, null));
        }

        public void info(String source, String message) {
            log(source, message);
        }

        public void warn(String source, String message) {
            add(new Entry(Instant.now(), Level.WARN, source, message, null));
        }

        public void error(String source, String message, Throwable error) {
            add(new Entry(Instant.now(), Level.ERROR, source, message, error));
        }

        public synchronized List<Entry> entries() {
            return List.copyOf(entries);
        }

        public void addListener(Consumer<Entry> listener) {
            listeners.add(listener);
        }

        private void add(Entry entry) {
            synchronized (this) {
                entries.add(entry);
            }
            listeners.forEach(listener -> listener.accept(entry));
        }
    }
}
