package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.wrappers.Item;
import com.raldanor.core.ActionResult;
import com.raldanor.core.GameItem;

import java.util.List;

import base.ScriptComponent;

public final class Equipment extends ScriptComponent {
    /**
     * Equipment container slot of the weapon.
     */
    private static final int WEAPON_SLOT = 3;
    private static final List<String> RANGED_WEAPON_WORDS =
            List.of("bow", "dart", "knife", "thrownaxe", "chinchompa", "blowpipe", "ballista");
    private static final List<String> MAGIC_WEAPON_WORDS = List.of("staff", "wand", "sceptre", "trident");

    public enum WeaponType {
        NONE,
        MELEE,
        RANGED,
        MAGIC
    }

    public Equipment(ScriptContext context) {
        super(context);
    }

    /**
     * Read from the name of the worn weapon.
     */
    public WeaponType getPlayerWeaponType() {
        GameItem weapon = state().equipmentItems().stream()
                .filter(item -> item.slot() == WEAPON_SLOT)
                .findFirst()
                .orElse(null);
        if (weapon == null) {
            return WeaponType.NONE;
        }
        String name = Text.normalize(weapon.name());
        if (RANGED_WEAPON_WORDS.stream().anyMatch(name::contains)) {
            return WeaponType.RANGED;
        }
        if (MAGIC_WEAPON_WORDS.stream().anyMatch(name::contains)) {
            return WeaponType.MAGIC;
        }
        return WeaponType.MELEE;
    }

    public boolean hasLoadoutItem(String name) {
        String wanted = Text.normalize(name);
        return state().equipmentItems().stream().anyMatch(item -> Text.normalize(item.name()).equals(wanted));
    }

    /**
     * Takes a carried item's name or its id in digits, and uses whichever of Wear, Wield and Equip
     * the item offers.
     */
    public ActionResult equip(String nameOrId) {
        Inventory inventory = context.api().inventory();
        Item item = inventory.getItem(nameOrId);
        if (item == null && nameOrId.matches("\\d+")) {
            item = inventory.getItem(Integer.parseInt(nameOrId));
        }
        if (item == null) {
            return ActionResult.rejected("Inventory item not found: " + nameOrId);
        }
        for (String option : List.of("Wear", "Wield", "Equip")) {
            if (item.hasAction(option)) {
                return item.interact(option);
            }
        }
        return ActionResult.rejected("Item cannot be equipped: " + item.getName());
    }
}
