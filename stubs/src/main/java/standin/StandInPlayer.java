// Stand-in for a player on a Bukkit server (stubs/, see README): it tells the server's output what the
// plug-in does to it, one line each, colour codes stripped.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer implements Player {
    private final Server server;
    private final String name;
    private final UUID id;
    /** The player's own inventory, open whenever no menu is. */
    private final InventoryView own;
    Location location;
    InventoryView view;

    StandInPlayer(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
        // Derived from the name as an offline-mode server does, so saved data matches after a restart.
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        own = new InventoryView(new Server.Menu("Crafting", new ItemStack[5]), this, "Crafting");
        view = own;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void sendMessage(String message) {
        say(": " + ChatColor.stripColor(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        say(" sees title: " + ChatColor.stripColor(title) + " / " + ChatColor.stripColor(subtitle));
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Inventories not built as Server.Menu throw here; Bukkit opens any.
        Server.Menu menu = (Server.Menu) inventory;
        view = new InventoryView(menu, this, menu.title());
        StringJoiner slots = new StringJoiner(", ");
        for (int i = 0; i < menu.getSize(); i++) {
            ItemStack item = menu.getItem(i);
            if (item != null) {
                slots.add(i + " " + (item.hasItemMeta() ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : item.getType()));
            }
        }
        say(" opens " + ChatColor.stripColor(menu.title()) + ": " + slots);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != own) {
            say(" closes " + ChatColor.stripColor(view.getTitle()));
            view = own;
        }
    }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds here, while Bukkit's teleport returns false when cancelled or failed.
        location = to;
        say(" teleports to " + to);
        return true;
    }

    private void say(String line) {
        server.out.accept(name + line);
    }
}
