package net.minecraft.world.entity.player;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in do Minecraft 1.20.6: um jogador, só com posição e mundo. */
public class Player {
    private final Level level;
    private Vec3 posicao;

    public Player(Level level, Vec3 posicao) {
        this.level = level;
        this.posicao = posicao;
    }

    public Level level() { return level; }

    public void moveTo(double x, double y, double z) { posicao = new Vec3(x, y, z); }

    /** Olhos a 1,62 bloco dos pés. */
    public Vec3 getEyePosition() { return posicao.add(0, 1.62, 0); }

    public double distanceToSqr(Vec3 v) { return posicao.distanceToSqr(v); }
}
