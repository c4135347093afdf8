/*
 * Builds a read-only, array-based copy of a climate parameter tree and answers nearest-leaf
 * lookups on it. The tree is reached through reflection: its root field, each node's Parameter[]
 * box, its child array and its leaf value. collect numbers the nodes in preorder, and the
 * constructor flattens their bounds and child lists into parallel arrays. findValue shares the
 * tree's own ThreadLocal of last results. It translates that leaf into a flat index, uses its
 * distance to prune the search, then stores the new leaf back. of returns null whenever reflection
 * fails.
 */
package com.example.pregen.terrain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.biome.Climate;

/**
 * A flattened copy of a climate parameter tree whose search starts from the
 * leaf the previous lookup on the same thread answered.
 */
public final class FlatClimateIndex {
    /** temperature, humidity, continentalness, erosion, depth, weirdness, offset. */
    private static final int PARAMETERS = 7;

    /**
     * Node i, parameter p has its min at (i * 7 + p) * 2 and its max at the next slot. Example:
     * node 2, parameter 3 uses slots 34 and 35.
     */
    private final long[] bounds;
    /**
     * Node i's child indices are children[childStart[i]] up to children[childEnd[i]] (exclusive);
     * for a leaf the range is empty.
     */
    private final int[] childStart;
    private final int[] childEnd;
    private final int[] children;
    /** The leaf node itself, or null at an inner node. */
    private final Object[] leaves;
    /**
     * The leaf's value at leaf nodes, null at inner nodes.
     */
    private final Object[] values;
    /**
     * Keys are the original leaf objects, compared by identity, so the tree's cached last result
     * can be mapped to a flat index.
     */
    private final Map<Object, Integer> leafIndex = new IdentityHashMap<>();
    /**
     * The tree's own ThreadLocal, so lookups here and in the tree read and write the same
     * per-thread last result.
     */
    private final ThreadLocal<Object> lastResult;

    private FlatClimateIndex(Object root, ThreadLocal<Object> lastResult) throws ReflectiveOperationException {
        this.lastResult = lastResult;
        List<Object> nodes = new ArrayList<>();
        Map<Object, Integer> index = new IdentityHashMap<>();
        // Preorder numbering gives the root index 0, where search starts.
        collect(root, nodes, index);
        int count = nodes.size();
        this.bounds = new long[count * PARAMETERS * 2];
        this.childStart = new int[count];
        this.childEnd = new int[count];
        this.leaves = new Object[count];
        this.values = new Object[count];
        List<Integer> flatChildren = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Object node = nodes.get(i);
            Climate.Parameter[] space = (Climate.Parameter[]) field(node, Climate.Parameter[].class).get(node);
            if (space.length != PARAMETERS) {
                throw new IllegalStateException("Expected 7 climate parameters");
            }
            for (int p = 0; p < PARAMETERS; p++) {
                bounds[(i * PARAMETERS + p) * 2] = space[p].min();
                bounds[(i * PARAMETERS + p) * 2 + 1] = space[p].max();
            }
            Object[] nodeChildren = childrenOf(node);
            childStart[i] = flatChildren.size();
            if (nodeChildren == null) {
                leaves[i] = node;
                values[i] = valueOf(node);
                leafIndex.put(node, i);
            } else {
                for (Object child : nodeChildren) {
                    // Every child was numbered during collect, so this lookup always finds an
                    // index.
                    flatChildren.add(index.get(child));
                }
            }
            childEnd[i] = flatChildren.size();
        }
        this.children = flatChildren.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Null when the parameter list's tree cannot be read. */
    public static FlatClimateIndex of(Climate.ParameterList<?> list) {
        try {
            Object tree = treeOf(list);
            ThreadLocal<Object> lastResult = lastResultOf(tree);
            Object root = null;
            // When several fields qualify, the last one returned by getDeclaredFields becomes the
            // root.
            for (Field f : tree.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() != ThreadLocal.class) {
                    f.setAccessible(true);
                    root = f.get(tree);
                }
            }
            return root == null ? null : new FlatClimateIndex(root, lastResult);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The lookup's result, or null when the thread's last result is a leaf
     *  this index does not hold. */
    public Object findValue(Climate.TargetPoint target) {
        long temperature = target.temperature();
        long humidity = target.humidity();
        long continentalness = target.continentalness();
        long erosion = target.erosion();
        long depth = target.depth();
        long weirdness = target.weirdness();
        // A last result missing from leafIndex makes the method return null instead of searching.
        Object last = lastResult.get();
        Integer lastIndex = last == null ? null : leafIndex.get(last);
        if (last != null && lastIndex == null) {
            return null;
        }
        int leaf = search(0, temperature, humidity, continentalness, erosion, depth, weirdness,
            lastIndex == null ? -1 : lastIndex);
        // Stores the original leaf object, not its index, so the tree can use it too.
        lastResult.set(leaves[leaf]);
        return values[leaf];
    }

    /**
     * Squared distance from the point to the node's box over all seven parameters. The offset
     * parameter is measured from 0. Example: t = 5 with bounds 0..3 adds 2² = 4.
     */
    private long distance(int node, long t, long h, long c, long e, long d, long w) {
        long[] b = bounds;
        int k = node * PARAMETERS * 2;
        long dist = square(axis(t, b[k], b[k + 1]));
        dist += square(axis(h, b[k + 2], b[k + 3]));
        dist += square(axis(c, b[k + 4], b[k + 5]));
        dist += square(axis(e, b[k + 6], b[k + 7]));
        dist += square(axis(d, b[k + 8], b[k + 9]));
        dist += square(axis(w, b[k + 10], b[k + 11]));
        dist += square(axis(0L, b[k + 12], b[k + 13]));
        return dist;
    }

    /**
     * Zero inside [min, max], otherwise the gap to the nearer end. Example: min 2, max 6 gives 4
     * for value 10 and 2 for value 0.
     */
    private static long axis(long value, long min, long max) {
        long above = value - max;
        long below = min - value;
        return above > 0 ? above : Math.max(below, 0);
    }

    private static long square(long x) {
        return x * x;
    }

    private int search(int node, long t, long h, long c, long e, long d, long w, int leaf) {
        if (leaves[node] != null) {
            return node;
        }
        // Starting from the previous leaf's distance prunes every child that is not strictly
        // closer. The strict comparison keeps the earlier candidate on ties.
        long best = leaf < 0 ? Long.MAX_VALUE : distance(leaf, t, h, c, e, d, w);
        int bestLeaf = leaf;
        for (int i = childStart[node]; i < childEnd[node]; i++) {
            int child = children[i];
            long childDistance = distance(child, t, h, c, e, d, w);
            if (best > childDistance) {
                int found = search(child, t, h, c, e, d, w, bestLeaf);
                // When the search returned the child itself (a leaf), its distance is already
                // known.
                long foundDistance = child == found ? childDistance : distance(found, t, h, c, e, d, w);
                if (best > foundDistance) {
                    best = foundDistance;
                    bestLeaf = found;
                }
            }
        }
        // Returns the passed-in leaf when no child beats it.
        return bestLeaf;
    }

    private static void collect(Object node, List<Object> nodes, Map<Object, Integer> index)
        throws ReflectiveOperationException {
        index.put(node, nodes.size());
        nodes.add(node);
        Object[] nodeChildren = childrenOf(node);
        if (nodeChildren != null) {
            for (Object child : nodeChildren) {
                collect(child, nodes, index);
            }
        }
    }

    /**
     * The first non-static array field other than the parameter box holds the children; null marks
     * a leaf.
     */
    private static Object[] childrenOf(Object node) throws ReflectiveOperationException {
        for (Field f : node.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.getType().isArray()
                && f.getType() != Climate.Parameter[].class) {
                f.setAccessible(true);
                return (Object[]) f.get(node);
            }
        }
        return null;
    }

    /**
     * A leaf's value is its first non-static non-array field; the lookup throws when none exists.
     */
    private static Object valueOf(Object leaf) throws ReflectiveOperationException {
        for (Field f : leaf.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isArray()) {
                f.setAccessible(true);
                return f.get(leaf);
            }
        }
        throw new NoSuchFieldException("leaf value");
    }

    /**
     * Searches superclasses as well, returning the first non-static field whose declared type
     * matches exactly.
     */
    private static Field field(Object owner, Class<?> type) throws NoSuchFieldException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    /** The list's tree: the first non-primitive field whose value declares a
     *  ThreadLocal field. */
    static Object treeOf(Object list) throws ReflectiveOperationException {
        for (Field f : list.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                Object value = f.get(list);
                if (value != null) {
                    for (Field inner : value.getClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(inner.getModifiers()) && inner.getType() == ThreadLocal.class) {
                            return value;
                        }
                    }
                }
            }
        }
        throw new NoSuchFieldException("index");
    }

    static ThreadLocal<Object> lastResultOf(Object tree) throws ReflectiveOperationException {
        // Unchecked cast: the field is only known to have type ThreadLocal.
        return (ThreadLocal<Object>) field(tree, ThreadLocal.class).get(tree);
    }
}
