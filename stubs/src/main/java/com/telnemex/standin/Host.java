// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Runs a plug-in jar in the stand-in server and reads one action per line from stdin
 * (see "The stand-in host" in README.md). After each action the server advances one tick.
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host <plugin.jar> [runDir] [--bedrock]");
            System.exit(2);
        }
        Path runDir = Path.of(args.length > 1 && !args[1].equals("--bedrock") ? args[1] : "run");
        boolean bedrock = java.util.List.of(args).contains("--bedrock");
        StandinServer server = StandinServer.start(runDir);
        if (bedrock) BedrockStandin.install(runDir.resolve("plugins"));
        server.loadPlugin(Path.of(args[0]));
        if (bedrock) BedrockStandin.defineCustomBlocks();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                if (run(server, line)) {
                    server.tick(1);
                    server.getScheduler().awaitAsync(1000);
                }
            } catch (Exception e) {
                StandinServer.error("\"" + line + "\" failed", e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Performs one line; false for "tick", which advances the ticks itself. */
    private static boolean run(StandinServer server, String line) throws Exception {
        String[] w = line.split(" +");
        String rest = w.length > 2 ? line.substring(line.indexOf(w[2], w[0].length() + w[1].length() + 1)) : "";
        switch (w[0]) {
            case "tick" -> {
                server.tick(Integer.parseInt(w[1]));
                server.getScheduler().awaitAsync(1000);
                return false;
            }
            case "console" -> server.console(line.substring("console".length()).strip());
            case "join" -> server.join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
            case "spawn" -> server.spawnMob(new Location(server.getWorld(w.length > 5 ? w[5] : "world"),
                    d(w[2]), d(w[3]), d(w[4])), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
            case "op" -> server.offline(w[1]).setOp(true);
            case "perm" -> server.grant(server.offline(w[1]), w[2]);
            case "bedrock" -> {
                BedrockStandin.join(StandinServer.offlineUuid("." + w[1]), "." + w[1]);
                if (server.join("." + w[1], w.length > 2 ? w[2] : "127.0.0.1") == null) BedrockStandin.quit(StandinServer.offlineUuid("." + w[1]));
            }
            default -> {
                Player p = server.getPlayerExact(w[1]);
                if (p == null) {
                    StandinServer.print("[host] ", "no player " + w[1] + " online");
                    return false;
                }
                switch (w[0]) {
                    case "cmd" -> server.command(p, rest);
                    case "chat" -> server.chat(p, rest);
                    case "quit" -> {
                        server.quit(p);
                        BedrockStandin.quit(p.getUniqueId());
                    }
                    case "click" -> server.click(p, Integer.parseInt(w[2]));
                    case "break" -> server.breakBlock(p, i(w[2]), i(w[3]), i(w[4]));
                    case "place" -> server.placeBlock(p, i(w[2]), i(w[3]), i(w[4]), material(w[5]));
                    case "use" -> server.rightClickBlock(p, i(w[2]), i(w[3]), i(w[4]));
                    case "sign" -> server.writeSign(p, i(w[2]), i(w[3]), i(w[4]), rest.split(" ", 4)[3].split("\\|", -1));
                    case "death" -> server.death(p);
                    case "msg" -> server.pluginMessage(p, w[2], rest.substring(w[2].length()).strip().getBytes(StandardCharsets.UTF_8));
                    case "kill", "interact" -> {
                        Entity target = server.nearest(p, EntityType.valueOf(w[2].toUpperCase(Locale.ROOT)));
                        if (target == null) {
                            StandinServer.print("[host] ", "no " + w[2] + " in " + p.getWorld().getName());
                        } else if (w[0].equals("kill")) {
                            server.kill(p, (LivingEntity) target);
                        } else {
                            server.interactEntity(p, target);
                        }
                    }
                    case "hit" -> {
                        Player target = server.getPlayerExact(w[2]);
                        if (target == null) StandinServer.print("[host] ", "no player " + w[2] + " online");
                        else server.attack(p, target, w.length > 3 ? d(w[3]) : 4);
                    }
                    case "sneak" -> p.setSneaking(!"off".equals(w.length > 2 ? w[2] : "on"));
                    case "move" -> server.move(p, new Location(w.length > 5 ? server.getWorld(w[5]) : p.getWorld(), d(w[2]), d(w[3]), d(w[4])));
                    case "form" -> {
                        if (!BedrockStandin.answer(p.getUniqueId(), w.length < 3 || w[2].equals("close") ? null : rest)) {
                            StandinServer.print("[host] ", "no form open for " + w[1]);
                        }
                    }
                    case "emote" -> BedrockStandin.emote(p.getUniqueId(), w[2]);
                    case "give" -> p.getInventory().addItem(new ItemStack(material(w[2]), w.length > 3 ? i(w[3]) : 1))
                            .values().forEach(left -> StandinServer.print("[host] ", "no room for " + left));
                    default -> {
                        StandinServer.print("[host] ", "unknown action: " + w[0]);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
