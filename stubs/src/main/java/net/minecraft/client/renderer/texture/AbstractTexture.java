package net.minecraft.client.renderer.texture;

/** Stand-in do Minecraft 1.20.6: uma textura (sem placa de vídeo, o filtro não muda nada). */
public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean suave, boolean mipmap) {}

    @Override public void close() {}
}
