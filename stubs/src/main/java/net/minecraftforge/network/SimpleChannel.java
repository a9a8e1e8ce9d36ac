package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Stand-in do Forge 50: canal de mensagens. Mandar ao servidor codifica a mensagem em bytes, decodifica e roda o
 * tratador na thread do servidor integrado, com o jogador local como remetente.
 */
public class SimpleChannel {
    private final ResourceLocation nome;
    private final Map<Class<?>, MessageBuilder<?>> mensagens = new HashMap<>();
    private boolean construido;

    SimpleChannel(ResourceLocation nome) { this.nome = nome; }

    /**
     * The direction is ignored here, while Forge uses it to restrict which side may send the
     * message.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> tipo, NetworkDirection sentido) {
        return new MessageBuilder<>(this, tipo);
    }

    public SimpleChannel build() {
        construido = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <M> void send(M msg, PacketDistributor.PacketTarget alvo) {
        MessageBuilder<M> m = (MessageBuilder<M>) mensagens.get(msg.getClass());
        if (!construido || m == null) throw new IllegalStateException("Mensagem não registrada no canal " + nome + ": " + msg.getClass());
        IntegratedServer servidor = Minecraft.getInstance().getSingleplayerServer();
        // Without an integrated server, the message is dropped silently.
        if (servidor == null) return; // sem mundo, sem conexão
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        m.encoder.accept(msg, buf);
        M recebida = m.decoder.apply(buf);
        Minecraft.getInstance().execute(() -> m.consumidor.accept(recebida, new CustomPayloadEvent.Context(servidor.jogador)));
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel canal;
        private final Class<M> tipo;
        private BiConsumer<M, RegistryFriendlyByteBuf> encoder;
        private Function<RegistryFriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumidor;

        MessageBuilder(SimpleChannel canal, Class<M> tipo) {
            this.canal = canal;
            this.tipo = tipo;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, RegistryFriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<RegistryFriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumidor) {
            this.consumidor = consumidor;
            return this;
        }

        public SimpleChannel add() {
            canal.mensagens.put(tipo, this);
            return canal;
        }
    }
}
