package net.fabricmc.loader.impl;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Stand-in for Fabric Loader's Mixin service bootstrap: names {@link StandInMixinService}; nothing to prepare. */
public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandInLoader";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
