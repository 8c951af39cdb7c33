// The start example: runs the game under Robolectric with the stand-ins of stubs/ (the host's GL
// thread, the GL driver, the score server) and replays the input written in a plain text file.
// mvn -q test -Dtest=StartGame -Dinput=FILE ; without an input file it boots to the menu.
//
// Input lines (screen pixels of an 800x480 screen, y from the top; # starts a comment):
//   tap X Y | drag X1 Y1 X2 Y2 | button KIND (taps the enabled button of that kind) | key back
//   type CHARS | dialog TEXT | dialog cancel | wait MS | show
//   locale TAG (the device's language for the next start) | restart (closes the game, starts it anew)
// Links the game opens are printed as they start; after an exit only locale and restart go on.
package stubs;

import android.view.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        ScoreServer.start();
        String input = System.getProperty("input", "");
        List<String> lines = input.isEmpty() ? Collections.singletonList("tap 400 240") : Files.readAllLines(Paths.get(input));
        GameHost host = new GameHost();
        host.waitMs(500);
        for (String raw : lines) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (host.activity.isFinishing() && !line.equals("restart") && !line.startsWith("locale")) continue;
            boolean finished = host.activity.isFinishing();
            String[] w = line.split("\\s+", 2);
            String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
            System.out.println("> " + line);
            switch (w[0]) {
                case "tap": host.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
                case "drag": host.drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), 8); break;
                case "button": {
                    float[] p = host.buttonAt(Integer.parseInt(a[0]));
                    if (p == null) System.out.println("no enabled button of kind " + a[0]);
                    else host.tap(p[0], p[1]);
                    break;
                }
                case "key": host.key(a[0].equalsIgnoreCase("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString(a[0])); break;
                case "type": host.type(w[1]); break;
                case "dialog": if (!host.answerDialog(w[1].equals("cancel") ? null : w[1])) System.out.println("no dialog open"); break;
                case "wait": host.waitMs(Long.parseLong(a[0])); break;
                case "show": System.out.println(host.describe()); if (host.game.state == 2 && host.game.board.screenMode == 1) System.out.println(menuText(host.game)); break;
                case "locale": java.util.Locale.setDefault(java.util.Locale.forLanguageTag(a[0])); break;
                case "restart": host.stop(); host = new GameHost(); host.waitMs(500); break;
                default: System.out.println("unknown input: " + line);
            }
            host.waitMs(100);
            for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                System.out.println("opened: " + i.getAction() + " " + i.getDataString());
            }
            if (host.activity.isFinishing() && !finished) System.out.println("the game has exited");
        }
        host.waitMs(300);
        System.out.println("screen: " + (host.activity.isFinishing() ? "exited" : host.describe()));
        host.stop();
    }

    /** What the menu's main screen writes for the current stage. */
    static String menuText(app.bridge.WoodBridges game) {
        app.bridge.BridgeStage s = game.vehicles;
        int n = game.board.currentStage;
        app.bridge.ScoreEntry top = game.loop.stages.get(n - 1).entries.get(0);
        return "  stage " + n + " \"" + s.getNameOfStage(n) + "\" " + game.strings.get("max_score") + " " + s.computeLimit(n)
                + " | wood " + s.getWoodLimit(n) + " steel " + s.getSteelLimit(n) + " rope " + s.getRopeLimit(n)
                + " road " + s.getRoadLimit(n) + " rail " + s.getRailLimit(n)
                + " | " + game.strings.get("local_scores") + " 1. " + top.name + " " + top.value
                + " | " + game.strings.get("global_scores") + " 1. " + top.data + " " + top.stamp
                + " | sound " + (game.board.soundEnabled ? "on" : "off");
    }
}
