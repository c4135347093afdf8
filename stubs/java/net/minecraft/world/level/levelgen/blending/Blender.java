package net.minecraft.world.level.levelgen.blending;

/**
 * Stand-in for Minecraft 1.21.1's {@code Blender}: blends new terrain into old chunks; here only the empty blender,
 * which blends nothing. Plain; written from Ultra Fast Pregen's calls.
 */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
