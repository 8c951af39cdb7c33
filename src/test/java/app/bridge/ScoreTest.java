/*
 * Checks the game's score handling: the per-stage local score preferences, the fetch of global
 * scores from the stub ScoreServer at start, the sending of local scores the server lacks, and the
 * name dialog after a won stage. Tests seed the preferences or the server through localScore and
 * otherPlayer before a host starts. startAndWaitForScores then polls until the game's score thread
 * clears loop.pending. The results are read from the server's list, the game's score columns and
 * the preferences.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import stubs.GameHost;
import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    /**
     * A new stub for each test; the tests read its scores list and refused count and set its
     * broken flag.
     */
    private ScoreServer server;
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        server = ScoreServer.start();
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** Writes a local score as the game stores it; chk null gives the check the game computes. */
    private static void localScore(int stage, int place, String name, long value, String chk) {
        // Each stage has its own local preferences file, keyed by place suffix; SCORE_DATA holds a
        // fixed placeholder instead of a serialized bridge.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("edba.woodbridges.scoreslocal." + stage, Context.MODE_PRIVATE);
        // The check is the MD5 hex of the stage, name, value and 1 joined by a fixed separator;
        // passing a chk that does not match plants a tampered entry.
        prefs.edit().putString("SCORE_NAME_" + place, name).putLong("SCORE_VALUE_" + place, value).putString("SCORE_DATA_" + place, "bridge")
                .putString("SCORE_CHK_" + place, chk != null ? chk : GameUtils.md5Hex(stage + "-:+" + name + "-:+" + value + "-:+" + 1)).commit();
    }

    /** Another player's score, sent to the server the way the game sends one. */
    private void otherPlayer(int stage, String name, long score) throws Exception {
        // Uses the same check formula as the local entries, so the server gets a score signed the
        // way the game signs one.
        String query = "?name=" + URLEncoder.encode(name, "UTF-8") + "&stage=" + stage + "&score=" + score + "&chk="
                + GameUtils.md5Hex(stage + "-:+" + name + "-:+" + score + "-:+" + 1);
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("woodbridges.scoreserver") + query).openConnection();
        // With output enabled, the request is sent with a body: the bridge data goes there and the
        // rest goes in the query string.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write("data=x".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    /** Starts the game and waits until its score thread has ended (it clears pending when done). */
    private void startAndWaitForScores() {
        host = new GameHost();
        // Polls for up to ten seconds, so the assertNull fails the test if the score thread never
        // ends, instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (host.game.loop.pending != null && System.currentTimeMillis() < end) host.waitMs(20);
        assertNull("the score thread ends", host.game.loop.pending);
    }

    private List<String> serverScores(int stage) {
        List<String> out = new ArrayList<>();
        // Read while holding the list's monitor; each score becomes "name score" in the order the
        // server holds them.
        synchronized (server.scores) {
            for (ScoreServer.Score s : server.scores) if (s.stage == stage) out.add(s.name + " " + s.score);
        }
        return out;
    }

    private String globalColumn(int stage) {
        StringBuilder out = new StringBuilder();
        // The global column as the menu keeps it: each entry's data and stamp, with unused places
        // reading "----- 0".
        for (ScoreEntry e : host.game.loop.stages.get(stage - 1).entries) out.append(e.data).append(' ').append(e.stamp).append(';');
        return out.toString();
    }

    @Test
    public void startFetchesGlobalScoresAndSendsNewLocalOnes() throws Exception {
        otherPlayer(1, "alice", 5000);
        otherPlayer(2, "carol", 800);
        // Stage 1's table already has alice 5000, so only me 6000 should go up; alice must appear
        // once in serverScores.
        localScore(1, 1, "me", 6000, null); // beats the table, not in it: sent
        localScore(1, 2, "alice", 5000, null); // already in the table: not sent again
        localScore(2, 1, "me", 700, null); // stage 2 has five empty places: sent

        startAndWaitForScores();

        assertEquals("[alice 5000, me 6000]", serverScores(1).toString());
        assertEquals("[carol 800, me 700]", serverScores(2).toString());
        // the second fetch fills the menu's global column and the global prefs
        assertEquals("me 6000;alice 5000;----- 0;----- 0;----- 0;----- 0;", globalColumn(1));
        assertEquals("carol 800;me 700;----- 0;----- 0;----- 0;----- 0;", globalColumn(2));
        SharedPreferences global = RuntimeEnvironment.getApplication().getSharedPreferences("edba.woodbridges.scoresglobal.1", Context.MODE_PRIVATE);
        assertEquals("me", global.getString("SCORE_NAME_1", null));
        // The global preferences mirror the fetched table: place 1 is me, and place 2 holds
        // alice's 5000.
        assertEquals(5000L, global.getLong("SCORE_VALUE_2", 0));
        assertEquals(0, server.refused);
    }

    @Test
    public void brokenServerAnswerIsLoggedAndTheGameGoesOn() throws Exception {
        // With broken set, the fetch must log an error under the WOODBRIDGES tag, nothing may be
        // sent, and the global column stays empty.
        server.broken = true;
        localScore(1, 1, "me", 6000, null);

        startAndWaitForScores();

        assertTrue(ShadowLog.getLogsForTag("WOODBRIDGES").stream().anyMatch(l -> l.msg.startsWith("getGlobalScores - ERROR")));
        assertTrue("nothing is sent after a failed fetch", serverScores(1).isEmpty());
        assertEquals("----- 0;----- 0;----- 0;----- 0;----- 0;----- 0;", globalColumn(1));
        host.tap(400, 240); // leave the splash: the menu works
        assertEquals(2, host.game.state);
        assertEquals(1, host.game.board.screenMode);
        // The local scores still load from the preferences when the server fails.
        assertEquals("me", host.game.loop.stages.get(0).entries.get(0).name);
    }

    @Test
    public void tamperedLocalScoreIsResetWhenRead() throws Exception {
        localScore(1, 1, "me", 9000, null);
        // This check does not match its name and value, so the entry counts as tampered.
        localScore(1, 2, "cheat", 8000, "0123456789abcdef0123456789abcdef");

        startAndWaitForScores();

        ScoreEntry kept = host.game.loop.stages.get(0).entries.get(0), reset = host.game.loop.stages.get(0).entries.get(1);
        assertEquals("me 9000", kept.name + " " + kept.value);
        // The tampered place is reset to "-----" and 0 both in memory and in the preferences, and
        // only the valid score reaches the server.
        assertEquals("----- 0", reset.name + " " + reset.value);
        SharedPreferences local = RuntimeEnvironment.getApplication().getSharedPreferences("edba.woodbridges.scoreslocal.1", Context.MODE_PRIVATE);
        assertEquals("-----", local.getString("SCORE_NAME_2", null));
        assertEquals(0L, local.getLong("SCORE_VALUE_2", -1));
        assertEquals("[me 9000]", serverScores(1).toString());
    }

    private void tapButton(int kind) {
        float[] at = host.buttonAt(kind);
        assertTrue("button " + kind + " is enabled", at != null);
        host.tap(at[0], at[1]);
    }

    /** Plays stage 1 from the menu as examples/stage1.txt does: road across the gap on two wooden struts. */
    private void buildWinningBridgeOnStage1() {
        host.tap(400, 240); // leave the splash
        tapButton(0); // play stage 1
        tapButton(13); // hide the stage message
        // The road tool is selected when the stage loads, so these two drags lay road; kind 7 then
        // switches to wood for the two struts that meet at (400, 320).
        host.drag(340, 320, 400, 320, 8); // road, the tool selected on load
        host.drag(400, 320, 460, 320, 8);
        tapButton(7); // wood
        host.drag(340, 380, 400, 320, 8);
        host.drag(460, 380, 400, 320, 8);
    }

    /** Sends the vehicles over and waits until the stage is won (mode 2). */
    private void runUntilWon() {
        // Kind 0 starts the run; vehicles.mode 2 means the stage is won, polled for up to ten
        // seconds.
        tapButton(0);
        long end = System.currentTimeMillis() + 10000;
        while (host.game.vehicles.mode != 2 && System.currentTimeMillis() < end) host.waitMs(50);
        assertEquals("the stage is won", 2, host.game.vehicles.mode);
        // Lets the win's name dialog show before dialogText looks for it.
        host.idle();
    }

    private static Map<String, ?> prefs(String name) {
        // A sorted snapshot copy, so a later snapshot compares equal only if no key or value
        // changed.
        return new TreeMap<>(RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
    }

    /** The text in the open name dialog's field. */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the name dialog shows", dialog != null && dialog.isShowing());
        // A breadth-first walk of the dialog's view tree; the first EditText found is the name
        // field.
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(dialog.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof EditText) return ((EditText) v).getText().toString();
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    private String localColumn(int stage) {
        StringBuilder out = new StringBuilder();
        for (ScoreEntry e : host.game.loop.stages.get(stage - 1).entries) out.append(e.name).append(' ').append(e.value).append(';');
        return out.toString();
    }

    @Test
    public void newHighScoreDialogEntersTheScoreOnOkAndNothingOnCancel() throws Exception {
        // Six full places with a gap between 8000 and 1000, so the winning score lands in place 3
        // and pushes p3 to p5 down one place, dropping 700.
        long[] values = {9000, 8000, 1000, 900, 800, 700}; // the winning bridge scores between 1000 and 8000
        for (int k = 0; k < 6; k++) localScore(1, k + 1, "p" + (k + 1), values[k], null);
        // The dialog must prefill this name, the last one typed, from the common preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("edba.woodbridges.common", Context.MODE_PRIVATE).edit().putString("SCORES_DEFAULT_NAME", "Bob").commit();
        startAndWaitForScores();
        Map<String, ?> before = prefs("edba.woodbridges.scoreslocal.1");
        buildWinningBridgeOnStage1();

        runUntilWon();
        long score = host.game.vehicles.computeScore();
        assertEquals("the last name typed is the default", "Bob", dialogText());
        // A null answer is the cancel case; the unchanged snapshot shows that no local score
        // preference was written.
        assertTrue(host.answerDialog(null));
        assertEquals("Cancel saves nothing", before, prefs("edba.woodbridges.scoreslocal.1"));

        // Kind 11 returns to editing with the bridge kept, so the second run must give the same
        // score.
        tapButton(11); // back to editing, the bridge kept
        runUntilWon();
        assertEquals(score, host.game.vehicles.computeScore());
        // Answering with a name enters the score at place 3 and stores the name as the new
        // default.
        assertTrue(host.answerDialog("Ann"));
        assertEquals("p1 9000;p2 8000;Ann " + score + ";p3 1000;p4 900;p5 800;", localColumn(1));
        Map<String, ?> local = prefs("edba.woodbridges.scoreslocal.1");
        // The stored check follows the same formula as localScore, so the entry passes the tamper
        // check when read again; SCORE_DATA holds the serialized bridge.
        assertEquals(GameUtils.md5Hex("1-:+Ann-:+" + score + "-:+1"), local.get("SCORE_CHK_3"));
        assertEquals(host.game.vehicles.serializeBridge(), local.get("SCORE_DATA_3"));
        assertEquals("p5", local.get("SCORE_NAME_6"));
        assertEquals("Ann", prefs("edba.woodbridges.common").get("SCORES_DEFAULT_NAME"));

        // the next start sends it to the server
        host.stop();
        startAndWaitForScores();
        assertTrue(serverScores(1).contains("Ann " + score));
        assertEquals("p1 9000;p2 8000;Ann " + score + ";p3 1000;p4 900;p5 800;", localColumn(1));
    }
}
