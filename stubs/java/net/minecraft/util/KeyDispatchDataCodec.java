package net.minecraft.util;

/**
 * Stand-in for Minecraft 1.21.1's {@code KeyDispatchDataCodec}: the codec of one kind of value, compared by identity.
 * The stand-in has no serialization; it only carries the kind's name. Plain.
 */
public record KeyDispatchDataCodec<A>(String name) {
}
