/*
 * Keeps a concurrent set of block positions, each identified by world UUID and x, y and z
 * coordinates. protect adds a position, isProtected tests membership and clear empties the whole
 * set.
 */
package de.torvilix.sliceworld;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe set of block positions marked as protected portal blocks. */
public final class ProtectedPortalBlocks {
    private final Set<BlockKey> blocks = ConcurrentHashMap.newKeySet();

    public void protect(UUID worldId, int x, int y, int z) {
        blocks.add(new BlockKey(worldId, x, y, z));
    }

    public boolean isProtected(UUID worldId, int x, int y, int z) {
        return blocks.contains(new BlockKey(worldId, x, y, z));
    }

    public void clear() {
        blocks.clear();
    }

    /**
     * Record equality over all four components lets a freshly built key match a stored one.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {
    }
}
