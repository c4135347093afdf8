package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code JigsawStructure}: a small settlement of two to four template houses at
 * one block above sea level, within 20 blocks of the start chunk's centre, each with {@code BEARD_THIN} terrain
 * adjustment (the terrain is raised or cut to meet its floor) and a junction at its door. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public class JigsawStructure extends Structure {
    private final Block walls;
    private final Block corners;

    /**
     * Minecraft's constructor takes structure settings and a start template pool instead.
     */
    public JigsawStructure(String id, int spacing, int separation, int salt, Block walls, Block corners) {
        super(id, spacing, separation, salt);
        this.walls = walls;
        this.corners = corners;
    }

    /**
     * Minecraft assembles pool pieces along jigsaw connectors; this lays out houses directly.
     */
    @Override
    protected void layout(StructurePiecesBuilder builder, Structure.GenerationContext context) {
        RandomSource random = context.random();
        int centreX = context.chunkPos().getMinBlockX() + 8;
        int centreZ = context.chunkPos().getMinBlockZ() + 8;
        // Fixed height; Minecraft takes the start height from a height provider, optionally
        // projected to a heightmap.
        int y = context.seaLevel() + 1;
        int houses = 2 + random.nextInt(3);
        for (int i = 0; i < houses; i++) {
            double angle = i * 2 * Math.PI / houses + random.nextDouble() * 0.5;
            int distance = i == 0 ? 0 : 10 + random.nextInt(6);
            int width = 5 + 2 * random.nextInt(2);
            int depth = 5 + 2 * random.nextInt(2);
            int height = 5 + random.nextInt(2);
            int x = centreX + (int) Math.round(Math.cos(angle) * distance) - width / 2;
            int z = centreZ + (int) Math.round(Math.sin(angle) * distance) - depth / 2;
            // The door faces the centre (the first house's faces a random side): 0 -z, 1 +z, 2 -x, 3 +x.
            int door = i == 0 ? random.nextInt(4) : Math.abs(Math.sin(angle)) > Math.abs(Math.cos(angle))
                ? (Math.sin(angle) > 0 ? 0 : 1) : (Math.cos(angle) > 0 ? 2 : 3);
            builder.addPiece(new House(new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1), door,
                walls.defaultBlockState(), corners.defaultBlockState()));
        }
    }

    /** A house: cobblestone floor, walls with log corners, a flat roof, a door gap and a torch inside. */
    public static final class House extends TemplateStructurePiece {
        private final int door;
        private final BlockState walls;
        private final BlockState corners;
        private final JigsawJunction junction;

        House(BoundingBox box, int door, BlockState walls, BlockState corners) {
            super(box);
            this.door = door;
            this.walls = walls;
            this.corners = corners;
            int midX = (box.minX() + box.maxX()) / 2;
            int midZ = (box.minZ() + box.maxZ()) / 2;
            int ground = box.minY() + getGroundLevelDelta();
            this.junction = switch (door) {
                case 0 -> new JigsawJunction(midX, ground, box.minZ() - 1);
                case 1 -> new JigsawJunction(midX, ground, box.maxZ() + 1);
                case 2 -> new JigsawJunction(box.minX() - 1, ground, midZ);
                default -> new JigsawJunction(box.maxX() + 1, ground, midZ);
            };
        }

        @Override
        public TerrainAdjustment getTerrainAdjustment() {
            return TerrainAdjustment.BEARD_THIN;
        }

        /** The floor is the top of the ground; the terrain meets the house one block up. */
        @Override
        public int getGroundLevelDelta() {
            return 1;
        }

        @Override
        public List<JigsawJunction> getJunctions() {
            return List.of(junction);
        }

        @Override
        protected BlockState templateBlock(int dx, int dy, int dz) {
            int width = boundingBox.maxX() - boundingBox.minX() + 1;
            int depth = boundingBox.maxZ() - boundingBox.minZ() + 1;
            int height = boundingBox.maxY() - boundingBox.minY() + 1;
            if (dy == 0) {
                return Blocks.COBBLESTONE.defaultBlockState();
            }
            boolean edgeX = dx == 0 || dx == width - 1;
            boolean edgeZ = dz == 0 || dz == depth - 1;
            if (edgeX && edgeZ) {
                return corners;
            }
            if (dy == height - 1) {
                return walls;
            }
            boolean doorway = dy <= 2 && switch (door) {
                case 0 -> dz == 0 && dx == width / 2;
                case 1 -> dz == depth - 1 && dx == width / 2;
                case 2 -> dx == 0 && dz == depth / 2;
                default -> dx == width - 1 && dz == depth / 2;
            };
            if ((edgeX || edgeZ) && !doorway) {
                return walls;
            }
            return (dx == 1 && dy == 1 && dz == 1 ? Blocks.TORCH : Blocks.AIR).defaultBlockState();
        }
    }
}
