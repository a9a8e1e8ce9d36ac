/*
 * Faz as vezes da central da rede de rádio: o servidor de verdade não pode ser obtido aqui, então
 * este programa o substitui, guardando tudo em memória e respondendo só o que o mod pede.
 *
 * Como iniciar (classes compiladas + Gson + Concentus no classpath):
 *   java -cp classes:gson-2.10.1.jar:concentus-1.0.2.jar central.Central PORTA dados.json
 * Escuta só em 127.0.0.1 (PORTA 0 = uma porta livre). Depois de iniciar, cada linha digitada no
 * console é um comando do estúdio:
 *   atender                              primeiro da fila (de qualquer estação) entra no ar
 *   aovivo ESTACAO sim|nao               estação entra/sai do ar
 *   canal CANAL sim|nao                  canal de TV entra/sai do ar
 *   enquete ESTACAO pergunta|opção|opção… nova enquete aberta
 *
 * Arquivo de dados (JSON; caminhos de som/imagem relativos à pasta do próprio arquivo):
 * {
 *   "estacoes": [ estação como o mod lê (id, frequencia, nome, cor, aoVivo, inicio, descricao,
 *                 apresentadores, numero, autoDj, tocandoAgora, ligacoes, recados, audio, musicas,
 *                 enquete{id,pergunta,aberta,opcoes,votos,total}, pedidos{ativos,filaVisivel,
 *                 porOuvinte,maxMin,lista,aprovar?}) + "som": "arquivo.wav" (opcional; toca em
 *                 laço para quem sintoniza, com de = primeiro UUID de musicas) ],
 *   "canais":   [ canal como o mod lê (id, numero, nome, cor, aoVivo, som (UUID), fora, agora,
 *                 proximo, grade[{hora,titulo}], letreiro?, gc?{titulo,sub}, video?, transmitindo?)
 *                 + "codigo" (código de instalação, nunca enviado) + "som_arquivo": "x.wav" e
 *                 "imagens": ["a.jpg", …] (opcionais) ],
 *   "programas": [ {"id", "estacao", "titulo", "som": "arquivo.wav"} ]
 * }
 * Obrigatórios: id, frequencia, nome (estação); id, numero, nome, codigo (canal); id, estacao, titulo
 * (programa). O resto que o mod lê sem checar ganha um padrão (aoVivo false, descricao "", …).
 * pedidos.aprovar = true: pedidos ficam pendentes (fora da lista). Sons: WAV PCM 48 kHz, mono,
 * 16 bits. Arquivo ausente ou inválido: um aviso e nada é transmitido.
 */
package central;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Central {

    static final int AMOSTRAS = 960;          // 20 ms a 48 kHz mono
    static final int MAX_MS = 60000;          // recado mais longo
    static final UUID NINGUEM = new UUID(0, 0);
    static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtube\\.com/watch\\?(?:[^\\s#]*&)?v=|youtu\\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

    /** Erro que vira {"ok":false,"erro":…} na resposta. */
    static final class Erro extends RuntimeException {
        Erro(String m) { super(m, null, false, false); }
    }

    /** Pedido de música: o item que o mod vê, quem pediu e se espera aprovação. */
    record Pedido(String uuid, JsonObject item, boolean pendente) {}

    static final class Estacao {
        int id;
        JsonObject obj;                         // o que o mod recebe (estado ao vivo incluído)
        Fluxo fluxo;                            // som em laço (ou null)
        final Set<String> votantes = new HashSet<>();
        final List<Pedido> pedidos = new ArrayList<>();
        String nome() { return obj.get("frequencia").getAsString() + " " + obj.get("nome").getAsString(); }
    }

    static final class Canal {
        int id;
        JsonObject obj;                         // sem codigo / arquivos
        String codigo;
        Fluxo fluxo;
        final List<byte[]> imagens = new ArrayList<>();
        int proxima;
    }

    record Programa(int id, int estacao, String titulo, short[] pcm) {
        long duracaoMs() { return pcm == null ? 0 : pcm.length / 48L; }
    }

    static final class Linha {
        final String estado;
        final Estacao estacao;
        final long desde = System.currentTimeMillis();
        int quadros;
        Linha(String estado, Estacao estacao) { this.estado = estado; this.estacao = estacao; }
    }

    /** Um som tocando: PCM, posição e o codificador Opus próprio. */
    static final class Fluxo {
        final short[] pcm;
        final boolean repetir;
        final UUID de;
        final OpusEncoder enc;
        final short[] quadro = new short[AMOSTRAS];
        final byte[] saida = new byte[1500];
        int pos;

        Fluxo(short[] pcm, boolean repetir, UUID de) {
            this.pcm = pcm; this.repetir = repetir; this.de = de;
            try {
                enc = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            } catch (Exception e) { throw new IllegalStateException("Opus: " + e.getMessage(), e); }
        }

        boolean acabou() { return !repetir && pos >= pcm.length; }

        /** Avança 20 ms sem codificar (ninguém ouvindo). */
        void pular() { pos += AMOSTRAS; if (repetir) pos %= pcm.length; }

        /** Próximos 20 ms em Opus; no fim repete ou completa com silêncio. */
        byte[] proximo() throws Exception {
            for (int i = 0; i < AMOSTRAS; i++) {
                if (pos >= pcm.length && repetir) pos = 0;
                quadro[i] = pos < pcm.length ? pcm[pos] : 0;
                pos++;
            }
            int n = enc.encode(quadro, 0, AMOSTRAS, saida, 0, saida.length);
            return Arrays.copyOf(saida, n);
        }
    }

    record Envio(Fluxo fluxo, List<Ouvinte> para, Ouvinte programaDe) {}
    record Imagem(int canal, byte[] jpeg, List<Ouvinte> para) {}

    interface Escrita { void em(DataOutputStream d) throws IOException; }

    // ===== estado =====================================================================
    private final int porta;
    private final Path pasta;
    private final Map<Integer, Estacao> estacoes = new LinkedHashMap<>();
    private final Map<Integer, Canal> canais = new LinkedHashMap<>();
    private final Map<Integer, Programa> programas = new LinkedHashMap<>();
    private final List<JsonObject> telas = new ArrayList<>();
    private final List<Ouvinte> ouvintes = new CopyOnWriteArrayList<>();
    private final List<Ouvinte> fila = new ArrayList<>();     // ligações ao vivo, ordem de chegada
    private final Map<Path, byte[]> arquivos = new HashMap<>();   // null = faltando (já avisado)
    private final Map<Path, short[]> sons = new HashMap<>();
    private final AtomicInteger numeroConexao = new AtomicInteger();
    private int proximaTela = 1, proximaEnquete = 1;
    private ServerSocket servidor;
    private ScheduledExecutorService audio, relogio;

    // ===== carga do arquivo de dados ==================================================
    public Central(int porta, Path dados) throws IOException {
        this.porta = porta;
        this.pasta = dados.toAbsolutePath().getParent();
        JsonObject raiz;
        try {
            raiz = JsonParser.parseString(Files.readString(dados)).getAsJsonObject();
            for (JsonElement el : lista(raiz, "estacoes")) carregarEstacao(el.getAsJsonObject().deepCopy());
            for (JsonElement el : lista(raiz, "canais")) carregarCanal(el.getAsJsonObject().deepCopy());
            for (JsonElement el : lista(raiz, "programas")) {
                JsonObject o = el.getAsJsonObject();
                int id = exigir(o, "id", "programa").getAsInt();
                String som = o.has("som") ? o.get("som").getAsString() : null;
                programas.put(id, new Programa(id, exigir(o, "estacao", "programa " + id).getAsInt(),
                        exigir(o, "titulo", "programa " + id).getAsString(), som == null ? null : som(som)));
            }
        } catch (RuntimeException e) {
            throw new IOException("Arquivo de dados inválido (" + dados + "): " + e.getMessage(), e);
        }
        System.out.println("Dados: " + estacoes.size() + " estações, " + canais.size() + " canais, "
                + programas.size() + " programas.");
    }

    private static JsonArray lista(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static JsonElement exigir(JsonObject o, String k, String onde) {
        if (!o.has(k) || o.get(k).isJsonNull()) throw new IllegalStateException(onde + " sem \"" + k + "\"");
        return o.get(k);
    }

    /** Valores padrão (pares chave, valor) para o que o mod lê sem checar. */
    private static void padrao(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (o.has(k)) continue;
            if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v instanceof Number n) o.addProperty(k, n);
            else o.addProperty(k, v.toString());
        }
    }

    private void carregarEstacao(JsonObject o) {
        Estacao e = new Estacao();
        e.id = exigir(o, "id", "estação").getAsInt();
        for (String k : new String[] {"frequencia", "nome"}) exigir(o, k, "estação " + e.id);
        JsonElement som = o.remove("som");
        padrao(o, "aoVivo", false, "descricao", "", "cor", 0xFFFFFF);
        padrao(o, "inicio", o.get("aoVivo").getAsBoolean() ? System.currentTimeMillis() : 0L);
        if (o.has("enquete")) {
            JsonObject q = o.getAsJsonObject("enquete");
            padrao(q, "id", proximaEnquete, "aberta", true);
            int n = exigir(q, "opcoes", "enquete da estação " + e.id).getAsJsonArray().size();
            if (!q.has("votos") || q.getAsJsonArray("votos").size() != n) q.add("votos", zeros(n));
            int total = 0;
            for (JsonElement v : q.getAsJsonArray("votos")) total += v.getAsInt();
            q.addProperty("total", total);
            proximaEnquete = Math.max(proximaEnquete, q.get("id").getAsInt() + 1);
        }
        if (o.has("pedidos")) {
            JsonObject p = o.getAsJsonObject("pedidos");
            padrao(p, "ativos", false, "filaVisivel", true, "porOuvinte", 1, "maxMin", 10);
            for (JsonElement it : lista(p, "lista")) e.pedidos.add(new Pedido(null, it.getAsJsonObject(), false));
            p.remove("lista");
        }
        e.obj = o;
        JsonArray musicas = lista(o, "musicas");
        if (som != null) {
            short[] pcm = som(som.getAsString());
            if (pcm != null && musicas.isEmpty())
                System.out.println("Aviso: estação " + e.id + " tem som mas não tem \"musicas\": nada será transmitido.");
            else if (pcm != null) e.fluxo = new Fluxo(pcm, true, UUID.fromString(musicas.get(0).getAsString()));
        }
        estacoes.put(e.id, e);
    }

    private void carregarCanal(JsonObject o) {
        Canal c = new Canal();
        c.id = exigir(o, "id", "canal").getAsInt();
        for (String k : new String[] {"numero", "nome", "codigo"}) exigir(o, k, "canal " + c.id);
        c.codigo = o.remove("codigo").getAsString();
        JsonElement som = o.remove("som_arquivo");
        JsonElement imagens = o.remove("imagens");
        padrao(o, "aoVivo", false, "cor", 0xFFFFFF, "som", new UUID(0, 2000L + c.id), "fora", "",
                "agora", "", "proximo", "");
        c.obj = o;
        if (som != null) {
            short[] pcm = som(som.getAsString());
            if (pcm != null) c.fluxo = new Fluxo(pcm, true, UUID.fromString(o.get("som").getAsString()));
        }
        if (imagens != null) for (JsonElement im : imagens.getAsJsonArray()) {
            byte[] jpeg = arquivo(im.getAsString());
            if (jpeg != null) c.imagens.add(jpeg);
        }
        canais.put(c.id, c);
    }

    private static JsonArray zeros(int n) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < n; i++) a.add(0);
        return a;
    }

    /** Lê um arquivo de mídia uma vez só; faltando, avisa uma vez e devolve null. */
    private byte[] arquivo(String nome) {
        Path p = pasta.resolve(nome).normalize();
        if (!arquivos.containsKey(p)) {
            try {
                arquivos.put(p, Files.readAllBytes(p));
            } catch (IOException e) {
                System.out.println("Aviso: arquivo não encontrado ou ilegível: " + p + " (não será transmitido)");
                arquivos.put(p, null);
            }
        }
        return arquivos.get(p);
    }

    /** PCM de um WAV 48 kHz mono 16 bits; null se faltar ou não servir. */
    private short[] som(String nome) {
        Path p = pasta.resolve(nome).normalize();
        if (sons.containsKey(p)) return sons.get(p);
        byte[] b = arquivo(nome);
        short[] pcm = null;
        if (b != null) try {
            pcm = lerWav(b);
        } catch (IOException e) {
            System.out.println("Aviso: " + p + ": " + e.getMessage() + " (não será transmitido)");
        }
        sons.put(p, pcm);
        return pcm;
    }

    static short[] lerWav(byte[] b) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length < 12 || !ascii(b, 0).equals("RIFF") || !ascii(b, 8).equals("WAVE"))
            throw new IOException("não é um arquivo WAV");
        boolean fmt = false;
        for (int pos = 12; pos + 8 <= b.length; ) {
            String id = ascii(b, pos);
            int tam = bb.getInt(pos + 4), ini = pos + 8;
            if (tam < 0 || ini + tam > b.length) tam = b.length - ini; // bloco cortado: usa o que tem
            if (id.equals("fmt ") && tam >= 16) {
                int formato = bb.getShort(ini) & 0xFFFF, canais = bb.getShort(ini + 2);
                int taxa = bb.getInt(ini + 4), bits = bb.getShort(ini + 14);
                if ((formato != 1 && formato != 0xFFFE) || canais != 1 || taxa != 48000 || bits != 16)
                    throw new IOException("precisa ser WAV PCM 48000 Hz mono 16 bits (é " + taxa + " Hz, "
                            + canais + " canal(is), " + bits + " bits)");
                fmt = true;
            } else if (id.equals("data")) {
                if (!fmt) throw new IOException("WAV sem bloco fmt antes dos dados");
                if (tam < 2) throw new IOException("WAV vazio");
                short[] pcm = new short[tam / 2];
                bb.position(ini);
                bb.asShortBuffer().get(pcm);
                return pcm;
            }
            pos = ini + tam + (tam & 1);
        }
        throw new IOException("WAV sem bloco de dados");
    }

    private static String ascii(byte[] b, int i) {
        return new String(b, i, 4, StandardCharsets.US_ASCII);
    }

    // ===== rede =======================================================================
    public int iniciar() throws IOException {
        servidor = new ServerSocket();
        servidor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta));
        audio = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Central-Audio"));
        relogio = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Central-Relogio"));
        // taxa fixa: o próximo disparo conta a partir do anterior, então não acumula atraso
        audio.scheduleAtFixedRate(this::tickAudio, 20, 20, TimeUnit.MILLISECONDS);
        relogio.scheduleAtFixedRate(this::tickImagens, 1, 1, TimeUnit.SECONDS);
        relogio.scheduleAtFixedRate(this::tickPing, 10, 10, TimeUnit.SECONDS);
        daemon(this::aceitar, "Central-Aceitar").start();
        return servidor.getLocalPort();
    }

    private static Thread daemon(Runnable r, String nome) {
        Thread t = new Thread(r, nome);
        t.setDaemon(true); // nada da central segura a JVM aberta
        return t;
    }

    private void aceitar() {
        while (!servidor.isClosed()) {
            try {
                Socket s = servidor.accept();
                s.setTcpNoDelay(true);
                daemon(new Ouvinte(s), "Central-Ouvinte-" + numeroConexao.incrementAndGet()).start();
            } catch (IOException e) {
                if (!servidor.isClosed()) System.out.println("Erro ao aceitar conexão: " + e.getMessage());
            }
        }
    }

    public void parar() {
        try { if (servidor != null) servidor.close(); } catch (IOException ignored) {}
        if (audio != null) audio.shutdownNow();
        if (relogio != null) relogio.shutdownNow();
        for (Ouvinte o : ouvintes) o.fechar();
    }

    /** Uma conexão do mod: lê quadros, responde e recebe o que a central envia. */
    final class Ouvinte implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String nome;
        String uuid;
        Estacao estacao;                       // sintonizada (null = nenhuma)
        Set<Canal> assistindo = Set.of();
        Linha linha;
        volatile Fluxo programa;               // programa gravado tocando só para ele

        Ouvinte(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        void fechar() {
            try { socket.close(); } catch (IOException ignored) {}
        }

        /** Um quadro inteiro por vez nesta conexão; falhou, fecha. */
        void enviar(Escrita e) {
            synchronized (out) {
                try { e.em(out); out.flush(); } catch (IOException x) { fechar(); }
            }
        }

        void json(JsonObject m) {
            byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
            enviar(d -> { d.writeByte(1); d.writeInt(b.length); d.write(b); });
        }

        void audio(UUID de, UUID para, byte[] opus) {
            enviar(d -> {
                d.writeByte(2);
                d.writeLong(de.getMostSignificantBits()); d.writeLong(de.getLeastSignificantBits());
                d.writeLong(para.getMostSignificantBits()); d.writeLong(para.getLeastSignificantBits());
                d.writeShort(opus.length);
                d.write(opus);
            });
        }

        void imagem(int canal, byte[] jpeg) {
            enviar(d -> { d.writeByte(3); d.writeInt(canal); d.writeInt(jpeg.length); d.write(jpeg); });
        }

        private JsonObject lerJson(DataInputStream in) throws IOException {
            int n = in.readInt();
            if (n < 0 || n > (1 << 20)) throw new IOException("tamanho de JSON inválido: " + n);
            byte[] b = new byte[n];
            in.readFully(b);
            try {
                return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) { return null; }
        }

        /** Handshake: null = aceito, senão o motivo da recusa. */
        private String entrar(DataInputStream in) throws IOException {
            if (in.readUnsignedByte() != 1) return "O primeiro quadro precisa ser o entrar.";
            JsonObject m = lerJson(in);
            if (m == null || !"entrar".equals(str(m, "tipo"))) return "O primeiro quadro precisa ser o entrar.";
            if (!"ouvinte".equals(str(m, "modo"))) return "Modo não suportado.";
            String n = str(m, "nome"), u = str(m, "uuid");
            if (n == null || n.isBlank()) return "Nome ausente.";
            try { uuid = UUID.fromString(u).toString(); } catch (RuntimeException e) { return "UUID inválido."; }
            nome = n.trim();
            return null;
        }

        @Override
        public void run() {
            boolean entrou = false;
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String recusa = entrar(in);
                JsonObject r = new JsonObject();
                r.addProperty("tipo", "entrar");
                if (recusa != null) {
                    r.addProperty("erro", recusa);
                    json(r);
                    System.out.println("Conexão recusada: " + recusa);
                    return;
                }
                r.addProperty("uuid", uuid);
                json(r);
                ouvintes.add(this);
                entrou = true;
                System.out.println(nome + " entrou (" + uuid + ").");
                while (true) {
                    int tipo = in.readUnsignedByte();
                    if (tipo == 1) {
                        JsonObject m = lerJson(in);
                        if (m != null) tratar(this, m);
                    } else if (tipo == 2) {
                        for (int i = 0; i < 4; i++) in.readLong(); // de / para: a central usa o uuid da conexão
                        byte[] opus = new byte[in.readUnsignedShort()];
                        in.readFully(opus);
                        audioRecebido(this, opus);
                    } else {
                        throw new IOException("quadro desconhecido: " + tipo);
                    }
                }
            } catch (IOException e) {
                // conexão caiu ou foi fechada
            } finally {
                if (entrou) saiu(this);
            }
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private synchronized void saiu(Ouvinte o) {
        ouvintes.remove(o);
        if (o.linha != null) encerrar(o);
        o.programa = null;
        System.out.println(o.nome + " saiu.");
    }

    // ===== relógios ===================================================================
    /** A cada 20 ms: um quadro de cada som em andamento para quem está ouvindo. */
    private void tickAudio() {
        try {
            List<Envio> envios = new ArrayList<>();
            synchronized (this) {
                for (Estacao e : estacoes.values())
                    if (e.fluxo != null) envios.add(new Envio(e.fluxo, ouvintesDe(e), null));
                for (Canal c : canais.values())
                    if (c.fluxo != null) envios.add(new Envio(c.fluxo, espectadores(c), null));
                for (Ouvinte o : ouvintes) {
                    Fluxo f = o.programa;
                    if (f != null) envios.add(new Envio(f, List.of(o), o));
                }
            }
            for (Envio env : envios) {
                Fluxo f = env.fluxo();
                if (env.para().isEmpty()) { f.pular(); continue; }
                byte[] opus = f.proximo();
                for (Ouvinte o : env.para()) o.audio(f.de, NINGUEM, opus);
                if (env.programaDe() != null && f.acabou()) {
                    synchronized (this) { if (env.programaDe().programa == f) env.programaDe().programa = null; }
                }
            }
        } catch (Throwable t) {
            System.out.println("Erro no áudio: " + t); // não deixa o agendamento morrer
        }
    }

    /** A cada segundo: a próxima imagem de cada canal assistido. */
    private void tickImagens() {
        try {
            List<Imagem> envios = new ArrayList<>();
            synchronized (this) {
                for (Canal c : canais.values()) {
                    List<Ouvinte> l = espectadores(c);
                    if (!c.imagens.isEmpty() && !l.isEmpty())
                        envios.add(new Imagem(c.id, c.imagens.get(c.proxima++ % c.imagens.size()), l));
                }
            }
            for (Imagem im : envios) for (Ouvinte o : im.para()) o.imagem(im.canal(), im.jpeg());
        } catch (Throwable t) {
            System.out.println("Erro nas imagens: " + t);
        }
    }

    private void tickPing() {
        JsonObject p = new JsonObject();
        p.addProperty("tipo", "ping");
        for (Ouvinte o : ouvintes) o.json(p);
    }

    // ===== áudio vindo do mod =========================================================
    private void audioRecebido(Ouvinte o, byte[] opus) {
        List<Ouvinte> para;
        UUID destino;
        synchronized (this) {
            Linha l = o.linha;
            if (l == null) return;
            if (l.estado.equals("GRAVANDO")) { l.quadros++; return; }
            if (!l.estado.equals("NA_RADIO")) return;
            para = ouvintesDe(l.estacao);
            if (!para.contains(o)) para.add(o);
            destino = uuidOu(l.estacao.obj, "audio");
        }
        UUID de = UUID.fromString(o.uuid);
        for (Ouvinte x : para) x.audio(de, destino, opus);
    }

    private static UUID uuidOu(JsonObject o, String k) {
        try { return o.has(k) ? UUID.fromString(o.get(k).getAsString()) : NINGUEM; }
        catch (RuntimeException e) { return NINGUEM; }
    }

    private List<Ouvinte> ouvintesDe(Estacao e) {
        List<Ouvinte> l = new ArrayList<>();
        for (Ouvinte o : ouvintes) if (o.estacao == e) l.add(o);
        return l;
    }

    private List<Ouvinte> espectadores(Canal c) {
        List<Ouvinte> l = new ArrayList<>();
        for (Ouvinte o : ouvintes) if (o.assistindo.contains(c)) l.add(o);
        return l;
    }

    // ===== estado enviado ao mod ======================================================
    private JsonObject publica(Estacao e) {
        JsonObject o = e.obj.deepCopy();
        if (o.has("pedidos")) {
            JsonArray l = new JsonArray();
            for (Pedido p : e.pedidos) if (!p.pendente()) l.add(p.item().deepCopy());
            o.getAsJsonObject("pedidos").add("lista", l);
        }
        return o;
    }

    private JsonObject linhaJson(Ouvinte o) {
        Linha l = o.linha;
        JsonObject j = new JsonObject();
        j.addProperty("estado", l.estado);
        if (l.estado.equals("FILA")) {
            j.addProperty("posicao", posicao(o));
            j.addProperty("ocupada", ocupada(l.estacao, o));
        }
        j.addProperty("desde", l.desde);
        j.addProperty("maxMs", MAX_MS);
        return j;
    }

    /** {"tipo":"radio"} com a estação sintonizada e a linha deste ouvinte. */
    private void empurrar(Ouvinte o) {
        JsonObject m = new JsonObject();
        m.addProperty("tipo", "radio");
        if (o.estacao != null) m.add("ouvindo", publica(o.estacao));
        if (o.linha != null) m.add("linha", linhaJson(o));
        o.json(m);
    }

    private void estacaoMudou(Estacao e) {
        for (Ouvinte o : ouvintesDe(e)) empurrar(o);
    }

    private void filaMudou(Estacao e) {
        for (Ouvinte o : fila) if (o.linha.estacao == e) empurrar(o);
    }

    private int posicao(Ouvinte o) {
        int n = 1;
        for (Ouvinte x : fila) {
            if (x == o) return n;
            if (x.linha.estacao == o.linha.estacao) n++;
        }
        return n;
    }

    private boolean ocupada(Estacao e, Ouvinte fora) {
        for (Ouvinte o : ouvintes)
            if (o != fora && o.linha != null && o.linha.estacao == e && o.linha.estado.equals("NA_RADIO")) return true;
        return false;
    }

    /** Encerra a linha do ouvinte; devolve recadoSalvo (null se não estava gravando). */
    private Boolean encerrar(Ouvinte o) {
        Linha l = o.linha;
        o.linha = null;
        switch (l.estado) {
            case "FILA" -> {
                fila.remove(o);
                filaMudou(l.estacao);
                System.out.println(o.nome + " saiu da fila da " + l.estacao.nome() + ".");
            }
            case "NA_RADIO" -> {
                filaMudou(l.estacao);
                System.out.println(o.nome + " saiu do ar na " + l.estacao.nome() + ".");
            }
            default -> {
                if (l.quadros > 0) System.out.println("Recado de " + o.nome + " para a " + l.estacao.nome() + ": "
                        + l.quadros + " quadros (" + l.quadros * 20 / 1000.0 + " s).");
                else System.out.println(o.nome + " desligou sem gravar recado.");
                return l.quadros > 0;
            }
        }
        return null;
    }

    // ===== rotas pedidas pelo mod =======================================================
    private void tratar(Ouvinte o, JsonObject m) {
        if (!m.has("rota")) return; // ping e afins: nada a responder
        JsonObject corpo = m.has("corpo") && m.get("corpo").isJsonObject() ? m.getAsJsonObject("corpo") : new JsonObject();
        JsonObject r = new JsonObject();
        r.addProperty("tipo", "resposta");
        if (m.has("req")) r.add("req", m.get("req"));
        try {
            JsonObject campos = rota(o, str(m, "rota"), corpo);
            r.addProperty("ok", true);
            for (var e : campos.entrySet()) r.add(e.getKey(), e.getValue());
        } catch (Erro e) {
            r.addProperty("ok", false);
            r.addProperty("erro", e.getMessage());
        } catch (RuntimeException e) {
            r.addProperty("ok", false);
            r.addProperty("erro", "Pedido inválido.");
        }
        o.json(r);
    }

    private static int inteiro(JsonObject c, String k) {
        JsonElement e = c.get(k);
        if (e == null || !e.isJsonPrimitive()) throw new Erro("Campo \"" + k + "\" ausente.");
        try { return e.getAsInt(); } catch (NumberFormatException x) { throw new Erro("Campo \"" + k + "\" inválido."); }
    }

    private static String texto(JsonObject c, String k) {
        String s = str(c, k);
        if (s == null) throw new Erro("Campo \"" + k + "\" ausente.");
        return s;
    }

    private Estacao estacao(int id) {
        Estacao e = estacoes.get(id);
        if (e == null) throw new Erro("Estação não encontrada.");
        return e;
    }

    private Canal canal(int id) {
        Canal c = canais.get(id);
        if (c == null) throw new Erro("Canal não encontrado.");
        return c;
    }

    private static boolean permite(JsonObject o, String k) {
        return !o.has(k) || o.get(k).getAsBoolean();
    }

    private synchronized JsonObject rota(Ouvinte o, String rota, JsonObject c) {
        JsonObject r = new JsonObject();
        switch (rota == null ? "" : rota) {
            case "/radio/lista" -> {
                JsonArray a = new JsonArray();
                for (Estacao e : estacoes.values()) a.add(publica(e));
                r.add("estacoes", a);
            }
            case "/radio/sintonizar" -> {
                int id = inteiro(c, "estacao");
                Estacao e = id == 0 ? null : estacao(id);
                o.estacao = e;
                o.programa = null;
                if (e != null) r.add("estacao", publica(e));
                System.out.println(o.nome + (e == null ? " desligou o rádio." : " sintonizou " + e.nome() + "."));
                empurrar(o);
            }
            case "/radio/programas" -> {
                Estacao e = estacao(inteiro(c, "estacao"));
                JsonArray a = new JsonArray();
                for (Programa p : programas.values()) if (p.estacao() == e.id) {
                    JsonObject j = new JsonObject();
                    j.addProperty("id", p.id());
                    j.addProperty("titulo", p.titulo());
                    j.addProperty("duracaoMs", p.duracaoMs());
                    a.add(j);
                }
                r.add("programas", a);
            }
            case "/radio/programa" -> {
                Programa p = programas.get(inteiro(c, "programa"));
                if (p == null) throw new Erro("Programa não encontrado.");
                o.estacao = null;
                o.programa = p.pcm() == null ? null : new Fluxo(p.pcm(), false, new UUID(0, 1000L + p.id()));
                r.addProperty("titulo", p.titulo());
                r.addProperty("duracao", p.duracaoMs());
                System.out.println(o.nome + " está ouvindo o programa \"" + p.titulo() + "\".");
                empurrar(o);
            }
            case "/radio/mensagem" -> {
                Estacao e = estacao(inteiro(c, "estacao"));
                String t = str(c, "texto");
                if (t == null || t.isBlank()) throw new Erro("Mensagem vazia.");
                t = t.trim();
                System.out.println("Mensagem de " + o.nome + " para " + e.nome() + ": " + t);
                if (video(t) != null) {
                    try {
                        pedir(o, e, t);
                        r.addProperty("pedido", true);
                    } catch (Erro x) {
                        System.out.println("  (o link não virou pedido: " + x.getMessage() + ")");
                    }
                }
            }
            case "/radio/votar" -> {
                Estacao e = estacao(inteiro(c, "estacao"));
                JsonObject q = e.obj.has("enquete") ? e.obj.getAsJsonObject("enquete") : null;
                if (q == null || !q.get("aberta").getAsBoolean()) throw new Erro("Nenhuma enquete aberta nessa rádio.");
                int op = inteiro(c, "opcao");
                JsonArray votos = q.getAsJsonArray("votos");
                if (op < 0 || op >= votos.size()) throw new Erro("Opção inválida.");
                if (!e.votantes.add(o.uuid)) throw new Erro("Você já votou.");
                votos.set(op, new JsonPrimitive(votos.get(op).getAsInt() + 1));
                q.addProperty("total", q.get("total").getAsInt() + 1);
                System.out.println(o.nome + " votou em \"" + q.getAsJsonArray("opcoes").get(op).getAsString()
                        + "\" (" + q.get("pergunta").getAsString() + ").");
                estacaoMudou(e);
            }
            case "/radio/pedir" -> {
                String url = str(c, "url");
                Estacao e = estacao(inteiro(c, "estacao"));
                r.addProperty("pendente", pedir(o, e, url == null ? "" : url.trim()));
            }
            case "/radio/ligar" -> ligar(o, estacao(inteiro(c, "estacao")), str(c, "modo"), r);
            case "/radio/desligar" -> {
                if (o.linha != null) {
                    Boolean salvo = encerrar(o);
                    if (salvo != null) r.addProperty("recadoSalvo", salvo);
                    empurrar(o);
                }
            }
            case "/tv/canais" -> {
                JsonArray a = new JsonArray();
                for (Canal k : canais.values()) a.add(k.obj.deepCopy());
                r.add("canais", a);
            }
            case "/tv/telas" -> {
                String mundo = texto(c, "mundo");
                JsonArray a = new JsonArray();
                for (JsonObject t : telas) if (t.get("mundo").getAsString().equals(mundo)) {
                    JsonObject j = t.deepCopy();
                    j.remove("mundo");
                    a.add(j);
                }
                r.add("telas", a);
            }
            case "/tv/tela-colocar" -> {
                Canal k = canal(inteiro(c, "canal"));
                if (!k.codigo.equals(texto(c, "codigo").trim())) throw new Erro("Código de instalação inválido.");
                JsonObject t = new JsonObject();
                t.addProperty("id", 0);
                for (String n : new String[] {"x", "y", "z", "largura", "altura"}) t.addProperty(n, inteiro(c, n));
                for (String n : new String[] {"face", "estilo", "dim", "mundo"}) t.addProperty(n, texto(c, n));
                if (t.get("largura").getAsInt() < 1 || t.get("altura").getAsInt() < 1) throw new Erro("Tamanho inválido.");
                t.addProperty("canal", k.id);
                t.addProperty("id", proximaTela++);
                telas.add(t);
                System.out.println(o.nome + " colocou a tela " + t.get("id") + " (canal " + k.id + ") em "
                        + t.get("mundo").getAsString() + " " + t.get("dim").getAsString()
                        + " " + t.get("x") + "," + t.get("y") + "," + t.get("z") + ".");
            }
            case "/tv/tela-remover" -> {
                int id = inteiro(c, "id");
                JsonObject t = telas.stream().filter(x -> x.get("id").getAsInt() == id).findFirst().orElse(null);
                if (t == null) throw new Erro("Tela não encontrada.");
                Canal k = canais.get(t.get("canal").getAsInt());
                String cod = str(c, "codigo");
                if (k == null || cod == null || !k.codigo.equals(cod.trim())) throw new Erro("Código de instalação inválido.");
                telas.remove(t);
                System.out.println(o.nome + " removeu a tela " + id + ".");
            }
            case "/tv/assistir" -> {
                JsonElement a = c.get("canais");
                if (a == null || !a.isJsonArray()) throw new Erro("Campo \"canais\" ausente.");
                Set<Canal> s = new HashSet<>();
                for (JsonElement x : a.getAsJsonArray()) {
                    Canal k = canais.get(x.getAsInt());
                    if (k != null) s.add(k);
                }
                o.assistindo = Set.copyOf(s);
            }
            default -> throw new Erro("Rota desconhecida: " + rota);
        }
        return r;
    }

    static String video(String texto) {
        Matcher m = YOUTUBE.matcher(texto);
        return m.find() ? m.group(1) : null;
    }

    /** Regras do pedido de música; devolve se ficou pendente (esperando aprovação). */
    private boolean pedir(Ouvinte o, Estacao e, String url) {
        if (url.isBlank()) throw new Erro("Cole o link do YouTube.");
        JsonObject p = e.obj.has("pedidos") ? e.obj.getAsJsonObject("pedidos") : null;
        if (p == null || !p.get("ativos").getAsBoolean()) throw new Erro("Essa rádio não está aceitando pedidos agora.");
        String v = video(url);
        if (v == null) throw new Erro("Link do YouTube inválido.");
        int limite = p.get("porOuvinte").getAsInt();
        long meus = e.pedidos.stream().filter(x -> o.uuid.equals(x.uuid())).count();
        if (meus >= limite) throw new Erro("Limite de " + limite + " pedido(s) por ouvinte.");
        boolean pendente = p.has("aprovar") && p.get("aprovar").getAsBoolean();
        JsonObject item = new JsonObject();
        item.addProperty("video", v);
        item.addProperty("titulo", "Pedido " + v);
        item.addProperty("estado", "fila");
        item.addProperty("canal", "");
        item.addProperty("de", o.nome);
        e.pedidos.add(new Pedido(o.uuid, item, pendente));
        System.out.println("Pedido de " + o.nome + " na " + e.nome() + ": https://youtu.be/" + v
                + (pendente ? " (esperando aprovação)" : ""));
        if (!pendente) estacaoMudou(e);
        return pendente;
    }

    private void ligar(Ouvinte o, Estacao e, String modo, JsonObject r) {
        if (o.linha != null) throw new Erro("Você já está numa ligação.");
        if ("aovivo".equals(modo)) {
            if (!e.obj.get("aoVivo").getAsBoolean()) throw new Erro("A rádio está fora do ar agora.");
            if (!permite(e.obj, "ligacoes")) throw new Erro("O estúdio não está atendendo ao vivo.");
            o.linha = new Linha("FILA", e);
            fila.add(o);
            int pos = posicao(o);
            r.addProperty("fila", pos);
            System.out.println(o.nome + " ligou para a " + e.nome() + " e está na fila (" + pos + "º). Digite atender.");
            empurrar(o);
        } else if ("recado".equals(modo)) {
            if (!permite(e.obj, "recados")) throw new Erro("Essa rádio não recebe recados.");
            Linha l = new Linha("GRAVANDO", e);
            o.linha = l;
            relogio.schedule(() -> {
                synchronized (this) {
                    if (o.linha != l) return;
                    encerrar(o);
                    empurrar(o);
                }
            }, MAX_MS, TimeUnit.MILLISECONDS);
            System.out.println(o.nome + " está gravando um recado para a " + e.nome() + ".");
            empurrar(o);
        } else {
            throw new Erro("Modo de ligação inválido.");
        }
    }

    // ===== console do estúdio ==========================================================
    public synchronized void console(String linha) {
        String[] p = linha.trim().split("\\s+", 3);
        if (p[0].isEmpty()) return;
        try {
            switch (p[0]) {
                case "atender" -> atender();
                case "aovivo" -> {
                    Estacao e = estacao(numero(p));
                    boolean vivo = simNao(p);
                    if (vivo && !e.obj.get("aoVivo").getAsBoolean()) e.obj.addProperty("inicio", System.currentTimeMillis());
                    e.obj.addProperty("aoVivo", vivo);
                    System.out.println(e.nome() + (vivo ? " está AO VIVO." : " saiu do ar."));
                    estacaoMudou(e);
                }
                case "canal" -> {
                    Canal k = canal(numero(p));
                    boolean vivo = simNao(p);
                    k.obj.addProperty("aoVivo", vivo);
                    System.out.println("Canal " + k.id + " (" + k.obj.get("nome").getAsString() + ")"
                            + (vivo ? " está AO VIVO." : " saiu do ar."));
                }
                case "enquete" -> {
                    Estacao e = estacao(numero(p));
                    String[] partes = p.length < 3 ? new String[0] : p[2].split("\\|");
                    List<String> ops = new ArrayList<>();
                    for (int i = 1; i < partes.length; i++) if (!partes[i].isBlank()) ops.add(partes[i].trim());
                    if (partes.length == 0 || partes[0].isBlank() || ops.size() < 2)
                        throw new Erro("Uso: enquete ESTACAO pergunta|opção|opção…");
                    JsonObject q = new JsonObject();
                    q.addProperty("id", proximaEnquete++);
                    q.addProperty("pergunta", partes[0].trim());
                    q.addProperty("aberta", true);
                    JsonArray a = new JsonArray();
                    ops.forEach(a::add);
                    q.add("opcoes", a);
                    q.add("votos", zeros(ops.size()));
                    q.addProperty("total", 0);
                    e.obj.add("enquete", q);
                    e.votantes.clear();
                    System.out.println("Nova enquete na " + e.nome() + ": " + partes[0].trim() + " " + ops);
                    estacaoMudou(e);
                }
                default -> System.out.println("Comandos: atender | aovivo ESTACAO sim|nao | canal CANAL sim|nao"
                        + " | enquete ESTACAO pergunta|opção|opção…");
            }
        } catch (Erro e) {
            System.out.println(e.getMessage());
        }
    }

    private static int numero(String[] p) {
        try { return Integer.parseInt(p[1]); }
        catch (RuntimeException e) { throw new Erro("Falta o número (id) depois de " + p[0] + "."); }
    }

    private static boolean simNao(String[] p) {
        String v = p.length > 2 ? p[2].trim().toLowerCase() : "";
        if (v.equals("sim")) return true;
        if (v.equals("nao") || v.equals("não")) return false;
        throw new Erro("Use sim ou nao depois de " + p[0] + " " + p[1] + ".");
    }

    private void atender() {
        if (fila.isEmpty()) { System.out.println("Ninguém na fila."); return; }
        Ouvinte o = fila.remove(0);
        Estacao e = o.linha.estacao;
        o.linha = new Linha("NA_RADIO", e);
        System.out.println(o.nome + " está NO AR na " + e.nome() + ".");
        empurrar(o);
        filaMudou(e);
    }

    // ===== início pela linha de comando ===============================================
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Uso: java -cp classes:gson.jar:concentus.jar central.Central PORTA dados.json");
            System.exit(2);
        }
        Central c = new Central(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Central ouvindo em 127.0.0.1:" + c.iniciar());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) c.console(l);
        new CountDownLatch(1).await(); // fim da entrada: segue no ar até ser encerrada
    }
}
