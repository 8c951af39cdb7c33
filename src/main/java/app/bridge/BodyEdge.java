/*
 * Keeps copies of the two given points and their midpoint, computed once at construction, with a
 * physics body that is assigned later; changing the caller's vectors afterwards leaves the edge
 * unchanged.
 */
package app.bridge;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.math.Vector2;

/**
 * Edge between two points, with its midpoint and body
 */
public final class BodyEdge {

    public final Vector2 start;
    public final Vector2 end;

    public final Vector2 center;

    public Body body;

    public BodyEdge(Vector2 endpoint, Vector2 pt){
        start = new Vector2(endpoint);
        end = new Vector2(pt);
        center = new Vector2((start.x + end.x) / 2F, (start.y + end.y) / 2F);
    }

}
