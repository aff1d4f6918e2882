package com.raldanor.api.game;

import static com.raldanor.api.TestWorld.w;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.api.TestWorld;
import com.raldanor.core.GameWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BankTest {
    private static TestWorld world(List<GameWidget> widgets) {
        return new TestWorld(TestWorld.state(widgets), Map.of());
    }

    @Test
    void openDepositAndWithdrawBuildTheirActionsFromTheBankWidgets() {
        TestWorld world = world(TestWorld.WIDGETS);
        Bank bank = world.api().bank();
        assertTrue(bank.openBankAction().accepted());
        assertTrue(bank.deposit(385, 5).accepted());
        assertTrue(bank.withdraw(995, Integer.MAX_VALUE, Bank.WithdrawMode.NOTE).accepted());
        assertTrue(bank.withdraw("Coins", 10, Bank.WithdrawMode.ITEM).accepted());
        assertTrue(bank.close().accepted());
        assertEquals(List.of(
                "INTERACT_OBJECT Bank booth {id=2213, x=3090, y=3515, plane=0, option=Bank}",
                "INTERACT_WIDGET Shark {widgetId=65543, groupId=1, childId=7, index=7, option=2, optionText=Deposit-5,"
                        + " opcode=78, identifier=385, itemId=-1, itemQuantity=1}",
                "INTERACT_WIDGET Coins {widgetId=65538, groupId=1, childId=2, index=2, option=4, optionText=Withdraw-All,"
                        + " opcode=431, identifier=995, itemId=-1, itemQuantity=250}",
                "INTERACT_WIDGET  {widgetId=65539, index=3, option=1, optionText=Select}",
                "INTERACT_WIDGET Coins {widgetId=65538, groupId=1, childId=2, index=2, option=3, optionText=Withdraw-10,"
                        + " opcode=867, identifier=995, itemId=-1, itemQuantity=250}",
                "MENU_ACTION Bank root {identifier=0, opcode=200, param0=1, param1=65536, option=Close}"), world.actions());
    }

    @Test
    void withoutBankWidgetsNothingIsWithdrawnAndDepositsUseTheItem() {
        TestWorld world = world(List.of());
        Bank bank = world.api().bank();
        assertFalse(bank.isOpen());
        assertEquals("Bank item widget not found for withdraw: 995",
                bank.withdraw(995, 1, Bank.WithdrawMode.ITEM).message());
        assertTrue(bank.deposit("Shark", 1).accepted());
        assertEquals(List.of("INTERACT_ITEM Shark {option=Store-1, slot=0, id=385}"), world.actions());
    }

    @Test
    void presetsTakeOneStepPerCallFromTheWidgetsShown() {
        List<GameWidget> widgets = new ArrayList<>(TestWorld.WIDGETS);
        widgets.add(w(21593, "Preset 2", "", -1, 0, "Select"));
        TestWorld world = world(widgets);
        Bank bank = world.api().bank();
        assertTrue(bank.loadEquipmentPreset(2).accepted());
        assertEquals("Waiting for equipment preset load widget", bank.loadEquipmentPreset(2).message());
        widgets.add(w(21566, "Load", "", -1, 0, "Load"));
        world.state = world.state.withWidgets(widgets);
        world.api().refreshState();
        assertTrue(bank.loadEquipmentPreset(2).accepted());
        assertTrue(bank.isEquipmentPresetLoaded(2));
        assertEquals(List.of("MENU_ACTION  {identifier=0, opcode=1700, param0=1, param1=21593, option=Select Preset}",
                "MENU_ACTION Load {identifier=0, opcode=315, param0=0, param1=21566, option=Load}"), world.actions());

        TestWorld closed = world(List.of());
        assertTrue(closed.api().bank().loadEquipmentPreset(1).accepted());
        assertEquals("Waiting for bank to open", closed.api().bank().loadEquipmentPreset(1).message());
        assertEquals(List.of("INTERACT_OBJECT Bank booth {id=2213, x=3090, y=3515, plane=0, option=Bank}"),
                closed.actions());
    }
}
