package com.evvolin.radioouvinte;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Conexão com a central via TCP. Controle em JSON, áudio do microfone
 * em quadros binários Opus e quadros de TV em JPEG.
 */
public final class Conexao {

    public static final class Config {
        /** Endereço da central. */
        public String host = "203.0.113.10";
        public int porta = 25583;
        /** Endereços reservas (host:porta), testados se o principal cair. */
        public List<String> reservas = new ArrayList<>();
        public int volume = 80;
        public int ultimaEstacao = 0;
        public boolean hud = true;
        public List<Integer> favoritas = new ArrayList<>();
        /** Saída de áudio preferida (nome do dispositivo; vazio = padrão). */
        public String saida = "";
        /** Microfone preferido (nome do dispositivo; vazio = padrão). */
        public String microfone = "";
        /** Sensibilidade do VAD (RMS abaixo disso = não transmite). */
        public int sensibilidade = 150;
        /** Toca a ÚLTIMA estação no menu/pause do jogo (off por padrão). */
        public boolean tocarNoMenu = false;
        // Volumes independentes: música e vozes.
        public int volumeMusica = 100;
        public int volumeVozes = 100;
        // Ganho do microfone (percentual), aplicado antes de transmitir.
        public int ganhoMic = 100;
        // TV: volume e ajustes de vídeo.
        public int volumeTv = 100;
        public int atrasoVideo = 0;
        public int sincTv = 400;
        public boolean avisosTv = true;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ARQUIVO = Path.of("config", "radio_ouvinte.json");

    public static Config config = new Config();
    public static volatile boolean conectado;
    public static volatile String situacao = "Desconectado";
    public static volatile JsonObject ouvindo;
    public static volatile JsonObject linha;
    public static volatile UUID meuUuid;
    public static volatile String programa;
    public static volatile long programaAte;

    private Conexao() {}

    // ===== config =====================================================================
    public static void carregar() {
        try {
            if (Files.exists(ARQUIVO)) config = GSON.fromJson(Files.readString(ARQUIVO), Config.class);
        } catch (Exception ignored) {}
        if (config == null) config = new Config();
        // migra: o endereço antigo não serve mais — usa o atual.
        if ("203.0.113.20".equals(config.host)) config.host = "203.0.113.10";
        if (config.favoritas == null) config.favoritas = new ArrayList<>();
        if (config.reservas == null) config.reservas = new ArrayList<>();
        config.reservas.remove("bore.pub:25583"); // aposentado
    }

    public static void salvar() {
        try {
            Files.createDirectories(ARQUIVO.getParent());
            Files.writeString(ARQUIVO, GSON.toJson(config));
        } catch (IOException ignored) {}
    }

    // ===== loop de conexão (reconecta sozinho, roda em thread daemon) ==================
    public static void iniciar() {
        if (ligado) return;
        ligado = true;
        Thread t = new Thread(Conexao::laco, "Radio-Conexao");
        t.setDaemon(true);
        t.start();
    }

    private static volatile boolean ligado;
    private static volatile Socket socket;
    private static volatile DataOutputStream out;
    private static final AtomicInteger proximoReq = new AtomicInteger(1);
    private static final Map<Integer, Consumer<JsonObject>> esperando = new ConcurrentHashMap<>();

    /** Derruba a conexão pra forçar reconexão (ex.: após mudar IP/porta). */
    public static void reconectar() {
        Socket s = socket;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    /** Endereço em que a conexão atual está (ou está tentando). */
    public static volatile String enderecoAtual = "";
    private static int tentativa;

    /** Próximo alvo: alterna principal ↔ reservas a cada tentativa falha. */
    private static String[] proximoEndereco() {
        var todos = new ArrayList<String>();
        todos.add(config.host + ":" + config.porta);
        for (var r : config.reservas) if (r != null && r.contains(":") && !todos.contains(r.trim())) todos.add(r.trim());
        String e = todos.get(Math.floorMod(tentativa, todos.size()));
        int i = e.lastIndexOf(':');
        return new String[] {e.substring(0, i), e.substring(i + 1)};
    }

    private static void laco() {
        while (ligado) {
            String[] end = proximoEndereco();
            try (Socket s = new Socket()) {
                situacao = "Procurando sinal (" + end[0] + ")...";
                s.connect(new InetSocketAddress(end[0], Integer.parseInt(end[1])), 6000);
                enderecoAtual = end[0] + ":" + end[1];
                s.setTcpNoDelay(true);
                s.setSoTimeout(30000); // ping do servidor mantém vivo; se sumir, derruba
                socket = s;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));

                JsonObject entrar = new JsonObject();
                entrar.addProperty("tipo", "entrar");
                entrar.addProperty("modo", "ouvinte");
                entrar.addProperty("nome", Minecraft.getInstance().getUser().getName());
                entrar.addProperty("uuid", Minecraft.getInstance().getUser().getProfileId().toString());
                enviarJson(entrar);

                while (ligado) {
                    byte tipo = in.readByte();
                    if (tipo == 1) {
                        byte[] b = lerBloco(in);
                        receber(JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject());
                    } else if (tipo == 3) { // quadro de TV (JPEG do canal X)
                        int canal = in.readInt();
                        byte[] jpeg = lerBloco(in);
                        TvCliente.quadro(canal, jpeg);
                    } else if (tipo == 2) { // áudio Opus de alguém
                        UUID de = new UUID(in.readLong(), in.readLong());
                        in.readLong();
                        in.readLong(); // destino — não usado
                        byte[] opus = new byte[in.readUnsignedShort()];
                        in.readFully(opus);
                        Som.receber(de, opus);
                    } else {
                        throw new IOException("quadro desconhecido");
                    }
                }
            } catch (Exception e) {
                tentativa++; // tenta o próximo endereço da lista (reserva)
                situacao = "Sem sinal da central (" + end[0] + ")";
            } finally {
                conectado = false;
                linha = null;
                out = null;
                socket = null;
                // pedidos sem resposta: respondem com erro, como sem conexão
                for (Integer req : esperando.keySet()) {
                    Consumer<JsonObject> cb = esperando.remove(req);
                    if (cb != null) Minecraft.getInstance().execute(() -> cb.accept(semSinal()));
                }
            }
            try { Thread.sleep(conectado ? 4000 : 1000); } catch (InterruptedException e) { /* */ }
        }
    }

    /** Lê um bloco prefixado pelo tamanho; o buffer cresce conforme os bytes chegam. */
    private static byte[] lerBloco(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("tamanho inválido");
        byte[] b = in.readNBytes(n);
        if (b.length != n) throw new EOFException();
        return b;
    }

    private static void receber(JsonObject o) {
        String tipo = o.has("tipo") ? o.get("tipo").getAsString() : "";
        switch (tipo) {
            case "entrar" -> {
                TvCliente.reconectou();
                if (!o.has("uuid")) { situacao = "Erro: " + o.get("erro").getAsString(); return; }
                conectado = true;
                situacao = "Sinal ok (" + enderecoAtual + ")";
                meuUuid = UUID.fromString(o.get("uuid").getAsString());
                // volta na última rádio escolhida ao ligar.
                if (config.ultimaEstacao != 0) {
                    if (Minecraft.getInstance().level == null && !config.tocarNoMenu) {
                        pausadoNoMenu = true; // fora do jogo + flag off: retoma ao entrar no mundo
                    } else {
                        voltarAEstacao();
                    }
                }
            }
            case "resposta" -> {
                Consumer<JsonObject> cb = o.has("req") ? esperando.remove(o.get("req").getAsInt()) : null;
                if (cb != null) Minecraft.getInstance().execute(() -> cb.accept(o));
            }
            case "radio" -> {
                JsonObject novaLinha = o.has("linha") ? o.getAsJsonObject("linha") : null;
                JsonObject linhaAntes = linha;
                linha = novaLinha;
                // avisa o cliente quando o estado da linha muda
                String eAntes = linhaAntes == null ? null : linhaAntes.get("estado").getAsString();
                String eAgora = novaLinha == null ? null : novaLinha.get("estado").getAsString();
                if (!Objects.equals(eAntes, eAgora)) {
                    Minecraft.getInstance().execute(() -> Cliente.mudouLigacao(eAntes, eAgora));
                }
                JsonObject novo = o.has("ouvindo") ? o.getAsJsonObject("ouvindo") : null;
                JsonObject antes = ouvindo;
                ouvindo = novo;
                if (novo != null && antes != null && antes.get("id").getAsInt() == novo.get("id").getAsInt()) {
                    boolean entrou = novo.get("aoVivo").getAsBoolean() && !antes.get("aoVivo").getAsBoolean();
                    boolean enquete = novo.has("enquete") && (!antes.has("enquete")
                            || antes.getAsJsonObject("enquete").get("id").getAsInt()
                            != novo.getAsJsonObject("enquete").get("id").getAsInt());
                    if (entrou) Minecraft.getInstance().execute(() -> Cliente.aviso(
                            novo.get("nome").getAsString() + " entrou AO VIVO!"));
                    if (enquete) Minecraft.getInstance().execute(() -> Cliente.aviso(
                            "Enquete: " + novo.getAsJsonObject("enquete").get("pergunta").getAsString() + " (tecla R)"));
                }
            }
            default -> {}
        }
    }

    private static void enviarJson(JsonObject o) throws IOException {
        DataOutputStream d = out;
        if (d == null) throw new IOException("desconectado");
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (Conexao.class) {
            d.writeByte(1);
            d.writeInt(b.length);
            d.write(b);
            d.flush();
        }
    }

    // ===== API do app ==================================================================
    /** Comando request/response (resposta chega no callback, na thread do jogo).
     *  Sem conexão, responde na hora com erro; falha no envio reconecta. */
    public static void comando(String rota, JsonObject corpo, Consumer<JsonObject> resposta) {
        if (!conectado) {
            if (resposta != null) resposta.accept(semSinal());
            return;
        }
        int req = proximoReq.getAndIncrement();
        if (resposta != null) esperando.put(req, resposta);
        JsonObject o = new JsonObject();
        o.addProperty("rota", rota);
        o.addProperty("req", req);
        o.add("corpo", corpo == null ? new JsonObject() : corpo);
        try {
            enviarJson(o);
        } catch (IOException e) {
            esperando.remove(req);
            reconectar(); // central sumiu: cai e o laço reconecta sozinho
        }
    }

    /** Resposta de erro a um pedido que não chega (ou não chegou) à central. */
    private static JsonObject semSinal() {
        var e = new JsonObject(); e.addProperty("ok", false); e.addProperty("erro", "Sem sinal da central.");
        return e;
    }

    /** Envia um quadro de áudio Opus (chamado pelo microfone). */
    static void enviarAudio(UUID de, UUID para, byte[] opus) {
        DataOutputStream d = out;
        if (d == null || opus.length > 4000) return; // quadro grande demais
        synchronized (Conexao.class) {
            try {
                d.writeByte(2);
                d.writeLong(de.getMostSignificantBits());
                d.writeLong(de.getLeastSignificantBits());
                d.writeLong(para.getMostSignificantBits());
                d.writeLong(para.getLeastSignificantBits());
                d.writeShort(opus.length);
                d.write(opus);
                d.flush();
            } catch (IOException e) { reconectar(); }
        }
    }

    /** Última rádio escolhida: sintoniza de novo (valor atualizado na resposta). */
    static void voltarAEstacao() {
        pausadoNoMenu = false;
        if (config.ultimaEstacao == 0) return;
        JsonObject c = new JsonObject(); c.addProperty("estacao", config.ultimaEstacao);
        comando("/radio/sintonizar", c, r -> { if (r.get("ok").getAsBoolean()) ouvindo = r.getAsJsonObject("estacao"); });
    }

    /** Parada total: desliga a linha do servidor, sintoniza 0 e limpa o estado local. */
    static void silenciar() {
        if (linha != null) comando("/radio/desligar", null, null);
        JsonObject c = new JsonObject(); c.addProperty("estacao", 0);
        comando("/radio/sintonizar", c, null);
        ouvindo = null;
        programa = null;
        Som.limpar();
    }

    /** Fora do jogo com tocarNoMenu desligado: a última estação aguarda ser retomada. */
    static volatile boolean pausadoNoMenu;

    /** Mantém a conexão viva. */
    static void ping() {
        if (!conectado) return;
        JsonObject o = new JsonObject(); o.addProperty("tipo", "ping");
        try { enviarJson(o); } catch (IOException ignored) {}
    }
}
