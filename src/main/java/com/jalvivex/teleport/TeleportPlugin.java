/*
 * Runs a friends system for a Bukkit server: players open chest menus with one command, send and
 * answer friend requests, block others, switch teleporting off for themselves, and teleport to
 * online friends after a five-second countdown. Menu clicks are recognized by the inventory title
 * and the clicked item's color-stripped display name, then routed to per-menu handlers that change
 * in-memory maps and usually reopen the menu so it shows the new state. A teleport is a repeating
 * scheduler task kept in pendingTeleports until it completes or is cancelled by moving, taking
 * damage, attacking, quitting or starting another teleport. Friends, blocks and teleport opt-outs
 * are written to data.yml after each change and on shutdown, and read back on enable; pending
 * requests live only in memory.
 */
package com.jalvivex.teleport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;

public class TeleportPlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Must match the command declared in plugin.yml, otherwise onEnable only logs a warning and
     * the menu cannot be opened.
     */
    private static final String COMMAND_NAME = "freindsgui";
    private static final String MAIN_MENU_TITLE = "Friends Menu";
    private static final String BACK_LABEL = "Back to Menu";
    private static final String TOGGLE_ENABLED_LABEL = "Teleport Enabled";
    private static final String TOGGLE_DISABLED_LABEL = "Teleport Disabled";
    /**
     * Plain titles without color codes; the menus are created with a color prefix, and the click
     * and drag handlers strip colors before looking a title up here.
     */
    private static final Set<String> GUI_TITLES = Set.of(
            MAIN_MENU_TITLE,
            "Online Players",
            "Friend Requests",
            "Your Friends",
            "Block Manager"
    );
    /**
     * A single row of nine slots holds the main menu's five buttons.
     */
    private static final int MAIN_MENU_SIZE = 9;
    /**
     * Six rows; with slot 53 kept for the back button, list menus have slots 0 to 52 for entries.
     */
    private static final int GUI_SIZE = 54;
    private static final int BACK_SLOT = GUI_SIZE - 1;
    /**
     * 100 ticks is the same span as the countdown in startTeleport: five one-second steps of 20
     * ticks each.
     */
    private static final int TELEPORT_DELAY_TICKS = 100;
    private static final String TELEPORT_TITLE = "Teleporting";

    /**
     * Pairs the destination player with the timer task, so every cancel path can stop the timer as
     * it removes the entry.
     */
    private static final class PendingTeleport {
        private final UUID targetId;
        private final BukkitTask task;

        private PendingTeleport(UUID targetId, BukkitTask task) {
            this.targetId = targetId;
            this.task = task;
        }
    }

    /**
     * Players who have switched teleporting off; this blocks both teleports they start and
     * teleports to them.
     */
    private final Set<UUID> teleportDisabled = new HashSet<>();
    /**
     * Keyed by the player being teleported, so each player has at most one countdown running.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    /**
     * Keyed by the recipient; each value holds the players who sent that recipient a request.
     */
    private final Map<UUID, Set<UUID>> pendingRequests = new HashMap<>();
    /**
     * Friendship is stored in both directions, under each player's own set.
     */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    /**
     * Keyed by the player who did the blocking; isBlocked checks both directions.
     */
    private final Map<UUID, Set<UUID>> blocked = new HashMap<>();

    private File dataFile;

    @Override
    public void onEnable() {
        // The same object is both listener and command executor, so all menu and teleport state
        // lives in this one instance.
        Bukkit.getPluginManager().registerEvents(this, this);
        if (getCommand(COMMAND_NAME) != null) {
            getCommand(COMMAND_NAME).setExecutor(this);
        } else {
            getLogger().warning("Command /" + COMMAND_NAME + " is not registered in plugin.yml");
        }
        // dataFile must be set before loadData, because loadData and saveData do nothing while it
        // is null.
        dataFile = new File(getDataFolder(), "data.yml");
        loadData();
    }

    @Override
    public void onDisable() {
        saveData();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any arguments at all get the usage message instead of the menu; returning true in every
        // branch keeps Bukkit from printing its own usage text.
        if (sender instanceof Player player) {
            if (args.length > 0) {
                player.sendMessage(ChatColor.RED + "Usage: /" + COMMAND_NAME);
                return true;
            }
            openMainMenu(player);
            return true;
        }

        sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
        return true;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Menus are identified by title alone, so any inventory view whose stripped title is in
        // GUI_TITLES is treated as one of these menus.
        String title = ChatColor.stripColor(event.getView().getTitle());
        if (!GUI_TITLES.contains(title)) {
            return;
        }

        // Cancelled before any item check, so empty slots and the player's own inventory slots are
        // locked too while a menu is open.
        event.setCancelled(true);

        ItemStack current = event.getCurrentItem();
        if (current == null || !current.hasItemMeta()) {
            return;
        }

        ItemMeta meta = current.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        // Stripping colors lets red or green block-list names and colored toggle labels compare
        // equal to plain names and labels.
        String displayName = ChatColor.stripColor(meta.getDisplayName());
        if (displayName == null || displayName.isEmpty()) {
            return;
        }

        // The back button is handled here for every menu except the main menu, which has no back
        // button.
        if (!MAIN_MENU_TITLE.equals(title) && BACK_LABEL.equals(displayName)) {
            openMainMenu(player);
            return;
        }

        switch (title) {
            case MAIN_MENU_TITLE -> handleMainMenu(player, displayName);
            case "Online Players" -> handleOnlineClick(player, displayName);
            case "Friend Requests" -> handleRequestsClick(player, displayName);
            case "Your Friends" -> handleFriendsClick(player, displayName);
            case "Block Manager" -> handleBlockClick(player, displayName);
            default -> {
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = ChatColor.stripColor(event.getView().getTitle());
        if (!GUI_TITLES.contains(title)) {
            return;
        }

        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Runs on every movement, so the lookup in pendingTeleports is the quick exit for players
        // with no countdown.
        UUID playerId = event.getPlayer().getUniqueId();
        PendingTeleport pending = pendingTeleports.get(playerId);
        if (pending == null) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Only position counts; turning the head changes yaw and pitch but not x, y or z, so
        // looking around keeps the countdown going.
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            cancelPendingTeleport(event.getPlayer(), "Teleport cancelled.");
        }
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        // Covers the player who is hurt; onPlayerHit covers the side dealing the damage.
        if (event.getEntity() instanceof Player player) {
            if (pendingTeleports.containsKey(player.getUniqueId())) {
                cancelPendingTeleport(player, "Teleport cancelled.");
            }
        }
    }

    @EventHandler
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        Player attacker = getAttackingPlayer(event);
        if (attacker == null) {
            return;
        }

        if (pendingTeleports.containsKey(attacker.getUniqueId())) {
            cancelPendingTeleport(attacker, "Teleport cancelled.");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // No reason is passed because the player is leaving and is not sent a message.
        cancelPendingTeleport(event.getPlayer(), null);
    }

    private void handleMainMenu(Player player, String label) {
        switch (label) {
            case "Online Players" -> openOnlineMenu(player);
            case "Friend Requests" -> openInboxMenu(player);
            case "Your Friends" -> openFriendMenu(player);
            case "Block Manager" -> openBlockMenu(player);
            // After the toggle the main menu is reopened so the toggle item shows the new Enabled
            // or Disabled label.
            case "Toggle Teleport", TOGGLE_ENABLED_LABEL, TOGGLE_DISABLED_LABEL -> {
                toggleTeleport(player.getUniqueId());
                openMainMenu(player);
            }
            default -> {
                return;
            }
        }
    }

    private void handleOnlineClick(Player player, String label) {
        // The head's display name is the player's name; a null result means that player left after
        // the menu was built.
        Player target = Bukkit.getPlayerExact(label);
        if (target == null) {
            return;
        }

        if (player.equals(target)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        UUID targetId = target.getUniqueId();
        if (isBlocked(playerId, targetId)) {
            player.sendMessage(ChatColor.RED + "Blocked from " + target.getName());
            return;
        }
        if (areFriends(playerId, targetId)) {
            player.sendMessage(ChatColor.YELLOW + "You are already friends with " + target.getName());
            return;
        }
        // Arguments are recipient then sender: this asks whether the target's inbox already holds
        // a request from the clicker.
        if (hasPendingRequest(targetId, playerId)) {
            player.sendMessage(ChatColor.YELLOW + "You already sent a request to " + target.getName());
            return;
        }

        player.closeInventory();
        // sendFriendRequest repeats the block and friendship checks, so it still refuses a request
        // if it is called from somewhere else.
        sendFriendRequest(player, target);
    }

    private void handleRequestsClick(Player player, String label) {
        if (label.startsWith("Accept ")) {
            // Cuts the button prefix to get the name; for example "Accept Steve" gives "Steve",
            // which must be an online player.
            String name = label.substring("Accept ".length());
            Player target = Bukkit.getPlayerExact(name);
            if (target != null) {
                player.closeInventory();
                acceptRequest(player, target);
                // Reopening rebuilds the inbox from pendingRequests, so the handled entry
                // disappears.
                openInboxMenu(player);
            }
        } else if (label.startsWith("Decline ")) {
            String name = label.substring("Decline ".length());
            Player target = Bukkit.getPlayerExact(name);
            if (target != null) {
                player.closeInventory();
                declineRequest(player, target);
                openInboxMenu(player);
            }
        }
    }

    private void handleFriendsClick(Player player, String label) {
        if (label.startsWith("Teleport to ")) {
            String name = label.substring("Teleport to ".length());
            Player target = Bukkit.getPlayerExact(name);
            // Friendship is checked before the inventory closes, so a stale button for a former
            // friend does nothing at all.
            if (target == null || player.equals(target) || !areFriends(player.getUniqueId(), target.getUniqueId())) {
                return;
            }

            player.closeInventory();
            UUID playerId = player.getUniqueId();
            UUID targetId = target.getUniqueId();
            // canTeleportBetween is false when either side opted out; if the target has not, the
            // clicker must have, which picks the second message.
            if (!canTeleportBetween(playerId, targetId)) {
                if (teleportDisabled.contains(targetId)) {
                    player.sendMessage(disabledTeleportMessage(target));
                } else {
                    player.sendMessage(ChatColor.RED + "You have disabled teleport");
                }
                return;
            }
            if (isBlocked(playerId, targetId)) {
                player.sendMessage(ChatColor.RED + "Blocked from " + target.getName());
                return;
            }
            // The checks here only decide whether to start; completeTeleport checks everything
            // again when the countdown ends.
            startTeleport(player, target);
        } else if (label.startsWith("Unfriend ")) {
            String name = label.substring("Unfriend ".length());
            Player target = Bukkit.getPlayerExact(name);
            // Unfriending needs the target online because the name is resolved with
            // getPlayerExact.
            if (target != null) {
                player.closeInventory();
                unfriend(player, target);
                openFriendMenu(player);
            }
        }
    }

    private void handleBlockClick(Player player, String label) {
        // The label is the name with its red or green prefix already stripped in onInventoryClick.
        Player target = Bukkit.getPlayerExact(label);
        if (target == null) {
            return;
        }

        if (player.equals(target)) {
            return;
        }

        player.closeInventory();
        // toggleBlock blocks or unblocks depending on the current state; reopening the menu
        // recolors the name.
        toggleBlock(player, target);
        openBlockMenu(player);
    }

    private void openMainMenu(Player player) {
        // The title gets a color prefix, which onInventoryClick strips before matching
        // MAIN_MENU_TITLE.
        Inventory inventory = Bukkit.createInventory(null, MAIN_MENU_SIZE, ChatColor.AQUA + MAIN_MENU_TITLE);
        inventory.setItem(0, menuItem(Material.PLAYER_HEAD, "Online Players"));
        inventory.setItem(1, menuItem(Material.BOOK, "Friend Requests"));
        inventory.setItem(2, menuItem(Material.EMERALD, "Your Friends"));
        inventory.setItem(3, menuItem(Material.BARRIER, "Block Manager"));
        // Slot 8 is the right end of the single row, apart from the four navigation buttons in
        // slots 0 to 3.
        inventory.setItem(8, toggleItem(player.getUniqueId()));
        player.openInventory(inventory);
    }

    // Lets friends and blocked players stay out of the online list.
    private void openOnlineMenu(Player player) {
        List<Player> candidates = new ArrayList<>();
        Set<UUID> friendIds = friends.getOrDefault(player.getUniqueId(), Set.of());
        UUID playerId = player.getUniqueId();

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (player.equals(online)) {
                continue;
            }
            UUID onlineId = online.getUniqueId();
            if (friendIds.contains(onlineId) || isBlocked(playerId, onlineId)) {
                continue;
            }
            candidates.add(online);
        }

        Inventory inventory = Bukkit.createInventory(null, GUI_SIZE, ChatColor.GREEN + "Online Players");
        // At most 53 names fit, in slots 0 to 52, so slot 53 stays free for the back button.
        int limit = Math.min(candidates.size(), BACK_SLOT);
        for (int i = 0; i < limit; i++) {
            inventory.setItem(i, menuItem(Material.PLAYER_HEAD, candidates.get(i).getName()));
        }
        inventory.setItem(BACK_SLOT, backButton());
        player.openInventory(inventory);
    }

    private void openInboxMenu(Player player) {
        List<Player> requesters = new ArrayList<>();
        // Requesters who are offline are left out of the menu but stay in pendingRequests.
        for (UUID requestId : pendingRequests.getOrDefault(player.getUniqueId(), Set.of())) {
            Player requester = Bukkit.getPlayer(requestId);
            if (requester != null) {
                requesters.add(requester);
            }
        }

        Inventory inventory = Bukkit.createInventory(null, GUI_SIZE, ChatColor.LIGHT_PURPLE + "Friend Requests");
        // Each request takes three slots; (53 - 1) / 3 = 17 entries, so the last entry uses slots
        // 48 to 50.
        int maxEntries = (BACK_SLOT - 1) / 3;
        int limit = Math.min(requesters.size(), maxEntries);
        for (int i = 0; i < limit; i++) {
            Player requester = requesters.get(i);
            String name = requester.getName();
            // Entry i fills slots 3i to 3i + 2; for example entry 2 uses head 6, accept 7 and
            // decline 8.
            int base = i * 3;
            inventory.setItem(base, menuItem(Material.PLAYER_HEAD, name));
            inventory.setItem(base + 1, button(Material.GREEN_STAINED_GLASS_PANE, "Accept " + name));
            inventory.setItem(base + 2, button(Material.RED_STAINED_GLASS_PANE, "Decline " + name));
        }
        inventory.setItem(BACK_SLOT, backButton());
        player.openInventory(inventory);
    }

    // Lets friends list actions line up with the online friends we can reach.
    private void openFriendMenu(Player player) {
        List<Player> onlineFriends = new ArrayList<>();
        // Only friends who are online can be listed, since each button resolves its name with
        // getPlayerExact.
        for (UUID friendId : friends.getOrDefault(player.getUniqueId(), Set.of())) {
            Player friend = Bukkit.getPlayer(friendId);
            if (friend != null) {
                onlineFriends.add(friend);
            }
        }

        Inventory inventory = Bukkit.createInventory(null, GUI_SIZE, ChatColor.BLUE + "Your Friends");
        // Same three-slot layout as the inbox: up to 17 friends, each with head, teleport and
        // unfriend buttons.
        int maxEntries = (BACK_SLOT - 1) / 3;
        int limit = Math.min(onlineFriends.size(), maxEntries);
        for (int i = 0; i < limit; i++) {
            Player friend = onlineFriends.get(i);
            String name = friend.getName();
            int base = i * 3;
            inventory.setItem(base, menuItem(Material.PLAYER_HEAD, name));
            inventory.setItem(base + 1, button(Material.GREEN_STAINED_GLASS_PANE, "Teleport to " + name));
            inventory.setItem(base + 2, button(Material.RED_STAINED_GLASS_PANE, "Unfriend " + name));
        }
        inventory.setItem(BACK_SLOT, backButton());
        player.openInventory(inventory);
    }

    private void openBlockMenu(Player player) {
        List<Player> candidates = new ArrayList<>();
        // Unlike the online menu, this lists everyone but the viewer, friends and blocked players
        // included, so blocks can be undone here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!player.equals(online)) {
                candidates.add(online);
            }
        }

        Inventory inventory = Bukkit.createInventory(null, GUI_SIZE, ChatColor.RED + "Block Manager");
        int limit = Math.min(candidates.size(), BACK_SLOT);
        UUID playerId = player.getUniqueId();

        for (int i = 0; i < limit; i++) {
            Player target = candidates.get(i);
            // The color shows only this player's own block; being blocked by the other player does
            // not turn the name red.
            boolean blocked = this.blocked.getOrDefault(playerId, Set.of()).contains(target.getUniqueId());
            String prefix = blocked ? ChatColor.RED.toString() : ChatColor.GREEN.toString();
            inventory.setItem(i, menuItem(Material.PLAYER_HEAD, prefix + target.getName()));
        }

        inventory.setItem(BACK_SLOT, backButton());
        player.openInventory(inventory);
    }

    /**
     * Display names are yellow; the click handler strips the color, so the plain label is what
     * gets matched.
     */
    private ItemStack menuItem(Material material, String label) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            // getItemMeta can return null, and then the item keeps no display name, so its clicks
            // are ignored.
            return itemStack;
        }
        itemMeta.setDisplayName(ChatColor.YELLOW + label);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Action buttons carry no color; their text, such as "Accept Steve", is parsed by prefix in
     * the click handlers.
     */
    private ItemStack button(Material material, String label) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            return itemStack;
        }
        itemMeta.setDisplayName(label);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private ItemStack backButton() {
        return menuItem(Material.ARROW, BACK_LABEL);
    }

    /**
     * The label shows the current state, and handleMainMenu accepts either label, so clicking it
     * always toggles.
     */
    private ItemStack toggleItem(UUID playerId) {
        boolean disabled = teleportDisabled.contains(playerId);
        ItemStack itemStack = new ItemStack(Material.REDSTONE);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            return itemStack;
        }
        String label = disabled ? TOGGLE_DISABLED_LABEL : TOGGLE_ENABLED_LABEL;
        ChatColor color = disabled ? ChatColor.RED : ChatColor.GREEN;
        itemMeta.setDisplayName(color + label);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private void startTeleport(Player player, Player target) {
        UUID playerId = player.getUniqueId();
        // Any earlier countdown is stopped silently, which keeps pendingTeleports to one entry per
        // player.
        cancelPendingTeleport(player, null);
        // A one-element array gives the lambda a counter it can change, because captured locals
        // must be effectively final.
        int[] remaining = new int[] {5};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The player is looked up again by id on each run instead of keeping the Player object
            // from when the countdown started.
            Player current = Bukkit.getPlayer(playerId);
            if (current == null) {
                cancelPendingTeleportById(playerId);
                return;
            }

            // Runs every 20 ticks from tick 0: titles show 5, 4, 3, 2 and 1 at ticks 0 to 80, and
            // the run at tick 100 finds 0 and teleports.
            if (remaining[0] <= 0) {
                completeTeleport(playerId);
                return;
            }

            // The title stays 25 ticks with no fading, longer than the 20-tick period, so each
            // number lasts until the next one replaces it.
            current.sendTitle(
                    ChatColor.YELLOW + TELEPORT_TITLE,
                    ChatColor.GOLD + "in " + remaining[0] + "s",
                    0,
                    25,
                    0
            );
            remaining[0]--;
        }, 0L, 20L);

        // The entry is stored after the task is scheduled; the task body runs from the scheduler
        // on later ticks and finds the entry there when it completes.
        pendingTeleports.put(playerId, new PendingTeleport(target.getUniqueId(), task));
    }

    private void completeTeleport(UUID playerId) {
        // Removing the entry and cancelling the task come first, so the timer stops even when a
        // check below refuses the teleport.
        PendingTeleport pending = pendingTeleports.remove(playerId);
        if (pending == null) {
            return;
        }
        pending.task.cancel();

        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }

        // Lets the scheduled teleport bail out early when a player disappears.
        Player target = Bukkit.getPlayer(pending.targetId);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player is no longer online.");
            return;
        }

        // Re-check teleport settings, blocks and friendship, which may have changed during the
        // countdown.
        if (!canTeleportBetween(playerId, target.getUniqueId())) {
            if (teleportDisabled.contains(target.getUniqueId())) {
                player.sendMessage(disabledTeleportMessage(target));
            } else {
                player.sendMessage(ChatColor.RED + "You have disabled teleport");
            }
            return;
        }
        if (isBlocked(playerId, target.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Blocked from " + target.getName());
            return;
        }
        if (!areFriends(playerId, target.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You are not friends with " + target.getName());
            return;
        }

        // The destination is the target's position now, at the end of the countdown, not where
        // they stood when it started.
        player.teleport(target.getLocation());
        player.sendMessage(ChatColor.GREEN + "Teleported to " + target.getName());
    }

    private void cancelPendingTeleport(Player player, String reason) {
        // Does nothing when the player has no countdown, so callers can cancel without checking
        // first.
        PendingTeleport pending = pendingTeleports.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        pending.task.cancel();
        // A null or empty reason cancels without telling the player, as quitting and restarting a
        // teleport do.
        if (reason != null && !reason.isEmpty()) {
            player.sendMessage(ChatColor.RED + reason);
        }
    }

    /**
     * Used from the timer when the player is no longer online, so there is no Player to send a
     * message to.
     */
    private void cancelPendingTeleportById(UUID playerId) {
        PendingTeleport pending = pendingTeleports.remove(playerId);
        if (pending != null) {
            pending.task.cancel();
        }
    }

    // Lets projectile hits cancel the same way melee hits do.
    private Player getAttackingPlayer(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }

        if (event.getDamager() instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player player) {
                return player;
            }
        }

        return null;
    }

    // Lets teleport-disabled players toggle the mode in one place.
    private boolean toggleTeleport(UUID playerId) {
        // Returns true when the player has teleporting disabled after the call; the change is
        // saved right away.
        if (teleportDisabled.remove(playerId)) {
            saveData();
            return false;
        }

        teleportDisabled.add(playerId);
        saveData();
        return true;
    }

    // Lets teleport checks stay consistent across menus and scheduled teleports.
    private boolean canTeleportBetween(UUID playerId, UUID targetId) {
        // Either player opting out is enough to refuse, whichever side started the teleport.
        return !teleportDisabled.contains(playerId) && !teleportDisabled.contains(targetId);
    }

    private String disabledTeleportMessage(Player target) {
        return ChatColor.RED + target.getName() + " has disadled teleport";
    }

    private void sendFriendRequest(Player sender, Player recipient) {
        UUID recipientId = recipient.getUniqueId();
        UUID senderId = sender.getUniqueId();

        // Lets the server prevent requests if either player has blocked the other.
        if (isBlocked(senderId, recipientId)) {
            sender.sendMessage(ChatColor.RED + "Blocked from " + recipient.getName());
            return;
        }

        // Lets the server prevent requests to current friends.
        if (areFriends(senderId, recipientId)) {
            sender.sendMessage(ChatColor.YELLOW + "You are already friends with " + recipient.getName());
            return;
        }

        // The recipient's set is created on first use; adding an id already in it returns false
        // and reports a duplicate request.
        Set<UUID> requests = pendingRequests.computeIfAbsent(recipientId, key -> new HashSet<>());
        if (!requests.add(senderId)) {
            sender.sendMessage(ChatColor.YELLOW + "Friend request already sent to " + recipient.getName());
            return;
        }

        sender.sendMessage(ChatColor.GREEN + "Friend request sent to " + recipient.getName());
        recipient.sendMessage(ChatColor.AQUA + sender.getName() + " sent you a request!");
    }

    private void acceptRequest(Player receiver, Player sender) {
        UUID receiverId = receiver.getUniqueId();
        UUID senderId = sender.getUniqueId();

        // The request is removed before the block check, so accepting from a blocked player still
        // uses up the request.
        if (!removeFromSetMap(pendingRequests, receiverId, senderId)) {
            receiver.sendMessage(ChatColor.RED + "No pending request from " + sender.getName());
            return;
        }
        if (isBlocked(receiverId, senderId)) {
            receiver.sendMessage(ChatColor.RED + "Blocked from " + sender.getName());
            return;
        }

        // Both directions are added because areFriends only looks in the first player's set.
        friends.computeIfAbsent(receiverId, key -> new HashSet<>()).add(senderId);
        friends.computeIfAbsent(senderId, key -> new HashSet<>()).add(receiverId);

        receiver.sendMessage(ChatColor.GREEN + "You and " + sender.getName() + " are now friends!");
        sender.sendMessage(ChatColor.GREEN + receiver.getName() + " accepted!");
        // Only friendships are saved; the removed request needs no save because pending requests
        // are never written to disk.
        saveData();
    }

    private void declineRequest(Player receiver, Player sender) {
        UUID receiverId = receiver.getUniqueId();
        UUID senderId = sender.getUniqueId();

        // Lets decline actions remove one pending request without affecting others.
        if (!removeFromSetMap(pendingRequests, receiverId, senderId)) {
            receiver.sendMessage(ChatColor.RED + "No pending request from " + sender.getName());
            return;
        }

        receiver.sendMessage(ChatColor.RED + "Declined " + sender.getName());
        sender.sendMessage(ChatColor.RED + receiver.getName() + " declined your request");
    }

    private void unfriend(Player player, Player target) {
        UUID playerId = player.getUniqueId();
        UUID targetId = target.getUniqueId();

        // Both directions are removed, and either one being present counts as a successful
        // unfriend.
        boolean removed = removeFromSetMap(friends, playerId, targetId);
        boolean removedOther = removeFromSetMap(friends, targetId, playerId);

        if (!removed && !removedOther) {
            player.sendMessage(ChatColor.RED + "You are not friends with " + target.getName());
            return;
        }

        player.sendMessage(ChatColor.RED + "You unfriended " + target.getName());
        target.sendMessage(ChatColor.RED + player.getName() + " unfriended you");
        // A running countdown between the two is not stopped here, but completeTeleport's
        // friendship check refuses it at the end.
        saveData();
    }

    private void toggleBlock(Player player, Player target) {
        UUID playerId = player.getUniqueId();
        UUID targetId = target.getUniqueId();
        // The set is created even when unblocking, but an emptied set is removed again below, so
        // no empty sets stay in the map.
        Set<UUID> set = blocked.computeIfAbsent(playerId, key -> new HashSet<>());

        if (set.remove(targetId)) {
            if (set.isEmpty()) {
                blocked.remove(playerId);
            }
            player.sendMessage(ChatColor.GREEN + "Unblocked " + target.getName());
            target.sendMessage(ChatColor.GREEN + player.getName() + " unblocked you");
            saveData();
        } else {
            // Blocking does not end a friendship; isBlocked is what stops requests, accepts and
            // teleports between the two.
            set.add(targetId);
            player.sendMessage(ChatColor.RED + "Blocked " + target.getName());
            target.sendMessage(ChatColor.RED + player.getName() + " blocked you");
            saveData();
        }
    }

    // Lets the blocked list stop invites and teleports where either player has blocked the other.
    private boolean isBlocked(UUID playerId, UUID targetId) {
        return blocked.getOrDefault(playerId, Set.of()).contains(targetId) ||
                blocked.getOrDefault(targetId, Set.of()).contains(playerId);
    }

    /**
     * One-directional lookup; acceptRequest and unfriend keep both sides in step, so either order
     * gives the same answer.
     */
    private boolean areFriends(UUID playerId, UUID targetId) {
        return friends.getOrDefault(playerId, Set.of()).contains(targetId);
    }

    private boolean hasPendingRequest(UUID recipientId, UUID senderId) {
        return pendingRequests.getOrDefault(recipientId, Set.of()).contains(senderId);
    }

    /**
     * Returns whether target was present and drops the owner's key once its set is empty; for
     * example owner {B} minus B removes the owner and returns true.
     */
    private boolean removeFromSetMap(Map<UUID, Set<UUID>> map, UUID owner, UUID target) {
        Set<UUID> set = map.get(owner);
        if (set == null) {
            return false;
        }

        boolean removed = set.remove(target);
        if (set.isEmpty()) {
            map.remove(owner);
        }

        return removed;
    }

    private void loadData() {
        // With no file yet, the maps stay empty and the first saveData creates the file.
        if (dataFile == null || !dataFile.exists()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        // Clearing first makes the file's contents replace any state already in memory instead of
        // merging with it.
        friends.clear();
        blocked.clear();
        teleportDisabled.clear();

        loadUuidSetMap(config.getConfigurationSection("friends"), friends);
        loadUuidSetMap(config.getConfigurationSection("blocked"), blocked);

        List<String> disabled = config.getStringList("teleportDisabled");
        if (disabled == null) {
            return;
        }

        // Entries that are not valid UUIDs are skipped one by one, so one bad line does not stop
        // the rest from loading.
        for (String id : disabled) {
            try {
                teleportDisabled.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void saveData() {
        if (dataFile == null) {
            return;
        }

        // Creates the plugin folder on first save; if that fails the save is skipped with a
        // warning.
        if (!dataFile.getParentFile().exists() && !dataFile.getParentFile().mkdirs()) {
            getLogger().warning("Unable to create plugin data folder.");
            return;
        }

        // A fresh configuration rewrites the whole file each time, so removed friends and blocks
        // disappear from disk too.
        YamlConfiguration config = new YamlConfiguration();
        saveUuidSetMap(config.createSection("friends"), friends);
        saveUuidSetMap(config.createSection("blocked"), blocked);

        List<String> disabled = new ArrayList<>();
        for (UUID id : teleportDisabled) {
            disabled.add(id.toString());
        }
        config.set("teleportDisabled", disabled);

        try {
            config.save(dataFile);
        } catch (IOException ex) {
            getLogger().warning("Failed to save data.yml: " + ex.getMessage());
        }
    }

    /**
     * Reads a section laid out as owner UUID keys, each mapped to a list of UUID strings, the same
     * layout saveUuidSetMap writes.
     */
    private void loadUuidSetMap(ConfigurationSection section, Map<UUID, Set<UUID>> target) {
        if (section == null) {
            return;
        }

        // getKeys(false) returns only the section's direct keys, which are the owner ids.
        for (String key : section.getKeys(false)) {
            UUID ownerId;
            try {
                ownerId = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            List<String> ids = section.getStringList(key);
            if (ids == null || ids.isEmpty()) {
                continue;
            }

            Set<UUID> set = new HashSet<>();
            for (String id : ids) {
                try {
                    set.add(UUID.fromString(id));
                } catch (IllegalArgumentException ignored) {
                }
            }

            // An owner whose list held only invalid ids gets no entry, which keeps the map free of
            // empty sets.
            if (!set.isEmpty()) {
                target.put(ownerId, set);
            }
        }
    }

    private void saveUuidSetMap(ConfigurationSection section, Map<UUID, Set<UUID>> source) {
        for (Map.Entry<UUID, Set<UUID>> entry : source.entrySet()) {
            // Empty sets are left out, so loading never meets an empty list for an owner.
            if (entry.getValue().isEmpty()) {
                continue;
            }

            List<String> ids = new ArrayList<>();
            for (UUID id : entry.getValue()) {
                ids.add(id.toString());
            }
            section.set(entry.getKey().toString(), ids);
        }
    }
}
