package net.minecraft.core;

/** Stand-in for Minecraft 1.21.1's {@code QuartPos}: quarter-chunk (4-block) coordinates. Plain. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
