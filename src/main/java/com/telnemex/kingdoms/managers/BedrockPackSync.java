/*
 * Copies a Bedrock .mcpack into the Geyser plugin's packs folder and can switch on Geyser's
 * force-resource-packs setting. syncPack drives the whole sequence. It locates the Geyser
 * directory, then picks a source pack: a download, a configured file, or a file bundled under the
 * server root. It copies that pack only when the contents differ, and finally may patch Geyser's
 * config.yml. Downloads land in the plugin's cache folder through a temporary ".download" file.
 * All relative paths go through resolvePath.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

public final class BedrockPackSync {

    /**
     * Default file name for the Geyser target, the download cache and the bundled textura copy,
     * and the name appended to a URL derived from the Java pack URL.
     */
    private static final String BEDROCK_PACK_NAME = "bedrock-glyph-pack.mcpack";

    private final Main plugin;

    public BedrockPackSync(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns quietly when disabled or when no Geyser directory exists, but warns when Geyser
     * exists and no pack can be found. forceResourcePacks sits after the try/catch, so it still
     * runs when the copy throws an IOException.
     */
    public void syncPack() {
        if (!isEnabled()) {
            return;
        }

        File geyserFolder = findGeyserFolder();
        if (geyserFolder == null || !geyserFolder.isDirectory()) {
            return;
        }

        File packSource = findPackFile();
        if (packSource == null || !packSource.isFile()) {
            plugin.getLogger().warning("Geyser detectado, mas o pack Bedrock nao foi encontrado para sincronizar.");
            return;
        }

        // The packs folder is resolved inside the Geyser directory, so a relative name such as the
        // default "packs" gives <geyser>/packs.
        String packsFolderName = plugin.getConfig().getString("bedrockResourcePack.geyserPacksFolder", "packs");
        File packsFolder = new File(geyserFolder, packsFolderName);
        if (!packsFolder.exists() && !packsFolder.mkdirs()) {
            plugin.getLogger().warning("Nao foi possivel criar a pasta de packs do Geyser em " + packsFolder.getAbsolutePath());
            return;
        }

        // Trimming before isBlank means a value of only spaces also falls back to the default
        // name.
        String targetName = plugin.getConfig().getString("bedrockResourcePack.targetFileName", BEDROCK_PACK_NAME).trim();
        if (targetName.isBlank()) {
            targetName = BEDROCK_PACK_NAME;
        }
        File target = new File(packsFolder, targetName);

        try {
            // The success message is logged whenever no exception occurs, including when
            // copyIfDifferent skipped an identical file.
            copyIfDifferent(packSource.toPath(), target.toPath());
            plugin.getLogger().info("Pack Bedrock sincronizado para o Geyser em " + target.getAbsolutePath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Falha ao sincronizar o pack Bedrock para o Geyser: " + exception.getMessage());
        }

        if (plugin.getConfig().getBoolean("bedrockResourcePack.forceResourcePacks", true)) {
            forceResourcePacks(geyserFolder);
        }
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("bedrockResourcePack.enabled", true);
    }

    /**
     * The configured directory wins only if it exists as a directory; otherwise it falls through
     * silently to the fixed candidates. Returns null when the plugin data folder has no parent.
     */
    private File findGeyserFolder() {
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder == null) {
            return null;
        }

        String configuredFolder = plugin.getConfig().getString("bedrockResourcePack.geyserDirectory", "").trim();
        if (!configuredFolder.isBlank()) {
            File configuredFile = resolvePath(configuredFolder);
            if (configuredFile.isDirectory()) {
                return configuredFile;
            }
        }

        // List order is the lookup priority: Geyser-Spigot is checked before Geyser and the first
        // existing directory is returned.
        List<File> candidates = new ArrayList<>();
        candidates.add(new File(pluginsFolder, "Geyser-Spigot"));
        candidates.add(new File(pluginsFolder, "Geyser"));

        for (File candidate : candidates) {
            if (candidate.isDirectory()) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Tries sources in priority order: the remote URL, then bedrockResourcePack.sourceFile, then
     * textura/bedrock-glyph-pack.mcpack resolved against the server root, not the plugin folder. A
     * failed download can still return an older cached copy, which then beats the local files.
     */
    private File findPackFile() {
        String remoteUrl = resolvePackUrl();
        if (!remoteUrl.isBlank()) {
            File downloaded = downloadPack(remoteUrl);
            if (downloaded != null && downloaded.isFile()) {
                return downloaded;
            }
        }

        String sourceFile = plugin.getConfig().getString("bedrockResourcePack.sourceFile", "").trim();
        if (!sourceFile.isBlank()) {
            File file = resolvePath(sourceFile);
            if (file.isFile()) {
                return file;
            }
        }

        File pluginPackFile = resolvePath("textura/" + BEDROCK_PACK_NAME);
        if (pluginPackFile.isFile()) {
            return pluginPackFile;
        }

        return null;
    }

    /**
     * An explicit bedrockResourcePack.url wins. Otherwise the last path segment of
     * javaResourcePack.url is swapped for the Bedrock name, e.g. "a/b/java.zip" becomes
     * "a/b/bedrock-glyph-pack.mcpack". An empty result means no download is attempted.
     */
    private String resolvePackUrl() {
        String configuredUrl = plugin.getConfig().getString("bedrockResourcePack.url", "").trim();
        if (!configuredUrl.isBlank()) {
            return configuredUrl;
        }

        String javaPackUrl = plugin.getConfig().getString("javaResourcePack.url", "").trim();
        if (javaPackUrl.isBlank()) {
            return "";
        }

        int lastSlash = javaPackUrl.lastIndexOf('/');
        // A Java URL with no slash cannot be split into a base, so no URL is derived.
        if (lastSlash < 0) {
            return "";
        }

        // lastSlash + 1 keeps the trailing slash in the base before the file name is appended.
        return javaPackUrl.substring(0, lastSlash + 1) + BEDROCK_PACK_NAME;
    }

    /**
     * Streams the response into <cache>/<name>.download and only then copies it over
     * <cache>/<name>. A partial or failed transfer therefore never overwrites the cached pack. On
     * a non-2xx status or any exception, it returns the earlier cached file if one exists, else
     * null.
     */
    private File downloadPack(String remoteUrl) {
        File cacheFolder = new File(plugin.getDataFolder(), "cache");
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            plugin.getLogger().warning("Nao foi possivel criar a pasta de cache do pack Bedrock em " + cacheFolder.getAbsolutePath());
            return null;
        }

        // Uses the same name rule as syncPack, so the cached file and the Geyser copy share a file
        // name.
        String targetName = plugin.getConfig().getString("bedrockResourcePack.targetFileName", BEDROCK_PACK_NAME).trim();
        if (targetName.isBlank()) {
            targetName = BEDROCK_PACK_NAME;
        }

        File target = new File(cacheFolder, targetName);
        File temp = new File(cacheFolder, targetName + ".download");
        HttpURLConnection connection = null;

        try {
            // A malformed URL makes URI.create throw IllegalArgumentException. The catch-all below
            // handles it, falling back to the cache.
            connection = (HttpURLConnection) URI.create(remoteUrl).toURL().openConnection();
            connection.setInstanceFollowRedirects(true);
            // Waits at most 15 seconds to connect and 30 seconds between reads before the attempt
            // fails into the catch block.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "AuraEssentials/1.0.2");
            connection.connect();

            int status = connection.getResponseCode();
            // Any status outside 200–299, including unfollowed redirects, keeps the previously
            // cached copy.
            if (status < 200 || status >= 300) {
                plugin.getLogger().warning("Falha ao baixar o pack Bedrock remoto: HTTP " + status);
                return target.isFile() ? target : null;
            }

            try (InputStream input = connection.getInputStream();
                 BufferedInputStream bufferedInput = new BufferedInputStream(input)) {
                // REPLACE_EXISTING overwrites a temp file left behind by an earlier interrupted
                // run.
                Files.copy(bufferedInput, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Comparing first leaves the cached file untouched when the download is
            // byte-identical.
            copyIfDifferent(temp.toPath(), target.toPath());
            Files.deleteIfExists(temp.toPath());
            return target;
        } catch (Exception exception) {
            plugin.getLogger().warning("Falha ao baixar o pack Bedrock remoto: " + exception.getMessage());
            // Temp cleanup is best effort; a failure to delete is ignored so the cached fallback
            // is still returned.
            try {
                Files.deleteIfExists(temp.toPath());
            } catch (IOException ignored) {
            }
            return target.isFile() ? target : null;
        } finally {
            // The finally block runs on every exit path, including the early return for a bad
            // status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Relative paths are resolved against the server root (parent of the plugins folder).
    private File resolvePath(String path) {
        // Absolute paths are used unchanged. For a data folder plugins/X, the root is the parent
        // of plugins, so "textura/f" becomes <root>/textura/f. With no grandparent the path stays
        // relative to the process working directory.
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }

        File serverRoot = plugin.getDataFolder().getParentFile() == null ? null : plugin.getDataFolder().getParentFile().getParentFile();
        return serverRoot == null ? file : new File(serverRoot, path);
    }

    /**
     * Does nothing when Geyser has no config.yml, and skips saving when the flag is already true,
     * so the file is written only on the first change.
     */
    private void forceResourcePacks(File geyserFolder) {
        File geyserConfig = new File(geyserFolder, "config.yml");
        if (!geyserConfig.isFile()) {
            return;
        }

        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(geyserConfig);
            if (yaml.getBoolean("force-resource-packs", false)) {
                return;
            }

            yaml.set("force-resource-packs", true);
            yaml.save(geyserConfig);
            plugin.getLogger().info("Geyser config atualizada: force-resource-packs=true");
        } catch (Exception exception) {
            plugin.getLogger().warning("Falha ao ajustar force-resource-packs no Geyser: " + exception.getMessage());
        }
    }

    /**
     * Skips the copy when the target exists with the same size and byte-identical content
     * (mismatch returns -1 for no difference). The size test runs first and avoids a full content
     * scan when lengths differ.
     */
    private void copyIfDifferent(Path source, Path target) throws IOException {
        if (Files.exists(target)) {
            try {
                if (Files.size(source) == Files.size(target) && Files.mismatch(source, target) == -1L) {
                    return;
                }
            } catch (NoSuchMethodError ignored) {
                // Files.mismatch is unavailable; compare size and modification time instead.
                if (Files.size(source) == Files.size(target)
                        && Files.getLastModifiedTime(source).toMillis() == Files.getLastModifiedTime(target).toMillis()) {
                    return;
                }
            }
        }

        // Reached when the target is missing or differs; the existing target is overwritten in
        // place.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
