/*
 * Name-to-texture map; release only drops the entry, while the game also closes the texture.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Minecraft 1.20.6: guarda as texturas pelo nome. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> texturas = new HashMap<>();

    public void register(ResourceLocation nome, AbstractTexture textura) { texturas.put(nome, textura); }

    public void release(ResourceLocation nome) { texturas.remove(nome); }
}
