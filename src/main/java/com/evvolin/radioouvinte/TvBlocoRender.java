package com.evvolin.radioouvinte;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Desenha a tela da TV no mundo, alinhada com a face do bloco e crescendo
 * para a direita e para cima a partir da base.
 */
public class TvBlocoRender implements BlockEntityRenderer<TvBlocoEntidade> {

    public TvBlocoRender(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(TvBlocoEntidade tv, float pt, PoseStack ps, MultiBufferSource buf, int luz, int overlay) {
        Direction n = tv.getBlockState().getValue(HorizontalDirectionalBlock.FACING); // para onde a frente olha
        Direction r = n.getCounterClockWise(); // direita de quem está em frente à tela
        int w = tv.largura(), h = tv.altura();
        // Resolved every frame, so an automatic TV follows whichever channel is live.
        int canal = TvCliente.resolver(tv.canal);

        // From the block centre, moves 0.3125 against the facing, then half a block to the left
        // and down to the floor. This gives the screen's bottom-left corner, 0.1875 from the rear
        // face.
        Vec3 o = new Vec3(0.5, 0.5, 0.5)
                .add(-n.getStepX() * 0.3125, 0, -n.getStepZ() * 0.3125)
                .subtract(r.getStepX() * 0.5, 0.5, r.getStepZ() * 0.5);  // base esquerda

        ps.pushPose();
        ps.translate(o.x, o.y, o.z);
        // Turns the local axes toward the facing; SOUTH needs no turn.
        ps.mulPose(Axis.YP.rotationDegrees(switch (n) {
            case SOUTH -> 0;
            case NORTH -> 180;
            case EAST -> 90;
            default -> -90; // WEST
        }));
        TvCliente.desenharTela(ps, buf, w, h, tv.nomeEstilo(), canal);
        ps.popPose();

        // Centro da tela em coordenadas do mundo.
        Vec3 meio = Vec3.atLowerCornerOf(tv.getBlockPos()).add(o)
                .add(r.getStepX() * w / 2.0, h / 2.0, r.getStepZ() * w / 2.0);
        TvCliente.blocoVisto(tv.getBlockPos(), canal, meio);
    }

    /** Vale mesmo olhando de lado: a tela é maior que o bloco. */
    @Override
    public boolean shouldRenderOffScreen(TvBlocoEntidade tv) { return true; }

    /** A tela aparece até 96 blocos de distância. */
    @Override
    public int getViewDistance() { return 96; }
}
