package net.minecraft.util;

/** Stand-in do Minecraft 1.20.6: uma linha de texto já quebrada pela fonte. */
public interface FormattedCharSequence {
    /** O texto da linha (só o stand-in lê). */
    String texto();
}
