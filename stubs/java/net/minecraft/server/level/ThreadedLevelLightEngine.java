package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Stand-in for Minecraft 1.21.1's {@code ThreadedLevelLightEngine}: the server's light engine. It lights one chunk at
 * a time on its own thread, fetching the chunk and its neighbours through the chunk source's
 * {@code getChunkForLighting}: sky light falls straight down from the top and spreads sideways and down within the
 * chunk (neighbouring columns open to the sky feed its edges); block light spreads from emitting blocks. It keeps
 * each lit chunk's light, per section, until the chunk is released. Plain; written from Ultra Fast Pregen's calls.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    /** A section's light, 4 bits a block at index y << 8 | z << 4 | x; {@code FULL} is all 15 and shared. */
    private static final byte[] FULL = filled();

    private final ServerChunkCache chunkSource;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Light Engine");
        t.setDaemon(true);
        return t;
    });
    /** Per chunk, per section index: sky light then block light; read and written on the light thread. */
    private final Long2ObjectMap<byte[][][]> light = new Long2ObjectOpenHashMap<>();

    public ThreadedLevelLightEngine(ServerChunkCache chunkSource) {
        this.chunkSource = chunkSource;
    }

    private static byte[] filled() {
        byte[] all = new byte[2048];
        Arrays.fill(all, (byte) 0xFF);
        return all;
    }

    /** Makes room for the chunk's light; {@code lit} says it already has stored light (not used here). */
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lit) {
        long pos = chunk.getPos().toLong();
        return CompletableFuture.supplyAsync(() -> {
            light.computeIfAbsent(pos, p -> new byte[2][chunk.getSectionsCount()][]);
            return chunk;
        }, thread);
    }

    /** Lights the chunk the chunk source hands out for its position; the chunk is then light-correct. */
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) {
        ChunkPos pos = chunk.getPos();
        return CompletableFuture.supplyAsync(() -> {
            LightChunk found = chunkSource.getChunkForLighting(pos.x, pos.z);
            ChunkAccess target = found instanceof ChunkAccess access ? access : chunk;
            light.put(pos.toLong(), compute(target));
            target.setLightCorrect(true);
            return chunk;
        }, thread);
    }

    /** Releases the light kept for a chunk that is no longer lit. */
    protected void updateChunkStatus(ChunkPos pos) {
        thread.execute(() -> light.remove(pos.toLong()));
    }

    /** Completes once every light task queued before it has run. */
    public CompletableFuture<Void> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.runAsync(() -> { }, thread);
    }

    /**
     * A copy of one section's light as chunk data stores it (2048 bytes), or null when the engine keeps none for it.
     *
     * @param sky sky light, else block light
     */
    public byte[] getLightSection(boolean sky, ChunkPos pos, int sectionIndex) {
        return CompletableFuture.supplyAsync(() -> {
            byte[][][] chunk = light.get(pos.toLong());
            byte[] section = chunk == null || sectionIndex >= chunk[0].length ? null
                : chunk[sky ? 0 : 1][sectionIndex];
            return section == null ? null : section.clone();
        }, thread).join();
    }

    private byte[][][] compute(ChunkAccess chunk) {
        int minY = chunk.getMinBuildHeight();
        int height = chunk.getMaxBuildHeight() - minY;
        int[] sky = new int[16 * 16 * height];
        int[] block = new int[sky.length];
        IntArrayFIFOQueue skyQueue = new IntArrayFIFOQueue();
        IntArrayFIFOQueue blockQueue = new IntArrayFIFOQueue();
        ChunkAccess[] sides = new ChunkAccess[4];
        int[][] offsets = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            LightChunk side = chunkSource.getChunkForLighting(chunk.getPos().x + offsets[i][0],
                chunk.getPos().z + offsets[i][1]);
            sides[i] = side instanceof ChunkAccess access ? access : null;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int level = 15;
                for (int y = height - 1; y >= 0; y--) {
                    BlockState state = chunk.getBlockState(at.set(x, y + minY, z));
                    level = Math.max(0, level - state.getLightBlock());
                    int index = y << 8 | z << 4 | x;
                    sky[index] = level;
                    if (level > 0) {
                        skyQueue.enqueue(index);
                    }
                    if (state.getLightEmission() > 0) {
                        block[index] = state.getLightEmission();
                        blockQueue.enqueue(index);
                    }
                }
            }
        }
        // columns of the neighbours that are open to the sky light this chunk's edge blocks beside them
        for (int i = 0; i < 4; i++) {
            // Here the only light from neighbours comes from their open sky columns, read off a
            // heightmap; the real engine moves the neighbours' stored light across the border.
            Heightmap.Types surface = sides[i] == null ? null
                : sides[i].hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE) ? Heightmap.Types.WORLD_SURFACE
                : sides[i].hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG) ? Heightmap.Types.WORLD_SURFACE_WG
                : null;
            if (surface == null) {
                continue;
            }
            for (int along = 0; along < 16; along++) {
                int x = offsets[i][0] < 0 ? 0 : offsets[i][0] > 0 ? 15 : along;
                int z = offsets[i][1] < 0 ? 0 : offsets[i][1] > 0 ? 15 : along;
                int open = sides[i].getHeight(surface, (x + offsets[i][0]) & 15,
                    (z + offsets[i][1]) & 15) + 1;
                for (int y = Math.max(0, open - minY); y < height; y++) {
                    int index = y << 8 | z << 4 | x;
                    int lit = 14 - chunk.getBlockState(at.set(x, y + minY, z)).getLightBlock();
                    if (lit > sky[index]) {
                        sky[index] = lit;
                        skyQueue.enqueue(index);
                    }
                }
            }
        }
        spread(chunk, sky, skyQueue, height);
        spread(chunk, block, blockQueue, height);
        return new byte[][][] {pack(sky, chunk.getSectionsCount()), pack(block, chunk.getSectionsCount())};
    }

    /** Spreads light from the queued blocks to their neighbours within the chunk, one less per step. */
    private static void spread(ChunkAccess chunk, int[] light, IntArrayFIFOQueue queue, int height) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinBuildHeight();
        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            int x = index & 15;
            int z = index >> 4 & 15;
            int y = index >> 8;
            for (int side = 0; side < 6; side++) {
                int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
                int ny = y + (side == 2 ? -1 : side == 3 ? 1 : 0);
                int nz = z + (side == 4 ? -1 : side == 5 ? 1 : 0);
                // Light stops at the chunk border here, and neighbours' block light never enters;
                // the real engine propagates both across chunk borders.
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) {
                    continue;
                }
                int next = ny << 8 | nz << 4 | nx;
                int lit = light[index] - Math.max(1, chunk.getBlockState(at.set(nx, ny + minY, nz)).getLightBlock());
                if (lit > light[next]) {
                    light[next] = lit;
                    queue.enqueue(next);
                }
            }
        }
    }

    /** Packs per-block light into per-section nibble arrays; all-dark sections are null, all-15 ones shared. */
    private static byte[][] pack(int[] light, int sections) {
        byte[][] packed = new byte[sections][];
        for (int s = 0; s < sections; s++) {
            byte[] data = new byte[2048];
            boolean any = false;
            boolean full = true;
            for (int i = 0; i < 4096; i++) {
                int value = light[s << 12 | i];
                data[i >> 1] |= (byte) (value << ((i & 1) << 2));
                any |= value != 0;
                full &= value == 15;
            }
            packed[s] = full ? FULL : any ? data : null;
        }
        return packed;
    }
}
