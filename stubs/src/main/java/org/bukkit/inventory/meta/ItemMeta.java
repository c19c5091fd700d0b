// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);
}
