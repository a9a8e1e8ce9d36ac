/*
 * Among keys only Backspace is handled, so arrows, Delete and the copy, cut and paste shortcuts do
 * nothing. render draws just the value or the hint, with no border or cursor.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Stand-in do Minecraft 1.20.6: caixa de texto (digita no fim; Backspace apaga o último). */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String v) {
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!isFocused() || c == '§' || c < ' ' || c == 127) return false;
        if (value.length() < maxLength) setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused() || key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (!value.isEmpty()) g.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
        else if (hint != null && !isFocused()) g.drawString(font, hint.getString(), getX() + 4, getY() + (height - 8) / 2, 0x707070, false);
    }
}
