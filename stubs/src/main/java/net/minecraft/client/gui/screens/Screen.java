/*
 * One list serves as both the children and the renderables. Esc always closes the screen, since
 * there is no shouldCloseOnEsc check, and Tab does not move focus. mouseScrolled always returns
 * false instead of passing the scroll to the control under the pointer, and renderBackground draws
 * nothing.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Stand-in do Minecraft 1.20.6: uma tela com seus controles, foco, teclas, cliques e rolagem. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focado;

    protected Screen(Component title) { this.title = title; }

    /** Chamado pelo jogo ao abrir a tela. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) {
        widgets.add(w);
        return w;
    }

    public List<AbstractWidget> children() { return widgets; }

    public AbstractWidget getFocused() { return focado; }

    public void setFocused(AbstractWidget w) {
        if (focado != null) focado.setFocused(false);
        focado = w;
        if (w != null) w.setFocused(true);
    }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public void removed() {}

    public void tick() {}

    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        for (AbstractWidget w : widgets) w.render(g, mx, my, pt);
    }

    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /** Esc fecha; as outras teclas vão ao controle com foco. */
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focado != null && focado.keyPressed(key, scan, mods);
    }

    public boolean charTyped(char c, int mods) { return focado != null && focado.charTyped(c, mods); }

    public boolean mouseClicked(double mx, double my, int botao) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mx, my, botao)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int botao) {
        for (AbstractWidget w : List.copyOf(widgets))
            if (w.isMouseOver(mx, my)) return w.mouseReleased(mx, my, botao);
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double dx, double dy) { return false; }
}
