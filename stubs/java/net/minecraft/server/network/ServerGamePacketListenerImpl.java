package net.minecraft.server.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft 1.21.1's {@code ServerGamePacketListenerImpl}: a connection that logs what it is sent. */
public final class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("Connection");
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        // Only logs; Minecraft sends the packet down the player's connection.
        LOGGER.info("to {}: {}", player.getScoreboardName(), packet);
    }
}
