package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionResult;

import java.util.Locale;

import base.ScriptComponent;

public final class Combat extends ScriptComponent {
    /**
     * POISON_STATUS counts poison damage below this value and venom from it up.
     */
    private static final int VENOM_THRESHOLD = 1_000_000;

    public enum AttackStyle {
        ACCURATE;

        /**
         * The text of the style's button, e.g. "Accurate".
         */
        String label() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }
    }

    public Combat(ScriptContext context) {
        super(context);
    }

    public int getCurrentHealth() {
        return state().hitpoints();
    }

    public int getMaxHealth() {
        return state().maxHitpoints();
    }

    public int getMissingHealth() {
        return Math.max(0, getMaxHealth() - getCurrentHealth());
    }

    /**
     * 0 while the maximum is unknown.
     */
    public int getHealthPercent() {
        return getMaxHealth() <= 0 ? 0 : getCurrentHealth() * 100 / getMaxHealth();
    }

    /**
     * True while a living NPC is fighting the local player.
     */
    public boolean inCombat() {
        return state().npcs().stream().anyMatch(npc -> npc.interactingWithLocalPlayer() && !npc.dead());
    }

    /**
     * The nearest living NPC of that name that offers "Attack" and is not at 0% health, or null.
     */
    public Npc getAttackableNPC(String name) {
        return context.api().npcs().query()
                .withName(name)
                .withOption("Attack")
                .filter(npc -> !npc.snapshot().dead() && npc.getHealthPercentage() != 0)
                .nearestFirst();
    }

    /**
     * The SPECIAL_ATTACK_ENABLED varp when the client reports it, otherwise the special attack
     * widget's on/off text.
     */
    public boolean isSpecEnabled() {
        Integer varp = state().varps().get("SPECIAL_ATTACK_ENABLED");
        if (varp != null) {
            return varp == 1;
        }
        return context.api().widgets().toggle("Special").orElse(false);
    }

    public boolean specialEnabled() {
        return isSpecEnabled();
    }

    /**
     * The SPECIAL_ATTACK_ENERGY varp (0-100) when reported, otherwise the special attack widget's
     * percentage; 0 when neither is there.
     */
    public int getSpecEnergy() {
        Integer varp = state().varps().get("SPECIAL_ATTACK_ENERGY");
        if (varp != null) {
            return varp;
        }
        return context.api().widgets().percent("Special").orElse(0);
    }

    public boolean isRetaliating() {
        return context.api().widgets().toggle("Auto retaliate").orElse(false);
    }

    public boolean isPoisoned() {
        int status = state().varps().getOrDefault("POISON_STATUS", 0);
        return status > 0 && status < VENOM_THRESHOLD;
    }

    public boolean isVenomed() {
        return state().varps().getOrDefault("POISON_STATUS", 0) >= VENOM_THRESHOLD;
    }

    /**
     * Clicks the special attack bar only when it is not already as wanted.
     */
    public ActionResult special(boolean enabled) {
        if (isSpecEnabled() == enabled) {
            return ActionResult.accepted("Special attack already " + (enabled ? "on" : "off"));
        }
        return context.api().widgets().click("Special");
    }

    public ActionResult enableSpecial() {
        return special(true);
    }

    public ActionResult setAttackStyle(AttackStyle style) {
        return context.api().widgets().click(style.label());
    }

    public ActionResult setRetaliate(boolean enabled) {
        if (isRetaliating() == enabled) {
            return ActionResult.accepted("Auto retaliate already " + (enabled ? "on" : "off"));
        }
        return context.api().widgets().click("Auto retaliate");
    }
}
