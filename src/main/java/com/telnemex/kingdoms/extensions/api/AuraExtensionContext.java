/*
 * Services the host gives each extension: identity and language details, its jar and data folder,
 * a configuration with save and reload, registration of modules and commands, client probes, a
 * logger and translation lookups. Modules and commands registered here are the extension's way
 * into the host's UI and command handling.
 */
package com.telnemex.kingdoms.extensions.api;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public interface AuraExtensionContext {
    Main plugin();
    String extensionId();
    String extensionName();
    String extensionVersion();
    String authorId();
    String authorName();
    String defaultLanguage();
    String activeLanguage();
    File sourceJar();
    File dataFolder();
    FileConfiguration config();
    void saveConfig();
    void reloadConfig();
    void registerModule(AuraExtensionModule module);
    void registerCommand(AuraExtensionCommand command);
    /**
     * The probe result arrives through the listener rather than as a return value.
     */
    void requestClientProbe(Player player, AuraClientProbeRequest request, Consumer<AuraClientProbeResult> listener);
    AuraClientProbeResult lastClientProbe(Player player);
    Logger logger();
    String tr(String key, String... replacements);
    List<String> trList(String key);
}
