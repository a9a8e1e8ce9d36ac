package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/** Stand-in do Minecraft 1.20.6: estado global de desenho (model-view identidade). */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {}

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
}
