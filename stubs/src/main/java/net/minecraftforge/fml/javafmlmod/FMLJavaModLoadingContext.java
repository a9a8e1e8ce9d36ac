package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in do Forge 50: o contexto do mod sendo construído, com o barramento do mod. */
public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext atual;
    private final IEventBus modBus;

    public FMLJavaModLoadingContext(IEventBus modBus) {
        this.modBus = modBus;
        atual = this;
    }

    public static FMLJavaModLoadingContext get() { return atual; }

    public IEventBus getModEventBus() { return modBus; }
}
