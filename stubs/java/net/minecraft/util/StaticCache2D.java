package net.minecraft.util;

/** Stand-in for Minecraft 1.21.1's {@code StaticCache2D}: a square of values around a chunk; only a type here. */
public final class StaticCache2D<T> {
    private StaticCache2D() {
    }
}
