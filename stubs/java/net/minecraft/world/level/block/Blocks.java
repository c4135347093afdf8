package net.minecraft.world.level.block;

/** Stand-in for Minecraft 1.21.1's {@code Blocks}: the block types the stand-ins use. Plain. */
public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", false);
    public static final Block NETHERRACK = new Block("minecraft:netherrack", false);
    public static final Block WATER = new Block("minecraft:water", true);
    public static final Block LAVA = new Block("minecraft:lava", true);

    private Blocks() {
    }
}
