package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * One biome supplier per surface-rule context, reset for each block instead of a new
 * memoized supplier per block. Like the memoized supplier it replaces, it looks the
 * biome up at most once per {@link #reset}, and only when asked.
 */
public final class ReusableBiomeSupplier implements Supplier<Holder<Biome>> {
    /**
     * Volatile, so a change made on one thread is seen by every thread on its next read.
     */
    public static volatile boolean enabled = true;

    private final Function<BlockPos, Holder<Biome>> biomeGetter;
    private final BlockPos.MutableBlockPos pos;
    private int blockX;
    private int blockY;
    private int blockZ;
    /**
     * Null means the biome has not been looked up since the last reset.
     */
    private Holder<Biome> biome;

    public ReusableBiomeSupplier(Function<BlockPos, Holder<Biome>> biomeGetter, BlockPos.MutableBlockPos pos) {
        this.biomeGetter = biomeGetter;
        this.pos = pos;
    }

    /** Moves the supplier to a block and forgets the last answer. */
    public void reset(int blockX, int blockY, int blockZ) {
        // Only records the block; the lookup waits until get() asks, and may never happen.
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.biome = null;
    }

    @Override
    public Holder<Biome> get() {
        // A getter that returns null is asked again on every call until it returns a biome.
        if (biome == null) {
            // pos belongs to the caller, so each lookup overwrites whatever position it held.
            biome = biomeGetter.apply(pos.set(blockX, blockY, blockZ));
        }
        return biome;
    }
}
