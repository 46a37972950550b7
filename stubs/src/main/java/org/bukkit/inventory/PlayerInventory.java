// Stand-in for the Bukkit server API.
package org.bukkit.inventory;

import org.bukkit.Material;

// Slot 0 is the main hand.
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(36, "Inventory");
    }

    // Never null: AIR when the hand is empty.
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
