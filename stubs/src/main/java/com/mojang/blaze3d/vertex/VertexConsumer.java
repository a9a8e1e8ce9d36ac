package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Stand-in do Minecraft 1.20.6: recebe vértices; sem placa de vídeo, não guarda nada. */
public interface VertexConsumer {
    default VertexConsumer vertex(Matrix4f m, float x, float y, float z) { return this; }
    default VertexConsumer color(int r, int g, int b, int a) { return this; }
    default VertexConsumer uv(float u, float v) { return this; }
    default VertexConsumer uv2(int luz) { return this; }
    default void endVertex() {}
}
