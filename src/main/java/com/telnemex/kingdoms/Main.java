/*
 * Starts and stops the plugin and serves as the hub the rest of the code reaches its managers
 * through. onEnable runs in a fixed order: it moves a sibling Kingdoms folder into place when
 * needed, writes missing config defaults, loads translations, builds the managers, starts those
 * whose module toggle is on, binds command executors and tab completers, registers listeners, and
 * refreshes players already online. Managers live in fields exposed by getters and the static
 * getInstance, and the set...RuntimeEnabled methods start or stop single modules later. Portal and
 * client-gate flags are cached in fields that their setters keep in step with the config file.
 * onDisable restores inventories, then saves or shuts down each manager, checking every field for
 * null first.
 */
package com.telnemex.kingdoms;

import com.telnemex.kingdoms.commands.AnvilCommand;
import com.telnemex.kingdoms.commands.AuctionCommand;
import com.telnemex.kingdoms.commands.AuraPanelCommand;
import com.telnemex.kingdoms.commands.AuraSetupCommand;
import com.telnemex.kingdoms.commands.AutoPickupCommand;
import com.telnemex.kingdoms.commands.BackCommand;
import com.telnemex.kingdoms.commands.BauCommand;
import com.telnemex.kingdoms.commands.CancelCommand;
import com.telnemex.kingdoms.commands.ChatChannelCommand;
import com.telnemex.kingdoms.commands.ChestShopRemoveCommand;
import com.telnemex.kingdoms.commands.ClanChatCommand;
import com.telnemex.kingdoms.commands.ClanCommand;
import com.telnemex.kingdoms.commands.CommandKit;
import com.telnemex.kingdoms.commands.CrateCommand;
import com.telnemex.kingdoms.commands.CreateRankCommand;
import com.telnemex.kingdoms.commands.DelHomeCommand;
import com.telnemex.kingdoms.commands.DelWarpCommand;
import com.telnemex.kingdoms.commands.DuelCommand;
import com.telnemex.kingdoms.commands.ExpirarVipCommand;
import com.telnemex.kingdoms.commands.FloatingTextCommand;
import com.telnemex.kingdoms.commands.FlyCommand;
import com.telnemex.kingdoms.commands.GameModeCommand;
import com.telnemex.kingdoms.commands.GenerateVipKeyCommand;
import com.telnemex.kingdoms.commands.GraveItemCommand;
import com.telnemex.kingdoms.commands.HelpCommand;
import com.telnemex.kingdoms.commands.HomeCommand;
import com.telnemex.kingdoms.commands.KitVipCommand;
import com.telnemex.kingdoms.commands.LoginCommand;
import com.telnemex.kingdoms.commands.MainMenuCommand;
import com.telnemex.kingdoms.commands.MaintenanceCommand;
import com.telnemex.kingdoms.commands.MenuAdminCommand;
import com.telnemex.kingdoms.commands.MenuCommand;
import com.telnemex.kingdoms.commands.MissionCommand;
import com.telnemex.kingdoms.commands.MoneyAdminCommand;
import com.telnemex.kingdoms.commands.NicknameCommand;
import com.telnemex.kingdoms.commands.NpcCommand;
import com.telnemex.kingdoms.commands.PasswordCommand;
import com.telnemex.kingdoms.commands.PixCommand;
import com.telnemex.kingdoms.commands.ProtectionCommand;
import com.telnemex.kingdoms.commands.ProxyPortalCommand;
import com.telnemex.kingdoms.commands.PvpCommand;
import com.telnemex.kingdoms.commands.RapidLoginCommand;
import com.telnemex.kingdoms.commands.RedeemCommand;
import com.telnemex.kingdoms.commands.RegisterCommand;
import com.telnemex.kingdoms.commands.ResetKitVipCommand;
import com.telnemex.kingdoms.commands.RoleAssignCommand;
import com.telnemex.kingdoms.commands.RtpCommand;
import com.telnemex.kingdoms.commands.BalanceCommand;
import com.telnemex.kingdoms.commands.RulesCommand;
import com.telnemex.kingdoms.commands.ServersCommand;
import com.telnemex.kingdoms.commands.SetBorderCommand;
import com.telnemex.kingdoms.commands.SetCargoCommand;
import com.telnemex.kingdoms.commands.SetHomeCommand;
import com.telnemex.kingdoms.commands.SetSpawnCommand;
import com.telnemex.kingdoms.commands.SetVipCommand;
import com.telnemex.kingdoms.commands.SetWarpCommand;
import com.telnemex.kingdoms.commands.ShopAdminCommand;
import com.telnemex.kingdoms.commands.ShopCommand;
import com.telnemex.kingdoms.commands.SkinCommand;
import com.telnemex.kingdoms.commands.SpawnCommand;
import com.telnemex.kingdoms.commands.CommandTabCompleter;
import com.telnemex.kingdoms.commands.TerrainCommand;
import com.telnemex.kingdoms.commands.ResourcePackCommand;
import com.telnemex.kingdoms.commands.TopCommand;
import com.telnemex.kingdoms.commands.TpaCommand;
import com.telnemex.kingdoms.commands.TpaAcceptCommand;
import com.telnemex.kingdoms.commands.TpaDenyCommand;
import com.telnemex.kingdoms.commands.UnlinkDiscordCommand;
import com.telnemex.kingdoms.commands.VanishCommand;
import com.telnemex.kingdoms.commands.EnderInspectCommand;
import com.telnemex.kingdoms.commands.InventoryInspectCommand;
import com.telnemex.kingdoms.commands.DiscordLinkCommand;
import com.telnemex.kingdoms.commands.WarpCommand;
import com.telnemex.kingdoms.commands.WorkbenchCommand;
import com.telnemex.kingdoms.commands.ClearLagCommand;
import com.telnemex.kingdoms.commands.FreezeCommand;
import com.telnemex.kingdoms.commands.MultiAccountCommand;
import com.telnemex.kingdoms.discord.DiscordBridge;
import com.telnemex.kingdoms.listeners.ChatListener;
import com.telnemex.kingdoms.listeners.CombatListener;
import com.telnemex.kingdoms.listeners.CommandAccessListener;
import com.telnemex.kingdoms.listeners.DeathKeepListener;
import com.telnemex.kingdoms.listeners.DiscordGateListener;
import com.telnemex.kingdoms.listeners.DiscordRelayListener;
import com.telnemex.kingdoms.listeners.GravetoListener;
import com.telnemex.kingdoms.listeners.HandshakeListener;
import com.telnemex.kingdoms.listeners.ItemLockListener;
import com.telnemex.kingdoms.listeners.JoinSetupListener;
import com.telnemex.kingdoms.listeners.LoginCheckListener;
import com.telnemex.kingdoms.listeners.LoginListener;
import com.telnemex.kingdoms.listeners.LoginWhitelistListener;
import com.telnemex.kingdoms.listeners.LootListener;
import com.telnemex.kingdoms.listeners.MissionKillListener;
import com.telnemex.kingdoms.listeners.MissionMenuListener;
import com.telnemex.kingdoms.listeners.PlayerConnectionListener;
import com.telnemex.kingdoms.listeners.PlayerSessionListener;
import com.telnemex.kingdoms.listeners.PortalAccessListener;
import com.telnemex.kingdoms.listeners.ProtectionAreaListener;
import com.telnemex.kingdoms.listeners.ProxyLoginListener;
import com.telnemex.kingdoms.listeners.ShopMenu;
import com.telnemex.kingdoms.listeners.TerrainListener;
import com.telnemex.kingdoms.listeners.WorldEventListener;
import com.telnemex.kingdoms.managers.KitManager;
import com.telnemex.kingdoms.managers.AuthManager;
import com.telnemex.kingdoms.managers.LobbySpawn;
import com.telnemex.kingdoms.managers.LuckPermsManager;
import com.telnemex.kingdoms.managers.ChatChannelManager;
import com.telnemex.kingdoms.managers.ClanManager;
import com.telnemex.kingdoms.managers.CrateManager;
import com.telnemex.kingdoms.managers.MaintenanceManager;
import com.telnemex.kingdoms.managers.DuelManager;
import com.telnemex.kingdoms.managers.MissionManager;
import com.telnemex.kingdoms.managers.EconomyManager;
import com.telnemex.kingdoms.managers.ModuleRegistry;
import com.telnemex.kingdoms.managers.PlayerPreferenceManager;
import com.telnemex.kingdoms.managers.PlayerPvpManager;
import com.telnemex.kingdoms.managers.ProxyConnectManager;
import com.telnemex.kingdoms.managers.ProxyPortalManager;
import com.telnemex.kingdoms.managers.WorldPvpControl;
import com.telnemex.kingdoms.managers.ScoreboardSidebarManager;
import com.telnemex.kingdoms.managers.ShopManager;
import com.telnemex.kingdoms.managers.MenuPreferenceManager;
import com.telnemex.kingdoms.managers.MultiAccountManager;
import com.telnemex.kingdoms.managers.SkinManager;
import com.telnemex.kingdoms.managers.NicknameManager;
import com.telnemex.kingdoms.managers.NpcManager;
import com.telnemex.kingdoms.managers.TeamManager;
import com.telnemex.kingdoms.managers.TerrainManager;
import com.telnemex.kingdoms.managers.PlayerInspectManager;
import com.telnemex.kingdoms.managers.PrefixVisualManager;
import com.telnemex.kingdoms.managers.ProtectionAreaManager;
import com.telnemex.kingdoms.managers.TransferServerManager;
import com.telnemex.kingdoms.managers.TranslationManager;
import com.telnemex.kingdoms.managers.UpdateCheckManager;
import com.telnemex.kingdoms.managers.SetupOnboardingManager;
import com.telnemex.kingdoms.managers.VanishManager;
import com.telnemex.kingdoms.managers.VipKeyManager;
import com.telnemex.kingdoms.managers.VipManager;
import com.telnemex.kingdoms.managers.WarpManager;
import com.telnemex.kingdoms.managers.WhitelistManager;
import com.telnemex.kingdoms.managers.XrayWatchManager;
import com.telnemex.kingdoms.managers.AuctionManager;
import com.telnemex.kingdoms.managers.AuraClientPromptListener;
import com.telnemex.kingdoms.managers.AuraPanelManager;
import com.telnemex.kingdoms.managers.AuraPermissionManager;
import com.telnemex.kingdoms.managers.AutoPickupManager;
import com.telnemex.kingdoms.managers.PlayerLocationStore;
import com.telnemex.kingdoms.managers.BedrockFormsManager;
import com.telnemex.kingdoms.managers.BedrockPackSync;
import com.telnemex.kingdoms.managers.BlockedItemsManager;
import com.telnemex.kingdoms.managers.WorldBorderManager;
import com.telnemex.kingdoms.managers.CargoManager;
import com.telnemex.kingdoms.managers.ChestShopManager;
import com.telnemex.kingdoms.managers.ClearLagManager;
import com.telnemex.kingdoms.managers.CombatLogListener;
import com.telnemex.kingdoms.managers.DiscordLinkManager;
import com.telnemex.kingdoms.managers.ExtensionManager;
import com.telnemex.kingdoms.managers.GeyserEmoteDebugBridge;
import com.telnemex.kingdoms.managers.BedrockPortalBridge;
import com.telnemex.kingdoms.managers.GeyserSkinBridge;
import com.telnemex.kingdoms.managers.GravetoManager;
import com.telnemex.kingdoms.managers.HologramManager;
import com.telnemex.kingdoms.managers.HomeManager;
import com.telnemex.kingdoms.managers.JavaModBridgeManager;
import com.telnemex.kingdoms.managers.JavaResourcePackManager;
import com.telnemex.kingdoms.managers.KeyTimerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Bukkit constructs this class once per plugin load and then calls onEnable and onDisable on it.
 * Most managers take this object in their constructor and can reach the other managers back
 * through the getters declared here.
 */
public class Main extends JavaPlugin {
    /**
     * Written to discordLink.controlChannelId by ensureConfigDefaults whenever the stored value is
     * missing, not a number, zero or negative, because getLong falls back to 0 in each of those
     * cases.
     */
    private static final long controlChannelId = 1481065517090472137L;
    /**
     * Written to discordLink.chatChannelId under the same rule as the control channel id: any
     * stored value that reads as 0 or below is replaced by this constant.
     */
    private static final long chatChannelId = 1468420374768390186L;
    /**
     * Stored as discordLink.botToken only when that key is unset, so a blank or edited token is
     * kept. discordBotTokenPlaceholder returns this same constant, which lets other code compare
     * the stored token against it.
     */
    private static final String defaultBotToken = "COLE_SEU_TOKEN_AQUI";

    /**
     * Assigned as the very first step of onEnable, before any manager is constructed, so
     * constructors that run later in onEnable can already obtain this plugin through getInstance.
     */
    private static Main instance;
    private TeamManager teamManager;
    private VipManager vipManager;
    private CargoManager cargoManager;
    private WarpManager warpManager;
    private HomeManager homeManager;
    /**
     * A single location store is shared by LobbySpawn, BackCommand and DeathKeepListener, which
     * all receive this same object. A location recorded through any one of them is therefore
     * visible to the others.
     */
    private PlayerLocationStore backManager;
    private LobbySpawn lobbySpawnManager;
    private SkinManager skinManager;
    private LuckPermsManager luckPermsHook;
    private AuthManager authManager;
    private MultiAccountManager multiAccountManager;
    private WorldBorderManager borderManager;
    private KitManager kitManager;
    private EconomyManager economyManager;
    private AuctionManager auctionManager;
    private ShopManager shopManager;
    private ChestShopManager chestShopManager;
    private MissionManager missionManager;
    /**
     * World-level and per-player PvP state are held separately, but both objects are handed
     * together to PvpCommand (for desativar and pvp) and to CombatListener.
     */
    private WorldPvpControl pvpControlManager;
    private PlayerPvpManager playerPvpStateManager;
    private VipKeyManager vipKeyManager;
    /**
     * Null until startDiscordBridge succeeds, and reset to null by stopDiscordBridge or by a
     * failed start. DiscordRelayListener is given whatever value this field holds at the moment
     * onEnable registers it.
     */
    private DiscordBridge discordBridge;
    private ClearLagManager clearLagManager;
    /**
     * Loaded and synced before any module-gated manager is started, because the isEnabled checks
     * in onEnable and the initial runtime toggles read the module states it holds.
     */
    private ModuleRegistry moduleToggleManager;
    private PlayerPreferenceManager playerPreferenceManager;
    private ChatChannelManager chatChannelManager;
    private ClanManager clanManager;
    private GravetoManager gravetoManager;
    private TerrainManager terrainClaimManager;
    private ProtectionAreaManager protectionAreaManager;
    private NpcManager npcManager;
    private HologramManager hologramManager;
    private CrateManager crateManager;
    private KeyTimerManager keyTimerManager;
    private ScoreboardSidebarManager scoreboardSidebarManager;
    private PrefixVisualManager prefixVisualManager;
    private NicknameManager nicknameManager;
    private VanishManager vanishManager;
    private AutoPickupManager autoPickupManager;
    private BlockedItemsManager blockedItemsManager;
    private CombatLogListener combatLogManager;
    private DuelManager duelManager;
    private PlayerInspectManager playerInspectManager;
    /**
     * Left at its default null unless the floodgate plugin is enabled at startup and the
     * constructor succeeds, so callers of getBedrockFormsManager must handle null.
     */
    private BedrockFormsManager bedrockFormsManager;
    /**
     * The three Geyser bridges and the pack sync below are set to null first and only kept when
     * Geyser-Spigot is enabled and their own start succeeds; otherwise their getters return null.
     */
    private GeyserSkinBridge geyserSkinBridge;
    private GeyserEmoteDebugBridge geyserEmoteDebugBridge;
    private BedrockPortalBridge bedrockPortalBridge;
    private BedrockPackSync bedrockPackSync;
    private DiscordLinkManager discordLinkGateManager;
    private JavaModBridgeManager javaModBridgeManager;
    private JavaResourcePackManager javaResourcePackManager;
    private MenuPreferenceManager menuPreferenceManager;
    private ExtensionManager extensionManager;
    private TranslationManager translationManager;
    private SetupOnboardingManager setupOnboardingManager;
    private UpdateCheckManager updateCheckManager;
    private AuraClientPromptListener auraClientPromptListener;
    private AuraPanelManager auraPanelManager;
    private AuraPermissionManager auraPermissionManager;
    private TransferServerManager transferServerManager;
    private ProxyConnectManager proxyConnectManager;
    private MaintenanceManager maintenanceManager;
    private ProxyPortalManager proxyPortalManager;
    private WhitelistManager whitelistManager;
    private XrayWatchManager xrayWatchManager;

    /**
     * The same FreezeCommand object is the /congelar executor, is registered as an event listener,
     * and is shut down in onDisable, so command state and event handling share one instance.
     */
    private FreezeCommand freezeManager;
    /**
     * Built from missionManager and used twice: passed to MissionCommand and registered as a
     * listener. Both uses therefore see the same menu state.
     */
    private MissionMenuListener missionListener;
    /**
     * The ShopMenu built from shopManager is handed to ShopCommand and also registered as a
     * listener, so the menus the command opens are handled by this same object.
     */
    private ShopMenu shopListener;

    /**
     * These five flags are copied from the config once in onEnable. Their getters return the
     * cached field without reading the config again, and each setter writes the field and the
     * config key and then saves the file.
     */
    private boolean endBlocked = false;
    private boolean netherPortalBlocked = false;
    private boolean endAccessBlocked = false;
    private boolean netherAccessBlocked = false;
    private boolean auraClientRequired = false;

    @Override
    public void onEnable() {
        instance = this;
        // Must run before saveDefaultConfig. That call writes config.yml into the data folder and
        // so creates the folder, after which the migration would find the data folder present and
        // do nothing.
        migrateLegacyDataFolder();

        // ensureConfigDefaults runs before the translation manager loads, so the language key is
        // present (pt-BR when it was unset). applyTranslatedMessageDefaults then needs the
        // reloaded translations, since it swaps known default message texts for translated ones.
        saveDefaultConfig();
        ensureConfigDefaults();
        translationManager = new TranslationManager(this);
        translationManager.reload();
        applyTranslatedMessageDefaults();
        setupOnboardingManager = new SetupOnboardingManager(this);
        updateCheckManager = new UpdateCheckManager(this);
        auraClientPromptListener = new AuraClientPromptListener(this);

        // load reads the saved module states and syncConfig writes them back before anything asks
        // isEnabled; every start decision later in onEnable depends on this being done first.
        moduleToggleManager = new ModuleRegistry(this);
        moduleToggleManager.load();
        moduleToggleManager.syncConfig();
        playerPreferenceManager = new PlayerPreferenceManager(this);
        chatChannelManager = new ChatChannelManager(this);

        // Read after ensureConfigDefaults, so on a first run blockEndAccess and blockNetherAccess
        // already hold values copied from endControl.protectedMode and blockNetherPortal rather
        // than plain false.
        endBlocked = getConfig().getBoolean("endControl.protectedMode", false);
        netherPortalBlocked = getConfig().getBoolean("portalControl.blockNetherPortal", false);
        endAccessBlocked = getConfig().getBoolean("portalControl.blockEndAccess", false);
        netherAccessBlocked = getConfig().getBoolean("portalControl.blockNetherAccess", false);
        auraClientRequired = getConfig().getBoolean("modGate.requireAuraClient", false);

        // Construction order matters where one manager is passed into another. vipManager is built
        // before VipKeyManager receives it, and backManager is built before LobbySpawn receives
        // it.
        prefixVisualManager = new PrefixVisualManager(this);
        teamManager = new TeamManager(this);
        vipManager = new VipManager(this);
        cargoManager = new CargoManager(this);
        nicknameManager = new NicknameManager(this);
        auraPermissionManager = new AuraPermissionManager(this);
        auraPanelManager = new AuraPanelManager(this);
        whitelistManager = new WhitelistManager(this);
        transferServerManager = new TransferServerManager(this);
        proxyConnectManager = new ProxyConnectManager(this);
        maintenanceManager = new MaintenanceManager(this);
        proxyPortalManager = new ProxyPortalManager(this);
        xrayWatchManager = new XrayWatchManager(this);
        luckPermsHook = new LuckPermsManager(this);
        // The sync interval is clamped to at least 200 ticks: a configured 100 becomes 200, and
        // the default 600 stays 600. Any Throwable from scheduling is swallowed, so a missing or
        // failing permissions hook does not stop the rest of onEnable.
        try {
            luckPermsHook.scheduleTeamSync(Math.max(200, getConfig().getInt("luckPermsSyncIntervalTicks", 600)));
        } catch (Throwable ignored) {
        }
        warpManager = new WarpManager(this);
        homeManager = new HomeManager(this);
        backManager = new PlayerLocationStore();
        lobbySpawnManager = new LobbySpawn(this, backManager);
        skinManager = new SkinManager(this);
        // The bridges are cleared explicitly so that, without Geyser-Spigot, none of them keeps a
        // value and the shutdown calls in onDisable are skipped by their null checks.
        geyserSkinBridge = null;
        geyserEmoteDebugBridge = null;
        bedrockPortalBridge = null;
        bedrockPackSync = null;
        // Each bridge start sits in its own try block, so one bridge failing leaves the others
        // free to start. Catching Throwable rather than Exception also traps Errors such as
        // NoClassDefFoundError.
        if (getServer().getPluginManager().isPluginEnabled("Geyser-Spigot")) {
            try {
                geyserSkinBridge = new GeyserSkinBridge(this, skinManager);
                // A bridge whose enable() returns false is dropped as if it had thrown.
                if (!geyserSkinBridge.enable()) {
                    geyserSkinBridge = null;
                }
            } catch (Throwable error) {
                // A failed bridge is nulled so that getGeyserSkinBridge, the online-player skin
                // loop below and onDisable all treat it as absent. The warning records the error
                // class and message only.
                geyserSkinBridge = null;
                getLogger().warning("Geyser detectado, mas a ponte de skins nao iniciou: "
                        + error.getClass().getSimpleName() + " - " + error.getMessage());
            }
            try {
                geyserEmoteDebugBridge = new GeyserEmoteDebugBridge(this);
                // Uses the same rule as the skin bridge: if enable() reports false, the bridge is
                // dropped without a warning, while a thrown error is dropped with one.
                if (!geyserEmoteDebugBridge.enable()) {
                    geyserEmoteDebugBridge = null;
                }
            } catch (Throwable error) {
                geyserEmoteDebugBridge = null;
                getLogger().warning("Geyser detectado, mas o debug de emotes nao iniciou: "
                        + error.getClass().getSimpleName() + " - " + error.getMessage());
            }
            try {
                bedrockPortalBridge = new BedrockPortalBridge(this);
                if (!bedrockPortalBridge.enable()) {
                    bedrockPortalBridge = null;
                }
            } catch (Throwable error) {
                bedrockPortalBridge = null;
                getLogger().warning("Geyser detectado, mas o bloco Bedrock do portal proxy nao iniciou: "
                        + error.getClass().getSimpleName() + " - " + error.getMessage());
            }
            try {
                // BedrockPackSync has no enable() result to test. Constructing it and running
                // syncPack once is its whole start, and the field stays set unless one of those
                // two calls throws.
                bedrockPackSync = new BedrockPackSync(this);
                bedrockPackSync.syncPack();
            } catch (Throwable error) {
                bedrockPackSync = null;
                getLogger().warning("Geyser detectado, mas a sincronizacao do pack Bedrock nao iniciou: "
                        + error.getClass().getSimpleName() + " - " + error.getMessage());
            }
        }
        // The border manager is built here but its borders are only applied at the end of
        // onEnable, after listeners are registered, and errors from that apply step are swallowed.
        borderManager = new WorldBorderManager(this);
        // Scoreboard teams for prefixes and colors are created before the final loop calls
        // teamManager.refreshPlayer for players already online.
        setupScoreboardTeams();
        authManager = new AuthManager(this);
        menuPreferenceManager = new MenuPreferenceManager(this);
        // The mod bridge is started right after it is constructed and before the multi-account,
        // kit and economy managers exist.
        javaModBridgeManager = new JavaModBridgeManager(this);
        javaResourcePackManager = new JavaResourcePackManager(this);
        javaModBridgeManager.start();
        multiAccountManager = new MultiAccountManager(this);
        kitManager = new KitManager(this);
        economyManager = new EconomyManager(this);
        auctionManager = new AuctionManager(this);
        // VipKeyManager receives the vipManager instance built earlier; GenerateVipKeyCommand
        // later receives both of them.
        vipKeyManager = new VipKeyManager(this, vipManager);
        shopManager = new ShopManager(this);
        chestShopManager = new ChestShopManager(this);
        shopListener = new ShopMenu(shopManager);
        missionManager = new MissionManager(this);
        pvpControlManager = new WorldPvpControl(this);
        playerPvpStateManager = new PlayerPvpManager(this);
        clanManager = new ClanManager(this);
        missionListener = new MissionMenuListener(missionManager);
        clearLagManager = new ClearLagManager(this);
        gravetoManager = new GravetoManager(this);
        terrainClaimManager = new TerrainManager(this);
        protectionAreaManager = new ProtectionAreaManager(this);
        npcManager = new NpcManager(this);
        hologramManager = new HologramManager(this);
        crateManager = new CrateManager(this);
        keyTimerManager = new KeyTimerManager(this);
        // The sidebar manager is started and refreshed regardless of module toggles, unlike the
        // managers gated by isEnabled below.
        scoreboardSidebarManager = new ScoreboardSidebarManager(this);
        scoreboardSidebarManager.start();
        scoreboardSidebarManager.refresh();
        vanishManager = new VanishManager(this);
        autoPickupManager = new AutoPickupManager(this);
        blockedItemsManager = new BlockedItemsManager(this);
        combatLogManager = new CombatLogListener(this);
        duelManager = new DuelManager(this);
        playerInspectManager = new PlayerInspectManager(this);
        // bedrockFormsManager is only constructed when floodgate is enabled. A Throwable during
        // construction leaves it null and logs only the error message.
        try {
            if (getServer().getPluginManager().isPluginEnabled("floodgate")) {
                bedrockFormsManager = new BedrockFormsManager(this);
                getLogger().info("Bedrock forms habilitados para jogadores do Geyser/Floodgate.");
            }
        } catch (Throwable error) {
            bedrockFormsManager = null;
            getLogger().warning("Falha ao iniciar Bedrock forms: " + error.getMessage());
        }
        // All the gated managers were already constructed above; here only their start is decided,
        // by the module keys loja, shop_chest, missao, npc, holograma, keys_timer, clearlag and
        // discord. The set...RuntimeEnabled methods later reuse the same start and shutdown calls.
        if (moduleToggleManager.isEnabled("loja")) {
            shopManager.start();
        }
        if (moduleToggleManager.isEnabled("shop_chest")) {
            chestShopManager.start();
        }
        if (moduleToggleManager.isEnabled("missao")) {
            missionManager.start();
        }
        if (moduleToggleManager.isEnabled("npc")) {
            npcManager.start();
        }
        if (moduleToggleManager.isEnabled("holograma")) {
            hologramManager.start();
        }
        if (moduleToggleManager.isEnabled("keys_timer")) {
            keyTimerManager.start();
        }
        if (moduleToggleManager.isEnabled("clearlag")) {
            clearLagManager.start();
        }
        if (moduleToggleManager.isEnabled("discord")) {
            startDiscordBridge();
        }
        // Built whether or not the discord module is on, and before setLoginRuntimeEnabled runs,
        // because that method calls tryHoldUntilLinked on it for every online player when login is
        // disabled.
        discordLinkGateManager = new DiscordLinkManager(this);
        extensionManager = new ExtensionManager(this);
        extensionManager.start();
        if (updateCheckManager != null) {
            updateCheckManager.start();
        }
        // These four modules are switched through their set...RuntimeEnabled methods instead of
        // being started directly. The login toggle only does work when it is false, authenticating
        // everyone already online.
        setClanRuntimeEnabled(moduleToggleManager.isEnabled("cla"));
        setTerrainClaimRuntimeEnabled(moduleToggleManager.isEnabled("terreno"));
        setProtectionAreaRuntimeEnabled(moduleToggleManager.isEnabled("protecao"));
        setLoginRuntimeEnabled(moduleToggleManager.isEnabled("login"));

        // Each command name here must be declared in plugin.yml. getCommand returns null for an
        // undeclared name, and setExecutor on that null would throw and end onEnable early. Only
        // pvp and playerloja are looked up with a null check.
        getCommand("setvip").setExecutor(new SetVipCommand(vipManager));
        getCommand("set").setExecutor(new SetCargoCommand(this, cargoManager));
        getCommand("entregarcargo").setExecutor(new RoleAssignCommand(cargoManager));
        getCommand("criarcargo").setExecutor(new CreateRankCommand(this, cargoManager));
        getCommand("expirarvip").setExecutor(new ExpirarVipCommand(vipManager));
        getCommand("gerarchave").setExecutor(new GenerateVipKeyCommand(vipKeyManager, vipManager));
        getCommand("chave").setExecutor(new RedeemCommand(vipKeyManager));
        getCommand("kitvip").setExecutor(new KitVipCommand(vipManager));
        getCommand("resetkitvip").setExecutor(new ResetKitVipCommand(vipManager));
        getCommand("tpa").setExecutor(new TpaCommand(this, teamManager));
        getCommand("aceitar").setExecutor(new TpaAcceptCommand());
        getCommand("negar").setExecutor(new TpaDenyCommand());
        getCommand("setwarp").setExecutor(new SetWarpCommand(warpManager));
        getCommand("delwarp").setExecutor(new DelWarpCommand(warpManager));
        getCommand("warp").setExecutor(new WarpCommand(this, warpManager, teamManager));
        getCommand("rtp").setExecutor(new RtpCommand(this));
        getCommand("sethome").setExecutor(new SetHomeCommand(this, homeManager));
        getCommand("home").setExecutor(new HomeCommand(this, homeManager));
        getCommand("delhome").setExecutor(new DelHomeCommand(homeManager));
        getCommand("back").setExecutor(new BackCommand(backManager));
        getCommand("spawn").setExecutor(new SpawnCommand(lobbySpawnManager));
        getCommand("setspawn").setExecutor(new SetSpawnCommand(this, lobbySpawnManager));
        getCommand("gm").setExecutor(new GameModeCommand(this));
        getCommand("setborder").setExecutor(new SetBorderCommand());
        getCommand("registrar").setExecutor(new RegisterCommand(this, authManager));
        getCommand("entrar").setExecutor(new LoginCommand(this, authManager));
        getCommand("mudarsenha").setExecutor(new PasswordCommand(this, authManager));
        getCommand("mudarnick").setExecutor(new NicknameCommand(this, nicknameManager));
        getCommand("skin").setExecutor(new SkinCommand(this, skinManager));
        getCommand("textura").setExecutor(new ResourcePackCommand(this));
        getCommand("rapidologin").setExecutor(new RapidLoginCommand(this, authManager));
        getCommand("multiconta").setExecutor(new MultiAccountCommand(multiAccountManager));
        // desativar and pvp each get their own PvpCommand over the same two PvP managers. The pvp
        // entry may be missing from plugin.yml, in which case only a warning is logged.
        getCommand("desativar").setExecutor(new PvpCommand(this, pvpControlManager, playerPvpStateManager));
        PluginCommand pvpCommand = getCommand("pvp");
        if (pvpCommand != null) {
            pvpCommand.setExecutor(new PvpCommand(this, pvpControlManager, playerPvpStateManager));
        } else {
            getLogger().warning("Comando /pvp nao encontrado no plugin.yml. Usando apenas /desativar pvp.");
        }
        getCommand("kit").setExecutor(new CommandKit(kitManager));
        getCommand("kits").setExecutor(new MenuCommand(this));
        getCommand("missao").setExecutor(new MissionCommand(this, missionListener, missionManager));
        getCommand("cancelar").setExecutor(new CancelCommand(missionManager));
        getCommand("aurasetup").setExecutor(new AuraSetupCommand(this));
        getCommand("aurapainel").setExecutor(new AuraPanelCommand(this));
        getCommand("servers").setExecutor(new ServersCommand(this));
        // One MaintenanceCommand object serves as both the executor and the tab completer for
        // manutencao.
        MaintenanceCommand maintenanceCommand = new MaintenanceCommand(this, maintenanceManager);
        getCommand("manutencao").setExecutor(maintenanceCommand);
        getCommand("manutencao").setTabCompleter(maintenanceCommand);
        getCommand("proxyportal").setExecutor(new ProxyPortalCommand(this, proxyPortalManager));
        getCommand("regras").setExecutor(new RulesCommand(this));
        getCommand("ajuda").setExecutor(new HelpCommand(this));
        getCommand("fly").setExecutor(new FlyCommand(this));
        // Assigned to the field here so that the same object can be registered as a listener later
        // and shut down in onDisable.
        freezeManager = new FreezeCommand(this);
        getCommand("congelar").setExecutor(freezeManager);

        getCommand("loja").setExecutor(new ShopCommand(this, shopListener, shopManager, chestShopManager));
        // playerloja is optional: when plugin.yml lacks it, the chest-shop removal command is
        // simply not bound.
        PluginCommand playerShopCommand = getCommand("playerloja");
        if (playerShopCommand != null) {
            playerShopCommand.setExecutor(new ChestShopRemoveCommand(this, chestShopManager));
        }
        getCommand("menu").setExecutor(new MainMenuCommand(this));
        getCommand("menuadmin").setExecutor(new MenuAdminCommand(this));
        getCommand("shopadmin").setExecutor(new ShopAdminCommand(shopManager));
        getCommand("bau").setExecutor(new BauCommand());
        getCommand("topo").setExecutor(new TopCommand());
        getCommand("craft").setExecutor(new WorkbenchCommand());
        getCommand("bigorna").setExecutor(new AnvilCommand());
        getCommand("saldo").setExecutor(new BalanceCommand(economyManager));
        getCommand("dinheiro").setExecutor(new MoneyAdminCommand(economyManager));
        getCommand("enviarpix").setExecutor(new PixCommand(this, economyManager));
        getCommand("auction").setExecutor(new AuctionCommand(this, auctionManager));
        getCommand("clearlag").setExecutor(new ClearLagCommand(clearLagManager));
        getCommand("graveto").setExecutor(new GraveItemCommand(gravetoManager));
        // g and l share the ChatChannelCommand class and differ only in the boolean passed to it.
        getCommand("g").setExecutor(new ChatChannelCommand(this, true));
        getCommand("l").setExecutor(new ChatChannelCommand(this, false));
        getCommand("cla").setExecutor(new ClanCommand(this, clanManager));
        getCommand("c").setExecutor(new ClanChatCommand(this, clanManager));
        getCommand("terreno").setExecutor(new TerrainCommand(terrainClaimManager));
        getCommand("protecao").setExecutor(new ProtectionCommand(protectionAreaManager));
        getCommand("npc").setExecutor(new NpcCommand(this, npcManager));
        getCommand("holograma").setExecutor(new FloatingTextCommand(this, hologramManager));
        getCommand("caixa").setExecutor(new CrateCommand(this, crateManager));
        getCommand("vanish").setExecutor(new VanishCommand(vanishManager));
        getCommand("autopickup").setExecutor(new AutoPickupCommand(autoPickupManager));
        getCommand("verinv").setExecutor(new InventoryInspectCommand(this));
        getCommand("verender").setExecutor(new EnderInspectCommand(this));
        getCommand("vincular").setExecutor(new DiscordLinkCommand(this));
        getCommand("desvincular").setExecutor(new UnlinkDiscordCommand(this));
        getCommand("duelo").setExecutor(new DuelCommand(this, duelManager));
        // A single CommandTabCompleter serves every name listed here; Bukkit passes it the Command
        // object on each call, so it can tell which command is being completed. setTabCompleterFor
        // skips names that plugin.yml does not declare, such as end, which has no executor bound
        // in this method.
        CommandTabCompleter commandTabCompleter = new CommandTabCompleter(this);
        setTabCompleterFor(commandTabCompleter,
                "setvip",
                "set",
                "expirarvip",
                "gerarchave",
                "chave",
                "tpa",
                "aceitar",
                "negar",
                "rapidologin",
                "resetkitvip",
                "entregarcargo",
                "criarcargo",
                "warp",
                "delwarp",
                "spawn",
                "setspawn",
                "gm",
                "rtp",
                "home",
                "delhome",
                "end",
                "cancelar",
                "shopadmin",
                "dinheiro",
                "enviarpix",
                "loja",
                "playerloja",
                "missao",
                "kits",
                "auction",
                "clearlag",
                "graveto",
                "g",
                "l",
                "cla",
                "c",
                "terreno",
                "protecao",
                "multiconta",
                "vanish",
                "fly",
                "congelar",
                "desativar",
                "pvp",
                "vincular",
                "mudarsenha",
                "mudarnick",
                "desvincular",
                "skin",
                "duelo",
                "aurasetup",
                "aurapainel");
        // More commands are attached to the same completer instance. Splitting them into several
        // calls changes nothing, because each call loops over its names in the same way.
        setTabCompleterFor(commandTabCompleter, "servers");
        setTabCompleterFor(commandTabCompleter, "proxyportal");
        setTabCompleterFor(commandTabCompleter, "menuadmin");
        setTabCompleterFor(commandTabCompleter, "autopickup");
        setTabCompleterFor(commandTabCompleter, "verinv", "verender");
        setTabCompleterFor(commandTabCompleter, "npc");
        setTabCompleterFor(commandTabCompleter, "holograma");
        setTabCompleterFor(commandTabCompleter, "caixa");

        // Opens the outgoing BungeeCord plugin-message channel so other code can send messages
        // through the proxy; onDisable unregisters it inside a try block.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        // Listeners are registered only after every manager and command exists. Several managers
        // are registered as the very objects held in the fields, so their handlers share state
        // with what the getters return. Handlers at equal priority run in the order registered.
        getServer().getPluginManager().registerEvents(freezeManager, this);
        getServer().getPluginManager().registerEvents(new DeathKeepListener(backManager, vipManager), this);
        getServer().getPluginManager().registerEvents(new ProxyLoginListener(this), this);
        getServer().getPluginManager().registerEvents(maintenanceManager, this);
        getServer().getPluginManager().registerEvents(new JoinSetupListener(this), this);
        if (updateCheckManager != null) {
            getServer().getPluginManager().registerEvents(updateCheckManager, this);
        }
        if (auraClientPromptListener != null) {
            getServer().getPluginManager().registerEvents(auraClientPromptListener, this);
        }
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new LoginListener(this, authManager), this);
        getServer().getPluginManager().registerEvents(javaResourcePackManager, this);
        // The portal manager is registered as a listener here but its start is only called at the
        // very end of onEnable, after the border apply step.
        getServer().getPluginManager().registerEvents(proxyPortalManager, this);
        getServer().getPluginManager().registerEvents(new HandshakeListener(this, authManager), this);
        getServer().getPluginManager().registerEvents(new LoginCheckListener(multiAccountManager), this);
        getServer().getPluginManager().registerEvents(new LoginWhitelistListener(whitelistManager), this);
        getServer().getPluginManager().registerEvents(new CommandAccessListener(this), this);
        getServer().getPluginManager().registerEvents(new DiscordGateListener(this, discordLinkGateManager), this);
        getServer().getPluginManager().registerEvents(new PortalAccessListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldEventListener(this), this);
        getServer().getPluginManager().registerEvents(
                new CombatListener(teamManager, pvpControlManager, clanManager, playerPvpStateManager),
                this);
        getServer().getPluginManager().registerEvents(combatLogManager, this);
        getServer().getPluginManager().registerEvents(duelManager, this);
        getServer().getPluginManager().registerEvents(xrayWatchManager, this);
        getServer().getPluginManager().registerEvents(clanManager, this);
        getServer().getPluginManager().registerEvents(shopListener, this);
        getServer().getPluginManager().registerEvents(chestShopManager, this);
        getServer().getPluginManager().registerEvents(missionListener, this);
        getServer().getPluginManager().registerEvents(new MissionKillListener(missionManager), this);
        getServer().getPluginManager().registerEvents(new PlayerSessionListener(missionManager), this);
        getServer().getPluginManager().registerEvents(new GravetoListener(gravetoManager), this);
        getServer().getPluginManager().registerEvents(new TerrainListener(terrainClaimManager), this);
        getServer().getPluginManager().registerEvents(new ProtectionAreaListener(protectionAreaManager), this);
        getServer().getPluginManager().registerEvents(npcManager, this);
        getServer().getPluginManager().registerEvents(hologramManager, this);
        getServer().getPluginManager().registerEvents(crateManager, this);
        getServer().getPluginManager().registerEvents(scoreboardSidebarManager, this);
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(vanishManager), this);
        getServer().getPluginManager().registerEvents(new LootListener(autoPickupManager), this);
        getServer().getPluginManager().registerEvents(new ItemLockListener(this, blockedItemsManager), this);
        getServer().getPluginManager().registerEvents(playerInspectManager, this);
        // Receives the current discordBridge value, which is null when the discord module is off
        // or the bridge failed to start.
        getServer().getPluginManager().registerEvents(new DiscordRelayListener(this, discordBridge), this);

        // Players already online at enable time, for example after a reload, have missed their
        // join events, so their nickname display, team entry and Geyser skin are refreshed here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (nicknameManager != null) {
                nicknameManager.refreshDisplay(player);
            }
            teamManager.refreshPlayer(player);
            try {
                // Errors from broadcasting a skin are swallowed per player, so one failure does
                // not skip the remaining players in the loop.
                if (geyserSkinBridge != null) {
                    geyserSkinBridge.broadcastSkin(player);
                }
            } catch (Throwable ignored) {
            }
        }
        // Border application errors are swallowed so that the portal manager start and the final
        // log line still run.
        try {
            borderManager.applyBorders();
        } catch (Throwable ignored) {
        }
        // This check always passes, because proxyPortalManager is assigned earlier in onEnable;
        // the start runs last, after the manager is already registered as a listener.
        if (proxyPortalManager != null) {
            proxyPortalManager.start();
        }

        getLogger().info("AuraEssentials habilitado");
    }

    @Override
    public void onDisable() {
        // Protection areas are shut down first, before inventories are restored and before the
        // other managers save.
        if (protectionAreaManager != null) {
            protectionAreaManager.shutdown();
        }
        // restoreInventory is called for every online player, whether or not that player is still
        // logging in, so it has to cope with a player who has nothing stored.
        if (authManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                authManager.restoreInventory(player);
            }
        }
        if (freezeManager != null) {
            freezeManager.shutdown();
        }
        // Every step checks its field for null because onEnable may have thrown part way, leaving
        // later fields unset; Bukkit still calls onDisable in that case, and whatever was built
        // gets saved.
        if (teamManager != null) {
            teamManager.saveIfNeeded();
        }
        if (vipManager != null) {
            vipManager.saveIfNeeded();
        }
        if (cargoManager != null) {
            cargoManager.saveIfNeeded();
        }
        if (auraPermissionManager != null) {
            auraPermissionManager.saveIfNeeded();
        }
        if (auraPanelManager != null) {
            auraPanelManager.saveIfNeeded();
        }
        if (warpManager != null) {
            warpManager.saveIfNeeded();
        }
        if (homeManager != null) {
            homeManager.saveIfNeeded();
        }
        if (multiAccountManager != null) {
            multiAccountManager.shutdown();
        }
        if (economyManager != null) {
            economyManager.saveIfNeeded();
        }
        if (auctionManager != null) {
            auctionManager.saveIfNeeded();
        }
        if (vipKeyManager != null) {
            vipKeyManager.shutdown();
        }
        if (shopManager != null) {
            shopManager.shutdown();
        }
        if (chestShopManager != null) {
            chestShopManager.shutdown();
        }
        if (missionManager != null) {
            missionManager.shutdown();
        }
        if (playerPvpStateManager != null) {
            playerPvpStateManager.saveIfNeeded();
        }
        if (clanManager != null) {
            clanManager.shutdown();
        }
        if (clearLagManager != null) {
            clearLagManager.stop();
        }
        if (terrainClaimManager != null) {
            terrainClaimManager.shutdown();
        }
        if (npcManager != null) {
            npcManager.shutdown();
        }
        if (hologramManager != null) {
            hologramManager.shutdown();
        }
        if (crateManager != null) {
            crateManager.shutdown();
        }
        if (keyTimerManager != null) {
            keyTimerManager.stop();
        }
        if (scoreboardSidebarManager != null) {
            scoreboardSidebarManager.shutdown();
        }
        if (prefixVisualManager != null) {
            prefixVisualManager.saveIfNeeded();
        }
        if (nicknameManager != null) {
            nicknameManager.saveIfNeeded();
        }
        if (autoPickupManager != null) {
            autoPickupManager.saveIfNeeded();
        }
        if (duelManager != null) {
            duelManager.shutdown();
        }
        if (playerInspectManager != null) {
            playerInspectManager.shutdown();
        }
        if (menuPreferenceManager != null) {
            menuPreferenceManager.saveIfNeeded();
        }
        if (proxyPortalManager != null) {
            proxyPortalManager.shutdown();
        }
        // The Discord bridge and the Geyser bridges are shut down near the end, after the data
        // managers have saved.
        if (discordBridge != null) {
            discordBridge.shutdown();
        }
        if (geyserSkinBridge != null) {
            geyserSkinBridge.shutdown();
        }
        if (geyserEmoteDebugBridge != null) {
            geyserEmoteDebugBridge.shutdown();
        }
        if (bedrockPortalBridge != null) {
            bedrockPortalBridge.shutdown();
        }
        if (discordLinkGateManager != null) {
            discordLinkGateManager.shutdown();
        }
        if (extensionManager != null) {
            extensionManager.shutdown();
        }
        if (javaModBridgeManager != null) {
            javaModBridgeManager.shutdown();
        }
        if (updateCheckManager != null) {
            updateCheckManager.shutdown();
        }
        if (auraClientPromptListener != null) {
            auraClientPromptListener.shutdown();
        }
        // Unregistering is wrapped so that a failure here does not stop the final log line.
        try {
            getServer().getMessenger().unregisterOutgoingPluginChannel(this, "BungeeCord");
        } catch (Throwable ignored) {
        }

        getLogger().info("AuraEssentials desabilitado");
    }

    /**
     * Moves a sibling folder named Kingdoms to become this plugin's data folder. It acts only when
     * Kingdoms exists and the data folder does not, so a data folder already present is left
     * untouched.
     */
    private void migrateLegacyDataFolder() {
        File dataFolder = getDataFolder();
        File parent = dataFolder.getParentFile();
        // Without a parent directory there is nowhere to look for the sibling folder, so the
        // method returns without changes.
        if (parent == null) {
            return;
        }

        File legacyFolder = new File(parent, "Kingdoms");
        if (!legacyFolder.exists() || dataFolder.exists()) {
            return;
        }

        try {
            // An atomic move is tried first. Any IOException, including the case where an atomic
            // move is not supported, such as across file stores, falls through to a plain move
            // with REPLACE_EXISTING.
            Files.move(legacyFolder.toPath(), dataFolder.toPath(), StandardCopyOption.ATOMIC_MOVE);
            getLogger().info("Dados migrados de plugins/Kingdoms para plugins/AuraEssentials.");
        } catch (IOException atomicMoveError) {
            try {
                // If the plain move also fails, only a warning is logged and onEnable goes on;
                // saveDefaultConfig then starts a fresh data folder.
                Files.move(legacyFolder.toPath(), dataFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
                getLogger().info("Dados migrados de plugins/Kingdoms para plugins/AuraEssentials.");
            } catch (IOException replaceError) {
                getLogger().warning("Falha ao migrar a pasta antiga Kingdoms: " + replaceError.getMessage());
            }
        }
    }

    /**
     * Creates or updates teams on the main scoreboard: three fixed teams, then one per CargoType
     * that is not the none value. Each team gets the prefix and name color for the no-team case.
     */
    private void setupScoreboardTeams() {
        ScoreboardManager sbm = Bukkit.getScoreboardManager();
        // The scoreboard manager can be null before worlds are loaded, in which case no teams are
        // created.
        if (sbm == null)
            return;
        Scoreboard sb = sbm.getMainScoreboard();
        ensureTeam(sb, "vip_sem_time", PrefixComponents.VIP_NO_TEAM_PREFIX,
                TeamManager.getTeamColor(TeamType.NONE));
        ensureTeam(sb, "dono", PrefixComponents.OWNER_PREFIX,
                TeamManager.getTeamColor(TeamType.DONO));
        ensureTeam(sb, "sem_time", PrefixComponents.NO_TEAM_PREFIX,
                TeamManager.getTeamColor(TeamType.NONE));
        // Each non-none CargoType gets its team name from scoreboardTeam(TeamType.NONE), along
        // with its prefix for that team type and its own name color.
        for (CargoType cargoType : CargoType.values()) {
            if (cargoType.isNone()) {
                continue;
            }
            ensureTeam(sb, cargoType.scoreboardTeam(TeamType.NONE),
                    cargoType.prefixForTeam(TeamType.NONE),
                    cargoType.nameColor());
        }
    }

    /**
     * Looks the team up before registering it, because registerNewTeam throws when the name
     * already exists. Prefix and color are reapplied on every call, so changes to them take effect
     * on the next enable.
     */
    private void ensureTeam(Scoreboard sb, String name, Component prefix, NamedTextColor color) {
        Team team = sb.getTeam(name);
        if (team == null) {
            team = sb.registerNewTeam(name);
        }
        team.prefix(prefix);
        team.color(color);
    }

    /**
     * Silently skips names whose getCommand result is null, unlike the setExecutor calls in
     * onEnable.
     */
    private void setTabCompleterFor(TabCompleter completer, String... commands) {
        for (String cmd : commands) {
            PluginCommand pc = getCommand(cmd);
            if (pc != null)
                pc.setTabCompleter(completer);
        }
    }

    /**
     * Returns null until onEnable has started; nothing in this class clears the field afterwards.
     */
    public static Main getInstance() {
        return instance;
    }

    /**
     * Mostly fills in keys that are unset, leaving set values alone. The exceptions are the two
     * Discord channel ids when 0 or below, enableIpTrust and trustedDurationSeconds, which are
     * forced, and two pack URLs and the Java pack sha1 when they equal listed strings. Changes go
     * to the in-memory config, and one saveConfig at the end runs only if something changed.
     */
    private void ensureConfigDefaults() {
        boolean changed = false;
        // isSet ignores values that come only from the bundled defaults, so a key is written here
        // unless it is actually present in the loaded file.
        if (!getConfig().isSet("authRouting.enabled")) {
            getConfig().set("authRouting.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("authRouting.playitHost")) {
            getConfig().set("authRouting.playitHost", "");
            changed = true;
        }
        if (!getConfig().isSet("authRouting.transferOnEntrar")) {
            getConfig().set("authRouting.transferOnEntrar", false);
            changed = true;
        }
        if (!getConfig().isSet("authRouting.transferOnRegistrar")) {
            getConfig().set("authRouting.transferOnRegistrar", false);
            changed = true;
        }
        if (!getConfig().isSet("authRouting.transferAfterVincular")) {
            getConfig().set("authRouting.transferAfterVincular", false);
            changed = true;
        }
        if (!getConfig().isSet("authRouting.lobby.enabled")) {
            getConfig().set("authRouting.lobby.enabled", false);
            changed = true;
        }
        // The proxy connection defaults are off, except allowNpcServerCommand, which defaults to
        // true.
        if (!getConfig().isSet("proxyConnect.enabled")) {
            getConfig().set("proxyConnect.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.allowNpcServerCommand")) {
            getConfig().set("proxyConnect.allowNpcServerCommand", true);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.netherPortal.enabled")) {
            getConfig().set("proxyConnect.netherPortal.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.netherPortal.targetServer")) {
            getConfig().set("proxyConnect.netherPortal.targetServer", "");
            changed = true;
        }
        // defaultLanguageIsEnglish reads the language key, which is only filled in further down
        // this method. On a file without language, these texts therefore come out in Portuguese;
        // en-US must already be in the file to get English.
        if (!getConfig().isSet("proxyConnect.netherPortal.message")) {
            getConfig().set(
                    "proxyConnect.netherPortal.message",
                    defaultLanguageIsEnglish()
                            ? "&aConnecting to {server}..."
                            : "&aConectando para {server}...");
            changed = true;
        }
        // Units follow the key names: a 3-second cooldown, an 8000-millisecond join suppression
        // stored as a long, and 30 warmup ticks, which is 1.5 seconds at 20 ticks per second.
        if (!getConfig().isSet("proxyConnect.netherPortal.cooldownSeconds")) {
            getConfig().set("proxyConnect.netherPortal.cooldownSeconds", 3);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.netherPortal.joinSuppressMillis")) {
            getConfig().set("proxyConnect.netherPortal.joinSuppressMillis", 8000L);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.netherPortal.warmupTicks")) {
            getConfig().set("proxyConnect.netherPortal.warmupTicks", 30);
            changed = true;
        }
        if (!getConfig().isSet("proxyConnect.netherPortal.defaultReturnMode")) {
            getConfig().set("proxyConnect.netherPortal.defaultReturnMode", "spawn");
            changed = true;
        }
        // Uses isConfigurationSection instead of isSet, so a scalar stored at routes is replaced
        // by an empty section, while an existing section is left as it is.
        if (!getConfig().isConfigurationSection("proxyConnect.netherPortal.routes")) {
            getConfig().createSection("proxyConnect.netherPortal.routes");
            changed = true;
        }
        if (!getConfig().isSet("multiAccount.enabled")) {
            getConfig().set("multiAccount.enabled", false);
            changed = true;
        }
        // getLong returns the 0 fallback for a missing or non-numeric value, so a missing id, a
        // text value, zero and a negative number all get the constant id.
        if (getConfig().getLong("discordLink.controlChannelId", 0L) <= 0L) {
            getConfig().set("discordLink.controlChannelId", controlChannelId);
            changed = true;
        }
        if (getConfig().getLong("discordLink.chatChannelId", 0L) <= 0L) {
            getConfig().set("discordLink.chatChannelId", chatChannelId);
            changed = true;
        }
        // The token is only written when the key is unset, so a token that was cleared to blank is
        // kept as blank.
        if (!getConfig().isSet("discordLink.botToken")) {
            getConfig().set("discordLink.botToken", defaultBotToken);
            changed = true;
        }
        if (!getConfig().isSet("discordLink.forceOnJoin")) {
            getConfig().set("discordLink.forceOnJoin", false);
            changed = true;
        }
        // Unlike the other keys, these two are forced on every start: true becomes false, and any
        // nonzero duration becomes 0. Edits to them in the file therefore last only until the next
        // enable.
        if (getConfig().getBoolean("enableIpTrust", false)) {
            getConfig().set("enableIpTrust", false);
            changed = true;
        }
        if (getConfig().getLong("trustedDurationSeconds", 0L) != 0L) {
            getConfig().set("trustedDurationSeconds", 0L);
            changed = true;
        }
        // Whether requiredAfterHours was present is captured before its default is written. A file
        // with requiredAfterHours 5 and no enabled key gets enabled true; one with 0 gets false;
        // one lacking both gets hours 10 and enabled false.
        boolean requiredAfterHoursSet = getConfig().isSet("discordLink.requiredAfterHours");
        if (!requiredAfterHoursSet) {
            getConfig().set("discordLink.requiredAfterHours", 10);
            changed = true;
        }
        if (!getConfig().isSet("discordLink.requiredAfterHoursEnabled")) {
            getConfig().set("discordLink.requiredAfterHoursEnabled",
                    requiredAfterHoursSet && getConfig().getInt("discordLink.requiredAfterHours", 0) > 0);
            changed = true;
        }
        // The update checker defaults to on, with admin join notices also on, a project slug and
        // an API base URL.
        if (!getConfig().isSet("updateChecker.enabled")) {
            getConfig().set("updateChecker.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("updateChecker.notifyAdminsOnJoin")) {
            getConfig().set("updateChecker.notifyAdminsOnJoin", true);
            changed = true;
        }
        if (!getConfig().isSet("updateChecker.modrinthProjectSlug")) {
            getConfig().set("updateChecker.modrinthProjectSlug", "auraessentials");
            changed = true;
        }
        if (!getConfig().isSet("updateChecker.apiBaseUrl")) {
            getConfig().set("updateChecker.apiBaseUrl", "https://api.modrinth.com/v2");
            changed = true;
        }
        // The whitelist defaults to off with an empty player list; the kick text depends on the
        // language value present at this point.
        if (!getConfig().isSet("whitelist.enabled")) {
            getConfig().set("whitelist.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("whitelist.players")) {
            getConfig().set("whitelist.players", List.of());
            changed = true;
        }
        if (!getConfig().isSet("whitelist.message")) {
            getConfig().set(
                    "whitelist.message",
                    defaultLanguageIsEnglish()
                            ? "&cThis server whitelist is active. Ask the staff for access."
                            : "&cA whitelist do servidor esta ativa. Peça acesso para a staff.");
            changed = true;
        }
        // The tracked list holds Bukkit Material names, written as plain strings in both the stone
        // and deepslate forms.
        if (!getConfig().isSet("xray.enabled")) {
            getConfig().set("xray.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("xray.trackedMaterials")) {
            getConfig().set("xray.trackedMaterials", List.of(
                    "COAL_ORE",
                    "DEEPSLATE_COAL_ORE",
                    "IRON_ORE",
                    "DEEPSLATE_IRON_ORE",
                    "COPPER_ORE",
                    "DEEPSLATE_COPPER_ORE",
                    "GOLD_ORE",
                    "DEEPSLATE_GOLD_ORE",
                    "NETHER_GOLD_ORE",
                    "REDSTONE_ORE",
                    "DEEPSLATE_REDSTONE_ORE",
                    "LAPIS_ORE",
                    "DEEPSLATE_LAPIS_ORE",
                    "DIAMOND_ORE",
                    "DEEPSLATE_DIAMOND_ORE",
                    "EMERALD_ORE",
                    "DEEPSLATE_EMERALD_ORE",
                    "ANCIENT_DEBRIS"));
            changed = true;
        }
        // The client prompt defaults to on, notifies only once, and waits 60 ticks, which is 3
        // seconds at 20 ticks per second.
        if (!getConfig().isSet("auraClientPrompt.enabled")) {
            getConfig().set("auraClientPrompt.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("auraClientPrompt.notifyOnlyOnce")) {
            getConfig().set("auraClientPrompt.notifyOnlyOnce", true);
            changed = true;
        }
        if (!getConfig().isSet("auraClientPrompt.delayTicks")) {
            getConfig().set("auraClientPrompt.delayTicks", 60L);
            changed = true;
        }
        if (!getConfig().isSet("auraClientPrompt.downloadUrl")) {
            getConfig().set("auraClientPrompt.downloadUrl",
                    "https://project-site.example/?mod=AuraClient#downloads");
            changed = true;
        }
        // Both VIP kit options default to true: one use per VIP, with usage reset when a VIP is
        // set.
        if (!getConfig().isSet("vipKit.singleUsePerVip")) {
            getConfig().set("vipKit.singleUsePerVip", true);
            changed = true;
        }
        if (!getConfig().isSet("vipKit.resetUsageOnSetVip")) {
            getConfig().set("vipKit.resetUsageOnSetVip", true);
            changed = true;
        }
        // blockNetherPortal is filled first, and blockNetherAccess copies it when unset. A file
        // with blockNetherPortal true and no access key gets blockNetherAccess true; a file
        // missing both gets false for both.
        if (!getConfig().isSet("portalControl.blockNetherPortal")) {
            getConfig().set("portalControl.blockNetherPortal", false);
            changed = true;
        }
        // blockEndAccess copies endControl.protectedMode when unset, so the two End settings start
        // out equal and are then stored under separate keys.
        if (!getConfig().isSet("portalControl.blockEndAccess")) {
            getConfig().set("portalControl.blockEndAccess",
                    getConfig().getBoolean("endControl.protectedMode", false));
            changed = true;
        }
        if (!getConfig().isSet("portalControl.blockNetherAccess")) {
            getConfig().set("portalControl.blockNetherAccess",
                    getConfig().getBoolean("portalControl.blockNetherPortal", false));
            changed = true;
        }
        // All auto-pickup sources default to on, player toggling is allowed, and forcing
        // auto-pickup for everyone defaults to off.
        if (!getConfig().isSet("autoPickup.enabled")) {
            getConfig().set("autoPickup.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.defaultEnabled")) {
            getConfig().set("autoPickup.defaultEnabled", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.forceEnabledForAll")) {
            getConfig().set("autoPickup.forceEnabledForAll", false);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.allowPlayerToggle")) {
            getConfig().set("autoPickup.allowPlayerToggle", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.blocks")) {
            getConfig().set("autoPickup.blocks", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.mobs")) {
            getConfig().set("autoPickup.mobs", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.fishing")) {
            getConfig().set("autoPickup.fishing", true);
            changed = true;
        }
        if (!getConfig().isSet("autoPickup.notifyInventoryFull")) {
            getConfig().set("autoPickup.notifyInventoryFull", true);
            changed = true;
        }
        // This Portuguese text is written whatever the language is; applyTranslatedMessageDefaults
        // later replaces it when a translation exists, because this exact text is one of its
        // matches.
        if (!getConfig().isSet("autoPickup.inventoryFullMessage")) {
            getConfig().set("autoPickup.inventoryFullMessage", "&eSeu inventario encheu. O resto caiu no chao.");
            changed = true;
        }
        if (!getConfig().isSet("inspect.logItemPulls")) {
            getConfig().set("inspect.logItemPulls", true);
            changed = true;
        }
        // The novato kit defaults to enabled and single use, with a 7200-second repeat cooldown
        // that only matters when single use is turned off.
        if (!getConfig().isSet("kit.novato.enabled")) {
            getConfig().set("kit.novato.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("kit.novato.singleUse")) {
            getConfig().set("kit.novato.singleUse", true);
            changed = true;
        }
        if (!getConfig().isSet("kit.novato.repeatCooldownSeconds")) {
            getConfig().set("kit.novato.repeatCooldownSeconds", 7200);
            changed = true;
        }
        // The item list is built from older flat keys when present. leatherArmor and woodenTools
        // default to true, and each entry is a map with a material and an amount.
        if (!getConfig().isSet("kit.novato.items")) {
            List<Map<String, Object>> kitItems = new ArrayList<>();
            if (getConfig().getBoolean("kit.novato.leatherArmor", true)) {
                kitItems.add(Map.of("material", "LEATHER_HELMET", "amount", 1));
                kitItems.add(Map.of("material", "LEATHER_CHESTPLATE", "amount", 1));
                kitItems.add(Map.of("material", "LEATHER_LEGGINGS", "amount", 1));
                kitItems.add(Map.of("material", "LEATHER_BOOTS", "amount", 1));
            }
            if (getConfig().getBoolean("kit.novato.woodenTools", true)) {
                kitItems.add(Map.of("material", "WOODEN_AXE", "amount", 1));
                kitItems.add(Map.of("material", "WOODEN_PICKAXE", "amount", 1));
            }
            // Bread is clamped to 0..64: breadAmount 100 gives one BREAD entry of 64, 0 or a
            // negative value gives no bread entry, and an absent key gives 16.
            int breadAmount = Math.max(0, getConfig().getInt("kit.novato.breadAmount", 16));
            if (breadAmount > 0) {
                kitItems.add(Map.of("material", "BREAD", "amount", Math.min(64, breadAmount)));
            }
            getConfig().set("kit.novato.items", kitItems);
            changed = true;
        }
        // Terrain limits come in three tiers, member, VIP and admin, and by default a VIP rank is
        // required to claim.
        if (!getConfig().isSet("terrain.vipRequired")) {
            getConfig().set("terrain.vipRequired", true);
            changed = true;
        }
        if (!getConfig().isSet("terrain.vipDifferentLimit")) {
            getConfig().set("terrain.vipDifferentLimit", true);
            changed = true;
        }
        if (!getConfig().isSet("terrain.memberMaxBlocks")) {
            getConfig().set("terrain.memberMaxBlocks", 4096);
            changed = true;
        }
        if (!getConfig().isSet("terrain.vipMaxBlocks")) {
            getConfig().set("terrain.vipMaxBlocks", 16384);
            changed = true;
        }
        if (!getConfig().isSet("terrain.adminMaxBlocks")) {
            getConfig().set("terrain.adminMaxBlocks", 262144);
            changed = true;
        }
        if (!getConfig().isSet("skin.limitSelfChange")) {
            getConfig().set("skin.limitSelfChange", true);
            changed = true;
        }
        if (!getConfig().isSet("nicknames.blockSpecialCharacters")) {
            getConfig().set("nicknames.blockSpecialCharacters", true);
            changed = true;
        }
        if (!getConfig().isSet("nicknames.allowDot")) {
            getConfig().set("nicknames.allowDot", false);
            changed = true;
        }
        if (!getConfig().isSet("nicknames.allowUnderscore")) {
            getConfig().set("nicknames.allowUnderscore", true);
            changed = true;
        }
        // Random teleport defaults: a 300-second cooldown, a 3-second warmup and a ring between
        // 250 and 5000 blocks searched up to 24 times. Only the overworld is enabled.
        if (!getConfig().isSet("rtp.cooldownSeconds")) {
            getConfig().set("rtp.cooldownSeconds", 300);
            changed = true;
        }
        if (!getConfig().isSet("rtp.warmupSeconds")) {
            getConfig().set("rtp.warmupSeconds", 3);
            changed = true;
        }
        if (!getConfig().isSet("rtp.minRadius")) {
            getConfig().set("rtp.minRadius", 250);
            changed = true;
        }
        if (!getConfig().isSet("rtp.maxRadius")) {
            getConfig().set("rtp.maxRadius", 5000);
            changed = true;
        }
        if (!getConfig().isSet("rtp.maxAttempts")) {
            getConfig().set("rtp.maxAttempts", 24);
            changed = true;
        }
        if (!getConfig().isSet("rtp.centerAtWorldSpawn")) {
            getConfig().set("rtp.centerAtWorldSpawn", true);
            changed = true;
        }
        if (!getConfig().isSet("rtp.avoidWater")) {
            getConfig().set("rtp.avoidWater", true);
            changed = true;
        }
        if (!getConfig().isSet("rtp.respectWorldBorder")) {
            getConfig().set("rtp.respectWorldBorder", true);
            changed = true;
        }
        if (!getConfig().isSet("rtp.dimensions.overworld")) {
            getConfig().set("rtp.dimensions.overworld", true);
            changed = true;
        }
        if (!getConfig().isSet("rtp.dimensions.nether")) {
            getConfig().set("rtp.dimensions.nether", false);
            changed = true;
        }
        if (!getConfig().isSet("rtp.dimensions.end")) {
            getConfig().set("rtp.dimensions.end", false);
            changed = true;
        }
        // tpa, back, and setting and using homes are each allowed in all three dimensions by
        // default.
        if (!getConfig().isSet("tpa.dimensions.overworld")) {
            getConfig().set("tpa.dimensions.overworld", true);
            changed = true;
        }
        if (!getConfig().isSet("tpa.dimensions.nether")) {
            getConfig().set("tpa.dimensions.nether", true);
            changed = true;
        }
        if (!getConfig().isSet("tpa.dimensions.end")) {
            getConfig().set("tpa.dimensions.end", true);
            changed = true;
        }
        if (!getConfig().isSet("back.dimensions.overworld")) {
            getConfig().set("back.dimensions.overworld", true);
            changed = true;
        }
        if (!getConfig().isSet("back.dimensions.nether")) {
            getConfig().set("back.dimensions.nether", true);
            changed = true;
        }
        if (!getConfig().isSet("back.dimensions.end")) {
            getConfig().set("back.dimensions.end", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.setDimensions.overworld")) {
            getConfig().set("homes.setDimensions.overworld", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.setDimensions.nether")) {
            getConfig().set("homes.setDimensions.nether", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.setDimensions.end")) {
            getConfig().set("homes.setDimensions.end", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.useDimensions.overworld")) {
            getConfig().set("homes.useDimensions.overworld", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.useDimensions.nether")) {
            getConfig().set("homes.useDimensions.nether", true);
            changed = true;
        }
        if (!getConfig().isSet("homes.useDimensions.end")) {
            getConfig().set("homes.useDimensions.end", true);
            changed = true;
        }
        // The combat tag lasts 8 seconds, quitting does not kill by default, and each
        // teleport-like action has its own block flag, all defaulting to true.
        if (!getConfig().isSet("combatLog.timerSeconds")) {
            getConfig().set("combatLog.timerSeconds", 8);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.killOnQuit")) {
            getConfig().set("combatLog.killOnQuit", false);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockWarp")) {
            getConfig().set("combatLog.blockWarp", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockTpa")) {
            getConfig().set("combatLog.blockTpa", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockRtp")) {
            getConfig().set("combatLog.blockRtp", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockHome")) {
            getConfig().set("combatLog.blockHome", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockBack")) {
            getConfig().set("combatLog.blockBack", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockBackAfterDeath")) {
            getConfig().set("combatLog.blockBackAfterDeath", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.blockClanBase")) {
            getConfig().set("combatLog.blockClanBase", true);
            changed = true;
        }
        // Home limits are 2 for members and 4 for VIPs; the infinite flags default to false, so
        // the limits apply.
        if (!getConfig().isSet("homes.defaultLimit")) {
            getConfig().set("homes.defaultLimit", 2);
            changed = true;
        }
        if (!getConfig().isSet("homes.vipLimit")) {
            getConfig().set("homes.vipLimit", 4);
            changed = true;
        }
        if (!getConfig().isSet("homes.defaultInfinite")) {
            getConfig().set("homes.defaultInfinite", false);
            changed = true;
        }
        if (!getConfig().isSet("homes.vipInfinite")) {
            getConfig().set("homes.vipInfinite", false);
            changed = true;
        }
        // Clan text limits are a tag of 2 to 5 characters, a name of 3 to 16 and a description of
        // up to 60. Clans created by owners only are deleted after 10 hours when auto delete is
        // on.
        if (!getConfig().isSet("cla.tagMinLength")) {
            getConfig().set("cla.tagMinLength", 2);
            changed = true;
        }
        if (!getConfig().isSet("cla.tagMaxLength")) {
            getConfig().set("cla.tagMaxLength", 5);
            changed = true;
        }
        if (!getConfig().isSet("cla.nameMinLength")) {
            getConfig().set("cla.nameMinLength", 3);
            changed = true;
        }
        if (!getConfig().isSet("cla.nameMaxLength")) {
            getConfig().set("cla.nameMaxLength", 16);
            changed = true;
        }
        if (!getConfig().isSet("cla.descriptionMaxLength")) {
            getConfig().set("cla.descriptionMaxLength", 60);
            changed = true;
        }
        if (!getConfig().isSet("cla.maxSubOwners")) {
            getConfig().set("cla.maxSubOwners", 2);
            changed = true;
        }
        if (!getConfig().isSet("cla.maxWarps")) {
            getConfig().set("cla.maxWarps", 1);
            changed = true;
        }
        if (!getConfig().isSet("cla.maxMembers")) {
            getConfig().set("cla.maxMembers", 10);
            changed = true;
        }
        if (!getConfig().isSet("cla.inviteDurationSeconds")) {
            getConfig().set("cla.inviteDurationSeconds", 300);
            changed = true;
        }
        if (!getConfig().isSet("cla.autoDeleteOwnerOnly.enabled")) {
            getConfig().set("cla.autoDeleteOwnerOnly.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.autoDeleteOwnerOnly.hours")) {
            getConfig().set("cla.autoDeleteOwnerOnly.hours", 10);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.alliances")) {
            getConfig().set("cla.features.alliances", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.friendlyPvp")) {
            getConfig().set("cla.features.friendlyPvp", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.placeholders.useClanColor")) {
            getConfig().set("cla.placeholders.useClanColor", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.clanEnderChest")) {
            getConfig().set("cla.features.clanEnderChest", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.extraWarp")) {
            getConfig().set("cla.features.extraWarp", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.roleManagement")) {
            getConfig().set("cla.features.roleManagement", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.bank")) {
            getConfig().set("cla.features.bank", true);
            changed = true;
        }
        if (!getConfig().isSet("cla.features.adminOnlyCreate")) {
            getConfig().set("cla.features.adminOnlyCreate", false);
            changed = true;
        }
        // The action bar text is Portuguese whatever the language; applyTranslatedMessageDefaults
        // can replace it later, since it matches one of that method's known texts.
        if (!getConfig().isSet("combatLog.showActionbar")) {
            getConfig().set("combatLog.showActionbar", true);
            changed = true;
        }
        if (!getConfig().isSet("combatLog.actionbarMessage")) {
            getConfig().set("combatLog.actionbarMessage", "&cEm combate por &f{time}s");
            changed = true;
        }
        // Duel defaults: a 21-block arena 7 blocks high, built at Y 220 in the overworld, Y 180 in
        // the End and between Y 90 and 110 in the Nether, with drops and experience going to the
        // winner.
        if (!getConfig().isSet("duel.allowOverworld")) {
            getConfig().set("duel.allowOverworld", true);
            changed = true;
        }
        if (!getConfig().isSet("duel.allowNether")) {
            getConfig().set("duel.allowNether", true);
            changed = true;
        }
        if (!getConfig().isSet("duel.allowEnd")) {
            getConfig().set("duel.allowEnd", true);
            changed = true;
        }
        if (!getConfig().isSet("duel.requestTimeoutSeconds")) {
            getConfig().set("duel.requestTimeoutSeconds", 30);
            changed = true;
        }
        if (!getConfig().isSet("duel.readyTimeoutSeconds")) {
            getConfig().set("duel.readyTimeoutSeconds", 45);
            changed = true;
        }
        if (!getConfig().isSet("duel.countdownSeconds")) {
            getConfig().set("duel.countdownSeconds", 3);
            changed = true;
        }
        if (!getConfig().isSet("duel.arenaSize")) {
            getConfig().set("duel.arenaSize", 21);
            changed = true;
        }
        if (!getConfig().isSet("duel.arenaHeight")) {
            getConfig().set("duel.arenaHeight", 7);
            changed = true;
        }
        if (!getConfig().isSet("duel.overworldY")) {
            getConfig().set("duel.overworldY", 220);
            changed = true;
        }
        if (!getConfig().isSet("duel.endY")) {
            getConfig().set("duel.endY", 180);
            changed = true;
        }
        if (!getConfig().isSet("duel.netherMinY")) {
            getConfig().set("duel.netherMinY", 90);
            changed = true;
        }
        if (!getConfig().isSet("duel.netherMaxY")) {
            getConfig().set("duel.netherMaxY", 110);
            changed = true;
        }
        if (!getConfig().isSet("duel.transferDropsToWinner")) {
            getConfig().set("duel.transferDropsToWinner", true);
            changed = true;
        }
        if (!getConfig().isSet("duel.transferExpToWinner")) {
            getConfig().set("duel.transferExpToWinner", true);
            changed = true;
        }
        if (!getConfig().isSet("duel.forfeitOnQuit")) {
            getConfig().set("duel.forfeitOnQuit", true);
            changed = true;
        }
        // PvP starts enabled for each player unless a stored per-player state says otherwise.
        if (!getConfig().isSet("pvpState.defaultEnabled")) {
            getConfig().set("pvpState.defaultEnabled", true);
            changed = true;
        }
        // This is the key defaultLanguageIsEnglish reads. Because it is written after most
        // language-dependent defaults, a fresh file gets the Portuguese texts above.
        if (!getConfig().isSet("language")) {
            getConfig().set("language", "pt-BR");
            changed = true;
        }
        // The Java pack is enabled by default and, further down, is required and sent on every
        // join.
        if (!getConfig().isSet("javaResourcePack.enabled")) {
            getConfig().set("javaResourcePack.enabled", true);
            changed = true;
        }
        String legacyJavaPackUrl = "https://code-host.example/releases/download/1/kingdoms-glyph-pack-1.21.10.zip";
        String javaPackUrl = "https://project-site.example/minecraft/textura/kingdoms-glyph-pack-1.21.10.zip";
        String currentJavaPackUrl = getConfig().getString("javaResourcePack.url", "").trim();
        // The URL is replaced when unset or when, after trimming, it equals legacyJavaPackUrl
        // ignoring case; any other custom URL is kept.
        if (!getConfig().isSet("javaResourcePack.url") || currentJavaPackUrl.equalsIgnoreCase(legacyJavaPackUrl)) {
            getConfig().set("javaResourcePack.url", javaPackUrl);
            changed = true;
        }
        // The hash is handled separately from the URL, so a custom URL with a blank sha1 still
        // gets javaPackSha1 written next to it.
        String javaPackSha1 = "c0b3f9d2e5fa0f15370655122c82d726d7432adb";
        String currentJavaPackSha1 = getConfig().getString("javaResourcePack.sha1", "").trim();
        // The hash is replaced when it is unset, blank, or equal, ignoring case, to one of the
        // four listed hex strings; any other value is kept.
        if (!getConfig().isSet("javaResourcePack.sha1")
                || currentJavaPackSha1.isBlank()
                || currentJavaPackSha1.equalsIgnoreCase("3b8a5623fc7ae492a987efe11f93038804097e06")
                || currentJavaPackSha1.equalsIgnoreCase("f053f62be08a9fa04e75e7a9f55c09f3c4e3d23c")
                || currentJavaPackSha1.equalsIgnoreCase("56cd06c500d02039b59091a7629f25b4f4ef9e7e")
                || currentJavaPackSha1.equalsIgnoreCase("43459c57365f2a8f1693f98485a36647447d7c51")) {
            getConfig().set("javaResourcePack.sha1", javaPackSha1);
            changed = true;
        }
        if (!getConfig().isSet("javaResourcePack.required")) {
            getConfig().set("javaResourcePack.required", true);
            changed = true;
        }
        if (!getConfig().isSet("javaResourcePack.sendEveryJoin")) {
            getConfig().set("javaResourcePack.sendEveryJoin", true);
            changed = true;
        }
        if (!getConfig().isSet("javaResourcePack.prompt")) {
            getConfig().set(
                    "javaResourcePack.prompt",
                    defaultLanguageIsEnglish()
                            ? "&eServer pack required to view the official glyphs."
                            : "&ePack do servidor necessario para ver os glyphs oficiais.");
            changed = true;
        }
        // The Bedrock pack settings follow the same pattern as the Java ones, while the Geyser
        // directory and source file default to empty strings.
        if (!getConfig().isSet("bedrockResourcePack.enabled")) {
            getConfig().set("bedrockResourcePack.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("bedrockResourcePack.forceResourcePacks")) {
            getConfig().set("bedrockResourcePack.forceResourcePacks", true);
            changed = true;
        }
        String legacyBedrockPackUrl = "https://code-host.example/releases/download/1/bedrock-glyph-pack.mcpack";
        String bedrockPackUrl = "https://project-site.example/minecraft/textura/bedrock-glyph-pack.mcpack";
        String currentBedrockPackUrl = getConfig().getString("bedrockResourcePack.url", "").trim();
        // The same rule as the Java URL: only an unset value or one equal to legacyBedrockPackUrl
        // is replaced.
        if (!getConfig().isSet("bedrockResourcePack.url") || currentBedrockPackUrl.equalsIgnoreCase(legacyBedrockPackUrl)) {
            getConfig().set("bedrockResourcePack.url", bedrockPackUrl);
            changed = true;
        }
        if (!getConfig().isSet("bedrockResourcePack.geyserDirectory")) {
            getConfig().set("bedrockResourcePack.geyserDirectory", "");
            changed = true;
        }
        if (!getConfig().isSet("bedrockResourcePack.geyserPacksFolder")) {
            getConfig().set("bedrockResourcePack.geyserPacksFolder", "packs");
            changed = true;
        }
        if (!getConfig().isSet("bedrockResourcePack.sourceFile")) {
            getConfig().set("bedrockResourcePack.sourceFile", "");
            changed = true;
        }
        if (!getConfig().isSet("bedrockResourcePack.targetFileName")) {
            getConfig().set("bedrockResourcePack.targetFileName", "bedrock-glyph-pack.mcpack");
            changed = true;
        }
        // Bedrock notifications default to off, with HUD positions written as plain integers.
        if (!getConfig().isSet("bedrockNotifications.enabled")) {
            getConfig().set("bedrockNotifications.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.defaultIcon")) {
            getConfig().set("bedrockNotifications.defaultIcon", "\uE802");
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.defaultTitle")) {
            getConfig().set("bedrockNotifications.defaultTitle", "AuraEssentials");
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.defaultMessage")) {
            getConfig().set("bedrockNotifications.defaultMessage", "");
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.hudXIndex")) {
            getConfig().set("bedrockNotifications.hudXIndex", 5);
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.hudMobileXIndex")) {
            getConfig().set("bedrockNotifications.hudMobileXIndex", 10);
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.iconYPc")) {
            getConfig().set("bedrockNotifications.iconYPc", 6);
            changed = true;
        }
        if (!getConfig().isSet("bedrockNotifications.iconYMobile")) {
            getConfig().set("bedrockNotifications.iconYMobile", 6);
            changed = true;
        }
        // Chat defaults to the local channel, with a 100-block radius limited to the same world,
        // and a 3-second cooldown on global chat.
        if (!getConfig().isSet("chat.defaultChannel")) {
            getConfig().set("chat.defaultChannel", "local");
            changed = true;
        }
        if (!getConfig().isSet("chat.local.enabled")) {
            getConfig().set("chat.local.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("chat.local.radius")) {
            getConfig().set("chat.local.radius", 100);
            changed = true;
        }
        if (!getConfig().isSet("chat.local.sameWorldOnly")) {
            getConfig().set("chat.local.sameWorldOnly", true);
            changed = true;
        }
        if (!getConfig().isSet("chat.local.prefix")) {
            getConfig().set("chat.local.prefix", "&8[Local] ");
            changed = true;
        }
        if (!getConfig().isSet("chat.local.messageColor")) {
            getConfig().set("chat.local.messageColor", "&7");
            changed = true;
        }
        if (!getConfig().isSet("chat.local.noReceiversMessage")) {
            getConfig().set("chat.local.noReceiversMessage", "&7Ninguem por perto ouviu sua mensagem.");
            changed = true;
        }
        if (!getConfig().isSet("chat.global.enabled")) {
            getConfig().set("chat.global.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("chat.global.blockMembers")) {
            getConfig().set("chat.global.blockMembers", false);
            changed = true;
        }
        if (!getConfig().isSet("chat.global.permission")) {
            getConfig().set("chat.global.permission", "kingdoms.chat.global");
            changed = true;
        }
        if (!getConfig().isSet("chat.global.cooldownSeconds")) {
            getConfig().set("chat.global.cooldownSeconds", 3);
            changed = true;
        }
        if (!getConfig().isSet("chat.global.prefix")) {
            getConfig().set("chat.global.prefix", "&8[Global] ");
            changed = true;
        }
        if (!getConfig().isSet("chat.global.messageColor")) {
            getConfig().set("chat.global.messageColor", "&7");
            changed = true;
        }
        // Bedrock players receive vanilla chat by default.
        if (!getConfig().isSet("chat.bedrock.receiveVanillaChat")) {
            getConfig().set("chat.bedrock.receiveVanillaChat", true);
            changed = true;
        }
        if (!getConfig().isSet("borders.enabled")) {
            getConfig().set("borders.enabled", false);
            changed = true;
        }
        // Blocked items default to off with an empty material list, and the ender chest is
        // included in the scan.
        if (!getConfig().isSet("blockedItems.enabled")) {
            getConfig().set("blockedItems.enabled", false);
            changed = true;
        }
        if (!getConfig().isSet("blockedItems.materials")) {
            getConfig().set("blockedItems.materials", List.of());
            changed = true;
        }
        if (!getConfig().isSet("blockedItems.notifyPlayer")) {
            getConfig().set("blockedItems.notifyPlayer", true);
            changed = true;
        }
        if (!getConfig().isSet("blockedItems.scanEnderChest")) {
            getConfig().set("blockedItems.scanEnderChest", true);
            changed = true;
        }
        // Welcome texts are picked by language and contain a {player} placeholder.
        if (!getConfig().isSet("welcome.enabled")) {
            getConfig().set("welcome.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("welcome.firstJoinMessage")) {
            getConfig().set(
                    "welcome.firstJoinMessage",
                    defaultLanguageIsEnglish()
                            ? "&aWelcome to the server, {player}!"
                            : "&aBem-vindo ao servidor, {player}!");
            changed = true;
        }
        if (!getConfig().isSet("welcome.joinMessage")) {
            getConfig().set(
                    "welcome.joinMessage",
                    defaultLanguageIsEnglish()
                            ? "&e{player} joined the server."
                            : "&e{player} entrou no servidor.");
            changed = true;
        }
        // Both extra command lists start empty.
        if (!getConfig().isSet("access.extraAllowedCommands")) {
            getConfig().set("access.extraAllowedCommands", List.of());
            changed = true;
        }
        if (!getConfig().isSet("access.extraVisibleCommands")) {
            getConfig().set("access.extraVisibleCommands", List.of());
            changed = true;
        }
        // The onboarding defaults mark setup as not completed and neither prompt as answered, so
        // onboarding treats a fresh file as not yet set up.
        if (!getConfig().isSet("setup.onboarding.enabled")) {
            getConfig().set("setup.onboarding.enabled", true);
            changed = true;
        }
        if (!getConfig().isSet("setup.onboarding.completed")) {
            getConfig().set("setup.onboarding.completed", false);
            changed = true;
        }
        if (!getConfig().isSet("setup.onboarding.languagePromptAnswered")) {
            getConfig().set("setup.onboarding.languagePromptAnswered", false);
            changed = true;
        }
        if (!getConfig().isSet("setup.onboarding.borderPromptAnswered")) {
            getConfig().set("setup.onboarding.borderPromptAnswered", false);
            changed = true;
        }
        // These debug flags are read on every call through isBedrockDebugLoggingEnabled and
        // isBedrockEmoteDebugEnabled.
        if (!getConfig().isSet("debug.bedrockDetectionLogs")) {
            getConfig().set("debug.bedrockDetectionLogs", false);
            changed = true;
        }
        if (!getConfig().isSet("debug.bedrockEmoteIds")) {
            getConfig().set("debug.bedrockEmoteIds", false);
            changed = true;
        }
        // The rules and help lists come from defaultRules and defaultHelp, which check the
        // language in the same way as the texts above.
        if (!getConfig().isSet("texts.regras")) {
            getConfig().set("texts.regras", defaultRules());
            changed = true;
        }
        if (!getConfig().isSet("texts.regrasTitle")) {
            getConfig().set("texts.regrasTitle", defaultLanguageIsEnglish() ? "&6&lBASIC RULES" : "&6&lREGRAS BASICAS");
            changed = true;
        }
        if (!getConfig().isSet("texts.regrasWikiTitle")) {
            getConfig().set("texts.regrasWikiTitle", defaultLanguageIsEnglish() ? "&eOfficial wiki:" : "&eWiki oficial:");
            changed = true;
        }
        if (!getConfig().isSet("texts.regrasWikiUrl")) {
            getConfig().set("texts.regrasWikiUrl", "https://wiki.example/");
            changed = true;
        }
        if (!getConfig().isSet("texts.ajuda")) {
            getConfig().set("texts.ajuda", defaultHelp());
            changed = true;
        }
        if (!getConfig().isSet("texts.ajudaTitle")) {
            getConfig().set("texts.ajudaTitle", defaultLanguageIsEnglish() ? "&6&lSERVER HELP" : "&6&lAJUDA DO SERVIDOR");
            changed = true;
        }
        if (!getConfig().isSet("texts.ajudaWikiTitle")) {
            getConfig().set("texts.ajudaWikiTitle", defaultLanguageIsEnglish() ? "&eOfficial wiki:" : "&eWiki oficial:");
            changed = true;
        }
        if (!getConfig().isSet("texts.ajudaWikiUrl")) {
            getConfig().set("texts.ajudaWikiUrl", "https://wiki.example/");
            changed = true;
        }
        // Both clear-lag texts are matched again by applyTranslatedMessageDefaults, which can swap
        // them for translations.
        if (!getConfig().isSet("clearLag.warningMessage")) {
            getConfig().set("clearLag.warningMessage", defaultLanguageIsEnglish()
                    ? "&6[ClearLag] &fDropped items will be cleared in &e{seconds}s&f."
                    : "&6[ClearLag] &fVai limpar os itens dropados em &e{seconds}s&f.");
            changed = true;
        }
        // The auction blocklist holds Bukkit Material names.
        if (!getConfig().isSet("auction.blocklist")) {
            getConfig().set("auction.blocklist", List.of(
                    "BARRIER",
                    "COMMAND_BLOCK",
                    "CHAIN_COMMAND_BLOCK",
                    "REPEATING_COMMAND_BLOCK",
                    "STRUCTURE_BLOCK",
                    "STRUCTURE_VOID",
                    "LIGHT",
                    "BEDROCK"));
            changed = true;
        }
        if (!getConfig().isSet("clearLag.clearedMessage")) {
            getConfig().set("clearLag.clearedMessage", defaultLanguageIsEnglish()
                    ? "&c[ClearLag] &fDropped items were cleared."
                    : "&c[ClearLag] &fItens dropados limpos.");
            changed = true;
        }
        // One save at the end writes every change made above; when nothing changed, the file is
        // left as it was.
        if (changed) {
            saveConfig();
        }
    }

    /**
     * Getters return the fields as they stand, including null for managers never built or dropped
     * after a failed start.
     */
    public TeamManager getTeamManager() {
        return teamManager;
    }

    public VipManager getVipManager() {
        return vipManager;
    }

    public CargoManager getCargoManager() {
        return cargoManager;
    }

    public AuraPermissionManager getAuraPermissionManager() {
        return auraPermissionManager;
    }

    public AuraPanelManager getAuraPanelManager() {
        return auraPanelManager;
    }

    public TransferServerManager getTransferServerManager() {
        return transferServerManager;
    }

    public ProxyConnectManager getProxyConnectManager() {
        return proxyConnectManager;
    }

    public MaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public ProxyPortalManager getProxyPortalManager() {
        return proxyPortalManager;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public XrayWatchManager getXrayWatchManager() {
        return xrayWatchManager;
    }

    public WarpManager getWarpManager() {
        return warpManager;
    }

    public HomeManager getHomeManager() {
        return homeManager;
    }

    public KitManager getKitManager() {
        return kitManager;
    }

    public PlayerLocationStore getBackManager() {
        return backManager;
    }

    public LobbySpawn getLobbySpawnManager() {
        return lobbySpawnManager;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public LuckPermsManager getLuckPermsHook() {
        return luckPermsHook;
    }

    public MultiAccountManager getMultiAccountManager() {
        return multiAccountManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public AuctionManager getAuctionManager() {
        return auctionManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public ChestShopManager getChestShopManager() {
        return chestShopManager;
    }

    public MissionManager getMissionManager() {
        return missionManager;
    }

    public WorldPvpControl getPvpControlManager() {
        return pvpControlManager;
    }

    public GravetoManager getGravetoManager() {
        return gravetoManager;
    }

    public TerrainManager getTerrainClaimManager() {
        return terrainClaimManager;
    }

    public ProtectionAreaManager getProtectionAreaManager() {
        return protectionAreaManager;
    }

    public NpcManager getNpcManager() {
        return npcManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public CrateManager getCrateManager() {
        return crateManager;
    }

    public KeyTimerManager getKeyTimerManager() {
        return keyTimerManager;
    }

    public ScoreboardSidebarManager getScoreboardSidebarManager() {
        return scoreboardSidebarManager;
    }

    public PrefixVisualManager getPrefixVisualManager() {
        return prefixVisualManager;
    }

    public NicknameManager getNicknameManager() {
        return nicknameManager;
    }

    public VanishManager getVanishManager() {
        return vanishManager;
    }

    public AutoPickupManager getAutoPickupManager() {
        return autoPickupManager;
    }

    public BlockedItemsManager getBlockedItemsManager() {
        return blockedItemsManager;
    }

    public CombatLogListener getCombatLogManager() {
        return combatLogManager;
    }

    public DuelManager getDuelManager() {
        return duelManager;
    }

    public PlayerInspectManager getPlayerInspectManager() {
        return playerInspectManager;
    }

    /**
     * Null unless floodgate was enabled at startup and construction succeeded.
     */
    public BedrockFormsManager getBedrockFormsManager() {
        return bedrockFormsManager;
    }

    public GeyserSkinBridge getGeyserSkinBridge() {
        return geyserSkinBridge;
    }

    public GeyserEmoteDebugBridge getGeyserEmoteDebugBridge() {
        return geyserEmoteDebugBridge;
    }

    /**
     * Tracks the current bridge: null while the discord module is off or after stopDiscordBridge.
     */
    public DiscordBridge getDiscordBridgeManager() {
        return discordBridge;
    }

    public DiscordLinkManager getDiscordLinkGateManager() {
        return discordLinkGateManager;
    }

    public UpdateCheckManager getUpdateCheckManager() {
        return updateCheckManager;
    }

    public PlayerPreferenceManager getPlayerPreferenceManager() {
        return playerPreferenceManager;
    }

    public ChatChannelManager getChatChannelManager() {
        return chatChannelManager;
    }

    /**
     * Returns without action when the manager has not been built. Current running state is not
     * tracked here, so whether a repeated start or shutdown is harmless depends on the manager.
     * The four methods that follow work the same way.
     */
    public void setShopRuntimeEnabled(boolean enabled) {
        if (shopManager == null) {
            return;
        }
        if (enabled) {
            shopManager.start();
        } else {
            shopManager.shutdown();
        }
    }

    public void setChestShopRuntimeEnabled(boolean enabled) {
        if (chestShopManager == null) {
            return;
        }
        if (enabled) {
            chestShopManager.start();
        } else {
            chestShopManager.shutdown();
        }
    }

    public void setMissionRuntimeEnabled(boolean enabled) {
        if (missionManager == null) {
            return;
        }
        if (enabled) {
            missionManager.start();
        } else {
            missionManager.shutdown();
        }
    }

    public void setNpcRuntimeEnabled(boolean enabled) {
        if (npcManager == null) {
            return;
        }
        if (enabled) {
            npcManager.start();
        } else {
            npcManager.shutdown();
        }
    }

    public void setHologramRuntimeEnabled(boolean enabled) {
        if (hologramManager == null) {
            return;
        }
        if (enabled) {
            hologramManager.start();
        } else {
            hologramManager.shutdown();
        }
    }

    /**
     * Both paths are guarded inside the helpers, so turning Discord on while it runs, or off while
     * it is stopped, does nothing.
     */
    public void setDiscordRuntimeEnabled(boolean enabled) {
        if (enabled) {
            startDiscordBridge();
        } else {
            stopDiscordBridge();
        }
    }

    /**
     * Clan and terrain toggles only pass the flag to the manager's setEnabled.
     */
    public void setClanRuntimeEnabled(boolean enabled) {
        if (clanManager == null) {
            return;
        }
        clanManager.setEnabled(enabled);
    }

    public void setTerrainClaimRuntimeEnabled(boolean enabled) {
        if (terrainClaimManager == null) {
            return;
        }
        terrainClaimManager.setEnabled(enabled);
    }

    /**
     * Disabling runs shutdown before setEnabled(false); enabling only sets the flag and calls no
     * start method.
     */
    public void setProtectionAreaRuntimeEnabled(boolean enabled) {
        if (protectionAreaManager == null) {
            return;
        }
        if (!enabled) {
            protectionAreaManager.shutdown();
        }
        protectionAreaManager.setEnabled(enabled);
    }

    /**
     * Only disabling does work; enabling returns at once and leaves sessions as they are. On
     * disable, each online player has runtime login state cleared, is authenticated, gets the
     * stored inventory back and loses blindness, then may be held by the Discord link gate.
     */
    public void setLoginRuntimeEnabled(boolean enabled) {
        if (authManager == null) {
            return;
        }
        if (enabled) {
            return;
        }

        // getOnlinePlayers should not contain null or offline players, but each entry is still
        // checked before its state is changed.
        for (Player player : getServer().getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            // Runtime state is cleared before authenticate, so authentication starts from a fresh
            // state for that player.
            authManager.clearRuntimeState(player.getUniqueId());
            authManager.authenticate(player.getUniqueId());
            authManager.restoreInventory(player);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            if (discordLinkGateManager != null) {
                discordLinkGateManager.tryHoldUntilLinked(player);
            }
            // Resends the command list so the client sees the commands now open to it; a Throwable
            // here is swallowed so the loop carries on for the other players.
            try {
                player.updateCommands();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The null check makes a second call while a bridge exists a no-op. Any failure leaves the
     * field null, so setDiscordRuntimeEnabled(true) can try again later.
     */
    private void startDiscordBridge() {
        if (discordBridge != null) {
            return;
        }
        try {
            // Probes for a JDA class before constructing the bridge, so a missing library shows up
            // as ClassNotFoundException and is reported with a specific warning.
            Class.forName("net.dv8tion.jda.api.requests.GatewayIntent");
            discordBridge = new DiscordBridge(this);
            discordBridge.start();
        } catch (ClassNotFoundException e) {
            // Two warnings are logged and the field stays null; onEnable continues without
            // Discord.
            discordBridge = null;
            getLogger().warning("Discord bridge indisponivel: classes JDA nao encontradas.");
            getLogger().warning("Use o jar shaded/ofuscado: auraessentials-1.0.2-obf.jar (nao use original-auraessentials-1.0.2.jar).");
        } catch (Throwable e) {
            discordBridge = null;
            getLogger().warning("Falha ao iniciar Discord bridge: " + e.getMessage());
        }
    }

    /**
     * The bridge is shut down and then nulled, so a later startDiscordBridge builds a new instance
     * instead of reusing the stopped one.
     */
    private void stopDiscordBridge() {
        if (discordBridge == null) {
            return;
        }
        discordBridge.shutdown();
        discordBridge = null;
    }

    public JavaModBridgeManager getJavaModBridgeManager() {
        return javaModBridgeManager;
    }

    public JavaResourcePackManager getJavaResourcePackManager() {
        return javaResourcePackManager;
    }

    public MenuPreferenceManager getMenuPreferenceManager() {
        return menuPreferenceManager;
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public SetupOnboardingManager getSetupOnboardingManager() {
        return setupOnboardingManager;
    }

    public ModuleRegistry getModuleToggleManager() {
        return moduleToggleManager;
    }

    public PlayerPvpManager getPlayerPvpStateManager() {
        return playerPvpStateManager;
    }

    /**
     * Only en-US, ignoring case, counts; en, en-GB or an unset key all give false, so the
     * Portuguese defaults are used.
     */
    public boolean defaultLanguageIsEnglish() {
        return "en-US".equalsIgnoreCase(getConfig().getString("language", "pt-BR"));
    }

    /**
     * Returns the default rule lines in the language chosen by defaultLanguageIsEnglish; it is
     * only used when texts.regras is unset.
     */
    private List<String> defaultRules() {
        if (defaultLanguageIsEnglish()) {
            return List.of(
                    "Trading between different teams is forbidden.",
                    "PvP only when authorized by the administration.",
                    "Use /help for commands and the wiki.");
        }
        return List.of(
                "Proibido trocas entre times diferentes.",
                "PVP so quando autorizado pela administracao.",
                "Consulte /ajuda para comandos e wiki.");
    }

    /**
     * Returns the default help lines in the language chosen by defaultLanguageIsEnglish; it is
     * only used when texts.ajuda is unset.
     */
    private List<String> defaultHelp() {
        if (defaultLanguageIsEnglish()) {
            return List.of(
                    "Use /register <password> to create your account.",
                    "Use /login <password> to sign in.",
                    "Use /menu to open the main menu.",
                    "Use /tpa, /home, /warp and /skin for quick features.");
        }
        return List.of(
                "Use /registrar <senha> para criar sua conta.",
                "Use /entrar <senha> para entrar.",
                "Use /menu para abrir o menu principal.",
                "Use /tpa, /home, /warp e /skin para recursos rapidos.");
    }

    public ClanManager getClanManager() {
        return clanManager;
    }

    public ClearLagManager getClearLagManager() {
        return clearLagManager;
    }


    /**
     * Reapplies a language change without a restart: translations reload first, and message
     * defaults are reapplied, before the sidebar, NPCs and clear-lag config read them.
     */
    public void reloadLanguageRuntime() {
        if (translationManager != null) {
            translationManager.reload();
        }
        // Runs before clearLagManager.loadConfig, so clear-lag messages rewritten here are the
        // ones that manager loads.
        applyTranslatedMessageDefaults();
        if (scoreboardSidebarManager != null) {
            scoreboardSidebarManager.refresh();
        }
        if (npcManager != null) {
            npcManager.refresh();
        }
        // Reloads the clear-lag config so it picks up messages that may have just been replaced in
        // the config.
        if (clearLagManager != null) {
            clearLagManager.loadConfig();
        }
        for (Player player : getServer().getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            try {
                player.updateCommands();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * For each listed key, swaps the config text for a translation when the current text is blank
     * or matches a known default in either language. A missing translation leaves the key alone.
     * Each match list also includes the translation key itself, so a config holding the raw key is
     * replaced too.
     */
    private void applyTranslatedMessageDefaults() {
        overrideConfigIfMatches(
                "clearLag.warningMessage",
                translateOrNull("clearlag.warning_broadcast"),
                "clearlag.warning_broadcast",
                "&6[ClearLag] &fVai limpar os itens dropados em &e{seconds}s&f.",
                "&6[ClearLag] &fDropped items will be cleared in &e{seconds}s&f.");
        overrideConfigIfMatches(
                "clearLag.clearedMessage",
                translateOrNull("clearlag.cleared_broadcast"),
                "clearlag.cleared_broadcast",
                "&c[ClearLag] &fItens dropados limpos.",
                "&c[ClearLag] &fDropped items were cleared.");
        // The translation is filled with the limit from maxAccountsPerIp (default 1). With a limit
        // of 3 and the stored text Limite de 1 conta por IP., the text is replaced by the
        // translated text carrying 3. A text already carrying another number is not matched again.
        overrideConfigIfMatches(
                "multiAccount.kickMessage",
                translateOrNull("config_defaults.multiaccount_kick",
                        "limit",
                        String.valueOf(getConfig().getInt("multiAccount.maxAccountsPerIp", 1))),
                "Limite de 1 conta por IP.",
                "Limite de 1 conta(s) por IP.",
                "Limite de {limit} conta(s) por IP.",
                "Limit of 1 account per IP.",
                "Limit of 1 account(s) per IP.",
                "Limit of {limit} account(s) per IP.");
        overrideConfigIfMatches(
                "modGate.kickMessage",
                translateOrNull("config_defaults.modgate_kick"),
                "Este servidor exige o AuraClient para entrar.",
                "This server requires AuraClient to join.");
        overrideConfigIfMatches(
                "javaResourcePack.prompt",
                translateOrNull("config_defaults.resource_pack_prompt"),
                "&ePack do servidor necessario para ver os glyphs oficiais.",
                "&eServer pack required to view the official glyphs.");
        overrideConfigIfMatches(
                "combatLog.actionbarMessage",
                translateOrNull("config_defaults.combatlog_actionbar"),
                "&cEm combate por &f{time}s",
                "&cIn combat for &f{time}s");
        overrideConfigIfMatches(
                "autoPickup.inventoryFullMessage",
                translateOrNull("config_defaults.autopickup_full"),
                "&eSeu inventario encheu. O resto caiu no chao.",
                "&eYour inventory filled up. The rest dropped on the ground.");
        // defaultCurrencyName never returns blank, so this override always has a value. Because
        // matching lowercases, a stored MOEDAS matches moedas and is replaced by the translated
        // name or by moedas.
        overrideConfigIfMatches(
                "economy.currencyName",
                defaultCurrencyName(),
                "moeda",
                "moedas",
                "money",
                "Money");
    }

    /**
     * Turns a missing translation into null, which overrideConfigIfMatches treats as nothing to
     * apply.
     */
    private String translateOrNull(String key, String... args) {
        String translated = tr(key, args);
        // A result equal to the key, which tr returns when translationManager is null, counts as
        // missing, as does a blank result.
        if (translated == null || translated.isBlank() || translated.equals(key)) {
            return null;
        }
        return translated;
    }

    // Replaces the config value only when it is empty or still one of the known default texts.
    private void overrideConfigIfMatches(String path, String value, String... matches) {
        // A null or blank value, as translateOrNull gives for a missing translation, leaves the
        // config untouched.
        if (value == null || value.isBlank()) {
            return;
        }
        // The config is saved right after each replacement, so one applyTranslatedMessageDefaults
        // run can write the file up to eight times, once per override call.
        String current = getConfig().getString(path, "");
        if (current == null || current.isBlank()) {
            getConfig().set(path, value);
            saveConfig();
            return;
        }
        // The first matching entry wins and null entries are skipped; no match leaves a custom
        // text in place.
        for (String match : matches) {
            if (match != null && sameNormalizedText(current, match)) {
                getConfig().set(path, value);
                saveConfig();
                return;
            }
        }
    }

    /**
     * Both sides go through the same normalization, so texts that differ only in color codes,
     * trailing dots, spacing or case count as equal.
     */
    private boolean sameNormalizedText(String first, String second) {
        return normalizeText(first).equals(normalizeText(second));
    }

    // Strips color codes, trailing dots and repeated whitespace so texts compare loosely.
    private String normalizeText(String value) {
        if (value == null) {
            return "";
        }
        // The section sign is turned into & first so both code styles are stripped. The pattern
        // removes & followed by a hex digit, k to o, r or x, in any case.
        String withoutColors = value.replace('\u00A7', '&')
                .replaceAll("(?i)&[0-9A-FK-ORX]", "")
                .trim();
        // For example, &6[ClearLag] &fItens dropados limpos. becomes [clearlag] itens dropados
        // limpos: codes are removed, then the trailing dot, then whitespace runs are collapsed and
        // the text is lowercased.
        return withoutColors.replaceAll("[.]+$", "")
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    public WorldBorderManager getBorderManager() {
        return borderManager;
    }

    /**
     * Without a translation manager, tr returns the key itself; translateOrNull relies on this to
     * detect a missing text.
     */
    public String tr(String key) {
        return translationManager == null ? key : translationManager.tr(key);
    }

    public String tr(String key, String... replacements) {
        return translationManager == null ? key : translationManager.tr(key, replacements);
    }

    /**
     * Without a translation manager, trList returns a one-element list holding the key.
     */
    public List<String> trList(String key) {
        return translationManager == null ? List.of(key) : translationManager.trList(key);
    }

    /**
     * Falls back to moedas when the translation is null, blank or just the key.
     */
    public String defaultCurrencyName() {
        String translated = tr("config_defaults.currency_name");
        if (translated == null || translated.isBlank() || translated.equals("config_defaults.currency_name")) {
            return "moedas";
        }
        return translated;
    }

    /**
     * Reads the config on every call instead of caching the value in a field.
     */
    public boolean isBedrockDebugLoggingEnabled() {
        return getConfig().getBoolean("debug.bedrockDetectionLogs", false);
    }

    public boolean isBedrockEmoteDebugEnabled() {
        return getConfig().getBoolean("debug.bedrockEmoteIds", false);
    }

    /**
     * Returns the same placeholder constant that ensureConfigDefaults writes into
     * discordLink.botToken.
     */
    public String discordBotTokenPlaceholder() {
        return defaultBotToken;
    }

    /**
     * The portal getters return the cached fields, which change only through their setters or
     * onEnable; later edits to the file are not seen until the next enable.
     */
    public boolean isEndBlocked() {
        return endBlocked;
    }

    /**
     * Updates the cache and the config together and saves immediately. Each portal setter writes
     * only its own key, so blockEndAccess is not touched here.
     */
    public void setEndBlocked(boolean endBlocked) {
        this.endBlocked = endBlocked;
        getConfig().set("endControl.protectedMode", endBlocked);
        saveConfig();
    }

    public boolean isNetherPortalBlocked() {
        return netherPortalBlocked;
    }

    /**
     * Changing blockNetherPortal here does not change netherAccessBlocked; the two are only linked
     * by the default copy made in ensureConfigDefaults.
     */
    public void setNetherPortalBlocked(boolean netherPortalBlocked) {
        this.netherPortalBlocked = netherPortalBlocked;
        getConfig().set("portalControl.blockNetherPortal", netherPortalBlocked);
        saveConfig();
    }

    public boolean isEndAccessBlocked() {
        return endAccessBlocked;
    }

    public void setEndAccessBlocked(boolean endAccessBlocked) {
        this.endAccessBlocked = endAccessBlocked;
        getConfig().set("portalControl.blockEndAccess", endAccessBlocked);
        saveConfig();
    }

    public boolean isNetherAccessBlocked() {
        return netherAccessBlocked;
    }

    public void setNetherAccessBlocked(boolean netherAccessBlocked) {
        this.netherAccessBlocked = netherAccessBlocked;
        getConfig().set("portalControl.blockNetherAccess", netherAccessBlocked);
        saveConfig();
    }

    public boolean isAuraClientRequired() {
        return auraClientRequired;
    }

    public void setAuraClientRequired(boolean auraClientRequired) {
        this.auraClientRequired = auraClientRequired;
        getConfig().set("modGate.requireAuraClient", auraClientRequired);
        saveConfig();
    }

    /**
     * Clamped to at least 20 ticks, so a configured 10 becomes 20 and the default is 60.
     */
    public long auraClientHandshakeTimeoutTicks() {
        return Math.max(20L, getConfig().getLong("modGate.handshakeTimeoutTicks", 60L));
    }

    /**
     * Read from the config on every call; the stored text may have been swapped for a translation
     * by applyTranslatedMessageDefaults.
     */
    public String auraClientRequiredKickMessage() {
        return getConfig().getString("modGate.kickMessage", "Este servidor exige o AuraClient para entrar.");
    }
}
