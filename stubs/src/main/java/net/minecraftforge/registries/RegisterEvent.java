package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in do Forge 50: a vez de um registro receber as entradas dos mods. */
public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registro;

    public RegisterEvent(ForgeRegistry<?> registro) { this.registro = registro; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registro.getRegistryKey(); }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> chave, ResourceLocation nome, Supplier<T> valor) {
        if (chave.equals(registro.getRegistryKey())) ((ForgeRegistry<T>) registro).register(nome, valor.get());
    }
}
