package com.telnemex.kingdoms.extensions.api;

import org.bukkit.command.CommandSender;

/**
 * A command an extension registers through its context; the host adds it to the server's command
 * map and reports an exception from execute as a generic error.
 */
public interface AuraExtensionCommand {
    /** The label, without a slash. */
    String name();

    /**
     * Declared to throw Exception, so an implementation may let checked exceptions escape instead
     * of catching them.
     */
    boolean execute(CommandSender sender, String label, String[] args, AuraExtensionContext context) throws Exception;
}
