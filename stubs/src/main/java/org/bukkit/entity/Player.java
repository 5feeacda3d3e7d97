// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.inventory.InventoryView;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    InetSocketAddress getAddress();
    void setDisplayName(String name);
    Component displayName();
    void displayName(Component name);
    void playerListName(Component name);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    void setFlying(boolean value);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);
    void hidePlayer(Plugin plugin, Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean performCommand(String command);
    void showPlayer(Plugin plugin, Player player);
    void kickPlayer(String message);
    void transfer(String host, int port);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void setResourcePack(String url, String hash, boolean required, Component resourcePackPrompt);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Entity entity, Sound sound, SoundCategory category, float volume, float pitch);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    void updateCommands();
    void updateInventory();
    int getStatistic(Statistic statistic);
    void giveExp(int amount);
    boolean isSneaking();
    void setSneaking(boolean sneak);
    InventoryView openWorkbench(Location location, boolean force);
    InventoryView openAnvil(Location location, boolean force);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
