/*
 * Derives a chunk's Slice only from the world seed, the chunk coordinates and the world height,
 * with no stored state.
 */
package de.torvilix.sliceworld;

import java.util.SplittableRandom;

/** Pure deterministic layout so each chunk is independent and reproducible. */
public final class SliceSelector {

    private SliceSelector() {
    }

    public static Slice forChunk(final long worldSeed,
                                 final int chunkX,
                                 final int chunkZ,
                                 final int worldMinY,
                                 final int worldMaxY) {
        // Without this check, the range for minY below could be empty.
        if (worldMaxY - worldMinY < Slice.MAX_HEIGHT) {
            throw new IllegalArgumentException("The world height must be at least " + Slice.MAX_HEIGHT);
        }

        final long mixed = worldSeed
                ^ ((long) chunkX * 0x9E3779B97F4A7C15L)
                ^ ((long) chunkZ * 0xC2B2AE3D27D4EB4FL);
        final SplittableRandom random = new SplittableRandom(mix64(mixed));

        // Twenty of the hundred values fall below 20, so about one chunk in five is empty.
        final boolean empty = random.nextInt(100) < 20;
        final Slice.Axis axis = random.nextBoolean() ? Slice.Axis.X : Slice.Axis.Z;
        final int width = random.nextInt(Slice.MIN_WIDTH, Slice.MAX_WIDTH + 1);
        // The start keeps the band inside the chunk: width 12 allows starts 0 to 4, while width 16
        // allows only 0.
        final int start = random.nextInt(16 - width + 1);
        final int height = random.nextInt(Slice.MIN_HEIGHT, Slice.MAX_HEIGHT + 1);
        // For a world from -64 to 320 and height 5, minY is at most 315, so the band ends at 319.
        final int minY = random.nextInt(worldMinY, worldMaxY - height + 1);
        return new Slice(empty, axis, start, width, minY, height);
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
