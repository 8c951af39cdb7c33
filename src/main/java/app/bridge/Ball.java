/*
 * Holds a round marker at a fixed start point, gives it a static Box2D circle body and draws a
 * tinted sprite centered on that body. createBody must run before render, because render reads the
 * position of the body it creates.
 */
package app.bridge;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;

public final class Ball {
  public final Vector2 startPosition;
  public final float diameter;
  public Body body;

  public Ball(final Vector2 start) {
    startPosition = new Vector2(start);
    // The diameter is fixed at 0.4 world units for every ball, so the circle radius is 0.2.
    diameter = 0.4f;
  }

  public void createBody(final World world) {
    final Shape shape = new CircleShape();
    shape.setRadius(diameter / 2);

    final BodyDef bodyDef = new BodyDef();
    // A static body is not moved by the simulation, so the ball stays at startPosition.
    bodyDef.type = BodyType.StaticBody;
    bodyDef.position.set(startPosition);
    body = world.createBody(bodyDef);

    final Filter fixtureDef = new Filter();
    // A mask of zero lets the fixture collide with nothing, so other bodies pass through the ball.
    fixtureDef.maskBits = 0;
    body.createFixture(shape, 10f).setFilterData(fixtureDef);

    // The shape can be disposed here because the fixture was already built from it.
    shape.dispose();
  }

  public void render(final SpriteBatch batch, final TextureRegion sprite, final float scale) {
    // Red and green both take scale while blue stays zero, so scale 1 gives full yellow and 0.5 a
    // darker yellow.
    batch.setColor(scale, scale, 0.0f, 1.0f);
    final Vector2 position = body.getPosition();
    // Subtracting 0.2 (half the 0.4 diameter) from x and y centers the 0.4 by 0.4 sprite on the
    // body.
    batch.draw(sprite, position.x - 0.2f, position.y - 0.2f, 1.0f, 1.0f, 0.4f, 0.4f, 1.0f, 1.0f, 0.0f);
    batch.setColor(Color.WHITE);
  }
}
