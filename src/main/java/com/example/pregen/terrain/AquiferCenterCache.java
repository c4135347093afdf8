package com.example.pregen.terrain;

import java.util.function.LongToIntFunction;

/** The nearest aquifer centres of a point, for the aquifer's cached path. Not written yet. */
public final class AquiferCenterCache {
    /** Aquifer grid cell to the packed position of that cell's centre. */
    public interface CenterLocator {
        long location(int gridX, int gridY, int gridZ);
    }

    public long firstPosition;
    public long secondPosition;
    public long thirdPosition;
    public int firstDistance;
    public int secondDistance;
    public int thirdDistance;

    public AquiferCenterCache(CenterLocator locator, LongToIntFunction fluidLevel) {
        throw new UnsupportedOperationException("the aquifer centre cache is not implemented yet");
    }

    public boolean isAboveAllFluid(int x, int y, int z) {
        throw new UnsupportedOperationException("the aquifer centre cache is not implemented yet");
    }

    public void findNearest(int x, int y, int z) {
        throw new UnsupportedOperationException("the aquifer centre cache is not implemented yet");
    }
}
