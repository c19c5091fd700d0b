/*
 * Tracks friend requests and friendships in two static maps keyed by player UUID, shared by every
 * caller. sendFriendRequest files the sender's UUID under the recipient's UUID. acceptRequest
 * removes that pending entry and, only if it existed, records the friendship in both directions.
 * areFriends reads the friendship map. No method here removes a friendship.
 */
package com.jalvivex.teleport;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class FriendRequestManager {
    // (To: pending set of froms)
    private static final Map<UUID, Set<UUID>> pendingRequests = new HashMap<>();
    // friendships map from each player to their accepted friends
    private static final Map<UUID, Set<UUID>> friends = new HashMap<>();

    public static void sendFriendRequest(Player from, Player to) {
        UUID toU = to.getUniqueId(), fromU = from.getUniqueId();
        Set<UUID> set = pendingRequests.computeIfAbsent(toU, k -> new HashSet<>());

        // Set.add returns false when this sender is already pending for this recipient, so a
        // repeat request only warns the sender.
        if (!set.add(fromU)) {
            from.sendMessage(ChatColor.RED + "You've already sent a request to " + to.getName() + ".");
        } else {
            from.sendMessage(ChatColor.GREEN + "Friend request sent to " + to.getName());
            to.sendMessage(ChatColor.AQUA + from.getName() + " wants to be your friend!");
        }
    }

    public static Set<UUID> getRequestsFor(Player player) {
        // Returns the stored set itself, so changing it changes the pending requests; when there
        // are none it returns an immutable empty set.
        return pendingRequests.getOrDefault(player.getUniqueId(), Collections.emptySet());
    }

    public static void acceptRequest(Player player, Player from) {
        UUID pu = player.getUniqueId(), fu = from.getUniqueId();
        // This is false both when the player has no pending set at all and when the set lacks this
        // sender.
        if (!removeFromSetMap(pendingRequests, pu, fu)) {
            player.sendMessage(ChatColor.RED + "No pending request from " + from.getName());
            return;
        }

        // The friendship is stored both ways so that areFriends gives the same answer whichever
        // player is passed first.
        addFriend(pu, fu);
        addFriend(fu, pu);

        player.sendMessage(ChatColor.GREEN + "You are now friends with " + from.getName());
        from.sendMessage(ChatColor.GREEN + player.getName() + " accepted your friend request!");
    }

    private static void addFriend(UUID owner, UUID friendId) {
        friends.computeIfAbsent(owner, k -> new HashSet<>()).add(friendId);
    }

    public static boolean areFriends(Player player, Player other) {
        return friends.getOrDefault(player.getUniqueId(), Set.of()).contains(other.getUniqueId());
    }

    /** helper to remove from nested map, returns true if removed */
    private static boolean removeFromSetMap(Map<UUID, Set<UUID>> map, UUID key, UUID val) {
        Set<UUID> s = map.get(key);
        if (s == null) return false;
        boolean removed = s.remove(val);
        // An emptied set is dropped, so the map keeps only players who still have pending
        // requests.
        if (s.isEmpty()) map.remove(key);
        return removed;
    }
}
