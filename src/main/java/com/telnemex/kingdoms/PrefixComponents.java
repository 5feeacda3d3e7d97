package com.telnemex.kingdoms;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Glyph prefixes shown before player names. Each is the component twin of the matching string in
 * TeamManager.getPrefixString, white so team colours do not tint the glyph.
 */
public final class PrefixComponents {

    public static final Component DONO_PREFIX = glyph("\ue800");
    /** Same prefix as DONO_PREFIX; both names are used for the "dono" team. */
    public static final Component OWNER_PREFIX = DONO_PREFIX;
    public static final Component VIP_PREFIX = glyph("\ue803");
    /**
     * A VIP without a team gets the same glyph as a VIP in a team.
     */
    public static final Component VIP_NO_TEAM_PREFIX = VIP_PREFIX;
    public static final Component NO_TEAM_PREFIX = glyph("\ue802");
    public static final Component DISCORD_PREFIX = glyph("\ue815");

    private PrefixComponents() {
    }

    private static Component glyph(String glyph) {
        // The trailing space keeps the glyph apart from the name that follows it.
        return Component.text(glyph + " ", NamedTextColor.WHITE);
    }
}
