/*
 * Registers one command and one admin-only menu module with the extension context when the
 * extension is enabled, and both share the "greeting" key in the extension's config. The module's
 * screen shows the current value in an input field, and its submit handler writes the entered
 * value back and saves the config. The command reads that same key on each run and falls back to
 * the translated default greeting when the stored value is blank.
 */
package com.telnemex.hello;

import com.telnemex.kingdoms.extensions.api.AuraExtension;
import com.telnemex.kingdoms.extensions.api.AuraExtensionCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionContext;
import com.telnemex.kingdoms.extensions.api.AuraExtensionModule;
import com.telnemex.kingdoms.extensions.api.AuraExtensionScreen;
import com.telnemex.kingdoms.extensions.api.AuraUiField;
import com.telnemex.kingdoms.extensions.api.AuraUiSubmitContext;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Example extension: /ola greets the sender in the server's language, or with the greeting an admin
 * set in the menu module "greeting" (kept in the extension's config.yml).
 */
public class HelloExtension implements AuraExtension {

    @Override
    public void onEnable(AuraExtensionContext context) {
        context.registerCommand(new AuraExtensionCommand() {
            @Override
            public String name() {
                return "ola";
            }

            @Override
            public boolean execute(CommandSender sender, String label, String[] args, AuraExtensionContext ctx) {
                // The empty-string default means an unset key and a saved blank value both lead to
                // the translated greeting below.
                String greeting = ctx.config().getString("greeting", "");
                // A custom greeting is used as written, with each "{player}" replaced by the
                // sender's name, so "Hi {player}!" sent by Alex becomes "Hi Alex!". The translated
                // text instead gets the name through the "player" placeholder argument of tr.
                sender.sendMessage(greeting.isBlank() ? ctx.tr("hello.greeting", "player", sender.getName())
                        : greeting.replace("{player}", sender.getName()));
                return true;
            }
        });
        context.registerModule(new AuraExtensionModule() {
            @Override
            public String id() {
                return "greeting";
            }

            @Override
            public String title() {
                return "Hello";
            }

            // This overload takes the context and returns the translated title, while the plain
            // title() above returns a fixed string.
            @Override
            public String title(AuraExtensionContext ctx) {
                return ctx.tr("hello.module_title");
            }

            @Override
            public String description() {
                return "";
            }

            @Override
            public String iconKey() {
                return "PAPER";
            }

            @Override
            public boolean adminOnly() {
                return true;
            }

            @Override
            public AuraExtensionScreen buildScreen(Player viewer, boolean adminViewer, AuraExtensionContext ctx) {
                // The input field is pre-filled with the stored greeting, or left empty when none
                // is set, so an admin edits the existing value.
                return AuraExtensionScreen.simple(ctx.tr("hello.module_title"), "", AuraUiField.input("greeting",
                        ctx.tr("hello.greeting_field"), ctx.tr("hello.greeting_hint"), ctx.config().getString("greeting", "")));
            }

            @Override
            public void handleSubmit(AuraUiSubmitContext submit) {
                // Stores the submitted value under the key the command reads, even when it is
                // blank, and a blank value brings back the translated greeting. saveConfig follows
                // so the change is written out and not only held in memory.
                submit.extensionContext().config().set("greeting", submit.value("greeting"));
                submit.extensionContext().saveConfig();
                submit.player().sendMessage(submit.extensionContext().tr("hello.saved"));
            }
        });
    }
}
