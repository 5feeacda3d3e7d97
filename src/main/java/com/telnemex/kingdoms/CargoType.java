/*
 * Defines the ranks a player can carry, each with an input id, a short team code, a glyph string
 * and typed aliases. fromInput turns command text into a rank, and tabValues lists every id for
 * completion. prefixForTeam, legacyPrefixForTeam and scoreboardTeam give a rank's display prefix
 * and team name, and managedScoreboardTeams collects those team names. NONE is the no-rank value:
 * it has an empty glyph and team code and is left out of the managed team list.
 */
package com.telnemex.kingdoms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public enum CargoType {
    /**
     * Constant order matters: fromInput and tabValues walk values() in this order, so the first
     * constant whose id or alias matches wins.
     */
    NONE("none", "", "", new String[]{"none", "remover"}),
    ADMIN("admin", "adm", "\uE801", new String[]{"admin"}),
    DONO("dono", "don", "\uE800", new String[]{"dono", "owner"}),
    MEMBRO("membro", "mem", "\uE802", new String[]{"membro", "member"}),
    DIAMANTE("diamante", "dia", "\uE804", new String[]{"diamante", "diamond"}),
    FERRO("ferro", "fer", "\uE805", new String[]{"ferro", "iron"}),
    OURO("ouro", "our", "\uE806", new String[]{"ouro", "gold"}),
    PEDRA("pedra", "ped", "\uE807", new String[]{"pedra", "stone"}),
    NOVATO("novato", "nov", "\uE808", new String[]{"novato", "noob"}),
    END("end", "end", "\uE809", new String[]{"end", "fim"}),
    NETHER("nether", "nth", "\uE80A", new String[]{"nether"}),
    ESPACO("espaco", "esp", "\uE80B", new String[]{"espaco", "space"}),
    FOGO("fogo", "fog", "\uE80C", new String[]{"fogo", "fire"}),
    AGUA("agua", "agu", "\uE80D", new String[]{"agua", "water"}),
    AR("ar", "air", "\uE80E", new String[]{"ar", "air"}),
    TWITCH("twitch", "twt", "\uE80F", new String[]{"twitch"}),
    YOUTUBER("youtuber", "ytb", "\uE810", new String[]{"youtuber", "youtube", "yt"}),
    ATIRADOR("atirador", "ati", "\uE811", new String[]{"atirador", "sniper"}),
    COMANDO("comando", "cmd", "\uE812", new String[]{"comando", "command"}),
    CONSTRUTOR("construtor", "cst", "\uE813", new String[]{"construtor", "builder"}),
    LEGEND("legend", "leg", "\uE814", new String[]{"legend", "lendas"}),
    DISCORD("discord", "dsc", "\uE815", new String[]{"discord"}),
    HELPER("helper", "hlp", "\uE816", new String[]{"helper", "ajudante"}),
    REINO("reino", "rei", "\uE817", new String[]{"reino", "kingdom"}),
    MORTO("morto", "mor", "\uE818", new String[]{"morto", "dead"}),
    HACKER("hacker", "hak", "\uE819", new String[]{"hacker"}),
    DESIGNER("designer", "dsn", "\uE81A", new String[]{"designer", "design"}),
    DEV("dev", "dev", "\uE81D", new String[]{"dev"}),
    KILLER("killer", "kil", "\uE81B", new String[]{"killer", "abate"}),
    PIXEL("pixel", "pix", "\uE81C", new String[]{"pixel"});

    private final String id;
    /**
     * Suffix for the scoreboard team name: FERRO's "fer" gives "cg_fer".
     */
    private final String teamCode;
    private final String glyph;
    private final String[] aliases;

    private CargoType(String id, String teamCode, String glyph, String[] aliases) {
        this.id = id;
        this.teamCode = teamCode;
        this.glyph = glyph;
        this.aliases = aliases;
    }

    public String id() {
        return this.id;
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * Gives the glyph plus a trailing space in white, or an empty component for NONE; the team
     * argument does not change the result.
     */
    public Component prefixForTeam(TeamType team) {
        if (this == NONE) {
            return Component.empty();
        }
        return Component.text(this.glyph + " ", NamedTextColor.WHITE);
    }

    /**
     * Only TWITCH and YOUTUBER get a colour other than white.
     */
    public NamedTextColor nameColor() {
        return switch (this) {
            case TWITCH -> NamedTextColor.LIGHT_PURPLE;
            case YOUTUBER -> NamedTextColor.RED;
            default -> NamedTextColor.WHITE;
        };
    }

    public String legacyPrefixForTeam(TeamType team) {
        if (this == NONE) {
            return "";
        }
        return this.glyph + " ";
    }

    /**
     * Always "cg_" plus the team code, whatever team is passed; NONE yields "cg_" alone because
     * its code is empty.
     */
    public String scoreboardTeam(TeamType team) {
        return "cg_" + this.teamCode;
    }

    /**
     * Blank or null input means NONE, while unknown input returns null, so callers must tell "no
     * rank" apart from "no such rank". Input is trimmed and lowercased first, so " Owner " becomes
     * "owner", misses DONO's id "dono", then matches its alias and returns DONO.
     */
    public static CargoType fromInput(String raw) {
        if (raw == null || raw.isBlank()) {
            return NONE;
        }
        String input = raw.trim().toLowerCase(Locale.ROOT);
        for (CargoType cargo : values()) {
            if (cargo.id.equals(input)) {
                return cargo;
            }
            for (String alias : cargo.aliases) {
                if (!alias.equalsIgnoreCase(input)) continue;
                return cargo;
            }
        }
        return null;
    }

    /**
     * Includes "none", since NONE is not skipped; each call builds a new mutable list.
     */
    public static List<String> tabValues() {
        ArrayList<String> values = new ArrayList<String>();
        for (CargoType cargo : values()) {
            values.add(cargo.id);
        }
        return values;
    }

    /**
     * One team name per constant except NONE, built through scoreboardTeam with TeamType.NONE,
     * whose value does not affect the name.
     */
    public static List<String> managedScoreboardTeams() {
        ArrayList<String> values = new ArrayList<String>();
        for (CargoType cargo : values()) {
            if (cargo.isNone()) continue;
            values.add(cargo.scoreboardTeam(TeamType.NONE));
        }
        return values;
    }

}
