/*
 * Bootstraps the plugin. On enable it writes the default config if absent, builds the pet listener
 * and the chest manager, and always registers the listener. It registers the chest manager only
 * when chest-feature.enabled is true, which is the default, and then wires up the petinfo command.
 * On disable it flushes pet data and any open chest inventories. The upgrademydog reload
 * subcommand rereads the config and pushes fresh values into both managers.
 */
package brireria.upgradeMyDog;

import brireria.upgradeMyDog.commands.PetInfoCommand;
import brireria.upgradeMyDog.listeners.DogChestManager;
import brireria.upgradeMyDog.listeners.DogListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpgradeMyDog extends JavaPlugin {

    private DogListener dogListener;
    private DogChestManager dogChestManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        this.dogListener = new DogListener(this);
        // The chest manager is built even when the feature is off, so the hasChest and
        // removeChestData calls made from the petinfo command still have an object to use; only
        // its event handlers stay unregistered.
        this.dogChestManager = new DogChestManager(this);

        getServer().getPluginManager().registerEvents(dogListener, this);
        
        if (getConfig().getBoolean("chest-feature.enabled", true)) {
            getServer().getPluginManager().registerEvents(dogChestManager, this);
            getLogger().info("Dog Chest feature has been enabled.");
        } else {
            getLogger().info("Dog Chest feature is disabled via config.");
        }

        // This must run after both managers exist, because the command's constructor copies them
        // out of the getters below.
        getCommand("petinfo").setExecutor(new PetInfoCommand(this));
        getLogger().info("UpgradeMyDog has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        if (dogListener != null) {
            dogListener.savePetData();
        }
        if (dogChestManager != null && getConfig().getBoolean("chest-feature.enabled", true)) {
            dogChestManager.saveAllOpenChests();
        }
        getLogger().info("UpgradeMyDog has been disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("upgrademydog")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("upgrademydog.reload")) {
                    sender.sendMessage(dogListener.getMessage("no-permission"));
                    return true;
                }

                reloadConfig();
                
                // Tell the main listener to reload its values
                dogListener.loadConfigValues(); 

                if (getConfig().getBoolean("chest-feature.enabled", true)) {
                    dogChestManager.loadConfigValues();
                }
                
                sender.sendMessage(dogListener.getMessage("plugin-reloaded"));
                return true;
            }
        }
        // Returning false for any other command or subcommand makes Bukkit send the command's
        // usage text.
        return false;
    }

    // Getters providing access to the managers for other classes like PetInfoCommand
    public DogListener getDogListener() {
        return dogListener;
    }

    public DogChestManager getDogChestManager() {
        return dogChestManager;
    }
}
