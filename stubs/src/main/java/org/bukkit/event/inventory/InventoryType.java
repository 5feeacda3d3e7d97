// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    ENDER_CHEST(27);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }
}
