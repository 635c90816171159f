// Stand-in of the host: the launcher that starts the mod headless, as a singleplayer game would.
package launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the game ({@link Game}) and reads console lines from standard input: {@code /command},
 * {@code join NAME}, {@code leave NAME}, {@code tick [N]}, {@code press KEY [TICKS]},
 * {@code hold KEY}, {@code release KEY}, {@code key NAME}, {@code type TEXT}, {@code look YAW PITCH},
 * {@code scroll DELTA}, {@code use}, {@code use TARGET}, {@code use X Y Z}, {@code break X Y Z},
 * {@code attack TARGET}, {@code screen}, {@code mouse X Y}, {@code click LABEL} (or
 * {@code click X Y [BUTTON]}), {@code file PATH} (what the next file dialog answers), {@code respawn},
 * {@code quit}. With {@code --gametests} it prints the name of every GameTest function that the mods'
 * test holders register, and stops; with {@code --gameDir DIR} the game folder is DIR (its
 * {@code config/} holds the mods' config files), else a fresh one.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--gametests")) {
            for (String name : GameTests.register(ModLoader.find())) {
                System.out.println(name);
            }
            return;
        }
        java.io.File gameDirectory = args.length > 1 && args[0].equals("--gameDir") ? new java.io.File(args[1]) : null;
        try (Game game = Game.start(System.out, gameDirectory)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("[launcher] ready");
            for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
                game.run(line);
            }
        }
    }
}
