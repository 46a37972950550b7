/*
 * Tracks player-owned tamed wolves through three upgrade tracks. A main level comes from kills and
 * raises max health, a damage level comes from feeding a configured item, and a speed level comes
 * from Speed splash potions. All state sits in maps keyed by wolf UUID, plus lists of pets per
 * owner. The maps are loaded from pets.yml at construction and written back by savePetData after
 * most changes. Handlers update the maps, then call applyPetAttributes to push health and speed
 * onto the live wolf, while the damage bonus is added on each hit. A victim marked by the damage
 * handler is credited in the death handler.
 */
package brireria.upgradeMyDog.listeners;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public class DogListener implements Listener {

    // Core plugin reference
    private final JavaPlugin plugin;

    // File management for persistent storage
    private final File petsFile;
    /**
     * In-memory YAML loaded once in the constructor. loadPetData reads this copy and savePetData
     * rewrites it, so later loads see what was last set here rather than re-reading the file.
     */
    private final FileConfiguration petsConfig;

    // In-memory data maps for fast access to pet-related information
    private final Map<UUID, Integer> petLevels = new HashMap<>();
    /**
     * Kills counted since the last main level-up. onEntityDeath resets the count to 0 when the pet
     * levels.
     */
    private final Map<UUID, Integer> petKills = new HashMap<>();
    /**
     * Owner UUID to that owner's pet UUIDs. The list's size is what every pet-limit check compares
     * against maxPetsPerPlayer.
     */
    private final Map<UUID, List<UUID>> playerPets = new HashMap<>();
    private final Map<UUID, Integer> petSpeedLevels = new HashMap<>();
    /**
     * Speed splashes counted toward the next speed level. The count goes back to 0 on each speed
     * level-up.
     */
    private final Map<UUID, Integer> petSpeedProgress = new HashMap<>();
    private final Map<UUID, Integer> petDamageLevels = new HashMap<>();
    /**
     * Upgrade items fed since the last damage level. The count goes back to 0 on each damage
     * level-up.
     */
    private final Map<UUID, Integer> petDamageExp = new HashMap<>();
    /**
     * Written by applyPetAttributes and persisted by savePetData. Nothing in this class reads it
     * back to set health.
     */
    private final Map<UUID, Double> petMaxHealth = new HashMap<>();
    /**
     * Position recorded only when applyPetAttributes runs, so it is a snapshot and does not follow
     * the pet.
     */
    private final Map<UUID, Location> lastLocations = new HashMap<>();

    // Victims expected to die from a pet's hit, mapped to that pet
    private final Map<UUID, UUID> pendingPetKills = new HashMap<>();
    // Cache to prevent sending spammy notification messages to players
    private final Set<UUID> recentlyNotified = new HashSet<>();

    // Configuration values, loaded from the config.yml file
    private String msgPrefix;
    private int maxPetsPerPlayer;
    private boolean preventFriendlyFire;
    private double baseMaxHealth;
    private double healthBonusPerLevel;
    private int killsForFirstLevel;
    private int killsMultiplierPerLevel;
    private Material damageUpgradeItem;
    private double damageBonusPerLevel;
    private int damageExpBaseReq;
    private int damageExpMultiplier;
    private int speedMaxLevel;
    private double speedBonusPerLevel;
    private Map<String, String> messages = new HashMap<>();
    private boolean chestFeatureEnabled;
    private double chestRequiredHealth;

    public DogListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.petsFile = new File(plugin.getDataFolder(), "pets.yml");
        this.petsConfig = YamlConfiguration.loadConfiguration(this.petsFile);

        // Must run before loadPetData, because loading falls back to baseMaxHealth for pets saved
        // without a maxHealth value.
        loadConfigValues();
        loadPetData();
    }

    /**
     * Public so it can be re-run to re-read settings. Each field is overwritten, and the shown
     * defaults apply for missing keys.
     */
    public void loadConfigValues() {
        FileConfiguration config = plugin.getConfig();
        this.msgPrefix = ChatColor.translateAlternateColorCodes('&', config.getString("plugin-settings.prefix", "&7[&bUpgradeMyDog&7]&r "));
        this.maxPetsPerPlayer = config.getInt("plugin-settings.max-pets-per-player", 3);
        this.preventFriendlyFire = config.getBoolean("plugin-settings.prevent-friendly-fire", true);

        this.baseMaxHealth = config.getDouble("main-leveling.base-max-health", 20.0);
        this.healthBonusPerLevel = config.getDouble("main-leveling.health-bonus-per-level", 2.0);
        this.killsForFirstLevel = config.getInt("main-leveling.kills-for-first-level", 5);
        this.killsMultiplierPerLevel = config.getInt("main-leveling.kills-multiplier-per-level", 3);

        try {
            // Uppercasing lets a lowercase config value match the Material enum constant name. An
            // unknown name makes valueOf throw, which the catch turns into the default.
            this.damageUpgradeItem = Material.valueOf(config.getString("upgrades.damage.upgrade-item", "COOKED_RABBIT").toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material for damage upgrade item in config.yml. Defaulting to COOKED_RABBIT.");
            this.damageUpgradeItem = Material.COOKED_RABBIT;
        }
        this.damageBonusPerLevel = config.getDouble("upgrades.damage.bonus-per-level", 0.5);
        this.damageExpBaseReq = config.getInt("upgrades.damage.exp-base-requirement", 5);
        this.damageExpMultiplier = config.getInt("upgrades.damage.exp-requirement-multiplier", 3);

        this.speedMaxLevel = config.getInt("upgrades.speed.max-level", 7);
        this.speedBonusPerLevel = config.getDouble("upgrades.speed.bonus-per-level", 0.02);

        this.chestFeatureEnabled = config.getBoolean("chest-feature.enabled", true);
        this.chestRequiredHealth = config.getDouble("chest-feature.required-health", 30.0);

        // Cleared first so keys removed from config.yml since the last load do not linger.
        messages.clear();
        // Only direct children of messages are copied. They are stored with raw & codes and
        // translated later in getMessage.
        if (config.isConfigurationSection("messages")) {
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, config.getString("messages." + key));
            }
        }
    }

    public String getMessage(String key) {
        // A key absent from the map yields a visible red placeholder instead of a missing message.
        // Callers then substitute tokens such as {level} with replace.
        return msgPrefix + ChatColor.translateAlternateColorCodes('&', messages.getOrDefault(key, "&cMissing message for key: " + key));
    }

    /**
     * Handles damage interactions involving pets.
     * - Applies damage bonus from the damage upgrade to the pet's attacks.
     * - Prevents the owner from damaging their own tamed pet if friendly fire prevention is enabled.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // A wolf hitting another living entity gets the damage-upgrade bonus. For example, damage
        // level 3 with bonusPerLevel 0.5 adds 1.5 to the hit.
        if (event.getDamager() instanceof Wolf pet && pet.isTamed() && event.getEntity() instanceof LivingEntity victim) {
            // getOwner gives a Player only while the owner is online, so pets of offline owners
            // get neither the bonus nor kill marking.
            if (!(pet.getOwner() instanceof Player)) return;
            UUID petId = pet.getUniqueId();
            int level = petDamageLevels.getOrDefault(petId, 0);
            double extraDamage = level * damageBonusPerLevel;
            event.setDamage(event.getDamage() + extraDamage);

            // getFinalDamage accounts for reductions, so only hits that will actually empty the
            // victim's health are marked. For example, health 4 and final damage 5 gives -1, so
            // the victim is marked. A later lethal hit from another pet overwrites the mark.
            if (victim.getHealth() - event.getFinalDamage() <= 0) {
                pendingPetKills.put(victim.getUniqueId(), petId);
                // A death from this hit comes in the same tick, so a mark still here on the next
                // one belongs to a victim that survived and is dropped.
                Bukkit.getScheduler().runTaskLater(plugin, () -> pendingPetKills.remove(victim.getUniqueId(), petId), 1L);
            }
        }

        // Runs independently of the block above, so a pet hitting another tracked pet passes
        // through both checks.
        if (preventFriendlyFire && event.getEntity() instanceof Wolf pet && pet.isTamed()) {
            UUID petId = pet.getUniqueId();
            // Only wolves registered by this plugin are protected. Vanilla tamed wolves can still
            // be hit by their owner.
            if (!petLevels.containsKey(petId)) return;
            Entity damager = event.getDamager();
            // An offline owner cannot be the attacker
            if (!(pet.getOwner() instanceof Player owner)) return;
            // Melee from the owner, or a projectile the owner shot, is cancelled. Any other
            // damager, including another player, still deals damage.
            if (damager instanceof Player && damager.getUniqueId().equals(owner.getUniqueId())) {
                event.setCancelled(true);
            } else if (damager instanceof Projectile projectile) {
                if (projectile.getShooter() instanceof Player && ((Player) projectile.getShooter()).getUniqueId().equals(owner.getUniqueId())) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        // The label lets the credit path break out early while the pet-death cleanup below still
        // runs.
        killCredit:
        if (pendingPetKills.containsKey(victimId)) {
            // The entry is removed before any other check, so each victim is credited at most
            // once, even when the pet is no longer tracked. An untracked killer skips only the
            // credit, so a dead pet below is still dropped.
            UUID petId = pendingPetKills.remove(victimId);
            // Only a mark left by a tracked pet's lethal hit earns credit; a mark set just before
            // that pet's data was removed earns none.
            if (!petLevels.containsKey(petId)) break killCredit;

            // The kill is counted in memory before the entity lookup. If the pet is unloaded or
            // its owner is offline, the count still rises but is not saved here.
            int kills = petKills.getOrDefault(petId, 0) + 1;
            petKills.put(petId, kills);

            int level = petLevels.getOrDefault(petId, 1);
            // Kills required grow linearly with level. With 5 for the first level and a multiplier
            // of 3, level 1 needs 5 kills, level 2 needs 8 and level 3 needs 11.
            int requiredKills = killsForFirstLevel + (level - 1) * killsMultiplierPerLevel;

            // Bukkit.getEntity finds only loaded entities. For an unloaded pet it gives null,
            // which skips messages, level-up and saving.
            Entity petEntity = Bukkit.getEntity(petId);
            if (petEntity instanceof Wolf pet && pet.getOwner() instanceof Player owner && owner.isOnline()) {
                if (kills >= requiredKills) {
                    // Read before the level changes, so the chest notice below can detect the
                    // threshold being crossed.
                    double oldHealth = Objects.requireNonNull(pet.getAttribute(Attribute.GENERIC_MAX_HEALTH)).getBaseValue();

                    level++;
                    petLevels.put(petId, level);
                    petKills.put(petId, 0);

                    applyPetAttributes(pet);
                    // applyPetAttributes already set health to the base maximum. This raises it to
                    // the full attribute value, including any modifiers.
                    pet.setHealth(pet.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());

                    owner.sendMessage(getMessage("pet-level-up").replace("{level}", String.valueOf(level)));
                    pet.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, pet.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5);
                    pet.getWorld().playSound(pet.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);

                    if (chestFeatureEnabled) {
                        double newHealth = pet.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
                        // Fires only on the level where max health first reaches the threshold.
                        // With base 20, bonus 2 and threshold 30, moving from level 5 (28) to
                        // level 6 (30) triggers it.
                        if (newHealth >= chestRequiredHealth && oldHealth < chestRequiredHealth) {
                            owner.sendMessage(getMessage("pet-now-strong-enough-for-chest").replace("{health}", String.valueOf(chestRequiredHealth)));
                        }
                    }
                } else {
                    owner.sendMessage(getMessage("kill-progress").replace("{kills}", String.valueOf(kills)).replace("{required_kills}", String.valueOf(requiredKills)));
                }
                // Saved only on the path where the pet is loaded and its owner is online.
                savePetData();
            }
        }

        // Data is dropped whether or not the owner is online; only an online owner is told.
        if (event.getEntity() instanceof Wolf pet && pet.isTamed() && pet.getOwner() != null) {
            UUID petId = pet.getUniqueId();
            // Removal also drops the pet from its owner's list, which frees a slot for the pet
            // limit.
            if (petLevels.containsKey(petId)) {
                removePetData(petId, pet.getOwner().getUniqueId());
                savePetData();
                if (pet.getOwner() instanceof Player owner) owner.sendMessage(getMessage("pet-died"));
            }
        }
    }

    /**
     * Initializes a newly tamed wolf with default values and enforces the maximum pet limit.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTame(EntityTameEvent event) {
        // Also called directly from onPlayerRebindPet with a constructed event, so rebound wolves
        // go through the same limit check and initialization.
        if (event.getEntity() instanceof Wolf wolf && event.getOwner() instanceof Player player) {
            UUID playerId = player.getUniqueId();
            UUID petId = wolf.getUniqueId();
            List<UUID> pets = playerPets.getOrDefault(playerId, new ArrayList<>());
            // With the default limit of 3, an owner already holding 3 registered pets cannot tame
            // a fourth. The event is cancelled and the wolf stays untamed.
            if (pets.size() >= maxPetsPerPlayer) {
                player.sendMessage(getMessage("max-pets-reached").replace("{max_pets}", String.valueOf(maxPetsPerPlayer)));
                event.setCancelled(true);
                return;
            }
            // Create a mutable list if it was immutable
            List<UUID> mutablePets = new ArrayList<>(pets);
            mutablePets.add(petId);
            playerPets.put(playerId, mutablePets);

            // Every counter is set explicitly, so savePetData writes all fields for a new pet.
            petLevels.put(petId, 1);
            petKills.put(petId, 0);
            petDamageLevels.put(petId, 0);
            petDamageExp.put(petId, 0);
            petSpeedLevels.put(petId, 0);
            petSpeedProgress.put(petId, 0);

            // Sets a level-1 pet to baseMaxHealth and base speed, and fills its health.
            applyPetAttributes(wolf);
            player.sendMessage(getMessage("pet-tamed"));
            savePetData();
        }
    }

    /**
     * Allows players to upgrade a pet's damage by right-clicking it with a specific item.
     */
    @EventHandler
    public void onPetDamageUpgrade(PlayerInteractEntityEvent event) {
        // Shares PlayerInteractEntityEvent with onPlayerRebindPet; this handler acts only when the
        // main-hand item is damageUpgradeItem.
        if (event.getRightClicked() instanceof Wolf pet && pet.isTamed() && pet.getOwner() instanceof Player) {
            // Check if the player interacting is the owner
            if (!pet.getOwner().getUniqueId().equals(event.getPlayer().getUniqueId())) return;

            Player player = event.getPlayer();
            ItemStack item = player.getInventory().getItemInMainHand();

            if (item.getType() != damageUpgradeItem) return;
            // Cancelling stops the vanilla interaction for this click, so the item is used only as
            // upgrade material.
            event.setCancelled(true);

            UUID petId = pet.getUniqueId();
            int currentLevel = petDamageLevels.getOrDefault(petId, 0);
            // Each click adds one experience point, and exactly one item is consumed below.
            int currentExp = petDamageExp.getOrDefault(petId, 0) + 1;

            // With base 5 and multiplier 3, level 0 needs 5 items, level 1 needs 8 and level 2
            // needs 11. No upper limit on the damage level is applied here.
            int requiredExp = damageExpBaseReq + (currentLevel * damageExpMultiplier);

            if (currentExp >= requiredExp) {
                currentLevel++;
                petDamageLevels.put(petId, currentLevel);
                petDamageExp.put(petId, 0);
                player.sendMessage(getMessage("damage-level-up").replace("{level}", String.valueOf(currentLevel)));
                pet.getWorld().playSound(pet.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0f, 1.5f);
            } else {
                petDamageExp.put(petId, currentExp);
                player.sendMessage(getMessage("damage-progress").replace("{exp}", String.valueOf(currentExp)).replace("{required_exp}", String.valueOf(requiredExp)));
            }

            // One item is taken whether or not the pet levels up.
            item.setAmount(item.getAmount() - 1);
            savePetData();
        }
    }

    /**
     * Allows players to upgrade a pet's speed by splashing it with a Speed Potion.
     * Requires a quadratic number of hits ((level + 1)^2) to upgrade.
     */
    @EventHandler
    public void onPetSpeedUpgrade(PotionSplashEvent event) {
        // Check if the potion is a speed potion
        boolean hasSpeed = event.getPotion().getEffects().stream().anyMatch(effect -> effect.getType().equals(PotionEffectType.SPEED));
        // Checks the potion's own effect list, so any splash potion carrying Speed counts,
        // whatever its strength.
        if (!hasSpeed) return;

        // Loop through all creatures affected by the splash
        for (LivingEntity entity : event.getAffectedEntities()) {
            // Every tamed wolf in the splash whose owner is online is affected, not only the
            // thrower's pets. Messages go to each wolf's owner.
            if (entity instanceof Wolf pet && pet.isTamed() && pet.getOwner() instanceof Player player) {

                UUID petId = pet.getUniqueId();
                int currentLevel = petSpeedLevels.getOrDefault(petId, 0);

                // Check if the pet is already at max level
                if (currentLevel >= speedMaxLevel) {
                    // Prevent spamming the notification
                    if (!recentlyNotified.contains(player.getUniqueId())) {
                        player.sendMessage(getMessage("speed-max-level"));
                        recentlyNotified.add(player.getUniqueId());
                        // Remove from cache after 2 seconds (40 ticks)
                        Bukkit.getScheduler().runTaskLater(plugin, () -> recentlyNotified.remove(player.getUniqueId()), 40L);
                    }
                    continue; // Skip to the next affected entity
                }

                // Increment progress
                int currentProgress = petSpeedProgress.getOrDefault(petId, 0);
                currentProgress++; // Apply one hit worth of progress

                // Calculate quadratic cost
                int progressNeeded = (currentLevel + 1) * (currentLevel + 1); // e.g., (0+1)^2=1, (1+1)^2=4, (2+1)^2=9

                // Reaching speedMaxLevel 7 from 0 takes 1+4+9+16+25+36+49 = 140 splashes in total.
                if (currentProgress >= progressNeeded) {
                    // Level up
                    currentLevel++;
                    petSpeedLevels.put(petId, currentLevel);
                    // Reset progress
                    petSpeedProgress.put(petId, 0);

                    // applyPetAttributes also resets current health to the new maximum, so a speed
                    // level-up refills the pet's health.
                    applyPetAttributes(pet); // Immediately apply new speed

                    player.sendMessage(getMessage("speed-level-up").replace("{level}", String.valueOf(currentLevel)));
                    pet.getWorld().playSound(pet.getLocation(), Sound.ENTITY_WITCH_DRINK, 1.0f, 1.2f);

                } else {
                    // Not enough yet, store the progress
                    petSpeedProgress.put(petId, currentProgress);
                    player.sendMessage(getMessage("speed-progress")
                            .replace("{progress}", String.valueOf(currentProgress))
                            .replace("{required_progress}", String.valueOf(progressNeeded)));
                }

                // Saves once for each affected wolf, so one splash covering several pets rewrites
                // the file several times.
                savePetData(); // Save progress
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onWolfBreed(EntityBreedEvent event) {
        // Cancels breeding once the breeder already holds the maximum number of registered pets.
        // The breeding puppy would otherwise count against that limit only if it were later
        // registered.
        if (event.getEntity() instanceof Wolf && event.getBreeder() instanceof Player player) {
            List<UUID> pets = playerPets.getOrDefault(player.getUniqueId(), Collections.emptyList());
            if (pets.size() >= maxPetsPerPlayer) {
                event.setCancelled(true);
                // The notice is throttled to one per 40 ticks per player, because repeated feeding
                // attempts fire this event again.
                if (!recentlyNotified.contains(player.getUniqueId())) {
                    player.sendMessage(getMessage("cant-breed-max-pets").replace("{max_pets}", String.valueOf(maxPetsPerPlayer)));
                    recentlyNotified.add(player.getUniqueId());
                    Bukkit.getScheduler().runTaskLater(plugin, () -> recentlyNotified.remove(player.getUniqueId()), 40L);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Catches puppies from breeding that onWolfBreed did not stop. For example, the breeder
        // may differ from the parents' owner.
        if (event.getEntity() instanceof Wolf babyWolf && event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BREEDING) {
            Player potentialOwner = null;
            // The owner is taken from the first tamed, player-owned wolf found within 5 blocks. If
            // several qualify, the iteration order of getNearbyEntities decides which one.
            for (Entity nearbyEntity : babyWolf.getNearbyEntities(5, 5, 5)) {
                if (nearbyEntity instanceof Wolf parentWolf && parentWolf.isTamed() && parentWolf.getOwner() instanceof Player) {
                    potentialOwner = (Player) parentWolf.getOwner();
                    break;
                }
            }
            if (potentialOwner != null) {
                List<UUID> pets = playerPets.getOrDefault(potentialOwner.getUniqueId(), Collections.emptyList());
                if (pets.size() >= maxPetsPerPlayer) {
                    // Cancelling the spawn means the puppy never appears.
                    event.setCancelled(true);
                    if (potentialOwner.isOnline()) {
                        potentialOwner.sendMessage(getMessage("extra-puppy-removed").replace("{max_pets}", String.valueOf(maxPetsPerPlayer)));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerRebindPet(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (!(event.getRightClicked() instanceof Wolf wolf)) return;
        // A bone in the main hand is the rebind trigger. Any other item leaves the click to other
        // handlers.
        if (player.getInventory().getItemInMainHand().getType() != Material.BONE) return;

        if (!wolf.isTamed() || !wolf.getOwner().getUniqueId().equals(player.getUniqueId())) return;

        // Cancelled only after the ownership check, so clicks on other players' wolves keep
        // vanilla behaviour.
        event.setCancelled(true);
        UUID petId = wolf.getUniqueId();

        // A tracked pet only has its attributes pushed again; an untracked owned wolf is
        // registered as a fresh level-1 pet.
        if (petLevels.containsKey(petId)) {
            applyPetAttributes(wolf);
            player.sendMessage(getMessage("attributes-reapplied"));
        } else {
            List<UUID> pets = playerPets.getOrDefault(player.getUniqueId(), new ArrayList<>());
            // Checked here so the player gets the rebind-specific message; onTame repeats the same
            // check.
            if (pets.size() >= maxPetsPerPlayer) {
                player.sendMessage(getMessage("rebind-failed-max-pets").replace("{max_pets}", String.valueOf(maxPetsPerPlayer)));
                return;
            }
            onTame(new EntityTameEvent(wolf, player));
        }
        // Reached on both successful paths, but not when the limit check returns early.
        wolf.getWorld().spawnParticle(Particle.HEART, wolf.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Entities loaded with a chunk are reapplied their stored health and speed. Each one is
        // also healed to full, as applyPetAttributes sets health.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Wolf wolf && wolf.isTamed() && petLevels.containsKey(wolf.getUniqueId())) {
                applyPetAttributes(wolf);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only wolves in the joining player's current world are searched. Pets in other worlds get
        // their attributes on chunk load or rebind.
        player.getWorld().getEntitiesByClass(Wolf.class).stream()
                .filter(Tameable::isTamed)
                .filter(wolf -> wolf.getOwner() != null && player.getUniqueId().equals(wolf.getOwner().getUniqueId()))
                .filter(wolf -> petLevels.containsKey(wolf.getUniqueId()))
                .forEach(this::applyPetAttributes);
    }

    /**
     * Applies all stat bonuses (health, speed) from upgrades to a pet.
     */
    private void applyPetAttributes(Wolf wolf) {
        // Untracked wolves fall back to level 1 and speed level 0, which gives base values.
        UUID petId = wolf.getUniqueId();
        int level = petLevels.getOrDefault(petId, 1);
        // Health grows linearly from level 1. With base 20 and bonus 2, level 4 gives 20 + 3*2 =
        // 26.
        double newMaxHealth = baseMaxHealth + ((level - 1) * healthBonusPerLevel);
        petMaxHealth.put(petId, newMaxHealth);
        Objects.requireNonNull(wolf.getAttribute(Attribute.GENERIC_MAX_HEALTH)).setBaseValue(newMaxHealth);
        // Every caller therefore also restores the pet to full health.
        wolf.setHealth(newMaxHealth);

        int speedLevel = petSpeedLevels.getOrDefault(petId, 0);
        double baseSpeed = 0.3; // Vanilla base speed
        // Formula: base + (level * bonus_per_level)
        double newSpeed = baseSpeed + (speedLevel * speedBonusPerLevel);

        Objects.requireNonNull(wolf.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED)).setBaseValue(newSpeed);

        lastLocations.put(petId, wolf.getLocation());
    }

    /**
     * Clears every per-pet map except pendingPetKills, whose marks expire on their own after one
     * tick.
     */
    private void removePetData(UUID petId, UUID ownerId) {
        petLevels.remove(petId);
        petKills.remove(petId);
        petSpeedLevels.remove(petId);
        petSpeedProgress.remove(petId);
        petDamageLevels.remove(petId);
        petDamageExp.remove(petId);
        petMaxHealth.remove(petId);
        lastLocations.remove(petId);
        // An owner whose last pet is removed keeps an entry with an empty list, which savePetData
        // still writes.
        List<UUID> ownerPets = playerPets.get(ownerId);
        if (ownerPets != null) {
            // Create a mutable list if it was immutable
            List<UUID> mutablePets = new ArrayList<>(ownerPets);
            mutablePets.remove(petId);
            playerPets.put(ownerId, mutablePets);
        }
    }

    /**
     * Public counterpart of removePetData that also persists the removal at once.
     */
    public void fullyRemovePet(UUID petId, UUID ownerId) {
        removePetData(petId, ownerId);
        savePetData();
    }

    /**
     * Saves all current pet data from memory to the pets.yml file.
     */
    public void savePetData() {
        // Every top-level section is wiped first, so pets and players no longer in memory
        // disappear from the file.
        for (String key : petsConfig.getKeys(false)) {
            petsConfig.set(key, null);
        }
        // Only pets present in petLevels are written. Values held in other maps for a pet without
        // a level are not saved.
        for (UUID petId : petLevels.keySet()) {
            String path = "pets." + petId.toString();
            petsConfig.set(path + ".level", petLevels.get(petId));
            if (petKills.containsKey(petId)) petsConfig.set(path + ".kills", petKills.get(petId));
            if (petDamageLevels.containsKey(petId)) petsConfig.set(path + ".damageLevel", petDamageLevels.get(petId));
            if (petDamageExp.containsKey(petId)) petsConfig.set(path + ".damageExp", petDamageExp.get(petId));
            if (petSpeedLevels.containsKey(petId)) petsConfig.set(path + ".speedLevel", petSpeedLevels.get(petId));
            if (petSpeedProgress.containsKey(petId))
                petsConfig.set(path + ".speedProgress", petSpeedProgress.get(petId));
            if (petMaxHealth.containsKey(petId)) petsConfig.set(path + ".maxHealth", petMaxHealth.get(petId));
        }
        for (Map.Entry<UUID, List<UUID>> entry : playerPets.entrySet()) {
            List<String> petIdStrings = entry.getValue().stream().map(UUID::toString).toList();
            petsConfig.set("players." + entry.getKey().toString() + ".pets", petIdStrings);
        }
        try {
            // The whole file is rewritten on each call. On IOException the in-memory maps stay as
            // they are and only a log entry records the failure.
            petsConfig.save(petsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save pets.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Loads pet data from the pets.yml file into memory.
     */
    public void loadPetData() {
        // With no file yet, the maps are left untouched rather than cleared.
        if (!petsFile.exists()) return;

        // Clear old data before loading
        petLevels.clear();
        petKills.clear();
        petDamageLevels.clear();
        petDamageExp.clear();
        petSpeedLevels.clear();
        petSpeedProgress.clear();
        petMaxHealth.clear();
        playerPets.clear();

        if (petsConfig.isConfigurationSection("pets")) {
            for (String petIdStr : petsConfig.getConfigurationSection("pets").getKeys(false)) {
                try {
                    UUID petId = UUID.fromString(petIdStr);
                    String path = "pets." + petIdStr;
                    // Missing fields load as the same defaults onTame would set, and maxHealth
                    // falls back to baseMaxHealth.
                    petLevels.put(petId, petsConfig.getInt(path + ".level", 1));
                    petKills.put(petId, petsConfig.getInt(path + ".kills", 0));
                    petDamageLevels.put(petId, petsConfig.getInt(path + ".damageLevel", 0));
                    petDamageExp.put(petId, petsConfig.getInt(path + ".damageExp", 0));
                    petSpeedLevels.put(petId, petsConfig.getInt(path + ".speedLevel", 0));
                    petSpeedProgress.put(petId, petsConfig.getInt(path + ".speedProgress", 0));
                    petMaxHealth.put(petId, petsConfig.getDouble(path + ".maxHealth", baseMaxHealth));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Found invalid UUID in pets.yml: " + petIdStr);
                }
            }
        }

        if (petsConfig.isConfigurationSection("players")) {
            for (String playerIdStr : petsConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(playerIdStr);
                    List<String> petIdStrings = petsConfig.getStringList("players." + playerIdStr + ".pets");
                    // One bad UUID in a player's list makes fromString throw, and the catch below
                    // then skips that player's whole list.
                    List<UUID> petIds = petIdStrings.stream().map(UUID::fromString).toList();
                    // Use an ArrayList to ensure it's mutable
                    playerPets.put(playerId, new ArrayList<>(petIds));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Found invalid player UUID in pets.yml: " + playerIdStr);
                }
            }
        }
    }

    // --- Public Getters for other classes ---
    public List<UUID> getPlayerPets(UUID playerId) {
        // Returns the stored list itself, or a shared empty list for unknown players.
        return playerPets.getOrDefault(playerId, Collections.emptyList());
    }

    public int getPetLevel(UUID petId) {
        // Level 1 for unknown pets, the same default applyPetAttributes uses.
        return petLevels.getOrDefault(petId, 1);
    }

    public int getDamageLevel(UUID petId) {
        return petDamageLevels.getOrDefault(petId, 0);
    }

    public int getSpeedLevel(UUID petId) {
        return petSpeedLevels.getOrDefault(petId, 0);
    }

    public Location getLastLocation(UUID petId) {
        // Null until applyPetAttributes has run for the pet since the plugin started, and again
        // after the pet's data is removed.
        return lastLocations.get(petId);
    }
}
