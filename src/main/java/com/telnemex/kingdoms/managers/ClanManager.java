/*
 * Holds every clan, and the membership of every known player, in memory; both are loaded from
 * clans.yml by the constructor and written back whole by save() after each change. Players map to
 * Member records, and a member's clanId points into the clans table; clanOf follows that chain and
 * starts nearly every operation. Public actions return an ActionResult whose message is already
 * translated. Invites live only in memory with an expiry time, and the shared chest inventory is
 * built lazily from stored items. While the module is enabled, a repeating task deletes clans
 * whose owner has been alone too long.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Clans: creation, invites, roles, alliances, base and warps, a shared ender chest, a bank backed
 * by EconomyManager, settings and clan chat, kept in clans.yml. Chat mode and clan tags are read
 * from the async chat thread, so that state lives in concurrent maps and volatile fields.
 */
public class ClanManager implements Listener {

    /**
     * Declaration order matters: getMemberLines sorts by this enum, so owners are listed first,
     * then sub-owners, then members.
     */
    public enum ClanRole { OWNER, SUBOWNER, MEMBER }

    /**
     * success tells callers whether the action went through; message is a translated line ready to
     * send.
     */
    public record ActionResult(boolean success, String message) {
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * rank starts at 1, and ownClan marks the viewer's own clan in the list.
     */
    public record RankingEntry(int rank, String tag, String name, int memberCount, int allyCount, boolean ownClan) {
        public int getRank() {
            return rank;
        }

        public String getTag() {
            return tag;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public int getAllyCount() {
            return allyCount;
        }

        public boolean isOwnClan() {
            return ownClan;
        }
    }

    /**
     * A snapshot of another clan's tag and name, built fresh by references().
     */
    public record ClanReference(String tag, String name) {
        public String getTag() {
            return tag;
        }
    }

    /**
     * Implemented by Clan itself and handed out by getClanOf.
     */
    public interface AllianceInfo {
        String getTag();

        List<ClanReference> getAllies();

        /** Clans that asked this one for an alliance. */
        List<ClanReference> getPendingAllies();
    }

    /**
     * Implemented by Clan; getBalance gives the formatted amount followed by the currency name.
     */
    public interface BankInfo {
        String getBalance();
    }

    /**
     * Implemented by Clan and handed out by getOwnClan; the times are epoch milliseconds.
     */
    public interface ClanSettings {
        String getTag();

        String getName();

        String description();

        String getColor();

        boolean isPvp();

        long getCreatedAt();

        long getUpdatedAt();

        int getLevel();
    }

    /**
     * Fields read from the async chat thread are volatile and the ally set is concurrent. The
     * clan's members are not stored here; they are found by scanning the members table for this
     * id.
     */
    private final class Clan implements AllianceInfo, BankInfo, ClanSettings {
        private final String id;
        private volatile String tag;
        private volatile String name;
        private volatile String description = "";
        private volatile String color = "white";
        private volatile boolean pvp;
        private long createdAt;
        private long updatedAt;
        private int level = 1;
        /**
         * Money held by the clan; deposit and withdraw move it to and from the EconomyManager
         * balances.
         */
        private double bank;
        /** When the owner became the only member, or 0 while others belong. */
        private long ownerOnlySince;
        /**
         * May hold a location whose world is null when that world was not loaded at startup;
         * teleportBase refuses such a base.
         */
        private Location base;
        /**
         * setWarp stores keys lower-cased, while keys loaded from the file are used as written.
         */
        private final Map<String, Location> warps = new LinkedHashMap<>();
        private final Set<String> allies = ConcurrentHashMap.newKeySet();
        /**
         * Ids of clans that asked this one for an alliance; accepting moves the id into allies on
         * both sides.
         */
        private final Set<String> allyRequests = new LinkedHashSet<>();
        /**
         * Chest contents as loaded from the file; save() uses them only while chest is still null.
         */
        private List<ItemStack> storedChest = new ArrayList<>();
        /**
         * Created lazily by chestOf; once it exists, save() writes its contents instead of
         * storedChest.
         */
        private Inventory chest;

        private Clan(String id) {
            this.id = id;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public boolean isPvp() {
            return pvp;
        }

        @Override
        public long getCreatedAt() {
            return createdAt;
        }

        @Override
        public long getUpdatedAt() {
            return updatedAt;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public String getBalance() {
            return formatMoney(bank);
        }

        @Override
        public List<ClanReference> getAllies() {
            return references(allies);
        }

        @Override
        public List<ClanReference> getPendingAllies() {
            return references(allyRequests);
        }
    }

    /**
     * Kept for every player seen, with or without a clan. clanId and role are null outside a clan,
     * and only members in a clan are written to disk.
     */
    private static final class Member {
        private volatile String name;
        private volatile String clanId;
        private volatile ClanRole role;
        /**
         * Chat-mode flag read by isClanChatEnabled; cleared whenever the member leaves or the clan
         * is removed.
         */
        private volatile boolean chat;

        private Member(String name) {
            this.name = name;
        }
    }

    /**
     * expiresAt is in epoch milliseconds. Because invites is keyed by the invited player, each
     * player holds at most one invite.
     */
    private record Invite(String clanId, long expiresAt) {
    }

    /**
     * Marks clan chest inventories so onChestClose can recognise them; getInventory returns the
     * clan's current live chest.
     */
    private final class ChestHolder implements InventoryHolder {
        private final Clan clan;

        private ChestHolder(Clan clan) {
            this.clan = clan;
        }

        @Override
        public Inventory getInventory() {
            return clan.chest;
        }
    }

    /**
     * At most two decimals with grouping, so 2500 prints as "2,500".
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.##");

    private final Main plugin;
    private final File clansFile;
    /**
     * Keyed by clan id, which is a random UUID string for new clans; concurrent because chat
     * lookups read it off the main thread.
     */
    private final Map<String, Clan> clans = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; holds the members loaded with a clan plus every player passed to
     * ensureMember since startup.
     */
    private final Map<UUID, Member> members = new ConcurrentHashMap<>();
    /**
     * Keyed by the invited player, so a newer invite replaces an older one.
     */
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();
    /**
     * Starts true, so alliances and chat mode work before setEnabled is first called.
     */
    private volatile boolean enabled = true;
    /**
     * Non-null exactly while the upkeep timer is scheduled.
     */
    private BukkitTask upkeepTask;

    public ClanManager(Main plugin) {
        this.plugin = plugin;
        this.clansFile = new File(plugin.getDataFolder(), "clans.yml");
        // The file is read once here; afterwards memory is the source of truth and the file is
        // only written.
        load();
    }

    // ---- lifecycle ----

    /** Follows the "cla" module: while off, clans stop affecting PvP and chat and upkeep pauses. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only one timer exists at a time: enabling twice does not add a second, and disabling
        // cancels it. 1200 ticks is one minute at 20 ticks per second.
        if (enabled && upkeepTask == null) {
            upkeepTask = Bukkit.getScheduler().runTaskTimer(plugin, this::removeAbandonedClans, 1200L, 1200L);
        } else if (!enabled && upkeepTask != null) {
            upkeepTask.cancel();
            upkeepTask = null;
        }
    }

    public void shutdown() {
        if (upkeepTask != null) {
            upkeepTask.cancel();
            upkeepTask = null;
        }
        // Also writes the contents of any chest inventory that has been opened, since save() reads
        // the live inventories.
        save();
    }

    public void handleJoin(Player player) {
        ensureMember(player);
    }

    /** Creates the player's member record, or updates the stored name. */
    public void ensureMember(Player player) {
        // computeIfAbsent stores the current name for a new player. A renamed member triggers a
        // save only when in a clan, because members without a clan are not written.
        Member member = members.computeIfAbsent(player.getUniqueId(), id -> new Member(player.getName()));
        if (!player.getName().equals(member.name)) {
            member.name = player.getName();
            if (member.clanId != null) {
                save();
            }
        }
    }

    // ---- queries ----

    public List<String> getInfoLines(UUID uuid) {
        Clan clan = clanOf(uuid);
        if (clan == null) {
            return List.of(plugin.tr("commands.cla.no_clan"));
        }
        // The owner is found by scanning for the OWNER role; if none is found, the line shows "-".
        UUID ownerId = ownerId(clan);
        Member owner = ownerId == null ? null : members.get(ownerId);
        List<String> lines = new ArrayList<>();
        lines.add(plugin.tr("clan.info.header", "tag", coloredTag(clan), "name", clan.name));
        lines.add(plugin.tr("clan.info.description", "description",
                clan.description.isBlank() ? plugin.tr("clan.info.no_description") : clan.description));
        lines.add(plugin.tr("clan.info.owner", "player", owner == null ? "-" : owner.name));
        lines.add(plugin.tr("clan.info.members", "count", String.valueOf(memberCount(clan)), "max", String.valueOf(maxMembers())));
        lines.add(plugin.tr("clan.info.allies", "count", String.valueOf(clan.allies.size())));
        lines.add(plugin.tr("clan.info.bank", "amount", clan.getBalance()));
        lines.add(plugin.tr("clan.info.pvp", "state", plugin.tr(clan.pvp ? "commands.cla.state_enabled" : "commands.cla.state_disabled")));
        // createdAt is formatted as day/month/year in the server's default time zone.
        lines.add(plugin.tr("clan.info.created", "date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(clan.createdAt))));
        return lines;
    }

    public List<String> getMemberLines(UUID uuid) {
        Clan clan = clanOf(uuid);
        if (clan == null) {
            return List.of(plugin.tr("commands.cla.no_clan"));
        }
        List<String> lines = new ArrayList<>();
        lines.add(plugin.tr("clan.members.header", "tag", coloredTag(clan), "count", String.valueOf(memberCount(clan))));
        // Members are found by scanning every record for this clan id, then ordered by role (OWNER
        // first) and by name ignoring case.
        members.entrySet().stream()
                .filter(entry -> clan.id.equals(entry.getValue().clanId))
                .sorted(Comparator.comparing((Map.Entry<UUID, Member> entry) -> entry.getValue().role)
                        .thenComparing(entry -> entry.getValue().name.toLowerCase(Locale.ROOT)))
                .forEach(entry -> lines.add(plugin.tr("clan.members.item",
                        "role", roleName(entry.getValue().role),
                        "player", entry.getValue().name)));
        return lines;
    }

    /** The plain tag of the player's clan, or null without one. */
    public String getClanTag(UUID uuid) {
        Clan clan = clanOf(uuid);
        return clan == null ? null : clan.tag;
    }

    /** "[TAG] " in the clan colour when cla.placeholders.useClanColor is on; empty without a clan. */
    public Component getTagComponent(UUID uuid) {
        Clan clan = clanOf(uuid);
        if (clan == null) {
            return Component.empty();
        }
        // The trailing space lets the tag sit directly before a name. When the config key is
        // absent the clan colour is used; turning it off makes every tag white.
        return Component.text("[" + clan.tag + "] ", plugin.getConfig().getBoolean("cla.placeholders.useClanColor", true)
                ? colorOf(clan.color) : NamedTextColor.WHITE);
    }

    /** Every clan, largest first (members, then allies, then tag). */
    public List<RankingEntry> getRanking(UUID viewer) {
        Clan own = clanOf(viewer);
        List<Clan> sorted = new ArrayList<>(clans.values());
        // Ties on member count fall to ally count, then to tag ignoring case. For example, two
        // 3-member clans with 2 and 0 allies rank in that order, below any 5-member clan.
        sorted.sort(Comparator.comparingInt((Clan clan) -> memberCount(clan)).reversed()
                .thenComparing(Comparator.comparingInt((Clan clan) -> clan.allies.size()).reversed())
                .thenComparing(clan -> clan.tag.toLowerCase(Locale.ROOT)));
        List<RankingEntry> ranking = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            Clan clan = sorted.get(i);
            // Rank is the 1-based sorted position, so tied clans still get distinct ranks.
            ranking.add(new RankingEntry(i + 1, clan.tag, clan.name, memberCount(clan), clan.allies.size(), clan == own));
        }
        return ranking;
    }

    /**
     * Returns null when the player has no clan; the same Clan object backs all three view types.
     */
    public AllianceInfo getClanOf(Player player) {
        return clanOf(player.getUniqueId());
    }

    public BankInfo getClanBank(Player player) {
        return clanOf(player.getUniqueId());
    }

    public ClanSettings getOwnClan(Player player) {
        return clanOf(player.getUniqueId());
    }

    public String getPendingInviteTag(UUID uuid) {
        // An expired invite reads as none here. It stays stored until acceptInvite or clan removal
        // drops it.
        Clan clan = invitedClan(uuid);
        return clan == null ? null : clan.tag;
    }

    /** Safe on the async chat thread. */
    public boolean isClanChatEnabled(UUID uuid) {
        Member member = members.get(uuid);
        // Reads only volatile fields and concurrent maps, and returns false while the module is
        // disabled even if the flag is set.
        return enabled && member != null && member.chat && clanOf(uuid) != null;
    }

    /** Members of the same clan or of allied clans. */
    public boolean areAllied(UUID first, UUID second) {
        Clan firstClan = clanOf(first);
        Clan secondClan = clanOf(second);
        // Members of the same clan count as allied; otherwise the ally set is checked, which
        // acceptAlly fills on both sides.
        return enabled && firstClan != null && secondClan != null && (firstClan == secondClan || firstClan.allies.contains(secondClan.id));
    }

    public boolean isFriendlyFireEnabled(UUID damager) {
        Clan clan = clanOf(damager);
        // Depends only on the damager's clan pvp setting and the friendlyPvp switch, not on the
        // victim's clan or the module flag.
        return plugin.getConfig().getBoolean("cla.features.friendlyPvp", true) && clan != null && clan.pvp;
    }

    // ---- membership ----

    public ActionResult create(Player player, String tag, String name, String color) {
        // Makes sure the Member record exists before the new clan is attached to it below.
        ensureMember(player);
        if (clanOf(player.getUniqueId()) != null) {
            return fail("clan.result.already_in_clan");
        }
        // Passing null as self means any existing clan with this tag counts as taken.
        ActionResult invalid = validate(null, tag, name, "", color);
        if (invalid != null) {
            return invalid;
        }
        Clan clan = new Clan(UUID.randomUUID().toString());
        clan.tag = tag;
        clan.name = name;
        // The colour is normalised to lower case so the stored value matches what colorOf expects.
        clan.color = color.trim().toLowerCase(Locale.ROOT);
        clan.createdAt = System.currentTimeMillis();
        clan.updatedAt = clan.createdAt;
        // A new clan starts owner-only, so the abandonment clock runs from creation until someone
        // joins.
        clan.ownerOnlySince = clan.createdAt;
        clans.put(clan.id, clan);
        Member member = members.get(player.getUniqueId());
        member.clanId = clan.id;
        member.role = ClanRole.OWNER;
        save();
        refreshDisplay();
        return ok("clan.result.created", "tag", tag, "name", name);
    }

    public ActionResult invite(Player inviter, Player target) {
        Clan clan = clanOf(inviter.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        // Both the owner and sub-owners may invite.
        if (!isLeader(inviter.getUniqueId())) {
            return fail("clan.result.no_permission");
        }
        // Creates the target's record so the membership check below, and later acceptInvite, can
        // find it.
        ensureMember(target);
        if (clanOf(target.getUniqueId()) != null) {
            return fail("clan.result.target_in_clan", "player", target.getName());
        }
        // Checked here and again at acceptance, since the clan may fill up in between.
        if (memberCount(clan) >= maxMembers()) {
            return fail("clan.result.clan_full", "max", String.valueOf(maxMembers()));
        }
        // Configured seconds, at least 1, converted to milliseconds; the default 300 gives a
        // five-minute window.
        long duration = Math.max(1, plugin.getConfig().getLong("cla.inviteDurationSeconds", 300)) * 1000L;
        invites.put(target.getUniqueId(), new Invite(clan.id, System.currentTimeMillis() + duration));
        return ok("clan.result.invited", "player", target.getName());
    }

    public ActionResult acceptInvite(Player player) {
        if (clanOf(player.getUniqueId()) != null) {
            return fail("clan.result.already_in_clan");
        }
        // The invite is consumed even when it has expired or the clan is full, so a full clan must
        // send a new invite later.
        Clan clan = invitedClan(player.getUniqueId());
        invites.remove(player.getUniqueId());
        if (clan == null) {
            return fail("clan.result.no_invite");
        }
        if (memberCount(clan) >= maxMembers()) {
            return fail("clan.result.clan_full", "max", String.valueOf(maxMembers()));
        }
        // Non-null because invite() called ensureMember on this player before storing the invite.
        Member member = members.get(player.getUniqueId());
        member.clanId = clan.id;
        member.role = ClanRole.MEMBER;
        // Any second member stops the abandonment clock.
        clan.ownerOnlySince = 0L;
        save();
        refreshDisplay();
        return ok("clan.result.joined", "tag", clan.tag);
    }

    public ActionResult leaveClan(Player player) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        Member member = members.get(player.getUniqueId());
        // The owner must hand over ownership with setRole, or delete the clan, instead of leaving.
        if (member.role == ClanRole.OWNER) {
            return fail("clan.result.owner_cannot_leave");
        }
        removeMember(member, clan);
        return ok("clan.result.left", "tag", clan.tag);
    }

    /** Owner only. The bank goes back to the owner and the ender chest items to their inventory. */
    public ActionResult deleteClan(Player player) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        if (members.get(player.getUniqueId()).role != ClanRole.OWNER) {
            return fail("clan.result.no_permission");
        }
        // Items go to the deleting owner, with overflow dropped at their feet; chestOf builds the
        // inventory from storedChest if it was never opened.
        for (ItemStack item : chestOf(clan).getContents()) {
            if (item == null) continue;
            for (ItemStack left : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        // Emptied after the copy so the items exist only in the owner's inventory.
        chestOf(clan).clear();
        removeClan(clan);
        return ok("clan.result.deleted", "tag", clan.tag);
    }

    public ActionResult kick(Player player, String targetName) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        Member actor = members.get(player.getUniqueId());
        if (!isLeader(player.getUniqueId())) {
            return fail("clan.result.no_permission");
        }
        // The name match ignores case and is limited to this clan's members.
        UUID targetId = findMember(clan, targetName);
        if (targetId == null) {
            return fail("clan.result.member_not_found", "player", targetName);
        }
        Member target = members.get(targetId);
        // Nobody can kick the owner, and sub-owners cannot kick each other, so only the owner can
        // remove a sub-owner.
        if (target.role == ClanRole.OWNER || (actor.role == ClanRole.SUBOWNER && target.role == ClanRole.SUBOWNER)) {
            return fail("clan.result.no_permission");
        }
        removeMember(target, clan);
        return ok("clan.result.kicked", "player", target.name);
    }

    /** Owner only. Making someone owner hands the old owner the target's former role. */
    public ActionResult setRole(Player player, String targetName, ClanRole role) {
        if (!feature("roleManagement")) {
            return fail("clan.result.feature_disabled");
        }
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        Member actor = members.get(player.getUniqueId());
        if (actor.role != ClanRole.OWNER) {
            return fail("clan.result.no_permission");
        }
        UUID targetId = findMember(clan, targetName);
        if (targetId == null) {
            return fail("clan.result.member_not_found", "player", targetName);
        }
        if (targetId.equals(player.getUniqueId())) {
            return fail("clan.result.role_self");
        }
        Member target = members.get(targetId);
        // Negative config values become 0, which blocks every new sub-owner.
        int maxSubOwners = Math.max(0, plugin.getConfig().getInt("cla.maxSubOwners", 2));
        // Re-assigning SUBOWNER to someone who already holds it is not counted against the limit;
        // with a maximum of 2 and two sub-owners, promoting a third member fails.
        if (role == ClanRole.SUBOWNER && target.role != ClanRole.SUBOWNER && countRole(clan, ClanRole.SUBOWNER) >= maxSubOwners) {
            return fail("clan.result.subowner_limit", "max", String.valueOf(maxSubOwners));
        }
        // On transfer the old owner takes the target's previous role, so the clan keeps a single
        // owner.
        if (role == ClanRole.OWNER) {
            actor.role = target.role;
        }
        target.role = role;
        save();
        return ok("clan.result.role_set", "player", target.name, "role", roleName(role));
    }

    // ---- alliances ----

    public ActionResult ally(Player player, String tag) {
        ActionResult denied = checkLeaderFeature(player, "alliances");
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        Clan other = findByTag(tag);
        if (other == null) {
            return fail("clan.result.clan_not_found", "tag", tag);
        }
        if (other == clan) {
            return fail("clan.result.ally_self");
        }
        if (clan.allies.contains(other.id)) {
            return fail("clan.result.already_allied", "tag", other.tag);
        }
        // Only a request is stored on the other clan; nothing changes until its leader runs
        // acceptAlly. Asking twice keeps one entry, since allyRequests is a set.
        other.allyRequests.add(clan.id);
        save();
        return ok("clan.result.ally_requested", "tag", other.tag);
    }

    public ActionResult acceptAlly(Player player, String tag) {
        ActionResult denied = checkLeaderFeature(player, "alliances");
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        Clan other = findByTag(tag);
        if (other == null) {
            return fail("clan.result.clan_not_found", "tag", tag);
        }
        // Succeeds only if the other clan had asked this one; the reverse request is also cleared
        // in case both had asked.
        if (!clan.allyRequests.remove(other.id)) {
            return fail("clan.result.no_ally_request", "tag", other.tag);
        }
        other.allyRequests.remove(clan.id);
        // The alliance is stored on both clans so areAllied works from either side.
        clan.allies.add(other.id);
        other.allies.add(clan.id);
        save();
        return ok("clan.result.ally_accepted", "tag", other.tag);
    }

    /** Ends an alliance, or drops a pending request in either direction. */
    public ActionResult removeAlly(Player player, String tag) {
        ActionResult denied = checkLeaderFeature(player, "alliances");
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        Clan other = findByTag(tag);
        if (other == null) {
            return fail("clan.result.clan_not_found", "tag", tag);
        }
        // The non-short-circuit | makes all four removals run, and any one of them succeeding
        // counts as removed.
        boolean removed = clan.allies.remove(other.id) | other.allies.remove(clan.id)
                | clan.allyRequests.remove(other.id) | other.allyRequests.remove(clan.id);
        if (!removed) {
            return fail("clan.result.not_allied", "tag", other.tag);
        }
        save();
        return ok("clan.result.ally_removed", "tag", other.tag);
    }

    // ---- base, warps and ender chest ----

    public ActionResult setBase(Player player) {
        // With a null feature, only clan membership and leadership are checked.
        ActionResult denied = checkLeaderFeature(player, null);
        if (denied != null) {
            return denied;
        }
        // The base keeps the player's exact position, yaw and pitch.
        clanOf(player.getUniqueId()).base = player.getLocation();
        save();
        return ok("clan.result.base_set");
    }

    public ActionResult teleportBase(Player player) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        // A base in a world that was not loaded when the file was read has a null world and is
        // refused.
        if (clan.base == null || clan.base.getWorld() == null) {
            return fail("clan.result.no_base");
        }
        return teleport(player, clan.base, ok("clan.result.base_teleported"));
    }

    public ActionResult enderChest(Player player) {
        if (!feature("clanEnderChest")) {
            return fail("clan.result.feature_disabled");
        }
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        // All members share the same live inventory, so changes show to everyone who has it open.
        player.openInventory(chestOf(clan));
        return ok("clan.result.enderchest_opened");
    }

    public ActionResult setWarp(Player player, String name) {
        ActionResult denied = checkLeaderFeature(player, "extraWarp");
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        // Names are 1 to 16 letters, digits, underscores or hyphens, and are stored lower-cased.
        if (!name.matches("[A-Za-z0-9_-]{1,16}")) {
            return fail("clan.result.invalid_warp_name");
        }
        String key = name.toLowerCase(Locale.ROOT);
        int maxWarps = Math.max(0, plugin.getConfig().getInt("cla.maxWarps", 1));
        // Overwriting an existing warp is always allowed; only a new name is checked against
        // cla.maxWarps, and a value of 0 blocks new warps.
        if (!clan.warps.containsKey(key) && clan.warps.size() >= maxWarps) {
            return fail("clan.result.warp_limit", "max", String.valueOf(maxWarps));
        }
        clan.warps.put(key, player.getLocation());
        save();
        return ok("clan.result.warp_set", "warp", key);
    }

    public ActionResult warp(Player player, String name) {
        if (!feature("extraWarp")) {
            return fail("clan.result.feature_disabled");
        }
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        // Lookups lower-case the name to match the keys setWarp stores.
        Location location = clan.warps.get(name.toLowerCase(Locale.ROOT));
        if (location == null || location.getWorld() == null) {
            return fail("clan.result.warp_not_found", "warp", name);
        }
        return teleport(player, location, ok("clan.result.warp_teleported", "warp", name.toLowerCase(Locale.ROOT)));
    }

    public ActionResult removeWarp(Player player, String name) {
        ActionResult denied = checkLeaderFeature(player, "extraWarp");
        if (denied != null) {
            return denied;
        }
        if (clanOf(player.getUniqueId()).warps.remove(name.toLowerCase(Locale.ROOT)) == null) {
            return fail("clan.result.warp_not_found", "warp", name);
        }
        save();
        return ok("clan.result.warp_removed", "warp", name.toLowerCase(Locale.ROOT));
    }

    // ---- bank ----

    public ActionResult deposit(Player player, double amount) {
        if (!feature("bank")) {
            return fail("clan.result.feature_disabled");
        }
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        EconomyManager economy = plugin.getEconomyManager();
        // The player is charged first, and the bank grows only after removeBalance succeeds.
        if (economy == null || !economy.removeBalance(player.getUniqueId(), amount)) {
            return fail("clan.result.insufficient_funds");
        }
        clan.bank += amount;
        save();
        return ok("clan.result.deposited", "amount", formatMoney(amount), "balance", clan.getBalance());
    }

    /** Owner and sub-owners only. */
    public ActionResult withdraw(Player player, double amount) {
        ActionResult denied = checkLeaderFeature(player, "bank");
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        EconomyManager economy = plugin.getEconomyManager();
        // A withdrawal larger than the bank fails without change; with a bank of 100, withdrawing
        // 150 reports a balance of 100.
        if (economy == null || clan.bank < amount) {
            return fail("clan.result.bank_insufficient", "balance", clan.getBalance());
        }
        // The bank is debited before the player is credited, and both happen before save().
        clan.bank -= amount;
        economy.addBalance(player.getUniqueId(), amount);
        save();
        return ok("clan.result.withdrawn", "amount", formatMoney(amount), "balance", clan.getBalance());
    }

    // ---- settings ----

    public ActionResult update(Player player, String tag, String name, String description, String color, boolean pvp,
                               long createdAt, long updatedAt, int level) {
        ActionResult denied = checkLeaderFeature(player, null);
        if (denied != null) {
            return denied;
        }
        Clan clan = clanOf(player.getUniqueId());
        // The clan itself is passed as self, so keeping the current tag is not reported as taken.
        ActionResult invalid = validate(clan, tag, name, description == null ? "" : description, color);
        if (invalid != null) {
            return invalid;
        }
        clan.tag = tag;
        clan.name = name;
        clan.description = description == null ? "" : description;
        clan.color = color.trim().toLowerCase(Locale.ROOT);
        clan.pvp = pvp;
        // createdAt and level are taken from the caller as given, while updatedAt is always set to
        // now.
        clan.createdAt = createdAt;
        clan.updatedAt = System.currentTimeMillis();
        clan.level = level;
        save();
        refreshDisplay();
        return ok("clan.result.updated");
    }

    // ---- chat ----

    public ActionResult toggleChat(Player player, String mode) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        Member member = members.get(player.getUniqueId());
        // Known on/off words in English or Portuguese set the mode; anything else, null included,
        // flips it. "ATIVAR" turns it on, while "x" toggles it.
        member.chat = switch (mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT)) {
            case "on", "ligar", "ligado", "ativar" -> true;
            case "off", "desligar", "desligado", "desativar" -> false;
            default -> !member.chat;
        };
        save();
        return ok(member.chat ? "clan.result.chat_enabled" : "clan.result.chat_disabled");
    }

    /** Delivers the message to every online member who has not turned their chat off. */
    public ActionResult sendClanChat(Player player, String message) {
        Clan clan = clanOf(player.getUniqueId());
        if (clan == null) {
            return fail("commands.cla.no_clan");
        }
        // The line carries the coloured tag and the sender's translated role name.
        String line = plugin.tr("clan.chat.format",
                "tag", coloredTag(clan),
                "role", roleName(members.get(player.getUniqueId()).role),
                "player", player.getName(),
                "message", message);
        PlayerPreferenceManager preferences = plugin.getPlayerPreferenceManager();
        for (Player receiver : Bukkit.getOnlinePlayers()) {
            // Identity comparison works because clanOf returns the same Clan object for every
            // member. Receivers who turned chat off in their preferences are skipped, the sender
            // included.
            if (clan == clanOf(receiver.getUniqueId()) && (preferences == null || !preferences.isChatDisabled(receiver))) {
                receiver.sendMessage(line);
            }
        }
        // An empty message marks success that needs no feedback.
        return new ActionResult(true, "");
    }

    /** Chat-mode entry point: unless quiet, a failure is told to the player here. */
    public void sendClanChat(Player player, Component message, boolean quiet) {
        // Formatting in the component is dropped; only its plain text is sent.
        ActionResult result = sendClanChat(player, PlainTextComponentSerializer.plainText().serialize(message));
        if (!result.isSuccess() && !quiet) {
            player.sendMessage(result.message());
        }
    }

    // ---- listener ----

    @EventHandler
    public void onChestClose(InventoryCloseEvent event) {
        // Saving on close stores the shared chest contents as they are whenever anyone closes it.
        if (event.getInventory().getHolder() instanceof ChestHolder) {
            save();
        }
    }

    // ---- helpers ----

    private Clan clanOf(UUID uuid) {
        // A member whose clan id no longer matches any clan counts as clanless.
        Member member = uuid == null ? null : members.get(uuid);
        String clanId = member == null ? null : member.clanId;
        return clanId == null ? null : clans.get(clanId);
    }

    private Clan invitedClan(UUID uuid) {
        Invite invite = invites.get(uuid);
        // An invite whose expiry equals the current time still counts; only a later time returns
        // null.
        if (invite == null || invite.expiresAt() < System.currentTimeMillis()) {
            return null;
        }
        return clans.get(invite.clanId());
    }

    private Clan findByTag(String tag) {
        String wanted = tag == null ? "" : tag.trim();
        // The match ignores case. create and update refuse any tag that matches an existing one
        // this way.
        return clans.values().stream().filter(clan -> clan.tag.equalsIgnoreCase(wanted)).findFirst().orElse(null);
    }

    private UUID findMember(Clan clan, String name) {
        String wanted = name == null ? "" : name.trim();
        return members.entrySet().stream()
                .filter(entry -> clan.id.equals(entry.getValue().clanId) && entry.getValue().name.equalsIgnoreCase(wanted))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Scans every member for this clan's OWNER, returning null if none is found.
     */
    private UUID ownerId(Clan clan) {
        return members.entrySet().stream()
                .filter(entry -> clan.id.equals(entry.getValue().clanId) && entry.getValue().role == ClanRole.OWNER)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Counts by scanning the whole members table, so the cost grows with the number of known
     * players.
     */
    private int memberCount(Clan clan) {
        return (int) members.values().stream().filter(member -> clan.id.equals(member.clanId)).count();
    }

    private int countRole(Clan clan, ClanRole role) {
        return (int) members.values().stream().filter(member -> clan.id.equals(member.clanId) && member.role == role).count();
    }

    private boolean isLeader(UUID uuid) {
        Member member = members.get(uuid);
        return member != null && (member.role == ClanRole.OWNER || member.role == ClanRole.SUBOWNER);
    }

    private int maxMembers() {
        // At least 1 whatever the config says, with a default of 10.
        return Math.max(1, plugin.getConfig().getInt("cla.maxMembers", 10));
    }

    private boolean feature(String name) {
        // Feature keys that are missing count as on.
        return plugin.getConfig().getBoolean("cla.features." + name, true);
    }

    /** Null when the feature (if any) is on and the player leads a clan; the refusal otherwise. */
    private ActionResult checkLeaderFeature(Player player, String featureName) {
        if (featureName != null && !feature(featureName)) {
            return fail("clan.result.feature_disabled");
        }
        if (clanOf(player.getUniqueId()) == null) {
            return fail("commands.cla.no_clan");
        }
        return isLeader(player.getUniqueId()) ? null : fail("clan.result.no_permission");
    }

    private ActionResult validate(Clan self, String tag, String name, String description, String color) {
        // By default a tag is 2 to 5 letters or digits, so "AB1" passes and "A-B" fails the
        // pattern.
        int tagMin = plugin.getConfig().getInt("cla.tagMinLength", 2);
        int tagMax = plugin.getConfig().getInt("cla.tagMaxLength", 5);
        if (tag == null || tag.length() < tagMin || tag.length() > tagMax || !tag.matches("[A-Za-z0-9]+")) {
            return fail("clan.result.invalid_tag", "min", String.valueOf(tagMin), "max", String.valueOf(tagMax));
        }
        Clan sameTag = findByTag(tag);
        if (sameTag != null && sameTag != self) {
            return fail("clan.result.tag_taken", "tag", tag);
        }
        int nameMin = plugin.getConfig().getInt("cla.nameMinLength", 3);
        int nameMax = plugin.getConfig().getInt("cla.nameMaxLength", 16);
        // The name length is measured after trimming; the default range is 3 to 16.
        if (name == null || name.trim().length() < nameMin || name.trim().length() > nameMax) {
            return fail("clan.result.invalid_name", "min", String.valueOf(nameMin), "max", String.valueOf(nameMax));
        }
        int descriptionMax = plugin.getConfig().getInt("cla.descriptionMaxLength", 60);
        // The description may be at most 60 characters by default.
        if (description.length() > descriptionMax) {
            return fail("clan.result.invalid_description", "max", String.valueOf(descriptionMax));
        }
        // The colour must be one of the words colorOf knows.
        if (color == null || colorOf(color) == null) {
            return fail("clan.result.invalid_color");
        }
        return null;
    }

    /** The ten colour words /cla accepts; null for anything else. */
    private static NamedTextColor colorOf(String color) {
        // Some words map to a differently named Adventure colour: orange to GOLD, lime to GREEN,
        // cyan to DARK_AQUA and purple to DARK_PURPLE.
        return switch (color == null ? "" : color.trim().toLowerCase(Locale.ROOT)) {
            case "white" -> NamedTextColor.WHITE;
            case "gray" -> NamedTextColor.GRAY;
            case "black" -> NamedTextColor.BLACK;
            case "red" -> NamedTextColor.RED;
            case "orange" -> NamedTextColor.GOLD;
            case "yellow" -> NamedTextColor.YELLOW;
            case "lime" -> NamedTextColor.GREEN;
            case "cyan" -> NamedTextColor.DARK_AQUA;
            case "blue" -> NamedTextColor.BLUE;
            case "purple" -> NamedTextColor.DARK_PURPLE;
            default -> null;
        };
    }

    private String coloredTag(Clan clan) {
        NamedTextColor color = colorOf(clan.color);
        // Serialised to a legacy § colour-code string so it fits the plain-text translation
        // templates.
        return LegacyComponentSerializer.legacySection().serialize(Component.text(clan.tag, color == null ? NamedTextColor.WHITE : color));
    }

    private String roleName(ClanRole role) {
        // A null role reads as MEMBER, giving the key clan.role.member.
        return plugin.tr("clan.role." + (role == null ? ClanRole.MEMBER : role).name().toLowerCase(Locale.ROOT));
    }

    private String formatMoney(double amount) {
        return MONEY_FORMAT.format(amount) + " " + plugin.getShopManager().getCurrencyName();
    }

    /**
     * Ids whose clan no longer exists are skipped.
     */
    private List<ClanReference> references(Set<String> ids) {
        List<ClanReference> references = new ArrayList<>();
        for (String id : ids) {
            Clan clan = clans.get(id);
            if (clan != null) {
                references.add(new ClanReference(clan.tag, clan.name));
            }
        }
        return references;
    }

    private ActionResult teleport(Player player, Location location, ActionResult success) {
        CombatLogListener combat = plugin.getCombatLogManager();
        // Combat tagging blocks both base and warp teleports through this check, and the refusal
        // reports the seconds left.
        if (combat != null && combat.isClanBaseBlocked(player)) {
            return fail("commands.combatlog.command_blocked", "time", Long.toString(combat.getCombatRemainingSeconds(player)));
        }
        player.teleport(location);
        return success;
    }

    private Inventory chestOf(Clan clan) {
        if (clan.chest == null) {
            // The chest has 27 slots, three rows.
            clan.chest = Bukkit.createInventory(new ChestHolder(clan), 27, plugin.tr("clan.enderchest_title", "tag", clan.tag));
            clan.chest.setContents(clan.storedChest.toArray(new ItemStack[0]));
        }
        return clan.chest;
    }

    private void removeMember(Member member, Clan clan) {
        member.clanId = null;
        member.role = null;
        member.chat = false;
        // After the leaver is cleared, a count of 1 means only the owner remains, which starts the
        // abandonment clock.
        if (memberCount(clan) == 1) {
            clan.ownerOnlySince = System.currentTimeMillis();
        }
        save();
        refreshDisplay();
    }

    /** Drops the clan with its alliances and invites; its bank goes back to the owner. */
    private void removeClan(Clan clan) {
        UUID owner = ownerId(clan);
        // The bank is refunded only with a found owner, a positive bank and an economy manager.
        if (owner != null && clan.bank > 0 && plugin.getEconomyManager() != null) {
            plugin.getEconomyManager().addBalance(owner, clan.bank);
        }
        if (clan.chest != null) {
            // The viewers are copied first because closing an inventory changes its viewer list.
            for (HumanEntity viewer : new ArrayList<>(clan.chest.getViewers())) {
                viewer.closeInventory();
            }
        }
        for (Member member : members.values()) {
            if (clan.id.equals(member.clanId)) {
                member.clanId = null;
                member.role = null;
                member.chat = false;
            }
        }
        // Every remaining clan forgets this id, so no ally entry or request points to the removed
        // clan.
        for (Clan other : clans.values()) {
            other.allies.remove(clan.id);
            other.allyRequests.remove(clan.id);
        }
        // Pending invites to this clan are dropped as well.
        invites.values().removeIf(invite -> invite.clanId().equals(clan.id));
        clans.remove(clan.id);
        save();
        refreshDisplay();
    }

    /** Deletes clans whose owner has been alone for cla.autoDeleteOwnerOnly.hours. */
    private void removeAbandonedClans() {
        if (!plugin.getConfig().getBoolean("cla.autoDeleteOwnerOnly.enabled", true)) {
            return;
        }
        // Hours, at least 1, converted to milliseconds; the default 10 gives 36,000,000 ms.
        long limit = Math.max(1, plugin.getConfig().getLong("cla.autoDeleteOwnerOnly.hours", 10)) * 3_600_000L;
        long now = System.currentTimeMillis();
        // Iterates over a copy because removeClan removes entries from clans during the loop.
        for (Clan clan : new ArrayList<>(clans.values())) {
            // Needs a running clock and at most one member. With a 10-hour limit, a clan whose
            // owner was left alone at time T is deleted at the first check at or after T plus
            // 36,000,000 ms.
            if (clan.ownerOnlySince > 0 && now - clan.ownerOnlySince >= limit && memberCount(clan) <= 1) {
                removeClan(clan);
            }
        }
    }

    /** Tags may appear in prefix templates, so name tags and the tab list are rebuilt. */
    private void refreshDisplay() {
        if (plugin.getTeamManager() != null) {
            plugin.getTeamManager().refreshAll();
        }
    }

    private ActionResult ok(String key, String... replacements) {
        return new ActionResult(true, plugin.tr(key, replacements));
    }

    private ActionResult fail(String key, String... replacements) {
        return new ActionResult(false, plugin.tr(key, replacements));
    }

    // ---- persistence ----

    private void load() {
        // A missing file loads as empty.
        FileConfiguration data = YamlConfiguration.loadConfiguration(clansFile);
        ConfigurationSection clanSection = data.getConfigurationSection("clans");
        if (clanSection != null) {
            for (String id : clanSection.getKeys(false)) {
                ConfigurationSection section = clanSection.getConfigurationSection(id);
                if (section == null) continue;
                Clan clan = new Clan(id);
                // Missing fields fall back: the tag to the id, the name to the tag, and createdAt
                // to the current time.
                clan.tag = section.getString("tag", id);
                clan.name = section.getString("name", clan.tag);
                clan.description = section.getString("description", "");
                clan.color = section.getString("color", "white");
                clan.pvp = section.getBoolean("pvp", false);
                clan.createdAt = section.getLong("createdAt", System.currentTimeMillis());
                clan.updatedAt = section.getLong("updatedAt", clan.createdAt);
                clan.level = section.getInt("level", 1);
                clan.bank = section.getDouble("bank", 0D);
                clan.ownerOnlySince = section.getLong("ownerOnlySince", 0L);
                clan.base = readLocation(section.getConfigurationSection("base"));
                ConfigurationSection warps = section.getConfigurationSection("warps");
                if (warps != null) {
                    for (String warp : warps.getKeys(false)) {
                        clan.warps.put(warp, readLocation(warps.getConfigurationSection(warp)));
                    }
                }
                clan.allies.addAll(section.getStringList("allies"));
                clan.allyRequests.addAll(section.getStringList("allyRequests"));
                // Entries that are not items become null slots, so each item keeps its slot
                // position.
                for (Object item : section.getList("chest", List.of())) {
                    clan.storedChest.add(item instanceof ItemStack stack ? stack : null);
                }
                clans.put(id, clan);
            }
        }
        ConfigurationSection memberSection = data.getConfigurationSection("members");
        if (memberSection != null) {
            for (String key : memberSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    Member member = new Member(memberSection.getString(key + ".name", key));
                    String clanId = memberSection.getString(key + ".clan");
                    // A membership pointing to an unknown clan is dropped; the player is kept
                    // without a clan.
                    if (clanId != null && clans.containsKey(clanId)) {
                        member.clanId = clanId;
                        // An unknown role string throws IllegalArgumentException, which skips the
                        // whole member, as a malformed UUID key does.
                        member.role = ClanRole.valueOf(memberSection.getString(key + ".role", "MEMBER"));
                        member.chat = memberSection.getBoolean(key + ".chat", false);
                    }
                    members.put(uuid, member);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * synchronized so two callers never write the file at the same time; the whole file is rebuilt
     * each time.
     */
    private synchronized void save() {
        FileConfiguration data = new YamlConfiguration();
        for (Clan clan : clans.values()) {
            String path = "clans." + clan.id + ".";
            data.set(path + "tag", clan.tag);
            data.set(path + "name", clan.name);
            data.set(path + "description", clan.description);
            data.set(path + "color", clan.color);
            data.set(path + "pvp", clan.pvp);
            data.set(path + "createdAt", clan.createdAt);
            data.set(path + "updatedAt", clan.updatedAt);
            data.set(path + "level", clan.level);
            data.set(path + "bank", clan.bank);
            data.set(path + "ownerOnlySince", clan.ownerOnlySince);
            writeLocation(data, path + "base", clan.base);
            for (Map.Entry<String, Location> warp : clan.warps.entrySet()) {
                writeLocation(data, path + "warps." + warp.getKey(), warp.getValue());
            }
            data.set(path + "allies", new ArrayList<>(clan.allies));
            data.set(path + "allyRequests", new ArrayList<>(clan.allyRequests));
            // Once opened, the live inventory is written instead of storedChest; Arrays.asList
            // keeps empty slots as nulls.
            data.set(path + "chest", clan.chest == null ? clan.storedChest : Arrays.asList(clan.chest.getContents()));
        }
        for (Map.Entry<UUID, Member> entry : members.entrySet()) {
            String path = "members." + entry.getKey() + ".";
            Member member = entry.getValue();
            // Members without a clan are not written, so they are not reloaded after a restart.
            if (member.clanId == null) {
                continue;
            }
            data.set(path + "name", member.name);
            data.set(path + "clan", member.clanId);
            data.set(path + "role", member.role.name());
            data.set(path + "chat", member.chat);
        }
        try {
            // Creates the data folder if it does not exist yet.
            clansFile.getParentFile().mkdirs();
            data.save(clansFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Falha ao salvar clans.yml: " + exception.getMessage());
        }
    }

    private static void writeLocation(FileConfiguration data, String path, Location location) {
        // Locations without a loaded world are not written, so such a base or warp is dropped at
        // the next save.
        if (location == null || location.getWorld() == null) {
            return;
        }
        data.set(path + ".world", location.getWorld().getName());
        data.set(path + ".x", location.getX());
        data.set(path + ".y", location.getY());
        data.set(path + ".z", location.getZ());
        // Yaw and pitch are floats, widened to double for YAML.
        data.set(path + ".yaw", (double) location.getYaw());
        data.set(path + ".pitch", (double) location.getPitch());
    }

    /** A world that is not loaded gives a location without a world, as WarpManager does. */
    private static Location readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        // Missing coordinates read as 0.
        return new Location(Bukkit.getWorld(section.getString("world", "")), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }
}
