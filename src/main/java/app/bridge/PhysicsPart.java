/*
 * Models one straight bridge piece between two points and builds Box2D bodies for it. The
 * constructor orders the endpoints and derives length, thickness, center and angle. For types 6
 * and 7 it also precomputes a span cropped to the x range, and for type 5 it splits the part into
 * short edges. The body-based branches of draw read the bodies and joints that createBodies makes,
 * so createBodies must run first. destroy removes those bodies from the world, while clear only
 * empties the type 5 lists.
 */
package app.bridge;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import core.ObjectList;
import enums.ModeMapper;

/**
 * Represents a part of the bridge
 */
public final class PhysicsPart {
    
    /**
     * Type code; it picks thickness, cropping, segmentation, dynamic status and collision
     * category, and through ModeMapper.map it picks friction, density and drawing style.
     */
    public final int type;
    public final float length;
    /**
     * 0.4 for types 1, 3, 4, 6 and 7, 0.2 for types 2 and 5, and 1 for any other type; it is used
     * as both box height and strip height.
     */
    public final float thickness;
    
    /**
     * Starting coordinate
     */
    public final Vector2 start;
    /**
     * Ending coordinate
     */
    public final Vector2 end;
    
    /**
     * Midpoint between start and end
     */
    public final Vector2 center;
    /**
     * Angle in radian
     */
    public final float angle;
    
    public int state;
    
    /**
     * Set by createBodies for every type except 5; type 5 bodies live in segments instead.
     */
    public Body body;
    
    /**
     * Read only by draw, which skips the matching link for whichever of these is null.
     */
    public RevoluteJoint startJoint, endJoint;
    
    /**
     * Hinges between neighbouring type 5 segments, rebuilt by createBodies; null for other types.
     */
    public final ObjectList<MotorJoint> jointList;
    /**
     * Type 5 only: edges of at most 0.5 units each, ordered from end toward start; null for other
     * types.
     */
    public final ObjectList<BodyEdge> segments;
    
    /**
     * Types 6 and 7 only: length of the span after cropping x to the range 0 to maxWidth; 0 for
     * other types.
     */
    public final float curveLength;
    /**
     * Midpoint of the cropped span; it is null unless the type is 6 or 7.
     */
    public final Vector2 curveCenter;
    
    /**
     * Create a PhysicsPart
     * A PhysicsPart can be converted into a Body in Box2D
     * @param type Part type
     * @param point0 First coordinate
     * @param point1 Second coordinate
     * @param maxWidth Width that slopes are cropped to
     */
    public PhysicsPart(int type, Vector2 point0, Vector2 point1, float maxWidth) {
        this.type = type;
        length = point0.dst(point1);
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                thickness = 0.4f;
                break;
                
            case 2:
            case 5:
                thickness = 0.2f;
                break;
                
            default:
                thickness = 1;
        }
        
        state = 0;
        
        // Order the points so that start has the larger x
        if (point0.x > point1.x) {
            start = new Vector2(point0);
            end = new Vector2(point1);
        } else if (point0.x < point1.x) {
            start = new Vector2(point1);
            end = new Vector2(point0);
        } else {
            // For a vertical part, start takes the higher point, so the angle is π/2 rather than
            // -π/2.
            if (point0.y < point1.y) {
                start = new Vector2(point1);
                end = new Vector2(point0);
            } else {
                start = new Vector2(point0);
                end = new Vector2(point1);
            }
        }
        
        // Init fields
        center = new Vector2((start.x + end.x) / 2, (start.y + end.y) / 2);
        // start.x is never below end.x, so the angle lies in (-π/2, π/2]; for points (0,0) and
        // (2,2), start is (2,2) and the angle is π/4.
        angle = MathUtils.atan2(start.y - end.y, start.x - end.x);
        
        // Adjust for curve
        if (type == 6 || type == 7) {
            // x0,y0 follow start and x1,y1 follow end; because start has the larger x, x0 below 0
            // implies x1 below 0 as well.
            float x0 = start.x, y0 = start.y, x1 = end.x, y1 = end.y;
            
            // Crop the line
            
            if (x0 < 0) {
                // Crop start
                y0 = y0 + (0 - x0) * (y1 - y0) / (x1 - x0);
                x0 = 0;
            }
            
            if (x1 < 0) {
                // Crop end
                y1 = start.y + (0 - start.x) * (end.y - start.y) / (end.x - start.x);
                x1 = 0;
            }
            
            // Example with start (12,4), end (-2,0) and maxWidth 10: the end crop gave y1 ≈ 0.57
            // at x1 = 0, and here y0 = 4 + (10-12)(-4)/(-14) ≈ 3.43 at x0 = 10.
            if (x0 > maxWidth) {
                // Crop start
                y0 = start.y + (maxWidth - start.x) * (end.y - start.y) / (end.x - start.x);
                x0 = maxWidth;
            }
            
            if (x1 > maxWidth) {
                // Crop end
                y1 = start.y + (maxWidth - start.x) * (end.y - start.y) / (end.x - start.x);
                x1 = maxWidth;
            }
            
            // For that example dx = -10 and dy ≈ -2.86, so curveLength ≈ 10.4 and curveCenter is
            // (5, 2.0).
            float dx = x1 - x0, dy = y1 - y0;
            curveLength = (float) Math.sqrt(dx * dx + dy * dy);
            curveCenter = new Vector2((x0 + x1) / 2, (y0 + y1) / 2);
        } else {
            curveLength = 0;
            curveCenter = null;
        }
        
        if (type == 5) {
            jointList = new ObjectList<>();
            
            segments = new ObjectList<>();
            // One segment per started half unit: a length of 1.2 gives r = ceil(2.4) = 3 segments
            // of 0.4 each.
            int r = (int) Math.ceil(start.dst(end) * 2);
            float dx = end.x - start.x;
            float dy = (end.y - start.y) / r;
            
            Vector2 v0 = new Vector2(end);
            Vector2 v1 = new Vector2(end.x - dx / r, end.y - dy);
            segments.add(new BodyEdge(v0, v1));
            // Segment i runs from end - (i/r)(end - start) to end - ((i+1)/r)(end - start), so the
            // last segment finishes exactly at start.
            for (int i = 1; i < r; i++) {
                v0.x = v1.x;
                v0.y = v1.y;
                
                dx = (end.x - start.x) / r;
                dy = (end.y - start.y) / r;
                
                v1.x = end.x - dx * (i + 1);
                v1.y = end.y - dy * (i + 1);
                segments.add(new BodyEdge(v0, v1));
            }
        } else {
            jointList = null;
            segments = null;
        }
    }
    
    public final void createBodies(World world) {
        float friction, density;
        // Friction and density depend on the mapped mode; an unlisted mode gets 0 for both.
        switch (ModeMapper.map(type)) {
            case 2:
            case 6:
                friction = 0.05f;
                density = 10;
                break;
                
            case 1:
                friction = 0.2f;
                density = 10;
                break;
                
            case 0:
            case 3:
            case 4:
            case 5:
                friction = 0.1f;
                density = 10;
                break;
                
            default:
                friction = 0;
                density = 0;
                break;
        }
        
        // Every segment box uses the part's angle because the segments are collinear.
        if (type == 5) {
            for (int i = 0; i < segments.size; i++) {
                BodyEdge part = segments.get(i);
                part.body = createBox(world, friction, density, part.start.dst(part.end), thickness, part.center, angle);
            }
            
            RevoluteJoint joint;
            ObjectList<MotorJoint> joints = jointList;
            Body bodyA, bodyB;
            Vector2 sharedPoint;
            Array<JointEdge> jointsA, jointsB;
            boolean already;
            
            // Emptied first so the list holds only the joints created by this call.
            joints.clear();
            // Neighbouring segments are hinged at the end of the earlier segment. A pair is
            // skipped if either body already has a JointEdge to the other, so no pair ever gets a
            // second hinge.
            for (int i = 0; i < segments.size - 1; i++) {
                bodyA = segments.get(i).body;
                bodyB = segments.get(i + 1).body;
                sharedPoint = segments.get(i).end;
                
                jointsA = bodyA.getJointList();
                jointsB = bodyB.getJointList();
                
                already = false;
                for (int j = 0; j < jointsA.size; j++) {
                    if (jointsA.get(j).joint.getBodyA().equals(bodyB) || jointsA.get(j).joint.getBodyB().equals(bodyB)) {
                        already = true;
                        break;
                    }
                }
                
                if (already) continue;
                
                already = false;
                for (int j = 0; j < jointsB.size; j++) {
                    if (jointsB.get(j).joint.getBodyA().equals(bodyA) || jointsB.get(j).joint.getBodyB().equals(bodyA)) {
                        already = true;
                        break;
                    }
                }
                
                if (already) continue;
                
                // initialize takes the shared point in world coordinates and records each body's
                // local anchor and the reference angle from their current poses.
                RevoluteJointDef jointDef = new RevoluteJointDef();
                jointDef.initialize(bodyA, bodyB, new Vector2(sharedPoint));
                joint = (RevoluteJoint) world.createJoint(jointDef);
                
                // The motor and the limit are both off, so the hinge swings freely.
                joint.setMotorSpeed(0);
                joint.setMaxMotorTorque(0);
                joint.enableLimit(false);
                joint.enableMotor(false);
                joints.add(new MotorJoint(joint));
            }
        } else {
            // Any type other than 5 becomes one box of full length, centered on center and rotated
            // by angle.
            body = createBox(world, friction, density, this.length, thickness, center, angle);
        }
    }
    
    /**
     * Builds one rectangular body of the given size and pose; the body type and the collision
     * filter come from this part's type, not from the arguments.
     */
    public final Body createBox(World world,
            float friction, float density,
            float width, float height, Vector2 center, float angle) {
        
        PolygonShape shape = new PolygonShape();
        
        // Just create the shape then transform it
        shape.setAsBox(width / 2, height / 2, new Vector2(0, 0), 0);
        
        BodyDef bodyDef = new BodyDef();
        if (isDynamic()) {
            bodyDef.type = BodyType.StaticBody;
        } else {
            bodyDef.type = BodyType.DynamicBody;
        }
        
        Body body = world.createBody(bodyDef);
        // Mass is density times area, so a dynamic 2 by 0.4 box at density 10 weighs 8.
        Fixture fixture = body.createFixture(shape, density);
        fixture.setFriction(friction);
        fixture.refilter();
        
        Filter setting = fixture.getFilterData();
        
        // Dynamic parts share the positive group 1, so they always collide with each other
        // whatever their masks.
        if (isDynamic()) {
            setting.categoryBits = 1;
            setting.groupIndex = 1;
        } else {
            if (type == 4 || type == 3) {
                setting.categoryBits = 4;
            } else {
                setting.categoryBits = 2;
            }
            // Mask 9 sets bits 1 and 8, so these fixtures touch only categories 1 and 8, which
            // include dynamic parts.
            setting.maskBits = 9;
            
            // A shared negative group overrides category and mask, so non-dynamic parts never
            // collide with each other.
            setting.groupIndex = -2;
        }
        
        fixture.setFilterData(setting);
        
        body.setTransform(center, angle);
        
        // The fixture holds its own copy of the shape, so the native shape can be freed here.
        shape.dispose();
        
        return body;
    }
    
    /**
     * Touches no world state: bodies and joints the lists referred to stay in the world unless
     * destroy removed them first.
     */
    public final void clear() {
        if (type == 5) {
            segments.clear();
            jointList.clear();
        }
    }
    
    public final boolean isDynamic() {
        return type == 7 || type == 6;
    }
    
    /**
     * Box2D also destroys the joints attached to a destroyed body, so type 5 hinges go with their
     * segments, although jointList still holds the wrappers until clear.
     */
    public final void destroy(World world) {
        if (type == 5) {
            for (int i = 0; i < segments.size; i++) {
                world.destroyBody(segments.get(i).body);
            }
        } else {
            world.destroyBody(body);
            body = null;
        }
    }
    
    /**
     * Renders the part as one rotated strip, as a chain drawn from the segment bodies, or as its
     * precomputed cropped span. boost adds two end markers tinted by boosting, and drawCurveAsLine
     * picks a strip per link or one strip for the chain.
     */
    public final void draw(SpriteBatch batch,
            Array<TextureRegion> graphics,
            boolean boost, float boosting, boolean drawCurveAsLine) {
        
        Vector2 pos;
        float w;
        Joint j;
        
        ObjectList<BodyEdge> segs;
        ObjectList<MotorJoint> jnts;
        
        Vector2 point0;
        Vector2 point1;
        
        Vector2 center;
        
        float x0, y0;
        float x1, y1;
        
        float dx, dy;
        
        
        // Draw base
        switch (ModeMapper.map(type)) {
            // This branch reads body, so createBodies must already have built it.
            case 0:
            case 1:
            case 2:
            case 3:
                pos = body.getPosition();
                
                int index;
                // Modes 2 and 3 swap texture slots, using slots 3 and 2.
                switch (ModeMapper.map(type)) {
                    case 0:
                        index = 0;
                        break;
                        
                    case 1:
                        index = 1;
                        break;
                        
                    case 2:
                        index = 3;
                        break;
                    
                    case 3:
                        index = 2;
                        break;
                        
                    default:
                        index = 0;
                }
                
                // Most parts stretch the region; type 3 parts of length 2 or less repeat the
                // texture instead, e.g. length 1.5 at thickness 0.4 reads (int)(32 * 1.5 / 0.4) =
                // 120 source pixels by 32.
                if (length > 2 || type != 3) {
                    // The corner is offset by half the size and the origin sits at half size, so
                    // the strip is centered on the body and rotates about it; 57.295776 converts
                    // radians to degrees.
                    batch.draw(
                            graphics.get(index),
                            pos.x - length / 2, pos.y - thickness / 2,
                            length / 2, thickness / 2,
                            length, thickness,
                            1.0f, 1.0f,
                            body.getAngle() * 57.295776f);
                } else {
                    // Repeat the texture along the part
                    batch.draw(graphics.get(index).getTexture(),
                            pos.x - length / 2, pos.y - thickness / 2,
                            length / 2, thickness / 2,
                            length, thickness,
                            1.0f, 1.0f,
                            body.getAngle() * 57.295776f,
                            0,
                            0,
                            (int) (32 * length / thickness), 32, false, false);
                }
                
                if (boost) {
                    // Red and green come from boosting and blue is zero; the color is reset to
                    // white afterwards so later draws are untinted.
                    batch.setColor(boosting, boosting, 0, 1);
                    
                    // A 0.4 square on the left end; its origin sits length/2 + 0.2 to the right of
                    // its corner, at the body center, e.g. 1.7 for length 3, so it turns with the
                    // part.
                    batch.draw(
                            graphics.get(7),
                            pos.x - length / 2 - 0.2f, pos.y - 0.2f,
                            length / 2 + 0.2f, 0.2f,
                            0.4f, 0.4f,
                            1.0f, 1.0f,
                            body.getAngle() * 57.295776f);
                    
                    batch.draw(
                            graphics.get(7),
                            pos.x + length / 2 - 0.2f, pos.y - 0.2f,
                            -length / 2 + 0.2f, 0.2f,
                            0.4f, 0.4f,
                            1.0f, 1.0f,
                            body.getAngle() * 57.295776f);
                    
                    batch.setColor(Color.WHITE);
                }
                
                break;
                
            // Reads segments and jointList, which exist only for type 5, and uses the segment
            // bodies' live positions.
            case 4:
                j = startJoint;
                segs = segments;
                
                // First link
                if (j != null) {
                    // Draw link
                    point0 = j.getAnchorA();
                    point1 = segs.get(0).body.getPosition();
                    
                    x0 = point0.x;
                    x1 = point1.x;
                    y0 = point0.y;
                    y1 = point1.y;
                    
                    // Get angle
                    dx = x0 - x1;
                    dy = y0 - y1;
                    // This local angle is scoped to its block; outside such blocks, angle means
                    // the part's fixed field.
                    float angle = MathUtils.atan2(dy, dx);
                    
                    // Calculate length
                    w = point0.dst(point1);
                    
                    // Draw
                    batch.draw(
                            graphics.get(4),
                            (x0 + x1) / 2 - w / 2, (y0 + y1) / 2 - thickness / 2,
                            w / 2, thickness / 2,
                            w, thickness,
                            1.0f, 1.0f,
                            angle * 57.295776f);
                }
                
                // The single strip uses the constructed center and angle, so it does not follow
                // the segment bodies.
                center = this.center;
                if (drawCurveAsLine) {
                    jnts = jointList;
                    // One strip per hinge between the two body centers, e.g. centers 0.4 apart at
                    // thickness 0.2 read (int)(8 * 0.4 / 0.2) = 16 source pixels by 8.
                    for (int i = 0; i < jnts.size; i++) {
                        point0 = jnts.get(i).joint.getBodyA().getPosition();
                        point1 = jnts.get(i).joint.getBodyB().getPosition();
                        
                        x0 = point0.x;
                        x1 = point1.x;
                        y0 = point0.y;
                        y1 = point1.y;
                        
                        // Get angle
                        dx = x0 - x1;
                        dy = y0 - y1;
                        float angle = MathUtils.atan2(dy, dx);
                        
                        w = point0.dst(point1);
                        
                        batch.draw(
                                graphics.get(4).getTexture(),
                                (x0 + x1) / 2 - w / 2, (y0 + y1) / 2 - thickness / 2,
                                w / 2, thickness / 2,
                                w, thickness,
                                1.0f, 1.0f,
                                angle * 57.295776f,
                                0,
                                0,
                                (int) (8 * w / thickness), 8, false, false);
                    }
                } else {
                    batch.draw(
                            graphics.get(4).getTexture(),
                            center.x - length / 2, center.y - thickness / 2,
                            length / 2, thickness / 2,
                            length, thickness,
                            1.0f, 1.0f,
                            angle * 57.295776f,
                            0,
                            0,
                            (int) (8 * length / thickness), 8, false, false);
                }
                
                
                j = endJoint;
                // Second link
                if (j != null) {
                    // Draw link
                    point0 = segs.get(segs.size - 1).body.getPosition();
                    point1 = j.getAnchorA();
                    
                    x0 = point0.x;
                    x1 = point1.x;
                    y0 = point0.y;
                    y1 = point1.y;
                    
                    // Get angle
                    dx = x0 - x1;
                    dy = y0 - y1;
                    float angle = MathUtils.atan2(dy, dx);
                    
                    w = point0.dst(point1);
                    
                    batch.draw(
                            graphics.get(4),
                            (x0 + x1) / 2 - w / 2, (y0 + y1) / 2 - thickness / 2,
                            w / 2, thickness / 2,
                            w, thickness,
                            1.0f, 1.0f,
                            angle * 57.295776f);
                }
                
                if (boost) {
                    // The markers sit at the constructed ends of the part, not at the segment
                    // bodies.
                    w = length;
                    batch.setColor(boosting, boosting, 0, 1);
                    
                    batch.draw(
                            graphics.get(7),
                            center.x - w / 2 - 0.2f, center.y - 0.2f,
                            w / 2 + 0.2f, 0.2f,
                            0.4f, 0.4f,
                            1.0f, 1.0f,
                            angle * 57.295776f);
                    
                    batch.draw(
                            graphics.get(7),
                            center.x + w / 2 - 0.2f, center.y - 0.2f,
                            -w / 2 + 0.2f, 0.2f,
                            0.4f, 0.4f,
                            1.0f, 1.0f,
                            angle * 57.295776f);
                    
                    batch.setColor(Color.WHITE);
                }
                
                break;
                
                
            case 5:
            case 6:
                // curveCenter and curveLength are set only for types 6 and 7; this branch uses the
                // fixed angle, not a body.
                point0 = this.curveCenter;
                // Spans longer than 2 stretch slot 5 for type 6 or slot 6 for other types; shorter
                // spans repeat the texture, e.g. curveLength 1 at thickness 0.4 reads 80 source
                // pixels.
                if (this.curveLength > 2) {
                    batch.draw(
                            graphics.get(type == 6 ? 5 : 6),
                            point0.x - curveLength / 2, point0.y - thickness / 2,
                            curveLength / 2, thickness / 2,
                            curveLength, thickness,
                            1.0f, 1.0f,
                            angle * 57.295776f);
                } else {
                    batch.draw(
                            graphics.get(type == 6 ? 5 : 6).getTexture(),
                            point0.x - curveLength / 2, point0.y - thickness / 2,
                            curveLength / 2, thickness / 2,
                            curveLength, thickness,
                            1.0f, 1.0f,
                            angle * 57.295776f,
                            0,
                            0,
                            (int) (32 * curveLength / thickness), 32, false, false);
                }
                break;
        }
    }
}
