package net.minecraft.world.level.levelgen.blending;

/**
 * Stand-in for Minecraft 1.21.1's {@code BlendingData}: what a chunk keeps for blending, known here only as a type.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public final class BlendingData {
    private BlendingData() {
    }
}
