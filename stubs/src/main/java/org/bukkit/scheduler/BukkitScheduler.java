// Stand-in for the Bukkit server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

// Time moves only when the host calls tick: 20 ticks a second.
public class BukkitScheduler {

    private record Task(long due, Runnable runnable) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long now;

    public void runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        tasks.add(new Task(now + Math.max(1, delay), runnable));
    }

    public void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            now++;
            List<Task> due = tasks.stream().filter(t -> t.due() <= now).toList();
            tasks.removeAll(due);
            due.forEach(t -> t.runnable().run());
        }
    }
}
