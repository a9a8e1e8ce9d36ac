package net.minecraft.client;

/** Stand-in do Minecraft 1.20.6: a janela, já no tamanho da interface (escala 2 de 1920×1080). */
public class Window {
    private final int largura, altura;

    public Window(int largura, int altura) {
        this.largura = largura;
        this.altura = altura;
    }

    public int getGuiScaledWidth() { return largura; }
    public int getGuiScaledHeight() { return altura; }
}
