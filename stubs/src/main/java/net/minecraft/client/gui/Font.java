/*
 * Only drawInBatch differs in effect from the game's font: it renders nothing and just appends the
 * string to Quadro.textos. split breaks lines only at spaces, so a word wider than the limit stays
 * whole on its own line and a newline does not start one.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Quadro;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Stand-in do Minecraft 1.20.6: fonte de largura fixa (6 px por caractere; códigos § não contam). */
public class Font {
    private static final int LARGURA = 6;

    public int width(String s) { return s.replaceAll("§.", "").length() * LARGURA; }

    /** Maior começo do texto que cabe na largura; os códigos § vêm junto. */
    public String plainSubstrByWidth(String s, int largura) {
        int usado = 0, i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '§' && i + 1 < s.length()) { i += 2; continue; }
            if (usado + LARGURA > largura) break;
            usado += LARGURA;
            i++;
        }
        return s.substring(0, i);
    }

    /** Quebra por palavras na largura. */
    public List<FormattedCharSequence> split(Component texto, int largura) {
        List<FormattedCharSequence> linhas = new ArrayList<>();
        String linha = "";
        for (String palavra : texto.getString().split(" ")) {
            String junto = linha.isEmpty() ? palavra : linha + " " + palavra;
            if (!linha.isEmpty() && width(junto) > largura) {
                String l = linha;
                linhas.add(() -> l);
                junto = palavra;
            }
            linha = junto;
        }
        String l = linha;
        linhas.add(() -> l);
        return linhas;
    }

    public int drawInBatch(String s, float x, float y, int cor, boolean sombra, Matrix4f m, MultiBufferSource buf,
                           DisplayMode modo, int fundo, int luz) {
        Quadro.textos.add(s);
        return (int) x + width(s);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
