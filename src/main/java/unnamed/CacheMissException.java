package unnamed;

/** A transfer that could not give the client the page; fatal ones end in the error page. */
public class CacheMissException extends Exception {
    String body;
    private final boolean fatal;

    CacheMissException(String message, boolean fatal, String body) {
        super(message);
        this.fatal = fatal;
        this.body = body;
    }

    boolean isFatal() {
        return fatal;
    }
}
