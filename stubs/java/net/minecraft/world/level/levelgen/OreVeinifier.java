package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/**
 * Stand-in for Minecraft 1.21.1's {@code OreVeinifier}: places ore veins during the noise fill, in solid blocks
 * between y -60 and 50 where |vein toggle| is at least 0.4: copper in granite where the toggle is positive, iron
 * in tuff where it is negative, only near the ridge (vein ridged below 0) and where the gap noise allows. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public final class OreVeinifier {
    private static final int MIN_Y = -60;
    private static final int MAX_Y = 50;
    private static final double THRESHOLD = 0.4;

    private OreVeinifier() {
    }

    /** The vein rule: an ore, a vein's filler stone, or {@code null} (the default block). */
    static NoiseChunk.BlockStateFiller create(DensityFunction veinToggle, DensityFunction veinRidged,
            DensityFunction veinGap, PositionalRandomFactory random) {
        return context -> {
            int y = context.blockY();
            // Both ores share y -60 to 50 here; Minecraft keeps copper to 0..50 and iron to
            // -60..-8.
            if (y < MIN_Y || y > MAX_Y) {
                return null;
            }
            double toggle = veinToggle.compute(context);
            double strength = Math.abs(toggle);
            if (strength < THRESHOLD || veinRidged.compute(context) >= 0.0) {
                return null;
            }
            boolean copper = toggle > 0.0;
            RandomSource source = random.at(context.blockX(), y, context.blockZ());
            double density = Mth.clampedMap(strength, THRESHOLD, 0.6, 0.1, 0.3);
            if (source.nextFloat() < density && veinGap.compute(context) > -0.3) {
                return source.nextFloat() < 0.02
                        ? (copper ? Blocks.RAW_COPPER_BLOCK : Blocks.RAW_IRON_BLOCK).defaultBlockState()
                        : (copper ? Blocks.COPPER_ORE : Blocks.IRON_ORE).defaultBlockState();
            }
            return (copper ? Blocks.GRANITE : Blocks.TUFF).defaultBlockState();
        };
    }
}
