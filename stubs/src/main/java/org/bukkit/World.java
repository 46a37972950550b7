// Stand-in for the Bukkit server API.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    // Dropped stacks stay here, where a caller can read them.
    private final List<ItemStack> drops = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    /**
     * Only keeps the stack in drops and logs it; Bukkit's spawns an Item entity at the spot and
     * returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item);
        log("drops " + item + " at " + location);
    }

    /**
     * Only logs; Bukkit's shows the particles to players nearby.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        log(count + " " + particle + " at " + location);
    }

    /**
     * Only logs, ignoring volume and pitch; Bukkit's plays the sound to players nearby.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        log(sound + " at " + location);
    }

    private void log(String line) {
        Logger.getLogger(name).info(line);
    }

    public void loadChunk(int x, int z) {
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
    }

    public void splashPotion(ThrownPotion potion, Collection<LivingEntity> affected) {
        Bukkit.getPluginManager().callEvent(new PotionSplashEvent(potion, affected));
    }

    // The puppy spawns by the mother unless the breed or its spawn is cancelled; then it is gone.
    public Wolf breed(Wolf mother, Player breeder) {
        Wolf puppy = new Wolf(mother.getLocation());
        if (Bukkit.getPluginManager().callEvent(new EntityBreedEvent(puppy, breeder)).isCancelled()
                || Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent(puppy, CreatureSpawnEvent.SpawnReason.BREEDING)).isCancelled()) {
            puppy.remove();
            return null;
        }
        return puppy;
    }
}
