package net.minecraft.world.level.levelgen.material;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/**
 * Stand-in for Minecraft 1.21.1's {@code MaterialRuleList}: block rules tried in order, the first answer wins. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public record MaterialRuleList(List<NoiseChunk.BlockStateFiller> materialRuleList)
        implements NoiseChunk.BlockStateFiller {
    public BlockState calculate(DensityFunction.FunctionContext context) {
        for (int i = 0; i < materialRuleList.size(); i++) {
            BlockState state = materialRuleList.get(i).calculate(context);
            if (state != null) {
                return state;
            }
        }
        return null;
    }
}
