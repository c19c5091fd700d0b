// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, EMERALD, GREEN_STAINED_GLASS_PANE, PLAYER_HEAD, RED_STAINED_GLASS_PANE, REDSTONE
}
