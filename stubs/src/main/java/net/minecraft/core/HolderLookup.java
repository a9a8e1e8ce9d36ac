package net.minecraft.core;

/** Stand-in do Minecraft 1.20.6: acesso aos registros passado ao salvar e ler NBT. */
public interface HolderLookup {
    interface Provider {
    }
}
