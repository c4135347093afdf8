package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

/**
 * Stand-in for Minecraft 1.21.1's {@code BuiltinStructures}: the structure kinds of the stand-in worlds, by
 * dimension and by id. The overworld has strongholds (one per 32x32-chunk region) and villages, the nether small
 * bastions (one per 16x16-chunk region each). Plain; written from Ultra Fast Pregen's calls.
 */
public final class BuiltinStructures {
    /**
     * Grid-placed here; Minecraft puts strongholds on concentric rings, and its BuiltinStructures
     * holds only ResourceKeys.
     */
    public static final StrongholdStructure STRONGHOLD = new StrongholdStructure("minecraft:stronghold", 32, 8, 10387);
    public static final JigsawStructure VILLAGE = new JigsawStructure("minecraft:village_plains", 16, 6, 10388,
        Blocks.OAK_PLANKS, Blocks.OAK_LOG);
    public static final JigsawStructure BASTION = new JigsawStructure("minecraft:bastion_remnant", 16, 6, 10389,
        Blocks.STONE_BRICKS, Blocks.MOSSY_COBBLESTONE);

    private static final List<Structure> OVERWORLD = List.of(STRONGHOLD, VILLAGE);
    private static final List<Structure> NETHER = List.of(BASTION);

    private BuiltinStructures() {
    }

    /** The kinds generated in a dimension: the nether's in the nether, the overworld's elsewhere. */
    public static List<Structure> forDimension(ResourceKey<Level> dimension) {
        return dimension.equals(Level.NETHER) ? NETHER : OVERWORLD;
    }

    /** The kind of that id, or null. */
    public static Structure byId(String id) {
        for (Structure structure : List.of(STRONGHOLD, VILLAGE, BASTION)) {
            if (structure.id().equals(id)) {
                return structure;
            }
        }
        return null;
    }
}
