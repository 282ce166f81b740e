/*
 * Acts as the log sink when a display is present: write hands each text to the event thread, which
 * appends it to a read-only text area. A card panel holds three views, the log, the surf set list
 * and the mirror report names, and the show methods switch the card on the event thread and raise
 * the window. The Online check box and the settings label in the top bar reflect
 * Settings.instance, and a click on the check box saves the settings at once.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The main window: the log lines the proxy writes, the online switch, the update button and the
 * settings; its other views list the surf sets and the mirror reports.
 */
public final class MainFrame extends LogSink {
    final JFrame frame = new JFrame(AppSettings.appName);
    final JTextArea logView = new JTextArea(25, 80);
    final JScrollPane logPane = new JScrollPane(logView);
    final JButton updateButton = new JButton("Update");
    final JCheckBox enabledCheckBox = new JCheckBox("Online", true);
    final JLabel settingsView = new JLabel();
    /**
     * Holds one line per surf set, the name, a colon and its archives, rebuilt each time
     * showSurfSet runs.
     */
    final DefaultListModel<String> surfSets = new DefaultListModel<>();
    final JList<String> surfSetList = new JList<>(surfSets);
    final DefaultListModel<String> mirrors = new DefaultListModel<>();
    final CardLayout cards = new CardLayout();
    /**
     * The cards are added under the names "main", "surfSet" and "mirror", and show must be given
     * exactly one of them.
     */
    final JPanel views = new JPanel(cards);

    MainFrame() {
        Settings settings = Settings.instance;
        logView.setEditable(false);
        JPanel main = new JPanel(new BorderLayout());
        main.add(logPane, BorderLayout.CENTER);
        views.add(main, "main");
        views.add(new JScrollPane(surfSetList), "surfSet");
        views.add(new JScrollPane(new JList<>(mirrors)), "mirror");
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(enabledCheckBox);
        bar.add(updateButton);
        bar.add(settingsView);
        // Overrides the true given in the constructor, so the box starts from the saved online
        // state.
        enabledCheckBox.setSelected(settings.online);
        // The new state is set before saving, so if save fails the error is only written to the
        // log and the proxy stays switched in memory.
        enabledCheckBox.addActionListener(e -> {
            settings.setOnline(enabledCheckBox.isSelected());
            try {
                settings.save();
            } catch (IOException ex) {
                write(ex + "\n");
            }
            showSettings(settings.proxySettings);
        });
        updateButton.addActionListener(e -> settings.proxySettings.applyUpdate());
        frame.add(bar, BorderLayout.NORTH);
        frame.add(views, BorderLayout.CENTER);
        showSettings(settings.proxySettings);
        // Hides the log pane right away when displayProtocol is off.
        updateLogView();
        frame.pack();
        // Closing the window ends the whole program, listeners included.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    @Override
    public void write(String text) {
        // Handler threads call this; invokeLater runs the appends on the event thread in the order
        // they were queued, so log lines keep their order.
        SwingUtilities.invokeLater(() -> logView.append(text));
    }

    /** Lists each surf set with its archives. */
    void showSurfSet() {
        SwingUtilities.invokeLater(() -> {
            SurfSetList sets = Settings.instance.surfSets;
            surfSets.clear();
            for (int i = 0; i < sets.getSize(); ++i) {
                StringBuilder sb = new StringBuilder(sets.get(i).name).append(':');
                for (File archive : sets.get(i).archives) {
                    sb.append(' ').append(archive);
                }
                surfSets.addElement(sb.toString());
            }
            surfSetList.setSelectedIndex(sets.indexOf(Settings.instance.proxySettings.surfSetName));
            show("surfSet");
        });
    }

    /** Shows the log; reset scrolls it to the last line. */
    void showMain(boolean reset) {
        SwingUtilities.invokeLater(() -> {
            if (reset) {
                // Moving the caret to the document length makes the text area scroll to the last
                // line.
                logView.setCaretPosition(logView.getDocument().getLength());
            }
            show("main");
        });
    }

    /** Lists the mirror reports. */
    void showMirror() {
        SwingUtilities.invokeLater(() -> {
            mirrors.clear();
            // list gives null when the folder is missing or cannot be read; the view then shows an
            // empty list.
            String[] names = new File(Settings.instance.dataDir, "report/mirror").list();
            for (String name : names == null ? new String[0] : names) {
                mirrors.addElement(name);
            }
            show("mirror");
        });
    }

    /**
     * Touches Swing components, so it is only called from inside invokeLater blocks.
     */
    private void show(String view) {
        cards.show(views, view);
        frame.toFront();
    }

    void selectSurfSet(SurfSet set) {
        SwingUtilities.invokeLater(() -> surfSetList.setSelectedIndex(Settings.instance.surfSets.indexOf(set.name)));
    }

    /** Shows the options with their values. */
    void showSettings(Object settings) {
        // The text is built on the caller's thread; only setText runs on the event thread.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> option : OptionsPage.current().entrySet()) {
            sb.append(option.getKey()).append('=').append(option.getValue()).append("  ");
        }
        SwingUtilities.invokeLater(() -> settingsView.setText(sb.toString()));
    }

    /** Shows the log lines or hides them, as isDisplayProtocol says. */
    void updateLogView() {
        SwingUtilities.invokeLater(() -> {
            // With the pane hidden the main card is empty; revalidate lays the panel out again so
            // the change shows.
            logPane.setVisible(Settings.instance.displayProtocol);
            views.revalidate();
        });
    }
}
