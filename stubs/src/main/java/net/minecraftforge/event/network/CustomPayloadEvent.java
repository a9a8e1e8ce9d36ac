package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in do Forge 50: pacote de um canal do mod chegando. */
public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static class Context {
        private final ServerPlayer remetente;
        private boolean tratado;

        public Context(ServerPlayer remetente) { this.remetente = remetente; }

        public ServerPlayer getSender() { return remetente; }
        /**
         * This only stores the flag; nothing here reads it.
         */
        public void setPacketHandled(boolean tratado) { this.tratado = tratado; }
    }
}
