// Stand-in for the Bukkit server API.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: it loads plug-ins from plugin.yml, dispatches commands and keeps worlds, players and
 * time. Worlds and players outlive a restart, as a saved world would.
 */
public class Server {

    private final File folder;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private PluginManager pluginManager = new PluginManager();
    private BukkitScheduler scheduler = new BukkitScheduler();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.dispatchCommand(server.getConsoleSender(), line);
        }
        server.stop();
    }

    // Reads plugin.yml through the plug-in's class loader, creates the main class and enables it.
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each command's usage is taken here; Bukkit's loader also reads aliases, description
        // and permission from plugin.yml.
        declared.forEach((command, values) -> commands.put(command, new Command(command, values == null ? null : (String) values.get("usage"), plugin)));
        plugins.add(plugin);
        // onEnable follows straight away with no onLoad call, unlike Bukkit, which calls onLoad on
        // every plug-in before enabling.
        plugin.onEnable();
        return plugin;
    }

    // Disables the plug-ins; their listeners, commands and tasks go with them.
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        commands.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
    }

    public void restart() throws Exception {
        List<JavaPlugin> old = new ArrayList<>(plugins);
        stop();
        for (JavaPlugin plugin : old) load(plugin.getClass().getClassLoader());
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        // An unknown name creates a new world here; Bukkit's getWorld returns null for a world
        // that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public Entity getEntity(UUID id) {
        return worlds.values().stream().flatMap(w -> w.getEntities().stream())
                .filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    // Online players only, as the real lookup by id.
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    // The same name is the same player, so a player who joins again keeps its id and inventory.
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, n -> new Player(n, new Location(getWorld("world"), 0, 64, 0)));
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }
}
