package net.minecraft.world.level.levelgen.structure.pools;

/**
 * Stand-in for Minecraft 1.21.1's {@code JigsawJunction}: where a jigsaw piece joins the ground. Plain; written from
 * Ultra Fast Pregen's calls.
 */
public final class JigsawJunction {
    private final int sourceX;
    private final int sourceGroundY;
    private final int sourceZ;

    /**
     * Minecraft's also takes a deltaY and destination projection.
     */
    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
        this.sourceX = sourceX;
        this.sourceGroundY = sourceGroundY;
        this.sourceZ = sourceZ;
    }

    public int getSourceX() {
        return sourceX;
    }

    public int getSourceGroundY() {
        return sourceGroundY;
    }

    public int getSourceZ() {
        return sourceZ;
    }
}
