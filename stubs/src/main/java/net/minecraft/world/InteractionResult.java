package net.minecraft.world;

/** Stand-in do Minecraft 1.20.6: resultado de usar um bloco ou item. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public static InteractionResult sidedSuccess(boolean cliente) { return cliente ? SUCCESS : CONSUME; }
}
