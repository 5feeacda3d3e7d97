/*
 * Holds one mission as an immutable value for the mission code to read. Every field is final and
 * stored exactly as passed, with no null or range checks. The one exception is the description
 * lines, which are copied into an unmodifiable list and default to empty when null. The objective
 * type decides how objectiveTarget is read, and requiredAmount is the count the objective must
 * reach.
 */
package com.telnemex.kingdoms.missions;

import java.util.List;

/**
 * One mission as loaded from missions.yml: what to do, how many times, the time limit, the repeat
 * cooldown and the money reward.
 */
public final class MissionDefinition {

    /** KILL_ENTITY targets an EntityType name; BREAK_BLOCK and HARVEST target a block Material name. */
    public enum ObjectiveType {
        KILL_ENTITY,
        BREAK_BLOCK,
        HARVEST
    }

    private final String id;
    private final MissionCategory category;
    private final ObjectiveType objectiveType;
    private final String objectiveTarget;
    private final String displayName;
    /**
     * Stored without a lower bound, so zero or negative values pass through unchanged.
     */
    private final int requiredAmount;
    private final int timeLimitSeconds;
    private final int repeatCooldownSeconds;
    private final double rewardMoney;
    private final List<String> descriptionLines;

    public MissionDefinition(String id, MissionCategory category, ObjectiveType objectiveType, String objectiveTarget,
                             String displayName, int requiredAmount, int timeLimitSeconds, int repeatCooldownSeconds,
                             double rewardMoney, List<String> descriptionLines) {
        this.id = id;
        this.category = category;
        this.objectiveType = objectiveType;
        this.objectiveTarget = objectiveTarget;
        this.displayName = displayName;
        this.requiredAmount = requiredAmount;
        this.timeLimitSeconds = timeLimitSeconds;
        this.repeatCooldownSeconds = repeatCooldownSeconds;
        this.rewardMoney = rewardMoney;
        // List.copyOf rejects null entries with a NullPointerException, and later changes to the
        // caller's list do not reach this copy.
        this.descriptionLines = descriptionLines == null ? List.of() : List.copyOf(descriptionLines);
    }

    public String getId() {
        return id;
    }

    public MissionCategory getCategory() {
        return category;
    }

    public ObjectiveType getObjectiveType() {
        return objectiveType;
    }

    public String getObjectiveTarget() {
        return objectiveTarget;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRequiredAmount() {
        return requiredAmount;
    }

    public int getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public int getRepeatCooldownSeconds() {
        return repeatCooldownSeconds;
    }

    public double getRewardMoney() {
        return rewardMoney;
    }

    public List<String> getDescriptionLines() {
        return descriptionLines;
    }
}
