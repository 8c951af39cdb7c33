package math;

import com.badlogic.gdx.math.Vector2;

/**
 * A member's own points: libGDX's Vector2 under the name PhysicsPart uses.
 */
public class Vec2 extends Vector2 {
    public Vec2(Vector2 v) {
        super(v);
    }

    public Vec2(float x, float y) {
        super(x, y);
    }

    public float distance(Vector2 v) {
        return dst(v);
    }
}
