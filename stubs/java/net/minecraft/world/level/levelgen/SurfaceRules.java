package net.minecraft.world.level.levelgen;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft 1.21.1's {@code SurfaceRules}: the rules that replace the default block near the top of
 * the terrain by biome, and their context. Plain; written from Ultra Fast Pregen's calls.
 */
public final class SurfaceRules {
    /** Depth (in solid blocks from the open space above) down to which top blocks are placed. */
    private static final int MAX_DEPTH = 6;
    private static final Holder<Biome> OCEAN = Biome.byId("minecraft:ocean");
    private static final Holder<Biome> DESERT = Biome.byId("minecraft:desert");
    private static final Holder<Biome> TAIGA = Biome.byId("minecraft:taiga");
    private static final Holder<Biome> SOUL_SAND_VALLEY = Biome.byId("minecraft:soul_sand_valley");

    private SurfaceRules() {
    }

    /** A rule: the block for the context's position, or {@code null} to keep the default block. */
    @FunctionalInterface
    public interface RuleSource {
        /**
         * Returns the block directly here; in Minecraft a RuleSource is applied to the context and
         * yields a SurfaceRule that is asked per block.
         */
        BlockState apply(Context context);
    }

    /**
     * The overworld's rule. Near the column's top surface: grass over dirt, sand over sandstone in deserts and on
     * beaches, sand or (deeper) gravel on the ocean floor, gravel under other water. Deepslate below y 0, mixed
     * with stone up to y 8.
     */
    public static RuleSource overworld(int seaLevel, PositionalRandomFactory random) {
        return context -> {
            int depth = context.stoneDepthAbove;
            int y = context.blockY;
            if (depth <= MAX_DEPTH && y >= context.surfaceTop - MAX_DEPTH - 2) {
                Holder<Biome> biome = context.biome.get();
                boolean underwater = context.waterHeight != Integer.MIN_VALUE;
                if (biome == OCEAN) {
                    return depth > 4 ? null : (y < seaLevel - 16 ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState();
                }
                if (underwater) {
                    return depth > 2 ? null : Blocks.GRAVEL.defaultBlockState();
                }
                int top = context.surfaceTop;
                if (biome == DESERT || top <= seaLevel + 1 && top >= seaLevel - 3) {
                    return depth <= 3 ? Blocks.SAND.defaultBlockState()
                            : context.stoneDepthBelow > 1 ? Blocks.SANDSTONE.defaultBlockState() : null;
                }
                if (depth == 1) {
                    return (biome == TAIGA && y > seaLevel + 40 ? Blocks.SNOW_BLOCK
                            : Blocks.GRASS_BLOCK).defaultBlockState();
                }
                return depth <= 4 ? Blocks.DIRT.defaultBlockState() : null;
            }
            if (y < 0 || y < 8 && random.at(context.blockX, y, context.blockZ).nextInt(8) >= y) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            return null;
        };
    }

    /** The nether's rule: soul sand on the floors of the soul sand valley. */
    public static RuleSource nether() {
        return context -> context.stoneDepthAbove <= 2
                && context.biome.get() == SOUL_SAND_VALLEY
                ? Blocks.SOUL_SAND.defaultBlockState() : null;
    }

    /**
     * Where the surface rules are applied: the current block, its depths and its biome. {@code stoneDepthAbove}
     * counts solid blocks from the open space above (1 at the top one), {@code stoneDepthBelow} down to the open
     * space below (1 at the bottom one); {@code waterHeight} is one above the fluid over this run of solid blocks,
     * or {@code Integer.MIN_VALUE} under air; {@code surfaceTop} is the column's highest solid block.
     */
    protected static final class Context {
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Supplier<Holder<Biome>> biome;
        int stoneDepthAbove;
        int stoneDepthBelow;
        int waterHeight;
        int blockX;
        int blockY;
        int blockZ;
        int surfaceTop;

        Context(Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.biomeGetter = biomeGetter;
        }

        /** Moves to a block of the current column; its biome is looked up once, when first asked for. */
        void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int blockX, int blockY, int blockZ) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
            this.waterHeight = waterHeight;
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.biome = Suppliers.memoize(() -> biomeGetter.apply(pos.set(blockX, blockY, blockZ)));
        }
    }
}
