/*
 * Gives tamed wolves a storage chest kept in dog_chests.yml under dogs.<wolf uuid>. The owner
 * sneak-right-clicks while holding a chest to attach one, once the wolf's base max health reaches
 * the configured threshold, and sneak-right-clicks again to open it. Contents are rebuilt from the
 * file into a fresh inventory, tracked in openChests while open, and written back on close or on
 * plugin shutdown. When the wolf dies, the contents are dropped on the ground. Config values are
 * cached by loadConfigValues, so config changes take effect only after it runs again.
 */
package brireria.upgradeMyDog.listeners;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class DogChestManager implements Listener {

    private final JavaPlugin plugin;
    private final File chestDataFile;
    private final FileConfiguration chestData;
    /**
     * Maps a wolf UUID to the inventory currently open for it. Close events are matched to entries
     * by object identity, and an entry is dropped once its contents are written back.
     */
    private final Map<UUID, Inventory> openChests = new HashMap<>();
    
    // Config values
    private String msgPrefix;
    private double requiredHealth;
    private int inventorySize;
    private String inventoryTitle;
    private Map<String, String> messages = new HashMap<>();

    public DogChestManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.chestDataFile = new File(plugin.getDataFolder(), "dog_chests.yml");
        // Creates the data folder and an empty file on first run; a creation failure is logged and
        // loading still goes ahead.
        if (!chestDataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                chestDataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create dog_chests.yml!");
                e.printStackTrace();
            }
        }
        this.chestData = YamlConfiguration.loadConfiguration(chestDataFile);
        
        // Load config values on startup
        loadConfigValues();
    }

    // Loads or reloads all needed configuration values
    public void loadConfigValues() {
        FileConfiguration config = plugin.getConfig();
        this.msgPrefix = ChatColor.translateAlternateColorCodes('&', config.getString("plugin-settings.prefix", "&7[&bUpgradeMyDog&7]&r "));
        this.requiredHealth = config.getDouble("chest-feature.required-health", 30.0);
        
        int size = config.getInt("chest-feature.inventory-size", 27);
        // Chest inventories must be a positive multiple of 9 slots. Any other value, for example
        // 30 or 0, falls back to 27, while 54 is kept.
        this.inventorySize = (size > 0 && size % 9 == 0) ? size : 27;
        
        this.inventoryTitle = ChatColor.translateAlternateColorCodes('&', config.getString("chest-feature.inventory-title", "&1Dog's Storage"));

        // Load all messages from config
        messages.clear();
        // Only the direct keys under messages are copied, and the map was just cleared, so a key
        // removed from the config does not linger after a reload.
        if (config.isConfigurationSection("messages")) {
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, config.getString("messages." + key));
            }
        }
    }
    
    private String getMessage(String key) {
        // Unlike the petinfo command's lookup, every message here gets the cached prefix in front.
        return msgPrefix + ChatColor.translateAlternateColorCodes('&', messages.getOrDefault(key, "&cMissing message for key: " + key));
    }

    private void saveData() {
        try {
            chestData.save(chestDataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save dog_chests.yml!");
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onDogInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Wolf)) return;

        Wolf wolf = (Wolf) event.getRightClicked();
        Player player = event.getPlayer();

        // Only the owner of a tamed wolf, and only while sneaking, reaches the chest logic; any
        // other click passes through untouched.
        if (!wolf.isTamed() || wolf.getOwner() == null || !wolf.getOwner().getUniqueId().equals(player.getUniqueId())) {
            return;
        }
        if (!player.isSneaking()) return;

        UUID dogId = wolf.getUniqueId();
        String key = "dogs." + dogId;

        // The presence of the dogs.<uuid> section is what marks a wolf as having a chest.
        if (!chestData.contains(key)) {
            if (player.getInventory().getItemInMainHand().getType() == Material.CHEST) {
                // The event is cancelled as soon as a chest is held, so the click does nothing
                // else to the wolf, whether or not the attach succeeds.
                event.setCancelled(true);
                double maxHealth = Objects.requireNonNull(wolf.getAttribute(Attribute.GENERIC_MAX_HEALTH)).getBaseValue();
                // Compares base max health with the threshold: with the default of 30.0, a wolf at
                // 20.0 is refused and one at 30.0 is accepted.
                if (maxHealth >= requiredHealth) {
                    chestData.set(key + ".attached", true);
                    chestData.set(key + ".contents", new ArrayList<ItemStack>());
                    saveData();
                    player.sendMessage(getMessage("chest-attached"));
                    player.getInventory().removeItem(new ItemStack(Material.CHEST, 1));
                } else {
                    player.sendMessage(getMessage("chest-not-strong-enough").replace("{health}", String.valueOf(requiredHealth)));
                }
            }
        } else {
            event.setCancelled(true);
            // Use config values for inventory size and title
            Inventory inv = Bukkit.createInventory(null, inventorySize, inventoryTitle);
            List<?> rawList = chestData.getList(key + ".contents");
            if (rawList != null) {
                // Slots are restored by index and stop at the current size, so items saved beyond
                // a smaller new size are not loaded. Entries that are not ItemStacks, such as
                // saved empty slots, are skipped.
                for (int i = 0; i < rawList.size() && i < inv.getSize(); i++) {
                    if (rawList.get(i) instanceof ItemStack) {
                        inv.setItem(i, (ItemStack) rawList.get(i));
                    }
                }
            }
            // Recorded so the close handler can tell this inventory apart from any other inventory
            // a player closes.
            openChests.put(dogId, inv);
            player.openInventory(inv);
            player.sendMessage(getMessage("chest-opened"));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inv = event.getInventory();
        UUID dogIdToRemove = null;
        for (Map.Entry<UUID, Inventory> entry : openChests.entrySet()) {
            // Compared by reference, since every open builds a new inventory object for one wolf.
            if (entry.getValue() == inv) {
                // getContents keeps empty slots as nulls, so each item stays at its slot index
                // when the chest is reloaded.
                List<ItemStack> items = new ArrayList<>(Arrays.asList(inv.getContents()));
                chestData.set("dogs." + entry.getKey().toString() + ".contents", items);
                saveData();
                dogIdToRemove = entry.getKey();
                break;
            }
        }
        // Removed after the loop rather than inside it, so the map is not changed while it is
        // being iterated.
        if (dogIdToRemove != null) openChests.remove(dogIdToRemove);
    }

    @EventHandler
    public void onDogDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Wolf)) return;
        Wolf wolf = (Wolf) event.getEntity();
        UUID dogId = wolf.getUniqueId();
        String key = "dogs." + dogId;

        if (!chestData.contains(key)) return;
        // A chest still open is closed first: its close event saves what it holds, so the drops
        // below come from the saved contents and nothing is left to take out of it.
        Inventory openChest = openChests.get(dogId);
        // The viewer list is copied because closing an inventory takes the player out of that same
        // list.
        if (openChest != null) new ArrayList<>(openChest.getViewers()).forEach(HumanEntity::closeInventory);
        List<?> rawList = chestData.getList(key + ".contents");
        if (rawList != null) {
            for (Object obj : rawList) {
                if (obj instanceof ItemStack) {
                    ItemStack item = (ItemStack) obj;
                    if (item.getType() != Material.AIR) {
                        wolf.getWorld().dropItemNaturally(wolf.getLocation(), item);
                    }
                }
            }
        }
        // Setting the section to null deletes the wolf's chest entirely, so the items dropped
        // above cannot be restored from the file.
        chestData.set(key, null);
        saveData();
        openChests.remove(dogId);

        AnimalTamer owner = wolf.getOwner();
        if (owner instanceof Player && ((Player) owner).isOnline()) {
            ((Player) owner).sendMessage(getMessage("chest-dog-died"));
        }
    }

    public void saveAllOpenChests() {
        // Called on shutdown. Contents are captured without closing the inventories and written in
        // one save, then tracking is cleared.
        if (openChests.isEmpty()) return;
        plugin.getLogger().info("Saving " + openChests.size() + " open dog chests...");
        for (Map.Entry<UUID, Inventory> entry : openChests.entrySet()) {
            List<ItemStack> items = new ArrayList<>(Arrays.asList(entry.getValue().getContents()));
            chestData.set("dogs." + entry.getKey().toString() + ".contents", items);
        }
        saveData();
        openChests.clear();
    }

    public boolean hasChest(UUID petId) {
        return chestData.contains("dogs." + petId.toString());
    }

    public void removeChestData(UUID petId) {
        if (hasChest(petId)) {
            chestData.set("dogs." + petId.toString(), null);
            saveData();
        }
    }
}
