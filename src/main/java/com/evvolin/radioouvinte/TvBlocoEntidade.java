package com.evvolin.radioouvinte;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Configuração da "tela" virtual pendurada num bloco. O tamanho da tela
 * não depende do bloco: um bloco 1×1 já pode mostrar um telão 8×5.
 */
public class TvBlocoEntidade extends BlockEntity {

    /** ID do canal fixo, ou 0 = acompanhar a TV (o que estiver ao vivo). */
    public int canal;
    /** Índice em TvComum.TAMANHOS. Padrão 3×2. */
    public int tamanho = 1;
    /** Índice em TvComum.ESTILOS. */
    public int estilo;

    public TvBlocoEntidade(BlockPos pos, BlockState state) {
        super(RegistroTv.ENTIDADE_TV.get(), pos, state);
    }

    /**
     * Any stored index maps into the table. With 8 sizes, 9 gives {3, 2} and -1 gives {16, 9}.
     */
    public int largura() { return TvComum.TAMANHOS[Math.floorMod(tamanho, TvComum.TAMANHOS.length)][0]; }
    public int altura() { return TvComum.TAMANHOS[Math.floorMod(tamanho, TvComum.TAMANHOS.length)][1]; }
    public String nomeEstilo() { return TvComum.ESTILOS[Math.floorMod(estilo, TvComum.ESTILOS.length)][0]; }

    /**
     * Negative channels become 0 (automatic), and indexes are wrapped. setChanged marks the block
     * entity for saving. Flag 3 also pushes the update to clients through getUpdatePacket.
     */
    public void configurar(int canal, int tamanho, int estilo) {
        this.canal = Math.max(0, canal);
        this.tamanho = Math.floorMod(tamanho, TvComum.TAMANHOS.length);
        this.estilo = Math.floorMod(estilo, TvComum.ESTILOS.length);
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("canal", canal);
        tag.putInt("tamanho", tamanho);
        tag.putInt("estilo", estilo);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // A missing key reads as 0: automatic channel and the first style.
        canal = tag.getInt("canal");
        // The default size is index 1, not 0, so the key must be checked explicitly.
        tamanho = tag.contains("tamanho") ? tag.getInt("tamanho") : 1; // sem a chave: tamanho padrão
        estilo = tag.getInt("estilo");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Clients receive the same fields that are saved, so the renderer sees canal, tamanho and
        // estilo.
        return saveWithoutMetadata(reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Caixa de renderização ampla: sem isso, uma TV de 16×9 blocos
     * sumiria assim que o bloco saísse do recorte da câmera.
     */
    public AABB getRenderBoundingBox() {
        // 17 horizontally and 10 vertically cover a 16×9 screen growing from this block in any
        // horizontal facing.
        return new AABB(worldPosition).inflate(17, 10, 17);
    }
}
