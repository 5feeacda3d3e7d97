/*
 * Connects a JDA bot to the Bukkit server in both directions: chat, join, quit, advancement and
 * death events go to a Discord chat channel as embeds, and Discord messages are broadcast in game.
 * It also links Minecraft accounts to Discord accounts in two ways: a code issued in game and sent
 * to the bot by DM, or a LINK_REQUEST code posted in a control channel that the player types in
 * game. Both ways end in syncLinkedMember, which swaps the linked and unlinked roles and sets a
 * nickname; the control-channel way also posts a LINK_DONE reply. The relay methods do nothing
 * until isConnected is true, and that happens only after the async awaitReady in start finishes.
 * JDA requests are queued without waiting, and their failures are logged under one 30-second
 * cooldown shared with warnMissingMessageContent.
 */
package com.telnemex.kingdoms.discord;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.PrefixComponents;
import com.telnemex.kingdoms.TeamType;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestAction;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DiscordBridge {

    /**
     * The two channel defaults apply only when the matching config value is missing or not
     * positive. The guild and role IDs are fixed, so requests for any other guild are dropped and
     * role changes always target these roles.
     */
    private static final long chatChannelDefaultId = 1468420374768390186L;
    private static final long guildId = 1467346816403243233L;
    private static final long linkedRoleId = 1468380183273934858L;
    private static final long unlinkedRoleId = 1467953350908711025L;
    private static final long controlChannelDefaultId = 1481065517090472137L;
    private static final long youtuberRoleId = 1481057016855138524L;
    private static final long twitchRoleId = 1481057045036793988L;
    /**
     * Prefixes of the pipe-separated control-channel protocol: LINK_REQUEST lines are read by
     * handleControlMessage and findLinkCodeInHistory, and LINK_DONE lines are written by
     * sendLinkDoneNotice.
     */
    private static final String linkRequestPrefix = "LINK_REQUEST|";
    private static final String linkDonePrefix = "LINK_DONE|";

    /**
     * Limit applied by sanitizeMessage to chat lines, embed descriptions and DMs.
     */
    private static final int maxMessageLength = 600;
    private static final String serverOnlineIcon = "🔌";
    private static final String serverStartedMessage = serverOnlineIcon + " **Servidor iniciado**";
    private static final String serverSleepingMessage = "🦊💤 **Servidor dormindo, entre para me acordar.**";
    private final Main plugin;
    /**
     * Set in start and cleared by shutdown or disconnectQuietly. A non-null client alone does not
     * make the bridge usable; see isConnected.
     */
    private JDA jda;
    /**
     * Written from the async task in start and read from server and JDA threads, hence volatile.
     * It becomes true only after awaitReady returns.
     */
    private volatile boolean ready;
    /**
     * One timestamp shared by warnMissingMessageContent and logConnectionError, so a warning from
     * either one silences both for warningCooldownMs.
     */
    private volatile long lastWarningTime;
    private static final int brandColor = 0x5865F2;

    /**
     * Filled once in the constructor from the bundled properties file and only read afterwards. It
     * stays empty if the file is missing or unreadable.
     */
    private final Map<String, String> advancementTranslations = new HashMap<>();

    /**
     * linkStore holds the player-to-Discord links and the codes issued in game. codeRegistry holds
     * requests that arrive through the control channel and records when one of them is used.
     */
    private final DiscordLinkManager linkStore;
    private final ExternalLinkStore codeRegistry;

    /**
     * For example, after a warning at t=0 ms, one at t=20000 ms is dropped and one at t=30000 ms
     * is logged.
     */
    private static final long warningCooldownMs = 30_000L;

    /**
     * The advancement dictionary loads here rather than in start, so advancement names can still
     * be formatted when the bot never connects.
     */
    public DiscordBridge(Main plugin) {
        this.plugin = plugin;
        this.linkStore = new DiscordLinkManager(plugin);
        this.codeRegistry = new ExternalLinkStore(plugin);
        loadAdvancementDictionary();
    }

    public void start() {
        String token = getBotToken();
        // A blank or placeholder token leaves jda null. isConnected then stays false, and every
        // relay method returns early.
        if (token.isBlank() || token.equals(plugin.discordBotTokenPlaceholder())) {
            plugin.getLogger().warning(
                    "Discord bridge desativado: token nao configurado em discordLink.botToken.");
            return;
        }

        try {
            // createLight keeps caching minimal. MESSAGE_CONTENT lets message text reach the
            // listener, and GUILD_MEMBERS allows the member retrievals used for roles and
            // nicknames.
            JDABuilder builder = JDABuilder.createLight(
                token,
                GatewayIntent.GUILD_MESSAGES,
                GatewayIntent.MESSAGE_CONTENT,
                GatewayIntent.DIRECT_MESSAGES,
                GatewayIntent.GUILD_MEMBERS);
            builder.addEventListeners(new DiscordMessageListener(this));
            // build returns while login continues in the background, so at this point the client
            // exists but is not ready.
            jda = builder.build();

            // awaitReady blocks, so it runs on a Bukkit async thread to keep the server thread
            // free. ready is set, and the startup message is sent, only after awaitReady returns.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    jda.awaitReady();
                    ready = true;
                    jda.getPresence().setPresence(OnlineStatus.ONLINE,
                            Activity.playing(serverOnlineIcon + " Servidor Online"));
                    plugin.getLogger().info("Discord bridge conectado.");
                    sendToChatChannel(serverStartedMessage);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag. ready stays false, so the bridge reports itself
                    // disconnected.
                    Thread.currentThread().interrupt();
                } catch (InvalidTokenException ex) {
                    plugin.getLogger().warning(
                        "Token do bot Discord invalido. Atualize discordLink.botToken no menu/configuracao."
                    );
                    // An invalid token detected during login: the half-started client is shut down
                    // and cleared.
                    disconnectQuietly();
                } catch (Exception ex) {
                    plugin.getLogger().warning("Falha ao iniciar Discord bridge: " + ex.getMessage());
                    disconnectQuietly();
                }
            });
        } catch (InvalidTokenException ex) {
            // Failures raised by build itself: the state is cleared so isConnected reports false.
            ready = false;
            jda = null;
            plugin.getLogger().warning(
                "Token do bot Discord invalido. Atualize discordLink.botToken no menu/configuracao."
            );
        } catch (Exception ex) {
            ready = false;
            jda = null;
            plugin.getLogger().warning("Erro ao criar cliente Discord: " + ex.getMessage());
        }
    }

    public void shutdown() {
        // Without a client, only the link store needs shutting down.
        if (jda == null) {
            linkStore.shutdown();
            return;
        }
        try {
            // shutdown, unlike shutdownNow, still sends the queued goodbye message; the wait for it is
            // bounded. Any exception is swallowed so that shutdown always completes.
            sendToChatChannel(serverSleepingMessage);
            jda.shutdown();
            jda.awaitShutdown(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        } finally {
            ready = false;
            jda = null;
            linkStore.shutdown();
        }
    }

    /**
     * All three checks are needed. ready covers the window before awaitReady, the null check
     * covers a disabled or shut-down bridge, and the status check catches a gateway connection
     * that dropped after startup.
     */
    public boolean isConnected() {
        return ready && jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    /**
     * isBridgeActive, isBridgeUsable, isBridgeReady and isLinkingEnabled all return isConnected.
     */
    public boolean isBridgeActive() {
        return isConnected();
    }

    public boolean isBridgeUsable() {
        return isConnected();
    }

    /**
     * Limited by the shared cooldown, so a burst of empty messages produces at most one log line
     * per 30 seconds.
     */
    public void warnMissingMessageContent() {
        long now = System.currentTimeMillis();
        if (now - lastWarningTime < warningCooldownMs) {
            return;
        }
        lastWarningTime = now;
        plugin.getLogger().warning(
                "Mensagem do Discord chegou sem conteudo. Verifique se o Message Content Intent esta habilitado no portal do bot e se o bot tem permissao de ler mensagens no canal "
                        + getChatChannelId() + ".");
    }

    public boolean isBridgeReady() {
        return isConnected();
    }

    private String getBotToken() {
        // The placeholder default makes a missing key look like an unconfigured token to start. A
        // null value becomes empty, and whitespace is trimmed.
        String token = plugin.getConfig().getString("discordLink.botToken", plugin.discordBotTokenPlaceholder());
        return token == null ? "" : token.trim();
    }

    /**
     * Used when startup fails on the async thread. shutdownNow drops queued requests, and any
     * throwable is ignored so the fields are always reset.
     */
    private void disconnectQuietly() {
        ready = false;
        if (jda != null) {
            try {
                jda.shutdownNow();
            } catch (Throwable ignored) {
            }
        }
        jda = null;
    }

    public long getChatChannelId() {
        // Zero or a negative value, including the 0 default for a missing key, selects the
        // built-in default channel.
        long configured = plugin.getConfig().getLong("discordLink.chatChannelId", 0L);
        return configured > 0 ? configured : chatChannelDefaultId;
    }

    public long getControlChannelId() {
        long configured = plugin.getConfig().getLong("discordLink.controlChannelId", 0L);
        return configured > 0 ? configured : controlChannelDefaultId;
    }

    /**
     * Returns null for a null player. Otherwise linkStore issues the code, which the player then
     * sends to the bot by DM; handleDirectMessage receives it.
     */
    public String issueLinkCode(Player player) {
        if (player == null) {
            return null;
        }
        return linkStore.issueCode(player);
    }

    /**
     * A null UUID counts as not linked.
     */
    public boolean isLinked(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return linkStore.isLinked(uuid);
    }

    /**
     * Falls back in order: the guild member's effective name, that member's username, a cached
     * user's name, and finally the raw Discord ID. It returns null only when the player has no
     * link.
     */
    public String getDiscordDisplayName(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String discordId = linkStore.getDiscordId(uuid);
        if (discordId == null || discordId.isBlank()) {
            return null;
        }
        // Only cached members and users can supply a name here, so the raw ID may be returned
        // while the caches are still empty.
        Member member = resolveMember(jda == null ? null : jda.getGuildById(guildId), discordId);
        if (member != null) {
            String effective = member.getEffectiveName();
            if (effective != null && !effective.isBlank()) {
                return effective;
            }
            User memberUser = member.getUser();
            if (memberUser != null && memberUser.getName() != null && !memberUser.getName().isBlank()) {
                return memberUser.getName();
            }
        }
        User user = resolveUser(discordId);
        if (user != null && user.getName() != null && !user.getName().isBlank()) {
            return user.getName();
        }
        return discordId;
    }

    public long getCodeTtlSeconds() {
        return linkStore.getCodeTtlSeconds();
    }

    public boolean unlink(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        // linkStore.unlink returns the Discord ID that was removed, or null or blank when the
        // player had no link.
        String discordId = linkStore.unlink(uuid);
        if (discordId == null || discordId.isBlank()) {
            return false;
        }
        // The local link is already gone at this point. Role changes are attempted only while
        // connected and when the member is cached, and the method returns true even when they are
        // skipped.
        if (isConnected()) {
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                Member member = resolveMember(guild, discordId);
                if (member != null) {
                    applyUnlinkRoles(guild, member);
                }
            }
        }
        return true;
    }

    public boolean isLinkingEnabled() {
        return isConnected();
    }

    /**
     * Links the player using a code posted to the control channel. The checks run in order, so the
     * cheap rejections happen before any Discord lookup.
     */
    public CommandResult linkPlayer(Player player, String code) {
        if (player == null) {
            return new CommandResult(false, "Somente jogadores.");
        }
        if (!isLinkingEnabled()) {
            return new CommandResult(false, "Vinculo com Discord indisponivel no momento.");
        }
        if (linkStore.isLinked(player.getUniqueId())) {
            return new CommandResult(false, "Sua conta ja esta vinculada ao Discord.");
        }

        // The local registry is checked first. Only on a miss is the control channel history
        // searched, which finds requests that were posted but never reached handleControlMessage.
        ExternalLinkStore.PendingRequest request = codeRegistry.findPending(code);
        if (request == null) {
            request = findLinkCodeInHistory(code);
        }
        // When the code is not found, a control-channel problem (no client, or no access to the
        // channel) is reported instead of the generic message.
        if (request == null) {
            String problem = getControlChannelProblem();
            if (problem != null) {
                return new CommandResult(false, problem);
            }
            return new CommandResult(false, "Codigo invalido, usado ou expirado.");
        }

        // The link is stored before anything changes on Discord. If storing fails, nothing else
        // runs and the code is not marked as used.
        DiscordLinkManager.LinkResult result = linkStore.linkAccount(player.getUniqueId(),
            player.getName(),
            request.getDiscordUserId());
        if (!result.isOk()) {
            return new CommandResult(false, result.getMessage());
        }
        // The fallback name is blank here because syncLinkedMember looks the Discord name up in
        // the user cache.
        String summary = syncLinkedMember(request.getDiscordUserId(),
            "",
            player.getUniqueId(),
            player.getName());

        // Marks the code as used, then posts LINK_DONE to the control channel so the request's
        // originator can see it completed.
        codeRegistry.markLinked(request.getCode(), player.getUniqueId(), player.getName());
        sendLinkDoneNotice(request.getCode(), request.getDiscordUserId(), player);
        StringBuilder message = new StringBuilder("Conta vinculada com sucesso.");
        if (summary != null && !summary.isBlank()) {
            message.append(' ').append(summary);
        }
        return new CommandResult(true, message.toString());
    }

    /**
     * supplyAsync without an executor runs on the common ForkJoinPool. This keeps the blocking
     * history lookup off the server thread, while runOnMainThread still hops to the server thread
     * for the team lookup.
     */
    public CompletableFuture<CommandResult> linkPlayerAsync(Player player, String code) {
        return CompletableFuture.supplyAsync(() -> linkPlayer(player, code));
    }

    /**
     * Returns a message for the player, or null when the control channel is reachable.
     */
    private String getControlChannelProblem() {
        long controlChannelId = getControlChannelId();
        if (controlChannelId <= 0L) {
            return "Canal de controle do Discord nao configurado no servidor.";
        }
        if (jda == null) {
            return "Bot do plugin ainda nao conectou no Discord.";
        }
        if (jda.getTextChannelById(controlChannelId) == null) {
            return "O bot do plugin nao consegue acessar o canal de controle do Discord.";
        }
        return null;
    }

    // Expected format: LINK_REQUEST|code|discordId|guildId|createdAt|expiresAt
    public void handleControlMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        // Lines that are not requests are ignored, including the bridge's own LINK_DONE notices.
        if (!isLinkRequest(message)) {
            return;
        }
        // The limit of -1 keeps trailing empty fields. For example, "LINK_REQUEST|AB12|123|g|1|"
        // still yields 6 parts, and its empty expiresAt parses to 0.
        String[] parts = message.split("\\|", -1);
        if (parts.length < 6) {
            return;
        }
        String code = parts[1];
        String discordId = parts[2];
        long parsedGuildId = parseLong(parts[3]);
        long createdAt = parseLong(parts[4]);
        long expiresAt = parseLong(parts[5]);
        // An unparseable guild field becomes 0 and fails this check, so only requests for the
        // configured guild are stored.
        if (parsedGuildId != guildId) {
            return;
        }
        codeRegistry.createRequest(code, discordId, parsedGuildId, createdAt, expiresAt);
        plugin.getLogger().info("Codigo de vinculo Discord recebido via canal de controle: " + code);
    }

    public boolean isLinkRequest(String message) {
        return message != null && message.startsWith(linkRequestPrefix);
    }

    /**
     * Handles the DM flow: the player received a code in game from issueLinkCode and sends it to
     * the bot in a direct message.
     */
    public void handleDirectMessage(User user, String message) {
        if (!isConnected()) {
            return;
        }
        if (user == null) {
            return;
        }
        String code = extractLinkCode(message);
        // Any DM that does not reduce to a 4-character code gets the usage reply.
        if (code == null) {
            sendDirectMessage(user, plugin.tr("discord.dm_link_usage"));
            return;
        }

        DiscordLinkManager.LinkResult result = linkStore.linkByCode(code, user.getId());
        if (!result.isOk()) {
            sendDirectMessage(user, plugin.tr("discord.dm_link_invalid"));
            return;
        }

        String playerName = result.getPlayerName();
        // syncLinkedMember returns a non-null string on every normal path, so calling isBlank
        // below needs no null check.
        String summary = syncUserLink(user, result.getUuid(), playerName);
        sendDirectMessage(user, plugin.tr("discord.dm_link_success", "player", playerName)
                + (summary.isBlank() ? "" : " " + summary));
    }

    public void relayChatToDiscord(Player player, String message) {
        if (!isConnected() || player == null) {
            return;
        }
        // Sanitizing first lets empty or whitespace-only messages be dropped before anything is
        // sent.
        String clean = sanitizeMessage(message);
        if (clean.isEmpty()) {
            return;
        }

        // For example, an owner named Alex saying "hi" produces "[OWNER] Alex: hi" when the rank
        // key has no translation.
        String tag = getRankTag(player);
        String line = tag + " " + player.getName() + ": " + clean;
        sendEmbed(
                translateOrDefault("bridge.discord.chat_title", "Minecraft Chat"),
            line,
            new Color(brandColor));
    }

    public void announceJoin(Player player) {
        if (!isConnected() || player == null) {
            return;
        }
        String tag = getRankTag(player);
        // Separate keys let the original-text and translated modes use different wording; both
        // fall back to the same English text.
        String line = tag + " " + player.getName() + " "
                + (isOriginalTextEnabled() ? translateOrDefault("bridge.discord.join_line_original", "joined the server.") : translateOrDefault("bridge.discord.join_line", "joined the server."));
        sendEmbed(
                translateOrDefault("bridge.discord.join_title", "Join"),
                line,
                Color.decode("#00FF00")
        );
    }

    public void announceQuit(Player player) {
        if (!isConnected() || player == null) {
            return;
        }
        String tag = getRankTag(player);
        String line = tag + " " + player.getName() + " "
                + (isOriginalTextEnabled() ? translateOrDefault("bridge.discord.quit_line_original", "left the server.") : translateOrDefault("bridge.discord.quit_line", "left the server."));
        sendEmbed(
                translateOrDefault("bridge.discord.quit_title", "Leave"),
                line,
                Color.decode("#FF0000")
        );
    }

    public void announceAdvancement(Player player, String advancementKey, String displayTitle) {
        if (!isConnected() || player == null) {
            return;
        }
        // With a blank key there is nothing to translate or format, so the announcement is
        // skipped.
        if (advancementKey == null || advancementKey.isBlank()) {
            return;
        }
        String title = translateAdvancement(advancementKey, displayTitle);
        String tag = getRankTag(player);
        String line = tag + " " + player.getName() + " "
                + translateOrDefault("bridge.discord.advancement_line", "unlocked advancement:")
                + " **" + title + "**";
        sendEmbed(
                translateOrDefault("bridge.discord.advancement_title", "Advancement"),
                line,
                Color.decode("#F59E0B")
        );
    }

    public void announceDeath(Player player, String deathMessage) {
        if (!isConnected() || player == null) {
            return;
        }
        // stripColor removes legacy color codes so they do not appear as raw characters in the
        // embed.
        String plainDeath = deathMessage == null ? "" : ChatColor.stripColor(deathMessage);
        String finalDeath;
        // When no usable death text exists, a generic "[TAG] name died." line is built instead.
        if (plainDeath == null || plainDeath.isBlank()) {
            String tag = getRankTag(player);
            finalDeath = tag + " " + player.getName() + " "
                    + translateOrDefault("bridge.discord.death_line", "died.");
        } else {
            // Translation only rewrites known English phrases; any other text passes through
            // unchanged.
            finalDeath = isOriginalTextEnabled() ? plainDeath : translateDeathMessage(plainDeath);
        }
        sendEmbed(
                translateOrDefault("bridge.discord.death_title", "Death"),
                finalDeath,
                Color.decode("#000000")
        );
    }

    public void broadcastToServer(String authorName, String message) {
        if (!isConnected()) {
            return;
        }
        String clean = sanitizeMessage(message);
        if (clean.isEmpty()) {
            return;
        }
        // Discord messages arrive on JDA threads, so the broadcast is scheduled onto the server
        // thread. The captured text is already trimmed and capped.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcast(
            PrefixComponents.DISCORD_PREFIX
                .append(Component.text(authorName, NamedTextColor.WHITE))
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(Component.text(clean, NamedTextColor.WHITE))
        ));
    }

    private String getRankTag(Player player) {
        TeamType team = plugin.getTeamManager().getTeamType(player.getUniqueId());
        boolean isVip = plugin.getVipManager().hasVip(player.getUniqueId());

        // The DONO team outranks VIP, so an owner who also has VIP still gets the owner tag.
        if (team == TeamType.DONO) {
            return "[" + translateOrDefault("bridge.rank.owner", "Owner").toUpperCase(Locale.ROOT) + "]";
        }
        if (isVip) {
            return "[VIP]";
        }
        return "[" + translateOrDefault("bridge.rank.member", "Member").toUpperCase(Locale.ROOT) + "]";
    }

    private void sendToChatChannel(String message) {
        TextChannel channel = getChatChannel();
        if (channel == null) {
            return;
        }
        // The send is not awaited; a failure appears only in the rate-limited log.
        queueAction(channel.sendMessage(message), "mensagem");
    }

    /**
     * The Discord user ID is written as the third field of the LINK_DONE message.
     */
    private void sendLinkDoneNotice(String code, String discordId, Player player) {
        long controlChannelId = getControlChannelId();
        if (controlChannelId <= 0L || jda == null || player == null) {
            return;
        }
        TextChannel channel = jda.getTextChannelById(controlChannelId);
        if (channel == null) {
            return;
        }
        // A pipe in the name or the Discord ID would shift the fields of the message, so pipes are
        // replaced with underscores. The result reads LINK_DONE|code|discordId|uuid|name.
        String safeName = player.getName().replace('|', '_');
        queueAction(channel.sendMessage(linkDonePrefix
            + code
            + "|"
            + sanitizeField(discordId)
            + "|"
            + player.getUniqueId()
            + "|"
            + safeName),
            "link-done");
    }

    private void sendEmbed(String title, String description, Color color) {
        TextChannel channel = getChatChannel();
        if (channel == null) {
            return;
        }
        EmbedBuilder embed = new EmbedBuilder();
        // The description is sanitized, so a 700-character line is cut to 600 characters before
        // the bold title prefix is added.
        embed.setDescription("**" + title + ":** " + sanitizeMessage(description));
        embed.setColor(color);
        queueAction(channel.sendMessageEmbeds(embed.build()), "embed");
    }

    /**
     * A result from plugin.tr that is null, blank, or equal to the key itself counts as missing,
     * and the English fallback is returned.
     */
    private String translateOrDefault(String key, String fallback, String... placeholders) {
        String translated = plugin.tr(key, placeholders);
        if (translated == null || translated.isBlank() || translated.equals(key)) {
            return fallback;
        }
        return translated;
    }

    /**
     * Returns null when there is no client or when the configured channel is not visible to the
     * bot.
     */
    private TextChannel getChatChannel() {
        if (jda == null) {
            return null;
        }
        return jda.getTextChannelById(getChatChannelId());
    }

    private void sendDirectMessage(User user, String message) {
        if (user == null || message == null || message.isBlank()) {
            return;
        }
        // Sending is two async steps: opening the private channel, then sending the message. Each
        // failure is logged under its own label.
        user.openPrivateChannel().queue(channel -> {
            channel.sendMessage(sanitizeMessage(message)).queue(
                    success -> {
                    },
                    error -> logConnectionError("dm", error));
        }, error -> logConnectionError("dm-open", error));
    }

    /**
     * Accepts a bare code or "vincular <code>", in any case. Non-alphanumerics are dropped and
     * letters are uppercased, so "vincular ab-12" and " Ab12 " both give "AB12". Input like
     * "vincularAB12" (no space) or a 5-character code gives null.
     */
    private String extractLinkCode(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        if (trimmed.isBlank()) {
            return null;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("vincular")) {
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 2) {
                return null;
            }
            trimmed = parts[1];
        }

        StringBuilder cleaned = new StringBuilder(8);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                cleaned.append(Character.toUpperCase(c));
            }
        }
        // Only exactly four alphanumeric characters count as a code after cleaning.
        if (cleaned.length() != 4) {
            return null;
        }
        return cleaned.toString();
    }

    /**
     * The fallback lookup for linkPlayer: it scans the last 100 control-channel messages and
     * returns the first unexpired request for this guild whose code matches.
     */
    private ExternalLinkStore.PendingRequest findLinkCodeInHistory(String code) {
        String normalized = extractLinkCode(code);
        if (normalized == null || normalized.isBlank()) {
            return null;
        }
        long controlChannelId = getControlChannelId();
        if (controlChannelId <= 0L || jda == null) {
            return null;
        }
        TextChannel channel = jda.getTextChannelById(controlChannelId);
        if (channel == null) {
            return null;
        }
        try {
            // complete() blocks the calling thread until Discord answers. Any failure, including a
            // missing permission, lands in the catch below and yields null.
            List<Message> history = channel.getHistory().retrievePast(100).complete();
            for (Message message : history) {
                String content = message.getContentDisplay();
                if (content == null || !content.startsWith(linkRequestPrefix)) {
                    continue;
                }
                String[] parts = content.split("\\|", -1);
                if (parts.length < 6) {
                    continue;
                }
                // The stored code is cleaned the same way as the typed one, so case and separators
                // do not matter.
                if (!normalized.equalsIgnoreCase(extractLinkCode(parts[1]))) {
                    continue;
                }
                String discordId = parts[2];
                long parsedGuildId = parseLong(parts[3]);
                long createdAt = parseLong(parts[4]);
                long expiresAt = parseLong(parts[5]);
                if (parsedGuildId != guildId) {
                    continue;
                }
                // An expiresAt of 0 (missing or unparseable) is treated as no expiry.
                if (expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
                    continue;
                }
                // The request is registered under the normalized code and read back, so the
                // returned object comes from the registry just as it would for a live control
                // message.
                codeRegistry.createRequest(normalized, discordId, parsedGuildId, createdAt, expiresAt);
                plugin.getLogger().info("Codigo de vinculo Discord recuperado do historico do canal de controle: " + normalized);
                return codeRegistry.findPending(normalized);
            }
        } catch (Throwable ex) {
            logConnectionError("link-request-history", ex);
        }
        return null;
    }

    /**
     * Returns 0 instead of throwing for null, blank or non-numeric input; callers treat 0 as
     * missing.
     */
    private long parseLong(String value) {
        if (value == null || value.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * A null value becomes empty, and pipes become underscores so the value cannot add fields.
     */
    private String sanitizeField(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('|', '_').trim();
    }

    /**
     * Runs on the server thread and does nothing if the player has gone offline meanwhile. The
     * name defaults to "desconhecido" and the ID to "?".
     */
    private void notifyLinkResult(UUID uuid, String discordName, String discordId, TeamType team) {
        if (uuid == null) {
            return;
        }
        String name = discordName == null || discordName.isBlank() ? "desconhecido" : discordName;
        String tag = discordId == null || discordId.isBlank() ? "?" : discordId;
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                return;
            }
            player.sendMessage(ChatColor.GREEN + "Discord vinculado com sucesso.");
            player.sendMessage(ChatColor.GRAY + "Conta: " + ChatColor.AQUA + name + ChatColor.GRAY
                    + " (" + tag + ")");
            player.sendMessage(ChatColor.GRAY + "Vinculo sincronizado com o Discord.");
        });
    }

    private String syncUserLink(User user, UUID uuid, String playerName) {
        if (user == null) {
            // A null user is passed on with an empty ID and name.
            return syncLinkedMember("", "", uuid, playerName);
        }
        return syncLinkedMember(user.getId(), user.getName(), uuid, playerName);
    }

    /**
     * Used by both link flows. It reads roles from the cached member, builds the nickname on the
     * server thread, tells the player in game, and then applies roles and nickname either at once
     * or after the member is fetched.
     */
    private String syncLinkedMember(String discordId, String fallbackName, UUID uuid, String playerName) {
        if (jda == null || uuid == null) {
            return "Nao foi possivel sincronizar o Discord agora.";
        }

        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("Guild de vinculo nao encontrada no cache: " + guildId);
            return "Nao foi possivel encontrar a guilda de vinculo no Discord.";
        }

        String safeDiscordId = discordId == null ? "" : discordId;

        Member member = resolveMember(guild, safeDiscordId);
        // The youtuber role takes precedence, so a member with both roles counts only as youtuber.
        // If the member is not cached, both flags are false and the nickname gets no such prefix.
        boolean isYoutuber = hasRole(member, youtuberRoleId);
        boolean isTwitch = !isYoutuber && hasRole(member, twitchRoleId);
        // Off the server thread this waits up to 10 seconds; a timeout is thrown out of this
        // method as a RuntimeException.
        LinkSummary summary = runOnMainThread(() -> buildLinkSummary(uuid, playerName, isYoutuber, isTwitch));
        User user = resolveUser(safeDiscordId);
        notifyLinkResult(uuid,
                user != null ? user.getName() : fallbackName,
                user != null ? user.getId() : safeDiscordId,
                summary.teamType);

        // A cached member is updated right away. Otherwise the member is retrieved, and the same
        // updates run in the callback.
        if (member != null) {
            applyLinkState(guild, member, summary.displayName, uuid);
        } else {
            fetchMemberForLink(guild, safeDiscordId, summary.displayName, uuid);
        }
        return summary.summaryMessage;
    }

    /**
     * Returns a cached user or null. On a cache miss a retrieval is queued, but its result is not
     * returned to this call; only a failure is logged.
     */
    private User resolveUser(String discordId) {
        if (jda == null || discordId == null || discordId.isBlank()) {
            return null;
        }
        User cached = jda.getUserById(discordId);
        if (cached != null) {
            return cached;
        }
        jda.retrieveUserById(discordId)
                .queue(user -> {
                },
                    error -> logConnectionError("user-link-resolve", error));
        return null;
    }

    /**
     * Same pattern as resolveUser, applied to guild members.
     */
    private Member resolveMember(Guild guild, String discordId) {
        if (guild == null || discordId == null || discordId.isBlank()) {
            return null;
        }
        Member cached = guild.getMemberById(discordId);
        if (cached != null) {
            return cached;
        }
        guild.retrieveMemberById(discordId)
                .queue(member -> {
                },
                    error -> logConnectionError("member-link-resolve", error));
        return null;
    }

    private void applyLinkState(Guild guild, Member member, String displayName, UUID uuid) {
        applyLinkRoles(guild, member, uuid);
        applyNickname(guild, member, displayName);
    }

    private void fetchMemberForLink(Guild guild, String discordId, String displayName, UUID uuid) {
        guild.retrieveMemberById(discordId)
                .queue(member -> applyLinkState(guild, member, displayName, uuid),
                        error -> logConnectionError("member-link", error));
    }

    /**
     * The bot can change roles only for members below its highest role, and canInteract checks
     * this before any request. Roles missing from the guild are skipped. A single
     * modifyMemberRoles call adds the unlinked role and removes the linked one together.
     */
    private void applyUnlinkRoles(Guild guild, Member member) {
        if (guild == null || member == null) {
            return;
        }
        Member selfMember = guild.getSelfMember();
        if (selfMember == null || !selfMember.canInteract(member)) {
            plugin.getLogger().warning("Nao foi possivel ajustar cargos no Discord: bot sem hierarquia de cargos suficiente.");
            return;
        }
        Role linkedRole = guild.getRoleById(linkedRoleId);
        Role unlinkedRole = guild.getRoleById(unlinkedRoleId);
        List<Role> toAdd = new ArrayList<>();
        List<Role> toRemove = new ArrayList<>();
        if (unlinkedRole != null) {
            toAdd.add(unlinkedRole);
        }
        if (linkedRole != null) {
            toRemove.add(linkedRole);
        }
        guild.modifyMemberRoles(member, toAdd, toRemove)
                .queue(success -> {
                },
                        error -> logConnectionError("roles-unlink", error));
    }

    /**
     * The mirror of applyUnlinkRoles: one request adds the linked role and removes the unlinked
     * one.
     */
    private void applyLinkRoles(Guild guild, Member member, UUID uuid) {
        if (guild == null || member == null || uuid == null) {
            return;
        }
        Member selfMember = guild.getSelfMember();
        if (selfMember == null || !selfMember.canInteract(member)) {
            plugin.getLogger().warning("Nao foi possivel ajustar cargos no Discord: bot sem hierarquia de cargos suficiente.");
            return;
        }
        Role linkedRole = guild.getRoleById(linkedRoleId);
        Role unlinkedRole = guild.getRoleById(unlinkedRoleId);
        List<Role> toAdd = new ArrayList<>();
        List<Role> toRemove = new ArrayList<>();
        if (linkedRole != null) {
            toAdd.add(linkedRole);
        }
        if (unlinkedRole != null) {
            toRemove.add(unlinkedRole);
        }
        guild.modifyMemberRoles(member, toAdd, toRemove)
                .queue(success -> {
                },
                        error -> logConnectionError("roles-link", error));
    }

    /**
     * Applies the same hierarchy check as the role methods; a blank name is skipped.
     */
    private void applyNickname(Guild guild, Member member, String displayName) {
        if (guild == null || member == null || displayName == null || displayName.isBlank()) {
            return;
        }
        Member selfMember = guild.getSelfMember();
        if (selfMember == null || !selfMember.canInteract(member)) {
            plugin.getLogger().warning("Nao foi possivel ajustar nick no Discord: bot sem hierarquia de cargos suficiente.");
            return;
        }
        // JDA can reject the request by throwing before it is queued, for example on a permission
        // or hierarchy check. The error callback never sees that case, so this catch handles it.
        try {
            guild.modifyNickname(member, displayName)
                    .queue(success -> {
                            },
                            error -> logConnectionError("rename-link", error));
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Falha ao iniciar ajuste de nick no Discord: " + ex.getMessage());
        }
    }

    /**
     * Compares role IDs rather than Role objects, and returns false for a null member.
     */
    private boolean hasRole(Member member, long roleId) {
        if (member == null) {
            return false;
        }
        for (Role role : member.getRoles()) {
            if (role != null && role.getIdLong() == roleId) {
                return true;
            }
        }
        return false;
    }

    private LinkSummary buildLinkSummary(UUID uuid, String playerName, boolean isYoutuber, boolean isTwitch) {
        TeamType type = plugin.getTeamManager().getTeamType(uuid);
        // Only DONO is kept; every other team becomes NONE. The summary text is fixed.
        TeamType safeTeam = type == TeamType.DONO ? type : TeamType.NONE;
        String displayName = buildDisplayName(uuid, playerName, isYoutuber, isTwitch);
        String summary = "Conta vinculada com sucesso.";
        return new LinkSummary(safeTeam, displayName, summary);
    }

    /**
     * Prefix order is the youtuber or twitch role, then owner, then the name. For example, a
     * youtuber owner named Alex becomes "[Youtuber] [Dono] Alex". The 32-character cut matches
     * Discord's nickname limit: both prefixes take 18 characters, so a 16-character name loses its
     * last 2.
     */
    private String buildDisplayName(UUID uuid, String playerName, boolean isYoutuber, boolean isTwitch) {
        if (uuid == null) {
            return playerName;
        }
        StringBuilder name = new StringBuilder();
        if (isYoutuber) {
            name.append("[Youtuber] ");
        } else if (isTwitch) {
            name.append("[Twitch] ");
        }
        TeamType teamType = plugin.getTeamManager().getTeamType(uuid);
        if (teamType == TeamType.DONO) {
            name.append("[Dono] ");
        }
        name.append(playerName == null ? "jogador" : playerName);
        String result = name.toString().trim();
        if (result.length() > 32) {
            result = result.substring(0, 32);
        }
        return result;
    }

    /**
     * Carries the result of buildLinkSummary from the server-thread call back to syncLinkedMember.
     */
    private static final class LinkSummary {
        private final TeamType teamType;
        private final String displayName;
        private final String summaryMessage;

        private LinkSummary(TeamType teamType, String displayName, String summaryMessage) {
            this.teamType = teamType;
            this.displayName = displayName;
            this.summaryMessage = summaryMessage;
        }
    }

    /**
     * On the server thread the callable runs directly, because callSyncMethod followed by get
     * would wait for a task that can only run on the thread doing the waiting. Elsewhere it waits
     * up to 10 seconds. Checked exceptions, timeouts and interrupts are all rethrown wrapped in
     * RuntimeException.
     */
    private <T> T runOnMainThread(Callable<T> callable) {
        if (Bukkit.isPrimaryThread()) {
            try {
                return callable.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        try {
            return Bukkit.getScheduler().callSyncMethod(plugin, callable)
                    .get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void queueAction(RestAction<?> action, String label) {
        // Successes are ignored; failures go to logConnectionError under the given label.
        action.queue(
            success -> {
            },
                error -> logConnectionError(label, error));
    }

    private void logConnectionError(String action, Throwable error) {
        long now = System.currentTimeMillis();
        // The cooldown is shared with warnMissingMessageContent. Only the first failure in each
        // 30-second window is logged, and later ones are dropped without being counted.
        if (now - lastWarningTime < warningCooldownMs) {
            return;
        }
        lastWarningTime = now;

        // Walks to the innermost cause so the log shows the underlying error. The self-cause check
        // stops the loop on an exception that is its own cause.
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        plugin.getLogger().warning("Discord bridge sem conexao (" + action + "): "
            + root.getClass().getSimpleName() + " - " + root.getMessage());
    }

    private String sanitizeMessage(String message) {
        if (message == null) {
            return "";
        }
        // Newlines become spaces so a message stays on one line. Trimming happens before the
        // 600-character cut, so surrounding padding does not use up the limit.
        String clean = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() > maxMessageLength) {
            return clean.substring(0, maxMessageLength);
        }
        return clean;
    }

    private void loadAdvancementDictionary() {
        // Read as a resource packaged with the plugin.
        try (InputStream stream = plugin.getResource("advancements_pt_br.properties")) {
            if (stream == null) {
                plugin.getLogger().warning("Arquivo advancements_pt_br.properties nao encontrado; usando fallback.");
                return;
            }
            Properties props = new Properties();
            // The reader forces UTF-8; Properties.load on a raw stream would decode as ISO-8859-1
            // and garble accented text.
            props.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            for (String key : props.stringPropertyNames()) {
                advancementTranslations.put(key, props.getProperty(key));
            }
            plugin.getLogger().info("Dicionario PT-BR de conquistas carregado: "
                    + advancementTranslations.size() + " entradas.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Falha ao carregar dicionario PT-BR de conquistas: " + ex.getMessage());
        }
    }

    /**
     * For example, with "minecraft:story/mine_diamond" the path is "story/mine_diamond". In
     * original mode the result is displayTitle, or "Mine Diamond" when it is blank. Otherwise the
     * key "advancements.story.mine_diamond.title" is looked up, with "Minerar Diamante" as the
     * word-by-word fallback.
     */
    private String translateAdvancement(String advancementKey, String displayTitle) {
        String key = advancementKey.toLowerCase(Locale.ROOT);
        int colonIndex = key.indexOf(':');
        String path = colonIndex >= 0 ? key.substring(colonIndex + 1) : key;

        if (isOriginalTextEnabled()) {
            if (displayTitle != null && !displayTitle.isBlank()) {
                return displayTitle;
            }
            return formatAdvancementName(path, false);
        }

        String translationKey = "advancements." + path.replace('/', '.') + ".title";
        String translated = advancementTranslations.get(translationKey);
        if (translated != null && !translated.isBlank()) {
            return translated;
        }
        return formatAdvancementName(path, true);
    }

    /**
     * Uses only the segment after the last slash, turns underscores into spaces, and capitalizes
     * each word.
     */
    private String formatAdvancementName(String key, boolean translate) {
        String base = key.toLowerCase(Locale.ROOT);
        int lastSlash = base.lastIndexOf('/');
        String last = (lastSlash >= 0) ? base.substring(lastSlash + 1) : base;
        String result = last.replace('_', ' ');

        // These are plain substring swaps applied in order, which is why pickaxe comes before axe.
        // "wooden_pickaxe" becomes "madeira picareta", and the later axe rule then finds nothing.
        if (translate) {
            result = result.replace("minecraft", "minecraft");
            result = result.replace("story", "historia");
            result = result.replace("adventure", "aventura");
            result = result.replace("husbandry", "fazenda");
            result = result.replace("nether", "nether");
            result = result.replace("end", "end");
            result = result.replace("mine", "minerar");
            result = result.replace("craft", "fabricar");
            result = result.replace("smelt", "fundir");
            result = result.replace("kill", "matar");
            result = result.replace("mob", "monstro");
            result = result.replace("trade", "trocar");
            result = result.replace("diamond", "diamante");
            result = result.replace("iron", "ferro");
            result = result.replace("gold", "ouro");
            result = result.replace("redstone", "redstone");
            result = result.replace("lapis", "lapis");
            result = result.replace("enchant", "encantar");
            result = result.replace("wooden", "madeira");
            result = result.replace("pickaxe", "picareta");
            result = result.replace("shovel", "pa");
            result = result.replace("sword", "espada");
            result = result.replace("axe", "machado");
            result = result.replace("hoe", "enxada");
        }
        // Splitting on single spaces can produce empty pieces; they are skipped so no double
        // spaces appear.
        String[] words = result.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * An explicit useOriginalServerText wins when present. Otherwise the result is the inverse of
     * translateEmbedsToPtBr, which defaults to true, so embeds are translated unless configured
     * otherwise.
     */
    private boolean isOriginalTextEnabled() {
        if (plugin.getConfig().contains("discordLink.useOriginalServerText")) {
            return plugin.getConfig().getBoolean("discordLink.useOriginalServerText", false);
        }
        return !plugin.getConfig().getBoolean("discordLink.translateEmbedsToPtBr", true);
    }

    /**
     * Order matters because the replacements run one after another: " was killed by magic"
     * precedes " was killed by ", which precedes " was killed". In any other order, "X was killed
     * by magic" would become "X morreu by magic".
     */
    private String translateDeathMessage(String deathMessage) {
        if (deathMessage == null || deathMessage.isBlank()) {
            return deathMessage;
        }
        String result = deathMessage;
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(" was doomed to fall by ", " foi empurrado para a morte por ");
        replacements.put(" drowned while trying to escape ", " se afogou tentando fugir de ");
        replacements.put(" was killed while trying to escape ", " foi morto tentando fugir de ");
        replacements.put(" fell from a high place", " caiu de um lugar alto");
        replacements.put(" fell out of the world", " caiu para fora do mundo");
        replacements.put(" was slain by ", " foi morto por ");
        replacements.put(" was killed by magic", " foi morto por magia");
        replacements.put(" was killed by ", " foi morto por ");
        replacements.put(" was killed", " morreu");
        replacements.put(" was impaled on a stalagmite", " foi empalado em uma estalagmite");
        replacements.put(" burned to death", " morreu queimado");
        replacements.put(" was burned to a crisp while fighting ", " foi torrado lutando contra ");
        replacements.put(" was burned to a crisp", " foi torrado");
        replacements.put(" was burnt to a crisp while fighting ", " foi torrado lutando contra ");
        replacements.put(" was burnt to a crisp", " foi torrado");
        replacements.put(" was blown up by ", " foi explodido por ");
        replacements.put(" was blown up", " explodiu");
        replacements.put(" was shot by ", " foi atingido por ");
        replacements.put(" was fireballed by ", " foi atingido por bola de fogo de ");
        replacements.put(" was pummeled by ", " foi esmagado por ");
        replacements.put(" drowned", " se afogou");
        replacements.put(" froze to death", " morreu congelado");
        replacements.put(" suffocated in a wall", " sufocou em uma parede");
        replacements.put(" hit the ground too hard", " caiu com forca no chao");
        replacements.put(" tried to swim in lava to escape ", " tentou nadar na lava para fugir de ");
        replacements.put(" tried to swim in lava", " tentou nadar na lava");
        replacements.put(" walked into the danger zone due to ", " entrou na zona de perigo por causa de ");
        replacements.put(" was impaled by ", " foi empalado por ");
        replacements.put(" using ", " usando ");

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }

        // Multi-word mob names come before their one-word parts, so "Zombie Villager" becomes
        // "Zumbi Aldeao" rather than "Zumbi Villager".
        Map<String, String> mobs = new LinkedHashMap<>();
        mobs.put("Iron Golem", "Golem de Ferro");
        mobs.put("Wither Skeleton", "Esqueleto Wither");
        mobs.put("Cave Spider", "Aranha da Caverna");
        mobs.put("Zombie Villager", "Zumbi Aldeao");
        mobs.put("Drowned", "Afogado");
        mobs.put("Zombie", "Zumbi");
        mobs.put("Skeleton", "Esqueleto");
        mobs.put("Creeper", "Creeper");
        mobs.put("Spider", "Aranha");
        mobs.put("Enderman", "Enderman");
        mobs.put("Hoglin", "Hoglin");
        mobs.put("Piglin Brute", "Piglin Brutamontes");
        mobs.put("Blaze", "Blaze");
        mobs.put("Ghast", "Ghast");

        for (Map.Entry<String, String> mob : mobs.entrySet()) {
            result = result.replace(mob.getKey(), mob.getValue());
        }

        return result;
    }

    /**
     * An immutable outcome returned to command callers; the private constructor means only
     * DiscordBridge can create one.
     */
    public static final class CommandResult {
        private final boolean succeeded;
        private final String message;

        private CommandResult(boolean succeeded, String message) {
            this.succeeded = succeeded;
            this.message = message;
        }

        public boolean isOk() {
            return succeeded;
        }

        public String getMessage() {
            return message;
        }
    }
}
