/*
 * Exercises option changes, surf sets, the pending update and the Swing main window by sending
 * requests to the running proxy. It then inspects Settings.instance, the settings file in DATA and
 * the MainFrame held by LogSink.instance. It reaches ProxyTestSupport's helpers through a static
 * import, and local asks for a path on the proxy's own address through get. window first lets the
 * Swing event queue drain so that changes queued by a request are visible, and view reports which
 * of the three stacked views is showing. The last test starts a second program without DISPLAY to
 * check console logging and stored options.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ProxyTestSupport.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The options, the surf sets, the pending update and the main window. Runs in a JVM of its
 * own on a display (.ci/run starts Xvfb): the display is asked for before ProxyTestSupport makes the
 * JVM headless, so Main opens the window as it does for a user.
 */
class OptionsWindowTest {
    /**
     * Read when the class is initialised; window refuses to run when no display was found.
     */
    static final boolean HEADLESS = GraphicsEnvironment.isHeadless();
    static final Settings SETTINGS = Settings.instance;

    static String local(String path) throws Exception {
        return get("http://127.0.0.1:" + PORT + path);
    }

    /** The window, once the updates queued for it have run. */
    static MainFrame window() throws Exception {
        assertFalse(HEADLESS, "no display");
        // Running an empty task and waiting for it means every event queued earlier, such as
        // window updates triggered by a request, has run before the window is read.
        SwingUtilities.invokeAndWait(() -> { });
        // The cast relies on the log sink being a MainFrame; any other sink throws
        // ClassCastException.
        return (MainFrame) LogSink.instance;
    }

    /**
     * Returns the name of the first visible child of views, in child order main, surfSet, mirror,
     * or null when none is visible.
     */
    static String view(MainFrame window) {
        String[] names = {"main", "surfSet", "mirror"};
        for (int i = 0; i < names.length; ++i) {
            if (window.views.getComponent(i).isVisible()) {
                return names[i];
            }
        }
        return null;
    }

    @Test
    void optionsAreAppliedStoredListedAndRedirect() throws Exception {
        // no is applied, shown as selected and stored as logging=false. maybe is neither yes nor
        // no, so displayProtocol stays true.
        String config = local("/config?isLogBrowser=no&isDisplayProtocol=maybe");
        assertEquals(200, status(config));
        assertTrue(body(config).contains("<select name='isLogBrowser'><option>yes</option><option selected='selected'>no"));
        assertFalse(SETTINGS.logging);
        assertTrue(SETTINGS.displayProtocol, "an unknown value keeps the setting");
        assertTrue(Files.readString(new File(DATA, "config/settings.properties").toPath()).contains("logging=false"));
        assertTrue(body(local("/firefox")).contains("<form action='/firefox'"));

        // The start page lists each known option passed, with its value and changed or unchanged.
        // Here isOnline comes before isLogBrowser, the reverse of the query order, and the bogus
        // key is not listed.
        String page = body(local("/?isLogBrowser=yes&isOnline=yes&bogus=1"));
        assertTrue(page.contains("<tr><th>isOnline</th><td>yes</td><td>unchanged</td></tr>"
            + "<tr><th>isLogBrowser</th><td>yes</td><td>changed</td></tr></table>"), page);

        // While offline, the origin page is not requested; the answer instead offers a link that
        // turns online back on and carries the wanted URL.
        local("/?isOnline=no");
        String wanted = origin() + "/offline?a=b";
        page("/offline", ex -> send(ex, 200, "text/plain", "net"));
        String offline = body(get(wanted));
        assertEquals(0, hits("/offline?a=b"), "offline: the cache alone");
        String link = "?isOnline=yes&amp;url=" + wanted + "'";
        assertTrue(offline.contains(link), offline);
        // The link is followed as a real query: &amp; becomes & and the closing quote is dropped,
        // giving /?isOnline=yes&url=<wanted>. It redirects with 302 to the wanted URL, which then
        // reaches the origin.
        String back = local("/" + link.replace("&amp;", "&").replace("'", ""));
        assertEquals(302, status(back));
        assertTrue(back.contains("Location: " + wanted + "\r\n"), back);
        assertEquals("net", body(get(wanted)));
    }

    @Test
    void surfSetBecomesActiveAndIsListed() throws Exception {
        // Appends a surfSet.work entry naming a folder in DATA and reloads the settings, so that
        // the set can be chosen by name.
        File work = new File(DATA, "work");
        Files.writeString(new File(DATA, "config/settings.properties").toPath(), "surfSet.work=" + work + "\n",
            StandardOpenOption.APPEND);
        SETTINGS.load(DATA);
        page("/surf", ex -> send(ex, 200, "text/plain", "surf"));
        try {
            // Choosing work is reported as changed, and the next cached copy lands under the work
            // folder. An unknown set name leaves work in place and is reported unchanged.
            assertTrue(body(local("/?surfSet=work")).contains("<tr><th>surfSet</th><td>work</td><td>changed</td></tr>"));
            get(origin() + "/surf");
            assertTrue(cached("/surf").isFile() && cached("/surf").getPath().startsWith(work.getPath()));
            assertTrue(body(local("/?surfSet=nothing")).contains("<tr><th>surfSet</th><td>work</td><td>unchanged</td></tr>"));
            assertEquals("work", SETTINGS.proxySettings.surfSetName);
            // The listing shows default in bold and 1 next to the work folder.
            String list = body(local("/surfSet.html"));
            assertTrue(list.contains("<b>default</b>") && list.contains("<th>" + work + "</th><td>1</td>"), list);
        } finally {
            // Switching back to default in finally keeps later tests on the default set even if an
            // assertion failed.
            local("/?surfSet=default");
        }
    }

    @Test
    void pendingUpdateRunsThroughTheWindowsButton() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // pendingUpdate is set to a counter so that its runs can be seen; while it is set, the
        // start page links /update/?update=off.
        SETTINGS.proxySettings.pendingUpdate = runs::incrementAndGet;
        assertTrue(body(local("/")).contains("/update/?update=off"));
        // The window must exist before ?update is asked for. Afterwards the update has run exactly
        // once, is cleared, and the start page no longer offers the link.
        window();
        local("/?update");
        assertEquals(1, runs.get());
        assertNull(SETTINGS.proxySettings.pendingUpdate);
        assertFalse(body(local("/")).contains("/update/?update=off"));
    }

    @Test
    void windowShowsTheLogAndFollowsTheCommands() throws Exception {
        page("/logged", ex -> send(ex, 404, "text/plain", "gone"));
        get(origin() + "/logged");
        MainFrame window = window();
        // A 404 fetched through the proxy appears in the window's log as the URL followed by
        // (404).
        assertTrue(window.logView.getText().contains(origin() + "/logged (404)"), window.logView.getText());

        // Each gui command answers 302 and switches the visible view; mainMenu shows the view
        // named main.
        for (String view : new String[] {"surfSet", "mirror", "mainMenu"}) {
            assertEquals(302, status(local("/?gui=" + view)));
            assertEquals(view.replace("mainMenu", "main"), view(window()));
        }
        // The first surf set entry in the window starts with default: followed by the first
        // archive folder of the first configured set.
        assertTrue(window.surfSets.get(0).startsWith("default: " + SETTINGS.surfSets.get(0).archives[0]));
        // option must open exactly one dialog, which is disposed here so it does not stay open for
        // later tests.
        local("/?gui=option");
        window();
        int dialogs = 0;
        for (Window shown : Window.getWindows()) {
            if (shown instanceof JDialog && shown.isShowing()) {
                ++dialogs;
                shown.dispose();
            }
        }
        assertEquals(1, dialogs);

        // Going offline unchecks enabledCheckBox and shows isOnline=no in the settings text, and
        // isDisplayProtocol=no hides the log pane. Turning both back on must restore them, read
        // after a fresh wait.
        local("/?isOnline=no&isDisplayProtocol=no");
        window = window();
        assertFalse(window.enabledCheckBox.isSelected());
        assertTrue(window.settingsView.getText().contains("isOnline=no"));
        assertFalse(window.logPane.isVisible());
        local("/?isOnline=yes&isDisplayProtocol=yes");
        assertTrue(window().enabledCheckBox.isSelected() && window().logPane.isVisible());
    }

    @Test
    @Timeout(60)
    void withoutDisplayTheRestartedProgramLogsToTheConsoleWithTheStoredOptions() throws Exception {
        // The settings file is copied while isLogBrowser is no, with port and securePort rewritten
        // to free ports. The running proxy is then set back to yes, so a no in the child can only
        // come from the copied file.
        local("/?isLogBrowser=no");
        File data = Files.createTempDirectory("restart").toFile();
        int port = freePort();
        new File(data, "config").mkdirs();
        Files.writeString(new File(data, "config/settings.properties").toPath(),
            Files.readString(new File(DATA, "config/settings.properties").toPath())
                .replaceAll("(?m)^port=.*", "port=" + port).replaceAll("(?m)^securePort=.*", "securePort=" + freePort()));
        local("/?isLogBrowser=yes");
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "unnamed.Main", data.getPath()).redirectErrorStream(true);
        // Without DISPLAY the child runs headless and logs to the console. Lines are read until
        // its listening line appears, and a null line means the stream ended without it.
        builder.environment().remove("DISPLAY");
        Process program = builder.start();
        try (BufferedReader console = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
            String line;
            while ((line = console.readLine()) != null && !line.startsWith("Listening on 127.0.0.1:" + port)) {
            }
            assertTrue(line != null, "console log");
            String config = body(request(port, "GET /config HTTP/1.1", "Host: 127.0.0.1:" + port));
            assertTrue(config.contains("<select name='isLogBrowser'><option>yes</option><option selected='selected'>no"));
            // ?exit ends the child, and destroy in finally stops it if an assertion failed before
            // this line.
            request(port, "GET /?exit HTTP/1.1", "Host: 127.0.0.1:" + port);
        } finally {
            program.destroy();
        }
    }
}
