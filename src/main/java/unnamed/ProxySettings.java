package unnamed;

/** The active surf set's proxy options. */
public final class ProxySettings {
    String surfSetName = "default";
    boolean enabled = true;
    Object pendingUpdate;

    void applyUpdate() {
        pendingUpdate = null;
    }

    void store() {
    }
}
