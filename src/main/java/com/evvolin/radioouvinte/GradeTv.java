package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Leitura da grade de programação (vem no espelho: canal.grade[{hora,titulo}]).
 *  Dá pra saber o programa AGORA e os próximos. */
public final class GradeTv {

    /** Horário da grade = horário de São Paulo, não o fuso do PC. */
    private static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    /** "agora" no fuso funcional (minutos desde 00:00). */
    public static int agoraMin() {
        var t = LocalTime.now(FUSO);
        return t.getHour() * 60 + t.getMinute();
    }

    /** Relógio atual do fuso funcional (HH:MM). */
    public static String relogio() {
        var t = LocalTime.now(FUSO);
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }

    public record Programa(int inicio, int fim, String hora, String titulo) {
        public String horario() {
            return hora + " às " + String.format("%02d:%02d", (fim / 60) % 24, fim % 60);
        }
    }

    private GradeTv() {}

    private static int minutos(String h) {
        try {
            String[] p = h.trim().split(":");
            return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (Exception e) { return -1; }
    }

    /** Programas do canal (cada um vale o dele até o próximo; o último até 00:00). */
    public static List<Programa> programas(JsonObject canal) {
        var l = new ArrayList<Programa>();
        if (canal == null || !canal.has("grade")) return l;
        var brutos = new ArrayList<String[]>(); // {quando, titulo}
        for (var e : canal.getAsJsonArray("grade")) {
            JsonObject p = e.getAsJsonObject();
            if (minutos(p.get("hora").getAsString()) >= 0)
                brutos.add(new String[] {p.get("hora").getAsString(), p.get("titulo").getAsString()});
        }
        brutos.sort((a, b) -> Integer.compare(minutos(a[0]), minutos(b[0])));
        for (int i = 0; i < brutos.size(); i++) {
            int ini = minutos(brutos.get(i)[0]);
            int fim = i + 1 < brutos.size() ? minutos(brutos.get(i + 1)[0]) : 24 * 60;
            l.add(new Programa(ini, fim, brutos.get(i)[0], brutos.get(i)[1]));
        }
        return l;
    }

    /** O programa passando agora (no horário funcional). */
    public static Programa agora(JsonObject canal) {
        int m = agoraMin();
        for (var p : programas(canal))
            if (m >= p.inicio() && m < p.fim()) return p;
        return null;
    }

    /** Os próximos programas a partir de agora (no máx N). */
    public static List<Programa> proximos(JsonObject canal, int n) {
        int m = agoraMin();
        var l = new ArrayList<Programa>();
        for (var p : programas(canal))
            if (p.inicio() > m && l.size() < n) l.add(p);
        return l;
    }

    /** Quanto falta pra um programa iniciar ("em 12 min" / "em 2h05"). */
    public static String falta(int inicio) {
        int d = inicio - agoraMin();
        if (d <= 0) return "agora";
        return d < 60 ? "em " + d + " min" : String.format("em %dh%02d", d / 60, d % 60);
    }
}
