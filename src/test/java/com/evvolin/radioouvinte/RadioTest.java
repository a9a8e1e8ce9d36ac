/*
 * Drives the running game through Jogo's text commands. It checks the settings file, the station
 * list and tuning, favourites, volume limits and sliders, recorded programs, messages, polls and
 * the live-station notice. Each test first calls pronto, which readies a fresh world and forces
 * the HUD on. It then presses keys and clicks controls, and reads back the screen dump, Conexao's
 * static state or the config file on disk. The game, the central and the config file are shared by
 * every test. So a test that changes config keeps the old values, restores them in finally and
 * calls Conexao.salvar.
 */
package com.evvolin.radioouvinte;

import static com.evvolin.radioouvinte.Jogo.cmd;
import static com.evvolin.radioouvinte.Jogo.esperar;
import static com.evvolin.radioouvinte.Jogo.esperarTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

/** Jobs 3 (arquivo de ajustes), 4 (estações), 5 (favoritas), 6 (volume), 8 (programas), 9 (mensagem),
 *  10 (enquete) e 21 (aviso de estação ao vivo). */
class RadioTest {

    /**
     * This is the same relative path Jogo writes at startup. Tests that overwrite it must put the
     * real content back.
     */
    private static final Path ARQUIVO = Path.of("config/radio_ouvinte.json");
    /**
     * Matches one control line of the screen dump. Group 1 is the label, then comes an optional
     * quoted value, then x,y and width x height in groups 2 to 5. For example, controle: "Ouvir"
     * 654,300 40x18 gives x 654, y 300, width 40 and height 18.
     */
    private static final Pattern CONTROLE =
            Pattern.compile("controle: \"([^\n]*?)\"(?: = \"[^\n]*?\")? (-?\\d+),(-?\\d+) (\\d+)x(\\d+)");
    /**
     * Indexed by station id, so index 0 is an empty placeholder. Jogo.sintonizar looks for these
     * strings inside the list rows.
     */
    private static final String[] NOMES = {"", "99.1 Rádio Vale FM", "101.5 Mix Noturna", "88.7 Comunitária Serra"};

    // ---- ajudantes ----

    /** Mundo novo, HUD visível. */
    private static void pronto() throws Exception {
        Jogo.pronto();
        // Tests that read the HUD need it on, whatever an earlier test left.
        Conexao.config.hud = true;
        // F1 toggles hideGui, so it is pressed only when the GUI is currently hidden.
        if (Minecraft.getInstance().options.hideGui) cmd("tecla F1");
    }

    private static int sintonizada() {
        JsonObject o = Conexao.ouvindo;
        // No tuned station reads as 0, the same value ultimaEstacao gets after power-off.
        return o == null ? 0 : o.get("id").getAsInt();
    }

    /** Espera a resposta do sintonizar da tela (ela grava ultimaEstacao depois de trocar). */
    private static void esperarSintonia(int id) {
        // Both conditions are needed. Waiting on ouvindo alone could pass before the screen has
        // written ultimaEstacao.
        esperar(() -> Conexao.config.ultimaEstacao == id && sintonizada() == id, 8000);
    }

    /** Posição (x, y, largura, altura) do n-ésimo controle cujo rótulo casa com a regex. */
    private static int[] caixa(String tela, String rotulo, int n) {
        Matcher m = CONTROLE.matcher(tela);
        // n counts down only on matching labels, so n 0 picks the first match and n 1 the second.
        // The label regex must match the whole label text.
        while (m.find()) if (m.group(1).matches(rotulo) && n-- == 0)
            return new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))};
        // fail never returns. Its generic return type lets it stand as the method's result.
        return fail("sem o controle " + rotulo + " em\n" + tela);
    }

    private static void clicarNo(int[] c) {
        // Clicks the centre of the box. For x 600 and width 40, the click lands at 620 (integer
        // division).
        cmd("clicar " + (c[0] + c[2] / 2) + " " + (c[1] + c[3] / 2));
    }

    /** Sintoniza pela tela e espera a tela gravar a estação. */
    private static void sintoniza(int id) {
        // Jogo.sintonizar waits only for ouvindo. esperarSintonia also waits for the saved
        // ultimaEstacao.
        Jogo.sintonizar(id, NOMES[id]);
        esperarSintonia(id);
    }

    /** As linhas de texto aparecem nessa ordem. */
    private static void assertOrdem(String tela, String... textos) {
        int antes = -1;
        for (String s : textos) {
            // Each text must be a whole line and appear after the previous one. A missing line
            // gives index -1, which fails because the first bound is also -1.
            int i = tela.indexOf("texto: " + s + "\n");
            assertTrue(i > antes, "fora de ordem ou faltando: " + s + "\n" + tela);
            antes = i;
        }
    }

    // ---- job 3: arquivo de ajustes ----

    @Test
    void ajusteDoJogoVaiProArquivoEVolta() throws Exception {
        pronto();
        try {
            // HUD starts true from pronto, so this click turns it off and writes false to the file
            // at once.
            cmd("tecla R", "clicar Ajustes", "clicar HUD:");
            JsonObject a = Jogo.arquivoConfig();
            assertFalse(a.get("hud").getAsBoolean());
            assertEquals("127.0.0.1", a.get("host").getAsString());
            assertEquals(Jogo.porta, a.get("porta").getAsInt());
            // relido pelo carregar, como ao iniciar o jogo
            Conexao.config.hud = true;
            Conexao.carregar();
            assertFalse(Conexao.config.hud);
            assertEquals(Jogo.porta, Conexao.config.porta);
        } finally {
            // Puts the HUD back on both in memory and on disk, then closes the screen.
            Conexao.config.hud = true;
            Conexao.salvar();
            cmd("tecla ESCAPE");
        }
    }

    @Test
    void carregarMigraLimpaEUsaPadroes() throws Exception {
        pronto();
        String real = Files.readString(ARQUIVO);
        try {
            // Expected results after loading: the saved host is replaced by the default host, the
            // first reserve entry is dropped while the other stays, and null favoritas becomes an
            // empty list.
            Files.writeString(ARQUIVO, "{\"host\": \"203.0.113.20\", \"porta\": 1, \"volume\": 30,"
                    + " \"reservas\": [\"bore.pub:25583\", \"127.0.0.1:9000\"], \"favoritas\": null}");
            Conexao.carregar();
            assertEquals("203.0.113.10", Conexao.config.host);
            assertEquals(List.of("127.0.0.1:9000"), Conexao.config.reservas);
            assertEquals(List.of(), Conexao.config.favoritas);
            assertEquals(30, Conexao.config.volume);
            assertEquals(400, Conexao.config.sincTv); // ausente: padrão
            // outro host fica; reservas null vira lista vazia
            Files.writeString(ARQUIVO, "{\"host\": \"203.0.113.21\", \"reservas\": null}");
            Conexao.carregar();
            assertEquals("203.0.113.21", Conexao.config.host);
            assertEquals(List.of(), Conexao.config.reservas);
            // arquivo vazio: padrões; JSON quebrado: não quebra e segue nos padrões
            for (String conteudo : new String[] {"", "{\"volume\": "}) {
                Files.writeString(ARQUIVO, conteudo);
                Conexao.carregar();
                assertEquals("203.0.113.10", Conexao.config.host);
                // 80 is the default volume, so the 30 from the earlier file did not survive the
                // empty or broken file.
                assertEquals(80, Conexao.config.volume);
                assertEquals(List.of(), Conexao.config.reservas);
            }
        } finally {
            // Restores the real file and reloads it so later tests connect to the test central
            // again.
            Files.writeString(ARQUIVO, real);
            Conexao.carregar();
        }
    }

    // ---- job 4: estações ----

    @Test
    void estacoesOuvirPularEDesligar() throws Exception {
        pronto();
        // A copy is kept for finally before clearing, so the list shows the order without
        // favourites.
        List<Integer> favoritas = new ArrayList<>(Conexao.config.favoritas);
        Conexao.config.favoritas.clear();
        try {
            cmd("tecla R");
            // sem favoritas: ao vivo primeiro, depois frequência
            String t = esperarTela(NOMES[3]);
            // 99.1 is live, so it leads. 88.7 and 101.5 follow by frequency.
            assertOrdem(t, NOMES[1], NOMES[3], NOMES[2]);
            sintoniza(2);
            t = esperarTela("texto: Mix Noturna\n");
            // The tuned station's panel shows its frequency and its AUTODJ state as separate
            // lines.
            assertTrue(t.contains("texto: 101.5\n") && t.contains("texto: ♪ AUTODJ\n"), t);
            // ▶▶ dá a volta (101.5 → 88.7); ◀◀ volta por frequência
            cmd("clicar ▶▶");
            esperarSintonia(3);
            assertTrue(esperarTela("texto: Comunitária Serra\n").contains("texto: fora do ar\n"));
            cmd("clicar ◀◀");
            esperarSintonia(2);
            cmd("clicar ◀◀");
            esperarSintonia(1);
            // Each skip also writes ultimaEstacao to the file, not just to memory.
            assertEquals(1, Jogo.arquivoConfig().get("ultimaEstacao").getAsInt());
            // Once the screen is closed, the HUD shows the tuned station with the ● mark.
            assertTrue(cmd("tecla ESCAPE", "tela").contains("texto: ● 99.1 Rádio Vale FM\n"));
            // ⏻ desliga e grava ultimaEstacao 0
            cmd("tecla R", "clicar ⏻");
            // Power-off must both clear ouvindo and set ultimaEstacao to 0.
            esperar(() -> Conexao.config.ultimaEstacao == 0 && Conexao.ouvindo == null, 8000);
            t = esperarTela("texto: --.-\n");
            assertTrue(t.contains("Escolha uma estação abaixo"));
            assertEquals(0, Jogo.arquivoConfig().get("ultimaEstacao").getAsInt());
            // With nothing tuned, the HUD station line is gone.
            assertFalse(cmd("tecla ESCAPE", "tela").contains("Rádio Vale FM"));
        } finally {
            // The saved copy replaces the list the test cleared, and salvar writes it back to the
            // file.
            Conexao.config.favoritas = favoritas;
            Conexao.salvar();
        }
    }

    @Test
    void voltaNaUltimaEstacaoAoReconectar() throws Exception {
        pronto();
        sintoniza(2);
        cmd("tecla ESCAPE");
        // Waits until the link is really down before taking the snapshot of ouvindo.
        Conexao.reconectar();
        esperar(() -> !Conexao.conectado, 8000);
        // The check below uses identity (!=), so the station object left from the old link does
        // not count.
        JsonObject velho = Conexao.ouvindo;
        // só a nova conexão pode trazer outro objeto da estação
        esperar(() -> Conexao.conectado && Conexao.ouvindo != velho && sintonizada() == 2, 15000);
        assertEquals("Sinal ok (127.0.0.1:" + Jogo.porta + ")", Conexao.situacao);
    }

    // ---- job 5: favoritas ----

    @Test
    void estrelaSobeAEstacaoEGrava() throws Exception {
        pronto();
        List<Integer> favoritas = new ArrayList<>(Conexao.config.favoritas);
        Conexao.config.favoritas.clear();
        try {
            sintoniza(2);
            // Clicking ☆ favourites the tuned station 2, saves [2] and moves it to the top with a
            // ★ prefix.
            String t = cmd("clicar ☆", "tela");
            assertTrue(t.contains("controle: \"★\""));
            assertOrdem(t, "★ " + NOMES[2], NOMES[1], NOMES[3]);
            assertEquals("[2]", Jogo.arquivoConfig().get("favoritas").toString());
            // duas favoritas: entre elas vale a frequência como número (88.7 antes de 101.5)
            cmd("clicar ▶▶");
            esperarSintonia(3);
            assertOrdem(cmd("clicar ☆", "tela"), "★ " + NOMES[3], "★ " + NOMES[2], NOMES[1]);
            // ★ de novo tira
            assertOrdem(cmd("clicar ★", "tela"), "★ " + NOMES[2], NOMES[1], NOMES[3]);
            // Removing station 3's star rewrites the file to hold only station 2.
            assertEquals("[2]", Jogo.arquivoConfig().get("favoritas").toString());
        } finally {
            Conexao.config.favoritas = favoritas;
            Conexao.salvar();
        }
    }

    // ---- job 6: volume ----

    @Test
    void volumeNosBotoesENasTeclas() throws Exception {
        pronto();
        int antes = Conexao.config.volume;
        // Starting at 100 makes each step visible as 10. One + gives 110, two - give 90, keypad +
        // gives 100 and two keypad - give 80.
        Conexao.config.volume = 100;
        try {
            assertTrue(cmd("tecla R", "clicar +", "tela").contains("texto: 110\n"));
            assertEquals(110, Jogo.arquivoConfig().get("volume").getAsInt());
            assertTrue(cmd("clicar -", "clicar -", "tela").contains("texto: 90\n"));
            assertEquals(90, Jogo.arquivoConfig().get("volume").getAsInt());
            // teclado numérico sem tela: aviso no HUD
            cmd("tecla ESCAPE", "tecla KP_ADD");
            // With no screen open, the keypad change is shown as a HUD notice instead of on the
            // radio panel.
            esperarTela("Volume do rádio: 100%");
            cmd("tecla KP_SUBTRACT", "tecla KP_SUBTRACT");
            esperarTela("Volume do rádio: 80%");
            assertEquals(80, Jogo.arquivoConfig().get("volume").getAsInt());
        } finally {
            Conexao.config.volume = antes;
            Conexao.salvar();
        }
    }

    @Test
    void volumeFicaEntre0e200() throws Exception {
        pronto();
        int antes = Conexao.config.volume;
        try {
            // 195 plus a step of 10 would be 205, so the result is capped at 200.
            Conexao.config.volume = 195;
            cmd("tecla KP_ADD");
            esperarTela("Volume do rádio: 200%");
            // A second press at the cap must leave 200. esperar 2 lets the key be handled before
            // the check.
            cmd("tecla KP_ADD", "esperar 2");
            assertEquals(200, Conexao.config.volume);
            // 5 minus 10 would be -5, so it stops at 0.
            Conexao.config.volume = 5;
            cmd("tecla KP_SUBTRACT");
            esperarTela("Volume do rádio: 0%");
            cmd("tecla KP_SUBTRACT", "esperar 2");
            assertEquals(0, Conexao.config.volume);
            // os botões também param nos limites
            cmd("tecla R", "clicar -");
            assertEquals(0, Jogo.arquivoConfig().get("volume").getAsInt());
            Conexao.config.volume = 195;
            // Two + clicks from 195 give 200, not 215.
            cmd("clicar +", "clicar +");
            assertEquals(200, Jogo.arquivoConfig().get("volume").getAsInt());
        } finally {
            Conexao.config.volume = antes;
            Conexao.salvar();
            cmd("tecla ESCAPE");
        }
    }

    @Test
    void deslizantesDoSomGravamAoSoltar() throws Exception {
        pronto();
        Conexao.Config c = Conexao.config;
        int[] antes = {c.volumeMusica, c.volumeVozes, c.volumeTv, c.sincTv};
        // Known starting values, so each click must produce an exact new value.
        c.volumeMusica = c.volumeVozes = c.volumeTv = 100;
        c.sincTv = 400;
        try {
            String t = cmd("tecla R", "clicar Som", "tela");
            // valor = (x - (x0 + 4)) / (largura - 8)
            int[] m = caixa(t, "Música:.*", 0), v = caixa(t, "Vozes:.*", 0);
            int[] tv = caixa(t, "TV:.*", 0), s = caixa(t, "Sincronia.*", 0);
            // A quarter along the inner track gives Música 50 and three quarters gives Vozes 150,
            // so both sliders span 0 to 200. The click is 8 pixels below the control's top.
            cmd("clicar " + (m[0] + 4 + Math.round(0.25 * (m[2] - 8))) + " " + (m[1] + 8));
            cmd("clicar " + (v[0] + 4 + Math.round(0.75 * (v[2] - 8))) + " " + (v[1] + 8));
            // The left edge x0 lies before the track start at x0 + 4, so TV gets its minimum of 0.
            cmd("clicar " + tv[0] + " " + (tv[1] + 8));
            // One sixth along the Sincronia track gives -500, per the assertion below.
            cmd("clicar " + (s[0] + 4 + (s[2] - 8) / 6) + " " + (s[1] + 8));
            // Read right after the clicks: the values were saved when the mouse was released.
            JsonObject a = Jogo.arquivoConfig();
            assertEquals(List.of(50, 150, 0, -500), List.of(a.get("volumeMusica").getAsInt(),
                    a.get("volumeVozes").getAsInt(), a.get("volumeTv").getAsInt(), a.get("sincTv").getAsInt()));
            t = cmd("tela");
            // The slider labels show the saved values.
            assertTrue(t.contains("controle: \"Música: 50%\"") && t.contains("imagem): -500\""), t);
        } finally {
            c.volumeMusica = antes[0];
            c.volumeVozes = antes[1];
            c.volumeTv = antes[2];
            c.sincTv = antes[3];
            Conexao.salvar();
            cmd("tecla ESCAPE");
        }
    }

    // ---- job 8: programas gravados ----

    @Test
    void programaGravadoTocaComContagem() throws Exception {
        pronto();
        sintoniza(1);
        cmd("clicar Programas");
        String t = esperarTela("texto: Entrevista com a banda Serra Alta\n");
        // The program list shows both titles and a duration line.
        assertTrue(t.contains("texto: Manhã no Vale: melhores momentos\n") && t.contains("texto: 1 min\n"), t);
        // Packet count before pressing play, to show that the program's audio arrives afterwards.
        long pacotes = Som.pacotes;
        // Clicks the first ▶ control, which plays the first listed program.
        clicarNo(caixa(t, "▶", 0));
        t = esperarTela("texto: ▶ PROGRAMA GRAVADO\n");
        // Only a remaining time of 0:00 to 0:02 matches, so the program is very short.
        assertTrue(Pattern.compile("texto: faltam 0:0[0-2]  •  ⏻ para parar\n").matcher(t).find(), t);
        assertEquals("Manhã no Vale: melhores momentos", Conexao.programa);
        // Playing a program clears the tuned station.
        assertNull(Conexao.ouvindo);
        // o áudio do programa chega
        esperar(() -> Som.pacotes > pacotes + 50, 8000);
        cmd("tecla ESCAPE");
    }

    // ---- job 9: mensagem ----

    @Test
    void mensagemParaOEstudio() throws Exception {
        pronto();
        sintoniza(1);
        int[] campo = caixa(cmd("clicar Mensagem", "tela"), "Mensagem", 1); // a aba vem antes da caixa
        clicarNo(campo);
        // a rolagem refaz os controles: o texto digitado fica na caixa
        cmd("escrever Bom dia, estúdio!", "rolar 1", "clicar Enviar");
        // After sending, the field is shown with the value "", so it was emptied.
        assertTrue(esperarTela("Mensagem enviada para o estúdio!").contains("controle: \"Mensagem\" = \"\""));
        // vazia: o erro é da central
        cmd("clicar Enviar");
        esperarTela("texto: Mensagem vazia.\n");
        // link do YouTube vira pedido, enquanto couber no limite por ouvinte da estação
        int meus = 0;
        // Counts this player's queued requests. With fewer than two, the link becomes a request;
        // otherwise it goes as a plain message.
        for (JsonElement p : Conexao.ouvindo.getAsJsonObject("pedidos").getAsJsonArray("lista"))
            if (p.getAsJsonObject().get("de").getAsString().equals("Ouvinte")) meus++;
        clicarNo(campo);
        cmd("escrever https://youtu.be/dQw4w9WgXcQ", "clicar Enviar");
        esperarTela(meus < 2 ? "O link virou um pedido de música" : "Mensagem enviada para o estúdio!");
        cmd("tecla ESCAPE");
    }

    // ---- job 10: enquete ----

    @Test
    void enqueteAvisaMostraEVotaUmaVez() throws Exception {
        pronto();
        sintoniza(1);
        cmd("tecla ESCAPE");
        try {
            // Sets poll 1's question and options, separated by |.
            Jogo.central.console("enquete 1 Sol ou chuva?|sol|chuva");
            esperarTela("Enquete: Sol ou chuva? (tecla R)");
            cmd("tecla R", "clicar Enquete");
            // A new poll starts each option at 0%.
            assertTrue(esperarTela("texto: sol 0%\n").contains("texto: chuva 0%\n"));
            // The vote lands on sol, which reaches 100% as the only vote.
            cmd("clicar Votar");
            String t = esperarTela("texto: sol 100%\n");
            assertTrue(t.contains("texto: chuva 0%\n") && t.contains("Voto registrado!"), t);
            // A second vote is refused and the percentages stay the same.
            cmd("clicar Votar");
            assertTrue(esperarTela("Você já votou.").contains("texto: sol 100%\n"));
        } finally {
            // Sets station 1's poll to another question with three options, so later tests do not
            // see this one.
            Jogo.central.console("enquete 1 Qual o melhor horário para o programa de sábado?|De manhã|À tarde|À noite");
            cmd("tecla ESCAPE");
        }
    }

    // ---- job 21: aviso de estação ao vivo ----

    @Test
    void estacaoEntrouAoVivoAvisa() throws Exception {
        pronto();
        sintoniza(2);
        cmd("tecla ESCAPE");
        try {
            // Turning station 2 live while it is tuned must raise the notice.
            Jogo.central.console("aovivo 2 sim");
            esperarTela("Mix Noturna entrou AO VIVO!");
        } finally {
            // Returns station 2 to not live, so the station order other tests expect holds.
            Jogo.central.console("aovivo 2 nao");
        }
    }

    @Test
    void trocarDeEstacaoNaoAvisa() throws Exception {
        pronto();
        sintoniza(2);
        // de 101.5 para a 99.1 (ao vivo, com enquete): outra estação, nada de aviso
        Minecraft.getInstance().execute(() -> Cliente.aviso("marca")); // apaga avisos antigos
        sintoniza(1);
        String t = cmd("tecla ESCAPE", "tela");
        // Only the 99.1 HUD line may show. Switching into a live station with a poll raises
        // neither notice.
        assertTrue(t.contains("texto: ● 99.1") && !t.contains("entrou AO VIVO") && !t.contains("Enquete:"), t);
    }
}
