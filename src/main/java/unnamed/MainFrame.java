package unnamed;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The main window: the log lines the proxy writes, and its switches. */
public final class MainFrame extends LogSink {
    final JFrame frame = new JFrame("Proxy");
    final JTextArea logView = new JTextArea(25, 80);
    final JButton updateButton = new JButton("Update");
    final JCheckBox enabledCheckBox = new JCheckBox("Online", true);

    MainFrame() {
        logView.setEditable(false);
        frame.add(enabledCheckBox, BorderLayout.NORTH);
        frame.add(new JScrollPane(logView), BorderLayout.CENTER);
        frame.add(updateButton, BorderLayout.SOUTH);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    @Override
    public void write(String text) {
        SwingUtilities.invokeLater(() -> logView.append(text));
    }

    void showSurfSet() {
    }

    void showMain(boolean reset) {
    }

    void showMirror() {
    }

    void selectSurfSet(SurfSet set) {
    }

    void showSettings(Object settings) {
    }

    void updateLogView() {
    }
}
