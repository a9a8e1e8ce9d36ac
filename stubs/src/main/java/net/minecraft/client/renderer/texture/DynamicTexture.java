package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in do Minecraft 1.20.6: textura que guarda a sua imagem. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int largura, int altura, boolean zerar) { this(new NativeImage(largura, altura, zerar)); }

    public NativeImage getPixels() { return pixels; }

    /** Mandaria os pixels à placa de vídeo. */
    public void upload() {}
}
