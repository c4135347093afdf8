package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkGenerator}: a dimension's chunk generator. The terrain (biomes, noise,
 * surface) is the subclass's; this base places structures, carves caves, decorates and spawns, all as a pure
 * function of the seed, the chunk's position and (for decoration) its neighbours' blocks. Reach: structure starts
 * and carvers touch only their own chunk, references read starts up to 8 chunks away, decoration reads and writes
 * at most one chunk away. Plain; written from Ultra Fast Pregen's calls.
 */
public abstract class ChunkGenerator {
    /** Carved blocks this far above the bottom or lower become lava. */
    private static final int LAVA_ABOVE_BOTTOM = 9;
    private static final long CARVER_SALT = 0xCA5E;
    private static final long MOB_SALT = 0x5BA3;
    /** Above and the four sides: where water next to a block would flow into a cave. */
    private static final int[][] WATER_SIDES = {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Ore and rock blobs: the block, the block it replaces, blobs per chunk, radius, and the y range. */
    private record Blob(Block block, Block replaces, int count, double radius, int minY, int maxY) {
    }

    private static final Blob[] BLOBS = {
        new Blob(Blocks.COAL_ORE, Blocks.STONE, 10, 1.6, 0, 192),
        new Blob(Blocks.IRON_ORE, Blocks.STONE, 6, 1.4, -64, 72),
        new Blob(Blocks.COPPER_ORE, Blocks.STONE, 4, 1.6, -16, 96),
        new Blob(Blocks.RAW_IRON_BLOCK, Blocks.DEEPSLATE, 1, 1.2, -64, 0),
        new Blob(Blocks.GRANITE, Blocks.STONE, 2, 2.8, 0, 128),
        new Blob(Blocks.TUFF, Blocks.DEEPSLATE, 2, 2.8, -64, 0),
        new Blob(Blocks.GRAVEL, Blocks.STONE, 2, 2.4, -64, 128),
        new Blob(Blocks.MAGMA_BLOCK, Blocks.NETHERRACK, 4, 1.8, 0, 64),
        new Blob(Blocks.GLOWSTONE, Blocks.NETHERRACK, 3, 1.6, 64, 127),
        new Blob(Blocks.SOUL_SAND, Blocks.NETHERRACK, 2, 2.5, 0, 127),
    };

    /** Fills the chunk's biomes (quart resolution). */
    public abstract CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
            StructureManager structures, ChunkAccess chunk);

    /** Fills the chunk's blocks from the noise, shaped around structures by the Beardifier. */
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk);

    /** Replaces the top blocks by biome. */
    public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState randomState,
            ChunkAccess chunk);

    public abstract int getSeaLevel();

    /** The noises and density functions for a world seed; the chunk source makes one per level. */
    public abstract RandomState createRandomState(long seed);

    public abstract net.minecraft.world.level.biome.BiomeSource getBiomeSource();

    /** Lays out the structure starts that the placement grid puts in this chunk. */
    public void createStructures(StructureManager structures, ChunkAccess chunk, long seed) {
        ChunkPos pos = chunk.getPos();
        Map<Structure, StructureStart> starts = new HashMap<>();
        // Structures come from a fixed list per dimension, unlike Minecraft, which uses the
        // generator's structure sets and their placements.
        for (Structure structure : BuiltinStructures.forDimension(structures.level().dimension())) {
            if (structure.isStartChunk(seed, pos.x, pos.z)) {
                StructureStart start = structure.generate(
                    new Structure.GenerationContext(pos, seed, chunk.getMinBuildHeight(), getSeaLevel()));
                if (start.isValid()) {
                    starts.put(structure, start);
                }
            }
        }
        chunk.setAllStarts(starts);
    }

    /**
     * Records which starts of chunks up to 8 chunks away reach within {@link StructureManager#BEARD_REACH} blocks of
     * this chunk's columns, by their start chunk's position.
     */
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        ServerChunkCache source = level.getLevel().getChunkSource();
        int reach = StructureManager.BEARD_REACH;
        Map<Structure, LongSet> references = new HashMap<>();
        for (int dz = -8; dz <= 8; dz++) {
            for (int dx = -8; dx <= 8; dx++) {
                ChunkAccess other = dx == 0 && dz == 0 ? chunk
                    : source.getChunk(pos.x + dx, pos.z + dz, ChunkStatus.STRUCTURE_STARTS, false);
                if (other == null) {
                    continue;
                }
                for (StructureStart start : other.getAllStarts().values()) {
                    // The margin differs from Minecraft, which records a start only when its box
                    // meets this chunk's own columns.
                    if (start.isValid() && start.getBoundingBox().intersectsColumns(pos.getMinBlockX() - reach,
                            pos.getMinBlockZ() - reach, pos.getMaxBlockX() + reach, pos.getMaxBlockZ() + reach)) {
                        references.computeIfAbsent(start.getStructure(), s -> new LongOpenHashSet())
                            .add(ChunkPos.asLong(pos.x + dx, pos.z + dz));
                    }
                }
            }
        }
        chunk.setAllReferences(references);
    }

    /**
     * Carves tunnels: each chunk starts none, one or two (from the seed and its position), of up to 21 steps of 1.5
     * blocks; the tunnels of this chunk and its 8 neighbours are traced and only this chunk's blocks are carved.
     * Carved blocks become cave air, lava in the lowest {@value #LAVA_ABOVE_BOTTOM} blocks; bedrock, fluids and
     * blocks next to water (within the chunk) are kept.
     */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, StructureManager structures,
            ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        int minY = chunk.getMinBuildHeight();
        int topY = Math.min(chunk.getMaxBuildHeight() - 8, getSeaLevel() + 16);
        // Only the 3×3 chunks around start tunnels here; Minecraft's carvers start in chunks up to
        // 8 away and come from the biome.
        for (int sz = pos.z - 1; sz <= pos.z + 1; sz++) {
            for (int sx = pos.x - 1; sx <= pos.x + 1; sx++) {
                RandomSource random = RandomSource.create(WorldgenRandom.seedAt(seed, sx, sz, CARVER_SALT));
                int tunnels = random.nextInt(3) == 0 ? 1 + random.nextInt(2) : 0;
                for (int t = 0; t < tunnels; t++) {
                    double x = sx * 16 + random.nextInt(16);
                    double z = sz * 16 + random.nextInt(16);
                    double y = minY + 8 + random.nextInt(random.nextInt(topY - minY - 8) + 1);
                    double yaw = random.nextDouble() * Math.PI * 2;
                    double pitch = (random.nextDouble() - 0.5) * 0.5;
                    double width = 1.5 + random.nextDouble() * 2.0;
                    int steps = 10 + random.nextInt(12);
                    for (int step = 0; step < steps; step++) {
                        double radius = width * (0.7 + 0.5 * Math.sin(Math.PI * step / steps));
                        carveSphere(chunk, x, y, z, radius);
                        x += Math.cos(yaw) * Math.cos(pitch) * 1.5;
                        z += Math.sin(yaw) * Math.cos(pitch) * 1.5;
                        y += Math.sin(pitch) * 1.5;
                        yaw += (random.nextDouble() - 0.5) * 0.6;
                        pitch = pitch * 0.8 + (random.nextDouble() - 0.5) * 0.3;
                    }
                }
            }
        }
    }

    /** Carves the part of a ball that lies in the chunk. */
    private static void carveSphere(ChunkAccess chunk, double cx, double cy, double cz, double radius) {
        ChunkPos pos = chunk.getPos();
        int fromX = Math.max(pos.getMinBlockX(), (int) Math.floor(cx - radius));
        int toX = Math.min(pos.getMaxBlockX(), (int) Math.ceil(cx + radius));
        int fromZ = Math.max(pos.getMinBlockZ(), (int) Math.floor(cz - radius));
        int toZ = Math.min(pos.getMaxBlockZ(), (int) Math.ceil(cz + radius));
        int fromY = Math.max(chunk.getMinBuildHeight() + 1, (int) Math.floor(cy - radius));
        int toY = Math.min(chunk.getMaxBuildHeight() - 2, (int) Math.ceil(cy + radius));
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        int lavaBelow = chunk.getMinBuildHeight() + LAVA_ABOVE_BOTTOM;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                for (int y = fromY; y <= toY; y++) {
                    double dx = x + 0.5 - cx;
                    double dy = (y + 0.5 - cy) * 1.3;
                    double dz = z + 0.5 - cz;
                    if (dx * dx + dy * dy + dz * dz >= radius * radius) {
                        continue;
                    }
                    BlockState state = chunk.getBlockState(at.set(x, y, z));
                    if (state.isAir() || state.is(Blocks.BEDROCK) || !state.getFluidState().isEmpty()
                            || nextToWater(chunk, x, y, z, at)) {
                        continue;
                    }
                    chunk.setBlockState(at.set(x, y, z), y < lavaBelow ? lava : air, false);
                }
            }
        }
    }

    /** Whether water is above or beside the block, looking only inside the chunk. */
    private static boolean nextToWater(ChunkAccess chunk, int x, int y, int z, BlockPos.MutableBlockPos at) {
        ChunkPos pos = chunk.getPos();
        for (int[] side : WATER_SIDES) {
            int nx = x + side[0];
            int nz = z + side[2];
            if (nx >> 4 == pos.x && nz >> 4 == pos.z
                    && chunk.getBlockState(at.set(nx, y + side[1], nz)).is(Blocks.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decorates the chunk: first the structure pieces that reach into it (clipped to it), then ore and rock blobs,
     * boulders and trees centred in it, which may reach a few blocks into the neighbours. Trees grow on grass or dirt
     * whose collision shape is a full block.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        BoundingBox chunkBox = new BoundingBox(minX, chunk.getMinBuildHeight(), minZ, pos.getMaxBlockX(),
            chunk.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        WorldgenRandom random = new WorldgenRandom(0);
        long decorationSeed = random.setDecorationSeed(level.getSeed(), minX, minZ);
        int index = 0;
        // All structure pieces go in before any blob or tree, unlike Minecraft, which places
        // structures and features step by step.
        for (StructureStart start : structures.startsReferencing(chunk)) {
            random.setFeatureSeed(decorationSeed, index++, 0);
            start.placeInChunk(level, structures, this, random, chunkBox, pos);
        }
        // A fixed blob list for every biome, unlike Minecraft's ores, which are the biome's placed
        // features.
        for (int kind = 0; kind < BLOBS.length; kind++) {
            random.setFeatureSeed(decorationSeed, kind, 1);
            Blob blob = BLOBS[kind];
            int from = Math.max(blob.minY(), chunk.getMinBuildHeight());
            int to = Math.min(blob.maxY(), chunk.getMaxBuildHeight() - 1);
            for (int i = 0; i < blob.count() && to > from; i++) {
                placeBlob(level, blob.block().defaultBlockState(), blob.replaces(), minX + random.nextInt(16),
                    from + random.nextInt(to - from), minZ + random.nextInt(16), blob.radius() * (0.6 + random.nextDouble() * 0.6));
            }
        }
        random.setFeatureSeed(decorationSeed, 0, 2);
        if (random.nextInt(6) == 0) {
            placeBoulder(level, chunk, minX + random.nextInt(16), minZ + random.nextInt(16), 1.5 + random.nextDouble());
        }
        random.setFeatureSeed(decorationSeed, 0, 3);
        // Trees come from the biome's name here; Minecraft decorates from each biome's placed
        // features.
        String biome = chunk.getNoiseBiome((minX >> 2) + 2, getSeaLevel() >> 2, (minZ >> 2) + 2).value().toString();
        boolean bare = biome.contains("desert") || biome.contains("ocean") || biome.contains("beach")
            || biome.contains("river") || biome.contains("nether") || biome.contains("badlands");
        boolean spruce = biome.contains("taiga") || biome.contains("snow") || biome.contains("grove");
        int trees = bare ? 0 : biome.contains("forest") || spruce ? 2 + random.nextInt(4) : random.nextInt(3) == 0 ? 1 : 0;
        for (int i = 0; i < trees; i++) {
            placeTree(level, chunk, minX + random.nextInt(16), minZ + random.nextInt(16), 4 + random.nextInt(3), spruce);
        }
    }

    /** A ball of {@code state} replacing {@code replaces}. */
    private static void placeBlob(WorldGenLevel level, BlockState state, Block replaces, int cx, int cy, int cz,
            double radius) {
        int r = (int) Math.ceil(radius);
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    int dx = x - cx;
                    int dy = y - cy;
                    int dz = z - cz;
                    if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                        BlockPos at = new BlockPos(x, y, z);
                        if (level.getBlockState(at).is(replaces)) {
                            level.setBlock(at, state, 2);
                        }
                    }
                }
            }
        }
    }

    /** A ball of mossy cobblestone half sunk into dry grass, dirt or stone. */
    private static void placeBoulder(WorldGenLevel level, ChunkAccess chunk, int x, int z, double radius) {
        int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        BlockState ground = chunk.getBlockState(new BlockPos(x, y, z));
        if (!(ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.STONE))
                || y + 3 >= chunk.getMaxBuildHeight() || !level.getBlockState(new BlockPos(x, y + 1, z)).isAir()) {
            return;
        }
        int r = (int) Math.ceil(radius);
        for (int bx = x - r; bx <= x + r; bx++) {
            for (int by = y - r; by <= y + r; by++) {
                for (int bz = z - r; bz <= z + r; bz++) {
                    int dx = bx - x;
                    int dy = by - y;
                    int dz = bz - z;
                    BlockPos at = new BlockPos(bx, by, bz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && level.getBlockState(at).getFluidState().isEmpty()) {
                        level.setBlock(at, ((dx + dy + dz & 1) == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE)
                            .defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /** A tree of {@code height} logs with leaves up to two blocks around, if the ground and the trunk's space allow. */
    private static void placeTree(WorldGenLevel level, ChunkAccess chunk, int x, int z, int height, boolean spruce) {
        int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        BlockState ground = chunk.getBlockState(new BlockPos(x, y, z));
        if (!(ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT))
                || !Block.isShapeFullBlock(ground.getCollisionShape())
                || y + height + 2 >= chunk.getMaxBuildHeight()) {
            return;
        }
        for (int dy = 1; dy <= height; dy++) {
            if (!level.getBlockState(new BlockPos(x, y + dy, z)).isAir()) {
                return;
            }
        }
        BlockState log = (spruce ? Blocks.SPRUCE_LOG : Blocks.OAK_LOG).defaultBlockState();
        BlockState leaves = (spruce ? Blocks.SPRUCE_LEAVES : Blocks.OAK_LEAVES).defaultBlockState();
        level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), 2);
        int top = y + height;
        for (int ly = top - 3; ly <= top + 1; ly++) {
            int r = spruce ? (top + 1 - ly) / 2 + (ly == top + 1 ? 0 : 1) : ly >= top ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = new BlockPos(x + dx, ly, z + dz);
                    if ((Math.abs(dx) != r || Math.abs(dz) != r || r == 0) && level.getBlockState(at).isAir()) {
                        level.setBlock(at, leaves, 2);
                    }
                }
            }
        }
        for (int dy = 1; dy <= height; dy++) {
            level.setBlock(new BlockPos(x, y + dy, z), log, 2);
        }
    }

    /**
     * Puts a few sheep or cows (as saved entity data) on the grass of one chunk in four, from the seed and the
     * chunk's position.
     */
    public void spawnOriginalMobs(WorldGenRegion region) {
        // Unlike Minecraft, which spawns the biome's creatures as entities in the region, this
        // stub only stores sheep or cow data in a proto chunk.
        ChunkAccess chunk = region.getChunk(region.getCenter().x, region.getCenter().z);
        if (!(chunk instanceof ProtoChunk proto)) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        RandomSource random = RandomSource.create(WorldgenRandom.seedAt(region.getSeed(), pos.x, pos.z, MOB_SALT));
        if (random.nextInt(4) != 0) {
            return;
        }
        String id = random.nextBoolean() ? "minecraft:sheep" : "minecraft:cow";
        int count = 2 + random.nextInt(3);
        for (int i = 0; i < count; i++) {
            int x = pos.getMinBlockX() + random.nextInt(16);
            int z = pos.getMinBlockZ() + random.nextInt(16);
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (chunk.getBlockState(new BlockPos(x, y, z)).is(Blocks.GRASS_BLOCK)) {
                CompoundTag entity = new CompoundTag();
                entity.putString("id", id);
                ListTag position = new ListTag();
                position.add(new DoubleTag(x + 0.5));
                position.add(new DoubleTag(y + 1.0));
                position.add(new DoubleTag(z + 0.5));
                entity.put("Pos", position);
                proto.addEntity(entity);
            }
        }
    }
}
