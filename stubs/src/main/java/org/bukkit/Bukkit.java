// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

/** Answers from the one running stand-in server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.online.values();
    }

    /**
     * This lookup is case-sensitive here. Bukkit's getPlayerExact ignores case.
     */
    public static Player getPlayerExact(String name) {
        return server.online.get(name);
    }

    public static Player getPlayer(UUID id) {
        return server.online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * The owner is dropped here. Bukkit keeps it as the inventory's holder.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Server.Menu(title, new ItemStack[size]);
    }
}
