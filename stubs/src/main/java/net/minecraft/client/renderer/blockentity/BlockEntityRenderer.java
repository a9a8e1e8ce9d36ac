package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in do Minecraft 1.20.6: desenha uma block entity a cada quadro. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T be, float pt, PoseStack ps, MultiBufferSource buf, int luz, int overlay);

    default boolean shouldRenderOffScreen(T be) { return false; }

    default int getViewDistance() { return 64; }
}
