/*
 * Routes the main-menu command for player senders to one of two front ends: a mod-side screen for
 * Java mod clients, or a form for Bedrock players. Everyone else is refused with a message. The
 * mod screen is tried first and wins only when opening it reports success. Otherwise Bedrock
 * detection decides between the form and the refusal. When the plugin's Bedrock debug logging is
 * on, each detection result and the chosen route are written to the server log.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.BedrockFormsManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainMenuCommand implements CommandExecutor {

    private final Main plugin;

    public MainMenuCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get a reply and stop here, since every route needs
        // a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }

        BedrockFormsManager bedrockMgr = plugin.getBedrockFormsManager();
        // Both flags are computed once, so the debug log and the routing below see the same
        // values. A null manager counts as not detected.
        boolean javaModClient = plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().isModClient(player);
        boolean bedrockDetected = bedrockMgr != null && bedrockMgr.isBedrockPlayer(player);
        if (plugin.isBedrockDebugLoggingEnabled()) {
            plugin.getLogger().info("[AuraEssentials][MenuDebug][command]"
                    + " player=" + player.getName()
                    + " uuid=" + player.getUniqueId()
                    + " modClient=" + javaModClient
                    + " bedrockDetected=" + bedrockDetected
                    + " server=" + plugin.getServer().getName() + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
            if (bedrockMgr != null) {
                bedrockMgr.logDebug(player, "menu-command");
            } else {
                // With no forms manager there is nothing to ask, so this fallback checks plugin
                // presence itself and reports detection and the API as false.
                plugin.getLogger().info("[AuraEssentials][BedrockDebug][menu-command]"
                        + " player=" + player.getName()
                        + " uuid=" + player.getUniqueId()
                        + " bedrockDetected=false"
                        + " floodgatePluginLoaded=" + plugin.getServer().getPluginManager().isPluginEnabled("floodgate")
                        + " floodgateApiAvailable=false"
                        + " geyserPluginLoaded=" + (plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")
                        || plugin.getServer().getPluginManager().isPluginEnabled("Geyser"))
                        + " server=" + plugin.getServer().getName() + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
            }
        }

        // A mod client whose screen fails to open does not stop here; it falls through to the
        // Bedrock and refusal checks below.
        if (javaModClient && plugin.getJavaModBridgeManager() != null
                && plugin.getJavaModBridgeManager().openMainMenuScreen(player)) {
            if (plugin.isBedrockDebugLoggingEnabled()) {
                plugin.getLogger().info("[AuraEssentials][MenuDebug][route]"
                        + " player=" + player.getName()
                        + " uuid=" + player.getUniqueId()
                        + " route=java_mod");
            }
            return true;
        }

        // Java players without the mod, and mod clients whose screen failed to open, end here with
        // the refusal message.
        if (!bedrockDetected) {
            if (plugin.isBedrockDebugLoggingEnabled()) {
                plugin.getLogger().info("[AuraEssentials][MenuDebug][route]"
                        + " player=" + player.getName()
                        + " uuid=" + player.getUniqueId()
                        + " route=blocked_no_bedrock_no_mod");
            }
            player.sendMessage(plugin.tr("menu.java_or_bedrock_required"));
            return true;
        }

        if (plugin.isBedrockDebugLoggingEnabled()) {
            plugin.getLogger().info("[AuraEssentials][MenuDebug][route]"
                    + " player=" + player.getName()
                    + " uuid=" + player.getUniqueId()
                    + " route=bedrock_form");
        }
        // bedrockMgr is non-null here, because bedrockDetected can only be true when the manager
        // exists.
        bedrockMgr.openMainMenuForm(player);
        return true;
    }
}
