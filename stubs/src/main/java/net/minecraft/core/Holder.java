package net.minecraft.core;

/** Stand-in do Minecraft 1.20.6: referência a um valor registrado. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T valor) { return () -> valor; }
}
