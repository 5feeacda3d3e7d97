package com.telnemex.kingdoms.missions;

/**
 * Mission categories, in menu order. The lower-cased name is the key the panel exports.
 */
public enum MissionCategory {
    /**
     * Declaration order is menu order. Renaming a constant changes the exported lower-case key.
     */
    MOBS("Mobs"),
    MINERACAO("Mineracao"),
    PLANTACAO("Plantacao");

    private final String displayName;

    MissionCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
