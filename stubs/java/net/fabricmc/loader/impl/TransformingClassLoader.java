package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's game class loader: defines the game's, Fabric API's and the mods' classes itself
 * (child first), each passed through Mixin's transformer; everything else comes from the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final List<String> ownPrefixes;
    /** Set once Mixin reached its DEFAULT phase; classes defined before pass untransformed. */
    volatile IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, List<String> ownPrefixes) {
        super("stand-in-game", parent);
        this.ownPrefixes = ownPrefixes;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && ownPrefixes.stream().anyMatch(name::startsWith)) {
                type = define(name, classBytes(name));
            } else if (type == null) {
                try {
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    type = define(name, null);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** Defines {@code name} from its transformed bytes; null bytes ask Mixin for a class it generates. */
    private Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
        IMixinTransformer mixin = transformer;
        byte[] transformed = mixin == null ? bytes : mixin.transformClassBytes(name, name, bytes);
        if (transformed == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, transformed, 0, transformed.length);
    }

    /** The untransformed bytes of a class ({@code a.b.C} or {@code a/b/C}) from the parent's resources, or null. */
    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }
}
