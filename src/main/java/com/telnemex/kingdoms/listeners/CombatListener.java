/*
 * Decides whether damage dealt by one player to another, directly or by projectile, is allowed.
 * Rules run in a fixed order: an active duel allows the hit outright, then come blocked worlds,
 * personal PvP state, clan alliance without friendly fire, and a shared kingdom team. The first
 * rule that matches ends the handling. Damage where either side is not a player is left untouched.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;
import com.telnemex.kingdoms.managers.ClanManager;
import com.telnemex.kingdoms.managers.PlayerPvpManager;
import com.telnemex.kingdoms.managers.WorldPvpControl;
import com.telnemex.kingdoms.managers.TeamManager;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class CombatListener implements Listener {

    private final TeamManager teamManager;
    private final WorldPvpControl pvpControl;
    private final ClanManager clanManager;
    private final PlayerPvpManager playerPvpManager;

    /**
     * pvpControl, clanManager and playerPvpManager are each null-checked before use, so passing
     * null turns that rule off; teamManager is used without a check.
     */
    public CombatListener(TeamManager teamManager, WorldPvpControl pvpControl, ClanManager clanManager,
                          PlayerPvpManager playerPvpManager) {
        this.teamManager = teamManager;
        this.pvpControl = pvpControl;
        this.clanManager = clanManager;
        this.playerPvpManager = playerPvpManager;
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damagerEntity = event.getDamager();
        Entity receiverEntity = event.getEntity();

        Player receiver = null;
        Player damager = null;

        // Identificar alvo e atacante
        if (receiverEntity instanceof Player) receiver = (Player) receiverEntity;

        // A projectile counts as the player who shot it. Projectiles whose shooter is not a player
        // leave damager null, and the event is then ignored.
        if (damagerEntity instanceof Projectile) {
            Projectile projectile = (Projectile) damagerEntity;
            if (projectile.getShooter() instanceof Player)
                damager = (Player) projectile.getShooter();
        } else if (damagerEntity instanceof Player) {
            damager = (Player) damagerEntity;
        }

        if (damager == null || receiver == null) return;

        // Checked before every protection, so a duel overrides world, PvP state, clan and team
        // rules; it returns without cancelling.
        if (Main.getInstance() != null && Main.getInstance().getDuelManager() != null
                && Main.getInstance().getDuelManager().areDueling(damager, receiver)) {
            return;
        }

        // Mundos com PvP bloqueado.
        if (pvpControl != null && pvpControl.isBlocked(receiver.getWorld())) {
            event.setCancelled(true);
            return;
        }

        // Applies only while the "pvp_state" module is on. Both players must have PvP enabled, and
        // if either has it off the hit is cancelled and only the attacker is told.
        if (Main.getInstance() != null
                && Main.getInstance().getModuleToggleManager() != null
                && Main.getInstance().getModuleToggleManager().isEnabled("pvp_state")
                && playerPvpManager != null
                && (!playerPvpManager.isPvpEnabled(damager.getUniqueId())
                || !playerPvpManager.isPvpEnabled(receiver.getUniqueId()))) {
            event.setCancelled(true);
            damager.sendMessage(Main.getInstance().tr("commands.pvpstate.target_protected"));
            return;
        }

        // Lógica de clãs
        if (clanManager != null && clanManager.areAllied(damager.getUniqueId(), receiver.getUniqueId())
                && !clanManager.isFriendlyFireEnabled(damager.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Lógica de Time (Reinos)
        TeamType atkTeam = teamManager.getTeamType(damager.getUniqueId());
        TeamType vicTeam = teamManager.getTeamType(receiver.getUniqueId());

        // NONE means no kingdom, so two players without a kingdom can still fight, while two
        // members of the same kingdom cannot.
        if (atkTeam != TeamType.NONE && atkTeam == vicTeam) {
            event.setCancelled(true);
        }
    }
}
