/*
 * Position is fixed at construction and there is no visibility flag. A left click on an active
 * widget calls onClick without the click sound the game plays. render draws only the centered
 * label, with no background or frame.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in do Minecraft 1.20.6: um controle da tela, com posição, rótulo e foco. */
public abstract class AbstractWidget {
    private final int x, y;
    protected final int width, height;
    private Component message;
    public boolean active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    public boolean mouseClicked(double mx, double my, int botao) {
        if (!active || botao != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public boolean mouseReleased(double mx, double my, int botao) {
        if (botao != 0) return false;
        onRelease(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}

    public void onRelease(double mx, double my) {}

    public boolean keyPressed(int key, int scan, int mods) { return false; }

    public boolean charTyped(char c, int mods) { return false; }

    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.drawCenteredString(Minecraft.getInstance().font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }
}
