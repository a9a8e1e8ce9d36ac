/*
 * Client-to-server channel for one message, ConfigTv, which carries a block position and three
 * integers. registrar must run before enviar is used: it attaches the encoder, decoder and
 * main-thread handler, then builds the channel. On the server the handler checks the sender's
 * distance and that the chunk is loaded before passing the values to the TV block entity.
 */
package com.evvolin.radioouvinte;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/** Ajustes da TV que o jogador pode mudar pela tela e vão para o servidor aplicar no bloco. */
public final class RedeTv {

    /**
     * Marked optional, so a side without this channel can still connect.
     */
    static final SimpleChannel CANAL = ChannelBuilder
            .named(new ResourceLocation(RadioOuvinte.ID, "tv"))
            .networkProtocolVersion(1)
            .optional()
            .simpleChannel();

    public record ConfigTv(BlockPos pos, int canal, int tamanho, int estilo) {
        /**
         * Write order must match the read order in ler: position, then canal, tamanho and estilo
         * as var-ints.
         */
        void escrever(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos);
            b.writeVarInt(canal);
            b.writeVarInt(tamanho);
            b.writeVarInt(estilo);
        }

        static ConfigTv ler(RegistryFriendlyByteBuf b) {
            return new ConfigTv(b.readBlockPos(), b.readVarInt(), b.readVarInt(), b.readVarInt());
        }

        /** Só aceita o pedido de quem está perto — senão qualquer um mudaria qualquer TV. */
        void tratar(CustomPayloadEvent.Context ctx) {
            ServerPlayer p = ctx.getSender();
            // Squared distance is compared with 144, so a player exactly 12 blocks from the block
            // centre is still accepted.
            if (p == null || p.distanceToSqr(pos.getCenter()) > 12.0D * 12.0D)
                return;
            if (!p.level().isLoaded(pos))
                return;
            if (p.level().getBlockEntity(pos) instanceof TvBlocoEntidade tv)
                tv.configurar(canal, tamanho, estilo);
            // Only a request that passes the checks marks the packet handled.
            ctx.setPacketHandled(true);
        }
    }

    static void registrar() {
        CANAL.messageBuilder(ConfigTv.class, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ConfigTv::escrever)
                .decoder(ConfigTv::ler)
                .consumerMainThread(ConfigTv::tratar)
                .add();
        CANAL.build();
    }

    static void enviar(ConfigTv m) {
        CANAL.send(m, PacketDistributor.SERVER.noArg());
    }

    private RedeTv() {
    }
}
