package com.mojang.math;

import org.joml.Quaternionf;

/** Stand-in do Minecraft 1.20.6: giros em torno de um eixo. */
@FunctionalInterface
public interface Axis {
    Axis YP = r -> new Quaternionf().rotationY(r);

    Quaternionf rotation(float radianos);

    default Quaternionf rotationDegrees(float graus) { return rotation((float) Math.toRadians(graus)); }
}
