package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in do Minecraft 1.20.6: pilha de matrizes JOML. */
public class PoseStack {
    private final Deque<Pose> pilha = new ArrayDeque<>();

    public PoseStack() { pilha.addLast(new Pose(new Matrix4f())); }

    public void pushPose() { pilha.addLast(new Pose(new Matrix4f(last().pose()))); }
    public void popPose() { pilha.removeLast(); }
    public Pose last() { return pilha.getLast(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }
    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }
    public void mulPose(Quaternionf q) { last().pose().rotate(q); }

    /**
     * Keeps only the position matrix, while the game's Pose also carries a normal matrix that
     * scale and mulPose update.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
    }
}
