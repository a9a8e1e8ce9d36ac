package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in do Forge 50: registro guardado num mapa. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> chave;
    private final Map<ResourceLocation, V> valores = new LinkedHashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> chave) { this.chave = chave; }

    void register(ResourceLocation nome, V valor) {
        if (valores.putIfAbsent(nome, valor) != null) throw new IllegalStateException("Registrado duas vezes: " + nome);
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return chave; }
    @Override public Collection<V> getValues() { return valores.values(); }
}
