package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Stand-in do Minecraft 1.20.6: aba do inventário criativo (o stand-in não tem inventário para mostrá-la). */
public class CreativeModeTab {
    private CreativeModeTab() {}

    public static Builder builder() { return new Builder(); }

    public interface Output {
        void accept(ItemLike item);
    }

    public static final class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    /**
     * Setters ignore their arguments and build returns a tab holding nothing, while the game keeps
     * title, icon and items.
     */
    public static class Builder {
        public Builder title(Component title) { return this; }
        public Builder icon(Supplier<ItemStack> icon) { return this; }
        public Builder displayItems(DisplayItemsGenerator gerador) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(); }
    }
}
