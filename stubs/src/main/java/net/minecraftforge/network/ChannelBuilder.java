package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Forge 50: monta um canal de pacotes do mod. */
public final class ChannelBuilder {
    private final ResourceLocation nome;

    private ChannelBuilder(ResourceLocation nome) { this.nome = nome; }

    public static ChannelBuilder named(ResourceLocation nome) { return new ChannelBuilder(nome); }

    /**
     * The version is ignored, so no protocol compatibility check takes place.
     */
    public ChannelBuilder networkProtocolVersion(int versao) { return this; }

    public ChannelBuilder optional() { return this; }

    public SimpleChannel simpleChannel() { return new SimpleChannel(nome); }
}
