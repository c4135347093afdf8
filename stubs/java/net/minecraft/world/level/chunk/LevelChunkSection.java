package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft 1.21.1's {@code LevelChunkSection}: the 16x16x16 block states of a section (held only once
 * a block other than plain air is set) and its 4x4x4 biomes. Plain.
 */
public class LevelChunkSection {
    private BlockState[] states;
    private final Holder<Biome>[] biomes;
    private int nonAir;

    /** An all-air section in the plains. */
    @SuppressWarnings("unchecked")
    public LevelChunkSection() {
        biomes = new Holder[64];
        Arrays.fill(biomes, Biome.byId("minecraft:plains"));
    }

    private LevelChunkSection(LevelChunkSection from) {
        states = from.states == null ? null : from.states.clone();
        biomes = from.biomes.clone();
        nonAir = from.nonAir;
    }

    /** A copy that shares nothing it could change with this section. */
    public LevelChunkSection copy() {
        return new LevelChunkSection(this);
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** The state at local coordinates. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[y << 8 | z << 4 | x];
    }

    /**
     * Sets the state at local coordinates, under the section's lock if {@code useLocks}.
     *
     * @return the previous state
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (useLocks) {
            // This waits for the lock; Minecraft's section throws instead when another thread
            // holds it.
            synchronized (this) {
                return set(y << 8 | z << 4 | x, state);
            }
        }
        return set(y << 8 | z << 4 | x, state);
    }

    private BlockState set(int index, BlockState state) {
        if (states == null) {
            if (state == Blocks.AIR.defaultBlockState()) {
                return state;
            }
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        BlockState previous = states[index];
        states[index] = state;
        nonAir += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        return previous;
    }

    /** The biome at local quart (4-block) coordinates 0..3. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[y << 4 | z << 2 | x];
    }

    /** Sets the biome at local quart coordinates 0..3. */
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[y << 4 | z << 2 | x] = biome;
    }
}
