package de.torvilix.sliceworld;

/**
 * One deterministic slice layout. Exactly one horizontal axis and one vertical
 * band are retained, so the kept area is a 3D plane/slab. A chunk may also be
 * completely empty.
 */
public record Slice(
        boolean empty,
        Axis axis,
        int start,
        int width,
        int minY,
        int height) {

    public enum Axis { X, Z }

    public static final int MIN_WIDTH = 5;
    public static final int MAX_WIDTH = 16;
    public static final int MIN_HEIGHT = 3;
    public static final int MAX_HEIGHT = 5;

    /**
     * Axis X means the band runs along X, so the band is measured across local Z, over [start,
     * start + width). An empty slice keeps nothing.
     */
    public boolean keeps(final int localX, final int localZ) {
        final int crossCoordinate = this.axis == Axis.X ? localZ : localX;
        return !this.empty
                && crossCoordinate >= this.start
                && crossCoordinate < this.start + this.width;
    }

    public boolean keepsY(final int y) {
        return !this.empty && y >= this.minY && y < this.minY + this.height;
    }

    /**
     * Along the band the centre is fixed at 8. Across it, start 3 and width 6 give 3 + 3 = 6.
     */
    public int centerLocalX() {
        return this.axis == Axis.Z ? this.start + this.width / 2 : 8;
    }

    public int centerLocalZ() {
        return this.axis == Axis.X ? this.start + this.width / 2 : 8;
    }
}
