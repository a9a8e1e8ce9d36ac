/*
 * Plain growable byte array with its own read and write cursors, not a Netty buffer carrying
 * registry access.
 */
package net.minecraft.network;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/** Stand-in do Minecraft 1.20.6: buffer de bytes de um pacote (posição e VarInt como no jogo). */
public class RegistryFriendlyByteBuf {
    private byte[] dados = new byte[32];
    private int escrito, lido;

    public void writeByte(int b) {
        if (escrito == dados.length) dados = Arrays.copyOf(dados, escrito * 2);
        dados[escrito++] = (byte) b;
    }

    public int readByte() {
        if (lido >= escrito) throw new IndexOutOfBoundsException("Fim do buffer");
        return dados[lido++];
    }

    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            int b = readByte();
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt grande demais");
    }

    public void writeLong(long v) { for (int i = 56; i >= 0; i -= 8) writeByte((int) (v >> i)); }

    public long readLong() {
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | (readByte() & 0xFF);
        return v;
    }

    /** Posição empacotada num long: 26 bits de x, 26 de z e 12 de y. */
    public void writeBlockPos(BlockPos p) {
        writeLong(((long) p.getX() & 0x3FFFFFF) << 38 | ((long) p.getZ() & 0x3FFFFFF) << 12 | (p.getY() & 0xFFF));
    }

    public BlockPos readBlockPos() {
        long v = readLong();
        return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }
}
