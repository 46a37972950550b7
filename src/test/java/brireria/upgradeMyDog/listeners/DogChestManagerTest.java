/*
 * Tests the dog chest. A sneaking owner who right-clicks a pet of at least 30 max health with a
 * chest in hand uses one chest to attach storage, and a further right-click opens it. Contents are
 * written to dog_chests.yml on close and on stop, come back by slot, and drop when the pet dies.
 * config.yml can switch the feature off and sets the inventory size.
 */
package brireria.upgradeMyDog.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import brireria.upgradeMyDog.PluginTest;

import org.bukkit.Material;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DogChestManagerTest extends PluginTest {

    // Sneak-right-clicks the pet with a chest in hand, attaching a chest and opening it.
    private Inventory attachAndOpen(Wolf pet) {
        hold(owner, Material.CHEST, 1);
        owner.setSneaking(true);
        // Sneaking stays on, so the second click, with the chest now attached, opens it.
        owner.rightClick(pet);
        owner.rightClick(pet);
        return owner.getOpenInventory();
    }

    @Test
    void chestAttachesOpensAndKeepsItems() {
        Wolf pet = strongPet();
        hold(owner, Material.CHEST, 2);
        // Without sneaking nothing is attached and both chests stay in hand.
        owner.rightClick(pet);
        assertEquals(2, owner.getInventory().getItemInMainHand().getAmount());

        owner.setSneaking(true);
        owner.rightClick(pet);
        assertEquals("[UpgradeMyDog] A chest is now attached to your pet.", last(owner));
        assertEquals(1, owner.getInventory().getItemInMainHand().getAmount());
        owner.performCommand("petinfo");
        assertEquals(1, count(owner, "Chest: Yes"));

        owner.rightClick(pet);
        Inventory chest = owner.getOpenInventory();
        assertEquals(27, chest.getSize());
        // Default size is 27 slots, and §1 makes the title dark blue.
        assertEquals("§1Dog's Storage", chest.getTitle());
        chest.setItem(4, new ItemStack(Material.BONE, 3));
        owner.closeInventory();
        // Closing the chest writes its contents under dogs.<id>.contents. Empty slots are filtered
        // out before comparing, leaving only the bone.
        assertEquals(List.of("BONE"), data("dog_chests.yml").getList("dogs." + pet.getUniqueId() + ".contents").stream()
                .filter(item -> item != null).map(item -> ((ItemStack) item).getType().name()).toList());

        owner.rightClick(pet);
        assertEquals(3, owner.getOpenInventory().getItem(4).getAmount());
    }

    @Test
    void weakPetCannotCarryAChest() {
        Wolf pet = tamedWolf();
        hold(owner, Material.CHEST, 1);
        owner.setSneaking(true);
        owner.rightClick(pet);
        // Base 20 health is below 30: the message names the threshold, the chest stays in hand,
        // and the plain click opens nothing.
        assertEquals("[UpgradeMyDog] Your pet needs 30.0 max health to carry a chest.", last(owner));
        assertEquals(1, owner.getInventory().getItemInMainHand().getAmount());
        owner.rightClick(pet);
        assertNull(owner.getOpenInventory());
    }

    @Test
    void invalidInventorySizeGives27() throws Exception {
        // A configured size of 30 is replaced by 27. The restart makes the plug-in read config.yml
        // again.
        setConfig("chest-feature.inventory-size", 30);
        server.restart();
        assertEquals(27, attachAndOpen(strongPet()).getSize());
    }

    @Test
    void openChestIsSavedOnStopAndBackBySlot() throws Exception {
        Wolf pet = strongPet();
        Inventory chest = attachAndOpen(pet);
        chest.setItem(0, new ItemStack(Material.BONE, 2));
        chest.setItem(5, new ItemStack(Material.COOKED_RABBIT, 7));
        // The chest is still open at restart, so only the stop can have saved it.
        server.restart();

        owner.rightClick(pet);
        Inventory reopened = owner.getOpenInventory();
        assertEquals(2, reopened.getItem(0).getAmount());
        // Slot 1 stays empty, showing that items return to their own slots rather than being
        // packed together.
        assertNull(reopened.getItem(1));
        assertEquals(Material.COOKED_RABBIT, reopened.getItem(5).getType());
        assertEquals(7, reopened.getItem(5).getAmount());
    }

    @Test
    void chestItemsDropWhenThePetDies() {
        Wolf pet = strongPet();
        attachAndOpen(pet).setItem(2, new ItemStack(Material.BONE, 3));
        owner.closeInventory();
        // 40 damage from a player who does not own the pet kills a pet with 30 max health.
        pet.damage(40, server.join("Stranger"));

        // The drop list prints with brackets, removed so the text must be exactly one stack of
        // three bones.
        assertEquals("3 x BONE", world.getDrops().toString().replaceAll("[\\[\\]]", ""));
        assertEquals(1, count(owner, "its chest's items were dropped"));
        assertFalse(data("dog_chests.yml").contains("dogs." + pet.getUniqueId()));
    }

    @Test
    void chestStillOpenWhenThePetDiesIsClosedAndItsItemsDropOnce() {
        Wolf pet = strongPet();
        attachAndOpen(pet).setItem(2, new ItemStack(Material.BONE, 3));
        // No closeInventory here: the death closes the open chest, and the bones still drop only
        // once.
        pet.damage(40, server.join("Stranger"));

        assertEquals("3 x BONE", world.getDrops().toString().replaceAll("[\\[\\]]", ""));
        assertNull(owner.getOpenInventory());
        assertFalse(data("dog_chests.yml").contains("dogs." + pet.getUniqueId()));
    }

    @Test
    void chestFeatureOff() throws Exception {
        setConfig("chest-feature.enabled", false);
        server.restart();
        // With the feature off, the plug-in logs this at start. Level 6 sends no chest message,
        // nothing opens, and the chest stays in hand.
        assertTrue(log.contains("Dog Chest feature is disabled via config."));

        Wolf pet = strongPet();
        assertEquals(0, count(owner, "can now carry a chest"));
        assertNull(attachAndOpen(pet));
        assertEquals(1, owner.getInventory().getItemInMainHand().getAmount());
    }
}
