package com.evvolin.radioouvinte;

/** Constantes da TV que cliente e servidor precisam conhecer igual. */
public final class TvComum {

    /**
     * Holds only constants; never instantiated.
     */
    private TvComum() {}

    /** Tamanhos da tela virtual em BLOCOS (largura×altura). */
    public static final int[][] TAMANHOS = {{2, 1}, {3, 2}, {4, 3}, {5, 3}, {6, 4}, {8, 5}, {12, 7}, {16, 9}};

    /** Estilos da tela: chave interna e nome exibido. */
    public static final String[][] ESTILOS = {{"tv", "TV"}, {"telao", "Telão"}, {"projetor", "Projetor"}};
}
