package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in do Forge 50: registro dos desenhistas. */
public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> destino;

        public RegisterRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> destino) { this.destino = destino; }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> tipo,
                                                                        BlockEntityRendererProvider<T> fabrica) {
            destino.put(tipo, fabrica);
        }
    }
}
