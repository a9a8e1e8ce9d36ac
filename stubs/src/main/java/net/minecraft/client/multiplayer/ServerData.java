package net.minecraft.client.multiplayer;

/** Stand-in do Minecraft 1.20.6: servidor multiplayer (o stand-in só joga singleplayer). */
public class ServerData {
    public String ip;
}
