package net.minecraft.resources;

/** Stand-in for Minecraft 1.21.1's {@code ResourceKey}: the id of a registered thing (here: a dimension). Plain. */
public record ResourceKey<T>(ResourceLocation location) {
}
