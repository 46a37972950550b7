/*
 * Drives /petinfo as the owner. It checks the listing of level, health, damage, speed, chest state
 * and last position, and the clickable [-] button with its hover text. It also covers two-step
 * removal, where remove_confirm asks and /petinfo confirm removes within 30 seconds (600 ticks).
 * Errors, expiry, and a newer request outliving the older one's timer are tested too.
 */
package brireria.upgradeMyDog.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import brireria.upgradeMyDog.PluginTest;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

class PetInfoCommandTest extends PluginTest {

    private List<String> petInfo() {
        // Only the lines sent by this one call are returned, by slicing the message list from its
        // size before the command.
        int before = owner.getMessages().size();
        owner.performCommand("petinfo");
        return owner.getMessages().subList(before, owner.getMessages().size()).stream().map(ChatColor::stripColor).toList();
    }

    // Clicks the [-] of the newest /petinfo listing.
    private void clickRemove() {
        List<?> components = owner.getComponents();
        // Counts five components back from the end. With one pet listed, the header holding [-] as
        // its first extra is component 0 and the chest line component 4, as petInfoListsThePets
        // shows.
        TextComponent button = (TextComponent) owner.getComponents().get(components.size() - 5).getExtra().get(0);
        // substring(1) drops the leading slash of the click command, since performCommand takes
        // the command without it.
        owner.performCommand(button.getClickEvent().getValue().substring(1));
    }

    // /petinfo

    @Test
    void petInfoListsThePets() {
        Wolf pet = tamedWolf();
        // The colour in the name is stripped in the listing. A fresh level-1 pet shows the base
        // 20.0 health, 4.0 damage and 0.300 speed, all upgrade levels 0.
        pet.setCustomName(ChatColor.YELLOW + "Rex");
        assertEquals(List.of("[UpgradeMyDog] Your pets:", "- Rex (Lvl 1) [-]", "  Health: 20.0", "  Damage: 4.0 (level 0)",
                "  Speed: 0.300 (level 0)", "  Chest: No", "  Last seen: X:2 Y:64 Z:2 (world)"), petInfo());

        TextComponent button = (TextComponent) owner.getComponents().get(0).getExtra().get(0);
        assertEquals("/petinfo remove_confirm " + pet.getUniqueId(), button.getClickEvent().getValue());
        assertEquals("§cClick to remove this pet", ((Text) button.getHoverEvent().getContents().get(0)).getValue());
        // The chest line's hover names the same 30.0 threshold that strongPet reaches.
        Text chestHover = (Text) owner.getComponents().get(4).getHoverEvent().getContents().get(0);
        assertEquals("§7A pet with 30.0 max health can carry a chest.", chestHover.getValue());
    }

    @Test
    void unloadedPetShowsItsLevelWithDefaultStats() {
        Wolf pet = tamedWolf();
        kill(pet, 5);
        // Five kills give level 2, yet health shows 20.0, not 22.0: with the wolf gone from the
        // world, the listing prints default stats beside the stored level.
        pet.remove();
        List<String> lines = petInfo();
        assertEquals(List.of("- Wolf (Lvl 2) [-]", "  Health: 20.0", "  Damage: 4.0 (level 0)", "  Speed: 0.300 (level 0)"), lines.subList(1, 5));
    }

    @Test
    void petInfoWithoutPetsOrFromTheConsole() {
        assertEquals(List.of("[UpgradeMyDog] You have no pets."), petInfo());
        server.dispatchCommand(server.getConsoleSender(), "petinfo");
        // The console's message is compared without stripping, so its red colour code stays in the
        // expected text.
        assertEquals(List.of("§cOnly players can use this command."), server.getConsoleSender().getMessages());
    }

    // Removing a pet

    @Test
    void removalAsksThenRemoves() {
        Wolf pet = tamedWolf();
        petInfo();
        clickRemove();
        // Clicking only asks; nothing is removed until confirm.
        assertEquals("[UpgradeMyDog] Type /petinfo confirm within 30 seconds to remove pet " + pet.getUniqueId() + ".", last(owner));
        owner.performCommand("petinfo confirm");
        // Confirm sends two messages, data removal first and then removal from the world. Both the
        // entity and its pets.yml entry are gone afterwards.
        assertEquals(1, count(owner, "The pet's data has been removed."));
        assertEquals("[UpgradeMyDog] The wolf has been removed from the world.", last(owner));
        assertNull(Bukkit.getEntity(pet.getUniqueId()));
        assertFalse(data("pets.yml").contains("pets." + pet.getUniqueId()));
        assertEquals(List.of("[UpgradeMyDog] You have no pets."), petInfo());
    }

    @Test
    void removalErrors() {
        // An id that does not parse is refused before any ownership check.
        owner.performCommand("petinfo remove_confirm not-an-id");
        assertEquals("[UpgradeMyDog] That is not a valid pet id.", last(owner));

        Player other = server.join("Other");
        Wolf othersPet = new Wolf(other.getLocation());
        other.tame(othersPet);
        owner.performCommand("petinfo remove_confirm " + othersPet.getUniqueId());
        assertEquals("[UpgradeMyDog] That pet is not yours.", last(owner));

        // Neither refused request left anything pending.
        owner.performCommand("petinfo confirm");
        assertEquals("[UpgradeMyDog] You have no pet removal waiting for confirmation.", last(owner));
    }

    @Test
    void removalRequestTimesOut() {
        tamedWolf();
        petInfo();
        clickRemove();
        // 600 ticks are the 30 seconds at 20 ticks per second. The expiry is announced and the
        // pending request dropped, so a later confirm finds nothing.
        server.getScheduler().tick(600);
        assertEquals("[UpgradeMyDog] Your pet removal request has expired.", last(owner));
        owner.performCommand("petinfo confirm");
        assertEquals("[UpgradeMyDog] You have no pet removal waiting for confirmation.", last(owner));
    }

    @Test
    void newerRequestOutlivesTheOlderTimer() {
        tamedWolf();
        petInfo();
        clickRemove();
        // The second click at tick 300 starts a new wait. At tick 600 the first timer fires but
        // must not expire the newer request, which still has 300 ticks left.
        server.getScheduler().tick(300);
        clickRemove();
        server.getScheduler().tick(300);
        assertEquals(0, count(owner, "has expired"));
        owner.performCommand("petinfo confirm");
        assertEquals(1, count(owner, "The pet's data has been removed."));
    }
}
