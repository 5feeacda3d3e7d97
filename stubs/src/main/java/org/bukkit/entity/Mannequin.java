// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    void setImmovable(boolean immovable);
    void setDescription(Component description);
    void setProfile(ResolvableProfile profile);
}
