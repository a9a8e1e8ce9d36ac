package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Stand-in do Forge 50: um registro de valores por nome. */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    Collection<V> getValues();
}
