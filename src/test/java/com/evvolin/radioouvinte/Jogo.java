package com.evvolin.radioouvinte;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import central.Central;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * O jogo dos testes: a central de mentira numa porta livre com os dados de exemplo (mais um WAV e um JPEG gerados
 * aqui), a configuração do mod apontando para 127.0.0.1 e o jogo de mentira carregando o mod. Um só para todos os
 * testes, na pasta target/jogo-teste.
 */
final class Jogo {
    static Central central;
    static int porta;
    static Path dados;

    private Jogo() {}

    /** Garante o jogo conectado, sem tela aberta, num mundo novo. */
    static synchronized void pronto() throws Exception {
        if (central == null) {
            Path pasta = Files.createDirectories(Path.of("dados"));
            Files.write(pasta.resolve("musica.wav"), wav(440, 2));
            BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, 0xFF0000);
            ImageIO.write(img, "jpg", pasta.resolve("tv.jpg").toFile());
            dados = pasta.resolve("dados.json");
            Files.copy(Path.of("../../stubs/central-exemplo.json"), dados, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            central = new Central(0, dados);
            porta = central.iniciar();
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config/radio_ouvinte.json"), "{\"host\": \"127.0.0.1\", \"porta\": " + porta + "}");
            Main.iniciar("--username", "Ouvinte");
        }
        esperar(() -> Conexao.conectado, 10000);
        cmd("menu");
        cmd("mundo Teste");
    }

    /** Roda os comandos no jogo, um por tick; devolve o que o último imprimiu. */
    static String cmd(String... linhas) {
        String saida = "";
        for (String l : linhas) saida = Main.executar(l);
        return saida;
    }

    /** Espera a condição ficar verdadeira, deixando o jogo rodar. */
    static void esperar(BooleanSupplier condicao, long ms) {
        long fim = System.currentTimeMillis() + ms;
        while (!condicao.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < fim, "o jogo não chegou lá em " + ms + " ms");
            cmd("esperar 2");
        }
    }

    /** Espera até a tela mostrar o texto e devolve a tela. */
    static String esperarTela(String texto) {
        String[] tela = {""};
        esperar(() -> (tela[0] = cmd("tela")).contains(texto), 8000);
        return tela[0];
    }

    /** Abre o rádio (R) já com a lista de estações carregada. */
    static String abrirRadio() {
        if (Minecraft.getInstance().screen != null) cmd("tecla ESCAPE");
        cmd("tecla R");
        return esperarTela("controle: \"Ouvir\"");
    }

    /** Sintoniza pela tela: clica no Ouvir da linha da estação. Deixa o rádio aberto. */
    static void sintonizar(int id, String nome) {
        String tela = abrirRadio();
        List<String> linhas = tela.lines().filter(l -> l.matches("texto: (★ )?\\d+\\.\\d+ .+")).toList();
        int i = 0;
        while (!linhas.get(i).contains(nome)) i++;
        cmd("clicar 654 " + (306 + 20 * i));
        esperar(() -> Conexao.ouvindo != null && Conexao.ouvindo.get("id").getAsInt() == id, 8000);
    }

    /** O arquivo de configuração do mod, como está no disco. */
    static JsonObject arquivoConfig() throws IOException {
        return JsonParser.parseString(Files.readString(Path.of("config/radio_ouvinte.json"))).getAsJsonObject();
    }

    /** WAV 48 kHz mono 16 bits com um seno. */
    static byte[] wav(int hz, int segundos) {
        int n = 48000 * segundos;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 48000.0)));
        return b.array();
    }
}
