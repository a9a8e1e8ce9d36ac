package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Stand-in do Minecraft 1.20.6: os sons de bloco musical que o mod toca. */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = nota("bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = nota("chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = nota("pling");

    private static Holder<SoundEvent> nota(String n) {
        return Holder.direct(new SoundEvent(new ResourceLocation("block.note_block." + n)));
    }

    private SoundEvents() {}
}
