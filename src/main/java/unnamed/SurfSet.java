package unnamed;

import java.io.File;

/** A named set of cache archives. */
public final class SurfSet {
    String name;
    File[] archives;

    SurfSet(String name, File[] archives) {
        this.name = name;
        this.archives = archives;
    }
}
