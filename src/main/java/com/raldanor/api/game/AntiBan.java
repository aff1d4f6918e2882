package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.queries.EntityQuery;
import com.raldanor.api.wrappers.Player;

import java.util.List;

import base.ScriptComponent;

public final class AntiBan extends ScriptComponent {
    /**
     * Staff names carry a "Mod " or "Admin " prefix, or a moderator or administrator crown
     * (<img=0>, <img=1>) in front.
     */
    private static final List<String> STAFF_PREFIXES = List.of("mod ", "admin ");
    private static final List<String> STAFF_CROWNS = List.of("<img=0>", "<img=1>");

    public AntiBan(ScriptContext context) {
        super(context);
    }

    /**
     * Names of the staff members among the players around.
     */
    public String[] getStaff() {
        return nearbyStaff().list().stream().map(Player::getName).toArray(String[]::new);
    }

    public boolean isStaffMember(String name) {
        String normalized = Text.normalize(name);
        return STAFF_PREFIXES.stream().anyMatch(normalized::startsWith)
                || STAFF_CROWNS.stream().anyMatch(name::contains);
    }

    /**
     * Other players around who are staff; the local player is left out.
     */
    public EntityQuery<Player> nearbyStaff() {
        return context.api().players().query()
                .filter(player -> !player.isLocalPlayer() && isStaffMember(player.getName()));
    }

    public boolean staffNearby() {
        return nearbyStaff().exists();
    }
}
