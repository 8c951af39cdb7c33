/*
 * Drives the splash and the menu through a GameHost that runs the activity under Robolectric. Each
 * test calls startToMenu, which builds a fresh host and taps the splash away. The test then
 * presses buttons by kind through buttonAt and tap, and checks the game's state, the menu board's
 * fields, the common preferences and any started intents. A stub score server starts before each
 * test and the host stops after it. startToMenu also stops any earlier host, so one test can
 * restart the game to check what the preferences carry across starts.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.GameHost;
import stubs.ScoreServer;

/** The splash and the menu, driven through the activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Every string key that the locale test requires to be non-blank in each language; the
     * per-stage names and stage_msg_ texts are checked separately for stages 1 to 11.
     */
    private static final String[] TEXT_KEYS = {"menu_play", "menu_sound", "menu_no_sound", "menu_help", "menu_exit", "menu_back",
        "menu_mainmenu", "menu_currbridge", "menu_nextbridge", "max_score", "local_scores", "global_scores", "help_1", "help_2",
        "help_3", "help_4", "help_5", "help_6", "help_7", "help_8", "help_9", "free_1", "free_2", "free_3", "free_4",
        "stage_great_job", "stage_new_hiscore", "stage_best_builder", "stage_lose_break", "stage_lose_fall",
        "stage_lose_fall_load", "stage_lose_upside_down", "stage_lose_upside_down_load", "stage_lose_anti"};

    /**
     * The running game, replaced on each startToMenu and stopped in tearDown.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        // Started for each test so the game's score requests at start have a server to reach.
        ScoreServer.start();
    }

    @After
    public void tearDown() {
        // Null when a test failed before it started the game.
        if (host != null) host.stop();
    }

    /** Starts the game (on the splash) and taps it away to the menu. */
    private void startToMenu() {
        // Stopping the previous host first lets a test start the game twice without two hosts
        // running, which the restart tests need.
        if (host != null) host.stop();
        host = new GameHost();
        // State 0 is the splash; one tap at (400, 240) moves the game to state 2, the menu, on
        // screen mode 1, the main board.
        assertEquals(0, host.game.state);
        host.tap(400, 240);
        assertEquals(2, host.game.state);
        assertEquals(1, host.game.board.screenMode);
    }

    private void press(int kind) {
        // buttonAt gives the centre of an enabled button of that kind, or null when none shows;
        // idle lets the tap be handled before the test reads state.
        float[] p = host.buttonAt(kind);
        assertNotNull("no enabled button of kind " + kind, p);
        host.tap(p[0], p[1]);
        host.idle();
    }

    /** The GL thread keeps drawing frames, so render() did not throw on what shows. */
    private void assertDrawing() {
        // If render() threw on the current screen, the GL thread stops drawing and the frame count
        // stays below before + 3.
        long before = host.frames;
        host.frames(3);
        assertTrue("render stopped", host.frames >= before + 3);
    }

    private SharedPreferences common() {
        // The common preferences file, where the menu writes STARTUP_STAGE and SOUND.
        return host.activity.getSharedPreferences("edba.woodbridges.common", Context.MODE_PRIVATE);
    }

    private void assertOpened(String address) {
        host.idle();
        // The help and store buttons open pages outside the game, so the next activity the
        // activity started must be a VIEW intent on exactly the given address.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull("no activity started for " + address, intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }

    @Test
    public void splashThenTapOpensMenu() {
        startToMenu();
        assertDrawing();
    }

    @Test
    public void menuShowsStageNameAllowancesAndMaxScore() {
        startToMenu();
        MenuScreen menu = host.game.board;
        BridgeStage data = menu.stageData;
        assertEquals(1, menu.currentStage);
        assertEquals("First Steps", data.getNameOfStage(menu.currentStage));
        assertEquals(8, data.getWoodLimit(1));
        assertEquals(2, data.getRoadLimit(1));
        // The limit is the score of a stage with nothing built, so it doubles as the maximum score
        // shown on the board.
        assertEquals(4338, data.computeLimit(1));
        // every stage's board draws: name, allowances and score tables
        for (int n = 2; n <= 11; n++) {
            press(4);
            assertEquals(n, menu.currentStage);
            assertDrawing();
        }
        assertEquals("Full Edition", data.getNameOfStage(11));
        assertEquals(5, data.getWoodLimit(11));
        assertEquals(3525, data.computeLimit(11));
    }

    @Test
    public void nextAndPreviousWrapAroundTheStageCount() {
        startToMenu();
        MenuScreen menu = host.game.board;
        assertEquals(11, menu.stageCount);
        // Kind 5 steps back from stage 1 and wraps to the last stage, 11, and kind 4 from 11 wraps
        // to 1; each change is written to STARTUP_STAGE at once.
        press(5);
        assertEquals(11, menu.currentStage);
        assertEquals(11, common().getInt("STARTUP_STAGE", -1));
        press(4);
        assertEquals(1, menu.currentStage);
        press(4);
        assertEquals(2, menu.currentStage);
        assertEquals(2, common().getInt("STARTUP_STAGE", -1));
    }

    @Test
    public void currentStageIsRememberedAcrossRestarts() {
        startToMenu();
        // Two steps back from stage 1 give 11, then 10; the second startToMenu builds a new host,
        // which must read 10 back from STARTUP_STAGE.
        press(5);
        press(5);
        assertEquals(10, host.game.board.currentStage);
        startToMenu();
        assertEquals(10, host.game.board.currentStage);
    }

    @Test
    public void soundButtonsSwapAndTheChoiceIsRemembered() {
        startToMenu();
        assertTrue(host.game.board.soundEnabled);
        // Only one of the two sound buttons shows at a time: kind 2 turns sound off while it is
        // on, and kind 7 turns it on while it is off.
        assertNull(host.buttonAt(7));
        press(2);
        assertFalse(host.game.board.soundEnabled);
        assertNull(host.buttonAt(2));
        // The default of true makes this pass only if SOUND was really written as false; the later
        // check uses a default of false for the same reason.
        assertFalse(common().getBoolean("SOUND", true));
        startToMenu();
        assertFalse(host.game.board.soundEnabled);
        assertNull(host.buttonAt(2));
        press(7);
        assertTrue(host.game.board.soundEnabled);
        assertNull(host.buttonAt(7));
        assertTrue(common().getBoolean("SOUND", false));
    }

    @Test
    public void helpOpensTheStudioAddressAndBackReturns() {
        startToMenu();
        press(1);
        // Screen mode 2 is the help board, which has no play button; kind 11 there opens the
        // studio page and kind 6 goes back to mode 1.
        assertEquals(2, host.game.board.screenMode);
        assertNull(host.buttonAt(0));
        assertDrawing();
        press(11);
        assertOpened("http://www.studio.example");
        press(6);
        assertEquals(1, host.game.board.screenMode);
        assertNotNull(host.buttonAt(0));
        assertNull(host.buttonAt(11));
    }

    @Test
    public void exitButtonFinishesTheActivity() {
        startToMenu();
        press(3);
        // The finish request takes effect after the click is handled, so the test waits briefly
        // before it reads isFinishing.
        host.waitMs(50);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backKeyOnTheMenuFinishesTheActivity() {
        startToMenu();
        // On the main board, the back key leaves the game just as the exit button does.
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitMs(50);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void lockedStageShowsTheStoreAndBackReturns() {
        startToMenu();
        // Stepping back from stage 1 selects stage 11. Pressing play there keeps the game in the
        // menu state and opens screen mode 3, a store board with the two store links of kinds 12
        // and 13.
        press(5);
        press(0);
        assertEquals(2, host.game.state);
        assertEquals(3, host.game.board.screenMode);
        assertDrawing();
        press(12);
        assertOpened("market://details?id=YOUR_APP_ID");
        press(13);
        assertOpened("market://details?id=YOUR_PRO_APP_ID");
        press(6);
        assertEquals(1, host.game.board.screenMode);
        // Back from the store returns to the main board with stage 11 still selected.
        assertEquals(11, host.game.board.currentStage);
        assertNull(host.buttonAt(12));
    }

    @Test
    public void playOpensStagesOneToTen() {
        startToMenu();
        // Stages 1 to 10 open as state 1 with stageId equal to the menu's stage; the back key
        // returns to the menu, and kind 4 moves on to the next stage.
        for (int n = 1; n <= 10; n++) {
            press(0);
            assertEquals(1, host.game.state);
            assertEquals(n, host.game.vehicles.stageId);
            assertDrawing();
            host.key(KeyEvent.KEYCODE_BACK);
            assertEquals(2, host.game.state);
            press(4);
        }
    }

    @Test
    public void storedStageOutOfRangeAndPressesThatLeaveTheirButtonDoNothing() {
        // Written before the game starts: a STARTUP_STAGE of 99, beyond the 11 stages, must fall
        // back to stage 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("edba.woodbridges.common", Context.MODE_PRIVATE)
                .edit().putInt("STARTUP_STAGE", 99).commit();
        startToMenu();
        assertEquals(1, host.game.board.currentStage);
        float[] play = host.buttonAt(0), help = host.buttonAt(1);
        // One drag starts on play and ends on help, and the other ends on play from elsewhere; the
        // asserts below require that neither drag started a stage or changed the screen.
        host.drag(play[0], play[1], help[0], help[1], 2);
        host.drag(400, 20, play[0], play[1], 2);
        host.idle();
        assertEquals(2, host.game.state);
        assertEquals(1, host.game.board.screenMode);
    }

    @Test
    public void everyLocaleGetsTheTexts() {
        for (String tag : new String[] {"en-US", "pt-BR", "es-ES", "fr-FR", "de-DE"}) {
            // Set before each start so that the new host loads that language's strings.
            Locale.setDefault(Locale.forLanguageTag(tag));
            startToMenu();
            for (String key : TEXT_KEYS) assertFalse(tag + " " + key, host.game.strings.get(key).trim().isEmpty());
            for (int n = 1; n <= 11; n++) {
                assertFalse(tag + " stage " + n, host.game.vehicles.getNameOfStage(n).trim().isEmpty());
                assertFalse(tag + " stage " + n, host.game.strings.get("stage_msg_" + n).trim().isEmpty());
            }
            // The play button's label must follow the locale as well as the string table.
            assertEquals(host.game.strings.get("menu_play"), host.game.board.buttons.get(host.game.board.indexOfButton(0)).label);
        }
    }
}
