package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;

/**
 * Stand-in for Minecraft 1.21.1's {@code Biome}: a biome, named by its id as chunk data stores it. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public final class Biome {
    /** Every biome by id, as chunk data names them. */
    private static final Map<String, Holder<Biome>> BY_ID = new ConcurrentHashMap<>();

    private final String id;

    private Biome(String id) {
        this.id = id;
    }

    /** The biome of that id, made on first use. */
    public static Holder<Biome> byId(String id) {
        return BY_ID.computeIfAbsent(id, name -> Holder.direct(new Biome(name)));
    }

    @Override
    public String toString() {
        return id;
    }
}
