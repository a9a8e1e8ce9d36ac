package com.evvolin.radioouvinte;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

/** Jobs 16 a 20: TV em tela cheia, guia, telas na parede, bloco de TV e avisos da TV. */
class TvTest {
    static final UUID SOM1 = UUID.fromString("132644d0-419d-48c7-ab5d-533233600737");

    // Mundo novo, HUD visível, os 2 canais da central carregados.
    static void prontoTv() throws Exception {
        Jogo.pronto();
        Minecraft.getInstance().options.hideGui = false;
        Jogo.esperar(() -> TvCliente.canais.size() == 2, 10000);
    }

    static String tela() { return Jogo.cmd("tela"); }
    static void tem(String tela, String... textos) {
        for (String s : textos) assertTrue(tela.contains(s), s + " em\n" + tela);
    }

    static String teclas(String tecla, int n) {
        String[] l = new String[n + 1];
        Arrays.fill(l, "tecla " + tecla);
        l[n] = "tela";
        return Jogo.cmd(l);
    }

    // Roda na thread do jogo: nada do jogo se intromete no meio.
    static void noJogo(Runnable r) throws Exception {
        try {
            CompletableFuture.runAsync(r, Minecraft.getInstance()::execute).get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error erro) throw erro;
            throw e;
        }
    }

    // Ganho do som do canal 5 sem o volume da TV; -1 = não assinado.
    static float ganho() {
        Float g = Som.ganhos.get(SOM1);
        return g == null ? -1 : g / (Conexao.config.volumeTv / 100f);
    }

    static JsonObject canalFalso(int id, boolean vivo, String... grade) {
        JsonObject c = new JsonObject(), p;
        c.addProperty("id", id);
        c.addProperty("numero", id);
        c.addProperty("nome", "Falso");
        c.addProperty("aoVivo", vivo);
        JsonArray g = new JsonArray();
        for (int i = 0; i < grade.length; i += 2) {
            g.add(p = new JsonObject());
            p.addProperty("hora", grade[i]);
            p.addProperty("titulo", grade[i + 1]);
        }
        c.add("grade", g);
        return c;
    }

    // Nomes das texturas guardadas no gerenciador de texturas do jogo.
    static java.util.stream.Stream<String> texturasRegistradas() {
        try {
            var f = TextureManager.class.getDeclaredField("texturas");
            f.setAccessible(true);
            return ((java.util.Map<?, ?>) f.get(Minecraft.getInstance().getTextureManager())).keySet().stream().map(Object::toString);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hhmm(int m) { return String.format("%02d:%02d", m / 60, m % 60); }

    // Limpeza: tira da central as telas do mundo "Teste".
    static void tirarTelas() throws Exception {
        CompletableFuture<JsonObject> f = new CompletableFuture<>();
        JsonObject c = new JsonObject();
        c.addProperty("mundo", "sp:Teste");
        Conexao.comando("/tv/telas", c, f::complete);
        for (JsonElement e : f.get(5, TimeUnit.SECONDS).getAsJsonArray("telas")) {
            JsonObject r = new JsonObject();
            r.add("id", e.getAsJsonObject().get("id"));
            r.addProperty("codigo", e.getAsJsonObject().get("canal").getAsInt() == 1 ? "1234" : "5678");
            Conexao.comando("/tv/tela-remover", r, null);
        }
        TvCliente.carregarTelas();
    }

    // ===== job 16: TV em tela cheia =====

    @Test
    void assisteOCanalAoVivoEmTelaCheia() throws Exception {
        prontoTv();
        Jogo.esperar(() -> Som.ganhos.isEmpty(), 5000);
        // J abre no primeiro canal ao vivo; sem quadro ainda: barras com o nome.
        String t = Jogo.cmd("tecla J", "tela");
        tem(t, "tela: TelaTv", "texto: CANAL 5 • TV Vale\ntexto: Sintonizando...", "texto: ● AO VIVO",
                "texto: Agora: Jornal do Vale   A seguir: Sessão da Tarde",
                "texto: Ligue para a Rádio Vale FM no 99.1 e participe da enquete!");
        // Som da TV em volume cheio e os quadros JPEG do canal desenhados.
        Jogo.esperar(() -> ganho() == 1f, 3000);
        assertFalse(Jogo.esperarTela("textura: radio_ouvinte:tv/canal1_").contains("Sintonizando..."));
        Jogo.cmd("tecla J", "esperar 1");
        assertEquals(0, TvCliente.telaCheia);
        assertEquals(-1, ganho());
    }

    @Test
    void trocaCanalDandoVoltaESincroniaLimitada() throws Exception {
        prontoTv();
        int sinc = Conexao.config.sincTv;
        try {
            // "Assistir" do segundo canal (o último) na aba TV do rádio.
            Matcher m = Pattern.compile("controle: \"Assistir\" (\\d+),(\\d+) ").matcher(Jogo.cmd("tecla R", "clicar TV", "tela"));
            assertTrue(m.find() && m.find());
            Jogo.cmd("clicar " + (Integer.parseInt(m.group(1)) + 10) + " " + (Integer.parseInt(m.group(2)) + 5));
            assertEquals(2, TvCliente.telaCheia);
            tem(tela(), "texto: CANAL 7 • Canal Serra\ntexto: Fora do ar: voltamos às 18h");
            String[] l = {"RIGHT", "LEFT", "UP", "DOWN"};
            for (int i = 0; i < 4; i++) {
                Jogo.cmd("tecla " + l[i]);
                assertEquals(i % 2 + 1, TvCliente.telaCheia, l[i]);
            }
            // [ ] de 50 em 50, presos em -1000..2000 e salvos.
            Conexao.config.sincTv = 1970;
            tem(Jogo.cmd("tecla RIGHT_BRACKET", "tecla RIGHT_BRACKET", "tela"), "texto: Sincronia: som espera 2000 ms ([ e ])");
            assertEquals(2000, Conexao.config.sincTv);
            tem(Files.readString(Path.of("config/radio_ouvinte.json")), "\"sincTv\": 2000");
            Conexao.config.sincTv = -960;
            tem(Jogo.cmd("tecla LEFT_BRACKET", "tecla LEFT_BRACKET", "tela"), "texto: Sincronia: imagem espera 1000 ms");
            assertEquals(-1000, Conexao.config.sincTv);
            tem(Files.readString(Path.of("config/radio_ouvinte.json")), "\"sincTv\": -1000");
        } finally {
            Conexao.config.sincTv = sinc;
            Conexao.salvar();
        }
    }

    // ===== job 17: guia de programação =====

    @Test
    void guiaMostraAGradeEAbreOCanalClicado() throws Exception {
        prontoTv();
        tem(Jogo.cmd("tecla G", "tela"), "tela: TelaGuia", "texto: PROGRAMAÇÃO\n", "texto: 5\ntexto: TV Vale\ntexto: ● AO VIVO\n",
                "texto: 7\ntexto: Canal Serra\ntexto: fora do ar\n");
        // → até o fim: começa às 22:00 (preso em 1320), 6 h de grade.
        String t = teclas("RIGHT", 47);
        tem(t, "texto: 22:00\n", "texto: 03:30\n", "texto: Noite Adentro\ntexto: 22:00 às 00:00\n",
                "texto: Cine Serra\ntexto: 20:30 às 00:00\n");
        assertFalse(t.contains("texto: 21:30\n") || t.contains("texto: 04:00\n"), t);
        // Clique na 2ª linha: assiste o canal 7.
        tem(Jogo.cmd("clicar 300 86", "tela"), "tela: TelaTv", "CANAL 7 • Canal Serra");
        assertEquals(2, TvCliente.telaCheia);
        // G na TV troca pelo guia (larga a tela cheia); G no guia fecha.
        tem(Jogo.cmd("tecla G", "tela"), "tela: TelaGuia");
        assertEquals(0, TvCliente.telaCheia);
        tem(Jogo.cmd("tecla G", "tela"), "tela: nenhuma");
    }

    @Test
    void guiaMarcaOAgoraEPrendeHorarioELinhas() throws Exception {
        prontoTv();
        // Mouse parado na linha do agora do canal 5 (clicado na TV), depois abre o guia.
        int agora = GradeTv.agoraMin(), inicio = agora / 30 * 30 - 30;
        Jogo.cmd("tecla J", "clicar " + (122 + Math.round((agora - inicio) * 830 / 360f)) + " 60", "tecla G");
        GradeTv.Programa p = GradeTv.agora(TvCliente.canal(1));
        if (p != null)
            tem(Jogo.esperarTela("texto: Passando agora (clique para assistir)"),
                    "texto: " + p.titulo() + "\ntexto: " + p.horario() + " • canal 5\n");
        else
            assertFalse(Jogo.cmd("esperar 10", "tela").contains("Passando agora"));
        // Cliques fora das linhas de canal não abrem nada.
        tem(Jogo.cmd("clicar 300 40", "clicar 300 116", "tela"), "tela: TelaGuia");
        // Com 2 canais não há o que rolar: ↓ ↑ e a roda ficam presos.
        for (String[] l : new String[][] {{"tecla DOWN", "rolar -3", "tela"}, {"tecla UP", "rolar 3", "tela"}})
            tem(Jogo.cmd(l), "texto: TV Vale\n", "texto: Canal Serra\n");
        // ← até o começo do dia: preso em 00:00.
        String t = teclas("LEFT", 47);
        tem(t, "texto: 00:00\n", "texto: 05:30\n");
        assertFalse(t.contains("texto: 06:00\n") || t.contains("Bom Dia Vale"), t);
        Jogo.cmd("clicar 300 86");
        assertEquals(2, TvCliente.telaCheia);
    }

    // ===== job 18: telas na parede =====

    @Test
    void colocaTelaNaParedeEOuveERemove() throws Exception {
        prontoTv();
        try {
            Jogo.cmd("ir 301.5 65 293", "mirar 300 64 290 south", "tecla R", "clicar TV", "clicar Código");
            teclas("BACKSPACE", 6);
            tem(Jogo.cmd("escrever 1234", "clicar Colocar TV", "tela"), "tela: nenhuma", "texto: COLOCANDO TV (4×3, TV)");
            // O fantasma segue a mira; setas, PgDn e T ajustam.
            Jogo.cmd("mirar 301 65 290 south");
            assertEquals("{\"x\":301,\"y\":65,\"z\":290,\"face\":\"south\",\"largura\":4,\"altura\":3}",
                    TvCliente.alvoFantasma().toString());
            tem(Jogo.cmd("tecla LEFT", "tecla DOWN", "tecla PAGE_DOWN", "tecla T", "tela"), "texto: COLOCANDO TV (3×2, Telão)");
            assertEquals("{\"x\":300,\"y\":64,\"z\":290,\"face\":\"south\",\"largura\":3,\"altura\":2}",
                    TvCliente.alvoFantasma().toString());
            // Clique direito confirma; a central guarda e a tela volta na lista do mundo.
            Jogo.cmd("usar");
            Jogo.esperar(() -> TvCliente.telas.size() == 1, 5000);
            JsonObject s = TvCliente.telas.get(0);
            assertEquals("telao 1", s.get("estilo").getAsString() + " " + s.get("canal"));
            tem(tela(), "TV colocada!");
            // Desenhada com os quadros do canal; assinada, som cheio de perto.
            Jogo.esperarTela("textura: radio_ouvinte:tv/canal1_");
            assertEquals(1f, ganho());
            // Remover: abre o rádio mirando a parede da tela.
            Jogo.cmd("mirar 302 65 290 south", "tecla R", "clicar TV", "clicar Remover");
            Jogo.esperarTela("TV removida.");
            Jogo.esperar(() -> TvCliente.telas.isEmpty(), 5000);
            Jogo.cmd("esperar 1");
            assertEquals(-1, ganho());
            // o canal que saiu solta a sua textura do gerenciador
            noJogo(() -> assertFalse(texturasRegistradas().anyMatch(t -> t.startsWith("radio_ouvinte:tv/canal1_"))));
        } finally {
            TvCliente.posicionando = false;
            tirarTelas();
        }
    }

    @Test
    void somDaTelaCaiComADistancia() throws Exception {
        prontoTv();
        try {
            // 3×2 na face sul de (400,64,290): centro em (401.5, 65, 291). Enter confirma.
            TvCliente.comecarPosicionar(1, 1, 0, "1234");
            Jogo.cmd("ir 401.5 65 293", "mirar 400 64 290 south", "tecla ENTER");
            Jogo.esperar(() -> TvCliente.telas.size() == 1, 5000);
            double[][] casos = {{2, 1}, {4, 1}, {18, 0.5}, {25, 0.25}, {32, 0}, {63.9, 0}, {64.1, -1}};
            for (double[] c : casos) {
                Jogo.cmd("ir 401.5 65 " + (291 + c[0]), "esperar 1");
                assertEquals((float) c[1], ganho(), 1e-4, "a " + c[0] + " blocos");
            }
            // Desenhada até 96 blocos (sem imagem: um quadro que chegou depois da assinatura cair vale só 3 s).
            tem(Jogo.cmd("ir 401.5 65 386", "esperar 70", "tela"), "texto: CANAL 5 • TV Vale");
            assertFalse(Jogo.cmd("ir 401.5 65 388", "tela").contains("CANAL 5"));
        } finally {
            TvCliente.posicionando = false;
            tirarTelas();
        }
    }

    @Test
    void telaNoBlocoCobreLarguraParaADireitaEAlturaParaCima() throws Exception {
        Jogo.pronto();
        // Direita de quem olha a tela de frente: face norte → oeste, sul → leste, leste → norte, oeste → sul.
        Object[][] faces = {{Direction.NORTH, -1, 0}, {Direction.SOUTH, 1, 0}, {Direction.EAST, 0, -1}, {Direction.WEST, 0, 1}};
        noJogo(() -> {
            List<JsonObject> antes = TvCliente.telas;
            try {
                for (Object[] f : faces) {
                    Direction d = (Direction) f[0];
                    int dx = (int) f[1], dz = (int) f[2];
                    JsonObject t = JsonParser.parseString("{x:10,y:64,z:20,largura:3,altura:2,face:" + d.getName() + "}").getAsJsonObject();
                    TvCliente.telas = List.of(t);
                    assertSame(t, TvCliente.telaNoBloco(new BlockPos(10, 64, 20), d), d.getName());
                    assertSame(t, TvCliente.telaNoBloco(new BlockPos(10 + 2 * dx, 65, 20 + 2 * dz), d), d.getName());
                    for (BlockPos fora : List.of(new BlockPos(10 + 3 * dx, 64, 20 + 3 * dz), new BlockPos(10 - dx, 64, 20 - dz),
                            new BlockPos(10, 66, 20), new BlockPos(10, 63, 20)))
                        assertNull(TvCliente.telaNoBloco(fora, d), d.getName() + " " + fora);
                    assertNull(TvCliente.telaNoBloco(new BlockPos(10, 64, 20), d.getOpposite()), d.getName());
                }
            } finally {
                TvCliente.telas = antes;
            }
        });
    }

    @Test
    void posicionarPrendeTamanhoDaVoltaNoEstiloECancela() throws Exception {
        prontoTv();
        try {
            Jogo.cmd("ir 500.5 65.62 504.5");
            TvCliente.comecarPosicionar(1, 6, 2, "0000");
            tem(Jogo.cmd("tecla PAGE_UP", "tecla PAGE_UP", "tela"), "COLOCANDO TV (16×9, Projetor)");
            tem(Jogo.cmd("tecla T", "tela"), "COLOCANDO TV (16×9, TV)");
            tem(teclas("PAGE_DOWN", 8), "COLOCANDO TV (2×1, TV)");
            // Mirando o chão não há parede: avisa e continua posicionando.
            tem(Jogo.cmd("mirar 500 63 502 up", "tecla ENTER", "tela"), "Mire numa parede para colocar a TV.");
            assertTrue(TvCliente.posicionando);
            tem(Jogo.cmd("tecla ESCAPE", "tela"), "Colocar TV cancelado.");
            assertFalse(TvCliente.posicionando);
            // Clique direito num bloco de TV confirma sem usar o bloco; código errado: erro da central.
            Jogo.cmd("colocar 500 64 500 north");
            TvCliente.comecarPosicionar(1, 0, 0, "0000");
            tem(Jogo.cmd("mirar 500 64 500 south", "usar", "tela"), "tela: nenhuma");
            assertFalse(TvCliente.posicionando);
            Jogo.esperarTela("Código de instalação inválido.");
            assertTrue(TvCliente.telas.isEmpty());
        } finally {
            TvCliente.posicionando = false;
        }
    }

    // ===== job 19: bloco de TV =====

    // canal,tamanho,estilo da block entity no servidor ou no cliente.
    static String ajustes(boolean servidor, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        var e = (TvBlocoEntidade) (servidor ? mc.getSingleplayerServer().level : mc.level).getBlockEntity(pos);
        return e.canal + "," + e.tamanho + "," + e.estilo;
    }

    @Test
    void blocoDeTvOlhaOJogadorEGuardaOsAjustesNoServidor() throws Exception {
        prontoTv();
        BlockPos pos = new BlockPos(200, 64, 200);
        Jogo.cmd("ir 200.5 65.62 204.5", "colocar 200 64 200 north");
        Minecraft mc = Minecraft.getInstance();
        for (var l : List.of(mc.level, mc.getSingleplayerServer().level))
            assertEquals(Direction.SOUTH, l.getBlockState(pos).getValue(HorizontalDirectionalBlock.FACING));
        tem(Jogo.cmd("mirar 200 64 200 south", "usar", "tela"), "tela: TelaTvBloco", "\"Canal: Automático (5 TV Vale)\"",
                "\"Tamanho: 3×2 blocos\"", "\"Estilo: TV\"");
        // Cada clique vai ao servidor, que guarda e devolve ao cliente.
        tem(Jogo.cmd("clicar Canal", "clicar Tamanho", "clicar Estilo", "clicar Canal", "tela"), "\"Canal: 7 • Canal Serra\"",
                "\"Tamanho: 4×3 blocos\"", "\"Estilo: Telão\"");
        Jogo.esperar(() -> ajustes(true, pos).equals("2,2,1"), 3000);
        assertEquals("2,2,1", ajustes(false, pos));
        // A tela do bloco desenha o canal 7 (assinado por estar perto).
        Jogo.esperarTela("textura: radio_ouvinte:tv/canal2_");
        // Volta ao automático; tela cheia abre o canal ao vivo.
        tem(Jogo.cmd("clicar Canal", "tela"), "\"Canal: Automático (5 TV Vale)\"");
        Jogo.cmd("clicar Assistir em tela cheia");
        assertInstanceOf(TelaTv.class, mc.screen);
        assertEquals(1, TvCliente.telaCheia);
        assertEquals("0,2,1", ajustes(true, pos));
    }

    @Test
    void entidadeDaTvDaVoltaNosIndicesEGuardaNoNbt() throws Exception {
        Jogo.pronto();
        var est = RegistroTv.TV.get().defaultBlockState();
        var reg = Minecraft.getInstance().level.registryAccess();
        TvBlocoEntidade e = new TvBlocoEntidade(new BlockPos(1, 2, 3), est), n = new TvBlocoEntidade(new BlockPos(1, 2, 3), est);
        e.configurar(-4, 9, -1);
        assertArrayEquals(new int[] {0, 1, 2}, new int[] {e.canal, e.tamanho, e.estilo});
        e.configurar(3, -1, 3);
        assertArrayEquals(new int[] {3, 7, 0}, new int[] {e.canal, e.tamanho, e.estilo});
        e.configurar(2, 7, 2);
        n.loadWithComponents(e.saveWithoutMetadata(reg), reg);
        assertArrayEquals(new int[] {2, 7, 2}, new int[] {n.canal, n.tamanho, n.estilo});
        // Sem a chave "tamanho": o padrão 1 (3×2); com 0 gravado, fica 0.
        CompoundTag so = new CompoundTag();
        so.putInt("canal", 4);
        n.loadWithComponents(so, reg);
        assertArrayEquals(new int[] {4, 1, 0}, new int[] {n.canal, n.tamanho, n.estilo});
        so.putInt("tamanho", 0);
        n.loadWithComponents(so, reg);
        assertEquals(0, n.tamanho);
        // Automático: o primeiro ao vivo, senão o primeiro; fixo fica.
        noJogo(() -> {
            List<JsonObject> antes = TvCliente.canais;
            try {
                TvCliente.canais = List.of(canalFalso(3, false), canalFalso(4, true), canalFalso(5, true));
                assertArrayEquals(new int[] {4, 3}, new int[] {TvCliente.resolver(0), TvCliente.resolver(3)});
                TvCliente.canais = List.of(canalFalso(3, false), canalFalso(4, false));
                assertEquals(3, TvCliente.resolver(0));
                TvCliente.canais = List.of();
                assertEquals(0, TvCliente.resolver(0));
            } finally {
                TvCliente.canais = antes;
            }
        });
    }

    @Test
    void redeTvSoAceitaJogadorPertoEBlocoCarregado() throws Exception {
        prontoTv();
        BlockPos p = new BlockPos(100, 64, 100);
        for (int y : new int[] {64, 319, 320, -64, -65}) Jogo.cmd("colocar 100 " + y + " 100 north");
        // Centro do bloco a 12,1 blocos: ignorado; a 11,9: aceito.
        Jogo.cmd("ir 100.5 66.12 112.6");
        RedeTv.enviar(new RedeTv.ConfigTv(p, 2, 3, 1));
        Jogo.cmd("esperar 1");
        assertEquals("0,1,0", ajustes(true, p));
        Jogo.cmd("ir 100.5 66.12 112.4");
        RedeTv.enviar(new RedeTv.ConfigTv(p, 2, 3, 1));
        Jogo.cmd("esperar 1");
        assertEquals("2,3,1", ajustes(true, p));
        // Fora da altura do mundo (-64..319): nada muda, mesmo perto.
        for (int[] par : new int[][] {{319, 320}, {-64, -65}}) {
            Jogo.cmd("ir 100.5 " + (par[0] + 2.12) + " 100.5");
            for (int y : par) RedeTv.enviar(new RedeTv.ConfigTv(new BlockPos(100, y, 100), 2, 3, 1));
            Jogo.cmd("esperar 1");
            assertEquals("2,3,1", ajustes(true, new BlockPos(100, par[0], 100)));
            assertEquals("0,1,0", ajustes(true, new BlockPos(100, par[1], 100)), "y " + par[1]);
        }
    }

    // ===== job 20: avisos da TV =====

    @Test
    void avisaQuandoUmCanalEntraAoVivo() throws Exception {
        prontoTv();
        try {
            Jogo.central.console("canal 2 sim");
            Jogo.esperar(() -> tela().contains("TV: Canal 7 Canal Serra está AO VIVO! Aperte J para assistir"), 15000);
        } finally {
            Jogo.central.console("canal 2 nao");
            TvCliente.carregarCanais();
            Jogo.esperar(() -> !TvCliente.canal(2).get("aoVivo").getAsBoolean(), 5000);
        }
    }

    @Test
    void avisaOProgramaQueComecaSoQuandoMuda() throws Exception {
        prontoTv();
        boolean avisos = Conexao.config.avisosTv;
        Conexao.config.avisosTv = true;
        // Canal falso no fim da lista, reposto a cada 2 ticks (a consulta à central o tira).
        JsonObject[] falso = {canalFalso(99, false, hhmm(GradeTv.agoraMin()), "Primeiro")};
        Runnable manter = () -> Minecraft.getInstance().execute(() -> {
            if (TvCliente.canal(99) == falso[0]) return;
            List<JsonObject> l = new ArrayList<>(TvCliente.canais);
            l.removeIf(c -> c.get("id").getAsInt() == 99);
            l.add(falso[0]);
            TvCliente.canais = l;
        });
        try {
            // Uma passada (a cada 40 ticks) vendo o canal pela 1ª vez: nenhum aviso.
            for (int i = 0; i < 22; i++) {
                manter.run();
                Jogo.cmd("esperar 2");
            }
            assertFalse(tela().contains("TV 99:"));
            // O programa de agora muda: avisa.
            falso[0] = canalFalso(99, false, "00:00", "Antes", hhmm(GradeTv.agoraMin()), "Estreia");
            Jogo.esperar(() -> {
                manter.run();
                return tela().contains("TV 99: começou Estreia (J assistir, G guia)");
            }, 6000);
        } finally {
            Conexao.config.avisosTv = avisos;
            noJogo(() -> TvCliente.canais = TvCliente.canais.stream().filter(c -> c.get("id").getAsInt() != 99).toList());
        }
    }

    @Test
    void gradeOrdenaPulaHorasInvalidasEContaOTempo() throws Exception {
        Jogo.pronto();
        JsonObject c = canalFalso(1, true, "14:00", "C", "06:30", "A", "xx", "Lixo", "", "Vazio", "9:00", "B");
        assertEquals(List.of(new GradeTv.Programa(390, 540, "06:30", "A"), new GradeTv.Programa(540, 840, "9:00", "B"),
                new GradeTv.Programa(840, 1440, "14:00", "C")), GradeTv.programas(c));
        assertEquals("06:30 às 09:00|14:00 às 00:00", GradeTv.programas(c).get(0).horario() + "|" + GradeTv.programas(c).get(2).horario());
        assertTrue(GradeTv.programas(null).isEmpty());
        // Relativo ao relógio: repete se o minuto virar no meio.
        int m;
        List<String> r;
        do {
            m = GradeTv.agoraMin();
            r = new ArrayList<>();
            for (int d : new int[] {0, -5, 1, 59, 60, 125}) r.add(GradeTv.falta(m + d));
            JsonObject g = canalFalso(1, true, "00:00", "Antes", hhmm(m), "Agora", hhmm(m + 3), "P3", hhmm(m + 1), "P1",
                    hhmm(m + 2), "P2");
            GradeTv.Programa a = GradeTv.agora(g);
            r.add(a == null ? null : a.titulo());
            for (int n : new int[] {2, 9}) r.add(GradeTv.proximos(g, n).stream().map(GradeTv.Programa::titulo).toList().toString());
        } while (m != GradeTv.agoraMin());
        assertEquals(List.of("agora", "agora", "em 1 min", "em 59 min", "em 1h00", "em 2h05"), r.subList(0, 6));
        assumeTrue(m <= 1436, "perto da meia-noite");
        assertEquals(List.of("Agora", "[P1, P2]", "[P1, P2, P3]"), r.subList(6, 9));
    }
}
