package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Stand-in for Minecraft 1.21.1's {@code StrongholdStructure}: the stronghold, laid out underground as a lit start
 * room with up to four corridors, each leading to a room; stone-brick shells with air inside, no terrain
 * adjustment. It spans at most 30 blocks from the start chunk's centre. Plain; written from Ultra Fast Pregen's calls.
 */
public class StrongholdStructure extends Structure {
    /**
     * Minecraft places strongholds in concentric rings, not by spacing and separation.
     */
    public StrongholdStructure(String id, int spacing, int separation, int salt) {
        super(id, spacing, separation, salt);
    }

    @Override
    protected void layout(StructurePiecesBuilder builder, Structure.GenerationContext context) {
        generatePieces(builder, context);
    }

    /**
     * Lays out the stronghold's pieces for one start: the rooms first, then the corridors, whose open ends cut the
     * doorways into the room walls they end on. The mod's mixin locks around it.
     */
    private static void generatePieces(StructurePiecesBuilder builder, Structure.GenerationContext context) {
        // Minecraft's version repeats the layout until a portal room is placed; this one lays out
        // once.
        RandomSource random = context.random();
        int x = context.chunkPos().getMinBlockX() + 8;
        int z = context.chunkPos().getMinBlockZ() + 8;
        // Minecraft instead moves the finished pieces below sea level.
        int y = context.minY() + 30 + random.nextInt(40);
        builder.addPiece(new Hall(new BoundingBox(x - 5, y, z - 5, x + 5, y + 6, z + 5), false, false, true));
        Hall[] corridors = new Hall[4];
        for (int side = 0; side < 4; side++) {
            if (random.nextInt(4) == 0 && (side < 3 || corridors[0] != null || corridors[1] != null
                    || corridors[2] != null)) {
                continue;
            }
            int length = 6 + random.nextInt(12);
            int dx = side == 0 ? 1 : side == 1 ? -1 : 0;
            int dz = side == 2 ? 1 : side == 3 ? -1 : 0;
            int near = 5;
            int far = 5 + length;
            corridors[side] = new Hall(box(x, z, dx, dz, near, far, 2, y, y + 4), dx != 0, dz != 0, false);
            builder.addPiece(new Hall(box(x, z, dx, dz, far, far + 8, 4, y, y + 5), false, false, false));
        }
        for (Hall corridor : corridors) {
            if (corridor != null) {
                builder.addPiece(corridor);
            }
        }
    }

    /** A box reaching {@code near..far} blocks from (x, z) in direction (dx, dz), {@code half} blocks to each side. */
    private static BoundingBox box(int x, int z, int dx, int dz, int near, int far, int half, int minY, int maxY) {
        int x0 = x + dx * near;
        int x1 = x + dx * far;
        int z0 = z + dz * near;
        int z1 = z + dz * far;
        return dx != 0
            ? new BoundingBox(Math.min(x0, x1), minY, z - half, Math.max(x0, x1), maxY, z + half)
            : new BoundingBox(x - half, minY, Math.min(z0, z1), x + half, maxY, Math.max(z0, z1));
    }

    /** A room or corridor: a shell of stone bricks (some mossy) around air; a corridor's ends are open. */
    public static final class Hall extends StructurePiece {
        private final boolean openX;
        private final boolean openZ;
        private final boolean torch;

        Hall(BoundingBox box, boolean openX, boolean openZ, boolean torch) {
            super(box);
            this.openX = openX;
            this.openZ = openZ;
            this.torch = torch;
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
            BoundingBox part = boundingBox.intersection(box);
            if (part == null) {
                return;
            }
            BoundingBox b = boundingBox;
            BlockState air = Blocks.CAVE_AIR.defaultBlockState();
            for (int y = part.minY(); y <= part.maxY(); y++) {
                for (int z = part.minZ(); z <= part.maxZ(); z++) {
                    for (int x = part.minX(); x <= part.maxX(); x++) {
                        boolean shell = y == b.minY() || y == b.maxY() || !openX && (x == b.minX() || x == b.maxX())
                            || !openZ && (z == b.minZ() || z == b.maxZ());
                        placeBlock(level, shell ? wall(x, y, z) : air, x, y, z, part);
                    }
                }
            }
            if (torch) {
                placeBlock(level, Blocks.TORCH.defaultBlockState(), (b.minX() + b.maxX()) / 2, b.minY() + 1,
                    (b.minZ() + b.maxZ()) / 2, part);
            }
        }

        /** Stone bricks, one block in five mossy, chosen from the position alone. */
        private static BlockState wall(int x, int y, int z) {
            int hash = x * 73_856_093 ^ y * 19_349_663 ^ z * 83_492_791;
            return (Math.floorMod(hash, 5) == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.STONE_BRICKS).defaultBlockState();
        }
    }
}
