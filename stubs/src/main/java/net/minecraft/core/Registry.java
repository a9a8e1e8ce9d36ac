package net.minecraft.core;

/** Stand-in do Minecraft 1.20.6: só o tipo de um registro (as chaves o usam). */
public interface Registry<T> {
}
