package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import base.ScriptComponent;

public final class Skills extends ScriptComponent {
    private static final List<Skill> COMBAT_SKILLS =
            List.of(Skill.ATTACK, Skill.STRENGTH, Skill.DEFENCE, Skill.RANGED, Skill.MAGIC);

    /**
     * The names are the keys of the clients' skill maps.
     */
    public enum Skill {
        ATTACK,
        DEFENCE,
        STRENGTH,
        HITPOINTS,
        RANGED,
        PRAYER,
        MAGIC,
        COOKING,
        WOODCUTTING,
        FLETCHING,
        FISHING,
        FIREMAKING,
        CRAFTING,
        SMITHING,
        MINING,
        HERBLORE,
        AGILITY,
        THIEVING,
        SLAYER,
        FARMING,
        RUNECRAFT,
        HUNTER,
        CONSTRUCTION
    }

    public Skills(ScriptContext context) {
        super(context);
    }

    /**
     * The level as it stands now, boosts and drains included; 0 when the client did not report the
     * skill.
     */
    public int getCurrentLevel(Skill skill) {
        return getBoostedLevel(skill);
    }

    public int getBoostedLevel(Skill skill) {
        return state().boostedSkillLevels().getOrDefault(skill.name(), 0);
    }

    public int getRealLevel(Skill skill) {
        return state().realSkillLevels().getOrDefault(skill.name(), 0);
    }

    /**
     * The trained level, without boosts.
     */
    public int getLevel(Skill skill) {
        return getRealLevel(skill);
    }

    public int getExperience(Skill skill) {
        return state().skillExperience().getOrDefault(skill.name(), 0);
    }

    /**
     * Sums the reported real levels of the skills above, so an overall entry a client may add is
     * not counted twice.
     */
    public int getTotalLevel() {
        return state().realSkillLevels().entrySet().stream()
                .filter(entry -> isSkill(entry.getKey()))
                .mapToInt(Map.Entry::getValue)
                .sum();
    }

    /**
     * Of attack, strength, defence, ranged and magic, the one with the highest real level; null
     * when the client reported none of them.
     */
    public Skill getHighestCombatSkill() {
        return COMBAT_SKILLS.stream()
                .filter(skill -> state().realSkillLevels().containsKey(skill.name()))
                .max(Comparator.comparingInt(this::getRealLevel))
                .orElse(null);
    }

    /**
     * True while the current level is below the given level.
     */
    public boolean shouldBoost(Skill skill, int level) {
        return getCurrentLevel(skill) < level;
    }

    private static boolean isSkill(String name) {
        return Arrays.stream(Skill.values()).anyMatch(skill -> skill.name().equals(name));
    }
}
