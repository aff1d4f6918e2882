/*
 * Holds a client's whole game snapshot and derives changed copies of it. The two shorter
 * constructors chain into the canonical one and fill the fields they omit with List.of() or
 * Map.of(), so empty() and shorter callers get empty collections, not nulls. Each with method
 * builds a new record that copies every component except the ones it replaces, and the receiver is
 * left unchanged. Only withNpcs, withInventoryItems and withLocalPlayer recompute derived fields.
 * The constructors take npcNames and inventoryNames as given, so a caller building a state
 * directly must keep those lists matching.
 */
package com.raldanor.core;

import java.util.List;
import java.util.Map;

/**
 * One immutable snapshot of a client. npcNames and inventoryNames mirror npcs and inventoryItems;
 * the withers keep them, and playerName and location (from the local player), in step.
 */
public record GameState(
        long tick,
        boolean connected,
        String playerName,
        int hitpoints,
        int maxHitpoints,
        WorldPoint location,
        List<GamePlayer> players,
        List<String> npcNames,
        List<String> inventoryNames,
        List<GameNpc> npcs,
        List<GameItem> inventoryItems,
        List<GameItem> equipmentItems,
        List<GroundItem> groundItems,
        List<GameObject> gameObjects,
        Map<String, Integer> boostedSkillLevels,
        Map<String, Integer> realSkillLevels,
        Map<String, Integer> skillExperience,
        List<GameTile> tiles,
        List<GameGraphicsObject> graphicsObjects,
        List<GameProjectile> projectiles,
        List<GameWidget> widgets,
        Map<String, Integer> varps
) {
    /**
     * Tiles, graphics objects, projectiles, widgets and varps are not taken here. Chaining through
     * the 17-argument constructor sets them empty, along with equipment, ground items, objects and
     * the three skill maps.
     */
    public GameState(long tick, boolean connected, String playerName, int hitpoints, int maxHitpoints,
            WorldPoint location, List<GamePlayer> players, List<String> npcNames, List<String> inventoryNames,
            List<GameNpc> npcs, List<GameItem> inventoryItems) {
        this(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames, inventoryNames,
                npcs, inventoryItems, List.of(), List.of(), List.of(), Map.of(), Map.of(), Map.of());
    }

    public GameState(long tick, boolean connected, String playerName, int hitpoints, int maxHitpoints,
            WorldPoint location, List<GamePlayer> players, List<String> npcNames, List<String> inventoryNames,
            List<GameNpc> npcs, List<GameItem> inventoryItems, List<GameItem> equipmentItems,
            List<GroundItem> groundItems, List<GameObject> gameObjects, Map<String, Integer> boostedSkillLevels,
            Map<String, Integer> realSkillLevels, Map<String, Integer> skillExperience) {
        this(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames, inventoryNames,
                npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels, realSkillLevels,
                skillExperience, List.of(), List.of(), List.of(), List.of(), Map.of());
    }

    /** No player, tick 0, offline, at WorldPoint.ZERO. */
    public static GameState empty() {
        // Goes through the 11-argument constructor, so every list and map component is empty,
        // never null.
        return new GameState(0L, false, "", 0, 0, WorldPoint.ZERO, List.of(), List.of(), List.of(), List.of(), List.of());
    }

    public GameState withTick(long tick) {
        // Each component other than tick is passed through as the same reference, so the old and
        // new states share their lists and maps.
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * Only the connected flag changes; the tick and all game data from before a disconnect are
     * kept.
     */
    public GameState withConnected(boolean connected) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * Both values are replaced together. Nothing here compares hitpoints with maxHitpoints or
     * touches the players list.
     */
    public GameState withVitals(int hitpoints, int maxHitpoints) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * Replaces only the list. playerName and location stay as they were until withLocalPlayer is
     * called with the local entry.
     */
    public GameState withPlayers(List<GamePlayer> players) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /** Takes the player name and location from the local player; null leaves both as they are. */
    public GameState withLocalPlayer(GamePlayer localPlayer) {
        // Returning this for null keeps a snapshot without a local player at its previous name and
        // location, instead of failing on localPlayer.name().
        if (localPlayer == null) {
            return this;
        }
        // Only the name and location are taken from the player; its health fields do not change
        // hitpoints or maxHitpoints.
        return new GameState(tick, connected, localPlayer.name(), hitpoints, maxHitpoints, localPlayer.location(),
                players, npcNames, inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects,
                boostedSkillLevels, realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets,
                varps);
    }

    public GameState withNpcs(List<GameNpc> npcs) {
        // npcNames is rebuilt from the new list in the same order, so npcNames.get(i) is
        // npcs.get(i).name(); two NPCs named A and B give [A, B]. A null list throws
        // NullPointerException at stream().
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players,
                npcs.stream().map(GameNpc::name).toList(), inventoryNames, npcs, inventoryItems, equipmentItems,
                groundItems, gameObjects, boostedSkillLevels, realSkillLevels, skillExperience, tiles,
                graphicsObjects, projectiles, widgets, varps);
    }

    public GameState withInventoryItems(List<GameItem> inventoryItems) {
        // inventoryNames is rebuilt the same way, with one name per item in list order, so
        // repeated items give repeated names.
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryItems.stream().map(GameItem::name).toList(), npcs, inventoryItems, equipmentItems,
                groundItems, gameObjects, boostedSkillLevels, realSkillLevels, skillExperience, tiles,
                graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * Equipment has no derived name list, so only equipmentItems changes.
     */
    public GameState withEquipmentItems(List<GameItem> equipmentItems) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * All three skill maps are swapped at once, so a caller changing one must pass the current
     * other two.
     */
    public GameState withSkills(Map<String, Integer> boostedSkillLevels, Map<String, Integer> realSkillLevels,
            Map<String, Integer> skillExperience) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * Ground items and game objects are replaced together; tiles, graphics objects and projectiles
     * keep their own withers.
     */
    public GameState withScene(List<GroundItem> groundItems, List<GameObject> gameObjects) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    public GameState withTiles(List<GameTile> tiles) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    public GameState withGraphicsObjects(List<GameGraphicsObject> graphicsObjects) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    public GameState withProjectiles(List<GameProjectile> projectiles) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * The widget list is replaced whole, with no derived fields to update.
     */
    public GameState withWidgets(List<GameWidget> widgets) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }

    /**
     * varps is replaced as a whole map; its entries are not merged with the previous map.
     */
    public GameState withVarps(Map<String, Integer> varps) {
        return new GameState(tick, connected, playerName, hitpoints, maxHitpoints, location, players, npcNames,
                inventoryNames, npcs, inventoryItems, equipmentItems, groundItems, gameObjects, boostedSkillLevels,
                realSkillLevels, skillExperience, tiles, graphicsObjects, projectiles, widgets, varps);
    }
}
