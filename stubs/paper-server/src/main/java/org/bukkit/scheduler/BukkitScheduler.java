// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the main thread, in the order of the tick they are due in and then of scheduling. */
public final class BukkitScheduler {
    private record Task(JavaPlugin plugin, Runnable action, long dueTick) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(final JavaPlugin plugin, final Runnable action) {
        runTaskLater(plugin, action, 1L);
    }

    public void runTaskLater(final JavaPlugin plugin, final Runnable action, final long delayTicks) {
        tasks.add(new Task(plugin, action, currentTick + Math.max(1L, delayTicks)));
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }

    /** Host side: one tick; tasks scheduled while it runs are due in a later tick. */
    public void tick() {
        currentTick++;
        final List<Task> due = tasks.stream().filter(task -> task.dueTick() <= currentTick).toList();
        tasks.removeAll(due);
        for (final Task task : due) {
            try {
                task.action().run();
            } catch (final RuntimeException exception) {
                Bukkit.getLogger().log(Level.SEVERE, "Task of " + task.plugin().getName() + " failed", exception);
            }
        }
    }
}
