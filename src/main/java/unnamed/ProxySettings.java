package unnamed;

/** The active profile: its surf set, and an update waiting to be applied. */
public final class ProxySettings {
    String surfSetName = "default";
    /** An update waiting to be applied, or null. Nothing in the program sets one yet. */
    Runnable pendingUpdate;

    /** Runs the pending update once. */
    void applyUpdate() {
        Runnable update = pendingUpdate;
        pendingUpdate = null;
        if (update != null) {
            update.run();
        }
    }

    /** Puts the profile into the settings file's keys; Settings.save writes them. */
    void store() {
        Settings.instance.properties.setProperty("surfSet", surfSetName);
    }
}
