/*
 * Configures the wall TV at pos. The constructor copies channel, size and style from the block
 * entity found there, keeping zeros if there is none. Each button cycles one value, and salvar
 * sends all three in a RedeTv.ConfigTv message and rebuilds the widgets so the labels show the new
 * values. Channel 0 is the automatic mode, and its label names the channel that
 * TvCliente.resolver(0) picks.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * GUI de configuração da TV na parede: canal, tamanho da tela em blocos
 * (2×1, 3×2, 4×3…) e estilo. O "canal automático" faz o bloco exibir
 * sempre o que estiver ao vivo.
 */
public class TelaTvBloco extends Screen {

    private final BlockPos pos;
    private int canal, tamanho, estilo;
    /**
     * Panel size; init, render and renderBackground all center it with the same formula.
     */
    private static final int W = 240, H = 150;

    public TelaTvBloco(BlockPos pos) {
        super(Component.literal("TV"));
        this.pos = pos;
        if (Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(pos) instanceof TvBlocoEntidade tv) {
            canal = tv.canal;
            tamanho = tv.tamanho;
            estilo = tv.estilo;
        }
        TvCliente.carregarCanais();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void salvar() {
        RedeTv.enviar(new RedeTv.ConfigTv(pos, canal, tamanho, estilo));
        // rebuildWidgets runs init again, recreating the buttons so their labels reflect the
        // updated fields.
        rebuildWidgets();
    }

    private Button botao(String t, int x, int y, int w, Runnable a) {
        return addRenderableWidget(Button.builder(Component.literal(t), b -> a.run())
                .bounds(x, y, w, 18).build());
    }

    private String nomeCanal() {
        if (canal == 0) {
            // Mostra o canal que o modo automático escolheria agora.
            JsonObject c = TvCliente.canal(TvCliente.resolver(0));
            return "§aAutomático §7(" + (c == null ? "nenhum" : c.get("numero").getAsInt() + " " + c.get("nome").getAsString()) + ")";
        }
        JsonObject c = TvCliente.canal(canal);
        return c == null ? "§cCanal apagado" : "§f" + c.get("numero").getAsInt() + " • " + c.get("nome").getAsString();
    }

    @Override
    protected void init() {
        int x = (width - W) / 2, y = (height - H) / 2;

        // Canal: percorre a lista e volta para o automático no fim.
        botao("§7Canal: " + font.plainSubstrByWidth(nomeCanal(), 150),
                x + 10, y + 28, W - 20, () -> {
                    List<JsonObject> cs = TvCliente.canais;
                    // i starts at -1, so an id not in the list, including automatic 0, advances to
                    // the first entry. Past the last entry it returns to 0. Example: with ids 5
                    // and 7, the cycle is 0 → 5 → 7 → 0.
                    int i = -1;
                    for (int k = 0; k < cs.size(); k++) if (cs.get(k).get("id").getAsInt() == canal) i = k;
                    canal = i + 1 >= cs.size() ? 0 : cs.get(i + 1).get("id").getAsInt();
                    salvar();
                });

        // floorMod keeps the index valid for any stored value, even a negative one.
        int[] t = TvCliente.TAMANHOS[Math.floorMod(tamanho, TvCliente.TAMANHOS.length)];
        botao("§7Tamanho: §f" + t[0] + "×" + t[1] + " blocos", x + 10, y + 50, 108, () -> {
            // Wraps from the last size back to index 0.
            tamanho = (tamanho + 1) % TvCliente.TAMANHOS.length;
            salvar();
        });
        String[] es = TvCliente.ESTILOS[Math.floorMod(estilo, TvCliente.ESTILOS.length)];
        botao("§7Estilo: §f" + es[1], x + 14 + 108, y + 50, 108, () -> {
            estilo = (estilo + 1) % TvCliente.ESTILOS.length;
            salvar();
        });

        // Abre o canal escolhido em tela cheia.
        botao("§eAssistir em tela cheia", x + 10, y + 76, W - 20,
                () -> Minecraft.getInstance().setScreen(new TelaTv(TvCliente.resolver(canal))));
        botao("Fechar", x + W / 2 - 40, y + H - 26, 80, this::onClose);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = (width - W) / 2, y = (height - H) / 2;
        g.drawCenteredString(font, "§lTV", x + W / 2, y + 10, 0xFFFFFF);
        g.drawCenteredString(font, "§8A tela cresce para a direita e para cima do bloco.", x + W / 2, y + H - 48, 0xFFFFFF);
        g.drawCenteredString(font, "§8Automático = o canal que estiver ao vivo.", x + W / 2, y + H - 38, 0xFFFFFF);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        int x = (width - W) / 2, y = (height - H) / 2;
        // Draws a 2 px black frame, then a purple-to-dark gradient panel over the default
        // background.
        g.fill(x - 2, y - 2, x + W + 2, y + H + 2, 0xFF000000);
        g.fillGradient(x, y, x + W, y + H, 0xFF2A1A40, 0xFF101018);
    }
}
