/*
 * Checks the slice chosen for each chunk and the arithmetic of Slice. The choice must repeat for
 * the same seed and chunk, stay inside the chunk and the world's height, and leave between a tenth
 * and three tenths of chunks empty. A Slice keeps a band across its axis, horizontally and
 * vertically, with the start included and the end excluded. Its centre lies mid-band across and at
 * 8 along, and a world too low for the tallest band is refused.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SliceSelectorTest {

    @Test
    void sameInputGivesSameSlice() {
        // Regenerated chunks must get the layout they had before.
        assertEquals(SliceSelector.forChunk(42L, 3, -7, -64, 320), SliceSelector.forChunk(42L, 3, -7, -64, 320));
    }

    @Test
    void slicesStayInsideChunkAndWorldAndAboutOneInFiveIsEmpty() {
        for (final int[] world : new int[][] {{-64, 320}, {0, 256}}) {
            int empty = 0;
            for (int cx = -20; cx < 20; cx++) {
                for (int cz = -20; cz < 20; cz++) {
                    final Slice slice = SliceSelector.forChunk(1234L, cx, cz, world[0], world[1]);
                    final String at = cx + "," + cz + ": " + slice;
                    assertTrue(slice.width() >= 5 && slice.width() <= 16, at);
                    assertTrue(slice.start() >= 0 && slice.start() + slice.width() <= 16, at);
                    assertTrue(slice.height() >= 3 && slice.height() <= 5, at);
                    assertTrue(slice.minY() >= world[0] && slice.minY() + slice.height() <= world[1], at);
                    empty += slice.empty() ? 1 : 0;
                }
            }
            // 160 and 480 are 10% and 30% of the 40 x 40 = 1600 chunks tried.
            assertTrue(empty >= 160 && empty <= 480, "empty chunks: " + empty + " of 1600");
        }
    }

    @Test
    void emptySliceKeepsNothing() {
        // Even a full-width band from level 0 keeps no column and no level once the empty flag is
        // set.
        final Slice slice = new Slice(true, Slice.Axis.X, 0, 16, 0, 5);
        for (int a = 0; a < 16; a++) {
            assertFalse(slice.keepsY(a));
            for (int b = 0; b < 16; b++) {
                assertFalse(slice.keeps(a, b));
            }
        }
    }

    @Test
    void bandIsMeasuredAcrossTheAxisWithExclusiveEnds() {
        // Arguments are the empty flag, axis, start 3, width 7, minY 10 and height 4, so the band
        // covers 3 to 9 and levels 10 to 13.
        final Slice alongX = new Slice(false, Slice.Axis.X, 3, 7, 10, 4);
        // Axis X: local Z decides, local X does not matter.
        assertTrue(alongX.keeps(15, 3) && alongX.keeps(0, 9));
        assertFalse(alongX.keeps(5, 2) || alongX.keeps(5, 10));
        final Slice alongZ = new Slice(false, Slice.Axis.Z, 3, 7, 10, 4);
        assertTrue(alongZ.keeps(3, 15) && alongZ.keeps(9, 0));
        assertFalse(alongZ.keeps(2, 5) || alongZ.keeps(10, 5));
        assertTrue(alongX.keepsY(10) && alongX.keepsY(13));
        assertFalse(alongX.keepsY(9) || alongX.keepsY(14));
    }

    @Test
    void centreIsMidBandAcrossAndEightAlong() {
        // Width 7 rounds down: 3 + 7 / 2 = 6.
        final Slice alongX = new Slice(false, Slice.Axis.X, 3, 7, 0, 3);
        assertEquals(8, alongX.centerLocalX());
        assertEquals(6, alongX.centerLocalZ());
        final Slice alongZ = new Slice(false, Slice.Axis.Z, 3, 7, 0, 3);
        assertEquals(6, alongZ.centerLocalX());
        assertEquals(8, alongZ.centerLocalZ());
    }

    @Test
    void worldLowerThanTallestBandIsRefused() {
        // 10 to 14 gives four levels, one fewer than the tallest band of 5; 10 to 15 gives exactly
        // five.
        assertThrows(IllegalArgumentException.class, () -> SliceSelector.forChunk(0L, 0, 0, 10, 14));
        assertDoesNotThrow(() -> SliceSelector.forChunk(0L, 0, 0, 10, 15));
    }
}
