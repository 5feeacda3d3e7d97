/*
 * Defines VIP tiers and parses typed tier names, aliases or digits into them.
 */
package com.telnemex.kingdoms;

import java.util.Locale;

public enum VipType {
    NONE,
    ESSENCIA,
    SOBERANO,
    INVOCADOR;

    /**
     * Input is trimmed and uppercased with the root locale, so " vip2 " gives SOBERANO; null or
     * any unlisted word gives null, while the removal words give NONE.
     */
    public static VipType fromInput(String raw) {
        if (raw == null) {
            return null;
        }
        switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "ESSENCIA":
            case "VIP1":
            case "1":
                return ESSENCIA;
            case "SOBERANO":
            case "VIP2":
            case "2":
                return SOBERANO;
            case "INVOCADOR":
            case "VIP3":
            case "3":
                return INVOCADOR;
            case "NONE":
            case "NENHUM":
            case "REMOVER":
            case "OFF":
                return NONE;
            default:
                return null;
        }
    }
}
