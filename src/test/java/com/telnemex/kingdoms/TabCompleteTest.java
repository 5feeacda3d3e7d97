/*
 * Tab completion tests that build the argument array the way a client would and call the
 * registered command directly. They check that suggestions depend on the argument position, on
 * stored data (homes, warps, pending teleport requests), on the typed prefix, on the player's
 * permissions and on whether an English alias was used.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnemex.standin.StandinPlayer;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class TabCompleteTest extends PluginTestBase {

    private List<String> complete(StandinPlayer who, String line) {
        // The limit of -1 keeps the trailing empty string, so "tpa " becomes the arguments [""]
        // (completing a blank argument), while "home c" gives ["c"].
        String[] parts = line.split(" ", -1);
        return server.getCommandMap().getCommand(parts[0]).tabComplete(who, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Test
    void suggestionsFollowTheArgumentsTheDataAndTheTypedPrefix() throws Exception {
        StandinPlayer owner = loggedIn("Owner");
        owner.setOp(true);
        StandinPlayer steve = loggedIn("Steve");
        server.command(steve, "/sethome casa");
        server.command(steve, "/tpa Owner");

        // The sender is left out of the player list.
        assertEquals(List.of("Owner"), complete(steve, "tpa "));
        // Only players with a pending request to the owner are suggested.
        assertEquals(List.of("Steve"), complete(owner, "aceitar "));
        assertEquals(List.of("casa"), complete(steve, "home c"));
        assertEquals(List.of("criativo"), complete(owner, "gm c"));
        // The rank names come back in a fixed order, ending with "none".
        assertEquals(List.of("essencia", "soberano", "invocador", "none"), complete(owner, "setvip Steve "));
        assertEquals(List.of("on", "off"), complete(owner, "aurasetup toggle loja "));
        List<String> first = complete(owner, "aurasetup ");
        // The first-level suggestions contain no duplicates.
        assertEquals(first.stream().distinct().toList(), first);
    }

    @Test
    void staffCommandsSuggestNothingToPlayersAndEnglishAliasesGetEnglishWords() throws Exception {
        StandinPlayer owner = loggedIn("Owner");
        owner.setOp(true);
        StandinPlayer steve = loggedIn("Steve");
        server.command(owner, "/setwarp arena");
        server.command(owner, "/setwarp lobby_login");

        // Players without staff rights get no suggestions for staff commands.
        assertEquals(List.of(), complete(steve, "setvip "));
        assertEquals(List.of(), complete(steve, "aurasetup "));
        assertEquals(List.of("arena"), complete(steve, "warp "));
        // The lobby warp is hidden from players but shown to staff, and the list is sorted because
        // its order is not asserted.
        assertEquals(List.of("arena", "lobby_login"), complete(owner, "warp ").stream().sorted().toList());
        assertEquals(List.of("listar", "comprar", "vender", "remover"), complete(steve, "loja "));
        // The alias that was typed decides the language of the suggestions.
        assertEquals(List.of("list", "buy", "sell", "remove"), complete(steve, "shop "));
    }
}
