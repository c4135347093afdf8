package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** Stand-in for Minecraft 1.21.1's {@code ClientboundBossEventPacket}: a boss bar shown, changed or hidden. Plain. */
public record ClientboundBossEventPacket(String operation, String name, float progress, BossEvent.BossBarColor color,
                                         BossEvent.BossBarOverlay overlay) implements Packet<Void> {
}
