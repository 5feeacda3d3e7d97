/*
 * Links a player's account to Discord. Only players can use it, and only while the bridge manager
 * exists and has linking enabled. A code argument is validated asynchronously, and the result is
 * handled back on the server thread: success notifies the link gate, failure may re-show the
 * Bedrock form. Without arguments, the Java mod link screen is tried first. After that, a player
 * who is not already linked receives a fresh code with click-to-copy chat components and its
 * lifetime.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordLinkCommand implements CommandExecutor {
  
  private final Main plugin;
  
  public DiscordLinkCommand(Main plugin) {
    this.plugin = plugin;
  }
  
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!(sender instanceof Player)) {
      sender.sendMessage(this.plugin.tr("general.players_only"));
      return true;
    } 
    
    Player player = (Player)sender;
    var discordBridgeManager = this.plugin.getDiscordBridgeManager();
    if (discordBridgeManager == null || !discordBridgeManager.isLinkingEnabled()) {
      player.sendMessage(this.plugin.tr("commands.vincular.unavailable"));
      return true;
    } 

    // Only applies with no arguments. When openLinkScreen reports true, the mod screen replaces
    // the chat instructions; otherwise the code falls through to code generation.
    if (args.length == 0 && this.plugin.getJavaModBridgeManager() != null && this.plugin.getJavaModBridgeManager().openLinkScreen(player)) {
      return true;
    }
    // Read once and captured by the async callback. It may be null, so each use is guarded.
    var discordLinkGateManager = this.plugin.getDiscordLinkGateManager();

    // /vincular <codigo> -> valida e conclui o vinculo
    if (args.length >= 1) {
      // Only the first argument is the code; any further arguments are ignored.
      final String code = args[0];
      player.sendMessage(this.plugin.tr("commands.vincular.validating"));
      // The callback hops to the main thread through runTask before touching the player. The
      // player is re-checked for being online because they may have left during validation, and
      // the error is checked before result is read.
      discordBridgeManager.linkPlayerAsync(player, code).whenComplete((result, error) -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
        if (!player.isOnline()) return;
        if (error != null) {
          player.sendMessage(this.plugin.tr("commands.vincular.validate_failed"));
          return;
        }
        if (result.isOk()) {
          player.sendMessage(ChatColor.GREEN + result.getMessage());
          if (discordLinkGateManager != null) discordLinkGateManager.onLinkComplete(player);
        } else {
          // falha: em Bedrock, re-exibe o formulario alem de mostrar o texto
          player.sendMessage(ChatColor.RED + result.getMessage());
          // The form is scheduled only while the gate manager still holds the player and the
          // player is on Bedrock; Java players get the chat text alone.
          if (discordLinkGateManager != null && discordLinkGateManager.isPlayerAwaitingLink(player)
              && this.plugin.getBedrockFormsManager() != null && this.plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            discordLinkGateManager.scheduleBedrockForm(player, 10L, result.getMessage());
          }
        }
      }));
      return true;
    }

    // /vincular (sem args) -> gera codigo e mostra as instrucoes
    if (discordBridgeManager.isLinked(player.getUniqueId())) {
      player.sendMessage(this.plugin.tr("commands.vincular.already_linked"));
      return true;
    }

    // Generate and show instructions (copiavel).
    String code = discordBridgeManager.issueLinkCode(player);
    // A null or blank code is treated as a generation failure.
    if (code == null || code.isBlank()) {
      player.sendMessage(this.plugin.tr("commands.vincular.generate_failed"));
      return true;
    }

    long expireSeconds = discordBridgeManager.getCodeTtlSeconds();

    // Clicking copies the raw code, and hovering shows a translated hint.
    Component codeComp = Component.text(code, NamedTextColor.YELLOW)
        .clickEvent(ClickEvent.copyToClipboard(code))
        .hoverEvent(HoverEvent.showText(Component.text(this.plugin.tr("commands.vincular.copy_code_hover"), NamedTextColor.GRAY)));

    // The DM text is the code prefixed with "vincular ": code ABC gives "vincular ABC", copied on
    // click.
    String dmCmd = "vincular " + code;
    Component dmComp = Component.text(dmCmd, NamedTextColor.AQUA)
        .clickEvent(ClickEvent.copyToClipboard(dmCmd))
        .hoverEvent(HoverEvent.showText(Component.text(this.plugin.tr("commands.vincular.copy_dm_hover"), NamedTextColor.GRAY)));

    player.sendMessage(Component.text(this.plugin.tr("commands.vincular.code_generated_prefix"), NamedTextColor.GREEN).append(codeComp));
    player.sendMessage(Component.text(this.plugin.tr("commands.vincular.dm_prefix"), NamedTextColor.GRAY).append(dmComp));
    // Shows the lifetime in seconds: 300 prints as "300s.".
    player.sendMessage(Component.text(this.plugin.tr("commands.vincular.expires_prefix"), NamedTextColor.GRAY)
        .append(Component.text(expireSeconds + "s", NamedTextColor.WHITE))
        .append(Component.text(".", NamedTextColor.GRAY)));

    return true;
  }
}
