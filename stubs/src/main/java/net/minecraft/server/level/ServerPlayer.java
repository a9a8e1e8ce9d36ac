package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Stand-in do Minecraft 1.20.6: o jogador visto pelo servidor integrado. */
public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, Vec3 posicao) { super(level, posicao); }
}
