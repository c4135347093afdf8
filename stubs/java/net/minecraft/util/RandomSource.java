package net.minecraft.util;

/** Stand-in for Minecraft 1.21.1's {@code RandomSource}: a source of random numbers. Plain. */
public interface RandomSource {
    /** A number in [0, bound). */
    int nextInt(int bound);
}
