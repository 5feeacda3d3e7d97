/*
 * Builds Bedrock forms through floodgate's API and turns each answer into an ordinary command run
 * as the player, or into an extension module submit. Most menus are lists of Choice pairs: menu
 * adds one button per choice in order and runs the clicked choice's action, while input builds
 * text-entry forms and hands the trimmed values to a callback. Every response handler goes through
 * sync, which moves the work onto the server thread and drops it if the player has left. The main
 * menu combines fixed command buttons, an admin entry and the extension modules the player may
 * see, each of which opens a form built from that module's screen fields.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.commands.TpaCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionScreen;
import com.telnemex.kingdoms.extensions.api.AuraUiField;
import com.telnemex.kingdoms.shop.ShopItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Forms shown to Bedrock players (told apart through floodgate) in place of chat commands and
 * menus. Every choice runs the same command the player would type, on the server thread.
 */
public class BedrockFormsManager {

    private final Main plugin;
    /**
     * Taken once at construction. isBedrockPlayer, send and logDebug all go through this instance.
     */
    private final FloodgateApi floodgate;

    /**
     * A button label and the action to run on the server thread when that button is clicked.
     */
    private record Choice(String label, Runnable action) {
    }

    public BedrockFormsManager(Main plugin) {
        this.plugin = plugin;
        this.floodgate = FloodgateApi.getInstance();
    }

    /**
     * A null player counts as not Bedrock rather than reaching the floodgate lookup.
     */
    public boolean isBedrockPlayer(Player player) {
        return player != null && floodgate.isFloodgatePlayer(player.getUniqueId());
    }

    /**
     * Logs one line with the player, whether floodgate sees them as Bedrock, whether floodgate and
     * either Geyser plugin name are enabled, and the server address.
     */
    public void logDebug(Player player, String stage) {
        plugin.getLogger().info("[AuraEssentials][BedrockDebug][" + stage + "] player=" + player.getName()
                + " uuid=" + player.getUniqueId()
                + " bedrockDetected=" + isBedrockPlayer(player)
                + " floodgatePluginLoaded=" + plugin.getServer().getPluginManager().isPluginEnabled("floodgate")
                + " floodgateApiAvailable=" + (floodgate != null)
                + " geyserPluginLoaded=" + (plugin.getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")
                || plugin.getServer().getPluginManager().isPluginEnabled("Geyser"))
                + " server=" + plugin.getServer().getName() + "@" + plugin.getServer().getIp() + ":" + plugin.getServer().getPort());
    }

    /**
     * The admin menu instead when an admin chose it as default menu. The extension modules the
     * player may see follow the menu's own buttons.
     */
    public void openMainMenuForm(Player player) {
        // The admin check comes first, so only admin-access players can be redirected.
        // getDefaultMenu is called with false, and any result other than ADMIN keeps the player
        // menu.
        if (isAdmin(player) && plugin.getMenuPreferenceManager() != null
                && plugin.getMenuPreferenceManager().getDefaultMenu(player.getUniqueId(), false) == MenuPreferenceManager.DefaultMenu.ADMIN) {
            openAdminMenuForm(player);
            return;
        }
        // Button order here is the order the player sees. Each button dispatches the same command
        // a Java player would type.
        List<Choice> choices = new ArrayList<>(List.of(
                command(player, "forms.menu.warps", "warp"),
                command(player, "forms.menu.homes", "home"),
                command(player, "forms.menu.sethome", "sethome"),
                command(player, "forms.menu.tpa", "tpa"),
                command(player, "forms.menu.shop", "loja"),
                command(player, "forms.menu.missions", "missao"),
                command(player, "forms.menu.auction", "auction"),
                command(player, "forms.menu.duel", "duelo"),
                command(player, "forms.menu.pix", "enviarpix"),
                command(player, "forms.menu.rules", "regras"),
                command(player, "forms.menu.servers", "servers")));
        // Computed once and reused both for the admin button and for the module filter and module
        // forms.
        boolean admin = isAdmin(player);
        if (admin) {
            choices.add(command(player, "forms.menu.admin", "menuadmin"));
        }
        for (ExtensionManager.RegisteredModule entry : plugin.getExtensionManager().visibleModules(player, admin)) {
            // The module's title is the button label. Clicking builds the module's screen at that
            // moment rather than when the menu was opened.
            choices.add(new Choice(entry.module().title(entry.context()), () -> openModuleForm(player, admin, entry)));
        }
        menu(player, plugin.tr("forms.menu.title"), "", choices);
    }

    public void openAdminMenuForm(Player player) {
        menu(player, plugin.tr("forms.admin.title"), "", List.of(
                command(player, "forms.admin.vanish", "vanish"),
                command(player, "forms.admin.fly", "fly"),
                command(player, "forms.admin.clearlag", "clearlag agora"),
                command(player, "forms.admin.maintenance", "manutencao status"),
                command(player, "forms.admin.servers", "servers")));
    }

    public void openHomesForm(Player player) {
        List<Choice> choices = new ArrayList<>();
        for (String home : plugin.getHomeManager().listHomes(player.getUniqueId())) {
            // Each home becomes a button that runs /home with that name.
            choices.add(new Choice(home, () -> Bukkit.dispatchCommand(player, "home " + home)));
        }
        // When there is nothing to list, the content shows the translated empty text and the form
        // has no buttons.
        menu(player, plugin.tr("forms.homes.title"), choices.isEmpty() ? plugin.tr("forms.empty") : "", choices);
    }

    public void openSetHomeForm(Player player) {
        // One text field. Submitting blank does nothing, because the closed action here is a
        // no-op.
        input(player, plugin.tr("forms.sethome.title"), "",
                values -> Bukkit.dispatchCommand(player, "sethome " + values[0]), () -> { },
                plugin.tr("forms.sethome.name"));
    }

    /** The internal warp lobby_login is listed for admins only, as /warp lets only them use it. */
    public void openWarpForm(Player player) {
        List<Choice> choices = new ArrayList<>();
        for (String warp : plugin.getWarpManager().getWarpNames()) {
            // Non-admins never see lobby_login, whatever its case.
            if (isAdmin(player) || !warp.equalsIgnoreCase("lobby_login")) {
                choices.add(new Choice(warp, () -> Bukkit.dispatchCommand(player, "warp " + warp)));
            }
        }
        menu(player, plugin.tr("forms.warps.title"), choices.isEmpty() ? plugin.tr("forms.empty") : "", choices);
    }

    public void openTpaForm(Player player, boolean unused) {
        List<Choice> choices = new ArrayList<>();
        for (Player target : Bukkit.getOnlinePlayers()) {
            // The requester and any player TpaCommand.canTpa rejects are left out, so the list
            // only offers targets a request can go to.
            if (!target.equals(player) && TpaCommand.canTpa(null, player, target)) {
                choices.add(new Choice(target.getName(), () -> Bukkit.dispatchCommand(player, "tpa " + target.getName())));
            }
        }
        menu(player, plugin.tr("forms.tpa.title"), choices.isEmpty() ? plugin.tr("forms.empty") : "", choices);
    }

    public void sendTpaRequestForm(Player target, Player requester) {
        // A two-button modal: the first button runs aceitar and the second runs negar, each with
        // the requester's name, as the target.
        send(target, ModalForm.builder()
                .title(plugin.tr("forms.tpa.request_title"))
                .content(plugin.tr("commands.tpa.request_message", "player", requester.getName()))
                .button1(plugin.tr("commands.tpa.accept_button"))
                .button2(plugin.tr("commands.tpa.deny_button"))
                .validResultHandler(response -> sync(target, () -> Bukkit.dispatchCommand(target,
                        (response.clickedFirst() ? "aceitar " : "negar ") + requester.getName())))
                .build());
    }

    public void openShopForm(Player player) {
        List<Choice> choices = new ArrayList<>();
        for (String id : plugin.getShopManager().getItemIds()) {
            ShopItem item = plugin.getShopManager().findItem(id);
            // Ids for which findItem returns null are skipped rather than shown as broken buttons.
            if (item != null) {
                choices.add(new Choice(item.getDisplayName(), () -> openShopItemForm(player, item)));
            }
        }
        menu(player, plugin.tr("forms.shop.title"), choices.isEmpty() ? plugin.tr("forms.empty") : "", choices);
    }

    public void openMissionForm(Player player) {
        List<Choice> choices = new ArrayList<>();
        for (String id : plugin.getMissionManager().getMissionIds()) {
            // Each mission button runs "missao ativar" with the mission's id, which is also the
            // label shown.
            choices.add(new Choice(id, () -> Bukkit.dispatchCommand(player, "missao ativar " + id)));
        }
        menu(player, plugin.tr("forms.missions.title"), choices.isEmpty() ? plugin.tr("forms.empty") : "", choices);
    }

    public void openAuctionForm(Player player) {
        // Sell and buy open a one-field input form whose text is appended to "auction sell" or
        // "auction buy". Listing opens no form and just runs "auction list".
        menu(player, plugin.tr("forms.auction.title"), "", List.of(
                new Choice(plugin.tr("forms.auction.sell"), () -> input(player, plugin.tr("forms.auction.sell"), "",
                        values -> Bukkit.dispatchCommand(player, "auction sell " + values[0]), () -> { },
                        plugin.tr("forms.auction.price"))),
                new Choice(plugin.tr("forms.auction.buy"), () -> input(player, plugin.tr("forms.auction.buy"), "",
                        values -> Bukkit.dispatchCommand(player, "auction buy " + values[0]), () -> { },
                        plugin.tr("forms.auction.id"))),
                command(player, "forms.auction.list", "auction list")));
    }

    public void openDuelForm(Player player, boolean unused) {
        // The accept, deny and ready buttons come first, followed by one challenge button for
        // every other online player.
        List<Choice> choices = new ArrayList<>(List.of(
                command(player, "forms.duel.accept", "duelo aceitar"),
                command(player, "forms.duel.deny", "duelo negar"),
                command(player, "forms.duel.ready", "duelo pronto")));
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (!target.equals(player)) {
                choices.add(new Choice(target.getName(), () -> Bukkit.dispatchCommand(player, "duelo " + target.getName())));
            }
        }
        menu(player, plugin.tr("forms.duel.title"), "", choices);
    }

    public void openPixForm(Player player) {
        // values[0] is the player name and values[1] the amount, in the order the fields are
        // passed. Both must be filled in or nothing is sent.
        input(player, plugin.tr("forms.pix.title"), "",
                values -> Bukkit.dispatchCommand(player, "enviarpix " + values[0] + " " + values[1]), () -> { },
                plugin.tr("forms.pix.player"), plugin.tr("forms.pix.amount"));
    }

    public void openRulesForm(Player player) {
        StringBuilder content = new StringBuilder();
        int number = 1;
        for (String line : plugin.getConfig().getStringList("texts.regras")) {
            // Lines are numbered from 1 with their colour codes translated. For example, "&cNo
            // griefing" becomes "1) No griefing" in red. trim then removes the final newline.
            content.append(number++).append(") ").append(color(line)).append('\n');
        }
        menu(player, plugin.tr("forms.rules.title"), content.toString().trim(), List.of(new Choice(plugin.tr("forms.ok"), () -> { })));
    }

    public void openTransferMenu(Player player) {
        List<Choice> choices = new ArrayList<>();
        for (TransferServerManager.TransferServerEntry entry : plugin.getTransferServerManager().getServers()) {
            // The button shows the server's name but dispatches its id.
            choices.add(new Choice(entry.name(), () -> Bukkit.dispatchCommand(player, "servers " + entry.id())));
        }
        menu(player, plugin.tr("forms.servers.title"), "", choices);
    }

    /** Answered or closed, the form clears the gate's pending mark so the gate can show it again. */
    public void sendLinkForm(Player player, String customMessage) {
        // A custom message is added on its own line in red. A null or blank message adds nothing.
        String content = plugin.tr("discord.link_gate_required") + "\n" + plugin.tr("discord.link_gate_private_channel")
                + (customMessage == null || customMessage.isBlank() ? "" : "\n" + ChatColor.RED + customMessage);
        input(player, plugin.tr("discord.link_gate_title"), content, values -> {
            // The pending mark is cleared on a real submit as well as on close or a blank code, so
            // the gate can send the form again in either case.
            clearLinkFormPending(player);
            Bukkit.dispatchCommand(player, "vincular " + values[0]);
        }, () -> clearLinkFormPending(player), plugin.tr("forms.link.code"));
    }

    public void sendRoleUpdate(Player player, String roleName, String visualPrefix) {
        // Java players get nothing, so this can be called for every player.
        if (!isBedrockPlayer(player)) {
            return;
        }
        menu(player, plugin.tr("forms.role.title"),
                plugin.tr("forms.role.content", "role", roleName, "prefix", color(visualPrefix == null ? "" : visualPrefix)),
                List.of(new Choice(plugin.tr("forms.ok"), () -> { })));
    }

    private void openShopItemForm(Player player, ShopItem item) {
        String id = item.getId();
        // Prices use Locale.US with two decimals, so 3.5 shows as "3.50" whatever the server
        // locale.
        menu(player, item.getDisplayName(), plugin.tr("forms.shop.prices",
                        "buy", String.format(Locale.US, "%.2f", item.getBuyPrice()),
                        "sell", String.format(Locale.US, "%.2f", item.getSellPrice()),
                        "currency", plugin.getShopManager().getCurrencyName()),
                List.of(new Choice(plugin.tr("forms.shop.buy", "amount", "1"), () -> Bukkit.dispatchCommand(player, "loja comprar " + id + " 1")),
                        new Choice(plugin.tr("forms.shop.buy", "amount", "64"), () -> Bukkit.dispatchCommand(player, "loja comprar " + id + " 64")),
                        new Choice(plugin.tr("forms.shop.sell", "amount", "1"), () -> Bukkit.dispatchCommand(player, "loja vender " + id + " 1")),
                        new Choice(plugin.tr("forms.shop.sell_all"), () -> Bukkit.dispatchCommand(player, "loja vender " + id + " tudo"))));
    }

    /**
     * An extension module's screen. With buttons it is a simple form (its labels as content) whose
     * choice submits that button's key as the action; else its labels, inputs and toggles make a
     * custom form that submits the values by field key.
     */
    private void openModuleForm(Player player, boolean admin, ExtensionManager.RegisteredModule entry) {
        AuraExtensionScreen screen = entry.module().buildScreen(player, admin, entry.context());
        List<AuraUiField> fields = screen.fields();
        ExtensionManager extensions = plugin.getExtensionManager();
        // A single button field switches the whole screen to a simple form. Input and toggle
        // fields are then not shown, and only labels become content.
        if (fields.stream().anyMatch(field -> field.type().equals("button"))) {
            List<Choice> choices = new ArrayList<>();
            StringBuilder content = new StringBuilder();
            for (AuraUiField field : fields) {
                if (field.type().equals("button")) {
                    // A button submits its own key with no values. menu already routes the click
                    // through sync.
                    choices.add(new Choice(field.label(), () -> extensions.submit(entry, player, admin, field.key(), Map.of())));
                } else if (field.type().equals("label")) {
                    content.append(field.label()).append('\n');
                }
            }
            menu(player, screen.title(), content.toString().trim(), choices);
            return;
        }
        CustomForm.Builder form = CustomForm.builder().title(screen.title());
        for (AuraUiField field : fields) {
            // Every field, including labels and unknown types, adds exactly one component, so
            // component index i in the response is always field i.
            switch (field.type()) {
                case "input" -> form.input(field.label(), field.placeholder(), field.value());
                case "toggle" -> form.toggle(field.label(), Boolean.parseBoolean(field.value()));
                default -> form.label(field.label());
            }
        }
        send(player, form.validResultHandler(response -> {
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                AuraUiField field = fields.get(i);
                if (field.type().equals("input")) {
                    // Labels are skipped when collecting, so the values map holds only input and
                    // toggle keys, in screen order.
                    values.put(field.key(), response.asInput(i));
                } else if (field.type().equals("toggle")) {
                    values.put(field.key(), Boolean.toString(response.asToggle(i)));
                }
            }
            // The empty action tells submit that this came from the custom form rather than a
            // button.
            sync(player, () -> extensions.submit(entry, player, admin, "", values));
        }).build());
    }

    private Choice command(Player player, String labelKey, String command) {
        return new Choice(plugin.tr(labelKey), () -> Bukkit.dispatchCommand(player, command));
    }

    private void menu(Player player, String title, String content, List<Choice> choices) {
        // Buttons are added in list order, so clickedButtonId indexes straight into choices.
        SimpleForm.Builder form = SimpleForm.builder().title(title).content(content);
        choices.forEach(choice -> form.button(choice.label()));
        send(player, form.validResultHandler(response -> sync(player, choices.get(response.clickedButtonId()).action())).build());
    }

    /** A form of text inputs; a submit with any input blank counts as closing it. */
    private void input(Player player, String title, String content, Consumer<String[]> submitted, Runnable closed, String... fields) {
        CustomForm.Builder form = CustomForm.builder().title(title);
        // A non-blank content adds a label as component 0, shifting every input by one. For
        // example, sendLinkForm's code field is read at index 1.
        int first = content.isBlank() ? 0 : 1;
        if (first == 1) {
            form.label(content);
        }
        for (String field : fields) {
            form.input(field, "");
        }
        send(player, form.validResultHandler(response -> {
            String[] values = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String value = response.asInput(first + i);
                // A null answer becomes an empty string, so the blank check below treats it like
                // an unfilled field.
                values[i] = value == null ? "" : value.trim();
            }
            // Any blank value runs the closed action instead of submitted. For example, a pix form
            // with only the player filled in sends nothing.
            sync(player, List.of(values).stream().anyMatch(String::isEmpty) ? closed : () -> submitted.accept(values));
        }).closedOrInvalidResultHandler(() -> sync(player, closed)).build());
    }

    private void send(Player player, Form form) {
        floodgate.sendForm(player.getUniqueId(), form);
    }

    /** Form answers arrive off the server thread. */
    private void sync(Player player, Runnable action) {
        // The action runs on a later server tick, and is skipped if the player has logged off by
        // then, so commands are never dispatched for an offline player.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                action.run();
            }
        });
    }

    private void clearLinkFormPending(Player player) {
        // The gate manager may be absent, in which case there is no mark to clear.
        if (plugin.getDiscordLinkGateManager() != null) {
            plugin.getDiscordLinkGateManager().clearFormPending(player);
        }
    }

    private boolean isAdmin(Player player) {
        // Admin status here comes from JavaModBridgeManager.hasAdminAccess, which decides both the
        // admin button and which modules are visible.
        return plugin.getJavaModBridgeManager().hasAdminAccess(player);
    }

    private String color(String text) {
        // Turns '&' colour codes into section-sign codes. For example, "&c" becomes red.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
