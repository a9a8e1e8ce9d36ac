package net.minecraft.client.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.WorldData;

/** Stand-in do Minecraft 1.20.6: o servidor do mundo singleplayer, com um mundo e o jogador local. */
public class IntegratedServer {
    private final WorldData dados;
    public final ServerLevel level;
    public final ServerPlayer jogador;

    public IntegratedServer(String nome, ServerLevel level, ServerPlayer jogador) {
        this.dados = () -> nome;
        this.level = level;
        this.jogador = jogador;
    }

    public WorldData getWorldData() { return dados; }
}
