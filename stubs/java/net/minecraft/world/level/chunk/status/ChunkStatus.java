package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;

import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStatus}: the generation statuses in order, each with the heightmaps
 * a chunk keeps once it has reached it. Plain; written from Ultra Fast Pregen's calls.
 */
public final class ChunkStatus {
    private static final EnumSet<Heightmap.Types> WORLDGEN =
        EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    /**
     * Minecraft's final set also holds MOTION_BLOCKING and MOTION_BLOCKING_NO_LEAVES; this stub
     * has neither, so neither is saved.
     */
    private static final EnumSet<Heightmap.Types> FINAL =
        EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE);

    public static final ChunkStatus EMPTY = new ChunkStatus(0, "empty", WORLDGEN);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(1, "structure_starts", WORLDGEN);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus(2, "structure_references", WORLDGEN);
    public static final ChunkStatus BIOMES = new ChunkStatus(3, "biomes", WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus(4, "noise", WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus(5, "surface", WORLDGEN);
    public static final ChunkStatus CARVERS = new ChunkStatus(6, "carvers", WORLDGEN);
    public static final ChunkStatus FEATURES = new ChunkStatus(7, "features", FINAL);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus(8, "initialize_light", FINAL);
    public static final ChunkStatus LIGHT = new ChunkStatus(9, "light", FINAL);
    public static final ChunkStatus SPAWN = new ChunkStatus(10, "spawn", FINAL);
    public static final ChunkStatus FULL = new ChunkStatus(11, "full", FINAL);

    private static final ChunkStatus[] ALL = {EMPTY, STRUCTURE_STARTS, STRUCTURE_REFERENCES, BIOMES, NOISE, SURFACE,
        CARVERS, FEATURES, INITIALIZE_LIGHT, LIGHT, SPAWN, FULL};

    private final int index;
    private final String name;
    private final EnumSet<Heightmap.Types> heightmaps;

    private ChunkStatus(int index, String name, EnumSet<Heightmap.Types> heightmaps) {
        this.index = index;
        this.name = name;
        this.heightmaps = heightmaps;
    }

    /** Every status, in generation order. */
    public static ChunkStatus[] values() {
        return ALL.clone();
    }

    /** The status just before this one; empty for empty. */
    public ChunkStatus getParent() {
        return ALL[Math.max(0, index - 1)];
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    /** The heightmaps a chunk at this status keeps (shared; not to be modified). */
    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return heightmaps;
    }

    /** The id, as chunk data's {@code Status} holds it. */
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
