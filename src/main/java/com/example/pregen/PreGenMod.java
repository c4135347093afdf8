package com.example.pregen;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ultra Fast Pregen's entrypoint: registers {@code /pregen} and remembers the config folder. */
public class PreGenMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");

    /** The loader's config folder, which holds {@code ultrafastpregen.conf}. */
    static volatile Path configDirectory;

    @Override
    public void onInitialize() {
        // Stored before the command is registered, so {@code /pregen} cannot run before the config
        // folder is known.
        configDirectory = FabricLoader.getInstance().getConfigDir();
        CommandRegistrationCallback.EVENT.register(PreGenCommand::register);
    }
}
