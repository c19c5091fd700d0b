/*
 * Drives the plug-in end to end. Each test builds a Server from the standin package on a temporary
 * folder, joins Alice, Bob and Carol, and then plays commands, menu clicks, moves, damage and
 * ticks against it. Every line the server reports goes into one list, so assertions compare exact
 * text: anywhere in the list (assertSaw), as the last line (menuOf), or as the whole list after a
 * clear. Menu slots depend on position, so Online Players lists the other players in join order.
 * restart() disables the plug-in and builds a new server on the same folder, which checks what is
 * saved.
 */
package com.jalvivex.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;
import standin.StandInPlayer;

/** Loads the plug-in from its plugin.yml into the stand-in server and acts as its players do. */
class TeleportPluginTest {
    /**
     * The main menu's item names by slot. Slot 8's name ends with the toggle state, so tests
     * append Enabled or Disabled.
     */
    private static final String MAIN_MENU = "0 Online Players, 1 Friend Requests, 2 Your Friends, 3 Block Manager, 8 Teleport ";

    /**
     * JUnit gives each test its own empty folder, so files saved in one test are not seen by
     * another.
     */
    @TempDir
    File folder;
    /**
     * A new test instance starts with this list empty, which lets tests compare the whole list.
     */
    private final List<String> lines = new ArrayList<>();
    private Server server;
    private StandInPlayer alice;
    private StandInPlayer bob;
    private StandInPlayer carol;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder, lines::add);
        server.enable();
        // Join order fixes the Online Players slots: Alice sees Bob at 0 and Carol at 1, Bob sees
        // Alice then Carol, and Carol sees Alice then Bob.
        alice = server.join("Alice", new Location(0, 64, 0));
        bob = server.join("Bob", new Location(10, 64, 5));
        carol = server.join("Carol", new Location(20, 64, 20));
    }

    private void restart() throws Exception {
        // onDisable runs before start() builds a new Server and new players on the same folder.
        server.disable();
        start();
    }

    /** Runs /freindsgui as the player, then clicks the slots in turn. */
    private void menu(StandInPlayer player, int... slots) {
        server.command(player, "/freindsgui");
        for (int slot : slots) {
            // Each click goes to whatever the previous click left open, so every slot is read in
            // the menu the earlier click opened.
            server.click(player, slot);
        }
    }

    /** The last line after menu(player, slots): what the player sees last. */
    private String menuOf(StandInPlayer player, int... slots) {
        menu(player, slots);
        // This is the menu text only when the last click opened a menu. After a click that only
        // sends a message, it returns that message.
        return lines.get(lines.size() - 1);
    }

    /** The asker clicks the other at slot of Online Players; the other accepts their first request. */
    private void befriend(StandInPlayer asker, int slot, StandInPlayer other) {
        menu(asker, 0, slot);
        // Slot 1 of Friend Requests accepts the first listed request, so other must have no older
        // request pending.
        menu(other, 1, 1);
    }

    private void assertSaw(String... expected) {
        for (String line : expected) {
            assertTrue(lines.contains(line), () -> "missing \"" + line + "\" in " + lines);
        }
    }

    @Test
    void commandOpensMainMenuForPlayersOnly() {
        menu(alice);
        server.command(alice, "/freindsgui now");
        // This sender is not a Player, so the command refuses it. Its replies are prefixed
        // "console: " to tell them apart.
        server.command(new CommandSender() {
            public void sendMessage(String message) {
                lines.add("console: " + message);
            }

            public String getName() {
                return "console";
            }
        }, "/freindsgui");
        assertSaw("Alice opens Friends Menu: " + MAIN_MENU + "Enabled", "Alice: Usage: /freindsgui",
                "console: \u00a7cThis command can only be used by players.");
    }

    @Test
    void onlinePlayersHidesFriendsAndBlockedAndSendsOneRequest() {
        server.join("Dave", new Location(0, 64, 0));
        befriend(alice, 0, bob);
        // Block Manager slot 1 is Carol. With Bob a friend and Carol blocked, Dave is slot 0 of
        // Alice's Online Players.
        menu(alice, 3, 1);
        menu(alice, 0, 0);
        // The repeated click on Dave is refused with a message instead of a second request.
        menu(alice, 0, 0);
        assertSaw("Alice opens Online Players: 0 Dave, 53 Back to Menu", "Alice: Friend request sent to Dave",
                "Dave: Alice sent you a request!", "Alice: You already sent a request to Dave");
        // Carol no longer sees Alice, because a block hides players in both directions.
        assertEquals("Carol opens Online Players: 0 Bob, 1 Dave, 53 Back to Menu", menuOf(carol, 0));
    }

    @Test
    void requestsAcceptedOrDeclined() {
        menu(alice, 0, 0);
        menu(carol, 0, 1);
        menu(bob, 1, 1);
        // Accepting Alice moves Carol's request to the front, so slot 2 now declines Carol.
        menu(bob, 1, 2);
        assertSaw("Bob: You and Alice are now friends!", "Alice: Bob accepted!", "Bob: Declined Carol",
                "Carol: Bob declined your request", "Bob opens Friend Requests: 53 Back to Menu");
        assertEquals("Alice opens Your Friends: 0 Bob, 1 Teleport to Bob, 2 Unfriend Bob, 53 Back to Menu", menuOf(alice, 2));
        assertEquals("Bob opens Your Friends: 0 Alice, 1 Teleport to Alice, 2 Unfriend Alice, 53 Back to Menu", menuOf(bob, 2));
        assertEquals("Carol opens Your Friends: 53 Back to Menu", menuOf(carol, 2));
    }

    @Test
    void teleportLandsAfterCountdownAndUnfriendWorksBothWays() {
        befriend(alice, 0, bob);
        menu(bob, 2, 1);
        lines.clear();
        // At 20 ticks a second, 99 ticks fall one short of five seconds: all five titles appear,
        // but there is no teleport yet.
        server.advance(99);
        assertEquals(List.of("Bob sees title: Teleporting / in 5s", "Bob sees title: Teleporting / in 4s",
                "Bob sees title: Teleporting / in 3s", "Bob sees title: Teleporting / in 2s",
                "Bob sees title: Teleporting / in 1s"), lines);
        // The 100th tick ends the countdown, and Bob lands on Alice's join location, printed as x
        // y z.
        server.advance(1);
        assertSaw("Bob teleports to 0.0 64.0 0.0", "Bob: Teleported to Alice");
        // Bob leaves Your Friends open, still showing Alice, while Alice unfriends him.
        menu(bob, 2);
        menu(alice, 2, 2);
        assertSaw("Alice: You unfriended Bob", "Bob: Alice unfriended you");
        lines.clear();
        // Slot 1 of that old menu is Teleport to Alice. The click must start nothing now that they
        // are not friends.
        server.click(bob, 1);
        server.advance(100);
        assertEquals(List.of(), lines, "Bob's Your Friends still shows Teleport to Alice");
        assertEquals("Bob opens Your Friends: 53 Back to Menu", menuOf(bob, 2));
    }

    @Test
    void countdownCancelledByMovingDamageAndQuitting() {
        befriend(alice, 0, bob);
        menu(bob, 2, 1);
        // Moving to the exact coordinates Bob already stands on does not cancel, so this teleport
        // succeeds.
        server.move(bob, new Location(10, 64, 5));
        server.advance(100);
        assertSaw("Bob: Teleported to Alice");
        // Bob is moved, is hurt, hits Carol, or shoots Carol. Dealing damage cancels the countdown
        // just as taking it does.
        for (Runnable cancel : List.<Runnable>of(() -> server.move(bob, new Location(11, 64, 5)),
                () -> server.hurt(bob), () -> server.hit(bob, carol), () -> server.shoot(bob, carol))) {
            menu(bob, 2, 1);
            lines.clear();
            // This runs after the clear and before any tick, so the cancel message is the only
            // line.
            cancel.run();
            server.advance(100);
            assertEquals(List.of("Bob: Teleport cancelled."), lines);
        }
        menu(bob, 2, 1);
        lines.clear();
        // Quitting mid-countdown leaves nothing to finish, even for a new Bob who joins under the
        // same name.
        server.quit(bob);
        server.join("Bob", new Location(10, 64, 5));
        server.advance(100);
        assertEquals(List.of(), lines);
    }

    @Test
    void blockHidesAndRefusesEitherWayUntilUnblocked() {
        befriend(alice, 1, carol);
        // Bob opens Online Players with Alice at slot 0 and keeps it open for the later click.
        menu(bob, 0);
        menu(alice, 3, 0);
        // Block Manager slot 0 is Bob and slot 1 is Carol, so Alice blocks both, including her
        // friend.
        menu(alice, 3, 1);
        // Bob's old menu still shows Alice, but the request is refused because she blocked him.
        server.click(bob, 0);
        menu(carol, 2, 1);
        menu(alice, 2, 1);
        assertSaw("Alice: Blocked Bob", "Bob: Alice blocked you", "Bob: Blocked from Alice",
                "Carol: Blocked from Alice", "Alice: Blocked from Carol");
        assertEquals("Bob opens Online Players: 0 Carol, 53 Back to Menu", menuOf(bob, 0));
        // Clicking a blocked player again in Block Manager unblocks them.
        menu(alice, 3, 0);
        assertSaw("Alice: Unblocked Bob", "Bob: Alice unblocked you");
        assertEquals("Bob opens Online Players: 0 Alice, 1 Carol, 53 Back to Menu", menuOf(bob, 0));
    }

    @Test
    void toggleRefusesTeleportFromEitherSide() {
        befriend(alice, 0, bob);
        // Slot 8 toggles Alice's teleport and reopens the main menu with the new state.
        menu(alice, 8);
        assertSaw("Alice opens Friends Menu: " + MAIN_MENU + "Disabled");
        menu(bob, 2, 1);
        menu(alice, 2, 1);
        assertSaw("Bob: Alice has disadled teleport", "Alice: You have disabled teleport");
        menu(alice, 8);
        assertSaw("Alice opens Friends Menu: " + MAIN_MENU + "Enabled");
        menu(bob, 2, 1);
        // Alice disables teleport while Bob's countdown runs. Within the 100 ticks Bob is refused
        // and never lands.
        menu(alice, 8);
        lines.clear();
        server.advance(100);
        assertTrue(lines.contains("Bob: Alice has disadled teleport") && !lines.contains("Bob: Teleported to Alice"), lines::toString);
    }

    @Test
    void menusCancelClicksAndDragsOnlyInTheirOwnWindows() {
        menu(alice, 0);
        // Slot 20 is empty, yet the click is cancelled because it lands in a plug-in menu.
        assertTrue(server.click(alice, 20));
        assertTrue(server.drag(alice));
        lines.clear();
        assertTrue(server.click(alice, 53));
        assertEquals(List.of("Alice opens Friends Menu: " + MAIN_MENU + "Enabled"), lines);
        // Once the menu is closed, clicks and drags are no longer cancelled.
        alice.closeInventory();
        assertFalse(server.click(alice, 0));
        assertFalse(server.drag(alice));
    }

    @Test
    void savedDataSurvivesRestartAndMalformedIds() throws Exception {
        befriend(alice, 0, bob);
        // Friends, a block and the toggle are each checked after the restart.
        menu(alice, 3, 1);
        menu(alice, 8);
        restart();
        assertEquals("Alice opens Friends Menu: " + MAIN_MENU + "Disabled", menuOf(alice));
        assertEquals("Alice opens Your Friends: 0 Bob, 1 Teleport to Bob, 2 Unfriend Bob, 53 Back to Menu", menuOf(alice, 2));
        // Alice is still hidden from Carol, so the block survived.
        assertEquals("Carol opens Online Players: 0 Bob, 53 Back to Menu", menuOf(carol, 0));

        String a = alice.getUniqueId().toString();
        String b = bob.getUniqueId().toString();
        // Disabling before the write keeps any save made by onDisable from overwriting the
        // hand-written file.
        server.disable();
        // Invalid UUID keys and entries sit beside valid ones, and the valid ones must still load.
        Files.writeString(new File(folder, "plugins/Teleport/data.yml").toPath(), "friends:\n  not-a-uuid: [" + b
                + "]\n  " + a + ": [broken, " + b + "]\nteleportDisabled: [broken, " + a + "]\n");
        // This is start(), not restart(), because the plug-in is already disabled.
        start();
        assertEquals("Alice opens Friends Menu: " + MAIN_MENU + "Disabled", menuOf(alice));
        assertEquals("Alice opens Your Friends: 0 Bob, 1 Teleport to Bob, 2 Unfriend Bob, 53 Back to Menu", menuOf(alice, 2));
    }

    @Test
    void friendRequestManagerSendsOnceAndAccepts() {
        // Calls the static manager directly, bypassing the menus. The second send is refused.
        FriendRequestManager.sendFriendRequest(alice, bob);
        FriendRequestManager.sendFriendRequest(alice, bob);
        assertEquals(Set.of(alice.getUniqueId()), FriendRequestManager.getRequestsFor(bob));
        // Carol never asked, so this only sends a message and adds no friend.
        FriendRequestManager.acceptRequest(bob, carol);
        FriendRequestManager.acceptRequest(bob, alice);
        assertEquals(List.of("Alice: Friend request sent to Bob", "Bob: Alice wants to be your friend!",
                "Alice: You've already sent a request to Bob.", "Bob: No pending request from Carol",
                "Bob: You are now friends with Alice", "Alice: Bob accepted your friend request!"), lines);
        assertTrue(FriendRequestManager.areFriends(alice, bob) && FriendRequestManager.areFriends(bob, alice));
        assertFalse(FriendRequestManager.areFriends(alice, carol));
        assertEquals(Set.of(), FriendRequestManager.getRequestsFor(bob));
    }
}
