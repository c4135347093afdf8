package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code Climate}: climate parameters, their sampling from density functions and
 * the lookup of a value by climate. Plain; written from Ultra Fast Pregen's calls.
 */
public final class Climate {
    /** Climate values are stored as fixed-point numbers with this many units per 1.0. */
    private static final float QUANTIZATION = 10000.0F;
    /** Children per inner node of a {@link ParameterList}'s tree. */
    private static final int CHILDREN = 6;

    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION);
    }

    /** A closed range of one climate parameter, in fixed-point units. */
    public record Parameter(long min, long max) {
        /** The range [min, max] given as plain numbers. */
        public static Parameter span(float min, float max) {
            // Takes min above max without complaint; Minecraft's span throws
            // IllegalArgumentException then.
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public static Parameter point(float value) {
            return span(value, value);
        }

        /** Squared distance of a value from this range (0 inside). */
        long distance(long value) {
            long d = value > max ? value - max : Math.max(min - value, 0);
            return d * d;
        }
    }

    /** The climate sampled at one point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /** Where a value sits in climate space; {@code offset} moves it away from every target. */
    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        Parameter[] space() {
            return new Parameter[] {temperature, humidity, continentalness, erosion, depth, weirdness,
                new Parameter(offset, offset)};
        }
    }

    /** The six climate functions of a dimension, sampled at quart (4-block) coordinates. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.FunctionContext at =
                    new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(quantizeCoord((float) temperature.compute(at)),
                    quantizeCoord((float) humidity.compute(at)), quantizeCoord((float) continentalness.compute(at)),
                    quantizeCoord((float) erosion.compute(at)), quantizeCoord((float) depth.compute(at)),
                    quantizeCoord((float) weirdness.compute(at)));
        }
    }

    /**
     * Values placed in climate space, looked up by the nearest entry (squared distance summed over the seven
     * parameters, the offset's target being 0). The entries sit in a tree of boxes, searched from the leaf the
     * same thread found last.
     */
    public static class ParameterList<T> {
        private final List<Map.Entry<ParameterPoint, T>> values;
        private final RTree<T> index;

        public ParameterList(List<Map.Entry<ParameterPoint, T>> values) {
            if (values.isEmpty()) {
                throw new IllegalArgumentException("a parameter list needs at least one value");
            }
            this.values = List.copyOf(values);
            List<Node<T>> leaves = new ArrayList<>();
            for (Map.Entry<ParameterPoint, T> entry : this.values) {
                leaves.add(new Leaf<>(entry.getKey().space(), entry.getValue()));
            }
            this.index = new RTree<>(RTree.build(leaves));
        }

        public List<Map.Entry<ParameterPoint, T>> values() {
            return values;
        }

        /** The value whose climate space lies nearest to {@code target}. */
        public T findValue(TargetPoint target) {
            return index.search(target);
        }
    }

    /** The index: the root and, per thread, the leaf the last search returned. */
    static final class RTree<T> {
        private final Node<T> root;
        private final ThreadLocal<Leaf<T>> lastResult = new ThreadLocal<>();

        RTree(Node<T> root) {
            this.root = root;
        }

        /** Groups nodes into inner nodes of at most {@link #CHILDREN}, split along their widest parameter. */
        static <T> Node<T> build(List<Node<T>> nodes) {
            if (nodes.size() == 1) {
                return nodes.get(0);
            }
            // Keeps the given order; Minecraft sorts a small group by how far each child's centre
            // lies from zero.
            if (nodes.size() <= CHILDREN) {
                return new SubTree<>(nodes);
            }
            // Splits along the widest parameter. Minecraft tries every parameter and keeps the
            // split whose buckets cost least, so the trees differ and equally near values may
            // resolve to another leaf.
            Parameter[] all = SubTree.cover(nodes);
            int widest = 0;
            for (int p = 1; p < all.length; p++) {
                if (all[p].max() - all[p].min() > all[widest].max() - all[widest].min()) {
                    widest = p;
                }
            }
            int axis = widest;
            List<Node<T>> sorted = new ArrayList<>(nodes);
            sorted.sort(Comparator.comparingLong(n -> n.parameterSpace[axis].min() + n.parameterSpace[axis].max()));
            // Minecraft instead cuts into buckets of the largest power of six below the count.
            int groups = Math.min(CHILDREN, (sorted.size() + CHILDREN - 1) / CHILDREN);
            List<Node<T>> children = new ArrayList<>();
            for (int g = 0; g < groups; g++) {
                children.add(build(sorted.subList(g * sorted.size() / groups, (g + 1) * sorted.size() / groups)));
            }
            return new SubTree<>(children);
        }

        T search(TargetPoint target) {
            long[] t = {target.temperature(), target.humidity(), target.continentalness(), target.erosion(),
                target.depth(), target.weirdness(), 0L};
            Leaf<T> leaf = root.search(t, lastResult.get());
            lastResult.set(leaf);
            return leaf.value;
        }
    }

    /** A box of climate space. */
    abstract static class Node<T> {
        protected final Parameter[] parameterSpace;

        Node(Parameter[] parameterSpace) {
            this.parameterSpace = parameterSpace;
        }

        long distance(long[] target) {
            long sum = 0;
            for (int p = 0; p < parameterSpace.length; p++) {
                sum += parameterSpace[p].distance(target[p]);
            }
            return sum;
        }

        /** The nearest leaf under this node, unless {@code best} is at least as near. */
        abstract Leaf<T> search(long[] target, Leaf<T> best);
    }

    static final class Leaf<T> extends Node<T> {
        final T value;

        Leaf(Parameter[] space, T value) {
            super(space);
            this.value = value;
        }

        Leaf<T> search(long[] target, Leaf<T> best) {
            return this;
        }
    }

    static final class SubTree<T> extends Node<T> {
        private final Node<T>[] children;

        @SuppressWarnings("unchecked")
        SubTree(List<Node<T>> children) {
            super(cover(children));
            this.children = children.toArray(new Node[0]);
        }

        static <T> Parameter[] cover(List<Node<T>> nodes) {
            Parameter[] space = nodes.get(0).parameterSpace.clone();
            for (Node<T> node : nodes) {
                for (int p = 0; p < space.length; p++) {
                    space[p] = new Parameter(Math.min(space[p].min(), node.parameterSpace[p].min()),
                            Math.max(space[p].max(), node.parameterSpace[p].max()));
                }
            }
            return space;
        }

        /** Children in order; a child is entered only if its box is strictly nearer than the best so far. */
        Leaf<T> search(long[] target, Leaf<T> best) {
            long bestDistance = best == null ? Long.MAX_VALUE : best.distance(target);
            for (Node<T> child : children) {
                long childDistance = child.distance(target);
                if (bestDistance > childDistance) {
                    Leaf<T> found = child.search(target, best);
                    long foundDistance = child == found ? childDistance : found.distance(target);
                    if (bestDistance > foundDistance) {
                        bestDistance = foundDistance;
                        best = found;
                    }
                }
            }
            return best;
        }
    }
}
