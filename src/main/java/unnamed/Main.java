/*
 * Loads the settings from the data folder, makes the main window the log sink unless the
 * environment has no display, then starts the plain and TLS listeners and logs where they listen.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import java.io.File;

/** Starts the program: settings from the data folder (argument, default ./data), then the listeners. */
public final class Main {
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.instance;
        // With no argument, the folder is the relative path data, resolved against the working
        // directory.
        settings.load(new File(args.length > 0 ? args[0] : "data"));
        if (!GraphicsEnvironment.isHeadless()) {
            // Anything logged before this line went to the console; every later write through
            // LogSink.instance goes to the window.
            LogSink.instance = new MainFrame();
        }
        new ProxyServer(settings.bindAddress, settings.port).start();
        new SecureProxyServer(settings.bindAddress, settings.securePort).start();
        LogSink.instance.writeLine("Listening on " + settings.serverAddress() + ", TLS on port " + settings.securePort + '\n');
    }
}
