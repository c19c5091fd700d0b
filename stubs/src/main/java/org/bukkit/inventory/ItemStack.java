// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private String displayName;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * Only a display name counts here; Bukkit counts any meta.
     */
    public boolean hasItemMeta() {
        return displayName != null;
    }

    /** A copy, as on a server: changes count once it is set back with setItemMeta. */
    public ItemMeta getItemMeta() {
        Meta meta = new Meta();
        meta.displayName = displayName;
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        displayName = meta.hasDisplayName() ? meta.getDisplayName() : null;
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String displayName;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }
    }
}
