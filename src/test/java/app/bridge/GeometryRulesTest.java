package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The geometry rules that placing, deleting, stage loading and body creation rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeometryRulesTest {
    private static final float EPS = 1e-3f, ANGLE = 5e-3f; // MathUtils.atan2 is an approximation

    /** A closed polygon as BridgeStage builds it: the points, then the first one again. */
    private static Polygon closed(float... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) p.points.add(new Vector2(xy[i], xy[i + 1]));
        p.points.add(new Vector2(xy[0], xy[1]));
        return p;
    }

    private static boolean inside(Polygon p, float x, float y) {
        return p.containsPoint(new Vector2(x, y));
    }

    @Test
    public void polygonContainsPointForBlockedAreasAndTheDeleteRectangle() {
        // a blocked area ("invalid" path) shaped like an L
        Polygon area = closed(0, 0, 4, 0, 4, 1, 1, 1, 1, 3, 0, 3);
        assertTrue(inside(area, 0.5f, 2));
        assertTrue(inside(area, 3, 0.5f));
        assertFalse("the notch of the L is free", inside(area, 3, 2));
        assertFalse(inside(area, 2, -1));
        assertFalse(inside(area, 2, 4));
        assertFalse(inside(area, -0.5f, 1));
        // a point straight below a corner: each edge counts once at a shared x
        assertTrue(inside(area, 1, 0.5f));
        assertFalse(inside(area, 1, -0.5f));
        // a path of two points closes to a line: it blocks nothing
        assertFalse(inside(closed(0, 0, 4, 4), 2, 2));
        Polygon open = new Polygon();
        open.points.add(new Vector2(0, 0));
        open.points.add(new Vector2(4, 0));
        assertFalse(inside(open, 2, 0));

        // the delete rectangle: anchor, (snapped.x, anchor.y), snapped, (anchor.x, snapped.y); any drag direction
        for (float[] drag : new float[][] {{5, 5, 2, 1}, {2, 1, 5, 5}, {2, 5, 5, 1}}) {
            Polygon rect = closed(drag[0], drag[1], drag[2], drag[1], drag[2], drag[3], drag[0], drag[3]);
            assertTrue(inside(rect, 3, 3));
            assertFalse(inside(rect, 6, 3));
            assertFalse(inside(rect, 3, 0));
            assertFalse(inside(rect, 3, 6));
        }
        assertFalse("a drag of no width holds nothing", inside(closed(2, 1, 2, 1, 2, 5, 2, 5), 2, 3));
    }

    @Test
    public void svgTransformAppliesTranslateScaleAndMatrix() {
        Vector2 p = new Vector2(1, 2);
        assertEquals(0, new SvgTransform("translate(10,-5)").applyTransform(p, false), 0);
        assertEquals(new Vector2(11, -3), p);

        p.set(1, 2);
        new SvgTransform("scale(2,3)").applyTransform(p, false);
        assertEquals(new Vector2(2, 6), p);

        // a general matrix: x' = a x + c y + e, y' = b x + d y + f; no rotation angle
        p.set(1, 1);
        assertEquals(0, new SvgTransform("matrix(2,0.5,1,3,1,1)").applyTransform(p, false), 0);
        assertEquals(4, p.x, EPS);
        assertEquals(4.5f, p.y, EPS);

        // a rotation matrix gives its angle; the result snaps near-integer coordinates
        p.set(1, 1);
        float angle = new SvgTransform("matrix(0.70710678,0.70710678,-0.70710678,0.70710678,0,0)").applyTransform(p, false);
        assertEquals(MathUtils.PI / 4, angle, ANGLE);
        assertEquals(0f, p.x, 0);
        assertEquals(1.41421f, p.y, EPS);

        // a radius (toggle) takes the matrix's scale only, no translation
        p.set(1, 1);
        new SvgTransform("matrix(2,0,0,3,7,7)").applyTransform(p, true);
        assertEquals(new Vector2(2, 3), p);

        // several commands apply right to left: scale first, then translate
        p.set(1, 2);
        new SvgTransform("translate(10,-5) scale(2,3)").applyTransform(p, false);
        assertEquals(new Vector2(12, 1), p);

        // no transform: the point stays, snapped
        p.set(0.9996f, 2.5f);
        new SvgTransform("").applyTransform(p, false);
        assertEquals(new Vector2(1, 2.5f), p);
    }

    @Test
    public void svgLevelTakesEachShapeOnceWithTheTransformOfItsOwnGroup() throws Exception {
        File file = File.createTempFile("drawing", ".svg");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<svg width=\"40\" height=\"30\">"
                + "<g transform=\"translate(10,0)\"><circle cx=\"1\" cy=\"20\" r=\"0.5\" inkscape:label=\"anchor\"/></g>"
                + "<g><rect x=\"2\" y=\"4\" width=\"4\" height=\"2\" inkscape:label=\"foreground_sign\"/>"
                + "<path d=\"M 0,30 5,25\" inkscape:label=\"ground\"/></g></svg>");
        SvgLevel level = new SvgLevel(new FileHandle(file));
        assertEquals(1, level.circles.size);
        assertEquals(new Vector2(11, 10), level.circles.get(0).center);
        assertEquals(1, level.rects.size);
        assertEquals(new Vector2(4, 25), level.rects.get(0).position);
        assertEquals(1, level.paths.size);
        assertEquals(new Vector2(5, 5), level.paths.get(0).points.get(1));
    }

    @Test
    public void physicsPartOrdersItsEndsWithStartOnTheRight() {
        for (Vector2[] ends : new Vector2[][] {{new Vector2(1, 0), new Vector2(3, 2)}, {new Vector2(3, 2), new Vector2(1, 0)}}) {
            PhysicsPart part = new PhysicsPart(1, ends[0], ends[1], 30);
            assertEquals(new Vector2(3, 2), part.start);
            assertEquals(new Vector2(1, 0), part.end);
            assertEquals(new Vector2(2, 1), part.center);
            assertEquals(MathUtils.PI / 4, part.angle, ANGLE);
        }
        PhysicsPart falling = new PhysicsPart(2, new Vector2(0, 3), new Vector2(2, 1), 30);
        assertEquals(new Vector2(2, 1), falling.start);
        assertEquals(-MathUtils.PI / 4, falling.angle, ANGLE);
        // equal x: the higher point is the start, the angle is pi/2 whichever way it was drawn
        for (Vector2[] ends : new Vector2[][] {{new Vector2(2, 1), new Vector2(2, 5)}, {new Vector2(2, 5), new Vector2(2, 1)}}) {
            PhysicsPart part = new PhysicsPart(3, ends[0], ends[1], 30);
            assertEquals(new Vector2(2, 5), part.start);
            assertEquals(MathUtils.PI / 2, part.angle, ANGLE);
        }
    }

    @Test
    public void partOrderPutsStagePartsFirstThenSortsByEndThenStart() {
        PhysicsPart road = new PhysicsPart(6, new Vector2(0, 0), new Vector2(5, 0), 30);
        PhysicsPart rail = new PhysicsPart(7, new Vector2(20, 0), new Vector2(25, 0), 30);
        PhysicsPart a = new PhysicsPart(1, new Vector2(3, 1), new Vector2(1, 1), 30);
        PhysicsPart b = new PhysicsPart(1, new Vector2(2, 0), new Vector2(1, 2), 30); // same end.x as a, higher end.y
        PhysicsPart c = new PhysicsPart(2, new Vector2(4, 2), new Vector2(2, 2), 30);
        PhysicsPart d = new PhysicsPart(3, new Vector2(4, 3), new Vector2(2, 2), 30); // same end and start.x as c, higher start.y
        PhysicsPart e = new PhysicsPart(1, new Vector2(3, 3), new Vector2(2, 2), 30); // same end as c, smaller start.x
        Array<PhysicsPart> members = Array.with(d, a, rail, c, e, road, b);
        // as BridgeStage does before creating the bodies
        members.sort(new PartOrderComparator());
        members.sort(new PartOrderComparator());
        assertTrue(members.get(0).isDynamic() && members.get(1).isDynamic());
        assertArrayEquals(new PhysicsPart[] {a, b, e, c, d}, Arrays.copyOfRange(members.toArray(PhysicsPart.class), 2, 7));
        assertTrue(new PartOrderComparator().compare(a, road) > 0);
        assertTrue(new PartOrderComparator().compare(road, a) < 0);
        // equal parts compare 0 both ways: two stage parts, a part with itself
        assertEquals(0, new PartOrderComparator().compare(road, rail));
        assertEquals(0, new PartOrderComparator().compare(rail, road));
        assertEquals(0, new PartOrderComparator().compare(c, c));
    }

    @Test
    public void stageRoadAndRailAreCroppedToTheStageWidth() {
        // the right end beyond maxWidth and the left end below 0, either type, either drawing order
        for (int type : new int[] {6, 7}) {
            PhysicsPart part = new PhysicsPart(type, new Vector2(-2, 0), new Vector2(12, 4), 10);
            assertEquals(Math.sqrt(100 + Math.pow(4 - 2 * 8f / 14, 2)), part.curveLength, EPS);
            assertEquals(5, part.curveCenter.x, EPS);
            assertEquals(2, part.curveCenter.y, EPS);
            assertEquals("the body keeps the full length", Math.sqrt(14 * 14 + 16), part.length, EPS);
        }
        PhysicsPart rightOnly = new PhysicsPart(6, new Vector2(14, 4), new Vector2(6, 0), 10);
        assertEquals(Math.sqrt(16 + 4), rightOnly.curveLength, EPS);
        assertEquals(new Vector2(8, 1), rightOnly.curveCenter);
        PhysicsPart leftOnly = new PhysicsPart(7, new Vector2(4, 2), new Vector2(-4, 6), 10);
        assertEquals(Math.sqrt(16 + 4), leftOnly.curveLength, EPS);
        assertEquals(new Vector2(2, 3), leftOnly.curveCenter);
        PhysicsPart within = new PhysicsPart(6, new Vector2(2, 1), new Vector2(8, 1), 10);
        assertEquals(6, within.curveLength, EPS);
        assertEquals(new Vector2(5, 1), within.curveCenter);
        // bridge members are never cropped
        PhysicsPart beam = new PhysicsPart(4, new Vector2(-2, 0), new Vector2(12, 4), 10);
        assertEquals(0, beam.curveLength, 0);
        assertNull(beam.curveCenter);
    }
}
