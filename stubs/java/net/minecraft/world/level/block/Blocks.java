package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft 1.21.1's {@code Blocks}: the block types the stand-ins use. Plain. */
public final class Blocks {
    /**
     * Each constant also enters Block's id map through the constructor, so Block.byId knows these
     * ids only once this class has loaded; Minecraft registers them in its block registry instead.
     */
    public static final Block AIR = open("minecraft:air", 0);
    public static final Block CAVE_AIR = open("minecraft:cave_air", 0);
    public static final Block STONE = solid("minecraft:stone");
    public static final Block DEEPSLATE = solid("minecraft:deepslate");
    public static final Block BEDROCK = solid("minecraft:bedrock");
    public static final Block DIRT = solid("minecraft:dirt");
    public static final Block GRASS_BLOCK = solid("minecraft:grass_block");
    public static final Block SAND = solid("minecraft:sand");
    public static final Block SANDSTONE = solid("minecraft:sandstone");
    public static final Block GRAVEL = solid("minecraft:gravel");
    public static final Block CLAY = solid("minecraft:clay");
    public static final Block SNOW_BLOCK = solid("minecraft:snow_block");
    public static final Block WATER = new Block("minecraft:water", true, 0, 1, Shapes.empty());
    public static final Block LAVA = new Block("minecraft:lava", true, 15, 1, Shapes.empty());
    public static final Block NETHERRACK = solid("minecraft:netherrack");
    /**
     * Soul sand gets a full-block collision shape here, unlike Minecraft, where its collision box
     * is only 14/16 of a block high.
     */
    public static final Block SOUL_SAND = solid("minecraft:soul_sand");
    public static final Block GLOWSTONE = new Block("minecraft:glowstone", false, 15, 15, Shapes.block());
    public static final Block MAGMA_BLOCK = new Block("minecraft:magma_block", false, 3, 15, Shapes.block());
    public static final Block COAL_ORE = solid("minecraft:coal_ore");
    public static final Block IRON_ORE = solid("minecraft:iron_ore");
    public static final Block COPPER_ORE = solid("minecraft:copper_ore");
    public static final Block RAW_IRON_BLOCK = solid("minecraft:raw_iron_block");
    public static final Block RAW_COPPER_BLOCK = solid("minecraft:raw_copper_block");
    public static final Block GRANITE = solid("minecraft:granite");
    public static final Block TUFF = solid("minecraft:tuff");
    public static final Block OAK_LOG = solid("minecraft:oak_log");
    public static final Block OAK_LEAVES = new Block("minecraft:oak_leaves", false, 0, 1, Shapes.block());
    public static final Block SPRUCE_LOG = solid("minecraft:spruce_log");
    public static final Block SPRUCE_LEAVES = new Block("minecraft:spruce_leaves", false, 0, 1, Shapes.block());
    public static final Block COBBLESTONE = solid("minecraft:cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("minecraft:mossy_cobblestone");
    public static final Block STONE_BRICKS = solid("minecraft:stone_bricks");
    public static final Block OAK_PLANKS = solid("minecraft:oak_planks");
    public static final Block CHEST = new Block("minecraft:chest", false, 0, 0,
        Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0));
    public static final Block TORCH = open("minecraft:torch", 14);

    private Blocks() {
    }

    /** A full, opaque block. */
    private static Block solid(String id) {
        return new Block(id, false, 0, 15, Shapes.block());
    }

    /** A block light passes through and nothing collides with. */
    private static Block open(String id, int lightEmission) {
        VoxelShape none = Shapes.empty();
        return new Block(id, false, lightEmission, 0, none);
    }
}
