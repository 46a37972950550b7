/*
 * Before each test a handler is hooked onto the shared "UpgradeMyDog" logger, a Server is built
 * over a JUnit temporary folder, the plug-in is loaded through the test's class loader, and
 * "Owner" joins world "world". After each test the server is stopped and the handler unhooked.
 * Subclasses assert on the captured log lines, the YAML files under plugins/UpgradeMyDog and each
 * player's chat, and use the helpers to tame, level and equip pets.
 */
package brireria.upgradeMyDog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in as the server does, from plugin.yml in a fresh server folder, with one
 * player online; the tests then act as the players and the world.
 */
public abstract class PluginTest {

    /**
     * Logger.getLogger hands back one instance per name, so a handler added here receives every
     * record logged under "UpgradeMyDog", whoever logs it.
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("UpgradeMyDog");

    @TempDir
    protected File folder;
    protected Server server;
    protected World world;
    protected Player owner;
    /**
     * Holds raw record messages: getMessage does not fill in parameters, so assertions compare
     * against the text exactly as it was logged.
     */
    protected final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        // Added before load so the enable messages are caught. The logger is static and shared, so
        // stopServer must remove the handler, or earlier tests' handlers would keep filling their
        // old lists.
        PLUGIN_LOGGER.addHandler(logHandler);
        server = new Server(folder);
        // The test class loader must find plugin.yml as a resource; Server.load throws if it is
        // absent.
        server.load(getClass().getClassLoader());
        world = server.getWorld("world");
        // join fires a PlayerJoinEvent after the plug-in is enabled, so its join handling runs for
        // this player.
        owner = server.join("Owner");
    }

    @AfterEach
    void stopServer() {
        // stop calls onDisable and then replaces the plugin manager and scheduler, so no listener
        // or scheduled task carries into the next test.
        server.stop();
        PLUGIN_LOGGER.removeHandler(logHandler);
    }

    protected File dataFile(String name) {
        // Matches the folder Server.load gives the plug-in, which is "plugins/" plus the name
        // declared in plugin.yml.
        return new File(folder, "plugins/UpgradeMyDog/" + name);
    }

    protected YamlConfiguration data(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    // Edits config.yml as an admin would; a restart or a reload then reads it.
    protected void setConfig(String path, Object value) throws IOException {
        // Read from disk on every call, so successive setConfig calls build on one another instead
        // of overwriting earlier edits.
        YamlConfiguration config = data("config.yml");
        config.set(path, value);
        config.save(dataFile("config.yml"));
    }

    protected Wolf tamedWolf() {
        // Block (2, 64, 2) lies in chunk (0, 0), which DogListenerTest loads to reapply levels,
        // and /petinfo reports it as X:2 Y:64 Z:2.
        Wolf wolf = new Wolf(new Location(world, 2, 64, 2));
        owner.tame(wolf);
        return wolf;
    }

    // Each victim dies from the pet's single hit.
    protected static void kill(Wolf pet, int victims) {
        // A fresh victim for every kill, so no kill depends on damage left over from an earlier
        // hit.
        for (int i = 0; i < victims; i++) new LivingEntity(pet.getLocation()).damage(20, pet);
    }

    // 5 + 8 + 11 + 14 + 17 kills reach level 6: 30 max health, enough for a chest.
    protected Wolf strongPet() {
        Wolf pet = tamedWolf();
        kill(pet, 55);
        return pet;
    }

    protected static void hold(Player player, Material type, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    protected static double maxHealth(LivingEntity entity) {
        // Reads the base value, which the plug-in sets, rather than a value with modifiers.
        return entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    protected static String last(Player player) {
        // Colour codes are stripped so assertions compare plain text. Throws if the player has
        // received no message yet.
        return ChatColor.stripColor(player.getMessages().get(player.getMessages().size() - 1));
    }

    protected static long count(Player player, String text) {
        // Counts messages, not occurrences: a message holding the text twice counts once.
        return player.getMessages().stream().filter(m -> ChatColor.stripColor(m).contains(text)).count();
    }
}
