package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Stand-in for Minecraft 1.21.1's {@code Structure}: a kind of structure, placed on a grid of square regions of
 * {@code spacing} chunks (one start per region, in a chunk chosen from the seed, at least {@code separation} chunks
 * from the next region's) and laid out as pieces. Plain; written from Ultra Fast Pregen's calls.
 */
public abstract class Structure {
    private final String id;
    private final int spacing;
    private final int separation;
    private final int salt;

    protected Structure(String id, int spacing, int separation, int salt) {
        this.id = id;
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    /** The id, as chunk data names the structure. */
    public String id() {
        return id;
    }

    /** Whether the grid puts this structure's start of its region in that chunk. */
    public boolean isStartChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        // Seeded by a hash here; Minecraft's random spread placement seeds through
        // setLargeFeatureWithSalt, so starts land in other chunks.
        RandomSource random = RandomSource.create(WorldgenRandom.seedAt(seed, regionX, regionZ, salt));
        int range = spacing - separation;
        return chunkX == regionX * spacing + random.nextInt(range) && chunkZ == regionZ * spacing + random.nextInt(range);
    }

    /** Lays out a start in the context's chunk; a start without pieces if nothing fits. */
    public StructureStart generate(GenerationContext context) {
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        layout(builder, context);
        return new StructureStart(this, context.chunkPos(), builder.build());
    }

    /** Adds the pieces of a start to {@code builder}. */
    protected abstract void layout(StructurePiecesBuilder builder, GenerationContext context);

    @Override
    public String toString() {
        return id;
    }

    /** Where and with which seed a structure start is generated, and the dimension's bottom and sea level. */
    public record GenerationContext(ChunkPos chunkPos, long seed, int minY, int seaLevel) {
        /** The random source of this start's layout. */
        public RandomSource random() {
            return RandomSource.create(WorldgenRandom.seedAt(seed, chunkPos.x, chunkPos.z, 0x5EED));
        }
    }
}
