/*
 * Full-screen programme guide that does not pause the game. It has a fixed channel column on the
 * left and a time grid on the right, where each programme is a bar placed by its start and end
 * minute. Two scroll values drive the layout. inicioMin is the minute at the grid's left edge and
 * moves in 30-minute steps with the arrow keys. primeiroCanal is the first visible channel row and
 * moves with the up and down keys or the wheel. Building the screen asks TvCliente to load
 * channels, and clicking a visible row opens TelaTv for that channel's id.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * O guia de programação: a grade da rede inteira.
 * Uma linha por canal, um bloco por programa, faixa vermelha cruzando o «agora».
 * Clicou no canal, assiste.
 */
public class TelaGuia extends Screen {

    private static final int LINHA = 30;
    private static final int COLUNA_CANAIS = 110;
    private static final int MIN_POR_PX_PADRAO = 2;
    /**
     * Rounds down to the half hour, then steps back 30 min: 887 (14:47) gives 840 (14:00). Kept
     * within 0..1320, as the arrow keys keep it.
     */
    private int inicioMin = Math.max(0, Math.min(24 * 60 - 120, GradeTv.agoraMin() / 30 * 30 - 30)); // começa meia hora antes do agora
    /**
     * Index into TvCliente.canais of the top visible row, which the keys and the wheel clamp to
     * between 0 and the channel count minus the visible rows.
     */
    private int primeiroCanal;

    /**
     * The width is floored at 120 px, so a tiny window cannot divide by zero. Example: width 850
     * gives 850 - 8 - 122 = 720 px, so 0.5 minutes per pixel.
     */
    private float minPorPx() {
        // seis horas ocupam a largura da grade
        return 360f / Math.max(120, width - 8 - xGrade());
    }
    private long abriu = System.currentTimeMillis();

    public TelaGuia() {
        super(Component.literal("Guia"));
        TvCliente.carregarCanais();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // o guia não pausa o jogo
    }

    private int topoGrade() {
        return 46;
    }

    private int xGrade() {
        return COLUNA_CANAIS + 12;
    }

    /**
     * Maps a minute of the day to an x position relative to inicioMin. With 0.5 min/px and
     * inicioMin 840, minute 900 lands at xGrade() + 120.
     */
    private int pxDoMin(int min) {
        return xGrade() + Math.round((min - inicioMin) / minPorPx());
    }

    /**
     * Counts the rows that fit below the grid top, leaving 30 px for the hint line, and never
     * returns less than 1. Example: height 240 gives (240 - 46 - 30) / 30 = 5.
     */
    private int linhasVisiveis() {
        return Math.max(1, (height - topoGrade() - 30) / LINHA);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        switch (key) {
            case InputConstants.KEY_RIGHT -> inicioMin += 30;
            case InputConstants.KEY_LEFT -> inicioMin -= 30;
            // Down stops once the last channel sits in the bottom row. With 8 channels and 5
            // visible rows, the highest value is 3.
            case InputConstants.KEY_DOWN ->
                primeiroCanal = Math.min(Math.max(0, TvCliente.canais.size() - linhasVisiveis()), primeiroCanal + 1);
            case InputConstants.KEY_UP -> primeiroCanal = Math.max(0, primeiroCanal - 1);
            default -> {
                // The guide key closes the screen, and any other key falls through to Screen,
                // which handles Esc.
                if (Cliente.TECLA_GUIA != null && Cliente.TECLA_GUIA.matches(key, scan)) {
                    onClose();
                    return true;
                }
                return super.keyPressed(key, scan, mods);
            }
        }
        // Shared clamp after any arrow key keeps the left edge between 00:00 and 22:00, so at
        // least two hours stay in view.
        inicioMin = Math.max(0, Math.min(24 * 60 - 120, inicioMin));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Positive dy moves one row toward the top and negative dy one row toward the bottom,
        // within the same bounds as the arrow keys.
        if (dy != 0) primeiroCanal =
                Math.max(
                        0,
                        Math.min(Math.max(0, TvCliente.canais.size() - linhasVisiveis()), primeiroCanal - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // The cast truncates toward zero, so a click just above the grid would read as row 0. That
        // is why the my >= topoGrade() check is needed.
        int linha = (int) ((my - topoGrade()) / LINHA);
        List<JsonObject> cs = TvCliente.canais;
        if (my >= topoGrade() && linha >= 0 && primeiroCanal + linha < cs.size() && linha < linhasVisiveis()) {
            Minecraft.getInstance().setScreen(new TelaTv(cs.get(primeiroCanal + linha).get("id").getAsInt()));
            return true;
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, width, height, 0xf0100a1c, 0xf0050508);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // entrada rises from 0 to 1 over 250 ms, so desl shrinks from 20 px to 0 and slides the
        // title and rows into place.
        float entrada = Math.min(1f, (System.currentTimeMillis() - abriu) / 250f);
        int desl = (int) ((1f - entrada) * 20);

        g.fill(0, 0, width, 30, 0xff1a0f2e);
        g.fill(0, 30, width, 32, 0xff8e24aa);
        g.pose().pushPose();
        g.pose().translate(12, 8 - desl, 0);
        g.pose().scale(1.6f, 1.6f, 1f);
        g.drawString(font, "§f§lPROGRAMAÇÃO", 0, 0, 0xffffff, true);
        g.pose().popPose();
        String rel = "§7hoje • §f§l" + GradeTv.relogio();
        g.drawString(font, rel, width - 12 - font.width(rel.replaceAll("§.", "")), 11, 0xffffff, false);

        List<JsonObject> cs = TvCliente.canais;
        // With no channels only this message is drawn, and neither the grid nor the time line
        // appears.
        if (cs.isEmpty()) {
            g.drawCenteredString(font, "§7Nenhum canal de TV na rede ainda.", width / 2, height / 2, 0xffffff);
            return;
        }

        int topo = topoGrade();
        int x0 = xGrade();
        int x1 = width - 8;

        // cabeçalho das horas
        g.fill(x0, topo - 12, x1, topo - 1, 0xff140c22);
        // Labels go every 30 minutes if a 30-minute gap fits "00:00" plus 10 px, otherwise every
        // 60, otherwise every 120. At 0.5 min/px a 30-minute gap is 60 px, so labels appear every
        // 30 minutes.
        int passo = 30f / minPorPx() >= font.width("00:00") + 10
                ? 30
                : 30f / minPorPx() * 2 >= font.width("00:00") + 10 ? 60 : 120;
        int alturaGrade = Math.min(TvCliente.canais.size() - primeiroCanal, linhasVisiveis()) * LINHA;
        // Starts at inicioMin rounded down to a half hour and skips lines left of the grid. Full
        // hours get a taller, brighter line, and labels wrap with % 24 because the right edge can
        // pass midnight.
        for (int m = inicioMin - inicioMin % 30; pxDoMin(m) < x1; m += 30) {
            int px = pxDoMin(m);
            if (px < x0) continue;
            boolean hora = m % 60 == 0;
            g.fill(px, topo - (hora ? 12 : 4), px + 1, topo + alturaGrade, hora ? 0x30ffffff : 0x14ffffff);
            if (m % passo == 0 && px + 3 + font.width("00:00") < x1)
                g.drawString(
                        font,
                        String.format("%s%02d:%02d", hora ? "§f" : "§7", m / 60 % 24, m % 60),
                        px + 3,
                        topo - 10,
                        0xffffff,
                        false);
        }

        int agora = GradeTv.agoraMin();
        List<String> dica = new ArrayList<>();

        for (int i = 0; i < linhasVisiveis() && primeiroCanal + i < cs.size(); i++) {
            JsonObject c = cs.get(primeiroCanal + i);
            int y = topo + i * LINHA + desl;
            int cor = 0xff000000 | c.get("cor").getAsInt();
            boolean vivo = c.get("aoVivo").getAsBoolean();
            // Hover tests only the row's y range, so pointing anywhere across the row highlights
            // its channel box.
            boolean sobre = my >= y && my < y + LINHA - 2;

            // coluna do canal (fica fixa no scroll horizontal)
            g.fill(6, y, COLUNA_CANAIS + 6, y + LINHA - 2, sobre ? 0xff2e2240 : 0xff1c1428);
            g.fill(6, y, 10, y + LINHA - 2, cor);
            g.pose().pushPose();
            g.pose().translate(16, y + 6, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.drawString(font, "§f§l" + c.get("numero").getAsInt(), 0, 0, 0xffffff, true);
            g.pose().popPose();
            g.drawString(
                    font, "§f" + font.plainSubstrByWidth(c.get("nome").getAsString(), COLUNA_CANAIS - 44), 40, y + 5, 0xffffff, false);
            // Live channels blink between two reds every 600 ms. Otherwise a channel flagged
            // transmitindo shows as on air, and the rest as off air.
            boolean videos = !vivo && c.has("transmitindo") && c.get("transmitindo").getAsBoolean();
            g.drawString(
                    font,
                    vivo
                            ? System.currentTimeMillis() / 600 % 2 == 0 ? "§c● AO VIVO" : "§4● AO VIVO"
                            : videos ? "§b▶ no ar" : "§8fora do ar",
                    40,
                    y + 16,
                    0xffffff,
                    false);

            // faixa do canal
            g.fill(x0, y, x1, y + LINHA - 2, 0xff120c1c);
            List<GradeTv.Programa> grade = GradeTv.programas(c);
            if (grade.isEmpty()) g.drawString(font, "§8Sem programação cadastrada", x0 + 6, y + 10, 0xffffff, false);
            for (GradeTv.Programa p : grade) {
                // Bars are clipped to the grid, and those wholly outside it or narrower than 2 px
                // after clipping are skipped.
                int a = Math.max(x0, pxDoMin(p.inicio()));
                int b = Math.min(x1, pxDoMin(p.fim()));
                if (b <= x0 || a >= x1 || b - a < 2) continue;
                boolean eAgora = agora >= p.inicio() && agora < p.fim();
                // Keeps the channel's RGB and swaps the alpha: 0xcc for the programme airing now
                // and 0x44 for the others.
                int fundo = eAgora ? (cor & 0xffffff) | 0xcc000000 : (cor & 0xffffff) | 0x44000000;
                g.fill(a + 1, y + 1, b - 1, y + LINHA - 3, fundo);
                // Progress strip for the current programme runs from its left edge to the now
                // position, clamped inside the bar.
                if (eAgora) g.fill(
                        a + 1,
                        y + LINHA - 5,
                        Math.max(a + 1, Math.min(b - 1, pxDoMin(agora))),
                        y + LINHA - 3,
                        0xffffffff);
                // The title needs more than 10 px of text room and the schedule line more than 40
                // px. Titles are cut to fit.
                int largTexto = b - a - 8;
                if (largTexto > 10) {
                    g.drawString(font, (eAgora ? "§f§l" : "§f") + font.plainSubstrByWidth(p.titulo(), largTexto), a + 4, y + 5, 0xffffff, false);
                    if (largTexto > 40)
                        g.drawString(font, "§7" + p.horario(), a + 4, y + 16, 0xffffff, false);
                }
                // Tooltip lines for the bar under the cursor are collected here and drawn last, so
                // they sit above the red time line.
                if (mx >= a && mx < b && my >= y && my < y + LINHA - 2) {
                    dica.add("§f§l" + p.titulo());
                    dica.add("§7" + p.horario() + " §8• §7canal " + c.get("numero").getAsInt());
                    dica.add(eAgora ? "§aPassando agora §7(clique para assistir)"
                            : p.inicio() > agora ? "§eComeça " + GradeTv.falta(p.inicio()) : "§8Já passou hoje");
                }
            }
        }

        // a linha do tempo (agora) por cima de tudo
        int pa = pxDoMin(agora);
        if (pa >= x0 && pa < x1) {
            g.fill(pa - 1, topo - 14, pa + 1, topo + Math.min(cs.size() - primeiroCanal, linhasVisiveis()) * LINHA, 0xffe53935);
            g.fill(pa - 3, topo - 16, pa + 3, topo - 12, 0xffe53935);
        }

        g.drawCenteredString(
                font,
                "§8Clique num canal para assistir • ← → horário • ↑ ↓ canais • G ou Esc para fechar",
                width / 2,
                height - 14,
                0xffffff);

        if (!dica.isEmpty())
            g.renderComponentTooltip(
                    font,
                    dica.stream().map(Component::literal).map(t -> (Component) t).toList(),
                    mx,
                    my);
    }
}
