// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

import net.md_5.bungee.api.chat.BaseComponent;

/**
 * A player keeps every message it was sent: strings as they are, components as legacy text and,
 * in getComponents, as components.
 */
public class Player extends LivingEntity implements CommandSender, AnimalTamer, HumanEntity, ProjectileSource {

    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private final List<BaseComponent> components = new ArrayList<>();
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private Inventory openInventory;

    // The id comes from the name, so the same name is the same player after a restart.
    public Player(String name, Location location) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * An op has every permission here; in Bukkit an op gets only permissions whose default
     * includes ops, and a non-op also gets those that default to true.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<BaseComponent> getComponents() {
        return components;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(BaseComponent component) {
            components.add(component);
            messages.add(component.toLegacyText());
        }
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        inventory.getViewers().add(this);
    }

    /**
     * Null when nothing is open; Bukkit's returns an InventoryView, which is the player's own
     * crafting view when no other inventory is open.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    @Override
    public void closeInventory() {
        Inventory closed = openInventory;
        openInventory = null;
        if (closed != null) {
            closed.getViewers().remove(this);
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        }
    }

    public void quit() {
        online = false;
    }

    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    public PlayerInteractEntityEvent rightClick(Entity entity) {
        return Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(this, entity));
    }

    // Unless the tame is cancelled, the wolf becomes this player's.
    public void tame(Wolf wolf) {
        if (!Bukkit.getPluginManager().callEvent(new EntityTameEvent(wolf, this)).isCancelled()) wolf.setOwner(this);
    }
}
