package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.core.ActionResult;

import base.ScriptComponent;

public final class Magic extends ScriptComponent {
    public enum Spell {
        HOME_TELEPORT("Home Teleport");

        private final String label;

        Spell(String label) {
            this.label = label;
        }
    }

    public Magic(ScriptContext context) {
        super(context);
    }

    public boolean isAutoCasting() {
        return context.api().widgets().toggle("Autocast").orElse(false);
    }

    /**
     * A selected spell waits for its target, and the client then shows "Cast <spell> ->".
     */
    public boolean isSpellSelected(Spell spell) {
        String selected = Text.normalize(spell.label) + " ->";
        return state().widgets().stream().anyMatch(widget -> Text.normalize(widget.text()).contains(selected));
    }

    public ActionResult selectSpell(Spell spell) {
        return context.api().widgets().click(spell.label);
    }

    public ActionResult teleportHome() {
        return selectSpell(Spell.HOME_TELEPORT);
    }

    public ActionResult lastTeleport() {
        return context.api().widgets().click("Last teleport");
    }
}
