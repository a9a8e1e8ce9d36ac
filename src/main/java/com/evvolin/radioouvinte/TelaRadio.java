/*
 * Runs a Minecraft screen drawn as a wooden radio that lets the player tune stations from a
 * central server, play recorded programs, call in, vote, request songs, place TV screens and
 * adjust audio settings. Server requests go through Conexao.comando, and each reply callback
 * updates the shared static state on Conexao (ouvindo, linha, programa, config) or the local
 * lists, then calls rebuildWidgets. The widgets are never patched in place: rebuildWidgets reruns
 * init, which builds the control row and then either the call panel or the widgets of the selected
 * tab from current state. render and desenharAba draw the matching text at the same coordinates
 * init uses. tick folds the relevant server state into a signature string and rebuilds only when
 * it changes, so live updates reach the widgets without a rebuild every tick.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public class TelaRadio extends Screen {

    /**
     * Size of the radio body in GUI pixels; x0 and y0 centre it, and every widget and drawing
     * offset below is relative to that corner.
     */
    private static final int W = 420, H = 252;
    /**
     * ARGB colours with full alpha; LCD is the green used for display text, the VU bars and the
     * sound level meter.
     */
    private static final int LCD = 0xFF7CFFB2, LCD_FUNDO = 0xFF06140D, MADEIRA_A = 0xFF4A2C17, MADEIRA_B = 0xFF241309;

    /**
     * init pairs Aba.values() with its label array by index, so a new tab must be added in the
     * same position in both.
     */
    private enum Aba { ESTACOES, PROGRAMAS, MENSAGEM, ENQUETE, PEDIDOS, TV, SOM, AJUSTES }

    /**
     * Selects which widgets init builds and which content desenharAba draws; switching tabs also
     * resets scroll and message.
     */
    private Aba aba = Aba.ESTACOES;
    /**
     * Kept sorted by numeric frequency; the dial, the needle and the ◀◀ ▶▶ buttons use this order,
     * while the Stations tab uses listaOrdenada instead.
     */
    private final List<JsonObject> estacoes = new ArrayList<>();
    private final List<JsonObject> programas = new ArrayList<>();
    /**
     * One scroll offset shared by all tabs; it is reset to 0 on tab change and clamped in init to
     * each tab's own list and page size.
     */
    private int rolagem;
    /**
     * Status line drawn under the radio; a leading § code sets its colour and an empty string
     * hides it.
     */
    private String mensagem = "";
    /**
     * Needle position as a 0..1 fraction of the dial width; -1 means not placed yet, so the first
     * dial draw snaps straight to the target.
     */
    private float agulha = -1;
    /**
     * Text boxes are replaced on every rebuild; the previous reference is read to copy typed text
     * into the new box.
     */
    private EditBox campoMsg;
    private EditBox campoHost;
    private EditBox campoPedido;
    /**
     * Last state signature built by tick; an empty start value makes the first tick rebuild once.
     */
    private String chaveEstado = "";
    /**
     * Audio device names, fetched once per screen the first time the Sound or Settings tab is
     * built.
     */
    private List<String> saidas, entradas;
    /**
     * When true, init builds only the control row and the two call choices, and render draws the
     * call panel instead of the tab.
     */
    private boolean painelLigar;

    public TelaRadio() {
        super(Component.literal("Rádio"));
        // Starts the station request; the list stays empty until the reply arrives and rebuilds
        // the widgets.
        carregarEstacoes();
    }

    /**
     * Integer centring; on a screen narrower than W this goes negative and the radio is clipped on
     * both sides.
     */
    private int x0() { return (width - W) / 2; }
    private int y0() { return (height - H) / 2; }

    /**
     * Returning false keeps the game running while the radio is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    private void carregarEstacoes() {
        Conexao.comando("/radio/lista", null, r -> {
            // On a failed reply the previous station list is kept and only the error is shown.
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            estacoes.clear();
            for (JsonElement el : r.getAsJsonArray("estacoes")) estacoes.add(el.getAsJsonObject());
            // Frequencies arrive as strings and are compared as doubles, so "89.1" sorts before
            // "101.5", which a text comparison would reverse.
            estacoes.sort(Comparator.comparingDouble(o -> Double.parseDouble(o.get("frequencia").getAsString())));
            // Station buttons and the dial depend on the list, so the widgets are rebuilt once it
            // is filled.
            rebuildWidgets();
        });
    }

    /**
     * Sorts a copy so estacoes keeps its frequency order. false orders before true, so the negated
     * tests put favourites first, then live stations, then ascending frequency; a favourite that
     * is off the air at 101.5 therefore comes before a non-favourite live station at 88.0.
     */
    private List<JsonObject> listaOrdenada() {
        List<JsonObject> l = new ArrayList<>(estacoes);
        l.sort(Comparator
                .comparing((JsonObject o) -> !Conexao.config.favoritas.contains(o.get("id").getAsInt()))
                .thenComparing(o -> !o.get("aoVivo").getAsBoolean())
                .thenComparingDouble(o -> Double.parseDouble(o.get("frequencia").getAsString())));
        return l;
    }

    /**
     * Linear search by id through the frequency-sorted list; returns -1 when nothing is tuned or
     * the tuned station is not in the current list.
     */
    private int indiceAtual() {
        JsonObject o = Conexao.ouvindo;
        if (o == null) return -1;
        for (int i = 0; i < estacoes.size(); i++) if (estacoes.get(i).get("id").getAsInt() == o.get("id").getAsInt()) return i;
        return -1;
    }

    /**
     * An id of 0 turns the radio off: the power button passes 0 and the reply then leaves ouvindo
     * null. On success the old audio is cleared, any recorded program is dropped and the station
     * is saved as the last one.
     */
    private void sintonizar(int id) {
        JsonObject c = new JsonObject(); c.addProperty("estacao", id);
        Conexao.comando("/radio/sintonizar", c, r -> {
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            Som.limpar();
            Conexao.programa = null;
            Conexao.ouvindo = id == 0 ? null : r.getAsJsonObject("estacao");
            Conexao.config.ultimaEstacao = id;
            Conexao.salvar();
            mensagem = "";
            rebuildWidgets();
        });
    }

    private void pular(int dir) {
        if (estacoes.isEmpty()) return;
        int i = indiceAtual();
        // With nothing tuned, ▶▶ goes to the first station and ◀◀ to the last; otherwise floorMod
        // wraps, so with 5 stations at index 0 a ◀◀ gives floorMod(-1, 5) = 4.
        int prox = i < 0 ? (dir > 0 ? 0 : estacoes.size() - 1) : Math.floorMod(i + dir, estacoes.size());
        sintonizar(estacoes.get(prox).get("id").getAsInt());
    }

    /**
     * Needs a tuned station, else it only sets a hint and sends nothing. A failed reply leaves the
     * program list empty, because it is cleared before the check.
     */
    private void carregarProgramas() {
        JsonObject o = Conexao.ouvindo;
        if (o == null) { mensagem = "§7Sintonize uma estação para ver os programas."; return; }
        JsonObject c = new JsonObject(); c.addProperty("estacao", o.get("id").getAsInt());
        Conexao.comando("/radio/programas", c, r -> {
            programas.clear();
            if (r.get("ok").getAsBoolean())
                for (JsonElement el : r.getAsJsonArray("programas")) programas.add(el.getAsJsonObject());
            rebuildWidgets();
        });
    }

    /**
     * Registers the button with addRenderableWidget, so it is drawn and clickable until the next
     * rebuild. It is returned so callers can set active.
     */
    private Button botao(String t, int x, int y, int w, int h, Runnable a) {
        return addRenderableWidget(Button.builder(Component.literal(t), b -> a.run()).bounds(x, y, w, h).build());
    }

    @Override
    protected void init() {
        // Screen runs init when the radio opens and again on each rebuildWidgets, so every button
        // here reflects the state at that moment.
        int x = x0(), y = y0();
        // Linha de baixo: AÇÃO DE CHAMADA (o botão principal do aparelho)
        JsonObject lig = Conexao.linha;
        // With no call in progress, the main button offers the call options; with a call in
        // progress it controls that call.
        if (lig == null) {
            // sem ligação em curso: oferece as opções de ligar
            if (Conexao.ouvindo == null || opcaoAoVivo() == null || opcaoRecado() == null) {
                // The label changes while the panel is open, because the choices are made in the
                // panel below.
                botao(painelLigar ? "§eEscolha abaixo" : "§a§lLigar para a rádio", x + 10, y + 104, 112, 18, () -> {
                    if (Conexao.ouvindo == null) { mensagem = "§cSintonize uma estação primeiro."; return; }
                    painelLigar = !painelLigar; mensagem = ""; rebuildWidgets();
                });
            } else {
                // nenhuma opção disponível agora
                botao("§8Sem ligações", x + 10, y + 104, 112, 18, () -> {}).active = false;
                // Closes a panel left open once both options become unavailable.
                painelLigar = false;
            }
        } else {
            // An active call always closes the choice panel.
            painelLigar = false;
            // GRAVANDO is a message being recorded, so the same button sends it; in any other
            // state it hangs up. Both labels call desligar.
            boolean gravando = lig.get("estado").getAsString().equals("GRAVANDO");
            botao(gravando ? "§a§lEnviar recado" : "§c§lDesligar", x + 10, y + 104, 80, 18, this::desligar);
            // Flips Microfone.mudo and rebuilds so the label shows Mudo while muted.
            botao(Microfone.mudo ? "§eMudo" : "Mic", x + 92, y + 104, 30, 18, () -> {
                Microfone.mudo = !Microfone.mudo; rebuildWidgets();
            });
        }
        int cy = y + 104;
        botao("◀◀", x + 132, cy, 30, 18, () -> pular(-1));
        botao("▶▶", x + 166, cy, 30, 18, () -> pular(1));
        JsonObject o = Conexao.ouvindo;
        // The star is filled when the tuned station's id is in the favourites.
        boolean fav = o != null && Conexao.config.favoritas.contains(o.get("id").getAsInt());
        botao(fav ? "§e★" : "☆", x + 200, cy, 22, 18, () -> {
            if (Conexao.ouvindo == null) return;
            // Boxing the id as Integer makes remove match the element rather than a position,
            // should favoritas be a List.
            Integer id = Conexao.ouvindo.get("id").getAsInt();
            // remove returns false when the id was absent, and it is then added, so one click
            // toggles the favourite.
            if (!Conexao.config.favoritas.remove(id)) Conexao.config.favoritas.add(id);
            Conexao.salvar(); rebuildWidgets();
        });
        // Power off goes through sintonizar with the reserved id 0.
        botao("⏻", x + 226, cy, 22, 18, () -> sintonizar(0));
        // Volume moves in steps of 10 within 0..200. render reads the number straight from config,
        // so no rebuild is needed.
        botao("-", x + 296, cy, 18, 18, () -> { Conexao.config.volume = Math.max(0, Conexao.config.volume - 10); Conexao.salvar(); });
        botao("+", x + 342, cy, 18, 18, () -> { Conexao.config.volume = Math.min(200, Conexao.config.volume + 10); Conexao.salvar(); });

        // PAINEL DE LIGAR: duas escolhas bem diferentes, lado a lado
        if (painelLigar) {
            // Same card width as desenharPainelLigar. Each button sits 6 px inside its card and is
            // cw - 12 wide: card 0 starts at x + 16, card 1 at x + 216.
            int cw = 188;
            botao("§a§lLigar ao vivo", x + 22, y + 192, cw - 12, 18, () -> ligar("aovivo"))
                    .active = opcaoAoVivo() == null;
            botao("§e§lGravar recado", x + 34 + cw, y + 192, cw - 12, 18, () -> ligar("recado"))
                    .active = opcaoRecado() == null;
            botao("Cancelar", x + W / 2 - 40, y + 220, 80, 16, () -> { painelLigar = false; rebuildWidgets(); });
            // Returning here leaves the tab buttons out of the widget list while the panel covers
            // them.
            return; // nada mais clicável por baixo enquanto escolhe
        }

        // ABAS
        String[] nomes = {"Estações", "Programas", "Mensagem", "Enquete", "Pedidos", "TV", "Som", "Ajustes"};
        // Indexed alongside nomes, so the tab order matches the enum order.
        Aba[] abas = Aba.values();
        int ax = x + 12;
        for (int i = 0; i < abas.length; i++) {
            Aba a = abas[i];
            // Width comes from the plain name plus 10 px of padding, and each tab starts 2 px
            // after the previous one.
            int w = font.width(nomes[i]) + 10;
            botao((aba == a ? "§e§n" : "§7") + nomes[i], ax, y + 128, w, 16, () -> {
                // Changing tab clears scroll and message. Programs and Stations are refetched, and
                // their replies rebuild again when they arrive.
                aba = a; rolagem = 0; mensagem = "";
                if (a == Aba.PROGRAMAS) carregarProgramas();
                if (a == Aba.ESTACOES) carregarEstacoes();
                rebuildWidgets();
            });
            ax += w + 2;
        }

        // Content area of the tab panel; render passes the same x + 12, y + 150 and W - 24 to
        // desenharAba so buttons and rows line up.
        int px = x + 12, py = y + 150, pw = W - 24;
        switch (aba) {
            case ESTACOES -> {
                List<JsonObject> l = listaOrdenada();
                // Clamps scroll to a page of 4 rows. With 6 stations the largest offset is 2, so a
                // value of 5 becomes 2, a negative value from the wheel becomes 0, and fewer than
                // 4 stations always give 0.
                rolagem = Math.max(0, Math.min(rolagem, Math.max(0, l.size() - 4)));
                for (int i = 0; i < 4 && rolagem + i < l.size(); i++) {
                    JsonObject e = l.get(rolagem + i);
                    int id = e.get("id").getAsInt();
                    // The id is captured per row; each button sits on the row that desenharAba
                    // draws at py + 4 + i * 20.
                    botao("Ouvir", px + pw - 46, py + 4 + i * 20, 44, 16, () -> sintonizar(id));
                }
                if (l.size() > 4) {
                    // The arrows only change rolagem and rebuild; the clamp at the top of this
                    // case keeps it in range.
                    botao("▲", px + pw - 70, py + 4, 20, 16, () -> { rolagem--; rebuildWidgets(); });
                    botao("▼", px + pw - 70, py + 64, 20, 16, () -> { rolagem++; rebuildWidgets(); });
                }
            }
            case PROGRAMAS -> {
                // Same page of 4 and the same clamp as the station list.
                rolagem = Math.max(0, Math.min(rolagem, Math.max(0, programas.size() - 4)));
                for (int i = 0; i < 4 && rolagem + i < programas.size(); i++) {
                    JsonObject p = programas.get(rolagem + i);
                    int id = p.get("id").getAsInt();
                    // Playing a program stops listening to any station. The last station is reset
                    // to 0, and the title and end time feed the display countdown.
                    botao("▶", px + pw - 26, py + 4 + i * 20, 24, 16, () -> {
                        JsonObject c = new JsonObject(); c.addProperty("programa", id);
                        Conexao.comando("/radio/programa", c, r -> {
                            if (r.get("ok").getAsBoolean()) {
                                Som.limpar();
                                Conexao.ouvindo = null;
                                Conexao.config.ultimaEstacao = 0;
                                Conexao.programa = r.get("titulo").getAsString();
                                // Duration is treated as milliseconds and padded by 3000;
                                // desenharVisor subtracts the padding again, so a 120000 duration
                                // counts down from 2:00.
                                Conexao.programaAte = System.currentTimeMillis() + r.get("duracao").getAsLong() + 3000;
                                mensagem = "§aTocando o programa. §7⏻ para parar. Para ligar, sintonize uma rádio AO VIVO.";
                            } else mensagem = "§c" + r.get("erro").getAsString();
                        });
                    });
                }
                if (programas.size() > 4) {
                    botao("▲", px + pw - 50, py + 4, 20, 16, () -> { rolagem--; rebuildWidgets(); });
                    botao("▼", px + pw - 50, py + 64, 20, 16, () -> { rolagem++; rebuildWidgets(); });
                }
            }
            case MENSAGEM -> {
                // This box is recreated on every rebuild; the unsent text is carried over to the new
                // one.
                EditBox msgAntes = campoMsg;
                campoMsg = addRenderableWidget(new EditBox(
                        font, px + 4, py + 30, pw - 70, 18, Component.literal("Mensagem")));
                // Messages are capped at 120 characters.
                campoMsg.setMaxLength(120);
                if (msgAntes != null) campoMsg.setValue(msgAntes.getValue());
                campoMsg.setHint(Component.literal("§7recado, pedido de música..."));
                botao("§aEnviar", px + pw - 62, py + 30, 58, 18, () -> {
                    JsonObject atual = Conexao.ouvindo;
                    // The tuned station is read at click time, not at build time, so tuning after
                    // the rebuild still sends to the right station.
                    if (atual == null) { mensagem = "§cSintonize uma estação."; return; }
                    JsonObject c = new JsonObject();
                    c.addProperty("estacao", atual.get("id").getAsInt());
                    c.addProperty("texto", campoMsg.getValue());
                    Conexao.comando("/radio/mensagem", c, r -> {
                        // A reply carrying "pedido" means the text was taken as a song request
                        // instead of a studio message.
                        mensagem = !r.get("ok").getAsBoolean() ? "§c" + r.get("erro").getAsString()
                                : (r.has("pedido") ? "§aO link virou um pedido de música (veja a aba Pedidos)!"
                                : "§aMensagem enviada para o estúdio!");
                        // The box is cleared only on success, so a failed send keeps the text for
                        // another try.
                        if (r.get("ok").getAsBoolean()) campoMsg.setValue("");
                    });
                });
            }
            case ENQUETE -> {
                JsonObject q = enquete();
                // Vote buttons exist only for an open poll; rows at py + 22 + i * 15 match the
                // bars drawn in desenharAba.
                if (q != null && q.get("aberta").getAsBoolean()) {
                    JsonArray ops = q.getAsJsonArray("opcoes");
                    for (int i = 0; i < ops.size(); i++) {
                        // Copies i into a per-iteration local so the lambda can capture it.
                        int op = i;
                        botao("Votar", px + pw - 46, py + 22 + i * 15, 44, 13, () -> {
                            JsonObject c = new JsonObject();
                            c.addProperty("estacao", Conexao.ouvindo.get("id").getAsInt());
                            // The option is sent as its zero-based index in the opcoes array.
                            c.addProperty("opcao", op);
                            Conexao.comando("/radio/votar", c, r ->
                                    mensagem = r.get("ok").getAsBoolean() ? "§aVoto registrado!"
                                            : "§c" + r.get("erro").getAsString());
                        });
                    }
                }
            }
            case PEDIDOS -> {
                EditBox pedidoAntes = campoPedido;
                campoPedido = addRenderableWidget(new EditBox(
                        font, px + 4, py + 2, pw - 70, 16, Component.literal("Link")));
                // Request links are capped at 200 characters.
                campoPedido.setMaxLength(200);
                if (pedidoAntes != null) campoPedido.setValue(pedidoAntes.getValue());
                campoPedido.setHint(Component.literal("§7cole o link do YouTube aqui"));
                botao("§aPedir", px + pw - 62, py + 2, 58, 16, this::pedirMusica);
                JsonArray lista = listaPedidos();
                // Requests show 3 per page; the list comes from the tuned station's data, and tick
                // rebuilds when its size changes.
                rolagem = Math.max(0, Math.min(rolagem, Math.max(0, lista.size() - 3)));
                if (lista.size() > 3) {
                    botao("▲", px + pw - 22, py + 22, 18, 14, () -> { rolagem--; rebuildWidgets(); });
                    botao("▼", px + pw - 22, py + 74, 18, 14, () -> { rolagem++; rebuildWidgets(); });
                }
            }
            case TV -> {
                List<JsonObject> cs = TvCliente.canais;
                rolagem = Math.max(0, Math.min(rolagem, Math.max(0, cs.size() - 3)));
                for (int i = 0; i < 3 && rolagem + i < cs.size(); i++) {
                    int id = cs.get(rolagem + i).get("id").getAsInt();
                    // Opening the TV screen replaces the radio screen.
                    botao("§aAssistir", px + pw - 56, py + 2 + i * 20, 52, 16,
                            () -> Minecraft.getInstance().setScreen(new TelaTv(id)));
                }
                if (cs.size() > 3) {
                    botao("▲", px + pw - 78, py + 2, 18, 14, () -> { rolagem--; rebuildWidgets(); });
                    botao("▼", px + pw - 78, py + 42, 18, 14, () -> { rolagem++; rebuildWidgets(); });
                }
                botao("§dGuia", px + 338, py + 66, 50, 16,
                        () -> Minecraft.getInstance().setScreen(new TelaGuia()));
                // linha de preparo de telas na parede
                if (!cs.isEmpty() && cs.stream().noneMatch(c -> c.get("id").getAsInt() == tvCanal))
                    tvCanal = cs.get(0).get("id").getAsInt();
                // A null channel shows "-" and disables Colocar TV.
                JsonObject escolhido = TvCliente.canal(tvCanal);
                int ry = py + 66;
                botao("§7Canal: §f" + (escolhido == null ? "-" : escolhido.get("numero").getAsInt()), px + 2, ry, 56, 16, () -> {
                    if (cs.isEmpty()) return;
                    // Finds the index of the current channel and moves to the next with
                    // wraparound; with 3 channels, index 2 goes to index 0.
                    int i = 0;
                    for (int k = 0; k < cs.size(); k++) if (cs.get(k).get("id").getAsInt() == tvCanal) i = k;
                    tvCanal = cs.get((i + 1) % cs.size()).get("id").getAsInt(); rebuildWidgets();
                });
                // Each TAMANHOS row holds width then height, shown as width×height; the click
                // cycles through the rows.
                botao("§7" + TAMANHOS[tvTamanho][0] + "×" + TAMANHOS[tvTamanho][1], px + 60, ry, 40, 16, () -> {
                    tvTamanho = (tvTamanho + 1) % TAMANHOS.length; rebuildWidgets();
                });
                // Each ESTILOS row shows its entry 1 on the button; the click cycles through the
                // rows.
                botao("§7" + ESTILOS[tvEstilo][1], px + 102, ry, 52, 16, () -> {
                    tvEstilo = (tvEstilo + 1) % ESTILOS.length; rebuildWidgets();
                });
                // The code box is rebuilt every time, but its text lives in the static
                // tvCodigoDigitado through the responder, so it survives rebuilds and reopening.
                EditBox cod = addRenderableWidget(
                        new EditBox(font, px + 156, ry, 56, 16, Component.literal("Código")));
                // Install codes are at most 6 characters.
                cod.setMaxLength(6); cod.setHint(Component.literal("§7código"));
                cod.setValue(tvCodigoDigitado); cod.setResponder(t -> tvCodigoDigitado = t);
                // Placing needs a resolved channel, and removing needs a wall block that was
                // targeted when the screen was created.
                botao("§aColocar TV", px + 214, ry, 64, 16, this::colocarTv).active = escolhido != null;
                botao("§cRemover", px + 280, ry, 56, 16, this::removerTv).active = alvo != null;
            }
            case SOM -> {
                // Loaded lazily and then kept for this screen instance; the Settings tab shares
                // the same lists.
                if (saidas == null) { saidas = Dispositivos.saidas(); entradas = Dispositivos.entradas(); }
                Conexao.Config cfg = Conexao.config;
                // Two columns with an 8 px gap; for pw = 396, col is 193 and the second column
                // starts at px + 201.
                int col = (pw - 10) / 2;
                int c2 = px + col + 8;
                // Each slider writes into config as it moves; Deslizante saves when the mouse is
                // released.
                addRenderableWidget(new Deslizante(px + 2, py + 4, col, "Volume geral", 0, 200, cfg.volume, v -> cfg.volume = v));
                addRenderableWidget(new Deslizante(px + 2, py + 24, col, "Música", 0, 200, cfg.volumeMusica, v -> cfg.volumeMusica = v));
                addRenderableWidget(new Deslizante(px + 2, py + 44, col, "Vozes", 0, 200, cfg.volumeVozes, v -> cfg.volumeVozes = v));
                addRenderableWidget(new Deslizante(c2, py + 44, col, "TV", 0, 200, cfg.volumeTv, v -> cfg.volumeTv = v));
                // Range -1000..2000 ms; because its max exceeds 1000 the label has no percent
                // sign.
                addRenderableWidget(new Deslizante(px + 2, py + 64, pw - 4, "Sincronia da TV (ms, + = som espera a imagem)", -1000, 2000, cfg.sincTv, v -> cfg.sincTv = v));
                // The device name is cut to col - 50 pixels so the "Sai em:" prefix fits on the
                // button.
                botao("§7Sai em: §f" + font.plainSubstrByWidth(nomeDisp(cfg.saida), col - 50), c2, py + 4, col, 16, () -> {
                    // proximo cycles through the outputs and then back to "", which nomeDisp shows
                    // as the system default.
                    cfg.saida = proximo(saidas, cfg.saida); Conexao.salvar(); rebuildWidgets();
                });
                botao("Testar som", c2, py + 24, col, 16, () -> { Som.testar(); mensagem = "§eTocou um bipe? Então o som está saindo aí."; });
            }
            case AJUSTES -> {
                if (saidas == null) { saidas = Dispositivos.saidas(); entradas = Dispositivos.entradas(); }
                Conexao.Config cfg = Conexao.config;
                // Cycles microphones the same way, through entradas and back to the default.
                botao("§7Microfone: §f" + font.plainSubstrByWidth(nomeDisp(cfg.microfone), 150),
                        px + 2, py + 2, 236, 16, () -> { cfg.microfone = proximo(entradas, cfg.microfone); Conexao.salvar(); rebuildWidgets(); });
                addRenderableWidget(new Deslizante(px + 242, py + 2, 104, "Ganho", 0, 300, cfg.ganhoMic, v -> cfg.ganhoMic = v));
                // Range 50..2000, so the label shows a bare number rather than a percentage.
                addRenderableWidget(new Deslizante(px + 2, py + 21, 344, "Sensibilidade do microfone (para ligar)", 50, 2000, cfg.sensibilidade, v -> cfg.sensibilidade = v));
                EditBox hostAntes = campoHost;
                campoHost = addRenderableWidget(new EditBox(font, px + 46, py + 41, 130, 16, Component.literal("Central")));
                // The first build fills host:port from config; later rebuilds keep whatever was
                // typed.
                campoHost.setMaxLength(64); campoHost.setValue(hostAntes != null ? hostAntes.getValue() : Conexao.config.host + ":" + Conexao.config.porta);
                botao("Salvar", px + 178, py + 41, 46, 16, () -> {
                    // Splits on ':'; "abc:9000" sets host abc and port 9000. A blank host or a
                    // missing or non-numeric port keeps the old value, and any parts after a
                    // second colon are ignored.
                    String[] p = campoHost.getValue().trim().split(":");
                    if (!p[0].isBlank()) Conexao.config.host = p[0].trim();
                    if (p.length > 1) try { Conexao.config.porta = Integer.parseInt(p[1].trim()); } catch (NumberFormatException ignored) {}
                    // Saves first, then reconnects with the new address.
                    Conexao.salvar(); Conexao.reconectar(); mensagem = "§eReconectando...";
                });
                // Both toggles flip a config flag, save, and rebuild so the label shows the new
                // state.
                botao(Conexao.config.tocarNoMenu ? "Menu: §atoca" : "Menu: §cpara", px + 290, py + 41, 56, 16, () -> {
                    Conexao.config.tocarNoMenu = !Conexao.config.tocarNoMenu; Conexao.salvar(); rebuildWidgets(); });
                botao(Conexao.config.hud ? "HUD: §aSIM" : "HUD: §cNÃO", px + 230, py + 41, 58, 16, () -> {
                    Conexao.config.hud = !Conexao.config.hud; Conexao.salvar(); rebuildWidgets(); });
            }
        }
    }

    // ---- controle deslizante que grava um valor inteiro na configuração ----
    private static class Deslizante extends AbstractSliderButton {
        /**
         * Label text; the null check in updateMessage covers any call made before this field is
         * set.
         */
        private final String rotulo;
        private final int min, max;
        private final IntConsumer gravar;
        Deslizante(int x, int y, int w, String rotulo, int min, int max, int atual,
                   IntConsumer gravar) {
            // Converts the starting value to the 0..1 slider position, clamped: volume 150 in
            // 0..200 gives 0.75, and sincTv 500 in -1000..2000 gives 0.5.
            super(x, y, w, 16, Component.empty(), Math.max(0, Math.min(1, (atual - (double) min) / (max - min))));
            this.rotulo = rotulo; this.min = min; this.max = max; this.gravar = gravar;
            // Refreshes the label now that the label and range fields are set.
            updateMessage();
        }
        /**
         * Maps the 0..1 position back to the range and rounds: 0.75 in 0..200 gives 150.
         */
        private int valor() { return (int) Math.round(min + value * (max - min)); }
        @Override protected void updateMessage() {
            // Ranges up to 1000 are shown as a percentage; wider ranges such as milliseconds or
            // sensitivity show the plain number.
            if (rotulo != null) setMessage(Component.literal(rotulo + ": §e" + valor() + (max > 1000 ? "" : "%")));
        }
        /**
         * Runs on each value change, pushing the integer into config through the consumer.
         */
        @Override protected void applyValue() { gravar.accept(valor()); }
        /**
         * Saving on release writes the config once per drag instead of on every step.
         */
        @Override public void onRelease(double mx, double my) { super.onRelease(mx, my); Conexao.salvar(); }
    }

    /**
     * TV placement choices are static, so they persist across radio screens; tvTamanho starts at
     * row 2 of TAMANHOS.
     */
    private static final int[][] TAMANHOS = TvComum.TAMANHOS;
    private static final String[][] ESTILOS = TvComum.ESTILOS;
    private static int tvCanal, tvTamanho = 2, tvEstilo;
    private static String tvCodigoDigitado = "";
    /**
     * The targeted wall is captured once when the screen is created and does not follow the camera
     * while the radio is open.
     */
    private final BlockHitResult alvo = paredeOlhada();

    /**
     * Accepts only a block hit on a horizontal-facing side, that is a wall face and not a floor or
     * ceiling.
     */
    private static BlockHitResult paredeOlhada() {
        HitResult hr = Minecraft.getInstance().hitResult;
        if (hr instanceof BlockHitResult b && hr.getType() == HitResult.Type.BLOCK
                && b.getDirection().getAxis().isHorizontal()) return b;
        return null;
    }

    /** Fecha o rádio e começa a posicionar a TV no mundo. */
    private void colocarTv() {
        // A blank code stops placement; the code is trimmed before being passed on.
        if (tvCodigoDigitado.isBlank()) { mensagem = "§cDigite o código de instalação do canal."; return; }
        TvCliente.comecarPosicionar(tvCanal, tvTamanho, tvEstilo, tvCodigoDigitado.trim());
        // Closes the radio so the player can aim the placement preview in the world.
        onClose();
    }

    private void colocarTvAntigo() {
        if (alvo == null) return;
        Minecraft mc = Minecraft.getInstance();
        JsonObject c = new JsonObject();
        c.addProperty("mundo", TvCliente.mundo());
        c.addProperty("dim", mc.level.dimension().location().toString());
        c.addProperty("x", alvo.getBlockPos().getX()); c.addProperty("y", alvo.getBlockPos().getY()); c.addProperty("z", alvo.getBlockPos().getZ());
        c.addProperty("face", alvo.getDirection().getName());
        c.addProperty("largura", TAMANHOS[tvTamanho][0]); c.addProperty("altura", TAMANHOS[tvTamanho][1]);
        c.addProperty("estilo", ESTILOS[tvEstilo][0]); c.addProperty("canal", tvCanal);
        c.addProperty("codigo", tvCodigoDigitado);
        Conexao.comando("/tv/tela-colocar", c, r -> {
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            TvCliente.carregarTelas();
            mensagem = "§aTV colocada! Feche o rádio para ver.";
        });
    }

    /**
     * Looks up the TV on the targeted block face, then asks the server to remove it with the typed
     * code; the TV list is reloaded on success.
     */
    private void removerTv() {
        if (alvo == null) return;
        JsonObject t = TvCliente.telaNoBloco(alvo.getBlockPos(), alvo.getDirection());
        if (t == null) { mensagem = "§7Não tem TV nessa parede."; return; }
        JsonObject c = new JsonObject(); c.addProperty("id", t.get("id").getAsInt());
        c.addProperty("codigo", tvCodigoDigitado);
        Conexao.comando("/tv/tela-remover", c, r -> {
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            TvCliente.carregarTelas();
            mensagem = "§7TV removida.";
        });
    }

    // ---- PEDIDOS DE MÚSICA -------------------------------------------------

    private static JsonObject infoPedidos() {
        // Null when nothing is tuned or the station carries no request data.
        JsonObject o = Conexao.ouvindo;
        return o == null || !o.has("pedidos") ? null : o.getAsJsonObject("pedidos");
    }
    /**
     * Returns an empty array instead of null, so callers can use size() and iterate without
     * checks.
     */
    private static JsonArray listaPedidos() {
        JsonObject p = infoPedidos();
        return p == null || !p.has("lista") ? new JsonArray() : p.getAsJsonArray("lista");
    }

    /**
     * Checks for a tuned station and a non-empty trimmed link before sending. The reply's
     * "pendente" flag tells whether the studio still has to approve the request.
     */
    private void pedirMusica() {
        JsonObject o = Conexao.ouvindo;
        if (o == null) { mensagem = "§cSintonize uma estação primeiro."; return; }
        String link = campoPedido.getValue().trim();
        if (link.isEmpty()) { mensagem = "§cCole o link do YouTube."; return; }
        JsonObject c = new JsonObject();
        c.addProperty("estacao", o.get("id").getAsInt());
        c.addProperty("url", link);
        Conexao.comando("/radio/pedir", c, r -> {
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            campoPedido.setValue("");
            mensagem = r.get("pendente").getAsBoolean()
                    ? "§ePedido enviado! Esperando o estúdio aprovar."
                    : "§aMúsica adicionada na fila!";
        });
    }

    /** Desenha texto quebrando em linhas; devolve a altura usada. */
    private int escrever(GuiGraphics g, String texto, int x, int y, int largura) {
        int ly = y;
        for (FormattedCharSequence linha : font.split(Component.literal(texto), largura)) {
            g.drawString(font, linha, x, ly, 0xFFFFFF, false);
            ly += 10;
        }
        return ly - y;
    }

    /**
     * Null or empty means the system default device.
     */
    private static String nomeDisp(String n) { return n == null || n.isEmpty() ? "Padrão do Windows" : n; }
    /**
     * Cycles through the list with "" as an extra position after the last: for [A, B], "" goes to
     * A, A to B and B back to "". An unknown name gives indexOf -1, so it restarts at A.
     */
    private static String proximo(List<String> lista, String atual) {
        if (lista == null || lista.isEmpty()) return "";
        int i = atual == null || atual.isEmpty() ? -1 : lista.indexOf(atual);
        return i + 1 >= lista.size() ? "" : lista.get(i + 1);
    }

    // ---- LIGAR: as duas opções reais conforme o que a rádio oferece --------

    /** É possível falar AO VIVO com essa rádio? Null = sim. */
    private String opcaoAoVivo() {
        JsonObject o = Conexao.ouvindo;
        if (o == null) return "Sintonize uma estação.";
        if (!o.get("aoVivo").getAsBoolean()) return "A rádio está fora do ar agora.";
        if (o.has("ligacoes") && !o.get("ligacoes").getAsBoolean()) return "O estúdio não está atendendo ao vivo.";
        return null;
    }

    /** É possível GRAVAR um recado? Null = sim. */
    private String opcaoRecado() {
        JsonObject o = Conexao.ouvindo;
        if (o == null) return "Sintonize uma estação.";
        if (o.has("recados") && !o.get("recados").getAsBoolean()) return "Essa rádio não recebe recados.";
        return null;
    }

    /**
     * Draws the two cards behind the buttons that init placed at the same offsets.
     */
    private void desenharPainelLigar(GuiGraphics g, int x, int y) {
        JsonObject o = Conexao.ouvindo;
        if (o == null) return;
        g.drawCenteredString(font, "§f§lLigar para " + o.get("frequencia").getAsString()
                + " FM " + o.get("nome").getAsString(), x + W / 2, y + 133, 0xFFFFFF);

        int cw = 188;
        String[] titulos = {"§a§lFALAR AO VIVO", "§e§lDEIXAR RECADO"};
        String[] textos = {
                "Você entra na fila ouvindo a rádio. Quando o apresentador te chamar, sua voz vai para todos os ouvintes.",
                "Grave uma mensagem de até 60 segundos. O estúdio ouve depois e pode tocar no ar."};
        String[] motivos = {opcaoAoVivo(), opcaoRecado()};

        for (int i = 0; i < 2; i++) {
            // Card x offsets: x + 16 for the first and x + 216 for the second, with a 12 px gap.
            int cx = x + 16 + i * (cw + 12);
            boolean ok = motivos[i] == null;
            // Available cards get a translucent green or amber fill; unavailable ones are dimmed.
            g.fill(cx, y + 146, cx + cw, y + 214, ok ? (i == 0 ? 0x5530A050 : 0x55A08020) : 0x33000000);
            g.fill(cx, y + 146, cx + cw, y + 148, ok ? (i == 0 ? 0xFF43A047 : 0xFFFDD835) : 0xFF555555);
            // substring(4) drops the two leading § codes (four characters), so "§a§lFALAR AO VIVO"
            // is redrawn in dark grey bold.
            g.drawString(font, ok ? titulos[i] : "§8§l" + titulos[i].substring(4), cx + 6, y + 152, 0xFFFFFF, false);
            int ly = y + 164;
            for (FormattedCharSequence linha : font.split(
                    Component.literal(ok ? "§7" + textos[i] : "§c" + motivos[i]), cw - 12)) {
                // Stops before the buttons at y + 192; at 9 px spacing this allows lines at 164,
                // 173 and 182, so three lines at most.
                if (ly > y + 182) break;
                g.drawString(font, linha, cx + 6, ly, 0xFFFFFF, false);
                ly += 9;
            }
        }
    }

    /**
     * The mode is "aovivo" or "recado". A reply carrying "fila" means the caller was queued for a
     * live call; otherwise recording has started.
     */
    private void ligar(String modo) {
        JsonObject o = Conexao.ouvindo;
        if (o == null) { mensagem = "§cSintonize uma estação primeiro."; return; }
        JsonObject c = new JsonObject();
        c.addProperty("estacao", o.get("id").getAsInt());
        c.addProperty("modo", modo);
        Conexao.comando("/radio/ligar", c, r -> {
            if (!r.get("ok").getAsBoolean()) { mensagem = "§c" + r.get("erro").getAsString(); return; }
            painelLigar = false;
            rebuildWidgets();
            mensagem = r.has("fila") ? "§eVocê está na fila. Quando o apresentador te chamar, é só falar!"
                    : "§eGravando: fale seu recado e clique em ✔ Enviar (até 60s).";
        });
    }

    /**
     * The same request hangs up a call or finishes a recording; "recadoSalvo" is only present in
     * the recording case. The local call state is then cleared.
     */
    private void desligar() {
        Conexao.comando("/radio/desligar", null, r -> {
            if (r.has("recadoSalvo"))
                mensagem = r.get("recadoSalvo").getAsBoolean() ? "§aRecado enviado para a rádio!" : "§7Nada foi gravado.";
            Conexao.linha = null;
            rebuildWidgets();
        });
    }

    private JsonObject enquete() {
        JsonObject o = Conexao.ouvindo;
        return o == null || !o.has("enquete") ? null : o.getAsJsonObject("enquete");
    }

    @Override
    public void tick() {
        // Runs once per game tick.
        super.tick();
        // Situação da linha muda o botão principal: reconstrói quando ela mudar.
        JsonObject o = Conexao.ouvindo, l = Conexao.linha;
        // Combines station id, live flag, poll id (0 if none), call state ("-" if none), the raw
        // ligacoes and recados values, and the per-tab counts for the TV and Requests tabs. An
        // absent field concatenates as "null", giving for example "7|true|0|-|truenull".
        String e = (o == null ? "" : o.get("id").getAsInt() + "|" + o.get("aoVivo").getAsBoolean() + "|"
                + (o.has("enquete") ? o.getAsJsonObject("enquete").get("id").getAsInt() : 0))
                + "|" + (l == null ? "-" : l.get("estado").getAsString())
                + (o == null ? "" : "|" + o.get("ligacoes") + o.get("recados"))
                + (aba == Aba.TV ? "|" + TvCliente.canais.size() : "")
                + (aba == Aba.PEDIDOS ? "|" + listaPedidos().size() + "|"
                + (infoPedidos() == null ? "" : infoPedidos().get("ativos")) : "");
        // Widgets are rebuilt only when the signature changes, not on every tick.
        if (!e.equals(chaveEstado)) { chaveEstado = e; rebuildWidgets(); }
    }

    // ---- pintura -----------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // The default screen background is painted first, and the radio body over it.
        super.renderBackground(g, mx, my, pt);
        int x = x0(), y = y0();
        // corpo do rádio (madeira com gradiente)
        g.fill(x - 3, y - 3, x + W + 3, y + H + 3, 0xFF0C0603);
        g.fillGradient(x, y, x + W, y + H, MADEIRA_A, MADEIRA_B);
        // Faint one-pixel stripes every 7 px give the wood grain.
        for (int i = 0; i < W; i += 7) g.fill(x + i, y, x + i + 1, y + H, 0x0FFFFFFF);
        // alto-falante que respira com o som recebido
        g.fill(x + 10, y + 10, x + 122, y + 100, 0xFF1A0E07);
        float pulso = Som.nivel;
        // A 13 by 10 grid of 4 px dots at an 8 px pitch forms the speaker grille.
        for (int gx = 0; gx < 13; gx++) for (int gy = 0; gy < 10; gy++) {
            int cx = x + 16 + gx * 8, cy = y + 16 + gy * 8;
            // Elliptical distance from the grid centre scaled to 6.4; corner dots exceed it and
            // are skipped, which rounds the grille. At gx = 0, gy = 0 the distance is about 8.4,
            // so that dot is not drawn.
            double d = Math.hypot((gx - 6) / 6.4, (gy - 4.5) / 4.9) * 6.4;
            if (d > 6.4) continue;
            // Base brightness 40, plus up to 140 that scales with the sound level and fades with
            // distance from the centre. Red gets brilho, green two thirds and blue one third, so
            // 180 becomes the warm tone (180, 120, 60).
            int brilho = (int) (40 + 140 * pulso * Math.max(0, 1 - d / 7));
            g.fill(cx, cy, cx + 4, cy + 4, 0xFF000000 | (brilho << 16) | ((brilho * 2 / 3) << 8) | (brilho / 3));
        }
        // visor de LCD e escala do dial
        g.fill(x + 130, y + 10, x + W - 10, y + 72, 0xFF000000);
        g.fill(x + 132, y + 12, x + W - 12, y + 70, LCD_FUNDO);
        // A translucent gradient across the top of the LCD as glare.
        g.fillGradient(x + 132, y + 12, x + W - 12, y + 24, 0x2290FFC0, 0x00000000);
        g.fill(x + 130, y + 76, x + W - 10, y + 98, 0xFFE8D9B0);
        g.fill(x + 132, y + 78, x + W - 12, y + 96, 0xFFF4E9C8);
        // painel
        g.fill(x + 10, y + 146, x + W - 10, y + H - 10, 0xFF150B05);
        g.fill(x + 11, y + 147, x + W - 11, y + H - 11, 0xFF20120A);
        // The call panel starts at y + 126 and covers the tab row, whose buttons init does not
        // build while the panel is open.
        if (painelLigar) {
            // painel maior, cobrindo o bloco de botões do meio
            g.fill(x + 10, y + 126, x + W - 10, y + H - 10, 0xFF150B05);
            g.fill(x + 11, y + 127, x + W - 11, y + H - 11, 0xFF241509);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super paints the background and the widgets, so the text drawn below lands on top of
        // them.
        super.render(g, mx, my, pt);
        int x = x0(), y = y0();
        desenharVisor(g, x, y);
        desenharDial(g, x, y);
        // volume numérico
        g.drawString(font, "§7Vol", x + 268, y + 109, 0xFFFFFF, false);
        // The number is centred between the - and + buttons at x + 296 and x + 342.
        g.drawCenteredString(font, "§f" + Conexao.config.volume, x + 328, y + 109, 0xFFFFFF);

        if (painelLigar) {
            desenharPainelLigar(g, x, y);
        } else {
            // Same origin and width that init uses for the tab's widgets.
            desenharAba(g, x + 12, y + 150, W - 24);
        }

        if (!mensagem.isEmpty())
            g.drawCenteredString(font, mensagem, x + W / 2, y + H + 6, 0xFFFFFF);
        // A null audio api means no sound can play; the warning is drawn above the radio.
        if (Som.api == null)
            g.drawCenteredString(font, "§cSimple Voice Chat não carregou: sem som.", x + W / 2, y - 12, 0xFFFFFF);
    }

    private void desenharVisor(GuiGraphics g, int x, int y) {
        JsonObject o = Conexao.ouvindo;
        int vx = x + 138, vy = y + 16;
        // While disconnected, the display shows only the connection status.
        if (!Conexao.conectado) {
            g.drawString(font, "§c" + Conexao.situacao, vx, vy + 20, 0xFFFFFF, false);
            return;
        }
        if (o == null) {
            // rádio desligado: frequência apagada
            g.pose().pushPose();
            g.pose().scale(2.4f, 2.4f, 1);
            g.drawString(font, "--.-", (int) (vx / 2.4f), (int) ((vy + 6) / 2.4f), 0xFF2E6B4A, false);
            g.pose().popPose();
            String prog = Conexao.programa;
            if (prog != null) {
                // Subtracts the 3000 ms padding and clamps at zero; 125000 ms left shows as 2:05.
                int resta = (int) Math.max(0, (Conexao.programaAte - 3000 - System.currentTimeMillis()) / 1000);
                g.drawString(font, "▶ PROGRAMA GRAVADO", vx + 74, vy + 4, LCD, false);
                g.drawString(font, font.plainSubstrByWidth(prog, 190), vx + 74, vy + 16, LCD, false);
                g.drawString(font, String.format("faltam %d:%02d  •  ⏻ para parar", resta / 60, resta % 60),
                        vx, vy + 38, 0xFF5FD39A, false);
            } else {
                g.drawString(font, "Escolha uma estação abaixo", vx + 74, vy + 14, 0xFF2E6B4A, false);
            }
            return;
        }

        // "cor" is an RGB integer; OR-ing in the alpha makes the stripe opaque.
        int cor = 0xFF000000 | o.get("cor").getAsInt();
        g.fill(x + 132, y + 68, x + W - 12, y + 70, cor);

        // frequência grande
        String freq = o.get("frequencia").getAsString();
        g.pose().pushPose();
        g.pose().scale(2.4f, 2.4f, 1);
        g.drawString(font, freq, (int) (vx / 2.4f), (int) ((vy + 4) / 2.4f), LCD, false);
        g.pose().popPose();
        // The scaled frequency is font.width times 2.4 wide, so "FM" goes 4 px after its end.
        int fx = vx + (int) (font.width(freq) * 2.4f) + 4;
        g.drawString(font, "FM", fx, vy + 14, LCD, false);

        // nome da estação rolando se não couber
        String nome = o.get("nome").getAsString();
        // Width left for the name after the frequency block, out of the 262 px line.
        int larguraNome = 262 - (fx - vx) - 24;
        if (font.width(nome) > larguraNome) {
            // Advances one character every 120 ms over the name length plus 6, the six-space gap.
            // Taking a window of name length from name + gap + name makes a looping marquee; a
            // 20-character name loops every 26 steps, about 3.1 s.
            int desloc = (int) ((System.currentTimeMillis() / 120) % (nome.length() + 6));
            nome = (nome + "      " + nome).substring(desloc, Math.min(desloc + nome.length(), (nome + "      " + nome).length()));
        }
        // The marquee window is still cut to the pixel width, since characters vary in width.
        g.drawString(font, font.plainSubstrByWidth(nome, larguraNome), fx + 20, vy + 4, LCD, false);

        boolean vivo = o.get("aoVivo").getAsBoolean();
        if (vivo) {
            // The badge alternates bright and dark red every 600 ms.
            boolean pisca = (System.currentTimeMillis() / 600) % 2 == 0;
            g.fill(fx + 20, vy + 16, fx + 74, vy + 26, pisca ? 0xFFE53935 : 0xFF8E1B1B);
            g.drawString(font, "§f§l● AO VIVO", fx + 23, vy + 17, 0xFFFFFF, false);
        } else if (o.has("autoDj")) {
            g.fill(fx + 20, vy + 16, fx + 70, vy + 26, 0xFF6A1B9A);
            g.drawString(font, "§f§l♪ AUTODJ", fx + 23, vy + 17, 0xFFFFFF, false);
        } else {
            g.drawString(font, "fora do ar", fx + 20, vy + 17, 0xFF2E6B4A, false);
        }

        // linha 2 do visor: apresentadores ou descrição
        String linha = vivo && o.has("apresentadores")
                ? "Com: " + String.join(", ", nomes(o.getAsJsonArray("apresentadores")))
                : o.get("descricao").getAsString();
        String lig = Cliente.textoLigacao(Conexao.linha);
        if (o.has("autoDj") && !vivo) linha = "Tocando: " + o.get("tocandoAgora").getAsString();
        if (lig != null) linha = lig;
        else if (vivo && Conexao.conectado && System.currentTimeMillis() - Math.max(Som.ultimoPacote,
                o.get("inicio").getAsLong()) > 6000)
            linha = "§6sem áudio chegando... veja ⚙";
        g.drawString(font, font.plainSubstrByWidth(linha, 150), vx, vy + 38, 0xFF5FD39A, false);
        // Right-aligned so the phone number ends at x + W - 18.
        if (o.has("numero"))
            g.drawString(font, "☎ " + o.get("numero").getAsString(), x + W - 18 - font.width("☎ " + o.get("numero").getAsString()),
                    vy + 38, 0xFFB8FFD9, false);

        // VU-meter de barras: quanto mais forte o som, mais altas.
        // (equalizador animado baseado no nível REAL do áudio que está chegando)
        for (int i = 0; i < 24; i++) {
            // Height mixes a sine wobble of up to 0.4 with the level times 1.6, times 8, times a
            // fixed per-bar factor of 0.5..1. In silence the bars still move up to about 4 px.
            double fase = System.currentTimeMillis() / 110.0 + i * 0.7;
            int h = 1 + (int) ((Math.abs(Math.sin(fase)) * 0.4 + Som.nivel * 1.6) * 8
                    * (0.5 + 0.5 * Math.abs(Math.sin(i * 1.3))));
            // Capped at 10 px to stay inside the display band.
            h = Math.min(h, 10);
            g.fill(x + W - 16 - (24 - i) * 4, vy + 30 - h, x + W - 16 - (24 - i) * 4 + 3, vy + 30, LCD);
        }
    }

    /**
     * Collects a JSON array of strings into a list for String.join.
     */
    private static List<String> nomes(JsonArray a) {
        List<String> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsString()));
        return l;
    }

    /**
     * 41 ticks across dw = 260 px, with every fifth tick longer.
     */
    private void desenharDial(GuiGraphics g, int x, int y) {
        int dx = x + 140, dw = W - 160, dy = y + 80;
        // régua do dial
        for (int i = 0; i <= 40; i++) {
            int mx = dx + i * dw / 40;
            g.fill(mx, dy, mx + 1, dy + (i % 5 == 0 ? 7 : 4), 0xFF5A4630);
        }
        if (estacoes.isEmpty()) return;
        int atual = indiceAtual();
        for (int i = 0; i < estacoes.size(); i++) {
            JsonObject e = estacoes.get(i);
            // Stations are spread evenly by list index, not by frequency value; a lone station
            // sits in the middle.
            int px = dx + (estacoes.size() == 1 ? dw / 2 : i * dw / (estacoes.size() - 1));
            boolean vivo = e.get("aoVivo").getAsBoolean();
            if (vivo) g.fill(px - 2, dy + 9, px + 2, dy + 11, 0xFFE53935);
            // com muitas estações, só mostra a frequência da atual para não embolar
            if (estacoes.size() <= 8 || i == atual) {
                String f = e.get("frequencia").getAsString();
                g.drawString(font, f, px - font.width(f) / 2, dy + 8,
                        i == atual ? 0xFF7A2E0E : 0xFF6B5638, false);
            }
        }
        // agulha desliza até a estação sintonizada
        float alvo = atual < 0 ? 0 : (estacoes.size() == 1 ? 0.5f : (float) atual / (estacoes.size() - 1));
        if (agulha < 0) agulha = alvo;
        // Moves 15% of the remaining gap each rendered frame; from 0 toward 1 it passes 0.15, then
        // 0.2775, easing in.
        agulha += (alvo - agulha) * 0.15f;
        int ax = dx + (int) (agulha * dw);
        g.fill(ax - 1, dy - 3, ax + 1, dy + 17, 0xFFD32F2F);
    }

    /**
     * Mirrors the switch in init, drawing the text that goes with each tab's buttons.
     */
    private void desenharAba(GuiGraphics g, int px, int py, int pw) {
        switch (aba) {
            case ESTACOES -> {
                List<JsonObject> l = listaOrdenada();
                if (l.isEmpty()) g.drawString(font, "§7Nenhuma estação no ar ainda.", px + 6, py + 8, 0xFFFFFF, false);
                JsonObject ouv = Conexao.ouvindo;
                for (int i = 0; i < 4 && rolagem + i < l.size(); i++) {
                    JsonObject e = l.get(rolagem + i);
                    int ly = py + 4 + i * 20, id = e.get("id").getAsInt();
                    boolean esta = ouv != null && ouv.get("id").getAsInt() == id;
                    // Rows stop at pw - 74 to leave room for the arrows and the Ouvir button; the
                    // tuned station is highlighted.
                    g.fill(px + 2, ly - 1, px + pw - 74, ly + 17, esta ? 0x40FFC870 : 0x18FFFFFF);
                    g.fill(px + 2, ly - 1, px + 5, ly + 17, 0xFF000000 | e.get("cor").getAsInt());
                    boolean vivo = e.get("aoVivo").getAsBoolean();
                    String fav = Conexao.config.favoritas.contains(id) ? "§e★ " : "";
                    g.drawString(font, fav + "§f§l" + e.get("frequencia").getAsString() + " §r§f" + e.get("nome").getAsString(), px + 9, ly + 1, 0xFFFFFF, false);
                    g.drawString(font, (vivo ? "§c● AO VIVO"
                            : e.has("autoDj") ? "§d♪ AutoDJ: §7" + font.plainSubstrByWidth(e.get("tocandoAgora").getAsString(), 120)
                            : "§8fora do ar") + (e.has("numero") ? " §8• §7☎ " + e.get("numero").getAsString() : ""), px + 9, ly + 9, 0xFFFFFF, false);
                }
            }
            case PROGRAMAS -> {
                if (programas.isEmpty()) g.drawString(font, "§7Nenhum programa gravado dessa estação.", px + 6, py + 8, 0xFFFFFF, false);
                for (int i = 0; i < 4 && rolagem + i < programas.size(); i++) {
                    JsonObject p = programas.get(rolagem + i);
                    int ly = py + 4 + i * 20;
                    g.fill(px + 2, ly - 1, px + pw - 54, ly + 17, 0x18FFFFFF);
                    g.drawString(font, "§f" + font.plainSubstrByWidth(p.get("titulo").getAsString(), pw - 70), px + 8, ly + 1, 0xFFFFFF, false);
                    // Whole minutes by integer division with a floor of 1, so 30000 ms and 90000
                    // ms both show 1 min.
                    g.drawString(font, "§7" + Math.max(1, p.get("duracaoMs").getAsLong() / 60000) + " min", px + 8, ly + 9, 0xFFFFFF, false);
                }
            }
            case MENSAGEM -> {
                JsonObject o = Conexao.ouvindo;
                escrever(g, o == null ? "§7Sintonize uma estação para mandar mensagem."
                        : "§fMensagem para o estúdio da §e" + o.get("nome").getAsString(), px + 6, py + 8, pw - 12);
                if (o != null) escrever(g, "§7Quer falar ao vivo? Clique em §aLigar para a rádio§7. Link do YouTube aqui vira pedido de música.", px + 6, py + 54, pw - 12);
            }
            case ENQUETE -> {
                JsonObject q = enquete();
                // Returning here ends the whole draw; this is safe only because nothing follows
                // the switch.
                if (q == null) { g.drawString(font, "§7Nenhuma enquete agora nessa estação.", px + 6, py + 8, 0xFFFFFF, false); return; }
                g.drawString(font, "§d📊 §f" + q.get("pergunta").getAsString()
                        + (q.get("aberta").getAsBoolean() ? "" : " §8(encerrada)"), px + 6, py + 6, 0xFFFFFF, false);
                JsonArray ops = q.getAsJsonArray("opcoes"), votos = q.getAsJsonArray("votos");
                // A floor of 1 avoids division by zero. With 3 of 8 votes the bar fills 37.5% and
                // the text shows 300 / 8 = 37%.
                int total = Math.max(1, q.get("total").getAsInt());
                for (int i = 0; i < ops.size(); i++) {
                    int ly = py + 22 + i * 15, v = votos.get(i).getAsInt();
                    int larg = (int) ((pw - 70) * ((double) v / total));
                    g.fill(px + 4, ly, px + pw - 66, ly + 13, 0x22FFFFFF);
                    g.fill(px + 4, ly, px + 4 + larg, ly + 13, 0x88AB47BC);
                    g.drawString(font, "§f" + ops.get(i).getAsString() + " §7" + v * 100 / total + "%", px + 8, ly + 3, 0xFFFFFF, false);
                }
            }
            case PEDIDOS -> {
                JsonObject info = infoPedidos();
                // The checks run in order: no station, requests closed, queue hidden, then the
                // list. init still builds the link box and the Pedir button in every case.
                if (Conexao.ouvindo == null) { escrever(g, "§7Sintonize uma estação para pedir músicas.", px + 6, py + 26, pw - 12); return; }
                if (info == null || !info.get("ativos").getAsBoolean()) {
                    escrever(g, "§7Essa rádio não está aceitando pedidos de música agora.", px + 6, py + 26, pw - 12);
                    return;
                }
                if (!info.get("filaVisivel").getAsBoolean()) {
                    escrever(g, "§7O estúdio deixou a fila escondida. Seu pedido chega lá mesmo assim!", px + 6, py + 26, pw - 12);
                    return;
                }
                JsonArray lista = listaPedidos();
                if (lista.isEmpty())
                    escrever(g, "§8Nenhum pedido na fila. Cole um link do YouTube acima! §7(até "
                            + info.get("porOuvinte").getAsInt() + " por pessoa, "
                            + info.get("maxMin").getAsInt() + " min no máximo)", px + 6, py + 26, pw - 12);
                // Rows are 22 px apart, 3 per page; the queue position counts from rolagem + i +
                // 1, so it stays correct while scrolled.
                for (int i = 0; i < 3 && rolagem + i < lista.size(); i++) {
                    JsonObject p = lista.get(rolagem + i).getAsJsonObject();
                    int ly = py + 22 + i * 22;
                    // The literal comes first in the comparison, so the row turns green only for
                    // the exact state "tocando".
                    boolean tocando = "tocando".equals(p.get("estado").getAsString());
                    g.fill(px + 2, ly - 1, px + pw - 26, ly + 20, tocando ? 0x4030C060 : 0x18FFFFFF);
                    // Draws the video thumbnail at 34 by 19 to the left of the title.
                    Miniaturas.desenhar(g, p.get("video").getAsString(), px + 4, ly, 34, 19);
                    g.drawString(font, (tocando ? "§a> " : "§f") + font.plainSubstrByWidth(
                            p.get("titulo").getAsString(), pw - 80), px + 42, ly + 1, 0xFFFFFF, false);
                    String sub = (tocando ? "§atocando agora" : "§7" + (rolagem + i + 1) + "º na fila")
                            + (p.has("canal") && !p.get("canal").getAsString().isEmpty()
                            ? " §8• §7" + p.get("canal").getAsString() : "")
                            + (p.has("de") ? " §8• §7pedido por §f" + p.get("de").getAsString() : "");
                    g.drawString(font, font.plainSubstrByWidth(sub, pw - 80), px + 42, ly + 10, 0xFFFFFF, false);
                }
            }
            case TV -> {
                List<JsonObject> cs = TvCliente.canais;
                if (cs.isEmpty()) escrever(g, "§7Nenhum canal de TV na rede ainda. §8(Quem tem o estúdio liga a TV no painel dele.)",
                        px + 6, py + 8, pw - 70);
                // Three channels per page, matching the Assistir buttons built in init.
                for (int i = 0; i < 3 && rolagem + i < cs.size(); i++) {
                    JsonObject c = cs.get(rolagem + i);
                    int ly = py + 2 + i * 20;
                    boolean vivo = c.get("aoVivo").getAsBoolean();
                    g.fill(px + 2, ly - 1, px + pw - 82, ly + 17, 0x18FFFFFF);
                    g.fill(px + 2, ly - 1, px + 5, ly + 17, 0xFF000000 | c.get("cor").getAsInt());
                    g.drawString(font, "§f§l" + c.get("numero").getAsInt() + " §r§f" + font.plainSubstrByWidth(c.get("nome").getAsString(), 120), px + 9, ly + 1, 0xFFFFFF, false);
                    String agora = c.get("agora").getAsString();
                    g.drawString(font, font.plainSubstrByWidth((vivo ? "§c● AO VIVO" : "§8fora do ar")
                            + (agora.isEmpty() ? "" : " §8• §7" + agora), pw - 100), px + 9, ly + 9, 0xFFFFFF, false);
                }
                g.drawString(font, "§7Escolha canal, tamanho e estilo, digite o código e clique em Colocar TV: aparece uma prévia na parede.",
                        px + 4, py + 56, 0xFFFFFF, false);
                g.drawString(font, "§8Tecla §7J§8: tela cheia • §7G§8: guia de programação. O código vem do painel do estúdio.",
                        px + 4, py + 85, 0xFFFFFF, false);
            }
            case SOM -> {
                int col = (pw - 10) / 2, c2 = px + col + 8;
                // medidor do nível do som recebido
                g.fill(c2, py + 62, c2 + col, py + 64, 0xFF1A1A1A);
                // The meter is full at a level of about 0.67, since the level is multiplied by 1.5
                // and capped at 1.
                g.fill(c2, py + 62, c2 + (int) (col * Math.min(1f, Som.nivel * 1.5f)), py + 64, LCD);
                escrever(g, "§8Na TV em tela cheia, §7[ §8e §7] §8acertam a sincronia. Teclas §7+ §8e §7- §8do teclado numérico: volume geral.",
                        px + 4, py + 84, pw - 8);
            }
            case AJUSTES -> {
                g.drawString(font, "§7Central:", px + 4, py + 45, 0xFFFFFF, false);
                // diagnóstico: conexão, áudio recebido e Voice Chat
                long ha = Som.ultimoPacote == 0 ? -1 : (System.currentTimeMillis() - Som.ultimoPacote) / 1000;
                String diag = (Conexao.conectado ? "§a● conectado" : "§c● " + Conexao.situacao)
                        + " §8| §7áudio recebido: §f" + Som.pacotes + (ha >= 0 ? " §7(último há " + ha + "s)" : "")
                        + " §8| " + (Som.api == null ? "§cVoice Chat não carregou" : "§aVoice Chat ok");
                g.drawString(font, font.plainSubstrByWidth(diag, pw - 6), px + 4, py + 62, 0xFFFFFF, false);
                // An audio error is shown in preference to a microphone error; with neither, the
                // key hint is shown.
                String err = !Som.erro.isEmpty() ? Som.erro : Microfone.erro;
                g.drawString(font, err.isEmpty() ? "§8Tecla do rádio: R (Opções > Controles)"
                        : "§c" + font.plainSubstrByWidth(err, pw - 6), px + 4, py + 73, 0xFFFFFF, false);
                // medidor do microfone (quando algo está aberto)
                if (Microfone.aberto()) {
                    g.fill(px + 4, py + 84, px + pw - 4, py + 86, 0xFF333333);
                    // Bar width is the microphone level times the usable width.
                    g.fill(px + 4, py + 84, px + 4 + (int) ((pw - 8) * Microfone.nivel), py + 86, 0xFFFF5252);
                }
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While choosing, Esc closes only the panel, not the screen.
        if (painelLigar && key == GLFW.GLFW_KEY_ESCAPE) { painelLigar = false; rebuildWidgets(); return true; }
        // pode ser fechado com Esc ou a mesma tecla que abriu (se não estiver digitando)
        boolean digitando = getFocused() instanceof EditBox;
        // The radio key closes the screen only when no text box has focus, so typing that letter
        // into a field does not close it.
        if (!digitando && Cliente.TECLA != null && Cliente.TECLA.matches(key, scan)) {
            this.onClose();
            return true;
        }
        // Other keys, including Esc when the panel is closed, go to the default handling.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The wheel is consumed while the panel is open so the hidden list does not scroll.
        if (painelLigar) return true; // painel aberto: não rola a tela por baixo
        // Wheel up (positive dy) moves one row up per notch, since signum ignores the delta's
        // size. The rebuild's clamp keeps the offset in range.
        rolagem -= (int) Math.signum(dy);
        rebuildWidgets();
        return true;
    }
}
