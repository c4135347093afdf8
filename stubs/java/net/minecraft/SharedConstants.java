package net.minecraft;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft 1.21.1's {@code SharedConstants}: only the debug switch the mod asks. Plain. */
public final class SharedConstants {
    private SharedConstants() {
    }

    /** Whether a debug setting leaves this chunk empty; never here. */
    public static boolean debugVoidTerrain(ChunkPos pos) {
        return false;
    }
}
