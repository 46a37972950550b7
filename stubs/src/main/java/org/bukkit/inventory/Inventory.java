// Stand-in for the Bukkit server API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {

    private final ItemStack[] slots;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    // The players who have this inventory open.
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    // A stack whose amount reached 0 is gone.
    public ItemStack getItem(int slot) {
        if (slots[slot] != null && slots[slot].getAmount() <= 0) slots[slot] = null;
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    // Empty slots stay null.
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    // Takes each stack's amount from matching stacks anywhere in the inventory.
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            int left = item.getAmount();
            for (int i = 0; i < slots.length && left > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot == null || slot.getType() != item.getType()) continue;
                int taken = Math.min(left, slot.getAmount());
                slot.setAmount(slot.getAmount() - taken);
                left -= taken;
            }
        }
    }
}
