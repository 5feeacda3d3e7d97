package com.telnemex.hello;

import com.telnemex.kingdoms.extensions.api.AuraExtension;
import com.telnemex.kingdoms.extensions.api.AuraExtensionCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionContext;

import org.bukkit.command.CommandSender;

/** Example extension: /ola greets the sender in the server's language. */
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
                sender.sendMessage(ctx.tr("hello.greeting", "player", sender.getName()));
                return true;
            }
        });
    }
}
