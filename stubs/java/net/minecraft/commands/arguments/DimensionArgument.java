/*
 * Parses the id text with ResourceLocation.parse and turns its IllegalArgumentException into a
 * syntax error; only getDimension checks whether that level is loaded.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Minecraft 1.21.1's {@code DimensionArgument}: a dimension id such as {@code minecraft:the_nether},
 * resolved to the loaded level when the command runs. Plain.
 */
public final class DimensionArgument implements ArgumentType<ResourceLocation> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        ServerLevel level = context.getSource().getServer().getLevel(new ResourceKey<>(id));
        if (level == null) {
            throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        }
        return level;
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        try {
            return ResourceLocation.parse(reader.readUnquotedString());
        } catch (IllegalArgumentException invalid) {
            throw new CommandSyntaxException(invalid.getMessage());
        }
    }
}
