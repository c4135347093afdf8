package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's game class loader: defines the game's, Fabric API's and the mods' classes itself
 * (child first), each passed through Mixin's transformer; everything else comes from the parent, then from the jars
 * in the game dir's {@code mods/} folder (their classes and resources, such as mixin configs).
 */
final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final List<String> ownPrefixes;
    /** The jars in {@code mods/}, searched after the parent. */
    private final URLClassLoader modJars;
    /** Set once Mixin reached its DEFAULT phase; classes defined before pass untransformed. */
    volatile IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, List<String> ownPrefixes, URL[] modJars) {
        super("stand-in-game", parent);
        this.ownPrefixes = ownPrefixes;
        this.modJars = new URLClassLoader(modJars, null);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && ownPrefixes.stream().anyMatch(name::startsWith)) {
                type = define(name, classBytes(name));
            } else if (type == null) {
                try {
                    // These classes come from the parent first, unlike Fabric Loader's Knot, which
                    // loads mod classes itself.
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    type = define(name, classBytes(name));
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

    /** The untransformed bytes of a class ({@code a.b.C} or {@code a/b/C}) from the parent or a mod jar, or null. */
    byte[] classBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        InputStream parent = getParent().getResourceAsStream(path);
        try (InputStream in = parent != null ? parent : modJars.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected URL findResource(String name) {
        return modJars.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return modJars.findResources(name);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }
}
