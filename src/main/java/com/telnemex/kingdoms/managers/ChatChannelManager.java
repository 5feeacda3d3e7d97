/*
 * Routes a player's chat message to either a local channel, limited to a radius around the sender,
 * or a server-wide global channel. Every toggle, radius, color and prefix is read from the plugin
 * config on each call. sendChatMessage picks the channel from the choice saved in the player's
 * persistent data container, falling back to the configured default. sendGlobalChat then enforces
 * the enable flag, the permission rule and a per-player cooldown held in a shared concurrent map
 * keyed by UUID. Both broadcast methods filter receivers through canReceiveChat, format each line
 * through deliverChat and log a plain copy to the console, and global broadcasts can also be
 * relayed as plain text to the Discord bridge.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.discord.DiscordBridge;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class ChatChannelManager {

    public enum BedrockChatRenderMode {
        RICH;

        /**
         * Ignores its argument and returns RICH for any input, including null.
         */
        public static BedrockChatRenderMode parse(String value) {
            return RICH;
        }
    }

    private final Main plugin;
    /**
     * Maps a player UUID to the epoch-millisecond time when their global cooldown ends; a player
     * with no entry reads as expiry 0, meaning no cooldown.
     */
    private final Map<UUID, Long> cooldownExpiry = new ConcurrentHashMap<>();
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Key under which the player's chosen channel name is stored in their persistent data
     * container, read by getChannel and written by setChannel.
     */
    private final NamespacedKey defaultChannelKey;

    public ChatChannelManager(Main plugin) {
        this.plugin = plugin;
        this.defaultChannelKey = new NamespacedKey(plugin, "chat_default_channel");
    }

    public boolean isChatModuleEnabled() {
        // A missing module toggle manager counts as enabled, so chat still works when no toggle
        // system is loaded.
        return plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("chat");
    }

    public boolean isLocalChatEnabled() {
        return isChatModuleEnabled() && plugin.getConfig().getBoolean("chat.local.enabled", true);
    }

    public boolean isGlobalChatEnabled() {
        return isChatModuleEnabled() && plugin.getConfig().getBoolean("chat.global.enabled", true);
    }

    public String getDefaultChannel() {
        // Normalizing means any configured value other than "global" (trimmed, any case) yields
        // "local".
        return normalizeChannel(plugin.getConfig().getString("chat.defaultChannel", "local"));
    }

    /**
     * A null player and a missing or blank saved value both fall back to the configured default
     * channel.
     */
    public String getChannel(Player player) {
        if (player == null) {
            return getDefaultChannel();
        }
        String saved = player.getPersistentDataContainer().get(defaultChannelKey, PersistentDataType.STRING);
        if (saved == null || saved.isBlank()) {
            return getDefaultChannel();
        }
        return normalizeChannel(saved);
    }

    public void setChannel(Player player, String channel) {
        if (player == null) {
            return;
        }
        // The value is normalized before storing, so this method only ever writes "local" or
        // "global".
        player.getPersistentDataContainer().set(defaultChannelKey, PersistentDataType.STRING, normalizeChannel(channel));
    }

    /**
     * Maps any input to exactly one of two channel names: " GLOBAL " becomes "global", while "foo"
     * or null become "local".
     */
    private String normalizeChannel(String value) {
        if (value == null) {
            return "local";
        }
        return value.trim().equalsIgnoreCase("global") ? "global" : "local";
    }

    public boolean isDefaultChannelGlobal() {
        return "global".equals(getDefaultChannel());
    }

    public boolean isGlobalChannel(Player player) {
        return "global".equals(getChannel(player));
    }

    public boolean shouldHandleChat() {
        // Chat is also handled when both channels are off but Bedrock players are excluded from
        // vanilla chat, so the Bedrock filter in canReceiveChat still applies.
        return isChatModuleEnabled() && (isLocalChatEnabled() || isGlobalChatEnabled() || !receivesVanillaChat());
    }

    public boolean receivesVanillaChat() {
        return plugin.getConfig().getBoolean("chat.bedrock.receiveVanillaChat", true);
    }

    public BedrockChatRenderMode getBedrockRenderMode() {
        return BedrockChatRenderMode.RICH;
    }

    /**
     * Global sending is open to everyone unless chat.global.blockMembers is true; then the
     * configured permission or the bypass permission is required.
     */
    public boolean canSendGlobal(Player player) {
        if (player == null) {
            return false;
        }
        if (!isGlobalChatEnabled()) {
            return false;
        }
        boolean blockMembers = plugin.getConfig().getBoolean("chat.global.blockMembers", false);
        if (!blockMembers) {
            return true;
        }
        String permission = plugin.getConfig().getString("chat.global.permission", "kingdoms.chat.global");
        return player.hasPermission(permission) || player.hasPermission("kingdoms.chat.global.bypass");
    }

    /**
     * Returns milliseconds left. The bypass permission or a cooldown of zero or less gives 0.
     * Example: with cooldownSeconds 3, a message sent at t=10000 stores expiry 13000, so at
     * t=11500 this returns 1500.
     */
    public long getGlobalCooldownRemaining(Player player) {
        if (player == null || player.hasPermission("kingdoms.chat.global.bypass")) {
            return 0L;
        }
        // A negative configured value is clamped to 0, which disables the cooldown.
        long cooldownSeconds = Math.max(0L, plugin.getConfig().getLong("chat.global.cooldownSeconds", 3L));
        long cooldownMillis = cooldownSeconds * 1000L;
        if (cooldownMillis <= 0L) {
            return 0L;
        }
        long expiry = cooldownExpiry.getOrDefault(player.getUniqueId(), 0L);
        return Math.max(0L, expiry - System.currentTimeMillis());
    }

    /**
     * Records expiry as now plus the cooldown; it is skipped for bypass players or a zero
     * cooldown, so those players never get a map entry.
     */
    public void startGlobalCooldown(Player player) {
        if (player == null || player.hasPermission("kingdoms.chat.global.bypass")) {
            return;
        }
        long cooldownSeconds = Math.max(0L, plugin.getConfig().getLong("chat.global.cooldownSeconds", 3L));
        long cooldownMillis = cooldownSeconds * 1000L;
        if (cooldownMillis > 0L) {
            cooldownExpiry.put(player.getUniqueId(), System.currentTimeMillis() + cooldownMillis);
        }
    }

    /**
     * Routing order: a sender with chat disabled is told so and nothing is sent; a global-channel
     * sender goes to sendGlobalChat; otherwise local is used if enabled, else global if enabled,
     * else an error is shown. A local-channel player therefore still speaks globally when local
     * chat is off.
     */
    public void sendChatMessage(Player sender, Component colored) {
        if (sender == null || colored == null) {
            return;
        }
        if (hasChatDisabled(sender)) {
            sender.sendMessage(Component.text("Seu chat esta desativado. Use /desativar chat para ativar novamente.", NamedTextColor.RED));
            return;
        }
        if (isGlobalChannel(sender)) {
            sendGlobalChat(sender, colored);
            return;
        }
        if (isLocalChatEnabled()) {
            broadcastLocal(sender, colored, true);
            return;
        }
        if (isGlobalChatEnabled()) {
            sendGlobalChat(sender, colored);
            return;
        }
        sender.sendMessage(Component.text("O chat local e global estao desativados.", NamedTextColor.RED));
    }

    /**
     * Checks run in the order enable, permission, cooldown. The cooldown starts only after all of
     * them pass, right before broadcasting, so rejected attempts do not reset the timer.
     */
    public void sendGlobalChat(Player sender, Component colored) {
        if (!isGlobalChatEnabled()) {
            sender.sendMessage(Component.text("O chat global nao esta ativo.", NamedTextColor.RED));
            return;
        }
        if (!canSendGlobal(sender)) {
            sender.sendMessage(Component.text("O chat global esta bloqueado para membros.", NamedTextColor.RED));
            return;
        }
        long remaining = getGlobalCooldownRemaining(sender);
        if (remaining > 0L) {
            // Rounds the remaining milliseconds up to whole seconds, with a minimum of 1: 1500
            // gives (1500+999)/1000 = 2, and 1 gives 1.
            long seconds = Math.max(1L, (remaining + 999L) / 1000L);
            sender.sendMessage(Component.text("Aguarde " + seconds + "s para usar o global novamente.", NamedTextColor.YELLOW));
            return;
        }
        startGlobalCooldown(sender);
        broadcastGlobal(sender, colored, true);
    }

    /**
     * Returns how many online players were sent the line.
     */
    public int broadcastLocal(Player sender, Component colored, boolean notifySender) {
        if (sender == null || colored == null) {
            return 0;
        }
        Location origin = sender.getLocation();
        // The radius is at least 1 block and defaults to 100.
        double radius = Math.max(1D, plugin.getConfig().getDouble("chat.local.radius", 100D));
        boolean sameWorldOnly = plugin.getConfig().getBoolean("chat.local.sameWorldOnly", true);
        int delivered = 0;
        for (Player receiver : Bukkit.getOnlinePlayers()) {
            if (hasChatDisabled(receiver)) {
                continue;
            }
            if (!canReceiveChat(receiver)) {
                continue;
            }
            if (!isWithinRange(sender, receiver, origin, radius, sameWorldOnly)) {
                continue;
            }
            // applyColorPrefix flattens the message to plain text recolored with the configured
            // color, so recipients lose the component's own formatting, while the console log
            // below uses the original component.
            deliverChat(receiver, sender, applyColorPrefix(colored, plugin.getConfig().getString("chat.local.messageColor", "&7")), plugin.getConfig().getString("chat.local.prefix", "&8[Local] "));
            delivered++;
        }
        logToConsole(sender, "[Local] ", colored);
        // The sender is always in range of themself (see isWithinRange), so they are normally
        // counted; a count of 1 or less means nobody else heard the message.
        if (notifySender && delivered <= 1) {
            sender.sendMessage(legacySerializer.deserialize(plugin.getConfig().getString("chat.local.noReceiversMessage", "&7Ninguem por perto ouviu sua mensagem.")));
        }
        return delivered;
    }

    /**
     * Has no range check: every online player who passes the disabled and Bedrock filters receives
     * the line. The Discord relay gets only the plain text of the message body, with the sender
     * passed separately.
     */
    public int broadcastGlobal(Player sender, Component colored, boolean relayToDiscord) {
        if (sender == null || colored == null) {
            return 0;
        }
        int delivered = 0;
        for (Player receiver : Bukkit.getOnlinePlayers()) {
            if (hasChatDisabled(receiver)) {
                continue;
            }
            if (!canReceiveChat(receiver)) {
                continue;
            }
            deliverChat(receiver, sender, applyColorPrefix(colored, plugin.getConfig().getString("chat.global.messageColor", "&7")), plugin.getConfig().getString("chat.global.prefix", "&8[Global] "));
            delivered++;
        }
        logToConsole(sender, "[Global] ", colored);
        if (relayToDiscord) {
            DiscordBridge discordBridge = plugin.getDiscordBridgeManager();
            if (discordBridge != null && discordBridge.isBridgeActive()) {
                discordBridge.relayChatToDiscord(sender, PlainTextComponentSerializer.plainText().serialize(colored));
            }
        }
        return delivered;
    }

    /**
     * Public wrapper that reads the same radius and world settings as broadcastLocal, so callers
     * elsewhere apply identical range rules.
     */
    public boolean isWithinLocalRange(Player sender, Player receiver) {
        if (sender == null || receiver == null) {
            return false;
        }
        Location origin = sender.getLocation();
        double radius = Math.max(1D, plugin.getConfig().getDouble("chat.local.radius", 100D));
        boolean sameWorldOnly = plugin.getConfig().getBoolean("chat.local.sameWorldOnly", true);
        return isWithinRange(sender, receiver, origin, radius, sameWorldOnly);
    }

    /**
     * The sender is always in range of themself, and this is decided before any world check. Even
     * with sameWorldOnly false, a receiver in another world is rejected by the
     * origin-versus-receiver world comparison. Comparing squared distances avoids a square root:
     * with radius 100, a receiver 90 blocks away gives 8100 <= 10000.
     */
    private boolean isWithinRange(Player sender, Player receiver, Location origin, double radius, boolean sameWorldOnly) {
        if (sender == null || receiver == null || origin == null) {
            return false;
        }
        if (sender.getUniqueId().equals(receiver.getUniqueId())) {
            return true;
        }
        if (sameWorldOnly && !sender.getWorld().equals(receiver.getWorld())) {
            return false;
        }
        Location receiverLocation = receiver.getLocation();
        if (origin.getWorld() == null || receiverLocation.getWorld() == null || !origin.getWorld().equals(receiverLocation.getWorld())) {
            return false;
        }
        return origin.distanceSquared(receiverLocation) <= (radius * radius);
    }

    /**
     * Bedrock players are excluded only when chat.bedrock.receiveVanillaChat is false.
     */
    public boolean canReceiveChat(Player receiver) {
        if (receiver == null) {
            return false;
        }
        if (hasChatDisabled(receiver)) {
            return false;
        }
        if (!receivesVanillaChat() && isBedrockPlayer(receiver)) {
            return false;
        }
        return true;
    }

    /**
     * A missing preference manager is treated as chat enabled for everyone.
     */
    public boolean hasChatDisabled(Player player) {
        return player != null
                && plugin.getPlayerPreferenceManager() != null
                && plugin.getPlayerPreferenceManager().isChatDisabled(player);
    }

    public Component formatChatLine(Player sender, Component colored, String prefix) {
        return formatChatLineFrom(sender, colored, prefix, null);
    }

    /**
     * The default body is the white name, a gray ": " and then the message. If a prefix visual
     * manager exists, its formatChat output replaces that body completely; any Throwable it raises
     * is swallowed and the default body is kept. A null or blank prefix adds nothing; otherwise
     * the ampersand-coded prefix is parsed and placed in front.
     */
    public Component formatChatLineFrom(Player sender, Component colored, String prefix, Player viewer) {
        Component body = decorateWithName(sender, colored);
        try {
            PrefixVisualManager prefixVisual = plugin.getPrefixVisualManager();
            if (prefixVisual != null) {
                body = prefixVisual.formatChat(sender, colored);
            }
        } catch (Throwable ignored) {}
        String resolvedPrefix = prefix == null ? "" : prefix;
        Component prefixComponent = resolvedPrefix.isBlank()
                ? Component.empty()
                : legacySerializer.deserialize(resolvedPrefix);
        return resolvedPrefix.isBlank() ? body : prefixComponent.append(body);
    }

    /**
     * Any null argument makes this return without sending.
     */
    public void deliverChat(Player receiver, Player sender, Component colored, String prefix) {
        if (receiver == null || sender == null || colored == null) {
            return;
        }
        receiver.sendMessage(formatChatLineFrom(sender, colored, prefix, receiver));
    }

    private Component renderBedrockLine(Player receiver, Component body, String prefix, BedrockChatRenderMode mode) {
        return legacySerializer.deserialize(buildBedrockText(receiver, body, prefix, mode));
    }

    /**
     * Builds an ampersand-coded string in the form prefix, then the receiver's name, then "&7: ",
     * then the body serialized back to legacy codes.
     */
    private String buildBedrockText(Player receiver, Component body, String prefix, BedrockChatRenderMode mode) {
        String plainNick = receiver.getName();
        String legacyMessage = body == null ? "" : legacySerializer.serialize(body);
        String safePrefix = prefix == null ? "" : prefix;
        return safePrefix + plainNick + "&7: " + legacyMessage;
    }

    private void sendColored(Player player, String text) {
        // Sends a legacy string with ampersand codes translated; null becomes an empty line.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', text == null ? "" : text));
    }

    private Component decorateWithName(Player sender, Component colored) {
        return Component.text(sender.getName(), NamedTextColor.WHITE)
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(colored);
    }

    /**
     * A blank, "none" or "off" color returns the message unchanged. Otherwise the text is
     * flattened to plain and reparsed with the color code in front: "gray" resolves to "&7", so
     * "&7hello" renders as gray "hello". Any ampersand codes typed inside the message are parsed
     * at this step too.
     */
    private Component applyColorPrefix(Component colored, String rawPrefix) {
        if (colored == null) return Component.empty();
        String resolved = resolveColorCode(rawPrefix);
        if (resolved.isBlank()) return colored;
        // Converte para texto puro e reaplica com a cor resolvida no início.
        String plain = PlainTextComponentSerializer.plainText().serialize(colored);
        return legacySerializer.deserialize(resolved + plain);
    }

    /**
     * Translates English and Portuguese color names to legacy codes, for example " Laranja "
     * becomes "&6". Input that already starts with &, §, <# or &#, and any unknown name, is
     * returned trimmed but otherwise unchanged.
     */
    private String resolveColorCode(String input) {
        if (input == null) return "";
        input = input.trim();
        if (input.isBlank() || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("off")) return "";
        if (input.startsWith("&") || input.startsWith("§") || input.startsWith("<#") || input.startsWith("&#")) {
            return input; // já parece código
        }
        String lower = input.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "gray", "grey", "cinza" -> { return "&7"; }
            case "dark_gray", "dark-grey", "cinza_escuro" -> { return "&8"; }
            case "yellow", "amarelo" -> { return "&e"; }
            case "gold", "orange", "laranja", "dourado" -> { return "&6"; }
            case "white", "branco" -> { return "&f"; }
            case "green", "verde" -> { return "&a"; }
            case "aqua", "cyan", "ciano", "azul_claro" -> { return "&b"; }
            default -> { return input; }
        }
    }

    /**
     * A player counts as Bedrock if the auth manager recognizes the name or the forms manager
     * reports them; if either manager is missing, that check simply does not match.
     */
    public boolean isBedrockPlayer(Player player) {
        if (player == null) {
            return false;
        }

        AuthManager authManager = plugin.getAuthManager();
        if (authManager != null && authManager.isBedrockName(player.getName())) {
            return true;
        }

        return plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player);
    }

    /**
     * Writes an uncolored line such as "[Local] Steve: hi" using the component's plain text.
     */
    private void logToConsole(Player sender, String prefix, Component colored) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String plain = PlainTextComponentSerializer.plainText().serialize(colored);
        console.sendMessage(prefix + sender.getName() + ": " + plain);
    }
}
