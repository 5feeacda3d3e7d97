/*
 * Resolves, stores and applies player skins for Java players, and builds Bedrock skin data through
 * the Geyser skin API. Every lookup goes through lookupSkin. It tries the server's profile
 * resolver first, then the public profile and session web services, and caches results by
 * lowercase name. fetchOfficialSkin runs that lookup on an async scheduler thread and hands
 * results back to the main thread. Assigned skins are kept per UUID in skins.yml, and
 * loadPlayerSkin replays them, preferring signed texture properties over bare texture URLs. After
 * any profile change, the player is hidden from and shown again to viewers.
 */
package com.telnemex.kingdoms.managers;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.telnemex.kingdoms.Main;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerTextures;
import org.geysermc.geyser.api.skin.Cape;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;

/**
 * lookupSkin fills skinCache from async scheduler threads while main-thread code reads it, so all
 * three maps are concurrent maps; the YAML config is replaced only by loadConfig.
 */
public class SkinManager {

    /**
     * Immutable lookup result handed to callbacks. textureValue and textureSignature hold the
     * base64 textures property and its signature when the source supplied them, and may be null,
     * in which case only the URLs can be applied.
     */
    public static final class SkinInfo {
        private final String skinName;
        private final String textureUrl;
        private final String capeUrl;
        private final boolean slim;
        private final String textureValue;
        private final String textureSignature;

        public SkinInfo(String skinName, String textureUrl, String capeUrl, boolean slim, String textureValue, String textureSignature) {
            this.skinName = skinName;
            this.textureUrl = textureUrl;
            this.capeUrl = capeUrl;
            this.slim = slim;
            this.textureValue = textureValue;
            this.textureSignature = textureSignature;
        }

        public String getSkinName() { return skinName; }
        public String getTextureUrl() { return textureUrl; }
        public String getCapeUrl() { return capeUrl; }
        public boolean isSlim() { return slim; }
        public String getTextureValue() { return textureValue; }
        public String getTextureSignature() { return textureSignature; }
    }

    /**
     * Per-UUID record rebuilt from skins.yml by loadStoredSkin, where blank strings become null,
     * except skinName, which becomes "custom", and textureUrl, which may stay empty.
     */
    private static final class StoredSkin {
        private final String skinName;
        private final String textureUrl;
        private final String capeUrl;
        private final boolean slim;
        private final String textureValue;
        private final String textureSignature;

        private StoredSkin(String skinName, String textureUrl, String capeUrl, boolean slim, String textureValue, String textureSignature) {
            this.skinName = skinName;
            this.textureUrl = textureUrl;
            this.capeUrl = capeUrl;
            this.slim = slim;
            this.textureValue = textureValue;
            this.textureSignature = textureSignature;
        }
    }

    /**
     * These regexes pull single fields out of JSON text without a parser, and findGroup keeps only
     * the first match of each. The id must be the 32-hex-digit undashed form used to build the
     * session URL, and the name must be 3 to 16 letters, digits or underscores, or lookupSkin
     * returns null.
     */
    private static final Pattern uuidPattern = Pattern.compile("\\\"id\\\"\\s*:\\s*\\\"([0-9a-fA-F]{32})\\\"");
    private static final Pattern namePattern = Pattern.compile("\\\"name\\\"\\s*:\\s*\\\"([A-Za-z0-9_]{3,16})\\\"");
    private static final Pattern valuePattern = Pattern.compile("\\\"value\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    private static final Pattern signaturePattern = Pattern.compile("\\\"signature\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    /**
     * Skin and cape URLs are accepted only on the textures host and are matched against the
     * base64-decoded texture JSON, not the raw response.
     */
    private static final Pattern skinUrlPattern = Pattern.compile("\\\"url\\\"\\s*:\\s*\\\"(https?://textures\\.minecraft\\.net/texture/[^\\\"]+)\\\"");
    /**
     * DOTALL plus the lazy .*? makes this take the first url after the CAPE key, even across line
     * breaks.
     */
    private static final Pattern capeUrlPattern = Pattern.compile("\\\"CAPE\\\"\\s*:\\s*\\{.*?\\\"url\\\"\\s*:\\s*\\\"(https?://textures\\.minecraft\\.net/texture/[^\\\"]+)\\\"", Pattern.DOTALL);
    /**
     * A model of "slim" anywhere in the decoded JSON marks the skin slim; without it the skin is
     * treated as classic.
     */
    private static final Pattern slimPattern = Pattern.compile("\\\"model\\\"\\s*:\\s*\\\"slim\\\"");

    private final Main plugin;
    private final File skinsFile;
    private FileConfiguration config;
    private final HttpClient httpClient;
    /**
     * Keyed both by the trimmed lowercase query and by the lowercase resolved name; no code here
     * removes entries.
     */
    private final Map<String, SkinInfo> skinCache = new ConcurrentHashMap<>();
    /**
     * Converted RGBA bytes per texture URL, so building Bedrock skin data downloads each texture
     * once.
     */
    private final Map<String, byte[]> imageBytesCache = new ConcurrentHashMap<>();
    /**
     * Overrides the live profile in isSlimModel. It is set whenever a skin is applied or saved,
     * and cleared by clearSkin.
     */
    private final Map<UUID, Boolean> slimCache = new ConcurrentHashMap<>();

    /**
     * loadConfig runs here, so config is non-null before any other method reads it.
     */
    public SkinManager(Main plugin) {
        this.plugin = plugin;
        this.skinsFile = new File(plugin.getDataFolder(), "skins.yml");
        // Redirects are followed, and the 10-second connect timeout pairs with the per-request
        // timeout set in fetchUrl.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        loadConfig();
    }

    /**
     * Creates an empty skins.yml when absent and ignores creation errors, so loading proceeds
     * either way; calling it again swaps in a freshly read configuration.
     */
    public void loadConfig() {
        if (!skinsFile.exists()) {
            try {
                skinsFile.getParentFile().mkdirs();
                skinsFile.createNewFile();
            } catch (IOException ignored) {}
        }
        config = YamlConfiguration.loadConfiguration(skinsFile);
    }

    /**
     * Saves unconditionally; every mutating method here already saves right away, so this only
     * rewrites the current state.
     */
    public void saveIfNeeded() {
        saveConfig();
    }

    /**
     * The flag is only ever set to true by saveSkin and is removed only by clearSkin; a missing
     * key or a null UUID reads as false.
     */
    public boolean isSelfUsed(UUID uuid) {
        return uuid != null && config.getBoolean(key(uuid, "selfUsed"), false);
    }

    /**
     * A skin counts as present when a textureUrl or a textureValue is stored; a skinName alone
     * does not.
     */
    public boolean hasSkin(UUID uuid) {
        return loadStoredSkin(uuid) != null;
    }

    /**
     * Setting a path to null removes it from the YAML. selfUsed survives unless clearSelfUsed is
     * true. Dropping the slim cache entry lets isSlimModel read the live profile again.
     */
    public void clearSkin(UUID uuid, boolean clearSelfUsed) {
        if (uuid == null) return;
        config.set(key(uuid, "skinName"), null);
        config.set(key(uuid, "textureUrl"), null);
        config.set(key(uuid, "capeUrl"), null);
        config.set(key(uuid, "textureValue"), null);
        config.set(key(uuid, "textureSignature"), null);
        config.set(key(uuid, "slim"), null);
        if (clearSelfUsed) config.set(key(uuid, "selfUsed"), null);
        slimCache.remove(uuid);
        saveConfig();
    }

    public void refreshPlayerSkin(Player player) {
        if (player == null || !player.isOnline()) return;
        loadPlayerSkin(player);
    }

    /**
     * Names the auth manager reports as Bedrock are skipped. A stored skin wins; otherwise the
     * player's own name is looked up, and lookup failures are dropped silently.
     */
    public void loadPlayerSkin(Player player) {
        if (player == null || !player.isOnline()) return;
        if (plugin.getAuthManager() != null && plugin.getAuthManager().isBedrockName(player.getName())) return;

        UUID uuid = player.getUniqueId();
        StoredSkin stored = loadStoredSkin(uuid);
        if (stored != null) {
            applyStoredSkin(player, uuid, stored);
            return;
        }

        // The callback runs on the main thread. It re-resolves the player by UUID because the
        // player may have logged out during the async lookup.
        fetchOfficialSkin(player.getName(), info -> {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null || !target.isOnline()) return;
            applySkinLater(target, info);
        }, error -> {
        });
    }

    /**
     * Looks up source, persists it for targetUuid even when that player is offline, applies it if
     * they are online, then reports success. An offline target gets the saved skin later through
     * loadPlayerSkin.
     */
    public void assignSkin(UUID targetUuid, String source, boolean selfUsed, Consumer<SkinInfo> success, Consumer<String> failure) {
        if (targetUuid == null) {
            notifyError(failure, "Jogador invalido.");
            return;
        }
        // failure receives the lookup's own message on the main thread; the success branch runs
        // after saveSkin has written the file.
        fetchOfficialSkin(source, info -> {
            saveSkin(targetUuid, info, selfUsed);
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                applySkinLater(target, info);
            }
            notifySkin(success, info);
        }, failure);
    }

    /**
     * Runs lookupSkin on an async scheduler thread. Both callbacks are posted back to the main
     * thread through notifySkin and notifyError, so they may use the Bukkit API. A result without
     * a texture URL counts as not found, and any exception becomes a generic failure message.
     */
    public void fetchOfficialSkin(String source, Consumer<SkinInfo> success, Consumer<String> failure) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                SkinInfo info = lookupSkin(source);
                if (info == null || info.textureUrl == null || info.textureUrl.isBlank()) {
                    plugin.getLogger().warning("Skin oficial nao encontrada para nick: " + source);
                    notifyError(failure, "Nao foi encontrada uma skin oficial para esse nick.");
                    return;
                }
                notifySkin(success, info);
            } catch (Exception e) {
                plugin.getLogger().warning("Falha ao consultar skin oficial de " + source + ": " + e.getMessage());
                notifyError(failure, "Nao foi possivel carregar a skin agora.");
            }
        });
    }

    public void setSlimFlag(UUID uuid, boolean slim) {
        if (uuid != null) slimCache.put(uuid, slim);
    }

    /**
     * Checks the cached flag first, then the live profile's skin model. A missing model or any
     * error gives false, meaning classic arms.
     */
    public boolean isSlimModel(Player player) {
        if (player == null) return false;
        Boolean cached = slimCache.get(player.getUniqueId());
        if (cached != null) return cached;

        try {
            PlayerTextures textures = player.getPlayerProfile().getTextures();
            if (textures == null || textures.getSkinModel() == null) return false;
            return textures.getSkinModel() == PlayerTextures.SkinModel.SLIM;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the player's current profile skin URL first, then the stored URL through
     * currentSkinUrl, and last a lookupSkin by name. That lookup runs on the calling thread and
     * may wait on the profile and HTTP timeouts. Returns null when no URL is found or the image
     * cannot be built.
     */
    public SkinData buildBedrockSkin(Player player, Cape cape, SkinGeometry fallbackGeometry) {
        if (player == null) return null;
        String skinUrl = currentSkinUrl(player);
        if ((skinUrl == null || skinUrl.isBlank()) && player.getName() != null && !player.getName().isBlank()) {
            try {
                SkinInfo fetched = lookupSkin(player.getName());
                if (fetched != null) {
                    skinUrl = fetched.getTextureUrl();
                    setSlimFlag(player.getUniqueId(), fetched.isSlim());
                }
            } catch (Exception ignored) {
            }
        }
        if (skinUrl == null || skinUrl.isBlank()) return null;
        return createSkinData(skinUrl, isSlimModel(player), cape, fallbackGeometry);
    }

    /**
     * For callers without a Player object. It starts from the stored URL only, and a fetched slim
     * flag replaces the slim argument.
     */
    public SkinData buildBedrockSkin(UUID uuid, String playerName, boolean slim, Cape cape, SkinGeometry fallbackGeometry) {
        String skinUrl = getStoredTextureUrl(uuid);
        if ((skinUrl == null || skinUrl.isBlank()) && playerName != null && !playerName.isBlank()) {
            try {
                SkinInfo fetched = lookupSkin(playerName);
                if (fetched != null) {
                    skinUrl = fetched.getTextureUrl();
                    slim = fetched.isSlim();
                    if (uuid != null) setSlimFlag(uuid, slim);
                }
            } catch (Exception ignored) {
            }
        }
        if (skinUrl == null || skinUrl.isBlank()) return null;
        return createSkinData(skinUrl, slim, cape, fallbackGeometry);
    }

    /**
     * When no cape is given, an empty cape with id no-cape and zero bytes is used. A non-null
     * fallbackGeometry overrides the slim choice; otherwise slim picks SLIM or WIDE. Any failure
     * is logged and yields null.
     */
    private SkinData createSkinData(String textureUrl, boolean slim, Cape cape, SkinGeometry fallbackGeometry) {
        try {
            byte[] rgba = loadSkinBytes(textureUrl);
            if (rgba == null || rgba.length == 0) return null;
            Skin skin = new Skin(textureUrl, rgba);
            Cape outputCape = cape != null ? cape : new Cape("", "no-cape", new byte[0], true);
            SkinGeometry geometry = fallbackGeometry != null ? fallbackGeometry : (slim ? SkinGeometry.SLIM : SkinGeometry.WIDE);
            return new SkinData(skin, outputCape, geometry);
        } catch (Exception e) {
            plugin.getLogger().warning("Falha ao montar skin Bedrock: " + e.getMessage());
            return null;
        }
    }

    /**
     * Profile changes are deferred to the main thread. A signed textures value is preferred; with
     * only a URL, applyTextureUrls is used; with neither, nothing happens.
     */
    private void applySkinLater(Player player, SkinInfo info) {
        if (player == null || info == null) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (info.textureValue != null && !info.textureValue.isBlank()) {
                applySignedTextures(player, info);
            } else if (info.textureUrl != null && !info.textureUrl.isBlank()) {
                applyTextureUrls(player, info.textureUrl, info.capeUrl, info.slim);
            }
        });
    }

    /**
     * Handles three cases. A stored signed value is applied directly.
     */
    private void applyStoredSkin(Player player, UUID uuid, StoredSkin stored) {
        if (player == null || stored == null) return;
        if (stored.textureValue != null && !stored.textureValue.isBlank()) {
            applySkinLater(player, new SkinInfo(stored.skinName, stored.textureUrl, stored.capeUrl, stored.slim, stored.textureValue, stored.textureSignature));
            return;
        }
        // Without a real name, including the "custom" placeholder from loadStoredSkin, there is
        // nothing to look up, so the stored URLs are applied.
        if (stored.skinName == null || stored.skinName.isBlank() || "custom".equalsIgnoreCase(stored.skinName)) {
            applySkinLater(player, new SkinInfo(stored.skinName, stored.textureUrl, stored.capeUrl, stored.slim, null, null));
            return;
        }

        // Otherwise the skin is fetched again by name to get a current signed value and saved with
        // selfUsed false, which leaves any existing flag untouched. If that fetch fails, the
        // stored URLs are applied.
        fetchOfficialSkin(stored.skinName, info -> {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null || !target.isOnline()) return;
            saveSkin(uuid, info, false);
            applySkinLater(target, info);
        }, error -> {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null || !target.isOnline()) return;
            applySkinLater(target, new SkinInfo(stored.skinName, stored.textureUrl, stored.capeUrl, stored.slim, null, null));
        });
    }

    /**
     * When the exact value and signature are already on the profile, only the slim flag is updated
     * and the visibility refresh is skipped. Otherwise every textures property is replaced and the
     * profile is set back on the player. Any exception falls back to applying the URLs.
     */
    private void applySignedTextures(Player player, SkinInfo info) {
        try {
            if (player == null || !player.isOnline() || info.textureValue == null || info.textureValue.isBlank()) return;
            PlayerProfile profile = player.getPlayerProfile();
            if (hasTextureProperty(profile, info.textureValue, info.textureSignature)) {
                setSlimFlag(player.getUniqueId(), info.slim);
                return;
            }
            profile.removeProperty("textures");
            profile.setProperty(new ProfileProperty("textures", info.textureValue, info.textureSignature));
            player.setPlayerProfile(profile);
            setSlimFlag(player.getUniqueId(), info.slim);
            refreshSkinVisibility(player);
        } catch (Exception e) {
            plugin.getLogger().warning("Falha ao aplicar skin assinada: " + e.getMessage());
            applyTextureUrls(player, info.textureUrl, info.capeUrl, info.slim);
        }
    }

    /**
     * Applies a skin by URL when no signed property is available. The requested skin and cape URLs
     * are compared with the current ones, and if they match, only the slim flag is cached. Because
     * only URLs are compared, a request that differs only in slim does not rewrite the profile.
     */
    private void applyTextureUrls(Player player, String skinUrl, String capeUrl, boolean slim) {
        try {
            if (player == null || !player.isOnline() || skinUrl == null || skinUrl.isBlank()) return;
            PlayerProfile profile = player.getPlayerProfile();
            PlayerTextures textures = profile.getTextures();

            String currentSkinUrl = null;
            String currentCapeUrl = null;
            if (textures != null && textures.getSkin() != null) {
                currentSkinUrl = textures.getSkin().toString();
            }
            if (textures != null && textures.getCape() != null) {
                currentCapeUrl = textures.getCape().toString();
            }

            // trimToNull makes blank and absent capes equal; for example, a capeUrl of "" against
            // no current cape gives null and null, so they count as equal.
            if (skinUrl.equals(currentSkinUrl) && Objects.equals(trimToNull(capeUrl), trimToNull(currentCapeUrl))) {
                setSlimFlag(player.getUniqueId(), slim);
                return;
            }

            // With no textures object on the profile, a plain in-memory PlayerTextures is built.
            // It reports itself unsigned, and each setter updates its timestamp.
            if (textures == null) {
                textures = new PlayerTextures() {
                    private URL skinUrlRef;
                    private SkinModel skinModel;
                    private URL capeUrlRef;
                    private long timestamp = System.currentTimeMillis();

                    public boolean isEmpty() {
                        return skinUrlRef == null && capeUrlRef == null;
                    }

                    public void clear() {
                        skinUrlRef = null;
                        capeUrlRef = null;
                    }

                    public URL getSkin() {
                        return skinUrlRef;
                    }

                    public void setSkin(URL skin) {
                        this.skinUrlRef = skin;
                        this.timestamp = System.currentTimeMillis();
                    }

                    public void setSkin(URL skin, SkinModel model) {
                        this.skinUrlRef = skin;
                        this.skinModel = model;
                        this.timestamp = System.currentTimeMillis();
                    }

                    public SkinModel getSkinModel() {
                        return skinModel;
                    }

                    public URL getCape() {
                        return capeUrlRef;
                    }

                    public void setCape(URL cape) {
                        this.capeUrlRef = cape;
                        this.timestamp = System.currentTimeMillis();
                    }

                    public long getTimestamp() {
                        return timestamp;
                    }

                    public boolean isSigned() {
                        return false;
                    }
                };
            }

            // Passes the model together with the URL so slim versus classic arms travel with the
            // skin.
            textures.setSkin(new URL(skinUrl), slim
                ? PlayerTextures.SkinModel.SLIM
                : PlayerTextures.SkinModel.CLASSIC);
            if (capeUrl != null && !capeUrl.isBlank()) {
                textures.setCape(new URL(capeUrl));
            } else {
                // With no cape requested, the current cape is cleared with null, and any error
                // from that is ignored so the skin still applies.
                try {
                    textures.setCape(null);
                } catch (Throwable ignored) {
                }
            }
            profile.setTextures(textures);
            player.setPlayerProfile(profile);
            setSlimFlag(player.getUniqueId(), slim);
            refreshSkinVisibility(player);
        } catch (Exception e) {
            plugin.getLogger().warning("Falha ao aplicar skin: " + e.getMessage());
        }
    }

    /**
     * Turns the query into a trimmed lowercase key, so " Steve " becomes "steve", and returns a
     * cached entry when there is one. Otherwise it tries the server's profile resolver and then
     * the web services. A null return means not found; HTTP errors outside the statuses fetchUrl
     * tolerates are thrown.
     */
    private SkinInfo lookupSkin(String raw) throws Exception {
        if (raw == null || raw.isBlank()) return null;
        String key = raw.trim().toLowerCase(Locale.ROOT);
        SkinInfo cached = skinCache.get(key);
        if (cached != null) return cached;

        SkinInfo profileFallback = lookupProfileFallback(raw.trim(), key);
        if (profileFallback != null) return profileFallback;

        String encoded = URLEncoder.encode(raw.trim(), StandardCharsets.UTF_8);
        // The name is URL-encoded into the path. When the first endpoint gives null or blank, for
        // example on a 404 or 429 from fetchUrl, the second profile endpoint is tried.
        String profileJson = fetchUrl("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + encoded);
        if (profileJson == null || profileJson.isBlank()) {
            profileJson = fetchUrl("https://api.mojang.com/users/profiles/minecraft/" + encoded);
        }
        if (profileJson == null || profileJson.isBlank()) return null;

        String uuid = findGroup(uuidPattern, profileJson);
        String name = findGroup(namePattern, profileJson);
        if (uuid == null || name == null) return null;

        // unsigned=false asks for a signed property; the plain URL is the fallback when that
        // answer is empty.
        String propsJson = fetchUrl("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
        if (propsJson == null || propsJson.isBlank()) {
            propsJson = fetchUrl("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
        }
        if (propsJson == null || propsJson.isBlank()) return null;

        // Each value entry is base64-decoded, and the first one that holds a textures-host skin
        // URL wins; values without one are skipped.
        Matcher valueMatcher = valuePattern.matcher(propsJson);
        while (valueMatcher.find()) {
            String encodedValue = valueMatcher.group(1);
            String signature = findGroup(signaturePattern, propsJson);
            String decoded = new String(Base64.getDecoder().decode(encodedValue), StandardCharsets.UTF_8);
            String realSkinUrl = findGroup(skinUrlPattern, decoded);
            if (realSkinUrl == null) continue;
            String realCapeUrl = findGroup(capeUrlPattern, decoded);
            boolean slim = slimPattern.matcher(decoded).find();
            SkinInfo info = new SkinInfo(name, realSkinUrl, realCapeUrl, slim, encodedValue, signature);
            // Cached under both the query key and the resolved name, so a later lookup by either
            // spelling hits the cache.
            skinCache.put(key, info);
            skinCache.put(name.toLowerCase(Locale.ROOT), info);
            return info;
        }
        return null;
    }

    /**
     * Asks the server to complete a profile by name and waits up to 15 seconds. Incomplete or
     * skinless profiles return null, so lookupSkin goes on to the web services. The signed
     * textures property is read only when the profile is the Paper subtype; otherwise value and
     * signature stay null. Any exception, including a timeout, is logged and gives null.
     */
    private SkinInfo lookupProfileFallback(String raw, String key) {
        try {
            org.bukkit.profile.PlayerProfile profile = Bukkit.createProfile(raw);
            profile = profile.update().get(15, TimeUnit.SECONDS);
            if (profile == null || !profile.isComplete()) return null;

            PlayerTextures textures = profile.getTextures();
            if (textures == null || textures.getSkin() == null) return null;

            String resolvedName = profile.getName() != null && !profile.getName().isBlank()
                ? profile.getName()
                : raw;
            String skinUrl = textures.getSkin().toString();
            String capeUrl = textures.getCape() != null ? textures.getCape().toString() : null;
            boolean slim = textures.getSkinModel() == PlayerTextures.SkinModel.SLIM;

            String textureValue = null;
            String textureSignature = null;
            if (profile instanceof PlayerProfile resolved) {
                for (ProfileProperty property : resolved.getProperties()) {
                    if ("textures".equalsIgnoreCase(property.getName())) {
                        textureValue = property.getValue();
                        textureSignature = property.getSignature();
                        break;
                    }
                }
            }

            SkinInfo info = new SkinInfo(resolvedName, skinUrl, capeUrl, slim, textureValue, textureSignature);
            skinCache.put(key, info);
            skinCache.put(resolvedName.toLowerCase(Locale.ROOT), info);
            return info;
        } catch (Exception e) {
            plugin.getLogger().warning("Fallback PlayerProfile.update falhou para " + raw + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Statuses 204, 400, 403, 404 and 429 return null so the caller can try its next source. Any
     * other non-2xx status throws. For example, a 429 on the name lookup moves on to the second
     * endpoint, while a 500 aborts the whole lookup into fetchOfficialSkin's failure path.
     */
    private String fetchUrl(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("User-Agent", "AuraEssentials/1.0")
            .GET()
            .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 204 || response.statusCode() == 400 || response.statusCode() == 403 || response.statusCode() == 404 || response.statusCode() == 429) {
            return null;
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " em " + url);
        }
        return response.body();
    }

    /**
     * Returns group 1 of the first match only, or null when there is none.
     */
    private String findGroup(Pattern pattern, String input) {
        Matcher matcher = pattern.matcher(input);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Reads the live profile and ignores any error, then falls back to the URL stored in
     * skins.yml.
     */
    private String currentSkinUrl(Player player) {
        if (player == null) return null;
        try {
            PlayerTextures textures = player.getPlayerProfile().getTextures();
            if (textures != null && textures.getSkin() != null) {
                return textures.getSkin().toString();
            }
        } catch (Throwable ignored) {
        }
        return getStoredTextureUrl(player.getUniqueId());
    }

    private String getStoredTextureUrl(UUID uuid) {
        StoredSkin stored = loadStoredSkin(uuid);
        return stored != null ? stored.textureUrl : null;
    }

    /**
     * Blank strings become null, so callers can treat blank and missing the same way.
     */
    private String trimToNull(String value) {
        if (value == null || value.isBlank()) return null;
        return value.trim();
    }

    /**
     * Results are cached per URL. ImageIO returns null for data it cannot decode, which is turned
     * into an exception that createSkinData logs. Redrawing into a TYPE_INT_ARGB buffer gives one
     * known pixel layout before the bytes are unpacked.
     */
    private byte[] loadSkinBytes(String textureUrl) throws Exception {
        byte[] cached = imageBytesCache.get(textureUrl);
        if (cached != null) return cached;

        BufferedImage image = ImageIO.read(new URL(textureUrl));
        if (image == null) {
            throw new IllegalStateException("Nao foi possivel baixar a skin " + textureUrl);
        }

        BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = converted.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        // Bedrock skins are raw RGBA bytes, row by row
        ByteArrayOutputStream rgba = new ByteArrayOutputStream(converted.getWidth() * converted.getHeight() * 4);
        for (int y = 0; y < converted.getHeight(); y++) {
            for (int x = 0; x < converted.getWidth(); x++) {
                // Each packed ARGB int is written as R, G, B, A; for example, 0x80FF2010 becomes
                // FF 20 10 80. A 64x64 skin yields 64*64*4 = 16384 bytes.
                int argb = converted.getRGB(x, y);
                rgba.write((argb >> 16) & 0xFF);
                rgba.write((argb >> 8) & 0xFF);
                rgba.write(argb & 0xFF);
                rgba.write((argb >> 24) & 0xFF);
            }
        }
        byte[] bytes = rgba.toByteArray();
        imageBytesCache.put(textureUrl, bytes);
        return bytes;
    }

    /**
     * Every field is written, and null signed fields remove their keys. selfUsed is only ever
     * added here, never cleared. The file is saved immediately and the slim flag cached.
     */
    private void saveSkin(UUID uuid, SkinInfo info, boolean selfUsed) {
        if (uuid == null || info == null) return;
        config.set(key(uuid, "skinName"), info.skinName);
        config.set(key(uuid, "textureUrl"), info.textureUrl);
        config.set(key(uuid, "capeUrl"), info.capeUrl);
        config.set(key(uuid, "textureValue"), info.textureValue);
        config.set(key(uuid, "textureSignature"), info.textureSignature);
        config.set(key(uuid, "slim"), info.slim);
        if (selfUsed) config.set(key(uuid, "selfUsed"), true);
        saveConfig();
        setSlimFlag(uuid, info.slim);
    }

    /**
     * Missing keys read as empty strings through the "" defaults. It returns null unless a
     * textureUrl or a textureValue exists. For example, a record with only a textureValue yields
     * skinName "custom" and an empty textureUrl, and is then applied through the signed path.
     */
    private StoredSkin loadStoredSkin(UUID uuid) {
        if (uuid == null) return null;
        String textureUrl = config.getString(key(uuid, "textureUrl"), "").trim();
        String skinName = config.getString(key(uuid, "skinName"), "").trim();
        String capeUrl = config.getString(key(uuid, "capeUrl"), "").trim();
        String textureValue = config.getString(key(uuid, "textureValue"), "").trim();
        String textureSignature = config.getString(key(uuid, "textureSignature"), "").trim();
        if (textureUrl.isBlank() && textureValue.isBlank()) return null;
        boolean slim = config.getBoolean(key(uuid, "slim"), false);
        return new StoredSkin(
            skinName.isBlank() ? "custom" : skinName,
            textureUrl,
            capeUrl.isBlank() ? null : capeUrl,
            slim,
            textureValue.isBlank() ? null : textureValue,
            textureSignature.isBlank() ? null : textureSignature
        );
    }

    /**
     * True only when a textures property matches both the value and the signature; a null
     * signature matches only a property that has none.
     */
    private boolean hasTextureProperty(PlayerProfile profile, String value, String signature) {
        if (profile == null || value == null || value.isBlank()) return false;
        for (ProfileProperty property : profile.getProperties()) {
            if (!"textures".equalsIgnoreCase(property.getName())) continue;
            if (!value.equals(property.getValue())) continue;
            if (Objects.equals(signature, property.getSignature())) return true;
        }
        return false;
    }

    /**
     * Runs the hide-and-show pass now and again 2 and 10 ticks later.
     */
    private void refreshSkinVisibility(Player player) {
        if (player == null || !player.isOnline()) return;
        rehidePlayer(player);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> rehidePlayer(player), 2L);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> rehidePlayer(player), 10L);
    }

    // Hiding and re-showing makes viewers receive the updated skin
    private void rehidePlayer(Player player) {
        // Only viewers in the same world are refreshed. For a vanished player, viewers who may not
        // see vanished players only get hidePlayer, so the pass never reveals them. Errors for a
        // single viewer are ignored so the loop goes on.
        if (player == null || !player.isOnline()) return;
        boolean vanished = plugin.getVanishManager() != null && plugin.getVanishManager().isVanished(player.getUniqueId());
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            if (!viewer.getWorld().equals(player.getWorld())) continue;
            try {
                if (vanished && !viewer.getUniqueId().equals(player.getUniqueId())
                        && !plugin.getVanishManager().canSeeVanished(viewer)) {
                    viewer.hidePlayer(plugin, player);
                    continue;
                }
                viewer.hidePlayer(plugin, player);
                viewer.showPlayer(plugin, player);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Example: key(uuid, "slim") gives players.<uuid>.slim; the dots make nested YAML sections per
     * player.
     */
    private String key(UUID uuid, String suffix) {
        return "players." + uuid + "." + suffix;
    }

    /**
     * Write errors are logged, not thrown, so callers continue with the in-memory state.
     */
    private void saveConfig() {
        try {
            config.save(skinsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar skins.yml: " + e.getMessage());
        }
    }

    /**
     * A null callback is ignored; otherwise the callback is queued for the next main-thread tick,
     * even when called from the main thread.
     */
    private void notifySkin(Consumer<SkinInfo> callback, SkinInfo info) {
        if (callback == null) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(info));
    }

    /**
     * Same main-thread hand-off as notifySkin, for error messages.
     */
    private void notifyError(Consumer<String> callback, String message) {
        if (callback == null) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(message));
    }
}
