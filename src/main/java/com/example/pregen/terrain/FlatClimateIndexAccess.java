package com.example.pregen.terrain;

import net.minecraft.world.level.biome.Climate;

/** The tree's last-result field, without the rest of the index. */
public final class FlatClimateIndexAccess {
    private FlatClimateIndexAccess() {
    }

    /**
     * Throws when the list's tree or its ThreadLocal field cannot be found.
     */
    public static ThreadLocal<Object> lastResult(Climate.ParameterList<?> list) throws ReflectiveOperationException {
        return FlatClimateIndex.lastResultOf(FlatClimateIndex.treeOf(list));
    }
}
