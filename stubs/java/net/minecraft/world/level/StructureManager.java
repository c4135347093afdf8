package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructureManager}: a level's structure lookups for one generation task.
 * A chunk's references name the start chunks of the structures that reach within {@link #BEARD_REACH} blocks of it;
 * starts are read from those chunks through {@code getChunk(x, z, STRUCTURE_STARTS, false)}. The chunk being
 * generated (if given) is used directly. Plain; written from Ultra Fast Pregen's calls.
 */
public class StructureManager {
    /** How far (blocks) around a chunk structures are referenced and the Beardifier looks for pieces. */
    public static final int BEARD_REACH = 12;

    private final ServerLevel level;
    private final ChunkAccess generating;

    public StructureManager(ServerLevel level) {
        this(level, null);
    }

    /** Lookups for generating {@code generating} (nullable). */
    public StructureManager(ServerLevel level, ChunkAccess generating) {
        this.level = level;
        this.generating = generating;
    }

    public ServerLevel level() {
        return level;
    }

    /** The start of {@code structure} in that chunk, or null if there is none or the chunk is absent. */
    public StructureStart getStartFor(Structure structure, int chunkX, int chunkZ) {
        ChunkAccess chunk = chunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS);
        return chunk == null ? null : chunk.getAllStarts().get(structure);
    }

    /** The starts the chunk's references name, in a fixed order (by structure id, then as referenced). */
    public List<StructureStart> startsReferencing(ChunkAccess chunk) {
        List<StructureStart> starts = new ArrayList<>();
        List<Map.Entry<Structure, LongSet>> references = new ArrayList<>(chunk.getAllReferences().entrySet());
        references.sort(Map.Entry.comparingByKey((a, b) -> a.id().compareTo(b.id())));
        for (Map.Entry<Structure, LongSet> entry : references) {
            long[] positions = entry.getValue().toLongArray();
            java.util.Arrays.sort(positions);
            for (long pos : positions) {
                StructureStart start = getStartFor(entry.getKey(), ChunkPos.getX(pos), ChunkPos.getZ(pos));
                if (start != null && start.isValid()) {
                    starts.add(start);
                }
            }
        }
        return starts;
    }

    /** The pieces with a terrain adjustment whose box comes within {@link #BEARD_REACH} blocks of the chunk. */
    public List<Beardifier.Rigid> beardPieces(ChunkPos pos) {
        List<Beardifier.Rigid> rigids = new ArrayList<>();
        for (StructureStart start : referencing(pos)) {
            for (StructurePiece piece : start.getPieces()) {
                // Minecraft reads the adjustment from the structure, not the piece, adds pool
                // pieces only when rigid, and gives other pieces a ground delta of 0.
                if (piece.getTerrainAdjustment() != TerrainAdjustment.NONE && near(piece.getBoundingBox(), pos)) {
                    rigids.add(new Beardifier.Rigid(piece.getBoundingBox(), piece.getTerrainAdjustment(),
                        piece.getGroundLevelDelta()));
                }
            }
        }
        return rigids;
    }

    /** The junctions of pieces with a terrain adjustment within {@link #BEARD_REACH} blocks of the chunk. */
    public List<JigsawJunction> beardJunctions(ChunkPos pos) {
        List<JigsawJunction> junctions = new ArrayList<>();
        for (StructureStart start : referencing(pos)) {
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getTerrainAdjustment() == TerrainAdjustment.NONE) {
                    continue;
                }
                for (JigsawJunction junction : piece.getJunctions()) {
                    int x = junction.getSourceX();
                    int z = junction.getSourceZ();
                    if (near(new BoundingBox(x, 0, z, x, 0, z), pos)) {
                        junctions.add(junction);
                    }
                }
            }
        }
        return junctions;
    }

    private List<StructureStart> referencing(ChunkPos pos) {
        ChunkAccess chunk = chunk(pos.x, pos.z, ChunkStatus.STRUCTURE_REFERENCES);
        return chunk == null ? List.of() : startsReferencing(chunk);
    }

    private static boolean near(BoundingBox box, ChunkPos pos) {
        return box.intersectsColumns(pos.getMinBlockX() - BEARD_REACH, pos.getMinBlockZ() - BEARD_REACH,
            pos.getMaxBlockX() + BEARD_REACH, pos.getMaxBlockZ() + BEARD_REACH);
    }

    private ChunkAccess chunk(int chunkX, int chunkZ, ChunkStatus status) {
        if (generating != null && generating.getPos().x == chunkX && generating.getPos().z == chunkZ) {
            return generating;
        }
        // With false an absent chunk gives null; Minecraft's start lookup asks for the chunk with
        // true.
        return level.getChunkSource().getChunk(chunkX, chunkZ, status, false);
    }
}
