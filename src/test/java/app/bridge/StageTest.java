/*
 * Plays stages of the bridge game end to end under Robolectric, driving the activity only through
 * the taps, drags, keys and typed text that GameHost dispatches to the game's view. Each test then
 * checks the stage's fields, button labels and saved preferences. start builds a fresh host and
 * waits for the menu, and openStage then selects and opens a stage. Helpers turn world coordinates
 * into screen pixels through the stage camera, so every drag depends on the camera's current zoom
 * and position. Each input waits for frames drawn on GameHost's own thread, and waitFor polls a
 * condition while the main looper runs, failing after a timeout.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stubs.GameHost;
import stubs.ScoreServer;

/** One test per job of playing a stage, driven through the activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    private GameHost host;
    private WoodBridges game;
    private BridgeStage stage;

    @Before
    public void start() throws Exception {
        ScoreServer.start();
        host = new GameHost();
        game = host.game;
        stage = game.vehicles;
        // Lets the splash draw frames and runs posted main-thread work before the tap reaches it.
        host.waitMs(300);
        host.tap(400, 240); // leave the splash
        // State 2 is what every test treats as the menu; the default timeout is 3 s.
        waitFor("menu", () -> game.state == 2);
    }

    @After
    public void stop() {
        // Ends this host's drawing thread so it stops calling the game before the next test builds
        // its own host.
        host.stop();
    }

    @Test
    public void loadOpensTheStageInEditingWithItsDrawingAndHidesTheMessage() {
        openStage(1);
        long opened = System.currentTimeMillis();
        assertEquals(1, stage.mode);
        assertEquals(4, stage.groundSegments.size);
        assertEquals(2, stage.members.size); // the two way pieces
        assertTrue(stage.members.get(0).isDynamic() && stage.members.get(1).isDynamic());
        assertEquals(4, stage.anchors.size);
        assertEquals(new Vector2(17, 5), stage.anchors.get(2).startPosition);
        assertEquals(new Vector2(13, 8.2f), stage.startPoints.get(0));
        assertEquals(new Vector2(24, 7), stage.finishPoints.get(0));
        assertEquals(1, stage.foregrounds.size);
        assertNotNull(stage.foregrounds.get(0).sprite);
        assertEquals(1, stage.vehicles.size);
        assertEquals(10f, stage.vehicles.get(0).parts.get(0).body.getPosition().x, 0.01f); // the car's front at the start
        // Before any beam is drawn, the road and wood buttons (kinds 9 and 7) carry the stage's
        // limits as their labels.
        assertEquals("" + stage.getRoadLimit(1), label(9));
        assertEquals("" + stage.getWoodLimit(1), label(7));
        assertNull(host.buttonAt(6)); // no steel, rail or rope on stage 1
        assertNull(host.buttonAt(8));
        assertNull(host.buttonAt(10));
        assertEquals(game.strings.get("stage_msg_1"), label(13));
        // Sleeps for what remains of two seconds since the stage opened. Together with the 3.5 s
        // check below, this puts the message's hiding between 2 s and 3.5 s.
        host.waitMs(2000 - (System.currentTimeMillis() - opened));
        assertNotNull("the message still shows at 2 s", host.buttonAt(13));
        waitFor("message hidden", () -> host.buttonAt(13) == null);
        assertTrue(System.currentTimeMillis() - opened < 3500);
    }

    @Test
    public void everyShippedStageLoadsWithItsVehiclesAndRunsWithoutAnError() {
        for (int n = 1; n <= 10; n++) {
            // Clears the log so the check below sees only this stage's entries.
            ShadowLog.clear();
            openStage(n);
            // Stage 8 is the only one with two vehicles.
            int count = n == 8 ? 2 : 1;
            assertEquals("vehicles of stage " + n, count, stage.vehicles.size);
            // Kind 13 is the message button; pressing it before play clears the message.
            press(13);
            press(0);
            assertEquals(count, stage.vehicles.size);
            Vehicle first = stage.vehicles.get(0);
            float x = first.parts.get(0).body.getPosition().x;
            // Ten frames must move the front of the first vehicle forward while the mode stays 0,
            // which is play.
            host.frames(10);
            assertTrue("stage " + n + " runs", stage.mode == 0 && first.parts.get(0).body.getPosition().x > x);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                boolean start = item.tag.equals("STAGE") && item.msg.startsWith("Start ");
                // Any entry at ERROR or above fails the test, except STAGE entries that start with
                // "Start ".
                assertTrue("stage " + n + " logs " + item.tag + ": " + item.msg, item.type < Log.ERROR || start);
            }
            // The first back press returns from play to editing and the second leaves for the
            // menu.
            host.key(KeyEvent.KEYCODE_BACK);
            host.key(KeyEvent.KEYCODE_BACK);
            assertEquals(2, game.state);
        }
    }

    @Test
    public void buildDrawsSnappedBeamsOfTheSelectedMaterialWithinTheAllowances() {
        openStage(9); // rail and steel
        press(13);
        press(8);
        drag(9, 8, 12, 8);
        press(6);
        drag(9, 5, 12, 8);
        // A beam is stored from the drag's end to its start: dragging from 9,8 to 12,8 gives start
        // 12,8 and end 9,8. Rail is stored as type 3 and steel as type 2.
        assertBeam(3, 12, 8, 9, 8);
        assertBeam(2, 12, 8, 9, 5);
        assertEquals("8", label(8));
        assertEquals("3", label(6));
        host.key(KeyEvent.KEYCODE_BACK);
        openStage(10); // road, rope, wood and a blocked area under the gap
        press(13);
        press(9);
        // The beam from 14,8 is stored ending at 17,8, as the assert at 125 shows.
        drag(14, 8, 19.4f, 8.3f); // cut to 3 units along the drag
        drag(17, 8, 19.7f, 8.2f); // snapped to whole units
        drag(14, 8, 17, 8); // a repeated beam
        assertBeam(4, 17, 8, 14, 8);
        assertBeam(4, 20, 8, 17, 8);
        // The repeated drag added nothing.
        assertEquals(2, beams().size());
        drag(20, 8, 23, 8);
        drag(23, 8, 26, 8);
        drag(26, 8, 29, 8); // past the allowance of 4
        // The drag past the allowance was refused, so the road label reads 0.
        assertEquals(4, beams().size());
        assertEquals("0", label(9));
        press(10);
        drag(26, 18, 23, 5); // a rope is cut to 10 units
        // The rope is type 5, stored from 24,8 back to the drag's start 26,18.
        assertBeam(5, 26, 18, 24, 8);
        press(7);
        drag(23, 8, 28, 13);
        drag(17, 8, 18, 5); // into the blocked area
        // The wood drag into the blocked area was refused; only the first wood beam, type 1,
        // exists.
        assertBeam(1, 26, 11, 23, 8);
        assertEquals(6, beams().size());
        assertEquals("3", label(10));
        assertEquals("8", label(7));
        // Two frames let the score label catch up with the last drag.
        host.frames(2);
        assertEquals("" + stage.computeScore(), label(12));
        assertTrue(stage.computeScore() < stage.computeLimit(10));
    }

    @Test
    public void deleteRemovesTheTappedBeamOrThoseInTheRectangleAndUndoTheNewest() {
        openStage(1);
        press(13);
        buildStage1Bridge();
        // Kind 3 switches editing to deleting; inside a stage, kind 4 is undo, while on the menu
        // it steps to the next stage.
        press(3);
        tapWorld(18.4f, 6.7f); // next to the left strut
        assertEquals(3, beams().size());
        // The left strut, drawn from 17,5 to 20,8, is the beam removed by the tap.
        assertNull(find(1, 20, 8, 17, 5));
        tapWorld(18.5f, 10f); // more than a unit from every beam
        assertEquals(3, beams().size());
        drag(21.5f, 9, 24, 7); // crosses the right road
        assertEquals(2, beams().size());
        assertNull(find(4, 23, 8, 20, 8));
        assertEquals("1", label(9));
        // The beams left are road 20,8–17,8 and strut 20,8–23,5; undo removes the newer one, the
        // strut.
        press(4);
        assertEquals(1, beams().size());
        assertNotNull(find(4, 20, 8, 17, 8)); // the oldest stays
        // With both struts gone, the wood label is back to 8.
        assertEquals("8", label(7));
    }

    @Test
    public void cameraZoomsByButtonsAndPinchAndPansInsideTheStage() {
        openStage(1);
        press(13);
        press(1);
        assertEquals(0.9f, stage.camera.zoom, 0.001f);
        press(2);
        press(2);
        // 0.9 plus two steps of 0.1 would be 1.1, yet the zoom is 1, so zooming out stops at 1.
        assertEquals(1f, stage.camera.zoom, 0.001f);
        for (int i = 0; i < 4; i++) press(1);
        // Four steps of 0.1 from 1 reach 0.6.
        assertEquals(0.6f, stage.camera.zoom, 0.001f);
        pinch(400, 240, 100, 300);
        assertTrue("spreading two fingers zooms in", stage.camera.zoom < 0.55f);
        // At zoom 1 the view spans 40 by 24 world units, so the camera's half sizes scale with the
        // zoom. The clamps checked below keep the view inside a 40 by 24 stage.
        float zoom = stage.camera.zoom, half = 20 * zoom, halfHeight = 12 * zoom;
        host.drag(700, 200, 100, 200, 6); // pulls the view to the right edge
        assertEquals(40 - half, stage.camera.position.x, 0.001f);
        host.drag(100, 200, 700, 200, 6);
        // Two right-going drags are needed to travel back across to the left edge, where x equals
        // half the view width.
        host.drag(100, 200, 700, 200, 6);
        assertEquals(half, stage.camera.position.x, 0.001f);
        host.drag(300, 100, 300, 440, 6); // and up to the top
        assertEquals(24 - halfHeight, stage.camera.position.y, 0.001f);
        Vector3 at = new Vector3(stage.camera.position);
        host.tap(400, 200); // a tap on empty ground does not move the view
        assertEquals(at, stage.camera.position);
        assertEquals(zoom, stage.camera.zoom, 0.0001f);
    }

    @Test
    public void playJoinsStepsBreaksAndDrivesThenCancelAndBackRestoreTheLayout() {
        openStage(1);
        press(13);
        buildStage1Bridge();
        press(0);
        assertEquals(0, stage.mode);
        assertEquals(10, stage.joints.size); // 4 to anchors, 6 at the middle node
        int toAnchors = 0;
        for (JointHolder j : stage.joints) {
            // Counts the joints whose body A is an anchor's body.
            for (Ball anchor : stage.anchors) if (j.joint.getBodyA() == anchor.body) toAnchors++;
        }
        assertEquals(4, toAnchors);
        Vehicle car = stage.vehicles.get(0);
        waitFor("the car drives", () -> car.parts.get(0).body.getPosition().x > 14);
        assertTrue(car.sound.isPlaying());
        assertTrue(car.sound.isLooping());
        // Back during play returns to editing and resets the parts and the car.
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, stage.mode);
        assertLayoutRestored();
        assertEquals(10f, car.parts.get(0).body.getPosition().x, 0.01f);
        assertFalse(car.sound.isPlaying());
        press(4);
        press(4); // leaves the road alone: it cannot hold the car
        press(0);
        // Without struts, joints break under the car until fewer than three remain.
        waitFor("overloaded joints break", () -> stage.joints.size < 3);
        // Kind 11 cancels the run and restores editing with the same two road beams.
        press(11);
        assertEquals(1, stage.mode);
        assertEquals(2, beams().size());
        assertLayoutRestored();
    }

    @Test
    public void winningStagesOneAndTwoOpensTheMenuWhoseButtonsLeadOn() {
        openStage(1);
        press(13);
        buildStage1Bridge();
        press(0);
        waitForWin();
        Vector2 at = new Vector2(stage.vehicles.get(0).parts.get(0).body.getPosition());
        // The finish point of stage 1 is at x 24.
        assertTrue(at.x >= 24);
        host.frames(5);
        assertEquals("the car stops", at, stage.vehicles.get(0).parts.get(0).body.getPosition());
        assertFalse(stage.vehicles.get(0).sound.isPlaying());
        // Cancels the text dialog that opens after a win.
        host.answerDialog(null);
        press(13);
        // State 3 with screen mode 4 is the menu shown after a win, whose button 9 replays the
        // stage and button 10 opens the next one.
        assertEquals(3, game.state);
        assertEquals(4, game.board.screenMode);
        press(9); // the same bridge
        assertEquals(1, game.state);
        assertEquals(1, stage.stageId);
        assertEquals(4, beams().size());
        press(0);
        waitForWin();
        host.answerDialog(null);
        press(13);
        press(10); // the next stage
        assertEquals(2, stage.stageId);
        press(13);
        // Each row is a first number followed by the drag's x1, y1, x2, y2. Only a row starting
        // with 7 presses the wood button first, so the road rows use the material selected on
        // opening. Every row after the switch draws wood.
        int[][] stage2 = {{4, 16, 8, 19, 8}, {4, 19, 8, 22, 8}, {4, 22, 8, 25, 8}, {4, 25, 8, 28, 8}, {7, 16, 5, 19, 8},
            {1, 19, 8, 22, 5}, {1, 22, 5, 22, 8}, {1, 22, 5, 25, 8}, {1, 25, 8, 28, 5}, {1, 22, 5, 22, 3}};
        for (int[] b : stage2) {
            if (b[0] == 7) press(7);
            drag(b[1], b[2], b[3], b[4]);
        }
        assertEquals(10, beams().size());
        press(0);
        waitForWin();
        host.answerDialog(null);
        press(13);
        assertEquals(4, game.board.screenMode);
        // Back from the win menu leads to the main menu, screen mode 1.
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(2, game.state);
        assertEquals(1, game.board.screenMode);
    }

    @Test
    public void withoutABridgeTheCarFallsAndTheReasonShowsLater() {
        openStage(1);
        press(13);
        press(0);
        // The fall is given 6 s rather than the default 3.
        waitFor("the car falls", () -> stage.mode == 3, 6000);
        long lost = System.currentTimeMillis();
        assertEquals(-2, stage.crashState);
        // The reason is not shown at the moment of loss; it appears more than 1.2 s later.
        assertNull(host.buttonAt(13));
        waitFor("the reason shows", () -> host.buttonAt(13) != null);
        assertTrue(System.currentTimeMillis() - lost > 1200);
        assertEquals(game.strings.get("stage_lose_fall"), label(13));
        // Pressing the reason returns to editing, with the car back at x 10 and the play button
        // enabled.
        press(13);
        assertEquals(1, stage.mode);
        assertEquals(10f, stage.vehicles.get(0).parts.get(0).body.getPosition().x, 0.01f);
        assertNotNull(host.buttonAt(0));
    }

    @Test
    public void leavingOrPausingSavesTheBridgeAndOpeningRestoresIt() {
        openStage(1);
        press(13);
        drag(17, 8, 20, 8);
        drag(20, 8, 23, 8);
        // In editing, kind 5 leaves for the menu and saves, as does back at 305.
        press(5); // the menu button
        assertEquals(2, game.state);
        // The stored value is compared whole, under key MAIN of stage 1's preferences.
        assertEquals("21:220081708:223082008:", saved(1));
        // On the menu, kind 0 reopens the current stage with its saved beams.
        press(0);
        assertEquals(2, beams().size());
        assertNotNull(find(4, 23, 8, 20, 8));
        press(13);
        press(7);
        drag(17, 5, 20, 8);
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(2, game.state);
        assertEquals("31:220081708:223082008:020081705:", saved(1));
        press(0);
        assertEquals(3, beams().size());
        press(13);
        press(7);
        drag(23, 5, 20, 8);
        host.controller.pause();
        waitFor("the pause's save", () -> saved(1).startsWith("41")); // the game's pause runs on a GL thread after this returns
        assertEquals("41:220081708:223082008:020081705:023052008:", saved(1));
    }

    @Test
    public void typedPlusAndMinusSetTheVehiclesVolumeInTenthsAndKeepIt() {
        openStage(1);
        Vehicle car = stage.vehicles.get(0);
        host.type("+");
        // One "+" gives 0.9, and the car's sound follows the stage's volume at once.
        assertEquals(0.9f, stage.musicVolume, 0.001f);
        assertEquals(0.9f, car.sound.getVolume(), 0.001f);
        host.type("++");
        // 0.9 plus two tenths would be 1.1, but the volume stops at 1, and it is saved in the
        // common preferences.
        assertEquals(1f, stage.musicVolume, 0.001f);
        assertEquals(1f, common().getFloat("VEHICLES_MUSIC_VOLUME", 0), 0.001f);
        host.type("----------");
        // Ten tenths below 1 would be 0, but the volume stops at 0.1.
        assertEquals(0.1f, stage.musicVolume, 0.001f);
        assertEquals(0.1f, common().getFloat("VEHICLES_MUSIC_VOLUME", 0), 0.001f);
        host.type("+");
        press(13);
        press(0); // a new run keeps the volume
        assertEquals(0.2f, stage.vehicles.get(0).sound.getVolume(), 0.001f);
    }

    // ---- helpers ----

    private void buildStage1Bridge() {
        // Two road beams meet two wood struts at 20,8, the middle node joined by six joints in
        // play.
        drag(17, 8, 20, 8);
        drag(20, 8, 23, 8);
        press(7);
        drag(17, 5, 20, 8);
        drag(23, 5, 20, 8);
        assertEquals(4, beams().size());
    }

    private void waitForWin() {
        // Winning is mode 2; driving to the finish gets 8 s.
        waitFor("won", () -> stage.mode == 2, 8000);
    }

    private void assertLayoutRestored() {
        for (PhysicsPart p : beams()) {
            // In editing, each body sits at its part's recorded centre and angle.
            assertEquals(p.center.x, p.body.getPosition().x, 0.001f);
            assertEquals(p.center.y, p.body.getPosition().y, 0.001f);
            assertEquals(p.angle, p.body.getAngle(), 0.001f);
        }
    }

    /** Opens stage n from the main menu. */
    private void openStage(int n) {
        // Steps the menu's stage selector at most 12 times. If stage n is never reached, the
        // waitFor below fails on its timeout.
        for (int i = 0; i < 12 && game.board.currentStage != n; i++) press(4);
        press(0);
        waitFor("stage " + n, () -> game.state == 1 && stage.stageId == n && stage.mode == 1);
    }

    private void press(int kind) {
        // buttonAt picks the screen by game state and returns null when no enabled button of this
        // kind shows.
        float[] p = host.buttonAt(kind);
        assertNotNull("no enabled button of kind " + kind, p);
        host.tap(p[0], p[1]);
    }

    private String label(int kind) {
        // Unlike press, this ignores whether the button is enabled and returns the first label of
        // the kind.
        for (Player b : stage.buttons) if (b.kind == kind) return b.label;
        return null;
    }

    private float[] screen(float x, float y) {
        Vector3 v = stage.camera.project(new Vector3(x, y, 0), 0, 0, GameHost.WIDTH, GameHost.HEIGHT);
        // project gives y from the bottom, while Android touches count y from the top, so 480
        // minus y flips it.
        return new float[] {v.x, GameHost.HEIGHT - v.y};
    }

    private void drag(float x1, float y1, float x2, float y2) {
        float[] a = screen(x1, y1), b = screen(x2, y2);
        host.drag(a[0], a[1], b[0], b[1], 4);
    }

    private void tapWorld(float x, float y) {
        float[] a = screen(x, y);
        host.tap(a[0], a[1]);
    }

    /** Two fingers around (x, y) spread from one distance to another. */
    private void pinch(float x, float y, float from, float to) {
        dispatch(MotionEvent.ACTION_DOWN, x, y, from);
        // The pointer index 1 in the action's high bits tells Android which finger goes down.
        dispatch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from);
        // The spread grows linearly: from 100 to 300, the third move puts the fingers 200 pixels
        // apart.
        for (int i = 1; i <= 6; i++) dispatch(MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / 6);
        dispatch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to);
        dispatch(MotionEvent.ACTION_UP, x, y, to);
    }

    private void dispatch(int action, float x, float y, float distance) {
        int masked = action & MotionEvent.ACTION_MASK;
        // DOWN and UP carry only the first finger; every other event carries both.
        int count = masked == MotionEvent.ACTION_DOWN || masked == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers sit distance/2 left and right of x, so they are exactly distance
            // apart.
            coords[i].x = x + (i == 0 ? -distance / 2 : distance / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        host.graphics.getView().dispatchTouchEvent(event);
        event.recycle();
        // Three frames let the game handle the event and then update the camera.
        host.frames(3);
    }

    /** The player's beams (not the stage's way pieces). */
    private List<PhysicsPart> beams() {
        List<PhysicsPart> out = new ArrayList<>();
        // The stage's way pieces are dynamic bodies, so keeping only non-dynamic parts leaves the
        // player's beams.
        for (PhysicsPart p : stage.members) if (!p.isDynamic()) out.add(p);
        return out;
    }

    private PhysicsPart find(int type, float sx, float sy, float ex, float ey) {
        for (PhysicsPart p : beams()) {
            // Exact Vector2 equality works because snapped beam ends lie on whole units.
            if (p.type == type && p.start.equals(new Vector2(sx, sy)) && p.end.equals(new Vector2(ex, ey))) return p;
        }
        return null;
    }

    private void assertBeam(int type, float sx, float sy, float ex, float ey) {
        assertNotNull("beam of type " + type + " from " + sx + "," + sy + " to " + ex + "," + ey, find(type, sx, sy, ex, ey));
    }

    private static String saved(int n) {
        // Returns null when the stage has no save.
        return Gdx.app.getPreferences("edba.woodbridges.stage." + n).getString("MAIN", null);
    }

    private static Preferences common() {
        return Gdx.app.getPreferences("edba.woodbridges.common");
    }

    private void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 3000);
    }

    private void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Each pass idles the main looper through waitMs, so posted Android work can make the
            // condition true.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            host.waitMs(20);
        }
    }
}
