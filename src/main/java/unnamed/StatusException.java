package unnamed;

/** A failed transfer with the HTTP status to report. */
public class StatusException extends Exception {
    int status;

    StatusException(int status, String message) {
        super(message);
        this.status = status;
    }
}
