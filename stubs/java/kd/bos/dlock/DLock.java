// Stand-in of the host platform (kd.bos): a lock by name, held process-wide.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String name;
    private boolean holding;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    public boolean tryLock() {
        holding = holding || HELD.add(name);
        return holding;
    }

    @Override
    public void close() {
        if (holding) {
            HELD.remove(name);
            holding = false;
        }
    }
}
