/*
 * Shows one channel full screen, letterboxed to 16:9 over black. It draws the channel's image from
 * TvCliente or, when there is none, color bars with a title card and the next programs. The
 * current channel id lives in canal, and init and trocar publish it in TvCliente.telaCheia, while
 * removed resets that to 0. Arrow keys cycle through TvCliente.canais, and the bracket keys nudge
 * the sync offset saved in Conexao.config. Timestamps set by those actions decide how long the
 * channel banner, the sync notice and the info bar stay visible.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public class TelaTv extends Screen {

    private int canal;
    /**
     * Deadline for the bottom info bar. It starts 4 seconds after construction and is pushed out
     * again by channel changes and mouse clicks.
     */
    private long mostrarInfoAte = System.currentTimeMillis() + 4000;
    /** Momento da última troca de canal; dispara a vinheta. */
    private long vinhetaDesde = System.currentTimeMillis();
    /** Até quando mostrar o aviso de ajuste de sincronia. */
    private long sincAte;

    public TelaTv(int canal) {
        super(Component.literal("TV"));
        this.canal = canal;
    }

    @Override
    protected void init() {
        // Zero means no channel was chosen. The first live channel wins, otherwise the first in
        // the list. With an empty list canal stays 0.
        if (canal == 0) {
            // Se nada foi escolhido, abre no primeiro ao vivo.
            List<JsonObject> l = TvCliente.canais;
            for (JsonObject c : l) if (c.get("aoVivo").getAsBoolean()) {
                canal = c.get("id").getAsInt();
                break;
            }
            if (canal == 0 && !l.isEmpty()) canal = l.get(0).get("id").getAsInt();
        }
        // Marca o canal que está em tela cheia.
        TvCliente.telaCheia = canal;
    }

    @Override
    public void removed() {
        TvCliente.telaCheia = 0;
    }

    // Deixa o jogo continuar rodando no fundo (a TV é um monitor, não um menu).
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Finds the index of the current id and steps dir places with wraparound. If the id is no
     * longer listed, i stays 0 and stepping starts from the first entry. If ids repeat, the last
     * match is used. Example: with three channels and the current one at index 2, dir 1 gives
     * floorMod(3, 3) = 0, and from index 0, dir -1 gives floorMod(-1, 3) = 2.
     */
    private void trocar(int dir) {
        List<JsonObject> l = TvCliente.canais;
        if (l.isEmpty()) return;
        int i = 0;
        for (int k = 0; k < l.size(); k++) if (l.get(k).get("id").getAsInt() == canal) i = k;
        canal = l.get(Math.floorMod(i + dir, l.size())).get("id").getAsInt();
        TvCliente.telaCheia = canal;
        // Restarts both the info bar timer and the channel-change banner.
        mostrarInfoAte = System.currentTimeMillis() + 4000;
        vinhetaDesde = System.currentTimeMillis();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP) { trocar(1); return true; }
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_DOWN) { trocar(-1); return true; }
        // [ e ] ajustam a sincronia entre som e imagem, guardada na configuração.
        if (key == GLFW.GLFW_KEY_LEFT_BRACKET || key == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            // Each press moves the offset by 50 ms, clamped to -1000..2000, so 1980 plus 50
            // becomes 2000. The value is saved immediately and the notice stays up for 2 seconds.
            Conexao.config.sincTv = Math.max(-1000, Math.min(2000,
                    Conexao.config.sincTv + (key == GLFW.GLFW_KEY_RIGHT_BRACKET ? 50 : -50)));
            Conexao.salvar();
            sincAte = System.currentTimeMillis() + 2000;
            return true;
        }
        // A mesma tecla que abriu a TV também fecha.
        if (Cliente.TECLA_TV != null && Cliente.TECLA_TV.matches(key, scan)) {
            onClose();
            return true;
        }
        if (Cliente.TECLA_GUIA != null && Cliente.TECLA_GUIA.matches(key, scan)) {
            Minecraft.getInstance().setScreen(new TelaGuia());
            return true;
        }
        // Keys not handled above fall through to Screen, which closes on Esc.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // Qualquer clique traz o letreiro de volta.
        mostrarInfoAte = System.currentTimeMillis() + 4000;
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xFF000000); // TV nunca deixa ver o jogo por baixo
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Both are looked up by id every frame rather than cached, so the drawing follows whatever
        // TvCliente holds at that moment.
        JsonObject info = TvCliente.canal(canal);
        ResourceLocation img = TvCliente.textura(canal);

        // Área do "tubo": 16:9 centralizado.
        int w = this.width, h = this.width * 9 / 16;
        // Fits 16:9 inside the window, width-limited first and height-limited when too tall.
        // Example: a 400×200 window gives h = 225 > 200, so h = 200 and w = 355, centered at x =
        // 22, y = 0.
        if (h > this.height) { h = this.height; w = this.height * 16 / 9; }
        int x = (this.width - w) / 2, y = (this.height - h) / 2;

        if (img != null) {
            // Stretches the whole texture over the tube, using a 1×1 UV region of a 1×1 texture
            // size.
            g.blit(img, x, y, w, h, 0, 0, 1, 1, 1, 1);
        } else {
            // Barras coloridas enquanto não há imagem (ou se não houver sinal).
            int n = TvCliente.BARRAS.length;
            for (int i = 0; i < n; i++) {
                // Computing both edges from i and i + 1 makes the bars tile exactly with no gaps.
                // With w = 355 and seven bars, the first would end at x + 50.
                g.fill(x + w * i / n, y, x + w * (i + 1) / n, y + h, TvCliente.BARRAS[i]);
            }
            String l1 = info == null ? "SEM SINAL"
                    : "CANAL " + info.get("numero").getAsInt() + " • " + info.get("nome").getAsString();
            String l2 = info == null ? "" : (info.get("aoVivo").getAsBoolean()
                    ? "Sintonizando..." : info.get("fora").getAsString());
            // l1 is drawn at double scale, so its width counts twice, plus 40 px of padding around
            // the wider line.
            int caixa = Math.max(font.width(l1) * 2, font.width(l2)) + 40;
            g.fill(width / 2 - caixa / 2, height / 2 - 24, width / 2 + caixa / 2, height / 2 + 24, 0xE0000000);
            g.pose().pushPose();
            // Scaling after translating to the center lets the title be drawn at 0,0 and still
            // land centered.
            g.pose().translate(width / 2f, height / 2f - 14, 0);
            g.pose().scale(2f, 2f, 1f);
            g.drawCenteredString(font, l1, 0, 0, 0xFFFFFF);
            g.pose().popPose();
            g.drawCenteredString(font, "§7" + l2, width / 2, height / 2 + 10, 0xFFFFFF);

            // Sem imagem, mostra os próximos programas.
            List<GradeTv.Programa> prox = GradeTv.proximos(info, 4);
            if (!prox.isEmpty()) {
                // The card is 260 px wide, with a 22 px header plus 14 px per row, so four
                // programs make it 78 px tall.
                int cw = 260, ch = 22 + prox.size() * 14, cx = width / 2 - cw / 2, cy = height / 2 + 28;
                g.fill(cx, cy, cx + cw, cy + ch, 0xB0000000);
                g.fill(cx, cy, cx + 3, cy + ch, 0xFF000000 | info.get("cor").getAsInt());
                g.drawString(font, "§e§lA SEGUIR", cx + 10, cy + 6, 0xFFFFFF, false);
                for (int i = 0; i < prox.size(); i++) {
                    GradeTv.Programa p = prox.get(i);
                    g.drawString(font, (i == 0 ? "§f§l" : "§f") + p.hora(), cx + 10, cy + 20 + i * 14, 0xFFFFFF, false);
                    g.drawString(font, font.plainSubstrByWidth((i == 0 ? "§f" : "§7") + p.titulo(), cw - 130), cx + 48,
                            cy + 20 + i * 14, 0xFFFFFF, false);
                    String f = "§e" + GradeTv.falta(p.inicio());
                    // Formatting codes are stripped before measuring, so the countdown ends
                    // exactly 10 px from the card's right edge.
                    g.drawString(font, f, cx + cw - 10 - font.width(f.replaceAll("§.", "")), cy + 20 + i * 14, 0xFFFFFF, false);
                }
            }
        }

        // Everything below reads fields from info, so without a channel only the bars and the card
        // are drawn.
        if (info == null) return;
        boolean vivo = info.get("aoVivo").getAsBoolean();

        // AO VIVO pulsante no canto superior esquerdo.
        if (vivo) {
            // Alternates every 600 ms between a bright and a dark red.
            boolean pisca = (System.currentTimeMillis() / 600) % 2 == 0;
            g.fill(x + 8, y + 8, x + 62, y + 20, pisca ? 0xDDE53935 : 0xDD8E1B1B);
            g.drawString(font, "§f§l● AO VIVO", x + 11, y + 10, 0xFFFFFF, false);
        }
        // Sem programação: legenda do vídeo no canto.
        if (!vivo && info.has("video") && !info.get("video").getAsString().isEmpty()) {
            String vt = "§b▶ §f" + info.get("video").getAsString();
            g.fill(x + 8, y + 8, x + 16 + Math.min(300, font.width(vt)), y + 20, 0xAA000000);
            g.drawString(font, font.plainSubstrByWidth(vt, 300), x + 12, y + 10, 0xFFFFFF, false);
        }
        // Número do canal, sempre visível (estilo controle remoto).
        String num = String.valueOf(info.get("numero").getAsInt());
        g.pose().pushPose();
        // Right-aligns at double scale: the text width is doubled before it is subtracted from the
        // right margin.
        g.pose().translate(x + w - 10 - font.width(num) * 2, y + 8, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, num, 0, 0, 0xFFFFFF, true);
        g.pose().popPose();

        // Letreiro de rolagem correndo embaixo, enquanto tiver.
        int base = y + h - 6;
        if (info.has("letreiro")) {
            // The separator goes on the end so that repeated copies read as one continuous loop.
            String txt = info.get("letreiro").getAsString() + "     •     ";
            int tw = font.width(txt);
            int cor = info.get("cor").getAsInt();
            // cor & 0x3F3F3F keeps only the low bits of each channel, giving a dark tint of the
            // channel color behind the text. A full-color 1 px rule sits above it.
            g.fill(x, y + h - 14, x + w, y + h, 0xE0000000 | (cor & 0x3F3F3F));
            g.fill(x, y + h - 15, x + w, y + h - 14, 0xFF000000 | cor);
            g.enableScissor(x, y + h - 14, x + w, y + h);
            // The offset advances one pixel every 25 ms and wraps at the text width. Copies are
            // placed tw apart until the right edge, and the scissor clips the overflow. Example:
            // tw = 200 at 3,000 ms gives 120 % 200 = 120.
            int desl = (int)((System.currentTimeMillis() / 25) % tw);
            for (int px = x + 4 - desl; px < x + w; px += tw) {
                g.drawString(font, "§f" + txt, px, y + h - 11, 0xFFFFFF, false);
            }
            g.disableScissor();
            // Raises the baseline so the caption box sits above the scrolling strip instead of
            // over it.
            base = y + h - 18;
        }
        // Gerador de caracteres (gc): título e subtítulo acima do letreiro.
        if (info.has("gc")) {
            JsonObject gc = info.getAsJsonObject("gc");
            String t1 = "§f§l" + gc.get("titulo").getAsString(), t2 = gc.get("sub").getAsString();
            int bw = Math.max(font.width(t1), font.width(t2)) + 22;
            // One line needs 16 px and two lines need 28.
            int bh = t2.isEmpty() ? 16 : 28;
            int by = base - bh;
            int cor = 0xFF000000 | info.get("cor").getAsInt();
            g.fill(x + 10, by, x + 10 + bw, base, 0xE0101018);
            g.fill(x + 10, by, x + 14, base, cor);
            g.fill(x + 14, by, x + 10 + bw, by + 1, cor);
            g.drawString(font, t1, x + 20, by + 4, 0xFFFFFF, false);
            if (!t2.isEmpty()) g.drawString(font, "§7" + t2, x + 20, by + 16, 0xFFFFFF, false);
        }

        // Vinheta de troca de canal: faixa de impacto que aparece e some em 1,5s.
        long dv = System.currentTimeMillis() - vinhetaDesde;
        if (dv < 1500) {
            // Full opacity for 1,100 ms, then a linear fade over the last 400 ms. At 1,300 ms a =
            // 0.5, giving alpha 110 for the band and 127 for the text.
            float a = dv < 1100 ? 1f : 1f - (dv - 1100) / 400f;
            int alfa = (int)(a * 220) << 24;
            int cor = info.get("cor").getAsInt();
            g.fill(0, height / 2 - 40, width, height / 2 + 40, alfa | (cor & 0x3F3F3F));
            g.fill(0, height / 2 - 40, width, height / 2 - 37, alfa | cor);
            g.fill(0, height / 2 + 37, width, height / 2 + 40, alfa | cor);
            int ta = (int)(a * 255) << 24;
            g.pose().pushPose();
            g.pose().translate(width / 2f, height / 2f - 26, 0);
            g.pose().scale(4f, 4f, 1f);
            g.drawCenteredString(font, String.valueOf(info.get("numero").getAsInt()), 0, 0, ta | 0xFFFFFF);
            g.pose().popPose();
            g.drawCenteredString(font, "§l" + info.get("nome").getAsString(), width / 2, height / 2 + 14, ta | 0xFFFFFF);
            GradeTv.Programa ag = GradeTv.agora(info);
            if (ag != null) g.drawCenteredString(font, "§7Agora: §f" + ag.titulo(), width / 2, height / 2 + 25, ta | 0xFFFFFF);
        }

        // Ajuste de sincronia ([/]) — aparece brevemente e some sozinho.
        if (System.currentTimeMillis() < sincAte) {
            int s = Conexao.config.sincTv;
            // Non-negative values read as the sound waiting, and negative ones as the image
            // waiting, shown as a positive number.
            String t = "§fSincronia: "
                    + (s >= 0 ? "§esom espera " + s + " ms" : "§bimagem espera " + (-s) + " ms")
                    + " §7([ e ])";
            g.fill(width / 2 - font.width(t) / 2 - 6, y + 26, width / 2 + font.width(t) / 2 + 6, y + 40, 0xCC000000);
            g.drawCenteredString(font, t, width / 2, y + 29, 0xFFFFFF);
        }

        // Info + dicas do controle remoto (some depois de alguns segundos).
        if (System.currentTimeMillis() < mostrarInfoAte) {
            int by = y + h - 34;
            // Fades from transparent at the top to dark at the bottom edge so the text stays
            // readable over the picture.
            g.fillGradient(x, by - 10, x + w, y + h, 0x00000000, 0xDD000000);
            g.drawString(font, "§f§l" + info.get("nome").getAsString(), x + 10, by, 0xFFFFFF, false);
            String agora = info.get("agora").getAsString(), prox = info.get("proximo").getAsString();
            g.drawString(font,
                    (agora.isEmpty() ? "" : "§7Agora: §f" + agora)
                    + (prox.isEmpty() ? "" : "   §7A seguir: §f" + prox),
                    x + 10, by + 12, 0xFFFFFF, false);
            String dica = "§8← → canal • [ ] sincronia • G guia • Esc sair";
            g.drawString(font, dica, x + w - 10 - font.width(dica), by + 12, 0xFFFFFF, false);
        }
    }
}
