package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.GameHost;
import stubs.ScoreServer;

/**
 * The rules that playing a stage rests on: joint strength, score, the save format, snapping a
 * drawn end, and when a vehicle has crashed or finished. Each test opens a stage through the
 * menu, then stops the host's frames and asks the stage directly.
 */
@RunWith(RobolectricTestRunner.class)
public class StageRulesTest {
    private GameHost host;
    private BridgeStage stage;

    @Before
    public void start() throws Exception {
        ScoreServer.start();
        host = new GameHost();
        stage = host.game.vehicles;
        host.waitMs(300);
        host.tap(400, 240);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void jointStrengthIsTheSumOfBothMaterialsWeightsScaled() {
        open(1);
        // weights of the columns 1..7: wood, steel, road, rail, rope, anchor, the stage's way
        float[] weight = {0, 5, 9, 6, 7, 4, 10, 10};
        for (int a = 1; a <= 6; a++) {
            for (int b = 1; b <= 7; b++) {
                float expected = a == 6 && b >= 6 ? 0 : 430 * (weight[a] + weight[b]);
                assertEquals(a + "," + b, expected, stage.materialStrength(a, b), 0.01f);
            }
        }
        int[] column = {0, 1, 2, 4, 3, 5, 7, 7}; // by member type 1..7
        for (int type = 1; type <= 7; type++) {
            assertEquals("type " + type, column[type], BridgeStage.buttonForElement(new PhysicsPart(type, new Vector2(0, 0), new Vector2(1, 0), 40)));
        }
        stage.scoreScale = 0.5f;
        assertEquals(430 * 16 / 2f, stage.materialStrength(6, 3), 0.01f);
    }

    @Test
    public void scoreIsTheLimitLessACostPerMemberAndPerLength() {
        open(1);
        assertEquals(4338, stage.computeLimit(1));
        assertEquals(22021, stage.computeLimit(9));
        assertEquals(9344, stage.computeLimit(10));
        assertEquals(0, stage.computeLimit(stage.stageCount + 1));
        assertEquals(4338, stage.computeScore());
        // the whole allowance at the longest span leaves exactly 0
        for (int i = 0; i < 2; i++) add(4, i, 20, i + 3, 23);
        for (int i = 0; i < 8; i++) add(1, i, 10, i + 3, 13);
        assertEquals(10, beams().size());
        assertEquals(0, stage.computeScore());
        clearBeams();
        // one of each: wood 250 + 250*3/50, steel 700 + 42, rail 1000 + 60, road 1000 + 60, a rope of 10: 500 + 100
        stage.maxSteelBeams = stage.maxRailBeams = stage.maxRopes = 1;
        add(1, 0, 20, 3, 20);
        add(2, 0, 21, 3, 21);
        add(3, 0, 22, 3, 22);
        add(4, 0, 23, 3, 23);
        add(5, 10, 20, 20, 20);
        assertEquals(5, beams().size());
        assertEquals(4338 - 265 - 742 - 1060 - 1060 - 600, stage.computeScore());
    }

    @Test
    public void aSavedBridgeLoadsBackAndOlderOrBrokenSavesAreHandled() {
        open(1);
        stage.maxSteelBeams = stage.maxRailBeams = stage.maxRopes = 1;
        add(1, 17, 5, 20, 8);
        add(2, 9, 12, 12, 15);
        add(3, 0, 2, 3, 0);
        add(4, 20, 8, 23, 8);
        add(5, 23, 5, 30, 9);
        List<String> built = describe();
        String saved = stage.serializeBridge();
        int colon = saved.indexOf(':');
        assertEquals(saved.length() - colon, Integer.parseInt(saved.substring(0, colon)));
        stage.saveBridge();
        clearBeams();
        stage.loadBridge();
        assertEquals(built, describe());
        for (PhysicsPart p : beams()) assertEquals("a loaded beam is not undone", 0, p.state);
        // a MAIN that fails its length check is ignored and the older CONN_<k> entries load, up to a broken one
        Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage.1");
        prefs.putString("MAIN", "12:220081708:");
        prefs.putString("CONN_0", "2,17,8,20,8");
        prefs.putString("CONN_1", "0,17,5,20,8");
        prefs.putString("CONN_2", "2,20,8");
        prefs.putString("CONN_3", "2,20,8,23,8");
        prefs.flush();
        clearBeams();
        stage.loadBridge();
        assertEquals(2, beams().size());
        assertTrue(describe().contains("4 (20.0,8.0) (17.0,8.0)"));
        assertTrue(describe().contains("1 (20.0,8.0) (17.0,5.0)"));
        // a MAIN that passes wins over CONN_<k>; an entry of the wrong length in it is skipped
        prefs.putString("MAIN", "20:22008170:223082008:").flush();
        clearBeams();
        stage.loadBridge();
        assertEquals(1, beams().size());
        assertTrue(describe().contains("4 (23.0,8.0) (20.0,8.0)"));
    }

    @Test
    public void aDrawnEndIsCutToTheReachRoundedAndCheckedForItsTarget() {
        open(1);
        stage.selectedTool = 4;
        snap(17, 8, 22, 9, 20, 9); // along the drag, x cut to 3
        assertTrue(stage.canPlace);
        assertFalse(stage.hasTarget);
        snap(17, 5, 19, 14, 18, 8); // steep: y cut to 3
        snap(17, 5, 17, 11, 17, 8); // straight up
        assertTrue("ends on the anchor", stage.hasTarget);
        snap(17, 8, 19.4f, 8.6f, 19, 9);
        stage.selectedTool = 5;
        snap(17, 8, 30, 8, 27, 8); // a rope reaches 10
        stage.selectedTool = 4;
        add(4, 17, 8, 20, 8);
        snap(20, 8, 17, 8, 17, 8);
        assertFalse("a repeated beam", stage.canPlace);
        snap(23, 8, 19.8f, 8.1f, 20, 8);
        assertTrue(stage.canPlace);
        assertTrue("ends on a beam", stage.hasTarget);
        snap(17, 8, 17.3f, 7.8f, 17, 8);
        assertTrue(stage.canPlace);
        assertFalse("back on its own start", stage.hasTarget);
        Polygon blocked = new Polygon();
        for (float[] p : new float[][] {{12, 0}, {16, 0}, {16, 4}, {12, 4}, {12, 0}}) blocked.points.add(new Vector2(p[0], p[1]));
        stage.blockedAreas.add(blocked);
        snap(17, 5, 15, 3, 15, 3);
        assertFalse("in a blocked area", stage.canPlace);
    }

    @Test
    public void aVehicleFinishesUprightPastItsFinishAndCrashesByFallingFlippingOrBreaking() {
        open(2);
        Vehicle car = stage.vehicles.get(0); // a car, its trailer and two loads; finish at 29, 7
        assertEquals(0, car.checkCrash());
        assertFalse(car.canFinish());
        move(car, 30, 0, 0);
        assertTrue(car.canFinish());
        assertEquals(0, car.checkCrash());
        BodyState load = car.parts.get(1).bodies.get(0);
        Vector2 onTrailer = new Vector2(load.body.getPosition());
        load.body.setTransform(20, 8, 0);
        assertFalse("a load left behind", car.canFinish());
        load.body.setTransform(onTrailer, (float) Math.PI);
        assertFalse("an upside-down load", car.canFinish());
        assertEquals(-5, car.checkCrash());
        load.body.setTransform(onTrailer, 0);
        move(car, 30, -4, 0);
        assertFalse("below the finish", car.canFinish());
        move(car, 30, 0, (float) Math.PI);
        assertFalse(car.canFinish());
        assertEquals(-4, car.checkCrash());
        move(car, 10, -12, 0);
        assertEquals(0, car.checkCrash());
        move(car, 10, -14, 0);
        assertEquals(-2, car.checkCrash());
        move(car, 30, 0, 0);
        car.world.destroyJoint(car.joints.removeIndex(0)); // the hitch breaks
        assertFalse(car.canFinish());
        assertEquals(-1, car.checkCrash());
        // leaving the stage takes the car, its trailer and both loads out of the world
        int bodies = stage.physicsWorld.getBodyCount();
        stage.clearAll();
        assertEquals(bodies - 4, stage.physicsWorld.getBodyCount());
        // a chasing vehicle (stage 8) must not reach its finish
        stage.loadStage(8);
        Vehicle police = stage.vehicles.get(1);
        assertTrue(police.reverse);
        assertEquals(0, police.checkCrash());
        move(police, 40, 0, 0);
        assertEquals(-6, police.checkCrash());
        assertTrue(police.canFinish());
        move(police, 40, 0, (float) Math.PI);
        assertEquals(0, police.checkCrash());
        assertFalse(police.canFinish());
    }

    @Test
    public void openingTheStageAgainReleasesTheTexturesOfTheLastLoad() {
        open(1);
        int textures = Texture.getNumManagedTextures();
        stage.clearAll(); // as leaving for the menu and "Same bridge" do
        stage.loadStage(1);
        assertEquals(textures, Texture.getNumManagedTextures());
    }

    // ---- helpers ----

    /** Opens stage n through the menu, then stops the frames so the test alone touches the stage. */
    private void open(int n) {
        long end = System.currentTimeMillis() + 3000;
        while (host.game.state != 2 && System.currentTimeMillis() < end) host.waitMs(20);
        for (int i = 0; i < 12 && host.game.board.currentStage != n; i++) press(4);
        press(0);
        while (!(host.game.state == 1 && stage.stageId == n) && System.currentTimeMillis() < end) host.waitMs(20);
        assertEquals(n, stage.stageId);
        host.stop();
    }

    private void press(int kind) {
        float[] p = host.buttonAt(kind);
        assertNotNull("no enabled button of kind " + kind, p);
        host.tap(p[0], p[1]);
    }

    private void add(int type, float x1, float y1, float x2, float y2) {
        stage.addElement(type, new Vector2(x1, y1), new Vector2(x2, y2), true);
    }

    private void snap(float ax, float ay, float tx, float ty, float ex, float ey) {
        stage.anchorPoint.set(ax, ay);
        stage.snapTarget(new Vector3(tx, ty, 0));
        assertEquals("from " + ax + "," + ay + " to " + tx + "," + ty, new Vector2(ex, ey), stage.snappedPoint);
    }

    /** Puts every part (and its loads) of the vehicle at its start pose moved by dx, dy and turned. */
    private static void move(Vehicle v, float dx, float dy, float angle) {
        for (BodyRecord part : v.parts) {
            part.body.setTransform(part.position.x + dx, part.position.y + dy, angle);
            for (BodyState load : part.bodies) {
                if (load.grounded) load.body.setTransform(part.position.x + load.position.x + dx, part.position.y + load.position.y + dy, angle);
            }
        }
    }

    private List<PhysicsPart> beams() {
        List<PhysicsPart> out = new ArrayList<>();
        for (PhysicsPart p : stage.members) if (!p.isDynamic()) out.add(p);
        return out;
    }

    private List<String> describe() {
        List<String> out = new ArrayList<>();
        for (PhysicsPart p : beams()) out.add(p.type + " " + p.start + " " + p.end);
        return out;
    }

    private void clearBeams() {
        for (int i = stage.members.size - 1; i >= 0; i--) {
            if (!stage.members.get(i).isDynamic()) {
                stage.members.get(i).destroy(stage.physicsWorld);
                stage.members.removeIndex(i);
            }
        }
        stage.updateCounts();
    }
}
