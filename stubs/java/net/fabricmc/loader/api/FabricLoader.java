package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.StandInLoader;

/** Stand-in for Fabric Loader's {@code FabricLoader}: the game and config folders. Plain. */
public interface FabricLoader {
    /** The booted loader ({@link StandInLoader#boot}). */
    static FabricLoader getInstance() {
        return StandInLoader.instance();
    }

    Path getGameDir();

    /** {@code <game dir>/config}. */
    Path getConfigDir();
}
