package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft 1.21.1's {@code PlayerList}: the players online. Plain. */
public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** The live list; the server adds to it when a player joins. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
