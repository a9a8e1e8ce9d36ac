package som;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Faz as vezes da placa de som do computador (aqui não há placa de som).
 * O que se toca é gravado num arquivo cru e o que se captura é lido de outro
 * arquivo cru, ambos 48 kHz, mono, 16 bits com sinal, little-endian, no ritmo
 * do tempo real: write e read bloqueiam como numa placa de verdade.
 * Os arquivos ficam na pasta de trabalho do processo (a pasta do jogo).
 */
public class PlacaDeSom extends MixerProvider {

    static final AudioFormat FORMATO = new AudioFormat(48000, 16, 1, true, false);
    static final int BUFFER_PADRAO = 19200; // 100 ms
    static final String MICROFONE = "microfone.raw";
    static final DataLine.Info SAIDA = new DataLine.Info(SourceDataLine.class, FORMATO);
    static final DataLine.Info ENTRADA = new DataLine.Info(TargetDataLine.class, FORMATO);

    private static final Misturador[] MISTURADORES = {
            new Misturador("Placa de som de mentira", "som-saida.raw"),
            new Misturador("Fone de mentira", "som-fone.raw") };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return Arrays.stream(MISTURADORES).map(m -> m.info).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null) return MISTURADORES[0]; // o padrão
        for (Misturador m : MISTURADORES) if (m.info == info) return m;
        throw new IllegalArgumentException("misturador desconhecido: " + info);
    }

    /** Bytes que o relógio produz em tantos nanossegundos (96000 bytes/s), em quadros inteiros. */
    static long emBytes(long nanos) {
        return (nanos * 96 / 1_000_000) & ~1L;
    }

    /** Espera o tempo de tantos bytes (mínimo 1 ms) soltando o monitor; false se interrompida. */
    static boolean esperar(Object o, long bytes) {
        try {
            o.wait(Math.max(1, (bytes * 1_000_000 / 96 + 999_999) / 1_000_000));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static LineUnavailableException erro(String msg, Exception causa) {
        LineUnavailableException e = new LineUnavailableException(msg);
        e.initCause(causa);
        return e;
    }

    static final class Informacao extends Mixer.Info {
        Informacao(String nome, String descricao) {
            super(nome, "stand-in", descricao, "1.0");
        }
    }

    /** Sem controles e sem avisos: comum ao misturador e às linhas. */
    abstract static class Basico implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("sem controles: " + t); }
        public void addLineListener(LineListener l) {}
        public void removeLineListener(LineListener l) {}
    }

    /** Um dispositivo: toca para o seu arquivo, captura do microfone.raw. */
    static final class Misturador extends Basico implements Mixer {
        final Mixer.Info info;
        final String saida;
        final List<Linha> abertas = new CopyOnWriteArrayList<>();
        private volatile boolean aberto;

        Misturador(String nome, String saida) {
            this.saida = saida;
            info = new Informacao(nome, "Grava o que toca em " + saida + " e captura de " + MICROFONE
                    + " (na pasta do jogo; 48 kHz, mono, 16 bits)");
        }

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SAIDA }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { ENTRADA }; }
        public Line.Info[] getSourceLineInfo(Line.Info i) { return i.matches(SAIDA) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info i) { return i.matches(ENTRADA) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info i) { return i.matches(SAIDA) || i.matches(ENTRADA); }
        public int getMaxLines(Line.Info i) { return isLineSupported(i) ? AudioSystem.NOT_SPECIFIED : 0; }

        public Line getLine(Line.Info i) {
            if (i.matches(SAIDA)) return new Saida(this); // sempre uma linha nova
            if (i.matches(ENTRADA)) return new Entrada(this);
            throw new IllegalArgumentException("linha não suportada: " + i);
        }

        public Line[] getSourceLines() { return abertas.stream().filter(l -> l instanceof Saida).toArray(Line[]::new); }
        public Line[] getTargetLines() { return abertas.stream().filter(l -> l instanceof Entrada).toArray(Line[]::new); }
        public void synchronize(Line[] l, boolean s) { throw new IllegalArgumentException("sincronização não suportada"); }
        public void unsynchronize(Line[] l) { throw new IllegalArgumentException("sincronização não suportada"); }
        public boolean isSynchronizationSupported(Line[] l, boolean s) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { aberto = true; }
        public boolean isOpen() { return aberto; }

        public void close() { // fecha junto as linhas abertas
            aberto = false;
            for (Linha l : abertas) l.close();
        }
    }

    /** O comum às duas linhas: estado, buffer e posição. */
    abstract static class Linha extends Basico implements DataLine {
        final Misturador misturador;
        final DataLine.Info info;
        boolean aberta, rodando;
        int tamanho = BUFFER_PADRAO;
        long geracao; // muda no flush: quem estava bloqueado desiste

        Linha(Misturador m, DataLine.Info i) {
            misturador = m;
            info = i;
        }

        /** Bytes já tocados (saída) ou capturados (entrada) desde o open. */
        abstract long posicao();
        abstract void abrir() throws LineUnavailableException;
        abstract void fechar();

        public synchronized void open(AudioFormat f, int buffer) throws LineUnavailableException {
            if (!f.matches(FORMATO)) throw new IllegalArgumentException("formato não suportado: " + f);
            if (aberta) return;
            abrir();
            tamanho = buffer > 0 ? Math.max(2, buffer & ~1) : BUFFER_PADRAO;
            aberta = true;
            rodando = false;
            misturador.abertas.add(this);
        }

        public void open(AudioFormat f) throws LineUnavailableException { open(f, BUFFER_PADRAO); }
        public void open() throws LineUnavailableException { open(FORMATO, BUFFER_PADRAO); }

        public synchronized void close() {
            if (!aberta) return;
            stop();
            aberta = false;
            fechar();
            misturador.abertas.remove(this);
            notifyAll();
        }

        public synchronized boolean isOpen() { return aberta; }
        public synchronized boolean isRunning() { return rodando; }
        public boolean isActive() { return isRunning(); }
        public AudioFormat getFormat() { return FORMATO; }
        public synchronized int getBufferSize() { return tamanho; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return info; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { return posicao() / 2; }
        public long getMicrosecondPosition() { return getLongFramePosition() * 1_000_000 / 48000; }
    }

    /** Saída: grava no arquivo na hora e bloqueia como se tocasse a 96000 bytes/s. */
    static final class Saida extends Linha implements SourceDataLine {
        private FileOutputStream arquivo;
        private long escritos, base; // bytes aceitos; bytes tocados quando o relógio partiu
        private long relogio;        // nanoTime da partida do relógio

        Saida(Misturador m) { super(m, SAIDA); }

        void abrir() throws LineUnavailableException {
            try {
                arquivo = new FileOutputStream(misturador.saida, true); // acrescenta, nunca trunca
            } catch (IOException e) {
                throw erro("não deu para abrir " + misturador.saida, e);
            }
            escritos = base = 0;
        }

        void fechar() {
            try { arquivo.close(); } catch (IOException e) { /* nada a fazer */ }
            arquivo = null;
        }

        /** Tocados: andam com o relógio enquanto roda, sem passar do que foi escrito. */
        long posicao() {
            return rodando ? Math.min(escritos, base + emBytes(System.nanoTime() - relogio)) : base;
        }

        public synchronized void start() {
            if (aberta && !rodando) { relogio = System.nanoTime(); rodando = true; }
        }

        public synchronized void stop() {
            if (rodando) { base = posicao(); rodando = false; notifyAll(); }
        }

        public synchronized void flush() { // descarta o que não tocou
            base = escritos = posicao();
            relogio = System.nanoTime();
            geracao++;
            notifyAll();
        }

        public synchronized void drain() {
            while (aberta && rodando && posicao() < escritos && esperar(this, escritos - posicao())) { }
        }

        public synchronized int available() { return aberta ? (int) (tamanho - (escritos - posicao())) : 0; }

        public synchronized int write(byte[] b, int off, int len) {
            if (len % 2 != 0) throw new IllegalArgumentException("não é um número inteiro de quadros: " + len);
            long g = geracao;
            int feitos = 0;
            while (aberta && feitos < len && g == geracao) {
                long p = posicao();
                if (p >= escritos) { base = escritos; relogio = System.nanoTime(); } // secou: o relógio recomeça agora
                int livre = (int) (tamanho - (escritos - p)), quero = Math.min(len - feitos, tamanho);
                if (rodando && livre < quero) {
                    if (!esperar(this, quero - livre)) break;
                    continue;
                }
                int n = Math.min(len - feitos, livre);
                if (n > 0) {
                    try {
                        arquivo.write(b, off + feitos, n);
                        arquivo.flush();
                    } catch (IOException e) {
                        throw new IllegalStateException("não deu para gravar em " + misturador.saida, e);
                    }
                    escritos += n;
                    feitos += n;
                }
                if (!rodando) break; // parada: não bloqueia, fica com o que coube
            }
            return feitos;
        }
    }

    /** Entrada: devolve o arquivo e depois silêncio, no ritmo do tempo real. */
    static final class Entrada extends Linha implements TargetDataLine {
        private byte[] dados;
        private long lidos;            // bytes já entregues
        private long acumulado, inicio; // nanos rodados antes do último start; nanoTime do start

        Entrada(Misturador m) { super(m, ENTRADA); }

        void abrir() throws LineUnavailableException {
            Path p = Path.of(MICROFONE);
            try {
                dados = Files.exists(p) ? Files.readAllBytes(p) : new byte[0]; // sem arquivo, sem dados
            } catch (IOException e) {
                throw erro("não deu para ler " + MICROFONE, e);
            }
            lidos = acumulado = 0;
        }

        void fechar() { dados = null; }

        /** Capturados: tudo o que o relógio já produziu desde o open. */
        long posicao() { return emBytes(acumulado + (rodando ? System.nanoTime() - inicio : 0)); }

        public synchronized void start() {
            if (aberta && !rodando) { inicio = System.nanoTime(); rodando = true; }
        }

        public synchronized void stop() {
            if (rodando) { acumulado += System.nanoTime() - inicio; rodando = false; notifyAll(); }
        }

        public synchronized void flush() { // descarta o que foi capturado e não lido
            lidos = posicao();
            geracao++;
            notifyAll();
        }

        public void drain() { } // na captura não há o que esvaziar

        public synchronized int available() { return aberta ? (int) Math.min(tamanho, posicao() - lidos) : 0; }

        public synchronized int read(byte[] b, int off, int len) {
            if (len % 2 != 0) throw new IllegalArgumentException("não é um número inteiro de quadros: " + len);
            long g = geracao;
            while (aberta && rodando && g == geracao && posicao() - lidos < len)
                if (!esperar(this, len - (posicao() - lidos))) break;
            if (!aberta) return 0;
            int n = (int) Math.min(len, posicao() - lidos);
            int doArquivo = (int) Math.max(0, Math.min(n, dados.length - lidos));
            if (doArquivo > 0) System.arraycopy(dados, (int) lidos, b, off, doArquivo);
            Arrays.fill(b, off + doArquivo, off + n, (byte) 0); // depois do fim: silêncio
            lidos += n;
            return n;
        }
    }
}
