// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
}
