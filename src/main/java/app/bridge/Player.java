/*
 * Keeps an on-screen sprite with an optional text label and a four-corner hitbox given as
 * fractions of its size, tests screen points against that hitbox and draws the sprite with yellow
 * feedback. Both full constructors end by calling init, which copies the geometry, builds a
 * five-point outline and sets initialized; checkHit reports no hit before that. checkHit rebuilds
 * the outline from position and size on each call, so moving or resizing needs no extra step.
 * Within this class, only init clears hit, while hitTime gives a highlight of about 250 ms.
 */
package app.bridge;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.Gdx;

public final class Player {
  public boolean loaded = false;
  public TextureRegion sprite;
  public Vector2 position;
  public Vector2 size;
  public int scale;
  public float labelScale;
  public boolean hasLabel;
  public String label;
  public Vector2 labelOffset;
  public int kind;
  public int labelAlign;
  public boolean enabled;
  public boolean hit;
  public long hitTime;
  public boolean shaking;
  public boolean initialized;
  public Polygon hitbox;
  public Vector2 upperLeft;
  public Vector2 upperRight;
  public Vector2 lowerRight;
  public Vector2 lowerLeft;
  public boolean blinking;
  public boolean blinkEnabled;
  public Color tint;

  /**
   * Leaves enabled and initialized false, so render draws nothing and checkHit returns false until
   * init is called.
   */
  public Player() { }

  public Player(final TextureRegion sprite,
                final int kind,
                final Vector2 position,
                final Vector2 size,
                final String label,
                final Vector2 labelOffset,
                final float labelScale,
                final boolean active,
                final Vector2 collisionUL,
                final Vector2 collisionUR,
                final Vector2 collisionDR,
                final Vector2 collisionDL) {
    this.sprite = sprite;
    loaded = false;
    // The region is supplied rather than loaded, so loaded stays false; the label is always shown,
    // with alignment code 5, shaking on and blinking off.
    init(kind, position, size, true, label, labelOffset, 5, labelScale, active, collisionUL, collisionUR, collisionDR, collisionDL, true, false);
  }

  public Player(final String name,
                final int kind,
                final Vector2 position,
                final Vector2 size,
                final boolean hasLabel,
                final String label,
                final Vector2 labelOffset,
                final int labelAlign,
                final float labelScale,
                final boolean enabled,
                final Vector2 collisionUL,
                final Vector2 collisionUR,
                final Vector2 collisionDR,
                final Vector2 collisionDL,
                final boolean shaking,
                final boolean blinkEnabled) {
    loaded = false;
    // The texture is read from an internal file, and linear filtering smooths it when the zoom
    // scales it; loaded becomes true only after this succeeds.
    final Texture texture = new Texture(Gdx.files.internal(name));
    this.sprite = new TextureRegion(texture);
    texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
    loaded = true;
    init(kind, position, size, hasLabel, label, labelOffset, labelAlign, labelScale, enabled, collisionUL, collisionUR, collisionDR, collisionDL, shaking, blinkEnabled);
  }

  /**
   * Tests whether a screen point lies inside the hitbox. When {@code warp}
   * is set, a hit is remembered for highlighting.
   */
  public boolean checkHit(final Vector2 point,
                          final OrthographicCamera camera,
                          final boolean warp) {
    // hitTime is cleared on every call, so a miss ends any highlight left by an earlier hit.
    hitTime = 0;
    if (!enabled || !initialized) {
      return false;
    } else {
      // Hitbox corners in world space; the last point closes the outline.
      hitbox.points.get(0).x = position.x + (size.x * upperLeft.x);
      // Each corner is position plus size times a fraction; for example position (100, 50), size
      // (200, 80) and upperLeft (0, 1) give (100, 130).
      hitbox.points.get(0).y = position.y + (size.y * upperLeft.y);

      hitbox.points.get(1).x = position.x + (size.x * upperRight.x);
      hitbox.points.get(1).y = position.y + (size.y * upperRight.y);

      hitbox.points.get(2).x = position.x + (size.x * lowerRight.x);
      hitbox.points.get(2).y = position.y + (size.y * lowerRight.y);

      hitbox.points.get(3).x = position.x + (size.x * lowerLeft.x);
      hitbox.points.get(3).y = position.y + (size.y * lowerLeft.y);

      hitbox.points.get(4).x = position.x + (size.x * upperLeft.x);
      hitbox.points.get(4).y = position.y + (size.y * upperLeft.y);

      // The point is turned into world space by subtracting the camera's left edge and the
      // centering offset, then dividing by zoom. With camera x 400, viewport width 800 and zoom
      // 0.5, the offset is 200, so screen x 300 becomes world x 200. This inverts the mapping
      // render uses.
      final boolean hit = hitbox.containsPoint(new Vector2((point.x - (camera.position.x - (camera.viewportWidth / 2) + ((camera.viewportWidth - (camera.viewportWidth * camera.zoom)) / 2))) / camera.zoom, (point.y - (camera.position.y - (camera.viewportHeight / 2) + ((camera.viewportHeight - (camera.viewportHeight * camera.zoom)) / 2))) / camera.zoom));
      if (hit && warp) {
        hitTime = System.currentTimeMillis();
        this.hit = true;
      }
      return hit;
    }
  }

  public void render(final SpriteBatch batch, final OrthographicCamera camera, final BitmapFont font) {
    if (enabled) {
      // The timed highlight expires once more than 250 ms have passed since the hit.
      if ((hitTime != 0) && ((hitTime + 250) < System.currentTimeMillis())) {
        hitTime = 0;
      }

      batch.setColor(tint);

      // Yellow highlight while blinking or after a hit.

      if (blinking && blinkEnabled) {
        batch.setColor(1, 1, 0, 1);
      }

      // A stored hit or a running hit timer overrides both the tint and the blink color.
      if (hit || (hitTime != 0)) {
        batch.setColor(1, 1, 0, 1);
      }

      // While highlighted with shaking on, the sprite is inset by 2.5% of its width on each side;
      // for a width of 200 it moves right by 5 and is drawn 190 wide.
      final float percent = (hit || (hitTime != 0)) && shaking ? 0.025f : 0;

      // World coordinates are scaled by zoom, then shifted by the camera's left or bottom edge
      // plus half the space the zoom leaves free. The size is scaled by zoom, with no rotation.
      batch.draw(
          sprite,
          (camera.position.x - (camera.viewportWidth / 2) + ((position.x + (size.x * percent)) * camera.zoom)) + ((camera.viewportWidth - (camera.viewportWidth * camera.zoom)) / 2),
          (camera.position.y - (camera.viewportHeight / 2) + (position.y * camera.zoom)) + ((camera.viewportHeight - (camera.viewportHeight * camera.zoom)) / 2),
          0,
          0,
          (size.x - (size.x * percent * 2)) * camera.zoom,
          size.y * camera.zoom,
          1f,
          1f,
          0F
      );
      if (hasLabel) {
        // The label is anchored at position plus labelOffset as a fraction of size, using the same
        // inset and zoom mapping as the sprite, and its scale follows the zoom.
        GameUtils.drawAlignedText(
            batch,
            font,
            label,
            (labelScale) * camera.zoom,
            (camera.position.x - (camera.viewportWidth / 2)) + (((position.x + (size.x * percent)) + (size.x * labelOffset.x)) * camera.zoom) + ((camera.viewportWidth - (camera.viewportWidth * camera.zoom)) / 2),
            (camera.position.y - (camera.viewportHeight / 2)) + ((position.y + (size.y * labelOffset.y)) * camera.zoom) + ((camera.viewportHeight - (camera.viewportHeight * camera.zoom)) / 2),
            scale,
            labelAlign
        );

      }
      // White is restored so later draws in the batch are not tinted yellow.
      batch.setColor(1f, 1f, 1f, 1f);
    }
  }

  public void init(final int kind,
                   final Vector2 position,
                   final Vector2 size,
                   final boolean hasLabel,
                   final String label,
                   final Vector2 labelOffset,
                   final int labelAlign,
                   final float labelScale,
                   final boolean enabled,
                   final Vector2 collisionUL,
                   final Vector2 collisionUR,
                   final Vector2 collisionDR,
                   final Vector2 collisionDL,
                   final boolean shaking,
                   final boolean blinkEnabled) {
    // Copies are taken so that later changes to the caller's vectors do not move or resize the
    // player.
    this.position = new Vector2(position);
    this.size = new Vector2(size);
    this.labelOffset = new Vector2(labelOffset);
    // scale is always set to 2, whatever the caller passes.
    this.scale = 2;
    this.labelAlign = labelAlign;
    this.labelScale = labelScale;
    this.shaking = shaking;
    this.hit = false;
    this.enabled = enabled;
    this.kind = kind;
    this.hasLabel = hasLabel;
    this.label = label;
    // The collision corners map as DL to lowerLeft and DR to lowerRight.
    this.lowerLeft = new Vector2(collisionDL);
    this.lowerRight = new Vector2(collisionDR);
    this.upperRight = new Vector2(collisionUR);
    this.upperLeft = new Vector2(collisionUL);
    // The five zero points are placeholders that checkHit overwrites in the order upper left,
    // upper right, lower right, lower left, and upper left again.
    this.hitbox = new Polygon();
    hitbox.points.add(new Vector2(0, 0));
    hitbox.points.add(new Vector2(0, 0));
    hitbox.points.add(new Vector2(0, 0));
    hitbox.points.add(new Vector2(0, 0));
    hitbox.points.add(new Vector2(0, 0));
    hitTime = 0;
    this.blinkEnabled = blinkEnabled;
    blinking = false;
    // The tint starts as opaque white, so sprites are drawn in their own colors unless a highlight
    // applies.
    tint = new Color();
    tint.r = 1.0f;
    tint.g = 1.0f;
    tint.b = 1.0f;
    tint.a = 1.0f;
    tint.clamp();
    // This is set last, so checkHit only uses fully built corner data.
    initialized = true;
  }
}
