package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.main.Quadro;

/** Stand-in do Minecraft 1.20.6: buffers de desenho por tipo; anota as texturas usadas no quadro. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType tipo);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer vertices = new VertexConsumer() {};

        @Override
        public VertexConsumer getBuffer(RenderType tipo) {
            Quadro.texturas.add(tipo.textura().toString());
            return vertices;
        }

        public void endBatch() {}
    }
}
