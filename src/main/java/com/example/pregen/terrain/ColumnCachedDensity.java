package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Caches a density function per column when its value depends only on x and z. Not written yet. */
public final class ColumnCachedDensity {
    private ColumnCachedDensity() {
    }

    /** The function cached per column over the chunk from ({@code minBlockX}, {@code minBlockZ}), or the same instance. */
    public static DensityFunction wrapIfColumnConstant(DensityFunction function, int minBlockX, int minBlockZ) {
        throw new UnsupportedOperationException("the column cache is not implemented yet");
    }
}
