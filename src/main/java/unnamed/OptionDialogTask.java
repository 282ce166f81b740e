/*
 * Builds a dialog with one check box per yes/no option from OptionsPage.current, leaving out
 * surfSet, which can take more than two values. On OK, the boxes become yes/no parameters that the
 * general and proxy option parsers apply to the shared Settings. The settings are then saved, and
 * the main window's switch, settings label and log view are refreshed.
 */
package unnamed;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

/** Opens the options dialog of the main window: a check box for each yes/no option. */
public final class OptionDialogTask implements Runnable {
    private final MainFrame owner;

    OptionDialogTask(MainFrame owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JDialog dialog = new JDialog(owner.frame, "Options");
        dialog.setLayout(new GridLayout(0, 1));
        // Insertion order keeps the boxes, and the parameters built from them, in the order
        // current lists the options.
        Map<String, JCheckBox> boxes = new LinkedHashMap<>();
        for (Map.Entry<String, String> option : OptionsPage.current().entrySet()) {
            if (!"surfSet".equals(option.getKey())) {
                // A box starts checked only when the value is exactly "yes".
                boxes.put(option.getKey(), new JCheckBox(option.getKey(), "yes".equals(option.getValue())));
                dialog.add(boxes.get(option.getKey()));
            }
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            Settings settings = Settings.instance;
            QueryParams params = new QueryParams(boxes.size());
            boxes.forEach((key, box) -> params.put(key, box.isSelected() ? "yes" : "no"));
            // Receives whatever the parsers record; the dialog does not read it afterwards.
            Map changes = new LinkedHashMap();
            GeneralOptionParser.apply(params, changes, settings);
            ProxyOptionParser.apply(params, changes, settings.proxySettings);
            try {
                settings.save();
            } catch (IOException ex) {
                owner.write(ex + "\n");
            }
            // setSelected fires no action event, so the window's own listener does not save a
            // second time.
            owner.enabledCheckBox.setSelected(settings.online);
            owner.showSettings(settings.proxySettings);
            owner.updateLogView();
            dialog.dispose();
        });
        dialog.add(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner.frame);
        dialog.setVisible(true);
    }
}
