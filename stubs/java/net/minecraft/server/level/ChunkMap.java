package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkMap}: a level's chunk holders (updating, visible, waiting to unload),
 * its chunk storage and which players see which chunk. {@link #load} generates chunks on the server thread, status
 * by status with {@link ChunkStep#apply}, after bringing the neighbours each step reads far enough: 8 chunks around
 * at structure starts before structure references, 1 around at carvers before features, 1 around at
 * initialize_light before light. A chunk that becomes full joins the level (post-processed once its neighbours are
 * full too) and is sent to the players that see it. Loaded chunks stay held (nothing unloads yet) and are saved by
 * {@link #saveAllChunks}; stored chunks are not read yet.
 * Holders are added on the server thread only; lookups from other threads go through {@link #getHeld}. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public class ChunkMap extends ChunkStorage {
    /** How far (in chunks) players see, as a server's default view distance. */
    private static final int VIEW_DISTANCE = 10;
    /** The statuses in order. */
    private static final ChunkStatus[] STATUSES = ChunkStatus.values();

    private final ServerLevel level;
    private final WorldGenContext worldGenContext;
    private final ChunkStep[] steps = new ChunkStep[STATUSES.length];
    /** Every holder; written on the server thread, under its own lock so that other threads may read it. */
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    /** A copy of {@code updatingChunkMap}, taken when a load finishes. */
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level, ChunkGenerator generator, String worldName, Path regionFolder) {
        super(new RegionStorageInfo(worldName, level.dimension().location().toString(), "chunk"), regionFolder, false);
        this.level = level;
        this.worldGenContext = new WorldGenContext(level, generator);
        for (int i = 0; i < STATUSES.length; i++) {
            steps[i] = new ChunkStep(STATUSES[i]);
        }
    }

    protected ChunkHolder getUpdatingChunkIfPresent(long pos) {
        synchronized (updatingChunkMap) {
            return updatingChunkMap.get(pos);
        }
    }

    protected ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    /** The held chunk if its generation has reached {@code status}, else null; any thread. */
    ChunkAccess getHeld(int x, int z, ChunkStatus status) {
        ChunkHolder holder = getUpdatingChunkIfPresent(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getChunkIfReached(status);
    }

    /** Every holder, in the order they were added; server thread. */
    public List<ChunkHolder> getChunks() {
        return new ArrayList<>(updatingChunkMap.values());
    }

    /** Generates the chunk up to {@code status} (and its neighbours as far as needed) and holds it; server thread. */
    ChunkAccess load(int x, int z, ChunkStatus status) {
        int held = updatingChunkMap.size();
        try {
            return bringTo(x, z, index(status));
        } finally {
            if (updatingChunkMap.size() != held) {
                synchronized (updatingChunkMap) {
                    visibleChunkMap = updatingChunkMap.clone();
                }
            }
        }
    }

    private ChunkAccess bringTo(int x, int z, int target) {
        long key = ChunkPos.asLong(x, z);
        ChunkHolder holder = updatingChunkMap.get(key);
        if (holder == null) {
            ChunkPos pos = new ChunkPos(x, z);
            holder = new ChunkHolder(pos, new ProtoChunk(pos, level.getMinBuildHeight(),
                level.getMaxBuildHeight() - level.getMinBuildHeight()), null);
            synchronized (updatingChunkMap) {
                updatingChunkMap.put(key, holder);
            }
        }
        for (int i; (i = index(holder.getReachedStatus()) + 1) <= target; ) {
            ChunkStatus next = STATUSES[i];
            // These neighbour needs are hard-coded here; the real map takes them from its chunk
            // pyramid.
            int reach = next == ChunkStatus.STRUCTURE_REFERENCES ? 8
                : next == ChunkStatus.FEATURES || next == ChunkStatus.LIGHT ? 1 : 0;
            if (reach > 0) {
                int needed = i - 1;
                for (int dz = -reach; dz <= reach; dz++) {
                    for (int dx = -reach; dx <= reach; dx++) {
                        if (dx != 0 || dz != 0) {
                            bringTo(x + dx, z + dz, needed);
                        }
                    }
                }
            }
            // Here each step runs and is waited for on the server thread; the real map runs steps
            // on worldgen worker threads.
            holder.completeStep(next, steps[i].apply(worldGenContext, null, holder.getLatestChunk()).join());
            if (next == ChunkStatus.FULL && holder.getLatestChunk() instanceof LevelChunk chunk) {
                becameFull(chunk);
            }
        }
        return holder.getLatestChunk();
    }

    /** Ticks and block entities join the level, full chunks with full neighbours are post-processed, players see it. */
    private void becameFull(LevelChunk chunk) {
        chunk.unpackTicks(level.getGameTime());
        chunk.registerAllBlockEntitiesAfterLevelLoad();
        ChunkPos pos = chunk.getPos();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (getHeld(pos.x + dx, pos.z + dz, ChunkStatus.FULL) instanceof LevelChunk near
                    && fullAround(near.getPos())) {
                    near.postProcessGeneration();
                }
            }
        }
        getPlayers(pos, false).forEach(player -> send(player, chunk));
    }

    private boolean fullAround(ChunkPos pos) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (!(getHeld(pos.x + dx, pos.z + dz, ChunkStatus.FULL) instanceof LevelChunk)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void send(ServerPlayer player, LevelChunk chunk) {
        player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getChunkSource().getLightEngine(),
            null, null));
    }

    /** Sends a player who joined the held full chunks it sees; server thread. */
    public void sendChunksTo(ServerPlayer player) {
        for (ChunkHolder holder : getChunks()) {
            if (holder.getLatestChunk() instanceof LevelChunk chunk && sees(player, chunk.getPos(), false)) {
                send(player, chunk);
            }
        }
    }

    /** Queues a save of every held chunk that generation has reached; server thread, or once it has stopped. */
    void saveAllChunks() {
        for (ChunkHolder holder : getChunks()) {
            ChunkAccess chunk = holder.getLatestChunk();
            if (holder.getReachedStatus() != null) {
                holder.saved(write(chunk.getPos(), ChunkSerializer.write(level, chunk)));
                chunk.setUnsaved(false);
            }
        }
    }

    /** The position of a status in generation order; -1 for null (nothing reached). */
    private static int index(ChunkStatus status) {
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i] == status) {
                return i;
            }
        }
        return -1;
    }

    /** The players that see the chunk; with {@code onlyOnEdge}, only those at the edge of their view. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (sees(player, pos, onlyOnEdge)) {
                players.add(player);
            }
        }
        return players;
    }

    private boolean sees(ServerPlayer player, ChunkPos pos, boolean onlyOnEdge) {
        // The view distance is fixed at 10 here; the real map uses the server's configurable view
        // distance.
        int distance = Math.max(Math.abs(player.chunkPos.x - pos.x), Math.abs(player.chunkPos.z - pos.z));
        return player.level == level && (onlyOnEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE);
    }
}
