package net.minecraftforge.network;

/** Stand-in do Forge 50: sentido de um pacote. */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
