package net.minecraft.client.renderer;

/** Stand-in do Minecraft 1.20.6: os buffers de desenho do jogo. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
