package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/** Stand-in for Minecraft 1.21.1's {@code ServerBossEvent}: a boss bar that tells its players what changes. Plain. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void setName(Component name) {
        if (!name.getString().equals(this.name.getString())) {
            this.name = name;
            broadcast("name");
        }
    }

    public void setProgress(float progress) {
        if (progress != this.progress) {
            this.progress = progress;
            broadcast("progress");
        }
    }

    public void setColor(BossBarColor color) {
        if (color != this.color) {
            this.color = color;
            broadcast("style");
        }
    }

    public void addPlayer(ServerPlayer player) {
        // Minecraft sends the add packet only while the bar is visible, but this stub has no
        // visibility flag, so every newly added player is sent it.
        if (players.add(player)) {
            player.connection.send(packet("add"));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            player.connection.send(packet("remove"));
        }
    }

    public void removeAllPlayers() {
        List.copyOf(players).forEach(this::removePlayer);
    }

    private void broadcast(String operation) {
        ClientboundBossEventPacket packet = packet(operation);
        players.forEach(player -> player.connection.send(packet));
    }

    private ClientboundBossEventPacket packet(String operation) {
        return new ClientboundBossEventPacket(operation, name.getString(), progress, color, overlay);
    }
}
