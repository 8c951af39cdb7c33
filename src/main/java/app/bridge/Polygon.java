/*
 * Holds the vertices in order and tests whether a point is inside by even-odd crossing, flipping a
 * flag for each edge found above the point.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;
import core.ObjectList;

/**
 * Closed polygon with a point containment test
 */
public final class Polygon {

    public final ObjectList<Vector2> points = new ObjectList<Vector2>();

    public final boolean containsPoint(Vector2 point){

        if (points.size < 3){
            return false;
        }

        boolean collision = false;

        Vector2 v21 = points.get(points.size - 1);

        for (int rr = 0; rr < points.size; rr++){

            Vector2 v22 = points.get(rr);

            Vector2 v23 = (v22.x > v21.x) ? v21 : v22;
            Vector2 v24 = (v22.x > v21.x) ? v22 : v21;

            if (((v22.x < point.x)) == (point.x <= v21.x)){
                // The edge spans point.x here, so its x extent is positive; this cross-product
                // test is true when the point lies below the edge's line.
                if ((point.y - v23.y) * (v24.x - v23.x) < (point.x - v23.x) * (v24.y - v23.y)){
                    collision = !collision;
                }
            }

            v21 = v22;

        }

        return collision;

    }

}
