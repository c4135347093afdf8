package net.minecraft.world.level.levelgen;

/**
 * Stand-in for Minecraft 1.21.1's {@code OreVeinifier}: places ore veins during the noise fill, known here only as a
 * class. Plain; written from Ultra Fast Pregen's calls.
 */
public final class OreVeinifier {
    private OreVeinifier() {
    }
}
