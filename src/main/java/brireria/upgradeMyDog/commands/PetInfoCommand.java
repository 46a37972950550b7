/*
 * Lets a player list their upgraded wolves and remove one in two steps. A plain call prints, per
 * pet, a name line with a clickable red [-], then health, damage, speed, chest and last-location
 * lines. Clicking [-] runs /petinfo remove_confirm <uuid>, which records a pending removal for
 * that player and starts a timeout timer. /petinfo confirm then deletes the pet through the pet
 * listener and the chest manager and despawns the wolf if it is loaded. Pending removals live only
 * in memory, one per player, and a new request replaces the old one.
 */
package brireria.upgradeMyDog.commands;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import brireria.upgradeMyDog.UpgradeMyDog;
import brireria.upgradeMyDog.listeners.DogChestManager;
import brireria.upgradeMyDog.listeners.DogListener;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.scheduler.BukkitRunnable;

public class PetInfoCommand implements CommandExecutor {

    private final UpgradeMyDog plugin;
    private final DogListener dogListener;
    private final DogChestManager dogChestManager;
    /**
     * Maps a player UUID to the pet UUID waiting for /petinfo confirm, so each player holds at
     * most one pending removal.
     */
    private final Map<UUID, UUID> pendingRemovals = new HashMap<>();

    public PetInfoCommand(UpgradeMyDog plugin) {
        this.plugin = plugin;
        this.dogListener = plugin.getDogListener();
        this.dogChestManager = plugin.getDogChestManager();
    }
    
    /**
     * Resolves messages.<key> from the live config, swaps each placeholder text such as {value}
     * for its value by literal replace, then turns & codes into colors. A missing key yields a red
     * "Missing message" line instead of null, and no prefix is added here.
     */
    private String getMessage(String key, Map<String, String> replacements) {
        String msg = plugin.getConfig().getString("messages." + key, "&cMissing message: " + key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            msg = msg.replace(entry.getKey(), entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getMessage("command-only-for-players", Collections.emptyMap()));
            return true;
        }

        Player player = (Player) sender;

        // Subcommand matching is case-insensitive; anything that does not match these two exact
        // shapes, including extra arguments, falls through to the pet list.
        if (args.length == 2 && args[0].equalsIgnoreCase("remove_confirm")) {
            return handleRemovalConfirmationRequest(player, args[1]);
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            return handleRemovalConfirmation(player);
        }

        return displayPetInfo(player);
    }

    private boolean displayPetInfo(Player player) {
        List<UUID> pets = dogListener.getPlayerPets(player.getUniqueId());
        String prefix = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("plugin-settings.prefix"));

        if (pets == null || pets.isEmpty()) {
            player.sendMessage(prefix + getMessage("no-pets-found", Collections.emptyMap()));
            return true;
        }

        player.sendMessage(prefix + getMessage("your-pets-header", Collections.emptyMap()));

        for (UUID petId : pets) {
            int level = dogListener.getPetLevel(petId);
            int damageLvl = dogListener.getDamageLevel(petId);
            int speedLvl = dogListener.getSpeedLevel(petId);
            String name = getMessage("pet-info-name", Collections.emptyMap());
            // These fallbacks are shown when the wolf is not currently loaded, since
            // Bukkit.getEntity then finds nothing; with a loaded wolf the attribute base values
            // replace them.
            double currentMaxHealth = 20.0;
            double currentSpeed = 0.3;

            Entity petEntity = Bukkit.getEntity(petId);
            if (petEntity instanceof Wolf) {
                Wolf wolf = (Wolf) petEntity;
                name = wolf.getCustomName() != null ? ChatColor.stripColor(wolf.getCustomName()) : name;
                // The base value is read, so attribute modifiers do not show up in the listing.
                currentMaxHealth = Objects.requireNonNull(wolf.getAttribute(Attribute.GENERIC_MAX_HEALTH)).getBaseValue();
                currentSpeed = Objects.requireNonNull(wolf.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED)).getBaseValue();
            }

            TextComponent message = new TextComponent(ChatColor.GRAY + "- " + ChatColor.YELLOW + name + ChatColor.GRAY + " (Lvl " + level + ") ");
            TextComponent removeButton = new TextComponent(ChatColor.RED + "[-]");
            removeButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(getMessage("hover-remove-pet", Collections.emptyMap()))}));
            // The click runs the first removal step for this exact pet, with the UUID passed
            // through chat as text.
            removeButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/petinfo remove_confirm " + petId.toString()));
            message.addExtra(removeButton);
            player.spigot().sendMessage(message);

            TextComponent healthComp = new TextComponent(getMessage("pet-info-health", Map.of("{value}", String.format("%.1f", currentMaxHealth))));
            healthComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(getMessage("hover-health", Collections.emptyMap()))}));
            player.spigot().sendMessage(healthComp);

            // Damage is computed from the stored level rather than read from the wolf: with base
            // 4.0, level 3 and bonus-per-level 1.5, the line shows 4.0 + 3 × 1.5 = 8.5.
            double damageBonus = plugin.getConfig().getDouble("upgrades.damage.bonus-per-level"); 
            double baseDamage = 4.0;
            double totalDamage = baseDamage + (damageLvl * damageBonus);
            TextComponent damageComp = new TextComponent(getMessage("pet-info-damage", Map.of("{value}", String.format("%.1f", totalDamage), "{level}", String.valueOf(damageLvl))));
            // Turns a material name into readable text; for example, IRON_INGOT becomes iron
            // ingot.
            String damageItemName = plugin.getConfig().getString("upgrades.damage.upgrade-item").replace("_", " ").toLowerCase();
            damageComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(getMessage("hover-damage", Map.of("{item_name}", damageItemName)))}));
            player.spigot().sendMessage(damageComp);

            TextComponent speedComp = new TextComponent(getMessage("pet-info-speed", Map.of("{value}", String.format("%.3f", currentSpeed), "{level}", String.valueOf(speedLvl))));
            speedComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(getMessage("hover-speed", Collections.emptyMap()))}));
            player.spigot().sendMessage(speedComp);

            boolean hasChest = dogChestManager.hasChest(petId);
            TextComponent chestComp = new TextComponent(getMessage("pet-info-chest", Map.of("{value}", hasChest ? ChatColor.GREEN + "Yes" : ChatColor.GRAY + "No")));
            // When no chest is attached, the hover text states the chest-feature.required-health
            // threshold the wolf must reach.
            String hoverText = hasChest ? getMessage("hover-chest-yes", Collections.emptyMap()) : getMessage("hover-chest-no", Map.of("{health}", String.valueOf(plugin.getConfig().getDouble("chest-feature.required-health"))));
            chestComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverText)}));
            player.spigot().sendMessage(chestComp);
            
            Location loc = dogListener.getLastLocation(petId);
            // Coordinates and world name come from the listener's recorded last location, so they
            // can be shown even for a wolf that is not loaded.
            String locStr = loc != null ? 
                "X:" + loc.getBlockX() + " Y:" + loc.getBlockY() + " Z:" + loc.getBlockZ() + " (" + loc.getWorld().getName() + ")" : 
                getMessage("pet-info-location-unknown", Collections.emptyMap());
            player.sendMessage(getMessage("pet-info-location", Map.of("{value}", locStr)));
        }
        return true;
    }

    private boolean handleRemovalConfirmationRequest(Player player, String petIdStr) {
        UUID petToRemoveId;
        try {
            // The id normally comes from the clicked text, but a player can type any argument, so
            // a malformed UUID is reported instead of thrown.
            petToRemoveId = UUID.fromString(petIdStr);
        } catch (IllegalArgumentException e) {
            player.sendMessage(dogListener.getMessage("removal-invalid-pet-id"));
            return true;
        }

        // Only pets listed for this player can be queued, so a typed id for another player's wolf
        // is refused.
        if (!dogListener.getPlayerPets(player.getUniqueId()).contains(petToRemoveId)) {
            player.sendMessage(dogListener.getMessage("removal-not-your-pet"));
            return true;
        }

        // Overwrites any earlier pending request from the same player.
        pendingRemovals.put(player.getUniqueId(), petToRemoveId);
        long timeout = plugin.getConfig().getLong("plugin-settings.pet-removal-confirmation-timeout", 30);
        player.sendMessage(dogListener.getMessage("removal-confirmation-request").replace("{pet_id}", petIdStr).replace("{seconds}", String.valueOf(timeout)));

        // The timeout is in seconds and is converted to server ticks at 20 per second, so the
        // default of 30 becomes 600 ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                // This is an identity comparison. Each request parses a fresh UUID object, so a
                // timer from an older request never cancels a newer one, even for the same pet.
                if (pendingRemovals.get(player.getUniqueId()) == petToRemoveId) {
                    pendingRemovals.remove(player.getUniqueId());
                    player.sendMessage(dogListener.getMessage("removal-request-cancelled"));
                }
            }
        }.runTaskLater(plugin, 20L * timeout);
        return true;
    }

    private boolean handleRemovalConfirmation(Player player) {
        // Removing the entry both fetches the pending pet and clears the request, so a second
        // confirm reports that nothing is pending.
        UUID petToRemoveId = pendingRemovals.remove(player.getUniqueId());
        if (petToRemoveId == null) {
            player.sendMessage(dogListener.getMessage("removal-no-pending-request"));
            return true;
        }
        dogListener.fullyRemovePet(petToRemoveId, player.getUniqueId());
        // Stored chest contents are deleted here, not dropped.
        dogChestManager.removeChestData(petToRemoveId);
        player.sendMessage(dogListener.getMessage("removal-success"));
        Entity petEntity = Bukkit.getEntity(petToRemoveId);
        // The entity is only despawned when it is loaded; otherwise only the stored data is
        // cleared.
        if (petEntity instanceof Wolf) {
            petEntity.remove();
            player.sendMessage(dogListener.getMessage("removal-entity-removed"));
        }
        return true;
    }
}
