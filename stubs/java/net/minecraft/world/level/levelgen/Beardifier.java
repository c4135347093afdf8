package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code Beardifier}: the density that structures add to shape the terrain around
 * their rigid pieces and jigsaw junctions. A rigid piece (with a terrain adjustment) fills up to 11 blocks below its
 * ground level {@code box.minY() + groundLevelDelta} and carves from there to 11 blocks above its box, fading out
 * within 12 blocks horizontally; a junction bumps the terrain within 12 blocks of its ground point. Nothing reaches
 * further, so the value is 0 outside the boxes grown by 12. Not final: the mod casts it to a mixin interface.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private static final KeyDispatchDataCodec<Beardifier> CODEC = DensityFunctions.codec("beardifier");
    private static final double REACH = 12.0;
    private static final double JUNCTION_WEIGHT = 0.5;

    private final ObjectListIterator<Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;
    /** A bound of |value|: one per adjusting piece, {@link #JUNCTION_WEIGHT} per junction. */
    private final double bound;

    /** Iterates over the given pieces and junctions, each time from the start. */
    public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
        double sum = 0.0;
        while (pieceIterator.hasNext()) {
            sum += pieceIterator.next().terrainAdjustment() == TerrainAdjustment.NONE ? 0.0 : 1.0;
        }
        while (junctionIterator.hasNext()) {
            junctionIterator.next();
            sum += JUNCTION_WEIGHT;
        }
        pieceIterator.back(Integer.MAX_VALUE);
        junctionIterator.back(Integer.MAX_VALUE);
        this.bound = sum;
    }

    /** The beardifier of the rigid pieces and junctions the structures have near a chunk. */
    public static Beardifier forStructuresInChunk(StructureManager structures, ChunkPos chunk) {
        return new Beardifier(new ObjectArrayList<>(structures.beardPieces(chunk)).listIterator(),
                new ObjectArrayList<>(structures.beardJunctions(chunk)).listIterator());
    }

    public double compute(DensityFunction.FunctionContext context) {
        if (bound == 0.0) {
            return 0.0;
        }
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        double sum = 0.0;
        while (pieceIterator.hasNext()) {
            Rigid rigid = pieceIterator.next();
            if (rigid.terrainAdjustment() == TerrainAdjustment.NONE) {
                continue;
            }
            BoundingBox box = rigid.box();
            int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
            int dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
            // This stub uses a linear falloff over 12 blocks. Minecraft weights pieces and
            // junctions with a precomputed kernel, so values differ from the game's.
            double horizontal = 1.0 - Math.sqrt(dx * dx + dz * dz) / REACH;
            if (horizontal <= 0.0) {
                continue;
            }
            int ground = box.minY() + rigid.groundLevelDelta();
            if (y < ground) {
                sum += horizontal * Math.max(0.0, 1.0 - (ground - y) / REACH);
            } else {
                sum -= horizontal * Math.max(0.0, 1.0 - Math.max(0, y - box.maxY()) / REACH);
            }
        }
        pieceIterator.back(Integer.MAX_VALUE);
        while (junctionIterator.hasNext()) {
            JigsawJunction junction = junctionIterator.next();
            int dx = x - junction.getSourceX();
            int dy = y - junction.getSourceGroundY();
            int dz = z - junction.getSourceZ();
            double weight = 1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz) / REACH;
            if (weight > 0.0) {
                sum += (dy < 0 ? JUNCTION_WEIGHT : -JUNCTION_WEIGHT) * weight;
            }
        }
        junctionIterator.back(Integer.MAX_VALUE);
        return sum;
    }

    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(this);
    }

    /**
     * This stub returns the sum of weights as a finite bound. Minecraft's Beardifier returns
     * negative infinity here and positive infinity from maxValue.
     */
    public double minValue() {
        return -bound;
    }

    public double maxValue() {
        return bound;
    }

    public KeyDispatchDataCodec<Beardifier> codec() {
        return CODEC;
    }

    /** A structure piece that keeps its shape; the terrain meets it at {@code box.minY() + groundLevelDelta}. */
    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
