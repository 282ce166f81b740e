/*
 * Keeps surf sets in the order added and finds them by name. Settings.load adds "default" first,
 * so index 0 is that set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The surf sets, found by name. */
public final class SurfSetList {
    private final List<SurfSet> sets = new ArrayList<>();

    /**
     * The first set with the name wins; -1 means none has it.
     */
    int indexOf(String name) {
        for (int i = 0; i < sets.size(); ++i) {
            if (sets.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    SurfSet get(int index) {
        return sets.get(index);
    }

    int getSize() {
        return sets.size();
    }

    void add(SurfSet set) {
        sets.add(set);
    }
}
