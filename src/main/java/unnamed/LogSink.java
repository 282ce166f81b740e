package unnamed;

/** Where log lines go: the console, or the main window when one is shown. */
public class LogSink {
    public static LogSink instance = new LogSink();

    public void write(String text) {
        System.out.print(text);
        System.out.flush();
    }

    public void writeLine(String line) {
        write(line);
    }
}
