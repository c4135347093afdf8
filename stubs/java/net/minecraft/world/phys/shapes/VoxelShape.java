package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft 1.21.1's {@code VoxelShape}: a block's collision shape (type only here). */
public abstract class VoxelShape {
}
