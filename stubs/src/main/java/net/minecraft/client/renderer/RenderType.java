package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Minecraft 1.20.6: tipo de desenho; só guarda a textura. */
public class RenderType {
    private final ResourceLocation textura;

    private RenderType(ResourceLocation textura) { this.textura = textura; }

    public static RenderType text(ResourceLocation textura) { return new RenderType(textura); }

    public ResourceLocation textura() { return textura; }
}
