/*
 * Drives the crate feature end to end on the test server. An operator turns a placed stone block
 * into crate "comum" and stores his held stack as its reward. Other players then open it with a
 * key, or receive keys from the hourly timer. Each check compares the last chat line a player got
 * with the translated text, or counts items in the inventory.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnemex.standin.StandinPlayer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CrateTest extends PluginTestBase {

    /** An admin at the spawn makes the stone block at 0 65 2 (in front of his eyes) crate "comum" with a diamond reward. */
    private StandinPlayer crate() throws Exception {
        StandinPlayer admin = loggedIn("Admin");
        admin.setOp(true);
        server.move(admin, new Location(admin.getWorld(), 0.5, 64, 0.5));
        server.placeBlock(admin, 0, 65, 2, Material.STONE);
        server.command(admin, "/caixa criar comum");
        admin.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 2));
        server.command(admin, "/caixa premios comum");
        return admin;
    }

    /**
     * Adds up the amounts of every stack of the given material across all inventory slots and
     * skips empty slots, so stacks of 1 and 3 give 4.
     */
    private static int count(StandinPlayer player, Material material) {
        int n = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) n += stack.getAmount();
        }
        return n;
    }

    @Test
    void keyOpensCrateForAReward() throws Exception {
        StandinPlayer admin = crate();
        // The amount here is 1 because one stack was stored, while the reward message below
        // reports the 2 diamonds inside that stack.
        assertEquals(text("crate.rewards_saved", "crate", "comum", "amount", "1"), last(admin));
        StandinPlayer steve = loggedIn("Steve");
        server.rightClickBlock(steve, 0, 65, 2);
        assertEquals(text("crate.need_key", "crate", "comum"), last(steve));
        server.command(admin, "/caixa darchave Steve comum 1");
        assertEquals(Material.TRIPWIRE_HOOK, steve.getInventory().getItemInMainHand().getType());
        server.rightClickBlock(steve, 0, 65, 2);
        assertEquals(text("crate.reward", "amount", "2", "item", "diamond", "crate", "comum"), last(steve));
        assertEquals(2, count(steve, Material.DIAMOND));
        // Opening the crate used up the single key.
        assertEquals(0, count(steve, Material.TRIPWIRE_HOOK));
    }

    @Test
    void timerHandsOutKeysEveryHourAndTheNpcActionShowsThem() throws Exception {
        crate();
        StandinPlayer steve = loggedIn("Steve");
        // 72,000 ticks at the game's 20 ticks per second make one hour, enough for one timer key.
        server.tick(72_000);
        assertEquals(text("crate.key_received", "amount", "1", "crate", "comum"), last(steve));
        assertEquals(1, count(steve, Material.TRIPWIRE_HOOK));
        steve.performCommand("caixa");
        assertEquals(text("crate.keys_line", "crate", "comum", "amount", "1"), last(steve));
    }
}
