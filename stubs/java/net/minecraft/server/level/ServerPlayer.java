package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code ServerPlayer}: an online player with a permission level, standing still at
 * the world spawn (block 0, 0), with a connection that logs what it is sent. Plain.
 */
public final class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final int permissionLevel;
    final ServerLevel level;
    /**
     * This is fixed here, whereas a real player's chunk follows its movement.
     */
    final ChunkPos chunkPos = new ChunkPos(0, 0);

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        this.level = level;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
