/*
 * Fill, gradient and scissor calls do nothing, so text drawn outside a scissor area is still
 * recorded. A tooltip records each line's text without drawing a box.
 */
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.main.Quadro;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in do Minecraft 1.20.6: desenha nada, mas guarda os textos e texturas do quadro. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int cor) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int corCima, int corBaixo) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public int drawString(Font font, String s, int x, int y, int cor, boolean sombra) {
        Quadro.textos.add(s);
        return x + font.width(s);
    }

    public int drawString(Font font, FormattedCharSequence s, int x, int y, int cor, boolean sombra) {
        return drawString(font, s.texto(), x, y, cor, sombra);
    }

    public void drawCenteredString(Font font, String s, int x, int y, int cor) {
        drawString(font, s, x - font.width(s) / 2, y, cor, true);
    }

    public void blit(ResourceLocation textura, int x, int y, int w, int h, float u, float v, int uw, int vh,
                     int larguraTextura, int alturaTextura) {
        Quadro.texturas.add(textura.toString());
    }

    public void renderComponentTooltip(Font font, List<Component> linhas, int x, int y) {
        for (Component c : linhas) Quadro.textos.add(c.getString());
    }
}
