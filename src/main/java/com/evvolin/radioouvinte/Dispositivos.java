/*
 * Lists and opens audio lines for one fixed PCM format. Listing and opening both build their
 * DataLine.Info from FORMATO, so a name returned by saidas or entradas is one that abrir can
 * match. abrir returns the line unopened, so the caller must open and start it. When the name is
 * null, empty, unknown or the mixer cannot supply the format, the system default line is used
 * instead.
 */
package com.evvolin.radioouvinte;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Listagem e abertura de dispositivos de áudio (saída = SourceDataLine;
 *  entrada = TargetDataLine). */
public final class Dispositivos {

    /**
     * 48000 Hz, 16-bit, mono, signed, little-endian.
     */
    static final AudioFormat FORMATO = new AudioFormat(48000, 16, 1, true, false);

    private Dispositivos() {}

    private static List<String> listar(Class<? extends DataLine> tipo) {
        var l = new ArrayList<String>();
        var info = new DataLine.Info(tipo, FORMATO);
        for (Mixer.Info i : AudioSystem.getMixerInfo()) {
            try {
                // Any Throwable from one mixer leaves that mixer out instead of aborting the
                // listing, and the contains check keeps each name only once.
                if (AudioSystem.getMixer(i).isLineSupported(info) && !l.contains(i.getName()))
                    l.add(i.getName());
            } catch (Throwable ignored) {}
        }
        return l;
    }

    public static List<String> saidas() { return listar(SourceDataLine.class); }
    public static List<String> entradas() { return listar(TargetDataLine.class); }

    private static Line abrir(Class<? extends DataLine> tipo, String nome)
            throws LineUnavailableException {
        var info = new DataLine.Info(tipo, FORMATO);
        if (nome != null && !nome.isEmpty()) {
            for (Mixer.Info i : AudioSystem.getMixerInfo()) {
                if (i.getName().equals(nome)) {
                    Mixer m = AudioSystem.getMixer(i);
                    // Takes the first same-named mixer that supports the line; same-named mixers
                    // without support are skipped.
                    if (m.isLineSupported(info)) return m.getLine(info);
                }
            }
        }
        return AudioSystem.getLine(info); // padrão do sistema
    }

    static SourceDataLine abrirSaida(String nome) throws LineUnavailableException {
        return (SourceDataLine) abrir(SourceDataLine.class, nome);
    }

    static TargetDataLine abrirEntrada(String nome) throws LineUnavailableException {
        return (TargetDataLine) abrir(TargetDataLine.class, nome);
    }
}
