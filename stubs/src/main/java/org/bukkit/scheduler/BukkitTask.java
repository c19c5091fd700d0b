// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
