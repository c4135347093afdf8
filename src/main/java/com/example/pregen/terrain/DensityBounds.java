/*
 * Turns a density-function tree into a tree of interval nodes so that, for each noise cell, the
 * caller can tell whether density stays strictly above or strictly below a margin everywhere in
 * the cell without sampling it. compile runs build once: it recognises operators by identity
 * checks on class and codec against sample instances, reads their children through accessor
 * mixins, and wraps each one in a node that does interval arithmetic. Unrecognised functions
 * become fixed bounds. For each cell, evaluate fills the shared Cell, root.eval recurses children
 * before parents so that each node writes its lo/hi, and the root's interval is copied out for
 * allPositive, allNonPositive and maxAbs. Interpolated nodes read the interpolator's live slice
 * arrays, so those arrays must hold the cell being asked about when evaluate runs.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.Ap2Accessor;
import com.example.pregen.mixin.BeardifierAccessor;
import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.MulOrAddAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Conservative interval bounds for a density-function tree.
 *
 * <p>The tree is folded once into a {@code Node} hierarchy and then evaluated
 * per cell. Any function the folder does not recognise becomes either its own
 * min/max bounds (base-game classes) or {@code Fixed(-inf, +inf)} ("unknown"),
 * which never yields a decisive claim. Finite computed bounds are padded
 * outward against floating rounding.</p>
 */
public final class DensityBounds {
    /** Relative outward padding applied to every computed interval. */
    private static final double ROUNDING = 1e-9;

    /** Margin the bounds must clear before a cell is classified as all positive or all non-positive. */
    public static final double DECISION_MARGIN = 1.0e-6;

    /** Counts compiled Beardifiers that contain at least one structure box. */
    public static final LongAdder STRUCTURE_CHUNKS = new LongAdder();

    // Codecs and classes of the vanilla wrapper types, taken from sample instances.
    private static final KeyDispatchDataCodec<?> ADD = DensityFunctions
            .add(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).codec();
    /**
     * Each codec field is compared by identity against df.codec(), so an operator is recognised
     * only if it shares the exact codec object produced by these samples; the gradient arguments
     * exist only to build valid instances.
     */
    private static final KeyDispatchDataCodec<?> MUL = DensityFunctions
            .mul(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).codec();
    private static final KeyDispatchDataCodec<?> MIN = DensityFunctions
            .min(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).codec();
    private static final KeyDispatchDataCodec<?> MAX = DensityFunctions
            .max(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).codec();
    private static final KeyDispatchDataCodec<?> ABS = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).abs().codec();
    private static final KeyDispatchDataCodec<?> SQUARE = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).square().codec();
    private static final KeyDispatchDataCodec<?> CUBE = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).cube().codec();
    private static final KeyDispatchDataCodec<?> HALF_NEGATIVE = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).halfNegative().codec();
    private static final KeyDispatchDataCodec<?> QUARTER_NEGATIVE = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).quarterNegative().codec();
    private static final KeyDispatchDataCodec<?> SQUEEZE = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).squeeze().codec();
    /**
     * The class fields let build dispatch with == on getClass(), which matches only that exact
     * class and never a subclass; for this class, opOf then picks the operator from the codec.
     */
    private static final Class<?> AP2 = DensityFunctions
            .add(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).getClass();
    /**
     * The class that mul returns when one side is a constant; build reads its input and numeric
     * argument and models it as a Binary whose right operand is Fixed(c, c).
     */
    private static final Class<?> MUL_OR_ADD = DensityFunctions
            .mul(DensityFunctions.constant(2.0), DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0)).getClass();
    private static final Class<?> MAPPED = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).abs().getClass();
    private static final Class<?> CLAMP = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).clamp(0.0, 1.0).getClass();
    private static final Class<?> RANGE_CHOICE = DensityFunctions
            .rangeChoice(DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0), 0.0, 1.0,
                    DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0),
                    DensityFunctions.yClampedGradient(0, 1, 1.0, 0.0)).getClass();
    /**
     * Constants fold straight to Fixed(minValue, maxValue).
     */
    private static final Class<?> CONSTANT = DensityFunctions.constant(1.0).getClass();
    private static final Class<?> Y_GRADIENT = DensityFunctions
            .yClampedGradient(0, 1, 0.0, 1.0).getClass();
    /**
     * The class of the blend-density wrapper; build only looks through it when the blender is
     * Blender.empty().
     */
    private static final Class<?> BLEND_DENSITY = DensityFunctions.blendDensity(
            DensityFunctions.yClampedGradient(0, 1, 0.0, 1.0)).getClass();

    /** One cell's evaluation context: interpolator indices and the cell's block box. */
    static final class Cell {
        /**
         * Interpolator indices: Interpolated reads corners at cellY and cellY + 1, and at cellZ
         * and cellZ + 1, so both must leave room for the +1 inside the slice arrays.
         */
        int cellY;
        int cellZ;
        /**
         * Inclusive block bounds, set by evaluate as start + size - 1; Beard tests them for box
         * overlap and YGradient maps minY and maxY.
         */
        int minX;
        int maxX;
        int minY;
        int maxY;
        int minZ;
        int maxZ;
    }

    /** A folded node: evaluate once per cell, read an interval hull. */
    private abstract static class Node {
        /**
         * The interval written by eval and read by the parent right after; it keeps whatever the
         * last eval produced, so it only describes the current cell once this node has been
         * evaluated for it.
         */
        double lo;
        double hi;

        /** Recompute {@link #lo}/{@link #hi} for the current cell. */
        abstract void eval(Cell cell);

        /** Give up: claim nothing. */
        final void unknown() {
            this.lo = Double.NEGATIVE_INFINITY;
            this.hi = Double.POSITIVE_INFINITY;
        }

        /** Store a claimed interval, padded outward; degenerate input becomes {@link #unknown()}. */
        final void settle(double lo, double hi) {
            // The negated <= also catches NaN, which arises from sums like -inf + inf or products
            // like 0 * inf on unknown children, so such results become unknown instead of a false
            // claim.
            if (!(lo <= hi) || Double.isInfinite(lo) || Double.isInfinite(hi)) {
                unknown();
                return;
            }
            // The padding grows with magnitude: lo = 2 becomes 2 - 3e-9, and lo = 0 becomes -1e-9,
            // so a bound at exactly zero is widened to straddle zero.
            this.lo = lo - ROUNDING * (Math.abs(lo) + 1.0);
            this.hi = hi + ROUNDING * (Math.abs(hi) + 1.0);
        }
    }

    /**
     * A cell-independent interval used for constants, constant operands, base-game bounds and
     * unknowns; decidable() inspects a Fixed root to tell whether any claim is possible.
     */
    private static final class Fixed extends Node {
        Fixed(double lo, double hi) {
            // Inverted, NaN or infinite bounds claim nothing.
            if (!(lo <= hi) || Double.isInfinite(lo) || Double.isInfinite(hi)) {
                unknown();
            } else {
                // Fixed bounds are stored unpadded.
                this.lo = lo;
                this.hi = hi;
            }
        }

        @Override
        void eval(Cell cell) {
            // Interval was set at construction.
        }
    }

    /** A linear-interpolation cell: hull of the eight slice corners, read live. */
    private static final class Interpolated extends Node {
        /**
         * The accessor gives access to the interpolator's two slice arrays, which are read anew at
         * each eval rather than copied.
         */
        private final NoiseInterpolatorAccessor interp;

        Interpolated(NoiseChunk.NoiseInterpolator interpolator) {
            this.interp = (NoiseInterpolatorAccessor) interpolator;
        }

        @Override
        void eval(Cell cell) {
            // slice0 and slice1 are the cell's two faces along x, indexed [z][y]. Trilinear
            // interpolation is a convex combination of the eight corners, so their min and max
            // bound every interpolated value in the cell.
            double[][] slice0 = interp.pregen$getSlice0();
            double[][] slice1 = interp.pregen$getSlice1();
            int y = cell.cellY;
            int z = cell.cellZ;
            double min = slice0[z][y];
            min = Math.min(min, slice0[z][y + 1]);
            min = Math.min(min, slice0[z + 1][y]);
            min = Math.min(min, slice0[z + 1][y + 1]);
            min = Math.min(min, slice1[z][y]);
            min = Math.min(min, slice1[z][y + 1]);
            min = Math.min(min, slice1[z + 1][y]);
            min = Math.min(min, slice1[z + 1][y + 1]);
            double max = slice0[z][y];
            max = Math.max(max, slice0[z][y + 1]);
            max = Math.max(max, slice0[z + 1][y]);
            max = Math.max(max, slice0[z + 1][y + 1]);
            max = Math.max(max, slice1[z][y]);
            max = Math.max(max, slice1[z][y + 1]);
            max = Math.max(max, slice1[z + 1][y]);
            max = Math.max(max, slice1[z + 1][y + 1]);
            settle(min, max);
        }
    }

    /**
     * Interval arithmetic on two children, which are evaluated first on every call; op selects
     * add, mul, min or max, and any value other than the first three falls to max.
     */
    private static final class Binary extends Node {
        private static final int ADD_OP = 0;
        private static final int MUL_OP = 1;
        private static final int MIN_OP = 2;
        private static final int MAX_OP = 3;

        private final int op;
        private final Node a;
        private final Node b;

        Binary(int op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        void eval(Cell cell) {
            a.eval(cell);
            b.eval(cell);
            double alo = a.lo;
            double ahi = a.hi;
            double blo = b.lo;
            double bhi = b.hi;
            switch (op) {
                case ADD_OP -> settle(alo + blo, ahi + bhi);
                case MUL_OP -> {
                    // The extremes of a product lie among the four endpoint products: a = [-2, 3]
                    // and b = [1, 4] give -2, -8, 3 and 12, so the result is [-8, 12] before
                    // padding.
                    double p1 = alo * blo;
                    double p2 = alo * bhi;
                    double p3 = ahi * blo;
                    double p4 = ahi * bhi;
                    settle(Math.min(Math.min(p1, p2), Math.min(p3, p4)),
                            Math.max(Math.max(p1, p2), Math.max(p3, p4)));
                }
                // min and max are non-decreasing in each argument, so the endpoints combine
                // pairwise: min of [0, 5] and [2, 3] is [0, 3].
                case MIN_OP -> settle(Math.min(alo, blo), Math.min(ahi, bhi));
                default -> settle(Math.max(alo, blo), Math.max(ahi, bhi));
            }
        }
    }

    /**
     * Applies one of six pointwise maps to its child's interval; op indexes transform, and any
     * value not named falls to squeeze.
     */
    private static final class Mapped extends Node {
        private static final int ABS_OP = 0;
        private static final int SQUARE_OP = 1;
        private static final int CUBE_OP = 2;
        private static final int HALF_NEGATIVE_OP = 3;
        private static final int QUARTER_NEGATIVE_OP = 4;
        private static final int SQUEEZE_OP = 5;

        private final int op;
        private final Node input;

        Mapped(int op, Node input) {
            this.op = op;
            this.input = input;
        }

        /**
         * The same formula that is applied to a point; eval calls it only on interval endpoints.
         */
        private static double transform(int op, double v) {
            return switch (op) {
                case ABS_OP -> Math.abs(v);
                case SQUARE_OP -> v * v;
                case CUBE_OP -> v * v * v;
                case HALF_NEGATIVE_OP -> v > 0.0 ? v : v * 0.5;
                case QUARTER_NEGATIVE_OP -> v > 0.0 ? v : v * 0.25;
                // squeeze clamps its argument to [-1, 1] before evaluating
                default -> {
                    double clamped = Mth.clamp(v, -1.0, 1.0);
                    yield clamped / 2.0 - clamped * clamped * clamped / 24.0;
                }
            };
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            double ilo = input.lo;
            double ihi = input.hi;
            switch (op) {
                case ABS_OP, SQUARE_OP -> {
                    // monotone decreasing on the negatives, increasing on the positives
                    double lo = ilo >= 0.0 ? transform(op, ilo) : ihi <= 0.0 ? transform(op, ihi) : 0.0;
                    settle(lo, Math.max(transform(op, ilo), transform(op, ihi)));
                }
                // Cube, half-negative, quarter-negative and squeeze are non-decreasing (squeeze
                // has slope 1/2 - v^2/8 > 0 on [-1, 1] and is flat outside), so the endpoints map
                // directly: half-negative of [-4, 2] is [-2, 2].
                default -> settle(transform(op, ilo), transform(op, ihi));
            }
        }
    }

    /**
     * Clamping is monotone, so clamping both endpoints gives the hull, e.g. [-3, 0.5] into [0, 1]
     * gives [0, 0.5]; an unknown input clamps to [min, max] and becomes a finite claim.
     */
    private static final class Clamp extends Node {
        private final Node input;
        private final double min;
        private final double max;

        Clamp(Node input, double min, double max) {
            this.input = input;
            this.min = min;
            this.max = max;
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            settle(Mth.clamp(input.lo, min, max), Mth.clamp(input.hi, min, max));
        }
    }

    /**
     * Picks a branch from the input interval. If the whole input lies in [minInclusive,
     * maxExclusive), only inRange is evaluated; if it lies wholly outside, only outOfRange is;
     * otherwise both are, and their hull is taken. Example: input [0.2, 0.4] with range [0, 1)
     * uses inRange alone.
     */
    private static final class RangeChoice extends Node {
        private final Node input;
        private final double minInclusive;
        private final double maxExclusive;
        private final Node inRange;
        private final Node outOfRange;

        RangeChoice(Node input, double minInclusive, double maxExclusive, Node inRange, Node outOfRange) {
            this.input = input;
            this.minInclusive = minInclusive;
            this.maxExclusive = maxExclusive;
            this.inRange = inRange;
            this.outOfRange = outOfRange;
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            // An unknown input (-inf, +inf) satisfies neither test, so it always takes the hull
            // branch.
            if (input.lo >= minInclusive && input.hi < maxExclusive) {
                inRange.eval(cell);
                // Child bounds are already padded, so they are copied without settling again; the
                // branch not chosen is not evaluated for this cell and its stale lo/hi are never
                // read.
                lo = inRange.lo;
                hi = inRange.hi;
            } else if (input.hi < minInclusive || input.lo >= maxExclusive) {
                outOfRange.eval(cell);
                lo = outOfRange.lo;
                hi = outOfRange.hi;
            } else {
                inRange.eval(cell);
                outOfRange.eval(cell);
                settle(Math.min(inRange.lo, outOfRange.lo), Math.max(inRange.hi, outOfRange.hi));
            }
        }
    }

    private static final class YGradient extends Node {
        private final int fromY;
        private final int toY;
        private final double fromValue;
        private final double toValue;

        YGradient(YClampedGradientAccessor gradient) {
            this.fromY = gradient.pregen$getFromY();
            this.toY = gradient.pregen$getToY();
            this.fromValue = gradient.pregen$getFromValue();
            this.toValue = gradient.pregen$getToValue();
        }

        @Override
        void eval(Cell cell) {
            // clampedMap is monotone in y, so the cell's y range maps to the hull
            // of its endpoint values.
            double atOrBelow = Mth.clampedMap(cell.minY, fromY, toY, fromValue, toValue);
            double atOrAbove = Mth.clampedMap(cell.maxY, fromY, toY, fromValue, toValue);
            settle(Math.min(atOrBelow, atOrAbove), Math.max(atOrBelow, atOrAbove));
        }
    }

    /**
     * The {@link Beardifier} as a density contribution: unknown within the
     * rigid-piece and junction boxes inflated by {@link #REACH}, {@code 0}
     * outside. Boxes are precomputed at build as a flat array.
     */
    private static final class Beard extends Node {
        /**
         * Each stored box is grown by this many blocks on all six sides, so eval only has to test
         * the cell for overlap with the grown box.
         */
        private static final int REACH = 16;

        private final int[] boxes; // minX, maxX, minY, maxY, minZ, maxZ per box

        Beard(int[] boxes) {
            this.boxes = boxes;
        }

        @Override
        void eval(Cell cell) {
            // This is an inclusive overlap test on all three axes: a piece with minX 100 is stored
            // from 84, and it touches a cell whose maxX is 84. Any overlap makes the node unknown;
            // otherwise it claims exactly 0.
            for (int i = 0; i < boxes.length; i += 6) {
                if (cell.maxX >= boxes[i] && cell.minX <= boxes[i + 1]
                        && cell.maxY >= boxes[i + 2] && cell.minY <= boxes[i + 3]
                        && cell.maxZ >= boxes[i + 4] && cell.minZ <= boxes[i + 5]) {
                    unknown();
                    return;
                }
            }
            lo = 0.0;
            hi = 0.0;
        }

        /**
         * Collects the grown boxes of the Beardifier's pieces and junctions at compile time, so
         * the node reflects only the pieces present when compile runs.
         */
        static Node of(Beardifier beardifier) {
            BeardifierAccessor accessor = (BeardifierAccessor) beardifier;
            List<Integer> boxes = new ArrayList<>();
            ObjectListIterator<Beardifier.Rigid> pieces = accessor.pregen$getPieceIterator();
            // back(Integer.MAX_VALUE) moves the iterator to the start of its list, so every piece
            // is read whatever the iterator's position; the matching call after the loop leaves it
            // at the start again.
            pieces.back(Integer.MAX_VALUE);
            while (pieces.hasNext()) {
                Beardifier.Rigid rigid = pieces.next();
                // pieces without terrain adjustment are skipped
                if (rigid.terrainAdjustment() == TerrainAdjustment.NONE) {
                    continue;
                }
                BoundingBox box = rigid.box();
                // Extend the box vertically to cover the ground level at minY + groundLevelDelta.
                int groundLevel = box.minY() + rigid.groundLevelDelta();
                // Example: a box with y from 70 to 80 and groundLevelDelta -3 has its ground at
                // 67, so after growing, the stored y range is 51 to 96.
                add(boxes, box.minX(), box.maxX(),
                        Math.min(groundLevel, box.minY()), Math.max(groundLevel, box.maxY()),
                        box.minZ(), box.maxZ());
            }
            pieces.back(Integer.MAX_VALUE);
            ObjectListIterator<JigsawJunction> jit = accessor.pregen$getJunctionIterator();
            jit.back(Integer.MAX_VALUE);
            while (jit.hasNext()) {
                JigsawJunction junction = jit.next();
                // a junction contributes a single point box at its source
                add(boxes, junction.getSourceX(), junction.getSourceX(),
                        junction.getSourceGroundY(), junction.getSourceGroundY(),
                        junction.getSourceZ(), junction.getSourceZ());
            }
            jit.back(Integer.MAX_VALUE);
            // The counter rises once for each compiled Beardifier that has at least one box; with
            // an empty array, eval always reports exactly 0.
            if (!boxes.isEmpty()) {
                DensityBounds.STRUCTURE_CHUNKS.increment();
            }
            return new Beard(boxes.stream().mapToInt(Integer::intValue).toArray());
        }

        /**
         * Appends the six grown values in the order eval reads them: x, then y, then z, each as
         * min then max.
         */
        private static void add(List<Integer> boxes, int minX, int maxX, int minY, int maxY, int minZ,
                                int maxZ) {
            boxes.add(minX - REACH);
            boxes.add(maxX + REACH);
            boxes.add(minY - REACH);
            boxes.add(maxY + REACH);
            boxes.add(minZ - REACH);
            boxes.add(maxZ + REACH);
        }
    }

    /**
     * A single reusable Cell: evaluate overwrites it on each call, and the nodes also keep
     * per-cell state, so overlapping calls on one instance would mix their values.
     */
    private final Cell cell = new Cell();
    private final Node root;

    /** Bounds of the last evaluated cell. */
    private double lo;
    /**
     * These are copied from the root after evaluation; when no evaluation has happened yet, both
     * are 0.
     */
    private double hi;

    /**
     * Instances come only from compile.
     */
    private DensityBounds(Node root) {
        this.root = root;
    }

    /**
     * Compile a density tree. A root folded to unknown makes
     * {@link #decidable()} false.
     */
    public static DensityBounds compile(DensityFunction root, Blender blender) {
        // Folding starts at depth 0; past depth 64, build stops recursing and returns generic
        // bounds for that subtree.
        return new DensityBounds(build(root, blender, 0));
    }

    /** Whether this tree produced claim-bearing bounds at all. */
    public boolean decidable() {
        // Only a Fixed root can rule out every claim, since other roots may still give finite
        // bounds for some cells. A Fixed root set by unknown() has lo = -inf and returns false,
        // while a finite Fixed root returns true.
        return !(root instanceof Fixed fixed) || (fixed.lo <= fixed.hi && !Double.isInfinite(fixed.lo));
    }

    /**
     * Dispatch order: NoiseInterpolator is checked by instanceof first, then exact-class matches.
     * Each recognised wrapper recurses into its children at depth + 1, and anything unmatched or
     * with an unknown codec goes to generic.
     */
    private static Node build(DensityFunction df, Blender blender, int depth) {
        if (depth > 64) {
            return generic(df);
        }
        Class<?> cls = df.getClass();
        if (df instanceof NoiseChunk.NoiseInterpolator interp) {
            return new Interpolated(interp);
        }
        if (cls == CONSTANT) {
            return new Fixed(df.minValue(), df.maxValue());
        }
        if (cls == AP2) {
            Ap2Accessor ap2 = (Ap2Accessor) df;
            // Add, mul, min and max share this class, so the codec decides which one it is; an
            // unrecognised codec falls back to generic bounds.
            int op = opOf(df.codec());
            if (op < 0) {
                return generic(df);
            }
            return new Binary(op, build(ap2.pregen$getArgument1(), blender, depth + 1),
                    build(ap2.pregen$getArgument2(), blender, depth + 1));
        }
        if (cls == MUL_OR_ADD) {
            MulOrAddAccessor ma = (MulOrAddAccessor) df;
            int op = opOf(df.codec());
            // Only add and mul have a constant-operand form here; any other codec falls back.
            if (op != Binary.ADD_OP && op != Binary.MUL_OP) {
                return generic(df);
            }
            double c = ma.pregen$getArgument();
            return new Binary(op, build(ma.pregen$getInput(), blender, depth + 1), new Fixed(c, c));
        }
        if (cls == MAPPED) {
            KeyDispatchDataCodec<?> codec = df.codec();
            int op = codec == ABS ? Mapped.ABS_OP
                    : codec == SQUARE ? Mapped.SQUARE_OP
                    : codec == CUBE ? Mapped.CUBE_OP
                    : codec == HALF_NEGATIVE ? Mapped.HALF_NEGATIVE_OP
                    : codec == QUARTER_NEGATIVE ? Mapped.QUARTER_NEGATIVE_OP
                    : codec == SQUEEZE ? Mapped.SQUEEZE_OP : -1;
            if (op < 0) {
                return generic(df);
            }
            return new Mapped(op, build(((MappedAccessor) df).pregen$getInput(), blender, depth + 1));
        }
        if (cls == CLAMP) {
            ClampAccessor clamp = (ClampAccessor) df;
            return new Clamp(build(clamp.pregen$getInput(), blender, depth + 1),
                    df.minValue(), df.maxValue());
        }
        if (cls == RANGE_CHOICE) {
            RangeChoiceAccessor range = (RangeChoiceAccessor) df;
            return new RangeChoice(build(range.pregen$getInput(), blender, depth + 1),
                    range.pregen$getMinInclusive(), range.pregen$getMaxExclusive(),
                    build(range.pregen$getWhenInRange(), blender, depth + 1),
                    build(range.pregen$getWhenOutOfRange(), blender, depth + 1));
        }
        if (cls == Y_GRADIENT) {
            return new YGradient((YClampedGradientAccessor) df);
        }
        if (cls == BLEND_DENSITY) {
            // Without a blender the wrapper passes its input through; otherwise
            // only the generic bounds apply.
            return blender == Blender.empty()
                    ? build(((BlendDensityAccessor) df).pregen$getInput(), blender, depth + 1)
                    : generic(df);
        }
        // The Beardifier is matched by exact class and becomes a Beard whose boxes are fixed at
        // this point.
        if (cls == Beardifier.class) {
            return Beard.of((Beardifier) df);
        }
        return generic(df);
    }

    /** True iff {@code df} is an addition whose second argument is {@code beardifier}. */
    public static boolean isSumWith(DensityFunction df, DensityFunction beardifier) {
        // Matches only the two-argument add and compares its second argument by reference, so an
        // equal but distinct Beardifier does not count.
        if (df.getClass() != AP2 || df.codec() != ADD) {
            return false;
        }
        return ((Ap2Accessor) df).pregen$getArgument2() == beardifier;
    }

    /**
     * Returns a Binary op code, or -1 for any other codec; every caller treats -1 as unrecognised.
     */
    private static int opOf(KeyDispatchDataCodec<?> codec) {
        return codec == ADD ? Binary.ADD_OP
                : codec == MUL ? Binary.MUL_OP
                : codec == MIN ? Binary.MIN_OP
                : codec == MAX ? Binary.MAX_OP : -1;
    }

    /**
     * Fallback for functions outside the recognised set: base-game classes
     * report their own minValue()/maxValue() bounds, all others are unknown.
     */
    private static Node generic(DensityFunction df) {
        // Classes outside the net.minecraft. package are made unknown. Base-game classes get Fixed
        // bounds from their own minValue() and maxValue(), which are the same for every cell, and
        // the Fixed constructor turns infinite ones into unknown.
        if (!df.getClass().getName().startsWith("net.minecraft.")) {
            return new Fixed(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        return new Fixed(df.minValue(), df.maxValue());
    }

    /**
     * Evaluate the tree for one cell: interpolator indices {@code cellY}/{@code cellZ}
     * and the block box starting at {@code min*} with the given sizes.
     */
    public void evaluate(int cellY, int cellZ, int minX, int minY, int minZ, int width, int height) {
        // Example: minX 32 and width 4 give x from 32 to 35; minY -64 and height 8 give y from -64
        // to -57. z uses the same width as x.
        cell.cellY = cellY;
        cell.cellZ = cellZ;
        cell.minX = minX;
        cell.maxX = minX + width - 1;
        cell.minY = minY;
        cell.maxY = minY + height - 1;
        cell.minZ = minZ;
        cell.maxZ = minZ + width - 1;
        // Children are evaluated before their parents, so after this call every node on the chosen
        // path holds this cell's interval.
        root.eval(cell);
        lo = root.lo;
        hi = root.hi;
    }

    /** True iff the density is below {@code -DECISION_MARGIN} everywhere in the last evaluated cell. */
    public boolean allNonPositive() {
        // Unknown bounds have hi = +inf, so this is false for them.
        return hi < -DECISION_MARGIN;
    }

    /** Upper bound of |density| over the last evaluated cell. */
    public double maxAbs() {
        // This is infinite whenever the bounds are unknown.
        return Math.max(Math.abs(lo), Math.abs(hi));
    }

    /** True iff the density exceeds {@link #DECISION_MARGIN} everywhere in the last evaluated cell. */
    public boolean allPositive() {
        // Unknown bounds have lo = -inf, so this is false for them.
        return lo > DECISION_MARGIN;
    }
}
