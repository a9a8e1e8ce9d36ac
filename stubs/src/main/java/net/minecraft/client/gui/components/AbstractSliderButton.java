package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in do Minecraft 1.20.6: controle deslizante de 0 a 1; o clique põe o valor sob o ponteiro. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int w, int h, Component message, double value) {
        super(x, y, w, h, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) {
        double antes = value;
        value = Math.max(0, Math.min(1, (mx - (getX() + 4)) / (width - 8)));
        if (value != antes) applyValue();
        updateMessage();
    }
}
