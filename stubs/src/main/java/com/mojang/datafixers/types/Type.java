package com.mojang.datafixers.types;

/** Stand-in do DataFixerUpper: tipo de data-fixer (o mod passa null). */
public interface Type<A> {
}
