/*
 * Only a few key codes, each taken straight from the GLFW constants; the game's key lookup and key
 * state methods are absent here.
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Stand-in do Minecraft 1.20.6: códigos de tecla (os do GLFW). */
public final class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_J = GLFW.GLFW_KEY_J;
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_ADD = GLFW.GLFW_KEY_KP_ADD;
    public static final int KEY_SUBTRACT = GLFW.GLFW_KEY_KP_SUBTRACT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
