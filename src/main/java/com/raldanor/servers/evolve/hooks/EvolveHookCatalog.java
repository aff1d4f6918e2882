/*
 * Declares the fixed list of client members that the hook analyzer looks for. Each `HookSpec`
 * gives a key, the member kind, the owner in JVM internal form, a preferred name and a JVM
 * descriptor. The analyzer reads `getHooks` twice: once to choose which owner classes to load from
 * the jar, and once to resolve every spec against the loaded classes. `methodSpec` and `fieldSpec`
 * are the only builders, and they fix the flags so that each field spec is required, static and
 * allowed to fall back.
 */
package com.raldanor.servers.evolve.hooks;

import java.util.List;

public final class EvolveHookCatalog {
    public enum HookKind {
        FIELD,
        METHOD
    }

    /**
     * `required` decides whether an unresolved spec makes the whole analysis incompatible.
     * `signatureFallback` lets a unique descriptor match stand in when the preferred name is
     * absent. `staticMember` is checked only for fields, against the static access bit. `owner`
     * uses slashes because the analyzer appends `.class` to find the jar entry; it writes the
     * owner back with dots.
     */
    public record HookSpec(String key,
                           HookKind kind,
                           String owner,
                           String preferredName,
                           String descriptor,
                           boolean required,
                           boolean signatureFallback,
                           boolean staticMember) {
    }

    /**
     * Keys should stay distinct, because the hook file and the resolved-name map are keyed by
     * them, so a repeated key would overwrite the earlier entry's values. List order does not
     * reach the output, since the analysis sorts by key. The `profile.server-host` key is matched
     * literally by the analyzer to scan `(I)Ljava/net/Socket;` methods for static `String` reads,
     * so renaming it turns that path off. For example, if `getGameCycle` disappears, fallback is
     * false, so the spec is reported missing even when exactly one `()I` method remains.
     */
    private static final List<HookSpec> HOOKS = List.of(
            fieldSpec("client.singleton", "com/client/Client", "instance", "Lcom/client/Client;"),
            methodSpec("profile.socket", "com/client/Client", "openSocket", "(I)Ljava/net/Socket;", true, true),
            fieldSpec("profile.server-host", "com/client/Client", "server", "Ljava/lang/String;"),
            methodSpec("client.game-state", "com/client/Client", "getGameState", "()Lnet/runelite/api/GameState;", true, true),
            methodSpec("client.game-cycle", "com/client/Client", "getGameCycle", "()I", true, false),
            methodSpec("snapshot.players", "com/client/Client", "getPlayers", "()Ljava/util/List;", true, false),
            methodSpec("snapshot.npcs", "com/client/Client", "getNpcs", "()Ljava/util/List;", true, false),
            methodSpec("snapshot.graphics-objects", "com/client/Client", "getGraphicsObjectDeque", "()Lnet/runelite/rs/api/RSNodeDeque;", false, false),
            methodSpec("snapshot.projectiles", "com/client/Client", "getProjectilesDeque", "()Lnet/runelite/rs/api/RSNodeDeque;", false, false),
            methodSpec("snapshot.local-player", "com/client/Client", "getLocalPlayer", "()Lnet/runelite/rs/api/RSPlayer;", true, true),
            methodSpec("snapshot.scene", "com/client/Client", "getScene", "()Lnet/runelite/rs/api/RSScene;", true, true),
            methodSpec("snapshot.widgets", "com/client/Client", "getWidgets", "()[[Lnet/runelite/rs/api/RSWidget;", true, true),
            methodSpec("snapshot.widget-roots", "com/client/Client", "getWidgetRoots", "()[Lnet/runelite/api/widgets/Widget;", false, true),
            methodSpec("snapshot.item-container", "com/client/Client", "getItemContainer", "(I)Lnet/runelite/api/ItemContainer;", true, true),
            methodSpec("snapshot.item-composition", "com/client/Client", "getItemComposition", "(I)Lnet/runelite/api/ItemComposition;", true, true),
            methodSpec("snapshot.ground-items", "com/client/Client", "getGroundItemDeque", "()[[[Lnet/runelite/rs/api/RSNodeDeque;", true, true),
            methodSpec("snapshot.varps", "com/client/Client", "getVarps", "()[I", true, true),
            methodSpec("snapshot.varp-value", "com/client/Client", "getVarpValue", "(I)I", true, false),
            methodSpec("snapshot.varbit-value", "com/client/Client", "getVarbitValue", "(I)I", true, false),
            methodSpec("snapshot.messages", "com/client/Client", "getMessages", "()Lnet/runelite/rs/api/RSIterableNodeHashTable;", true, true),
            methodSpec("skills.boosted-level", "com/client/Client", "getBoostedSkillLevel", "(Lnet/runelite/api/Skill;)I", true, false),
            methodSpec("skills.real-level", "com/client/Client", "getRealSkillLevel", "(Lnet/runelite/api/Skill;)I", true, false),
            methodSpec("skills.experience", "com/client/Client", "getSkillExperience", "(Lnet/runelite/api/Skill;)I", false, false),
            methodSpec("actions.menu", "com/client/Client", "doAction", "(IIIIJILjava/lang/String;Ljava/lang/String;II)V", true, true),
            methodSpec("actions.walk", "com/client/Client", "doWalkTo", "(IIIIIIIIIZI)Z", true, true),
            methodSpec("bank.amount-dialogue", "com/client/Client", "isDialogueOpen", "()Z", true, false),
            methodSpec("runelite.injector", "net/runelite/client/RuneLite", "getInjector", "()Lcom/google/inject/Injector;", false, true),
            methodSpec("runelite.injector-instance", "com/google/inject/Injector", "getInstance", "(Ljava/lang/Class;)Ljava/lang/Object;", false, true),
            methodSpec("ground-items.plugins", "net/runelite/client/plugins/PluginManager", "getPlugins", "()Ljava/util/Collection;", false, true),
            methodSpec("ground-items.collected", "net/runelite/client/plugins/grounditems/GroundItemsPlugin", "getCollectedGroundItems", "()Lcom/google/common/collect/Table;", false, true),
            methodSpec("ui.user-settings", "com/client/Client", "getUserSettings", "()Lcom/client/utilities/settings/Settings;", false, true),
            methodSpec("ui.hide-status-bars", "com/client/utilities/settings/Settings", "setStatusBarsHidden", "(Z)V", false, false));

    /**
     * Every caller gets this same unmodifiable list.
     */
    public static List<HookSpec> getHooks() {
        return HOOKS;
    }

    private static HookSpec methodSpec(String key,
                                       String owner,
                                       String preferredName,
                                       String descriptor,
                                       boolean required,
                                       boolean signatureFallback) {
        // Method specs never set `staticMember`, and the analyzer compares only name and
        // descriptor for methods.
        return new HookSpec(key, HookKind.METHOD, owner, preferredName, descriptor,
                required, signatureFallback, false);
    }

    private static HookSpec fieldSpec(String key,
                                      String owner,
                                      String preferredName,
                                      String descriptor) {
        // For `client.singleton`, if `instance` is renamed but exactly one static
        // `Lcom/client/Client;` field remains, that field's name is taken as a signature
        // resolution.
        return new HookSpec(key, HookKind.FIELD, owner, preferredName, descriptor,
                true, true, true);
    }
}
