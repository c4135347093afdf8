package net.minecraft.network.protocol;

/** Stand-in for Minecraft 1.21.1's {@code Packet}: something sent to a player; {@code T} is unused here. Plain. */
public interface Packet<T> {
}
