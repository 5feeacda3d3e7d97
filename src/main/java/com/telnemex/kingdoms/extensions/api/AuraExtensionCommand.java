package com.telnemex.kingdoms.extensions.api;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A command an extension registers through its context; the host adds it to the server's command
 * map, checks permission() first and reports exceptions from execute as a generic error.
 */
public interface AuraExtensionCommand {
    /** The label, without a slash. */
    String name();

    default List<String> aliases() {
        return List.of();
    }

    default String description() {
        return "";
    }

    /** A blank permission lets everyone run it. */
    default String permission() {
        return "";
    }

    boolean execute(CommandSender sender, String label, String[] args, AuraExtensionContext context) throws Exception;

    default List<String> tabComplete(CommandSender sender, String alias, String[] args, AuraExtensionContext context) {
        return List.of();
    }
}
