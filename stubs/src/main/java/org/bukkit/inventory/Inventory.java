// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    int getSize();
}
