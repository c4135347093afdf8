package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkMap}: a level's chunk holders (updating, visible, waiting to unload),
 * its chunk storage and which players see which chunk. Loading chunks is not written yet, so no holder exists.
 * Plain.
 */
public class ChunkMap extends ChunkStorage {
    /** How far (in chunks) players see, as a server's default view distance. */
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level, String worldName, Path regionFolder) {
        super(new RegionStorageInfo(worldName, level.dimension().location().toString(), "chunk"), regionFolder, false);
        this.level = level;
    }

    protected ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    protected ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    /** The players that see the chunk; with {@code onlyOnEdge}, only those at the edge of their view. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            int distance = Math.max(Math.abs(player.chunkPos.x - pos.x), Math.abs(player.chunkPos.z - pos.z));
            if (player.level == level && (onlyOnEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE)) {
                players.add(player);
            }
        }
        return players;
    }
}
