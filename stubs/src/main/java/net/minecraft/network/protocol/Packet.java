package net.minecraft.network.protocol;

/** Stand-in do Minecraft 1.20.6: um pacote para o ouvinte T. */
public interface Packet<T> {
}
