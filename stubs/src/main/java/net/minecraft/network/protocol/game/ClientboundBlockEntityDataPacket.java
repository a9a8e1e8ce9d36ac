/*
 * Carries only the position and update tag, dropping the block entity type that the game's packet
 * also sends.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in do Minecraft 1.20.6: dados de uma block entity enviados ao cliente. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getUpdateTag(be.getLevel().registryAccess()));
    }

    public BlockPos getPos() { return pos; }
    public CompoundTag getTag() { return tag; }
}
