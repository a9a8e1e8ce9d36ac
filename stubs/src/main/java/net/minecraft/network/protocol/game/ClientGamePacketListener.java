package net.minecraft.network.protocol.game;

/** Stand-in do Minecraft 1.20.6: o lado cliente da conexão de jogo. */
public interface ClientGamePacketListener {
}
