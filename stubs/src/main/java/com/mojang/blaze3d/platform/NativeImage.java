package com.mojang.blaze3d.platform;

/** Stand-in do Minecraft 1.20.6: imagem na memória, pixels em ABGR. */
public class NativeImage implements AutoCloseable {
    private final int largura;
    private final int[] pixels;

    public NativeImage(int largura, int altura, boolean zerar) {
        this.largura = largura;
        this.pixels = new int[largura * altura];
    }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * largura + x] = abgr; }

    /**
     * Frees nothing here, unlike the game's image, which releases native memory on close.
     */
    @Override public void close() {}
}
