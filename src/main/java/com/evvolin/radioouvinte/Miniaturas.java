package com.evvolin.radioouvinte;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Miniaturas do vídeo (YouTube) como textura. Baixa a thumbnail
 *  (i.ytimg.com/vi/{id}/mqdefault.jpg) em background com java.net.http,
 *  redimensiona pra 64×36 (AWT) e registra um DynamicTexture por vídeo.
 *  Cache estático: cada vídeo baixa uma vez por sessão. Desenha fundo escuro
 *  com um ícone enquanto carrega. */
public final class Miniaturas {

    private static final int LARG = 64, ALT = 36;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final Map<String, ResourceLocation> prontas = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> pedidas = new ConcurrentHashMap<>();

    private Miniaturas() {}

    /** Desenha a miniatura do vídeo (ou fundo escuro + ícone enquanto baixa) na região. */
    public static void desenhar(GuiGraphics g, String video, int x, int y, int w, int h) {
        ResourceLocation rl = video == null ? null : prontas.get(video);
        if (rl == null) {
            g.fill(x, y, x + w, y + h, 0xFF202020);
            // ícone discreto enquanto carrega
            g.fill(x + w / 2 - 3, y + h / 2 - 4, x + w / 2 + 3, y + h / 2 + 4, 0xFFCC2222);
            if (video != null && video.matches("[A-Za-z0-9_-]{11}")
                    && pedidas.putIfAbsent(video, true) == null) baixar(video);
            return;
        }
        g.blit(rl, x, y, w, h, 0.0F, 0.0F, LARG, ALT, LARG, ALT);
    }

    private static void baixar(String video) {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://i.ytimg.com/vi/" + video + "/mqdefault.jpg"))
                .timeout(Duration.ofSeconds(8)).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofInputStream()).thenAccept(resp -> {
            try (InputStream in = resp.body()) {
                if (resp.statusCode() != 200) return;
                BufferedImage original = ImageIO.read(in);
                if (original == null) return;
                // reduz pra 64×36 com interpolação suave
                var menor = new BufferedImage(LARG, ALT, BufferedImage.TYPE_INT_ARGB);
                var gg = menor.getGraphics();
                gg.drawImage(original.getScaledInstance(LARG, ALT, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
                // converte pra NativeImage (ABGR nativo do MC = ARGB do AWT trocando R/B),
                // forçando alpha opaco.
                NativeImage img = new NativeImage(LARG, ALT, false);
                for (int py = 0; py < ALT; py++)
                    for (int px = 0; px < LARG; px++) {
                        int argb = menor.getRGB(px, py);
                        int abgr = (argb & 0xFF00FF00)
                                | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                        img.setPixelRGBA(px, py, abgr | 0xFF000000);
                    }
                Minecraft.getInstance().execute(() -> {
                    // path válido pro tipo gerenciado: só [a-z0-9/._-].
                    StringBuilder hex = new StringBuilder();
                    for (char ch : video.toCharArray()) hex.append(Integer.toHexString(ch));
                    ResourceLocation rl = new ResourceLocation(RadioOuvinte.ID, "yt/" + hex);
                    Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
                    prontas.put(video, rl);
                });
            } catch (Exception e) { /* fica no placeholder */ }
        });
    }
}
