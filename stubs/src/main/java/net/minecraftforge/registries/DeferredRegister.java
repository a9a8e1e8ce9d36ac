package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in do Forge 50: entradas de um mod criadas pelo fornecedor quando o registro delas chega. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> chave;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entradas = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> chave, String modid) {
        this.chave = chave;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registro, String modid) {
        return new DeferredRegister<>(registro.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> chave, String modid) {
        return new DeferredRegister<>(chave, modid);
    }

    public <I extends T> RegistryObject<I> register(String nome, Supplier<? extends I> fornecedor) {
        RegistryObject<I> o = new RegistryObject<>(new ResourceLocation(modid, nome));
        // A repeated name is not caught here, because RegistryObject has no equality by id; it
        // fails only when the registry receives both entries, whereas Forge rejects it at this
        // call.
        entradas.put(o, fornecedor);
        return o;
    }

    public void register(IEventBus bus) {
        bus.addListener((RegisterEvent e) -> {
            if (!e.getRegistryKey().equals(chave)) return;
            entradas.forEach((o, fornecedor) -> e.register(chave, o.getId(), () -> {
                T v = fornecedor.get();
                o.preencher(v);
                return v;
            }));
        });
    }
}
