package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in do Minecraft 1.20.6: o mundo do servidor integrado; manda as atualizações ao mundo do cliente. */
public class ServerLevel extends Level {
    private final Level cliente;

    public ServerLevel(ResourceKey<Level> dimensao, Level cliente) {
        super(false, dimensao);
        this.cliente = cliente;
    }

    /** Com o flag 2, o pacote de atualização da block entity chega ao cliente. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState antes, BlockState depois, int flags) {
        BlockEntity be = getBlockEntity(pos);
        if ((flags & 2) == 0 || be == null) return;
        if (be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket p && cliente.getBlockEntity(p.getPos()) != null)
            cliente.getBlockEntity(p.getPos()).loadWithComponents(p.getTag(), cliente.registryAccess());
    }
}
