package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in do DataFixerUpper: o codec de um bloco; guarda só a fábrica, não serializa nada. */
public class MapCodec<A> {
    private final Function<?, A> fabrica;

    public MapCodec(Function<?, A> fabrica) { this.fabrica = fabrica; }
}
