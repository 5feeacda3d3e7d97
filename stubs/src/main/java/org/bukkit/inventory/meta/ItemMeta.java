// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
}
