package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code Beardifier}: the density that structures add to shape the terrain around
 * their rigid pieces and jigsaw junctions. Not final: the mod casts it to a mixin interface. Plain; written from
 * Ultra Fast Pregen's calls.
 */
public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private static final KeyDispatchDataCodec<Beardifier> CODEC = DensityFunctions.codec("beardifier");

    private final ObjectListIterator<Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;

    public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
    }

    public double compute(DensityFunction.FunctionContext context) {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(this);
    }

    /** Not worked out yet, so unbounded. */
    public double minValue() {
        return Double.NEGATIVE_INFINITY;
    }

    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    public KeyDispatchDataCodec<Beardifier> codec() {
        return CODEC;
    }

    /** A structure piece that keeps its shape; the terrain meets it at {@code box.minY() + groundLevelDelta}. */
    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
