package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in do Minecraft 1.20.6: chave de um registro ou de um valor dentro dele. */
public final class ResourceKey<T> {
    private final ResourceLocation registro, location;

    private ResourceKey(ResourceLocation registro, ResourceLocation location) {
        this.registro = registro;
        this.location = location;
    }

    /**
     * Each call builds a new key compared by value, whereas the game interns keys so equal names
     * share one object.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registro, ResourceLocation location) {
        return new ResourceKey<>(registro.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(new ResourceLocation("root"), location);
    }

    public ResourceLocation location() { return location; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registro.equals(registro) && k.location.equals(location);
    }
    @Override public int hashCode() { return registro.hashCode() * 31 + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registro + " / " + location + "]"; }
}
