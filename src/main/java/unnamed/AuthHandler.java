package unnamed;

/** Receives the Authorization header of requests, where one is set. */
public abstract class AuthHandler {
    static AuthHandler instance;

    abstract void handle(HostInfo location, String authorization);
}
