package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.LongToIntFunction;

/**
 * The nearest aquifer centres of a point, for the aquifer's cached path. A point (x, y, z) searches the window of
 * 2 x 3 x 2 grid cells from ({@code floorDiv(x - 5, 16)}, {@code floorDiv(y + 1, 12) - 1}, {@code floorDiv(z - 5,
 * 16)}), visited x outermost, then y, then z, as the aquifer's own {@code computeSubstance} does; so only grid
 * cells that the aquifer itself asks for are located. One instance per aquifer, used by its thread only.
 */
public final class AquiferCenterCache {
    /** Aquifer grid cell to the packed position of that cell's centre. */
    public interface CenterLocator {
        long location(int gridX, int gridY, int gridZ);
    }

    /** Cells per search window. */
    private static final int CANDIDATES = 12;

    private final CenterLocator locator;
    private final LongToIntFunction fluidLevel;
    /** Highest fluid level of each window's centres, by packed window. */
    private final Long2IntOpenHashMap fluidTops = new Long2IntOpenHashMap();
    /** The current window's first cell and its centres in visiting order, packed and as x, y, z. */
    private int windowX = Integer.MIN_VALUE;
    private int windowY;
    private int windowZ;
    private final long[] centers = new long[CANDIDATES];
    private final int[] coords = new int[CANDIDATES * 3];

    public long firstPosition;
    public long secondPosition;
    public long thirdPosition;
    public int firstDistance;
    public int secondDistance;
    public int thirdDistance;

    public AquiferCenterCache(CenterLocator locator, LongToIntFunction fluidLevel) {
        this.locator = locator;
        this.fluidLevel = fluidLevel;
        // MIN_VALUE marks a window not yet computed; a window whose top really is MIN_VALUE is
        // recomputed on each call.
        fluidTops.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * Whether the point lies at or above the fluid level of every centre of its window. There the aquifer answers
     * air for every non-positive density (unless the global fluid is lava): the nearest centre holds air at that
     * height and every pressure between two centres is 0. The answer depends only on the point's window and y, and
     * the window's x and z change at most once across a noise cell, so a true answer at a cell's four corner
     * columns holds for every column of the cell at that y.
     */
    public boolean isAboveAllFluid(int x, int y, int z) {
        // E.g. x 20 gives floorDiv(15, 16) = 0 and x 4 gives floorDiv(-1, 16) = -1; y 10 gives
        // floorDiv(11, 12) - 1 = -1.
        int gridX = Math.floorDiv(x - 5, 16);
        int gridY = Math.floorDiv(y + 1, 12) - 1;
        int gridZ = Math.floorDiv(z - 5, 16);
        // gridX and gridZ take 22 bits each and gridY 20; grid coordinates wider than that would
        // share a key.
        long key = ((long) (gridX & 0x3FFFFF) << 42) | ((long) (gridY & 0xFFFFF) << 22) | (gridZ & 0x3FFFFF);
        int top = fluidTops.get(key);
        if (top == Integer.MIN_VALUE) {
            selectWindow(gridX, gridY, gridZ);
            for (long center : centers) {
                top = Math.max(top, fluidLevel.applyAsInt(center));
            }
            fluidTops.put(key, top);
        }
        // At or above: y equal to the top counts as above all fluid.
        return y >= top;
    }

    /**
     * Sets the nearest, second and third centres of the point and their squared distances: a candidate displaces
     * a kept one only if strictly nearer, so on ties the earlier visited stays ahead.
     */
    public void findNearest(int x, int y, int z) {
        // The same window as isAboveAllFluid uses.
        selectWindow(Math.floorDiv(x - 5, 16), Math.floorDiv(y + 1, 12) - 1, Math.floorDiv(z - 5, 16));
        long nearest1 = 0L;
        long nearest2 = 0L;
        long nearest3 = 0L;
        int distance1 = Integer.MAX_VALUE;
        int distance2 = Integer.MAX_VALUE;
        int distance3 = Integer.MAX_VALUE;
        for (int i = 0; i < CANDIDATES; i++) {
            int dx = coords[3 * i] - x;
            int dy = coords[3 * i + 1] - y;
            int dz = coords[3 * i + 2] - z;
            int d = dx * dx + dy * dy + dz * dz;
            // Strict comparisons keep the earlier visited candidate ahead on ties.
            if (d < distance1) {
                nearest3 = nearest2;
                distance3 = distance2;
                nearest2 = nearest1;
                distance2 = distance1;
                nearest1 = centers[i];
                distance1 = d;
            } else if (d < distance2) {
                nearest3 = nearest2;
                distance3 = distance2;
                nearest2 = centers[i];
                distance2 = d;
            } else if (d < distance3) {
                nearest3 = centers[i];
                distance3 = d;
            }
        }
        firstPosition = nearest1;
        secondPosition = nearest2;
        thirdPosition = nearest3;
        firstDistance = distance1;
        secondDistance = distance2;
        thirdDistance = distance3;
    }

    /** Locates the centres of the window from (gridX, gridY, gridZ) unless it is the current one. */
    private void selectWindow(int gridX, int gridY, int gridZ) {
        // Consecutive points in one window reuse the located centres.
        if (gridX == windowX && gridY == windowY && gridZ == windowZ) {
            return;
        }
        int i = 0;
        for (int gx = gridX; gx <= gridX + 1; gx++) {
            for (int gy = gridY; gy <= gridY + 2; gy++) {
                for (int gz = gridZ; gz <= gridZ + 1; gz++) {
                    long center = locator.location(gx, gy, gz);
                    centers[i] = center;
                    // x is the top 26 bits, z bits 12 to 37 and y the low 12 bits, each
                    // sign-extended by the shift pair.
                    coords[3 * i] = (int) (center >> 38);
                    coords[3 * i + 1] = (int) (center << 52 >> 52);
                    coords[3 * i + 2] = (int) (center << 26 >> 38);
                    i++;
                }
            }
        }
        windowX = gridX;
        windowY = gridY;
        windowZ = gridZ;
    }
}
