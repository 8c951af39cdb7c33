/*
 * Builds a jointed Box2D vehicle from SVG drawings and texture files, then runs its sound, its
 * finish and crash tests, and its drawing. The constructor parses the main part from the drawing
 * picked by the vehicle type. addPart then appends trailing parts, each placed behind the part
 * before it, and addLoad fills a load slot on the last part. Each of these three calls
 * resetPhysics, which rebuilds every joint from scratch and moves every body back to its stored
 * start position. canFinish and checkCrash compare the body positions against startPosition, and
 * render draws the parts, the filled load slots and the exhaust smoke from the same shared parts
 * list.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.Gdx;
import core.ObjectList;
import enums.ModeMapper;

public final class Vehicle
{
	public float scale = 1.0f;
	
	public final World world;
	public final Vector2 velocity;
	/**
	 * Reference point for the finish and crash tests; it is copied so that later changes to the
	 * caller's vector do not move it.
	 */
	public final Vector2 startPosition;
	public final boolean reverse;
	/**
	 * Index 0 is the main part, and each later entry is joined to the one before it. Each record
	 * holds one body, its sprite, its drawing size, its anchors and its load slots.
	 */
	public ObjectList<BodyRecord> parts;
	public final int type;
	/**
	 * Set per vehicle type in the constructor's switch; it stays 0 for a type outside 1 to 6.
	 */
	public float massScale;
	public final float maxSpeed;
	public final float spawnHeight;
	public long spawnTime;
	public String carName;
	
	public Music sound;
	public boolean soundEnabled;
	
	/**
	 * Stays null until a two-point "exhaust" path is parsed. It is stored in the drawing's own
	 * coordinates, and while it is null no smoke is reset or drawn.
	 */
	public Vector2 exhaustPoint = null;
	/**
	 * One tenth of the main part's drawing width; for example, a width of 4 gives 0.4.
	 */
	public final float smokeSize;
	public final TextureRegion smokeSprite;
	/**
	 * Exhaust puffs; render uses each entry's rotation field as the alpha value, not as an angle.
	 */
	public final ObjectList<Transform> smokes;
	
	/**
	 * One revolute joint per adjacent pair of parts, rebuilt by every resetPhysics call.
	 */
	public ObjectList<RevoluteJoint> joints;
	
	public boolean crashed;
	
	/**
	 * Set at the end of resetPhysics; render draws smoke only once it is true.
	 */
	public boolean ready;
	
	public final boolean facingRight;
	
	public Vehicle(World world, int type, float massScale, Vector2 position, Vector2 velocity, float spawnHeight, float scale, float maxSpeed, Vector2 startPosition, boolean reverse, boolean facingRight, boolean sound) throws Exception
	{
		this.sound = null;
		this.world = world;
		parts = new ObjectList<BodyRecord>();
		BodyRecord body = null;
		body = new BodyRecord();
		this.velocity = new Vector2(velocity);
		this.startPosition = new Vector2(startPosition);
		this.reverse = reverse;
		joints = new ObjectList<RevoluteJoint>();
		this.type = type;
		this.scale = scale;
		this.facingRight = facingRight;
		this.soundEnabled = sound;
		smokes = new ObjectList<Transform>();
		spawnTime = java.lang.System.currentTimeMillis();
		// The smoke texture belongs to this vehicle and is freed in dispose.
		Texture smoke = new Texture(Gdx.files.internal("data/common/smoke.png"));
		smokeSprite = new TextureRegion(smoke);
		smoke.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		this.maxSpeed = maxSpeed;
		this.spawnHeight = spawnHeight;
		crashed = false;
		
		// The main record must be in the list before parseDrawing runs, because parseDrawing looks
		// the record up by index.
		body.bodies = new ObjectList<BodyState>();
		parts.add(body);
		
		// The vehicle type is numbered from 1.
		switch (type - 1)
		{
		// Types 1 to 6 map to cases 0 to 5. Any other type leaves carName null, so the asset paths
		// below contain the text "null".
		case 0:
			carName = "race_car";
			this.massScale = 1.1f;
			break;
			
		case 3:
			carName = "police_car";
			this.massScale = 1.1f;
			break;
			
		case 1:
			carName = "race_car_rl";
			this.massScale = 1.1f;
			break;
			
		case 4:
			carName = "police_car_rl";
			this.massScale = 1.1f;
			break;
			
		case 2:
			carName = "normal_car";
			this.massScale = 10.1f;
			break;
			
		case 5:
			carName = "train";
			this.massScale = 1.1f;
			break;
		}
		
		// The main part is placed from the given position. A missing file or a failed parse ends
		// construction with an exception.
		if (!parseDrawing(Gdx.files.internal("data/vehicles/" + carName + "/main/drawing.svg"), 0, position, massScale))
			throw new Exception("Vehicle : parseSVG");
		
		parts.get(0).sprite = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + carName + "/main/background.png")));
		parts.get(0).sprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// This must come after parseDrawing, which is what sets the main part's width.
		smokeSize = parts.get(0).width / 10f;
		
		if (soundEnabled)
		{
			try
			{
				if (this.sound != null)
				{
					this.sound.dispose();
					this.sound = null;
				}

				// Any exception while loading the music turns sound off for this vehicle, so later
				// play and stop calls are skipped.
				this.sound = Gdx.audio.newMusic(Gdx.files.internal("data/vehicles/" + carName + "/sound.mp3"));
				if (this.sound != null)
					this.sound.setLooping(true);
			}
			catch (Exception e)
			{
				soundEnabled = false;
			}
		}
		
		// Places the bodies at rest, builds the joints and stops any playing sound.
		resetPhysics(false);
	}
	
	public void addPart(int part, float physicsDensity) throws Exception
	{
		// The record is appended before parsing so that the new part's index is parts.size - 1. If
		// parsing fails, the record and its already created body stay in the list when the
		// exception is thrown.
		BodyRecord body = new BodyRecord();
		body.bodies = new ObjectList<BodyState>();
		parts.add(body);
		// The position is null here because parseDrawing reads it only for index 0. Later parts
		// are placed from the anchors of the part in front of them.
		if (!parseDrawing(Gdx.files.internal("data/vehicles/" + carName + "/parts/" + part + "/drawing.svg"), parts.size - 1, (Vector2)null, physicsDensity))
			throw new Exception("Vehicle : parseSVG");
		
		parts.get(parts.size - 1).sprite = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + carName + "/parts/" + part + "/background.png")));
		(parts.get(parts.size - 1)).sprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// Rebuilds all joints, now including one between the new part and the part before it.
		resetPhysics(false);
	}

	/**
	 * Works only on the last part's load slots. The slots come from the "load_N" circles in that
	 * part's drawing, and each slot's index is the N.
	 */
	public void addLoad(int loadIndex, int type, float density) throws Exception
	{
		int partIndex = -1;
		// If several slots share the index, the last match wins.
		for (int i = 0; i < parts.get(parts.size - 1).bodies.size; i++)
		{
			if (parts.get(parts.size - 1).bodies.get(i).index == loadIndex)
				partIndex = i;
		}
		
		if (partIndex == -1)
			throw new Exception("Vehicle : unknown load ID");

		SvgLevel loadDrawing = new SvgLevel(Gdx.files.internal("data/vehicles/" + carName + "/loads/" + type + "/drawing.svg"));
		parts.get(parts.size - 1).bodies.get(partIndex).width = loadDrawing.width;
		parts.get(parts.size - 1).bodies.get(partIndex).height = loadDrawing.height;
		
		BodyDef carBodyDef = new BodyDef();
		carBodyDef.type = BodyType.DynamicBody;
		// The load body is created at the origin; resetPhysics later moves it to the part's
		// position plus the slot's offset.
		parts.get(parts.size - 1).bodies.get(partIndex).body = world.createBody(carBodyDef);
		
		for (int i = 0; i < loadDrawing.rects.size; i++)
		{
			if (loadDrawing.rects.get(i).label.compareToIgnoreCase("load") == 0)
			{
				PolygonShape pshape = new PolygonShape();
				pshape.setAsBox(
						loadDrawing.rects.get(i).size.x / 2.0f,
						loadDrawing.rects.get(i).size.y / 2.0f,
						loadDrawing.rects.get(i).position,
						loadDrawing.rects.get(i).rotation);
				// Fixture density is fixed at 10, and the density argument is used as friction.
				Fixture fixture = parts.get(parts.size - 1).bodies.get(partIndex).body.createFixture(pshape, 10.0f);
				fixture.setFriction(density);
				fixture.refilter();
				Filter filter = fixture.getFilterData();
				// Loads share positive group 9, so loads always collide with each other. Against
				// vehicle fixtures, with group 8, Box2D checks the bits: 9 & 13 = 9 and 8 & 13 =
				// 8, both nonzero, so loads and parts collide.
				filter.categoryBits = 9;
				filter.maskBits = 13;
				filter.groupIndex = 9;
				fixture.setFilterData(filter);
				pshape.dispose();
			}
		}
		for (int i = 0; i < loadDrawing.circles.size; i++)
		{
			if (loadDrawing.circles.get(i).label.compareToIgnoreCase("load") == 0)
			{
				CircleShape pshape = new CircleShape();
				pshape.setPosition(loadDrawing.circles.get(i).center);
				pshape.setRadius(loadDrawing.circles.get(i).radius);
				Fixture fixture = parts.get(parts.size - 1).bodies.get(partIndex).body.createFixture(pshape, 10.0f);
				fixture.setFriction(density);
				fixture.refilter();
				Filter filter = fixture.getFilterData();
				filter.categoryBits = 9;
				filter.maskBits = 13;
				filter.groupIndex = 9;
				fixture.setFilterData(filter);
				pshape.dispose();
			}
		}
		for (int i = 0; i < loadDrawing.paths.size; i++)
		{
			if (loadDrawing.paths.get(i).label.compareToIgnoreCase("load") == 0)
			{
				// Paths with more than 8 points, Box2D's usual polygon vertex limit, and open
				// paths add no fixture and raise no error.
				if (loadDrawing.paths.get(i).points.size <= 8)
				{
					if (loadDrawing.paths.get(i).closed)
					{
						// The drawing's points are passed to the polygon in reverse order.
						Vector2[] convexHull = new Vector2[loadDrawing.paths.get(i).points.size];
						for (int j = 0; j < loadDrawing.paths.get(i).points.size; ++j)
							convexHull[j] = new Vector2(loadDrawing.paths.get(i).points.get(loadDrawing.paths.get(i).points.size - 1 - j));
						PolygonShape pshape = new PolygonShape();
						pshape.set(convexHull);
						Fixture fixture = parts.get(parts.size - 1).bodies.get(partIndex).body.createFixture(pshape, 10.0f);
						fixture.setFriction(density);
						fixture.refilter();
						Filter filter = fixture.getFilterData();
						filter.categoryBits = 9;
						filter.maskBits = 13;
						filter.groupIndex = 9;
						fixture.setFilterData(filter);
						pshape.dispose();
					}
				}
			}
		}
		
		parts.get(parts.size - 1).bodies.get(partIndex).sprite = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + carName + "/loads/" + type + "/background.png")));
		(parts.get(parts.size - 1).bodies.get(partIndex)).sprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		(parts.get(parts.size - 1).bodies.get(partIndex)).grounded = true;
		
		resetPhysics(false);
	}

	/**
	 * Returns true only when every part and load is in place. As a first check, every part after
	 * the first must still be joined, so 3 parts need 2 joints.
	 */
	public boolean canFinish()
	{
		if (parts.size - 1 != joints.size)
			return false;

		boolean failed = false;
		if (facingRight)
		{
			int i = 0;
			while (i < parts.size)
			{
				BodyRecord body = parts.get(i);
				if (!reverse)
				{
					// Facing right, each part's body origin must be at or past startPosition on
					// both axes and must pass the angle test. For example, with start (10, 0), a
					// part at (12, 1) passes and a part at (9, 1) fails.
					if (body.body.getPosition().x < startPosition.x || body.body.getPosition().y < startPosition.y)
						return false;
					if (GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return false;
				}
				else
				{
					if (body.body.getPosition().x < startPosition.x)
						return false;
					if (GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return false;
				}
				int j = 0;
				while (j < body.bodies.size)
				{
					// Loads are skipped in reverse runs and when their slot is empty.
					BodyState bodyState = body.bodies.get(j);
					// For loads, the flip test uses the load's own body, and only non-reverse
					// runs check loads at all.
					if (bodyState.grounded && !reverse && (bodyState.body.getPosition().x < startPosition.x || bodyState.body.getPosition().y < startPosition.y
						|| GameUtils.isAngleBeyondRight(bodyState.body.getAngle())))
							return false;
					j++;
				}
				i++;
			}
		}
		else
		{
			int i = 0;
			while (i < parts.size)
			{
				BodyRecord body = parts.get(i);
				if (!reverse)
				{
					// Facing left, the part's far edge (origin x plus width) must not be past the
					// start x, so a part of width 4 at x 7 fails against a start x of 10. Reverse
					// runs test only the origin x.
					if (body.body.getPosition().x + body.width > startPosition.x)
						return false;
					failed = (body.body.getPosition().y < startPosition.y);
					if (failed || GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return false;
				}
				else
				{
					if (body.body.getPosition().x > startPosition.x)
						return false;
					if (GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return false;
				}
				int j = 0;
				while (j < body.bodies.size)
				{
					BodyState bodyState = body.bodies.get(j);
					if (bodyState.grounded && !reverse && (bodyState.body.getPosition().x + bodyState.width > startPosition.x || bodyState.body.getPosition().y < startPosition.y
						|| GameUtils.isAngleBeyondRight(bodyState.body.getAngle())))
							return false;
					j++;
				}
				i++;
			}
		}
		
		// A successful finish stops the looping engine sound.
		if (soundEnabled && sound.isPlaying())
		{
			Music player = sound;
			if (player != null)
			{
				player.stop();
			}
		}
		
		return true;
	}
	
	/**
	 * Returns 0 when nothing is wrong, or the code of the first problem found, checking parts in
	 * order and each part's loads after it. -4 means a part is past the start and fails the angle
	 * test. -1 means it is past the start while a joint is missing. -2 means a part not past the
	 * start has fallen too low. -6 means a reverse run has an upright part past the start. -5
	 * means a load is past the start and fails the angle test.
	 */
	public int checkCrash()
	{
		boolean failed = false;
		if (facingRight)
		{
			int i = 0;
			while (i < parts.size)
			{
				BodyRecord body = parts.get(i);
				if (!reverse)
				{
					if (body.body.getPosition().x > startPosition.x && body.body.getPosition().y > startPosition.y)
					{
						failed = GameUtils.isAngleBeyondRight(body.body.getAngle());
						if (failed)
							return -4;
						if (parts.size - 1 != joints.size)
							return -1;
					}
					else
					{
						// The part's width serves as a fall margin below y = 0. With width 4, y =
						// -5 gives -1 < 0 and returns -2, while y = -3 gives 1 and passes.
						failed = (body.body.getPosition().y + body.width < 0);
						if (failed)
							return -2;
					}
				}
				else
				{
					// Reverse runs count an upright part that gets past the start as a failure.
					if (body.body.getPosition().x > startPosition.x && body.body.getPosition().y > startPosition.y && !GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return -6;
				}
				int j = 0;
				while (j < body.bodies.size)
				{
					BodyState bodyState = body.bodies.get(j);
					if (bodyState.grounded && !reverse && bodyState.body.getPosition().x > startPosition.x && bodyState.body.getPosition().y > startPosition.y && GameUtils.isAngleBeyondRight(bodyState.body.getAngle()))
						return -5;
					j++;
				}
				i++;
			}
		}
		else
		{
			int i = 0;
			while (i < parts.size)
			{
				BodyRecord body = parts.get(i);
				if (!reverse)
				{
					if (body.body.getPosition().x + body.width < startPosition.x && body.body.getPosition().y > startPosition.y)
					{
						failed = GameUtils.isAngleBeyondRight(body.body.getAngle());
						if (failed)
							return -4;
						
						if (parts.size - 1 != joints.size)
							return -1;
					}
					else
					{
						failed = (body.body.getPosition().y + body.width < 0);
						if (failed)
							return -2;
					}
				}
				else
				{
					if (body.body.getPosition().x + body.width < startPosition.x && body.body.getPosition().y > startPosition.y && !GameUtils.isAngleBeyondRight(body.body.getAngle()))
						return -6;
				}
				int j = 0;
				while (j < body.bodies.size)
				{
					BodyState bodyState = body.bodies.get(j);
					if (bodyState.grounded && !reverse && bodyState.body.getPosition().x + bodyState.width < startPosition.x && bodyState.body.getPosition().y > startPosition.y && GameUtils.isAngleBeyondRight(bodyState.body.getAngle()))
						return -5;
					j++;
				}
				i++;
			}
		}
		return 0;
	}
	
	public void render(SpriteBatch canvas)
	{
		for (int i = 0; i < parts.size; ++i)
		{
			BodyRecord body = parts.get(i);
			// Each part's loads are drawn before the part itself, so the part's sprite covers
			// them.
			for (int j = 0; j < body.bodies.size; ++j)
			{
				BodyState bodyState = parts.get(i).bodies.get(j);
				if (bodyState.grounded)
					canvas.draw(
							bodyState.sprite,
							bodyState.body.getPosition().x, bodyState.body.getPosition().y,
							0f, 0f,
							bodyState.width, bodyState.height,
							1f, 1f,
							bodyState.body.getAngle() * 57.295776f);
			}
			canvas.draw(
					body.sprite,
					body.body.getPosition().x, body.body.getPosition().y,
					0f, 0f,
					body.width, body.height,
					1f, 1f,
					body.body.getAngle() * 57.295776f);
		}
		
		if (exhaustPoint != null && ready)
		{
			BodyRecord body = parts.get(0);
			for (int i = 0; i < smokes.size; ++i)
			{
				Transform smoke = smokes.get(i);
				// The puff's rotation field supplies its alpha, so puffs reset by resetPhysics
				// (alpha 0) are invisible.
				canvas.setColor(1f, 1f, 1f, smoke.rotation);
				canvas.draw(
					smokeSprite,
					smoke.position.x - smokeSize, smoke.position.y - smokeSize / 2f,
					0f, 0f,
					smokeSize, smokeSize,
					smoke.scale, smoke.scale,
					0f);
				// The batch colour is restored after each puff so that later draws are not tinted.
				canvas.setColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Fills the record at partIndex from the drawing and returns false if an anchor needed for
	 * placement is missing. Labels are matched without regard to case, except the "load_" prefix.
	 */
	public boolean parseDrawing(FileHandle file, int partIndex, Vector2 position, float physicsDensity)
	{
		SvgLevel svgLevel = new SvgLevel(file);

		parts.get(partIndex).width = svgLevel.width;
		parts.get(partIndex).height = svgLevel.height;
	
		BodyDef carBodyDef = new BodyDef();
		carBodyDef.type = BodyType.DynamicBody;
		parts.get(partIndex).body = world.createBody(carBodyDef);
		
		int i = 0;
		while (i < svgLevel.rects.size)
		{
			if ((svgLevel.rects.get(i)).label.compareToIgnoreCase("vehicle") == 0)
			{
				PolygonShape pshape = new PolygonShape();
				Vector2 t = new Vector2(((svgLevel.rects.get(i)).position.x + 1f * (svgLevel.rects.get(i)).size.x / 2f), ((svgLevel.rects.get(i)).position.y + 1f * (svgLevel.rects.get(i)).size.y / 1f));
				t.set(((svgLevel.rects.get(i)).position));
				// The box is centred on the rectangle's stored position, with half its width and
				// height, and uses its rotation.
				pshape.setAsBox((svgLevel.rects.get(i)).size.x / 2f, (svgLevel.rects.get(i)).size.y / 2f, t, (svgLevel.rects.get(i)).rotation);
				Fixture fixture = parts.get(partIndex).body.createFixture(pshape, physicsDensity);
				fixture.setFriction(0.1f);
				fixture.refilter();
				Filter filter = fixture.getFilterData();
				// Vehicle fixtures share positive group 8, so they always collide with one
				// another, and with loads through the 13 mask described for addLoad.
				filter.categoryBits = 8;
				filter.maskBits = 13;
				filter.groupIndex = 8;
				fixture.setFilterData(filter);
				pshape.dispose();
			}
			++i;
		}
		i = 0;
		while (i < svgLevel.circles.size)
		{
			if ((svgLevel.circles.get(i)).label.compareToIgnoreCase("vehicle") == 0)
			{
				CircleShape pshape = new CircleShape();
				pshape.setPosition((svgLevel.circles.get(i)).center);
				pshape.setRadius((svgLevel.circles.get(i)).radius);
				Fixture fixture = parts.get(partIndex).body.createFixture(pshape, physicsDensity);
				fixture.setFriction(0.1f);
				fixture.refilter();
				Filter filter = fixture.getFilterData();
				filter.categoryBits = 8;
				filter.maskBits = 13;
				filter.groupIndex = 8;
				fixture.setFilterData(filter);
				pshape.dispose();
			}
			else if ((svgLevel.circles.get(i)).label.compareToIgnoreCase("anchor_rear") == 0)
			{
				parts.get(partIndex).startPoint = new Vector2((svgLevel.circles.get(i)).center);
			}
			else if ((svgLevel.circles.get(i)).label.compareToIgnoreCase("anchor_front") == 0)
			{
				parts.get(partIndex).endPoint = new Vector2((svgLevel.circles.get(i)).center);
			}
			else if ((svgLevel.circles.get(i)).label.startsWith("load_"))
			{
				BodyState newState = new BodyState();
				newState.position = new Vector2((svgLevel.circles.get(i)).center);
				// The label's number becomes the slot index, so "load_2" gives 2. A label whose
				// remainder is not an integer makes parseInt throw.
				newState.index = Integer.parseInt(svgLevel.circles.get(i).label.replace("load_", ""));
				parts.get(partIndex).bodies.add(newState);
			}
		
			++i;
		}
		i = 0;
		while (i < svgLevel.paths.size)
		{
			if ((svgLevel.paths.get(i)).label.compareToIgnoreCase("vehicle") == 0)
			{
				if ((svgLevel.paths.get(i)).points.size <= 8)
				{
					if ((svgLevel.paths.get(i)).closed)
					{
						Vector2[] convexHull = new Vector2[(svgLevel.paths.get(i)).points.size];
						for (int j = 0; j < (svgLevel.paths.get(i)).points.size; ++j)
							convexHull[j] = new Vector2((svgLevel.paths.get(i)).points.get((svgLevel.paths.get(i)).points.size - 1 - j));
						PolygonShape pshape = new PolygonShape();
						pshape.set(convexHull);
						Fixture fixture = parts.get(partIndex).body.createFixture(pshape, physicsDensity);
						fixture.setFriction(0.1f);
						fixture.refilter();
						Filter filter = fixture.getFilterData();
						filter.categoryBits = 8;
						filter.maskBits = 13;
						filter.groupIndex = 8;
						fixture.setFilterData(filter);
						pshape.dispose();
					}
				}
			}
			if ((svgLevel.paths.get(i)).label.compareToIgnoreCase("exhaust") == 0)
			{
				if (svgLevel.paths.get(i).points.size != 2)
				{
					Gdx.app.error("EXHAUST", "ERROR : exhaust with more than 2 points!");
				}
				else
				{
					// Choose which end of the exhaust line emits the smoke.
					Vector2 cx = new Vector2(svgLevel.paths.get(i).points.get(1));
					// Picks point 0 or 1 of the exhaust line. For points (1, 2) and (3, 2), facing
					// right picks index 0, which is (1, 2). Facing left, both x tests fail and the
					// x values differ, so it picks index 1, which is (3, 2). If a drawing has
					// several exhaust paths, the last valid one wins.
					cx.set(svgLevel.paths.get(i).points.get((svgLevel.paths.get(i).points.get(0).x < svgLevel.paths.get(i).points.get(1).x && facingRight) ? 0 : ((svgLevel.paths.get(i).points.get(0).x > svgLevel.paths.get(i).points.get(1).x && !facingRight)?1:
						(svgLevel.paths.get(i).points.get(0).x == svgLevel.paths.get(i).points.get(1).x && (svgLevel.paths.get(i).points.get(0).y > svgLevel.paths.get(i).points.get(1).y)?0:1))));
					exhaustPoint = new Vector2(cx);
				}
			}
			
			++i;
		}

		if (partIndex == 0)
		{
			// When facing right, the given position is the main part's right edge. For example,
			// position (20, 5) with width 4 places the part at (16, 5).
			parts.get(partIndex).position = new Vector2
			(
				position.x - (facingRight ? (parts.get(partIndex).width):0),
				position.y
			);
		}
		else
		{
			if (parts.get(partIndex - 1).startPoint == null)
			{
				Gdx.app.error("VEHICLE", "ERROR : part with missing rear anchor.");
				return false;
			}
			if (parts.get(partIndex).endPoint == null)
			{
				Gdx.app.error("VEHICLE", "ERROR : part with missing front anchor.");
				return false;
			}
			// Lines the part's front anchor up with the previous part's rear anchor on x, and
			// takes the previous part's y. For example, a previous part at x 16 with a rear anchor
			// at 0.5, and a front anchor at 3.5, gives 16 - 3.5 + 0.5 = 13. Both anchors then sit
			// at x 16.5.
			parts.get(partIndex).position = new Vector2
			(
				parts.get(partIndex - 1).position.x - parts.get(partIndex).endPoint.x + parts.get(partIndex - 1).startPoint.x,
				parts.get(partIndex - 1).position.y
			);
		}
			
		parts.get(partIndex).body.setTransform(parts.get(partIndex).position, 0f);

		return true;
	}
	
	/**
	 * With run true, every part and filled load starts at the shared velocity; otherwise
	 * everything starts at rest. The old joints are destroyed first, so each call ends with
	 * exactly parts.size - 1 joints.
	 */
	public void resetPhysics(boolean run)
	{
		for (int i = 0; i < joints.size; ++i)
			world.destroyJoint(joints.get(i));
		joints.clear();
		
		for (int i = 0; i < parts.size; ++i)
		{
			parts.get(i).body.setTransform(parts.get(i).position, 0f);
			Vector2 vel = velocity;
			parts.get(i).body.setLinearVelocity(run ? vel : new Vector2(0f, 0f));
			parts.get(i).body.setAngularVelocity(0);
			parts.get(i).body.setAwake(true);
		
			for (int j = 0; j < parts.get(i).bodies.size; ++j)
			{
				if (parts.get(i).bodies.get(j).grounded)
				{
					// Each filled load goes back to its part's start position plus the slot's
					// offset from the drawing, with angle 0.
					parts.get(i).bodies.get(j).body.setTransform(new Vector2
					(
						parts.get(i).position.x + parts.get(i).bodies.get(j).position.x,
						parts.get(i).position.y + parts.get(i).bodies.get(j).position.y
					), 0f);
					parts.get(i).bodies.get(j).body.setLinearVelocity(run ? vel : new Vector2(0f, 0f));
				}
			}
		}
		
		for (int i = 1; i < parts.size; ++i)
		{
			RevoluteJointDef revDef = new RevoluteJointDef();
			// The joint pivots on the previous part's rear anchor in world coordinates. This
			// relies on the part positions set by parseDrawing.
			revDef.initialize
			(
				parts.get(i - 1).body,
				parts.get(i).body,
				new Vector2(
					parts.get(i - 1).position.x + parts.get(i - 1).startPoint.x,
					parts.get(i - 1).position.y + parts.get(i - 1).startPoint.y)
			);
			RevoluteJoint joint = (RevoluteJoint)world.createJoint(revDef);
			
			joint.setMotorSpeed(0);
			joint.setMaxMotorTorque(0);
			
			joint.enableLimit(true);
			
			// Joint angle limits depend on the vehicle mode.
			switch (ModeMapper.map(type))
			{
			case 0:
				joint.setLimits(-1.5707964f, 1.2566371f);
				break;
				
			case 1:
				joint.setLimits(-1.8849558f, 1.5707964f);
				break;
				
			case 2:
			case 3:
				joint.setLimits(-1.5707964f, 1.2566371f);
				break;
				
			case 5:
			case 6:
			case 7:
				joint.setLimits(-0.31415927f, 2.5132742f);
				break;
			}
			
			joint.enableMotor(false);
			
			joints.add(joint);
		}
		
		if (exhaustPoint != null)
		{
			// Keeps at least three puffs. Each one restarts transparent, at scale 1, on the
			// exhaust point.
			while (smokes.size < 3)
				smokes.add(new Transform());
			for (int i = 0; i < smokes.size; ++i)
			{
				Transform smoke = smokes.get(i);
				smoke.rotation = 0f;
				smoke.position.set(exhaustPoint);
				smoke.scale = 1f;
			}
		}
		
		ready = true;

		// Starts the looping sound for a live run, and stops it when the vehicle is reset at rest.
		if (soundEnabled)
		{
			if (run)
				sound.play();
			else if (sound.isPlaying())
			{
				Music player = sound;
				if (player != null)
				{
					player.stop();
				}
			}
		}
	}
	
	public void dispose()
	{
		// Joints are destroyed before the bodies because Box2D also destroys a body's joints, and
		// destroying a joint twice must be avoided.
		for (int i = 0; i < joints.size; ++i)
			world.destroyJoint(joints.get(i));
		joints.clear();
		joints = null;
		smokeSprite.getTexture().dispose();
		for (int i = 0; i < parts.size; ++i)
		{
			parts.get(i).sprite.getTexture().dispose();
			// Empty load slots have neither a body nor a sprite, so only filled slots are
			// destroyed and have their textures freed.
			for (int j = 0; j < parts.get(i).bodies.size; ++j)
				if (parts.get(i).bodies.get(j).body != null)
				{
					world.destroyBody(parts.get(i).bodies.get(j).body);
					parts.get(i).bodies.get(j).sprite.getTexture().dispose();
				}
		}
		for (int i = 0; i < parts.size; ++i)
			world.destroyBody(parts.get(i).body);
		parts.clear();
		// With parts and joints set to null, any later method call on this vehicle will fail.
		parts = null;
		
		try
		{
		if (sound != null)
		{
			sound.dispose();
			sound = null;
		}
		}
		catch (Exception e)
		{
			// A failure while freeing the music is logged and otherwise ignored.
			Gdx.app.error("dispose", "sound ex");
		}
	}
}
