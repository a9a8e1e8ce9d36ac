package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

/** Stand-in do Forge 50: uma etapa do desenho do mundo. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Matrix4f poseStack;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f poseStack) {
        this.stage = stage;
        this.camera = camera;
        this.poseStack = poseStack;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public Matrix4f getPoseStack() { return poseStack; }

    /**
     * Forge's Stage is a class with many stages; this enum has only one.
     */
    public enum Stage { AFTER_TRANSLUCENT_BLOCKS }
}
