package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft 1.21.1's {@code LevelChunkSection}: the 16x16x16 block states of a section. Plain. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    /** An all-air section. */
    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** The state at local coordinates. */
    public BlockState getBlockState(int x, int y, int z) {
        return states[y << 8 | z << 4 | x];
    }

    /**
     * Sets the state at local coordinates, under the section's lock if {@code useLocks}.
     *
     * @return the previous state
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (useLocks) {
            synchronized (this) {
                return set(y << 8 | z << 4 | x, state);
            }
        }
        return set(y << 8 | z << 4 | x, state);
    }

    private BlockState set(int index, BlockState state) {
        BlockState previous = states[index];
        states[index] = state;
        nonAir += (state.is(Blocks.AIR) ? 0 : 1) - (previous.is(Blocks.AIR) ? 0 : 1);
        return previous;
    }
}
