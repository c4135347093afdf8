package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a {@code NoiseChunk.FlatCache}'s 2D {@code values} grid. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public interface FlatCacheAccessor {
    /**
     * This is the live 2D array; writing into it changes what the cache returns later.
     */
    @Accessor("values")
    double[][] pregen$getValues();
}
