/*
 * Drives the in-game bank for scripts: finding and opening a bank, reading bank item widgets,
 * depositing, withdrawing, switching note mode and loading equipment presets. Each action returns
 * an ActionResult from an entity or widget interaction, a raw invoke or a submitted BotAction, and
 * none waits for the game to react. When the connected server id is "evolve", several actions
 * first try fixed widget ids with direct invokes, then fall back to text searches over usable
 * widgets. Text matching goes through normalizeText, so comparisons ignore case, hyphens and extra
 * spaces. Preset loading keeps per-instance state and advances one step per call.
 */
package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.ItemQuery;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.api.wrappers.Interactable;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import base.ScriptComponent;

/**
 * One instance holds the preset-loading state below, so callers that poll loadEquipmentPreset must
 * keep using the same instance across ticks.
 */
public final class Bank extends ScriptComponent {
    private static final int[] bankObjectIds = {28861, 24101};
    private static final int[] presetWidgetIds = {21591, 21593, 21595};
    private static final int widgetOpcode = 200;
    private static final int selectWidgetType = 1;
    private static final int firstOption = 1;
    private static final int evolveWidgetActionOpcode = 315;
    private static final int evolveBackpackDepositWidgetId = 58018;
    private static final int evolveEquipmentDepositWidgetId = 58026;
    private static final int evolvePresetOpenButtonWidgetId = 18947;
    private static final int evolvePresetLoadButtonWidgetId = 21566;
    private static final int evolveToggleSettingOpcode = 169;
    private static final int evolveNotedWithdrawWidgetId = 18933;
    private static final int evolveItemWithdrawWidgetId = 58010;
    private static final String evolveServerId = "evolve";
    private static final long presetShiftDelayTicks = 3;
    /**
     * Preset number that loadEquipmentPreset is working towards; -1 means none is in progress.
     */
    private int pendingPreset = -1;
    /**
     * Preset whose load action was last accepted; isEquipmentPresetLoaded compares against it, and
     * -1 means none.
     */
    private int loadedPreset = -1;
    /**
     * Set once the preset button was selected, so the next call presses the load button instead of
     * selecting again.
     */
    private boolean presetSelectPending;
    /**
     * Long.MIN_VALUE marks "never tried", which hasCooldownElapsed treats as elapsed without doing
     * the subtraction.
     */
    private long lastBankOpenTick = Long.MIN_VALUE;
    private long lastPresetOpenTick = Long.MIN_VALUE;

    public enum WithdrawMode {
        ITEM,
        NOTE
    }

    /**
     * Each constant carries the amount it stands for, the suffix added to a base action such as
     * "Withdraw", and the opcode sent by interactWidgetWithQuantity. The declaration order
     * matters: the submitted option number is ordinal() + 1, so ONE is 1 and X is 5.
     */
    public enum Quantity {
        ONE(1, "1", 632),
        FIVE(5, "5", 78),
        TEN(10, "10", 867),
        ALL(Integer.MAX_VALUE, "All", 431),
        X(-1, "X", 53);

        private final int amount;
        private final String suffix;
        private final int widgetOpcode;

        Quantity(int amount, String suffix, int widgetOpcode) {
            this.amount = amount;
            this.suffix = suffix;
            this.widgetOpcode = widgetOpcode;
        }

        public int amount() {
            return amount;
        }

        public String action(String baseAction) {
            return baseAction + "-" + suffix;
        }

        int widgetOpcode() {
            return widgetOpcode;
        }

        /**
         * Maps a raw amount onto a constant: 0, negative values and 1 give ONE, exactly 5 or 10
         * give FIVE or TEN, Integer.MAX_VALUE gives ALL, and anything else, such as 28, gives X.
         */
        static Quantity fromAmount(int amount) {
            if (amount <= 1) {
                return ONE;
            }
            if (amount == 5) {
                return FIVE;
            }
            if (amount == 10) {
                return TEN;
            }
            if (amount == Integer.MAX_VALUE) {
                return ALL;
            }
            return X;
        }
    }

    public Bank(ScriptContext context) {
        super(context);
    }

    /**
     * Returns Integer.MAX_VALUE when no bank is found, so callers comparing distances treat a
     * missing bank as the farthest.
     */
    public int bankDistance() {
        Locatable bank = getClosestBank();
        if (bank == null) {
            return Integer.MAX_VALUE;
        }
        return bank.distanceTo(context.api().state().location());
    }

    /**
     * Tries four searches in order and returns the first hit: an object offering "Bank", an object
     * with one of bankObjectIds, an NPC offering "Bank", then an NPC named "Banker". The result
     * may be null.
     */
    public Locatable getClosestBank() {
        GameObject namedBank = context.api().gameObjects().query().withOption("Bank").nearestFirst();
        if (namedBank != null) {
            return namedBank;
        }
        GameObject visibleBank = context.api().gameObjects().query().withId(bankObjectIds).nearestFirst();
        if (visibleBank != null) {
            return visibleBank;
        }
        Npc banker = context.api().npcs().query().withOption("Bank").nearestFirst();
        if (banker != null) {
            return banker;
        }
        return context.api().npcs().query().withName("Banker").nearestFirst();
    }

    public boolean openBank() {
        return openBankAction().accepted();
    }

    /**
     * Prefers the "Bank" action, then "Use", and otherwise clicks the first menu option. It is
     * rejected when no bank is found or the closest bank is not Interactable.
     */
    public ActionResult openBankAction() {
        Interactable target = findInteractableBank();
        if (target == null) {
            return ActionResult.rejected("No bank target found");
        }
        if (target.hasAction("Bank")) {
            return target.interact("Bank");
        }
        if (target.hasAction("Use")) {
            return target.interact("Use");
        }
        return target.interact(firstOption);
    }

    /**
     * Same target search as openBankAction, but the caller picks the menu option number and only
     * acceptance is reported.
     */
    public boolean openBank(int option) {
        Interactable target = findInteractableBank();
        if (target == null) {
            return false;
        }
        return target.interact(option).accepted();
    }

    /**
     * Open means any usable widget whose text or name contains "bank" after normalization.
     */
    public boolean isOpen() {
        return findBankWidget() != null;
    }

    public boolean isDepositBoxOpen() {
        return context.api().widgets().query()
                .containsText("Deposit box")
                .usable()
                .exists();
    }

    /**
     * On the evolve server the two toggle widgets decide the answer: a usable item-withdraw widget
     * means item mode, a usable noted-withdraw widget means noted mode. Otherwise, or when neither
     * is usable, any usable widget containing "Note" counts as noted mode.
     */
    public boolean isNotedWithdrawMode() {
        if (isEvolveServer()) {
            if (context.api().widgets().isUsable(evolveItemWithdrawWidgetId)) {
                return false;
            }
            if (context.api().widgets().isUsable(evolveNotedWithdrawWidgetId)) {
                return true;
            }
        }
        return context.api().widgets().query().containsText("Note").usable().exists();
    }

    public int currentTab() {
        return 0;
    }

    public List<Widget> getTabs() {
        Widget bank = findBankWidget();
        if (bank == null) {
            return List.of();
        }
        // Tabs are the children returned for the bank widget; an empty list when the bank is not
        // open.
        return context.api().widgets().getChildWithOffset(bank, 0, 16);
    }

    /**
     * Accepts indexes 0 through tabs.size() - 1; with the bank closed the list is empty, so every
     * index is rejected.
     */
    public ActionResult openTab(int index) {
        if (index < 0) {
            return ActionResult.rejected("Bank tab must be non-negative");
        }
        List<Widget> tabs = getTabs();
        if (index >= tabs.size()) {
            return ActionResult.rejected("Bank tab not found: " + index);
        }
        return tabs.get(index).interact(firstOption);
    }

    public int getOccupiedSlots() {
        return inventory().count();
    }

    /**
     * Clamped at zero so the result never goes negative, and zero capacity yields zero.
     */
    public int getFreeSlots() {
        int capacity = getCapacity();
        if (capacity <= 0) {
            return 0;
        }
        return Math.max(0, capacity - getOccupiedSlots());
    }

    public int getCapacity() {
        return Math.max(getOccupiedSlots(), 0);
    }

    /**
     * Items come from the current bank widget; with the bank closed this is an empty query, not
     * null.
     */
    public ItemQuery inventory() {
        Widget bank = findBankWidget();
        List<Item> items = bank == null ? List.of() : context.api().widgets().getItems(bank);
        return new ItemQuery(items);
    }

    /**
     * Uses the first usable widget whose text contains "Deposit", and yields an empty query when
     * there is none.
     */
    public ItemQuery depositBox() {
        Widget deposit = context.api().widgets().query()
                .containsText("Deposit")
                .usable()
                .first();
        List<Item> items = deposit == null ? List.of() : context.api().widgets().getItems(deposit);
        return new ItemQuery(items);
    }

    public ActionResult close() {
        return closeBank();
    }

    /**
     * Falls back to the bank widget itself when no "Close" widget is found, then sends the raw
     * widget invoke with that widget's id and name.
     */
    public ActionResult closeBank() {
        Widget close = findWidgetByText("Close");
        if (close == null) {
            close = findBankWidget();
        }
        if (close == null) {
            return ActionResult.rejected("Bank close widget not found");
        }
        return context.api().invoke(0, widgetOpcode, selectWidgetType, close.getId(), "Close", close.getName());
    }

    /**
     * Returns accepted without acting when the current mode already matches. On evolve either
     * usable toggle widget is invoked, because the invoke flips the setting whichever widget is
     * used. Elsewhere it clicks a widget labelled "Note" or "Item".
     */
    public ActionResult setWithdrawMode(boolean noted) {
        if (isNotedWithdrawMode() == noted) {
            return ActionResult.accepted("Bank withdraw mode already " + (noted ? "note" : "item"));
        }
        if (isEvolveServer()) {
            Widget evolveToggle = findUsableWidget(evolveItemWithdrawWidgetId, evolveNotedWithdrawWidgetId);
            if (evolveToggle != null) {
                return context.api().invoke(0, evolveToggleSettingOpcode, 0,
                        evolveToggle.getId(), "Enable/Disable Noted Withdrawal", "Enable/Disable Noted Withdrawal");
            }
        }
        Widget modeWidget = findWidgetByText(noted ? "Note" : "Item");
        if (modeWidget == null) {
            return ActionResult.rejected("Bank withdraw mode widget not found: " + (noted ? "Note" : "Item"));
        }
        return modeWidget.interact(firstOption);
    }

    public ActionResult withdrawAsItem() {
        return setWithdrawMode(false);
    }

    public ActionResult withdrawAsNote() {
        return setWithdrawMode(true);
    }

    public ActionResult depositInventory() {
        return depositAllInventory();
    }

    /**
     * On evolve the fixed backpack deposit widget is invoked when usable; otherwise the first
     * label in the list that matches a usable widget is clicked.
     */
    public ActionResult depositAllInventory() {
        if (isEvolveServer() && findUsableWidget(evolveBackpackDepositWidgetId) != null) {
            return invokeBankAction(evolveBackpackDepositWidgetId, "Empty your backpack into your bank");
        }
        return clickFirstWidget("Deposit inventory", "Deposit carried items", "Deposit all inventory");
    }

    public ActionResult depositEquipment() {
        return depositAllEquipment();
    }

    /**
     * Same pattern as depositAllInventory, using the equipment deposit widget id and the
     * worn-items labels.
     */
    public ActionResult depositAllEquipment() {
        if (isEvolveServer() && findUsableWidget(evolveEquipmentDepositWidgetId) != null) {
            return invokeBankAction(evolveEquipmentDepositWidgetId, "Empty the items you are wearing into your bank");
        }
        return clickFirstWidget("Deposit equipment", "Deposit worn items", "Deposit worn");
    }

    public ActionResult depositLootingBag() {
        return clickFirstWidget("Deposit looting bag", "Looting bag");
    }

    public ActionResult deposit(int itemId, int amount) {
        return deposit(itemId, Quantity.fromAmount(amount));
    }

    /**
     * A null quantity means ONE. The bank-side item widget with a Store or Deposit action is tried
     * first and goes through a submitted action; without it, the inventory item is clicked with
     * the quantity-specific text, and a missing inventory item is rejected.
     */
    public ActionResult deposit(int itemId, Quantity quantity) {
        Quantity resolvedQuantity = quantity == null ? Quantity.ONE : quantity;
        // -1 is never passed here, and a null name disables name matching, so only the item id and
        // the action prefixes filter.
        Widget bankItem = findBankItemWidget(itemId, null, "Store", "Deposit");
        if (bankItem != null) {
            return interactWidgetWithQuantity(bankItem, firstAvailableAction(bankItem, "Store", "Deposit"), resolvedQuantity);
        }
        Item item = context.api().inventory().getItem(itemId);
        if (item == null) {
            return ActionResult.rejected("Inventory item not found for bank deposit: " + itemId);
        }
        return item.interact(quantityActionText(firstAvailableAction(item, "Store", "Deposit"), resolvedQuantity, item));
    }

    public ActionResult deposit(String itemName, int amount) {
        return deposit(itemName, Quantity.fromAmount(amount));
    }

    /**
     * The inventory lookup by name comes first so the bank widget can be found by exact item id.
     * Only when the item is not in the inventory does the widget search fall back to matching the
     * name in widget name or text.
     */
    public ActionResult deposit(String itemName, Quantity quantity) {
        Quantity resolvedQuantity = quantity == null ? Quantity.ONE : quantity;
        Item item = context.api().inventory().getItem(itemName);
        Widget bankItem = item == null
                ? findBankItemWidget(-1, itemName, "Store", "Deposit")
                : findBankItemWidget(item.getId(), null, "Store", "Deposit");
        if (bankItem != null) {
            return interactWidgetWithQuantity(bankItem, firstAvailableAction(bankItem, "Store", "Deposit"), resolvedQuantity);
        }
        if (item == null) {
            return ActionResult.rejected("Inventory item not found for bank deposit: " + itemName);
        }
        return item.interact(quantityActionText(firstAvailableAction(item, "Store", "Deposit"), resolvedQuantity, item));
    }

    public ActionResult depositAll(int itemId) {
        return deposit(itemId, Integer.MAX_VALUE);
    }

    public ActionResult depositAll(String itemName) {
        return deposit(itemName, Integer.MAX_VALUE);
    }

    public ActionResult depositAll() {
        return depositInventory();
    }

    /**
     * Deposits every inventory item whose id is not listed, each with ALL. It stops at the first
     * rejected deposit and returns that result. Otherwise it returns the last deposit's result, or
     * an accepted message when nothing matched.
     */
    public ActionResult depositAllExcept(int... keepItemIds) {
        ActionResult last = ActionResult.accepted("No inventory items matched depositAllExcept");
        for (Item item : context.api().inventory().query().withoutId(keepItemIds).list()) {
            last = deposit(item.getId(), Integer.MAX_VALUE);
            if (!last.accepted()) {
                return last;
            }
        }
        return last;
    }

    public ActionResult depositAllExcept(String... keepItemNames) {
        ActionResult last = ActionResult.accepted("No inventory items matched depositAllExcept");
        // A null argument is treated as keeping nothing; names are normalized so that "Rune-axe"
        // and "rune axe" count as the same.
        List<String> keepNormalized = Arrays.stream(keepItemNames == null ? new String[0] : keepItemNames)
                .map(Bank::normalizeText)
                .toList();
        for (Item item : context.api().inventory().query().list()) {
            // List.contains compares the normalized strings for equality, so a kept name must
            // match the whole item name, not part of it.
            if (!keepNormalized.contains(normalizeText(item.getName()))) {
                last = deposit(item.getName(), Integer.MAX_VALUE);
                if (!last.accepted()) {
                    return last;
                }
            }
        }
        return last;
    }

    public ActionResult withdraw(int itemId, int amount, WithdrawMode mode) {
        return withdraw(itemId, Quantity.fromAmount(amount), mode);
    }

    /**
     * The withdraw mode is set first and its rejection is returned as is. The item widget is then
     * searched in the same call, without waiting for the mode change to show in the game.
     */
    public ActionResult withdraw(int itemId, Quantity quantity, WithdrawMode mode) {
        Quantity resolvedQuantity = quantity == null ? Quantity.ONE : quantity;
        ActionResult modeResult = setWithdrawMode(mode == WithdrawMode.NOTE);
        if (!modeResult.accepted()) {
            return modeResult;
        }
        Widget bankItem = findBankItemWidget(itemId, null, "Withdraw");
        if (bankItem == null) {
            return ActionResult.rejected("Bank item widget not found for withdraw: " + itemId);
        }
        return interactWidgetWithQuantity(bankItem, "Withdraw", resolvedQuantity);
    }

    public ActionResult withdraw(String itemName, int amount, WithdrawMode mode) {
        return withdraw(itemName, Quantity.fromAmount(amount), mode);
    }

    public ActionResult withdraw(String itemName, Quantity quantity, WithdrawMode mode) {
        Quantity resolvedQuantity = quantity == null ? Quantity.ONE : quantity;
        ActionResult modeResult = setWithdrawMode(mode == WithdrawMode.NOTE);
        if (!modeResult.accepted()) {
            return modeResult;
        }
        // An id of -1 turns off id matching, so the widget is found only by its name or text.
        Widget bankItem = findBankItemWidget(-1, itemName, "Withdraw");
        if (bankItem == null) {
            return ActionResult.rejected("Bank item widget not found for withdraw: " + itemName);
        }
        return interactWidgetWithQuantity(bankItem, "Withdraw", resolvedQuantity);
    }

    /**
     * When the bank is closed this returns the bank-opening result instead, so a caller must call
     * again once the bank is open.
     */
    public ActionResult openPresetInterface() {
        if (!isOpen()) {
            return openBankAction();
        }
        if (isEvolveServer() && findUsableWidget(evolvePresetOpenButtonWidgetId) != null) {
            return invokeBankAction(evolvePresetOpenButtonWidgetId, "Open Preset Interface");
        }
        Widget preset = findWidgetByText("Open Preset Interface");
        if (preset == null) {
            preset = findWidgetByText("Preset");
        }
        if (preset == null) {
            return ActionResult.rejected("Bank preset widget not found");
        }
        return preset.interact(firstOption);
    }

    /**
     * Only presets 1 to 3 map to widgets, and the button must be usable before the select invoke
     * is sent.
     */
    public ActionResult selectEquipmentPreset(int preset) {
        int widgetId = presetWidgetId(preset);
        if (widgetId < 0) {
            return ActionResult.rejected("Equipment preset must be 1, 2 or 3");
        }
        if (findUsableWidget(widgetId) == null) {
            return ActionResult.rejected("Equipment preset widget not found: " + preset);
        }
        return context.api().invoke(0, 1700, selectWidgetType, widgetId, "Select Preset", "");
    }

    public boolean isEquipmentPresetVisible(int preset) {
        int widgetId = presetWidgetId(preset);
        return widgetId > 0 && findUsableWidget(widgetId) != null;
    }

    public boolean isEquipmentPresetLoadVisible() {
        return findUsableWidget(evolvePresetLoadButtonWidgetId) != null;
    }

    public ActionResult loadSelectedEquipmentPreset() {
        if (findUsableWidget(evolvePresetLoadButtonWidgetId) == null) {
            return ActionResult.rejected("Equipment preset load widget not found");
        }
        return invokeBankAction(evolvePresetLoadButtonWidgetId, "Load");
    }

    /**
     * Meant to be called repeatedly, and each call does one step. It opens the bank, then the
     * preset interface, selects the preset button, and finally presses load. Results that only
     * mean "waiting" are still accepted, so completion is read from isEquipmentPresetLoaded, not
     * from the returned result.
     */
    public ActionResult loadEquipmentPreset(int preset) {
        if (presetWidgetId(preset) < 0) {
            return ActionResult.rejected("Equipment preset must be 1, 2 or 3");
        }
        // Switching to another preset clears the select flag and both cooldowns, so the new preset
        // starts from the first step.
        if (pendingPreset != preset) {
            setPendingPreset(preset);
        }
        // Once selected, the call stays in this branch until the load widget appears, the preset
        // changes or resetEquipmentPresetLoad runs; it does not reselect.
        if (presetSelectPending) {
            ActionResult load = loadSelectedEquipmentPreset();
            if (load.accepted()) {
                loadedPreset = preset;
                setPendingPreset(-1);
                return ActionResult.accepted("Equipment preset " + preset + " load action queued");
            }
            return ActionResult.accepted("Waiting for equipment preset load widget");
        }
        int presetWidgetId = presetWidgetId(preset);
        if (findUsableWidget(presetWidgetId) != null) {
            ActionResult select = selectEquipmentPreset(preset);
            if (select.accepted()) {
                presetSelectPending = true;
            }
            return select;
        }
        // Opening the bank and opening the preset interface each retry at most once per
        // presetShiftDelayTicks. For example, an accepted open at tick 100 makes ticks 101 and 102
        // return waiting, and tick 103 tries again.
        long tick = context.api().state().tick();
        if (isOpen()) {
            if (!hasCooldownElapsed(lastPresetOpenTick, tick)) {
                return ActionResult.accepted("Waiting for equipment preset interface");
            }
            ActionResult open = openPresetInterface();
            if (open.accepted()) {
                lastPresetOpenTick = tick;
            }
            return open;
        }
        if (!hasCooldownElapsed(lastBankOpenTick, tick)) {
            return ActionResult.accepted("Waiting for bank to open");
        }
        ActionResult bank = openBankAction();
        if (bank.accepted()) {
            lastBankOpenTick = tick;
        }
        return bank;
    }

    public boolean isEquipmentPresetLoaded(int preset) {
        return loadedPreset == preset;
    }

    /**
     * Clears both the loaded and pending state, so the next loadEquipmentPreset call starts from
     * opening the bank.
     */
    public void resetEquipmentPresetLoad() {
        loadedPreset = -1;
        setPendingPreset(-1);
    }

    /**
     * getClosestBank may return a non-interactable Locatable, which is reported here as no bank.
     */
    private Interactable findInteractableBank() {
        Locatable bank = getClosestBank();
        return bank instanceof Interactable interactable ? interactable : null;
    }

    private Widget findBankWidget() {
        return context.api().widgets().query()
                .filter(widget -> containsNormalized(widget.getText(), "Bank")
                        || containsNormalized(widget.getName(), "Bank"))
                .usable()
                .first();
    }

    /**
     * Labels are tried in the given order, and the first usable widget found is clicked with
     * option 1.
     */
    private ActionResult clickFirstWidget(String... labels) {
        for (String label : labels) {
            Widget widget = findWidgetByText(label);
            if (widget != null) {
                return widget.interact(firstOption);
            }
        }
        return ActionResult.rejected("Bank widget not found: " + String.join(", ", labels));
    }

    private Widget findWidgetByText(String text) {
        return context.api().widgets().query()
                .filter(widget -> containsNormalized(widget.getText(), text)
                        || containsNormalized(widget.getName(), text))
                .usable()
                .first();
    }

    /**
     * Ids are checked in the given order, and the first usable widget wins; null when none are
     * usable.
     */
    private Widget findUsableWidget(int... widgetIds) {
        for (int widgetId : widgetIds) {
            Widget widget = context.api().widgets().getWidget(widgetId);
            if (context.api().widgets().isUsable(widget)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * The label is passed as both option text and target text of the invoke.
     */
    private ActionResult invokeBankAction(int widgetId, String label) {
        return context.api().invoke(0, evolveWidgetActionOpcode, 0, widgetId, label, label);
    }

    /**
     * Maps preset 1 to 3 onto presetWidgetIds by zero-based index; for example, preset 2 gives
     * presetWidgetIds[1]. Any other value gives -1.
     */
    private static int presetWidgetId(int preset) {
        if (preset <= 0 || preset > presetWidgetIds.length) {
            return -1;
        }
        return presetWidgetIds[preset - 1];
    }

    // True when no attempt was recorded yet or enough ticks have passed since the last one.
    private static boolean hasCooldownElapsed(long lastTick, long now) {
        // The sentinel check must come first; now - Long.MIN_VALUE would overflow to a negative
        // number and the cooldown would never pass.
        return lastTick == Long.MIN_VALUE || now - lastTick >= presetShiftDelayTicks;
    }

    /**
     * Choosing a preset, or clearing it with -1, always restarts the step sequence and forgets
     * both cooldown ticks.
     */
    private void setPendingPreset(int preset) {
        pendingPreset = preset;
        presetSelectPending = false;
        lastBankOpenTick = Long.MIN_VALUE;
        lastPresetOpenTick = Long.MIN_VALUE;
    }

    /**
     * An itemId of 0 or less turns off the id filter, and a null itemName turns off the name
     * filter. A widget must also have at least one action that starts with one of the prefixes,
     * compared after normalization. The first usable match is returned.
     */
    private Widget findBankItemWidget(int itemId, String itemName, String... actionPrefixes) {
        return context.api().widgets().query()
                .filter(widget -> itemId <= 0 || widget.getItemId() == itemId)
                .filter(widget -> itemName == null
                        || containsNormalized(widget.getName(), itemName)
                        || containsNormalized(widget.getText(), itemName))
                .filter(widget -> widget.getActions().stream()
                        .anyMatch(action -> {
                            for (String actionPrefix : actionPrefixes) {
                                if (startsWithNormalized(action, actionPrefix)) {
                                    return true;
                                }
                            }
                            return false;
                        }))
                .usable()
                .first();
    }

    /**
     * Goes through context.submit instead of widget.interact, so the widget's group, child and
     * index, the option number from the quantity's ordinal, and the quantity opcode travel as
     * attributes. The widget's item id is sent as the identifier.
     */
    private ActionResult interactWidgetWithQuantity(Widget widget, String baseAction, Quantity quantity) {
        String actionText = quantityActionText(baseAction, quantity, widget);
        return context.submit(BotAction.builder(ActionType.INTERACT_WIDGET, widget.getName())
                .attribute("widgetId", widget.getId())
                .attribute("groupId", widget.getGroupId())
                .attribute("childId", widget.getChildId())
                .attribute("index", widget.getIndex())
                .attribute("option", quantity.ordinal() + 1)
                .attribute("optionText", actionText)
                .attribute("opcode", quantity.widgetOpcode())
                .attribute("identifier", widget.getItemId())
                .attribute("itemId", -1)
                .attribute("itemQuantity", widget.getItemQuantity())
                .build());
    }

    /**
     * The hyphenated form from Quantity.action is tried first. ALL also accepts a space-separated
     * form, so with base "Deposit" it tries "Deposit-All", then "Deposit All". When nothing
     * matches, the hyphenated text is still returned for the interaction.
     */
    private static String quantityActionText(String baseAction, Quantity quantity, Interactable interactable) {
        String action = quantity.action(baseAction);
        if (interactable.hasAction(action)) {
            return action;
        }
        if (quantity == Quantity.ONE && interactable.hasAction(baseAction + "-1")) {
            return baseAction + "-1";
        }
        if (quantity == Quantity.FIVE && interactable.hasAction(baseAction + "-5")) {
            return baseAction + "-5";
        }
        if (quantity == Quantity.TEN && interactable.hasAction(baseAction + "-10")) {
            return baseAction + "-10";
        }
        if (quantity == Quantity.ALL && interactable.hasAction(baseAction + "-All")) {
            return baseAction + "-All";
        }
        if (quantity == Quantity.ALL && interactable.hasAction(baseAction + " All")) {
            return baseAction + " All";
        }
        if (quantity == Quantity.X && interactable.hasAction(baseAction + "-X")) {
            return baseAction + "-X";
        }
        return action;
    }

    /**
     * Returns the matching prefix, not the full action text. For actions ["Deposit-1",
     * "Deposit-All"] and prefixes "Store", "Deposit", the result is "Deposit". A null target, or
     * no match, yields the first prefix, and every caller here passes at least one.
     */
    private static String firstAvailableAction(Interactable interactable, String... actionPrefixes) {
        if (interactable != null) {
            for (String actionPrefix : actionPrefixes) {
                if (interactable.getActions().stream()
                        .anyMatch(action -> startsWithNormalized(action, actionPrefix))) {
                    return actionPrefix;
                }
            }
        }
        return actionPrefixes[0];
    }

    private static boolean containsNormalized(String value, String expected) {
        return normalizeText(value).contains(normalizeText(expected));
    }

    private static boolean startsWithNormalized(String value, String expected) {
        return normalizeText(value).startsWith(normalizeText(expected));
    }

    /**
     * A null server, or an id other than "evolve" in any letter case, sends callers down the
     * text-based widget paths.
     */
    private boolean isEvolveServer() {
        return context.server() != null && evolveServerId.equalsIgnoreCase(context.server().id());
    }

    /**
     * Null becomes an empty string. Hyphens become spaces, whitespace runs collapse to one space
     * and case is lowered with the root locale, so "  Deposit-All  Items" becomes "deposit all
     * items".
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('-', ' ')
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
