// Stand-in for a Bukkit server's console (stubs/, see README): it loads the plug-in into the stand-in
// server and turns each typed line into one action of a player or of the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class Console {
    private static final String HELP = "join NAME [X Y Z] | quit NAME | cmd NAME /COMMAND | console /COMMAND | click NAME SLOT"
            + " | drag NAME | move NAME X Y Z | hurt NAME | hit NAME OTHER | shoot NAME OTHER | tick N | stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        server.enable();
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                System.out.println("console: " + ChatColor.stripColor(message));
            }

            public String getName() {
                return "console";
            }
        };
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split(" +");
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1], words.length > 4 ? location(words, 2) : new Location(0, 64, 0));
                    case "quit" -> server.quit(player(server, words[1]));
                    case "cmd" -> server.command(player(server, words[1]), line.trim().split(" +", 3)[2]);
                    case "console" -> server.command(console, line.trim().split(" +", 2)[1]);
                    case "click" -> System.out.println("cancelled: " + server.click(player(server, words[1]), Integer.parseInt(words[2])));
                    case "drag" -> System.out.println("cancelled: " + server.drag(player(server, words[1])));
                    case "move" -> System.out.println("cancelled: " + server.move(player(server, words[1]), location(words, 2)));
                    case "hurt" -> server.hurt(player(server, words[1]));
                    case "hit" -> server.hit(player(server, words[1]), player(server, words[2]));
                    case "shoot" -> server.shoot(player(server, words[1]), player(server, words[2]));
                    case "tick" -> server.advance(Long.parseLong(words[1]));
                    case "" -> { }
                    default -> System.out.println(HELP);
                }
            } catch (RuntimeException ex) {
                System.out.println("error: " + ex.getMessage() + " (" + HELP + ")");
            }
        }
        server.disable();
    }

    private static StandInPlayer player(Server server, String name) {
        StandInPlayer player = server.online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static Location location(String[] words, int from) {
        return new Location(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }
}
