/*
 * Tests the pet listener's rules. Taming makes a tracked level-1 pet within a limit of three pets,
 * and kills level it up: each level adds 2 max health, and the kills needed grow by 3. The owner's
 * cooked rabbit trains damage, speed splash potions train speed, and the tests also cover friendly
 * fire, breeding limits, bone rebinding, stored values reapplied on chunk load and join, dead pets
 * dropped, and pets.yml surviving a restart. Most tests tame one wolf, then check the owner's last
 * chat line, the pet's attributes or pets.yml.
 */
package brireria.upgradeMyDog.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import brireria.upgradeMyDog.PluginTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Wolf;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class DogListenerTest extends PluginTest {

    private void splash(Wolf pet, int times, PotionEffectType... effects) {
        for (int i = 0; i < times; i++) {
            // Every splash is a new potion holding the given effects and hitting only this pet;
            // with no effect types it carries none.
            world.splashPotion(new ThrownPotion(Arrays.stream(effects).map(PotionEffect::new).toList()), List.<LivingEntity>of(pet));
        }
    }

    private static double speed(Wolf pet) {
        return pet.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue();
    }

    private void feedRabbits(Player player, Wolf pet, int clicks) {
        // One right-click per item, so each click can be checked to use exactly one rabbit.
        for (int i = 0; i < clicks; i++) player.rightClick(pet);
    }

    // Five upgrade items give damage level 1: a 0.5 bonus.
    private Wolf damageLevelOnePet() {
        Wolf pet = tamedWolf();
        hold(owner, Material.COOKED_RABBIT, 5);
        feedRabbits(owner, pet, 5);
        return pet;
    }

    // Taming

    @Test
    void tamingMakesALevelOnePet() {
        Wolf pet = tamedWolf();
        assertEquals(20.0, maxHealth(pet));
        assertEquals(0.3, speed(pet), 1e-9);
        assertEquals("[UpgradeMyDog] Your wolf is now a level 1 pet!", last(owner));
        // pets.yml holds the level under pets.<id>.level; the default of 0 makes the assertion
        // fail if nothing was stored.
        assertEquals(1, data("pets.yml").getInt("pets." + pet.getUniqueId() + ".level", 0));
    }

    @Test
    void tameAtMaxPetsIsCancelled() {
        // Three tamed pets fill the default limit; the fourth taming is cancelled, leaving that
        // wolf untamed.
        for (int i = 0; i < 3; i++) tamedWolf();
        assertFalse(tamedWolf().isTamed());
        assertEquals("[UpgradeMyDog] You already have the most pets allowed (3).", last(owner));
    }

    // Levelling by kills and the damage bonus

    @Test
    void fiveKillsLevelThePetUp() {
        Wolf pet = tamedWolf();
        // Dropping health to 5 first shows that the level-up leaves the pet at its new maximum of
        // 22, not at 5 + 2.
        pet.setHealth(5);
        kill(pet, 4);
        assertEquals("[UpgradeMyDog] Your pet has 4/5 kills toward its next level.", last(owner));
        kill(pet, 1);
        assertEquals(22.0, maxHealth(pet));
        assertEquals(22.0, pet.getHealth());
        assertEquals("[UpgradeMyDog] Your pet reached level 2!", last(owner));
    }

    @Test
    void killsNeededGrowAndTheChestMessageComesOnce() {
        Wolf pet = tamedWolf();
        // Kills needed are 5, 8, 11, 14, 17, 20 for levels 2 to 7. Twelve kills give level 2 with
        // 7 of 8 toward level 3.
        kill(pet, 5 + 7);
        assertEquals("[UpgradeMyDog] Your pet has 7/8 kills toward its next level.", last(owner));
        // 26 more reach 38 = 5 + 8 + 11 + 14 kills, level 5, where max health is 20 + 2 × 4 = 28,
        // still below the 30 a chest needs.
        kill(pet, 1 + 11 + 14);
        assertEquals(28.0, maxHealth(pet));
        assertEquals(0, count(owner, "can now carry a chest"));
        // Level 6 brings 30 max health and the one-time chest message; level 7 at 32 does not
        // repeat it.
        kill(pet, 17);
        assertEquals("[UpgradeMyDog] Your pet has 30.0 max health and can now carry a chest: sneak and right-click it with one.", last(owner));
        kill(pet, 20);
        assertEquals(32.0, maxHealth(pet));
        assertEquals(1, count(owner, "can now carry a chest"));
    }

    @Test
    void damageLevelAddsToThePetsHitWhileTheOwnerIsOnline() {
        Wolf pet = damageLevelOnePet();
        LivingEntity victim = new LivingEntity(pet.getLocation());
        // Victim starts at 20; the hit of 4 plus the 0.5 bonus leaves 15.5.
        victim.damage(4, pet);
        assertEquals(15.5, victim.getHealth());

        owner.quit();
        // With the owner offline only the plain 4 applies: 15.5 − 4 = 11.5.
        victim.damage(4, pet);
        assertEquals(11.5, victim.getHealth());
    }

    @Test
    void onlyTheKillingHitIsCreditedAndTheBonusCounts() {
        Wolf pet = damageLevelOnePet();
        LivingEntity victim = new LivingEntity(pet.getLocation());
        victim.setHealth(8.5);
        // 4 + 0.5 takes the victim from 8.5 to 4.0, not a kill, so no kill is counted.
        victim.damage(4, pet);
        assertEquals(0, count(owner, "kills toward"));
        // 3.5 kills only with the 0.5 bonus.
        victim.damage(3.5, pet);
        assertEquals("[UpgradeMyDog] Your pet has 1/5 kills toward its next level.", last(owner));
    }

    // Friendly fire

    @Test
    void ownersHitOnThePetIsCancelled() {
        Wolf pet = tamedWolf();
        // By default the owner's own hit is cancelled and health stays at 20.
        pet.damage(5, owner);
        assertEquals(20.0, pet.getHealth());
    }

    @Test
    void friendlyFireCoversTheOwnersArrowOnly() throws Exception {
        Wolf pet = tamedWolf();
        // An arrow whose shooter is the owner is cancelled like a melee hit, while the stranger's
        // 5 damage goes through.
        pet.damage(5, new Projectile(owner.getLocation(), owner));
        assertEquals(20.0, pet.getHealth());
        pet.damage(5, server.join("Stranger"));
        assertEquals(15.0, pet.getHealth());

        setConfig("plugin-settings.prevent-friendly-fire", false);
        // With the setting off and the plug-in restarted, the owner's hit lands: 15 down to 10.
        server.restart();
        pet.damage(5, owner);
        assertEquals(10.0, pet.getHealth());
    }

    // Damage upgrade

    @Test
    void upgradeItemTrainsDamage() {
        Wolf pet = tamedWolf();
        hold(owner, Material.COOKED_RABBIT, 10);
        feedRabbits(owner, pet, 4);
        assertEquals("[UpgradeMyDog] Damage training: 4/5.", last(owner));
        feedRabbits(owner, pet, 1);
        assertEquals("[UpgradeMyDog] Your pet's damage reached level 1!", last(owner));
        // Ten rabbits and five clicks: each click used one, leaving five.
        assertEquals(5, owner.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void damageUpgradeNeedsTheOwnerTheItemAndMoreExpPerLevel() {
        Wolf pet = tamedWolf();
        Player stranger = server.join("Stranger");
        hold(stranger, Material.COOKED_RABBIT, 1);
        // A stranger's rabbit is ignored and not taken. The owner's click holding a chest, without
        // sneaking, trains nothing.
        stranger.rightClick(pet);
        assertEquals(1, stranger.getInventory().getItemInMainHand().getAmount());
        hold(owner, Material.CHEST, 1);
        owner.rightClick(pet);
        assertEquals(0, count(owner, "Damage training"));

        hold(owner, Material.COOKED_RABBIT, 12);
        // Level 1 takes 5 rabbits and level 2 takes 8, so 12 clicks give level 1 with 7/8. All
        // twelve rabbits are used, leaving AIR in hand.
        feedRabbits(owner, pet, 12);
        assertEquals("[UpgradeMyDog] Damage training: 7/8.", last(owner));
        assertEquals(Material.AIR, owner.getInventory().getItemInMainHand().getType());
    }

    // Speed upgrade

    @Test
    void speedPotionsTrainSpeed() {
        Wolf pet = tamedWolf();
        splash(pet, 1, PotionEffectType.SPEED);
        // One potion reaches speed level 1, adding 0.02 to the base 0.3.
        assertEquals("[UpgradeMyDog] Your pet's speed reached level 1!", last(owner));
        assertEquals(0.32, speed(pet), 1e-9);
        // Level n needs n² potions: level 2 needs 4, so three give 3/4 and the fourth gives 0.34.
        splash(pet, 3, PotionEffectType.SPEED);
        assertEquals("[UpgradeMyDog] Speed training: 3/4.", last(owner));
        splash(pet, 1, PotionEffectType.SPEED);
        assertEquals(0.34, speed(pet), 1e-9);
    }

    @Test
    void potionWithoutSpeedDoesNothing() {
        Wolf pet = tamedWolf();
        splash(pet, 1);
        assertEquals(0.3, speed(pet), 1e-9);
        // The single message is the one from taming.
        assertEquals(1, owner.getMessages().size());
    }

    @Test
    void maxSpeedLevelIsToldAtMostOnceInTwoSeconds() {
        Wolf pet = tamedWolf();
        // 1 + 4 + 9 + … + 49 = 140 potions reach level 7, at 0.3 + 7 × 0.02 = 0.44, which no later
        // potion raises.
        splash(pet, 1 + 4 + 9 + 16 + 25 + 36 + 49, PotionEffectType.SPEED);
        assertEquals(0.44, speed(pet), 1e-9);
        splash(pet, 2, PotionEffectType.SPEED);
        assertEquals(1, count(owner, "already at its highest level"));
        // 40 ticks are the two seconds at 20 ticks per second after which the notice may be sent
        // again.
        server.getScheduler().tick(40);
        splash(pet, 1, PotionEffectType.SPEED);
        assertEquals(2, count(owner, "already at its highest level"));
        assertEquals(0.44, speed(pet), 1e-9);
    }

    // Breeding limit

    @Test
    void fullOwnerCannotBreed() {
        Wolf mother = tamedWolf();
        // A non-null result means a puppy was born; null means the breeding was stopped.
        assertNotNull(world.breed(mother, owner));
        tamedWolf();
        tamedWolf();
        assertNull(world.breed(mother, owner));
        assertEquals("[UpgradeMyDog] You cannot breed wolves while you have 3 pets.", last(owner));
    }

    @Test
    void puppyNearAFullOwnersWolfIsRemoved() {
        Wolf mother = new Wolf(new Location(world, 40, 64, 40));
        for (int i = 0; i < 3; i++) tamedWolf();
        Player breeder = server.join("Breeder");
        // The mother at (40, 64, 40) is far from the owner's three wolves at (2, 64, 2), so the
        // breeder, who has no pets, keeps this puppy.
        assertNotNull(world.breed(mother, breeder));

        Wolf nearFullOwnersWolf = new Wolf(new Location(world, 5, 64, 5));
        // A mother at (5, 64, 5) stands near the full owner's wolves, so the puppy is removed and
        // that owner, not the breeder, is told.
        assertNull(world.breed(nearFullOwnersWolf, breeder));
        assertEquals("[UpgradeMyDog] The puppy was removed: its owner already has 3 pets.", last(owner));
    }

    // Rebinding with a bone

    @Test
    void boneReappliesATrackedPetsAttributes() {
        Wolf pet = tamedWolf();
        pet.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(10);
        hold(owner, Material.BONE, 1);
        // For a tracked pet the bone restores the stored 20 max health in place of the lowered 10.
        owner.rightClick(pet);
        assertEquals(20.0, maxHealth(pet));
        assertEquals("[UpgradeMyDog] Your pet's upgrades have been applied again.", last(owner));
    }

    @Test
    void boneBindsAnUntrackedWolfUnlessAtMaxPets() {
        Wolf untracked = new Wolf(new Location(world, 3, 64, 3));
        untracked.setOwner(owner);
        hold(owner, Material.BONE, 1);
        // A wolf owned by the player but absent from pets.yml is bound as a new level-1 pet.
        owner.rightClick(untracked);
        assertEquals("[UpgradeMyDog] Your wolf is now a level 1 pet!", last(owner));
        assertTrue(data("pets.yml").contains("pets." + untracked.getUniqueId()));

        tamedWolf();
        tamedWolf();
        Wolf another = new Wolf(new Location(world, 3, 64, 3));
        another.setOwner(owner);
        // Still holding the bone, with three pets now, the owner cannot bind a fourth, which never
        // reaches pets.yml.
        owner.rightClick(another);
        assertEquals("[UpgradeMyDog] You cannot bind another pet: the limit is 3.", last(owner));
        assertFalse(data("pets.yml").contains("pets." + another.getUniqueId()));
    }

    // Chunk load, join, death and persistence

    @Test
    void chunkLoadAndJoinApplyStoredLevels() throws Exception {
        Wolf pet = tamedWolf();
        kill(pet, 5);
        server.restart();
        owner.performCommand("petinfo");
        // After the restart the pet is known only from pets.yml, so its position reads unknown
        // until its chunk loads.
        assertEquals("  Last seen: unknown", last(owner));

        // Resetting max health to 20 before each trigger shows that the trigger itself puts back
        // the stored 22.
        pet.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(20);
        // Chunk (0, 0) holds block (2, 2), where tamedWolf placed the pet.
        world.loadChunk(0, 0);
        assertEquals(22.0, maxHealth(pet));
        owner.performCommand("petinfo");
        assertEquals("  Last seen: X:2 Y:64 Z:2 (world)", last(owner));

        pet.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(20);
        owner.quit();
        // join returns the same Player object, so owner stays valid for the check.
        server.join("Owner");
        assertEquals(22.0, maxHealth(pet));
    }

    @Test
    void deadPetIsDropped() {
        Wolf pet = tamedWolf();
        Player stranger = server.join("Stranger");
        // 30 damage exceeds the level-1 pet's 20 health.
        pet.damage(30, stranger);
        assertEquals("[UpgradeMyDog] Your pet has died.", last(owner));
        assertFalse(data("pets.yml").contains("pets." + pet.getUniqueId()));
        owner.performCommand("petinfo");
        assertEquals("[UpgradeMyDog] You have no pets.", last(owner));

        // Killed by a tamed wolf that the plug-in does not track.
        Wolf untracked = new Wolf(pet.getLocation());
        untracked.setOwner(stranger);
        Wolf second = tamedWolf();
        // The killer is owned by another player, yet the victim's owner still gets the death
        // message.
        second.damage(30, untracked);
        assertEquals("[UpgradeMyDog] Your pet has died.", last(owner));
        assertFalse(data("pets.yml").contains("pets." + second.getUniqueId()));

        // Died while its owner was offline.
        Wolf third = tamedWolf();
        owner.quit();
        third.damage(30, stranger);
        // The owner's pet list in pets.yml is emptied even though the owner was offline when the
        // pet died.
        assertEquals(List.of(), data("pets.yml").getStringList("players." + owner.getUniqueId() + ".pets"));
    }

    @Test
    void petDataSurvivesARestart() throws Exception {
        Wolf pet = tamedWolf();
        kill(pet, 2);
        hold(owner, Material.COOKED_RABBIT, 2);
        owner.rightClick(pet);
        splash(pet, 2, PotionEffectType.SPEED);
        server.restart();

        YamlConfiguration pets = data("pets.yml");
        String path = "pets." + pet.getUniqueId();
        // One rabbit click gives damage exp 1 at level 0; two splashes give speed level 1 plus 1
        // toward level 2. The default of −1 makes the stored 0 damage level count only if it is
        // present.
        assertEquals(List.of(1, 2, 0, 1, 1, 1, 20.0), List.of(pets.getInt(path + ".level", 0), pets.getInt(path + ".kills", 0),
                pets.getInt(path + ".damageLevel", -1), pets.getInt(path + ".damageExp", 0), pets.getInt(path + ".speedLevel", 0),
                pets.getInt(path + ".speedProgress", 0), pets.getDouble(path + ".maxHealth", 0)));
        assertEquals(List.of(pet.getUniqueId().toString()), pets.getStringList("players." + owner.getUniqueId() + ".pets"));

        kill(pet, 1);
        // Each counter resumes from its saved value: kills 2 + 1, damage exp 1 + 1, speed progress
        // 1 + 1.
        assertEquals("[UpgradeMyDog] Your pet has 3/5 kills toward its next level.", last(owner));
        owner.rightClick(pet);
        assertEquals("[UpgradeMyDog] Damage training: 2/5.", last(owner));
        splash(pet, 1, PotionEffectType.SPEED);
        assertEquals("[UpgradeMyDog] Speed training: 2/4.", last(owner));
    }

    @Test
    void badIdInPetsFileIsSkipped() throws Exception {
        Wolf pet = tamedWolf();
        server.stop();
        YamlConfiguration pets = data("pets.yml");
        // A key that is not a UUID; loading logs it and carries on.
        pets.set("pets.not-a-uuid.level", 4);
        pets.save(dataFile("pets.yml"));
        // load rather than restart, because the earlier stop emptied the server's plug-in list and
        // restart would then load nothing.
        server.load(getClass().getClassLoader());

        assertTrue(log.contains("Found invalid UUID in pets.yml: not-a-uuid"));
        // The valid pet loaded despite the bad entry, and its first kill counts 1/5.
        kill(pet, 1);
        assertEquals("[UpgradeMyDog] Your pet has 1/5 kills toward its next level.", last(owner));
    }
}
