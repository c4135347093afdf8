package net.minecraft.world.level.levelgen;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Stand-in for Minecraft 1.21.1's {@code SurfaceRules}: the rules that replace the top of the terrain by biome; here
 * only their context. Plain; written from Ultra Fast Pregen's calls.
 */
public final class SurfaceRules {
    private SurfaceRules() {
    }

    /** Where the surface rules are applied: the current block, its depths and its biome. */
    protected static final class Context {
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Supplier<Holder<Biome>> biome;
        int stoneDepthAbove;
        int stoneDepthBelow;
        int waterHeight;
        int blockY;

        Context(Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.biomeGetter = biomeGetter;
        }

        /** Moves to a block of the current column; its biome is looked up once, when first asked for. */
        void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int blockX, int blockY, int blockZ) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
            this.waterHeight = waterHeight;
            this.blockY = blockY;
            this.biome = Suppliers.memoize(() -> biomeGetter.apply(pos.set(blockX, blockY, blockZ)));
        }
    }
}
