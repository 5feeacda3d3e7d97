/*
 * Team sides; normalizeForSmp keeps DONO and maps every other value, null included, to NONE.
 */
package com.telnemex.kingdoms;

public enum TeamType {
    NONE,
    AZUL,
    VERMELHO,
    DONO;

    public static TeamType normalizeForSmp(TeamType team) {
        return team == DONO ? DONO : NONE;
    }
}
