package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Forge 50: referência a uma entrada que existe depois do evento de registro. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T valor;

    RegistryObject(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    @SuppressWarnings("unchecked")
    void preencher(Object v) { valor = (T) v; }

    public boolean isPresent() { return valor != null; }

    @Override
    public T get() { return Objects.requireNonNull(valor, () -> "Registry Object not present: " + id); }
}
