/*
 * Builds one static Box2D terrain piece between two points. The constructor fixes the shape type
 * and, for the mode ModeMapper.map returns, stores either a copy of the end point or a zero
 * radius. addToWorld must then be called once to create the body, attach an edge or polygon
 * fixture using the stored data, set its friction and collision filter, and dispose the temporary
 * shape.
 */
package app.bridge;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Filter;
import enums.ModeMapper;

public final class TerrainSegment {

    public final float friction;
    public final int shapeType;
    public final Vector2 start;
    public float radius;
    public Body body;

    public Vector2 end;

    public TerrainSegment(Vector2 start, Vector2 end) {
        shapeType = 1;
        this.start = new Vector2(start);
        friction = 0.1F;
        // end is only set in case 0 and radius only in case 1, matching the branches addToWorld
        // uses later.
        switch(ModeMapper.map(shapeType)) {
        default:
            break;

        case 0:
            this.end = new Vector2(end);
            break;

        case 1:
            radius = 0.0F;
            break;
        }
    }

    public final void addToWorld(World world) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.StaticBody;
        body = world.createBody(bodyDef);
        EdgeShape edgeShape = null;
        Shape polygonShape = null;
        Fixture fixture = null;
        switch(ModeMapper.map(shapeType)) {
        case 0:
            edgeShape = new EdgeShape();
            edgeShape.set(start, end);
            // Density 10 does not move a static body, which has no mass.
            fixture = body.createFixture(edgeShape, 10F);
            break;

        case 1:
            polygonShape = new PolygonShape();
            polygonShape.setRadius(radius);
            fixture = body.createFixture(polygonShape, 10F);
            break;

        default:
            break;
        }
        fixture.setFriction(friction);
        fixture.refilter();
        // Category 1 with mask 15 collides with categories in bits 0 to 3, and a positive group
        // index of 1 makes fixtures sharing that group always collide.
        Filter fixtureDef = fixture.getFilterData();
        fixtureDef.categoryBits = 1;
        fixtureDef.maskBits = 15;
        fixtureDef.groupIndex = 1;
        fixture.setFilterData(fixtureDef);
        // the shape is no longer needed once the fixture exists
        switch(ModeMapper.map(shapeType)) {
        case 1:
            polygonShape.dispose();
            break;

        case 0:
            edgeShape.dispose();
            break;
        }
    }
}
