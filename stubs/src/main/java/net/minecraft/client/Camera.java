package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Stand-in do Minecraft 1.20.6: a câmera, nos olhos do jogador. */
public class Camera {
    private final Vec3 posicao;

    public Camera(Vec3 posicao) { this.posicao = posicao; }

    public Vec3 getPosition() { return posicao; }
}
