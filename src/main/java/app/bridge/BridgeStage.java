/*
 * Runs one bridge-building stage on a Box2D world. The constructor loads shared textures and
 * per-stage score tables, and loadStage reads a stage's SVG geometry into anchors, ground, way
 * members, blocked areas, vehicles and buttons, then restores the saved bridge. In editing mode
 * handleTouch turns touches into tool choices, member placement through snapTarget and addElement,
 * or deletion. Button kind 0 rebuilds the world with resetWorld, spawns vehicles and joins members
 * at shared end points with joints sized by materialStrength; kind 11 returns to editing via
 * resetSimulation. saveBridge and loadBridge persist members as a length-prefixed string, and
 * computeScore subtracts material costs from computeLimit.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

import enums.ModeMapper;

import graphics.ElementNames;

import java.util.Timer;
import java.util.TimerTask;

import com.badlogic.gdx.utils.I18NBundle;

/**
 * All fields are public and are read and written by callers as well as by the methods here. The
 * lists are created once in the constructor and reused from stage to stage, so loadStage,
 * resetWorld and clearAll are what empty, refill or rebuild them. The hint timer also writes to
 * buttons from its own thread.
 */
public final class BridgeStage {

    // Physics
    public final float timeStep = 1.0f / 60.0f;
    /**
     * Stays null until the first resetWorld, which loadStage calls. resetWorld disposes the old
     * World and creates a new one, so any Body or joint taken from the previous world must not be
     * used after that call.
     */
    public World physicsWorld = null;
    public float zoomFactor;


    // Editor and Simulation options
    public int mode;            // 0: simulating, 1: editing
    /**
     * handleTouch acts on state 2 by snapping the end point and adding a member, then going back
     * to 0. State 3 stays set after a deletion, so the delete tool remains active until another
     * button resets it.
     */
    public int toolState;       // 0: idle, 2: drawing, 3: deleting
    /**
     * Holds an element type that goes straight to addElement. Going by the counters addElement
     * checks, 1 is wood, 2 steel, 3 rail, 4 road and 5 rope. A value of 5 also widens the reach in
     * snapTarget from 3 to 10 units.
     */
    public int selectedTool;    // element being placed
    /**
     * Written by snapTarget. It is true when the snapped end lies outside every blocked area and
     * no member already joins the same two points, and also for a zero-length drag.
     */
    public boolean canPlace;
    /**
     * Also written by snapTarget. It is true only when the snapped end lands exactly on an anchor
     * or on an end of a member that is not dynamic.
     */
    public boolean hasTarget;

    // Timers
    public float simTime = 0.0f;
    /**
     * Timer that disables the stage message button 2.5 seconds after loadStage. Each loadStage
     * cancels the pending one and makes a new one. The task sets this field back to null from the
     * timer's own thread.
     */
    public Timer hintTimer = null;

    // Camera
    public final OrthographicCamera camera;
    /**
     * The constructor's baseWidth. loadStage divides the stage width by it to get the viewport
     * height, so it acts as the view's width-to-height ratio: a 40-unit-wide stage with 1.6 gives
     * a 25-unit-tall view.
     */
    public final float zoomScale;

    // Interface
    public BitmapFont font;
    /**
     * The cursor, beam-drawing and grid sprites are loaded once in the constructor, each with
     * linear filtering so they scale smoothly at fractional world sizes.
     */
    public final TextureRegion cursorSprite;
    public final TextureRegion beamDrawSprite;
    public final TextureRegion gridSprite;
    /**
     * Set to true in the constructor and final, so it never changes for an instance.
     */
    public final boolean showJoints;
    public int frameCount;

    // Stage data
    public final I18NBundle textLoader;
    /**
     * The ScoreManager passed to the constructor. The constructor writes its stageCount and
     * replaces its stages list with freshly read tables.
     */
    public final ScoreManager stageData;
    /**
     * Its only use in this class is as the comparator for sorting members in resetWorld, before
     * their bodies are recreated.
     */
    public final PartOrderComparator contactListener;
    /**
     * The constructor fills it in a fixed order, matching the files it loads: 0 wood, 1 steel, 2
     * roadway, 3 railway, 4 rope, 5 static roadway, 6 static railway, 7 joint.
     */
    public final Array<TextureRegion> beamSprites;

    /**
     * unitSize and handleSize are set at the end of loadStage from the viewport height: one sixth
     * of it and 1/128 of it.
     */
    public float unitSize;
    public float handleSize;

    /**
     * Replaced on every loadStage, which disposes the previous texture before loading the new one.
     */
    public TextureRegion backgroundSprite;
    /**
     * Loop counter for the older per-connection save format in loadBridge. That loop leaves it at
     * -1 when it ends.
     */
    public int connectionIndex;
    /**
     * Read from the common preferences in the constructor, with 0.8 when the key is absent.
     * applyMusicVolume pushes it to every vehicle sound.
     */
    public float musicVolume;
    /**
     * Factor applied to every materialStrength result. loadStage sets it to 1 only when stageId
     * lies in 1..stageCount. Otherwise it keeps its previous value, which on a fresh object is 0
     * and makes every joint limit 0.
     */
    public float scoreScale;
    /**
     * Read from the SOUND preference in loadStage, default true. It is passed to each Vehicle and
     * gates applyMusicVolume.
     */
    public boolean soundOn;
    
    /**
     * One-based stage number. It matches the folder data/stages/<n> and the per-stage preferences
     * name.
     */
    public int stageId;
    /**
     * Number of consecutive stage folders the constructor found, starting at 1. Every get*Limit
     * method returns 0 for ids outside 1..stageCount.
     */
    public int stageCount;
    /**
     * Set by loadStage to 1 or 2 from the stage id. It chooses element type 6 or 7 for the members
     * built from "way" paths.
     */
    public int levelKind;
    /**
     * Read from the common preferences in the constructor, with "anon" when the key is absent.
     */
    public String playerName;

    /**
     * stageWidth and stageHeight come from the stage's SVG. gridTop and gridBottom default to 0
     * and stageHeight, and grid_on and grid_off circles in the SVG override them.
     */
    public float stageWidth;
    public float stageHeight;
    public float gridTop;
    public float gridBottom;

    /**
     * Each max* value is the stage limit from the matching get*Limit method. Each *Count is
     * recounted from members by updateCounts. addElement refuses a member when its count plus one
     * would pass the max.
     */
    public int maxWoodBeams;
    public int woodBeamCount;
    public int maxSteelBeams;
    public int steelBeamCount;
    public int maxRopes;
    public int ropeCount;
    public int maxRailBeams;
    public int railBeamCount;
    public int maxRoadBeams;
    public int roadBeamCount;

    /**
     * Closed polygons built from "invalid" SVG paths, each with its first point repeated at the
     * end. isPlaceable rejects any point that lies inside one of them.
     */
    public final Array<Polygon> blockedAreas;
    /**
     * Anchor points from "anchor" circles. Each one gets a body in the current world, and
     * handleTouch joins members to it when play is pressed.
     */
    public Array<Ball> anchors;
    /**
     * startPoints and finishPoints are indexed by the number after "start_" or "finish_" in the
     * SVG labels. createLoads pairs vehicle i with start i and finish i, so a stage with k
     * vehicles needs k entries in each list.
     */
    public final Array<Vector2> startPoints;
    public final Array<Vector2> finishPoints;
    /**
     * Holds the way members built by loadStage as well as the player's members. Because it is
     * ordered, removeIndex keeps the remaining order, which the undo search and rebuildNodes rely
     * on.
     */
    public Array<PhysicsPart> members;
    /**
     * One static segment per consecutive pair of points on each "ground" path. resetWorld
     * recreates their bodies.
     */
    public Array<TerrainSegment> groundSegments;
    /**
     * Foreground images from "foreground_" rectangles. The sprite is null when the image file is
     * missing, and clearAll checks for that before disposing.
     */
    public final Array<Placement> foregrounds;

    // Vehicle
    public final Array<Vehicle> vehicles;

    // Touch
    public final Vector3 touchStart;
    /**
     * handleTouch unprojects the screen touch into world coordinates here, and snapTarget then
     * receives it as the candidate end point.
     */
    public final Vector3 mousePos;
    /**
     * On any touch that is not a button action or a tool action, handleTouch pans the camera by
     * cameraTarget minus dragOrigin.
     */
    public final Vector3 dragOrigin;
    public final Vector3 cameraTarget;
    public final Vector3 panOffset;
    /**
     * Rebuilt by loadStage. Kinds 0, 1, 2, 3, 4, 5, 11, 12 and 13 are always added. Kinds 6 to 10
     * are added only when that material's limit is above zero, and updateCounts writes their
     * labels.
     */
    public final Array<Player> buttons;
    /**
     * Kind of the button that was pressed. handleTouch runs a button's action only when the touch
     * lands on the same kind, and only when this value is not negative.
     */
    public int pressedButton;
    public float zoomLevel;
    public int jointIndex;
    public int crashState;
    public boolean vehicleFinished;

    // Building
    public final Array<Vector2> nodePoints;    // possible joins
    public final Vector2 anchorPoint;          // start of the beam being drawn
    public final Vector2 snappedPoint;         // snapped end of the beam being drawn
    /**
     * Every joint made by createJoint, paired with its force limit. destroyJoints destroys them in
     * the world and empties the list.
     */
    public final Array<JointHolder> joints;


    /**
     * Builds no physics world: physicsWorld stays null until loadStage calls resetWorld. The score
     * tables depend on stageCount, so the folder scan must run before they are filled.
     */
    public BridgeStage(OrthographicCamera cam, float baseWidth, ScoreManager scoreData, I18NBundle strings) {
        camera = cam;
        zoomScale = baseWidth;
        cameraTarget = new Vector3();
        touchStart = new Vector3();
        mousePos = new Vector3();
        dragOrigin = new Vector3();
        panOffset = new Vector3();
        frameCount = 0;
        groundSegments = new Array<>();
        anchors = new Array<>();
        members = new Array<>();
        members.ordered = true;
        contactListener = new PartOrderComparator();
        blockedAreas = new Array<>();
        showJoints = true;
        joints = new Array<>();
        nodePoints = new Array<>();
        anchorPoint = new Vector2();
        snappedPoint = new Vector2();
        vehicles = new Array<>();
        startPoints = new Array<>();
        finishPoints = new Array<>();
        foregrounds = new Array<>();
        zoomFactor = 0.0f;
        stageCount = 0;
        int count = 0;
        // Counts stage folders by probing 1, 2, 3 and so on for a drawing.svg, stopping at the
        // first gap or after 1000 tries. With folders 1 to 43 present and 44 missing, stageCount
        // becomes 43, and a folder 45 would not be counted.
        for (boolean searching = true; searching && count < 1000; count = count + 1) {
            final FileHandle f3 = Gdx.files.internal("data/stages/" + (count + 1) + "/drawing.svg");
            if (f3.exists()) {
                stageCount = stageCount + 1;
            } else {
                searching = false;
            }
        }
        stageData = scoreData;
        textLoader = strings;
        scoreData.stageCount = stageCount;
        scoreData.stages = new Array<>();
        // Fills one table per stage with six entries. For stage i+1 and slot stg from 1 to 6, it
        // reads a name and a value twice from the ScoreManager: the true-flag pair goes to name
        // and value, and the false-flag pair goes to data and stamp.
        for (int i = 0; i < scoreData.stageCount; i++) {
            int record = 0;
            final ScoreTable score_info = new ScoreTable();
            score_info.entries = new Array<>();
            while (record < 6) {
                int stg = record + 1;
                ScoreEntry entry = new ScoreEntry();
                entry.name = scoreData.getScoreName(stg, i + 1, true);
                entry.value = scoreData.getScoreValue(stg, i + 1, true);
                entry.data = scoreData.getScoreName(stg, i + 1, false);
                entry.stamp = scoreData.getScoreValue(stg, i + 1, false);
                score_info.entries.add(entry);
                record = stg;
            }
            scoreData.stages.add(score_info);
        }
        // Both settings come from the common preferences file, which is read again for each key.
        playerName = Gdx.app.getPreferences("edba.woodbridges.common").getString("SCORES_DEFAULT_NAME", "anon");
        musicVolume = Gdx.app.getPreferences("edba.woodbridges.common").getFloat("VEHICLES_MUSIC_VOLUME", 0.8f);
        font = new BitmapFont(Gdx.files.internal("data/common/texgyrepagella-bold-48.fnt"), Gdx.files.internal("data/common/texgyrepagella-bold-48.png"), false);
        // Linear filtering with non-integer positions lets text drawn at fractional world
        // coordinates scale smoothly instead of snapping to whole pixels.
        font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        font.setUseIntegerPositions(false);
        cursorSprite = new TextureRegion(new Texture(Gdx.files.internal("data/common/cursor.png")));
        cursorSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamDrawSprite = new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_draw.png")));
        beamDrawSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        gridSprite = new TextureRegion(new Texture(Gdx.files.internal("data/common/grid.png")));
        gridSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        // The order of these adds fixes the indices other code uses to pick a sprite. Inserting a
        // texture in the middle would shift every later index.
        beamSprites = new Array<>();
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_wood.png"))));
        beamSprites.get(0).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_steel.png"))));
        beamSprites.get(1).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadway.png"))));
        beamSprites.get(2).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railway.png"))));
        beamSprites.get(3).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/rope.png"))));
        beamSprites.get(4).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadwaystatic.png"))));
        beamSprites.get(5).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railwaystatic.png"))));
        beamSprites.get(6).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        beamSprites.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/joint.png"))));
        beamSprites.get(7).getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        // Left empty here; loadStage fills it for each stage.
        buttons = new Array<>();
    }

    /**
     * Turns a member into the material code that materialStrength takes: mapped 0 gives 1, 1 gives
     * 2, 2 gives 4, 3 gives 3 and 4 gives 5. Any dynamic part gets 7 whatever its type. An
     * unmatched type gives 0, which materialStrength rejects by throwing.
     */
    public static int buttonForElement(PhysicsPart part) {
        int button = 0;
        int mapped = ModeMapper.map(part.type);
        if (mapped == 0) {
            button = 1;
        } else if (mapped == 1) {
            button = 2;
        } else if (mapped == 2) {
            button = 4;
        } else if (mapped == 3) {
            button = 3;
        } else if (mapped == 4) {
            button = 5;
        }
        // The dynamic check runs after the type mapping, so it overrides whatever code the type
        // produced.
        if (part.isDynamic()) {
            button = 7;
        }
        return button;
    }

    /**
     * Turns a saved button digit back into an element type: 1 gives 2, 2 gives 4, 3 gives 3, 4
     * gives 5, and any other digit, including 0, gives type 1. loadBridge uses it for both save
     * formats.
     */
    public static int elementTypeForButton(int button) {
        int type = 1;
        if (button == 1) {
            type = 2;
        } else if (button == 2) {
            type = 4;
        } else if (button == 3) {
            type = 3;
        } else if (button == 4) {
            type = 5;
        }
        return type;
    }

    /**
     * Does nothing while soundOn is false. Otherwise it sets musicVolume on every vehicle that has
     * a sound and skips vehicles whose sound is null. createLoads calls it right after spawning.
     */
    public final void applyMusicVolume() {
        if (soundOn) {
            for (int index = 0; index < vehicles.size; index++) {
                final Music car_sound = vehicles.get(index).sound;
                if (car_sound != null) {
                    final float volume = musicVolume;
                    Music player = car_sound;
                    if (player != null) {
                        player.setVolume(volume);
                    }
                }
            }
        }
    }

    /**
     * Returns the kind of the first button, in list order, whose checkHit accepts the point. It
     * returns -1 when no button matches or the list is empty. label is passed through to checkHit
     * unchanged.
     */
    public final int findButtonAt(Vector2 point, boolean label) {
        int uiId = -1;
        for (int index = 0; index < buttons.size; index++) {
            if (buttons.get(index).checkHit(point, camera, label)) {
                uiId = buttons.get(index).kind;
                break;
            }
        }
        return uiId;
    }

    /**
     * Puts the bridge back to its built shape without rebuilding the world. Joints are destroyed
     * before any body moves, so no joint can pull bodies while they are repositioned. Each member
     * body is then set to its stored center and angle with zero velocity.
     */
    public final void resetSimulation() {
        // Clears forces first, so no force left from the last step is applied once the simulation
        // restarts.
        physicsWorld.clearForces();
        for (int index = 0; index < vehicles.size; index++) {
            vehicles.get(index).resetPhysics(false);
        }
        destroyJoints();
        for (int index = 0; index < members.size; index++) {
            PhysicsPart part = members.get(index);
            final float angle = part.angle;
            // A rope (type 5) is a chain of segment bodies. Each segment goes back to its own
            // center, using the member's angle. The startJoint and endJoint references are cleared
            // because destroyJoints has already removed those joints.
            if (part.type == 5) {
                part.startJoint = null;
                part.endJoint = null;
                for (int i = 0; i < part.segments.size; i++) {
                    final BodyEdge seg = part.segments.get(i);
                    seg.body.setTransform(seg.center, angle);
                    seg.body.setLinearVelocity(new Vector2(0.0f, 0.0f));
                    seg.body.setAngularVelocity(0);
                }
            } else {
                part.body.setTransform(part.center, angle);
                part.body.setLinearVelocity(new Vector2(0.0f, 0.0f));
                part.body.setAngularVelocity(0);
            }
        }
    }

    /**
     * Checks whether some member already joins the two points, in either direction. It uses exact
     * float equality, which works because snapTarget rounds end points to whole numbers. A member
     * from (1,2) to (4,2) matches both (1,2),(4,2) and (4,2),(1,2).
     */
    public final boolean hasElementBetween(Vector2 pointA, Vector2 pointB) {
        for (int i = 0; i < members.size; i = i + 1) {
            Vector2 o = members.get(i).start;
            Vector2 pos1 = members.get(i).end;
            if ((o.x == pointA.x && o.y == pointA.y && pos1.x == pointB.x && pos1.y == pointB.y) || (o.x == pointB.x && o.y == pointB.y && pos1.x == pointA.x && pos1.y == pointA.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recounts every material from members, then writes each material button's label as limit
     * minus count. For example, maxWoodBeams 8 with 3 wood members gives kind 7 the label "5".
     * Members whose mapped type is outside 0 to 4 are not counted.
     */
    public final void updateCounts() {
        woodBeamCount = 0;
        steelBeamCount = 0;
        ropeCount = 0;
        roadBeamCount = 0;
        railBeamCount = 0;
        for (int i = 0; i < members.size; i = i + 1) {
            final int t = ModeMapper.map(members.get(i).type);
            if (t != 0) {
                if (t != 1) {
                    if (t != 2) {
                        if (t != 3) {
                            if (t == 4) {
                                ropeCount = ropeCount + 1;
                            }
                        } else {
                            roadBeamCount = roadBeamCount + 1;
                        }
                    } else {
                        railBeamCount = railBeamCount + 1;
                    }
                } else {
                    steelBeamCount = steelBeamCount + 1;
                }
            } else {
                woodBeamCount = woodBeamCount + 1;
            }
        }
        // Kinds 6 to 10 are steel, wood, rail, road and rope; other kinds keep their labels. A
        // count above its limit shows as a negative label.
        for (int index = 0; index < buttons.size; index++) {
            final Player button = buttons.get(index);
            switch (button.kind) {
                case 6:
                    button.label = "" + (maxSteelBeams - steelBeamCount);
                    break;
                case 7:
                    button.label = "" + (maxWoodBeams - woodBeamCount);
                    break;
                case 8:
                    button.label = "" + (maxRailBeams - railBeamCount);
                    break;
                case 9:
                    button.label = "" + (maxRoadBeams - roadBeamCount);
                    break;
                case 10:
                    button.label = "" + (maxRopes - ropeCount);
                    break;
            }
        }

    }

    /**
     * Clamps the drag end to the reach of the selected tool, rounds it to whole units, and sets
     * snappedPoint, canPlace and hasTarget. Example: anchor (0,0), target (5,1), tool 1. Then dx
     * is 5, slope 0.2 and intercept 0. x is clamped to 3, giving y 0.6, which is within reach, and
     * rounding gives (3,1).
     */
    public final void snapTarget(Vector3 target) {
        // Reach along each axis: 10 for tool 5 and 3 for the others, matching the per-axis limits
        // addElement enforces.
        float maxLength = selectedTool == 5 ? 10.0f : 3.0f;
        Vector2 target2 = new Vector2(target.x, target.y);
        // Fallback line for a vertical drag, where dx is 0: the slope is just the sign of dy. The
        // vertical clamp below then replaces x with the anchor's x.
        float slope = Math.signum(target2.y - anchorPoint.y);
        float yicept = target2.y - slope * anchorPoint.x;
        float dx = target2.x - anchorPoint.x;

        // For a non-vertical drag, the line through the anchor and the target is recomputed, so
        // clamping one coordinate moves the other along the same direction.
        if (dx != 0.0F) {
            slope = (target2.y - anchorPoint.y) / dx;
            yicept = target2.y - slope * target2.x;
        }

        // Clamps x to the anchor's x plus or minus the reach, then recomputes y on the line. This
        // can leave y still out of reach for steep drags, which the next check handles.
        if (Math.abs(dx) > maxLength) {
            target2.x = anchorPoint.x + maxLength * Math.signum(target2.x - anchorPoint.x);
            target2.y = slope * target2.x + yicept;
        }

        // Example of a vertical drag: anchor (1,1), target (1,6), tool 1. Then dx is 0, slope 1
        // and intercept 5. y is clamped to 4, the line gives x = -1, and the override puts x back
        // to 1, giving (1,4).
        if (Math.abs(target2.y - anchorPoint.y) > maxLength) {
            target2.y = anchorPoint.y + maxLength * Math.signum(target2.y - anchorPoint.y);
            target2.x = (target2.y - yicept) / slope;
            // a vertical drag has no slope: it keeps the anchor's x
            if (dx == 0.0F) target2.x = anchorPoint.x;
        }

        // Rounding puts every end point on the whole-unit grid. The exact comparisons in
        // hasElementBetween, rebuildNodes and the joint search depend on this.
        target2.x = Math.round(target2.x);
        target2.y = Math.round(target2.y);

        snappedPoint.x = target2.x;
        snappedPoint.y = target2.y;
        boolean placeable;
        // A zero-length drag reports the spot as placeable but with no target, and skips the
        // blocked-area and duplicate checks.
        if (anchorPoint.x == snappedPoint.x && anchorPoint.y == snappedPoint.y) {
            this.canPlace = true;
            hasTarget = false;
            return;
        }

        // The blocked-area check is done first, and the duplicate check runs only when that
        // passes.
        canPlace = isPlaceable(target2);
        if (canPlace) {
            canPlace = !hasElementBetween(anchorPoint, snappedPoint);
        }

        placeable = false;

        // hasTarget is set only when the end point sits exactly on an anchor. Failing that, it is
        // set when the end point sits on the start or end of a member that is not dynamic.
        for (int i = 0; i < anchors.size; i = i + 1) {
            final Vector2 pos = anchors.get(i).startPosition;
            if (pos.x == target2.x && pos.y == target2.y) {
                placeable = true;
                break;
            }
        }

        if (!placeable) {
            for (int i = 0; i < members.size; i = i + 1) {
                if (!members.get(i).isDynamic()) {
                    Vector2 p2 = members.get(i).start;
                    if (p2.x == target2.x && p2.y == target2.y) {
                        placeable = true;
                        break;
                    }

                    p2 = members.get(i).end;
                    if (p2.x == target2.x && p2.y == target2.y) {
                        placeable = true;
                        break;
                    }
                }
            }
        }

        hasTarget = placeable;
    }

    /**
     * Rebuilds the list of points a new member can join: every anchor position, then each member
     * end that is not already listed. Exact equality removes duplicates, so two members meeting at
     * (3,2) add only one node. Anchors are added without that check. Each point is a new vector,
     * not shared with the member.
     */
    public final void rebuildNodes() {
        nodePoints.clear();
        for (int i = 0; i < anchors.size; i = i + 1) {
            nodePoints.add(new Vector2(anchors.get(i).startPosition));
        }
        for (int idx = 0; idx < members.size; idx = idx + 1) {
            boolean exists_start = false;
            for (int j = 0; j < nodePoints.size; j = j + 1) {
                final Vector2 pos = nodePoints.get(j);
                if (pos.x == members.get(idx).start.x && pos.y == members.get(idx).start.y) {
                    exists_start = true;
                }
            }
            if (!exists_start) {
                nodePoints.add(new Vector2(members.get(idx).start));
            }
            boolean exists_end = false;
            for (int j = 0; j < nodePoints.size; j = j + 1) {
                final Vector2 pos = nodePoints.get(j);
                if (pos.x == members.get(idx).end.x && pos.y == members.get(idx).end.y) {
                    exists_end = true;
                }
            }
            if (!exists_end) {
                nodePoints.add(new Vector2(members.get(idx).end));
            }
        }
    }

    /**
     * Changes zoom by temp and clamps it so the visible width, zoom times stageWidth, stays at
     * least 10 units and zoom stays at most 1. With stageWidth 40, zoom cannot go below 0.25.
     */
    public final void moveCamera(float temp) {
        camera.zoom = camera.zoom + temp;
        if (camera.zoom * stageWidth < 10.0f) {
            camera.zoom = 10.0f / stageWidth;
        }
        if (camera.zoom > 1.0f) {
            camera.zoom = 1.0f;
        }
        // Four tiny pans, one in each direction, make panCamera apply its edge clamps to the new
        // zoom and so pull the view back inside the stage. They also call camera.update, while the
        // net movement is zero.
        final float adj = 0.0000001f;
        panCamera(adj, 0.0f);
        panCamera(-adj, 0.0f);
        panCamera(0.0f, adj);
        panCamera(0.0f, -adj);
    }

    /**
     * Joins two bodies with a revolute joint at origin. It returns null, creating nothing, when
     * the bodies already share a joint, so the caller can try the same pair from both sides and
     * still get at most one joint. The joint is also recorded in joints with force_limit.
     */
    public final RevoluteJoint createJoint(Body temp, Body temp2, Vector2 origin, float force_limit) {
        final Array<JointEdge> edges = temp.getJointList();
        final Array<JointEdge> edges2 = temp2.getJointList();
        // never join two bodies twice
        for (int index = 0; index < edges.size; index++) {
            if (edges.get(index).joint.getBodyA().equals(temp2)) {
                return null;
            }
            if (edges.get(index).joint.getBodyB().equals(temp2)) {
                return null;
            }
        }
        // The second body's joint list is checked as well as the first's, covering joints where
        // the bodies appear in either order.
        for (int index = 0; index < edges2.size; index++) {
            if (edges2.get(index).joint.getBodyA().equals(temp)) {
                return null;
            }
            if (edges2.get(index).joint.getBodyB().equals(temp)) {
                return null;
            }
        }

        // initialize sets the local anchors from a copy of origin. Motor and limit are then turned
        // off, so the joint rotates freely and holds only position.
        RevoluteJointDef joint_def = new RevoluteJointDef();
        joint_def.initialize(temp, temp2, new Vector2(origin));
        RevoluteJoint temp_joint = (RevoluteJoint) physicsWorld.createJoint(joint_def);
        temp_joint.setMotorSpeed(0);
        temp_joint.setMaxMotorTorque(0);
        temp_joint.enableLimit(false);
        temp_joint.enableMotor(false);
        joints.add(new JointHolder(temp_joint, force_limit));
        return temp_joint;
    }

    /**
     * Adds one member of the given type between start and end. It creates its bodies in the
     * current world, then refreshes nodes and counts. When any check fails, it logs the element
     * name and adds nothing.
     */
    public final void addElement(int type, Vector2 start, Vector2 end, boolean undoable) {
        // A zero-length member skips every other check and goes straight to the error log. Type 0
        // throws a NullPointerException before any limit is checked.
        if (start.dst(end) > 0.0f) {
            if (type == 0) {
                throw null;
            }
            // type - 1 selects the counter: 0 wood, 1 steel, 2 rail, 3 road, 4 rope. Any other
            // type counts as over its limit.
            int mapped = type - 1;
            boolean inside;
            if (mapped == 0) {
                inside = woodBeamCount + 1 <= maxWoodBeams;
            } else if (mapped == 1) {
                inside = steelBeamCount + 1 <= maxSteelBeams;
            } else if (mapped == 2) {
                inside = railBeamCount + 1 <= maxRailBeams;
            } else if (mapped == 3) {
                inside = roadBeamCount + 1 <= maxRoadBeams;
            } else {
                inside = mapped == 4 && ropeCount + 1 <= maxRopes;
            }
            // Every check must pass: within the limit, both ends outside blocked areas, no
            // duplicate, and each axis span at most 10 for type 5 or at most 3 otherwise. A wood
            // beam from (0,0) to (3,3) passes; one from (0,0) to (4,0) does not.
            if (inside && isPlaceable(start) && isPlaceable(end) && !hasElementBetween(start, end)
                    && (type == 5 && Math.abs(start.x - end.x) <= 10.0f && Math.abs(start.y - end.y) <= 10.0f
                    || type != 5 && Math.abs(start.x - end.x) <= 3.0f && Math.abs(start.y - end.y) <= 3.0f)) {
                PhysicsPart temp = new PhysicsPart(type, start, end, stageWidth);
                temp.createBodies(physicsWorld);
                // Player-made members get a state one above the current highest, giving undo a
                // newest-first order. Members restored from a save get 0, and undo never picks
                // state 0.
                if (undoable) {
                    int maxState = 0;
                    for (int i = 0; i < members.size; i = i + 1) {
                        if (members.get(i).state > maxState) {
                            maxState = members.get(i).state;
                        }
                    }
                    temp.state = maxState + 1;
                } else {
                    temp.state = 0;
                }

                // The node list and counters are derived from members, so both must be refreshed
                // after every add.
                members.add(temp);
                rebuildNodes();
                updateCounts();
                return;
            }
        }
        Gdx.app.error("ADD OBJECT ERROR : ", ElementNames.name(type));
    }

    /**
     * Spawns the vehicles for the current stageId, each tied to a start point and a finish point
     * by index, with per-stage constants passed to Vehicle. A stage id with no case spawns
     * nothing.
     */
    public final void createLoads() {
        try {
            final Array<Vehicle> vehicles2 = vehicles;
            final Array<Vector2> finish_list = finishPoints;
            final Array<Vector2> spawn_list = startPoints;
            Vehicle vehicle;
            // Stages with several vehicles read start and finish indices 1, 2 or 3, so their SVG
            // must define that many start_ and finish_ circles. Otherwise get throws, and the
            // catch below stops spawning.
            switch (stageId) {
                case 1:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 2:
                    vehicle = new Vehicle(physicsWorld, 3, 20.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 20.0f);
                    vehicle.addLoad(0, 1, 0.1f);
                    vehicle.addLoad(1, 1, 0.1f);
                    vehicles2.add(vehicle);
                    break;
                case 3:
                    vehicle = new Vehicle(physicsWorld, 6, 28.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 7000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 20.0f);
                    vehicles2.add(vehicle);
                    break;
                case 4:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(0), new Vector2(18.0f, 0.0f), 1.0f, 1.0f, 500.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 5:
                    vehicle = new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 0.5f, 900.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 10.0f);
                    vehicle.addLoad(0, 2, 0.3f);
                    vehicle.addLoad(1, 3, 0.5f);
                    vehicles2.add(vehicle);
                    break;
                case 6:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(7.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 7:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 8:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(0), new Vector2(10.0f, 0.0f), 1.0f, 1.0f, 500.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 4, 14.0f, spawn_list.get(1), new Vector2(12.0f, 0.0f), 1.0f, 1.0f, 100.0f, finish_list.get(1), true, true, soundOn));
                    break;
                case 9:
                    vehicle = new Vehicle(physicsWorld, 6, 24.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 14000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicles2.add(vehicle);
                    break;
                case 10:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 11:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(0), new Vector2(20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 2, 10.0f, spawn_list.get(1), new Vector2(-20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(1), false, false, soundOn));
                    break;
                case 12:
                    vehicle = new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 0.8f, 0.6f, 1100.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 10.0f);
                    vehicle.addLoad(0, 2, 0.3f);
                    vehicle.addLoad(1, 3, 0.5f);
                    vehicles2.add(vehicle);
                    break;
                case 13:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 24.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 14:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(1), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(1), false, true, soundOn));
                    break;
                case 15:
                    vehicle = new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(0), new Vector2(4.0f, 0.0f), 1.5f, 1.0f, 900.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addLoad(0, 1, 0.3f);
                    vehicle.addLoad(1, 2, 0.3f);
                    vehicle.addLoad(2, 1, 0.3f);
                    vehicles2.add(vehicle);
                    break;
                case 16:
                    vehicle = new Vehicle(physicsWorld, 6, 24.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 12000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addPart(3, 26.0f);
                    vehicle.addPart(3, 26.0f);
                    vehicle.addPart(3, 26.0f);
                    vehicle.addPart(3, 26.0f);
                    vehicle.addPart(3, 26.0f);
                    vehicles2.add(vehicle);
                    break;
                case 17:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 9.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 18:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.5f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 19:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(0), new Vector2(22.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 2, 9.0f, spawn_list.get(1), new Vector2(-21.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(1), false, false, soundOn));
                    break;
                case 20:
                    vehicles2.add(new Vehicle(physicsWorld, 2, 10.0f, spawn_list.get(0), new Vector2(-18.0f, 0.0f), 1.0f, 1.0f, 500.0f, finish_list.get(0), false, false, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 5, 14.0f, spawn_list.get(1), new Vector2(-13.0f, 0.0f), 1.0f, 1.0f, 100.0f, finish_list.get(1), true, false, soundOn));
                    break;
                case 21:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(0), new Vector2(20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 2, 10.0f, spawn_list.get(1), new Vector2(-20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(1), false, false, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(2), new Vector2(6.5f, 0.0f), 2.1f, 0.8f, 800.0f, finish_list.get(2), false, true, soundOn));
                    break;
                case 22:
                    vehicle = new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(4.0f, 0.0f), 0.6f, 0.4f, 2100.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 10.0f);
                    vehicle.addLoad(0, 2, 0.3f);
                    vehicle.addLoad(1, 3, 0.5f);
                    vehicles2.add(vehicle);
                    break;
                case 23:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 5, 14.0f, spawn_list.get(1), new Vector2(-6.0f, 0.0f), 1.0f, 1.0f, 100.0f, finish_list.get(1), false, false, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(2), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(2), false, true, soundOn));
                    break;
                case 24:
                    vehicle = new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(0), new Vector2(10.0f, 0.0f), 1.5f, 1.0f, 1600.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addLoad(0, 1, 0.3f);
                    vehicles2.add(vehicle);
                    break;
                case 25:
                    vehicle = new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(4.0f, 0.0f), 0.8f, 0.6f, 2100.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 10.0f);
                    vehicle.addLoad(0, 4, 0.1f);
                    vehicles2.add(vehicle);
                    break;
                case 26:
                    vehicle = new Vehicle(physicsWorld, 6, 23.0f, spawn_list.get(0), new Vector2(8.0f, 0.0f), 1.0f, 1.0f, 20000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 14.0f);
                    vehicle.addPart(2, 5.0f);
                    vehicle.addPart(2, 5.0f);
                    vehicle.addPart(2, 5.0f);
                    vehicles2.add(vehicle);
                    break;
                case 27:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(8.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 28:
                    vehicle = new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(0), new Vector2(4.0f, 0.0f), 1.5f, 1.0f, 1500.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(2, 14.0f);
                    vehicles2.add(vehicle);
                    break;
                case 29:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(7.0f, 0.0f), 2.0f, 1.0f, 900.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 30:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.5f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 31:
                    vehicle = new Vehicle(physicsWorld, 6, 23.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 12000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 14.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(2, 6.0f);
                    vehicle.addPart(3, 15.0f);
                    vehicle.addPart(3, 15.0f);
                    vehicles2.add(vehicle);
                    break;
                case 32:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 33:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.5f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 34:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 24.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 35:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(9.0f, 0.0f), 2.0f, 1.0f, 900.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 36:
                    vehicle = new Vehicle(physicsWorld, 6, 22.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 20000.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addPart(3, 24.0f);
                    vehicle.addPart(3, 24.0f);
                    vehicle.addPart(3, 24.0f);
                    vehicle.addPart(3, 24.0f);
                    vehicle.addPart(3, 24.0f);
                    vehicles2.add(vehicle);
                    break;
                case 37:
                    vehicle = new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(4.0f, 0.0f), 0.8f, 0.6f, 2100.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(2, 10.0f);
                    vehicle.addLoad(0, 4, 0.1f);
                    vehicle.addLoad(1, 4, 0.1f);
                    vehicles2.add(vehicle);
                    break;
                case 38:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(0), new Vector2(6.5f, 0.0f), 2.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 39:
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(0), new Vector2(20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 2, 10.0f, spawn_list.get(1), new Vector2(-20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(1), false, false, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 10.0f, spawn_list.get(2), new Vector2(6.5f, 0.0f), 2.1f, 0.8f, 800.0f, finish_list.get(2), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 1, 10.0f, spawn_list.get(3), new Vector2(20.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(3), false, true, soundOn));
                    break;
                case 40:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 5, 14.0f, spawn_list.get(1), new Vector2(-6.0f, 0.0f), 1.0f, 1.0f, 100.0f, finish_list.get(1), false, false, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(2), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(2), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 5, 14.0f, spawn_list.get(3), new Vector2(-6.0f, 0.0f), 1.0f, 1.0f, 100.0f, finish_list.get(3), false, false, soundOn));
                    break;
                case 41:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 25.0f, spawn_list.get(0), new Vector2(8.0f, 0.0f), 0.5f, 0.5f, 800.0f, finish_list.get(0), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 24.0f, spawn_list.get(1), new Vector2(6.0f, 0.0f), 0.5f, 0.5f, 800.0f, finish_list.get(1), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 23.0f, spawn_list.get(2), new Vector2(6.0f, 0.0f), 0.5f, 0.5f, 800.0f, finish_list.get(2), false, true, soundOn));
                    vehicles2.add(new Vehicle(physicsWorld, 3, 22.0f, spawn_list.get(3), new Vector2(6.0f, 0.0f), 0.5f, 0.5f, 800.0f, finish_list.get(3), false, true, soundOn));
                    break;
                case 42:
                    vehicles2.add(new Vehicle(physicsWorld, 3, 9.0f, spawn_list.get(0), new Vector2(6.0f, 0.0f), 1.0f, 1.0f, 800.0f, finish_list.get(0), false, true, soundOn));
                    break;
                case 43:
                    vehicle = new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(0), new Vector2(10.0f, 0.0f), 1.5f, 1.0f, 1600.0f, finish_list.get(0), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addLoad(0, 1, 0.3f);
                    vehicles2.add(vehicle);
                    vehicle = new Vehicle(physicsWorld, 1, 5.0f, spawn_list.get(1), new Vector2(10.0f, 0.0f), 1.5f, 1.0f, 2000.0f, finish_list.get(1), false, true, soundOn);
                    vehicle.addPart(1, 15.0f);
                    vehicle.addLoad(0, 1, 0.3f);
                    vehicles2.add(vehicle);
                    break;
            }
            // Spawned vehicles get the stored music volume at once, and only when sound is on.
            applyMusicVolume();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the camera by the offsets and keeps its center between half the zoomed viewport and
     * the viewport minus that half, along each axis. The clamp is applied only in the direction of
     * motion. With viewportWidth 40 and zoom 0.5, x stays between 10 and 30.
     */
    public final void panCamera(float xoff, float yoff) {
        if (xoff < 0.0f && camera.position.x + xoff < (camera.viewportWidth / 2.0f) * camera.zoom) {
            camera.position.x = (camera.viewportWidth / 2.0f) * camera.zoom;
        } else if (xoff > 0.0f) {
            if (camera.position.x + xoff > camera.viewportWidth - (camera.viewportWidth / 2.0f) * camera.zoom) {
                camera.position.x = camera.viewportWidth - (camera.viewportWidth / 2.0f) * camera.zoom;
            } else {
                camera.position.x += xoff;
            }
        } else {
            // A zero offset lands here and leaves the position as it is, which is how the nudges
            // in moveCamera avoid any net movement.
            camera.position.x += xoff;
        }
        if (yoff < 0.0f && camera.position.y + yoff < (camera.viewportHeight / 2.0f) * camera.zoom) {
            camera.position.y = (camera.viewportHeight / 2.0f) * camera.zoom;
        } else if (yoff > 0.0f) {
            if (camera.position.y + yoff > camera.viewportHeight - (camera.viewportHeight / 2.0f) * camera.zoom) {
                camera.position.y = camera.viewportHeight - (camera.viewportHeight / 2.0f) * camera.zoom;
            } else {
                camera.position.y = camera.position.y + yoff;
            }
        } else {
            camera.position.y += yoff;
        }
        camera.update();
    }

    /**
     * Destroys everything in the old world and disposes it, then makes a new world and recreates
     * bodies for the members, ground segments and anchors still in the lists. Joints are destroyed
     * before bodies. Vehicles are disposed and the list is emptied, so createLoads must run again
     * afterwards.
     */
    public final void resetWorld() {
        if (physicsWorld != null) {
            destroyJoints();
            for (int i = 0; i < members.size; i = i + 1) {
                members.get(i).destroy(physicsWorld);
            }
            for (int index2 = 0; index2 < groundSegments.size; index2 = index2 + 1) {
                TerrainSegment g2 = groundSegments.get(index2);
                physicsWorld.destroyBody(g2.body);
                g2.body = null;
            }

            for (int index2 = 0; index2 < anchors.size; index2 = index2 + 1) {
                Ball a4 = anchors.get(index2);
                physicsWorld.destroyBody(a4.body);
                a4.body = null;
            }
            for (int i = 0; i < vehicles.size; i = i + 1) {
                vehicles.get(i).dispose();
            }
            vehicles.clear();
            physicsWorld.dispose();
        }
        physicsWorld = null;
        // Gravity points down along y at 9.81, and the second argument lets resting bodies sleep.
        physicsWorld = new World(new Vector2(0.0f, -9.81f), true);
        // Members are sorted with the comparator before their bodies are created, so bodies are
        // made in that order.
        members.sort(contactListener);
        members.sort(contactListener);
        for (int i = 0; i < members.size; i = i + 1) {
            members.get(i).createBodies(physicsWorld);
        }
        for (int i = 0; i < groundSegments.size; i = i + 1) {
            groundSegments.get(i).addToWorld(physicsWorld);
        }
        for (int i = 0; i < anchors.size; i = i + 1) {
            anchors.get(i).createBody(physicsWorld);
        }
    }

    /**
     * Restores the saved bridge for stageId from the per-stage preferences. The MAIN string is
     * tried first; the older CONN_ entries are read only when MAIN is missing or invalid. Every
     * member is added with undoable false, so restored members get state 0.
     */
    public final void loadBridge() {
        Preferences coord_prefs = Gdx.app.getPreferences("edba.woodbridges.stage." + stageId);
        String[] parts = null;
        try {
            String data = coord_prefs.getString("MAIN");
            // Accepts MAIN only when the number before the first ':' equals the length of the rest
            // from that ':' on. For "11:102030503:", "11" matches the 11 characters of
            // ":102030503:". split then gives ["11","102030503"], because the trailing empty field
            // is dropped.
            if (data.length() > 3 && data.indexOf(":") > -1 && Integer.parseInt(data.substring(0, data.indexOf(":"))) == data.substring(data.indexOf(":")).length()) {
                String[] split = data.split(":");
                if (split.length > 1) {
                    parts = split;
                }
            }
        } catch (Exception ex) {
            Gdx.app.error("ERROR LOADING BRIDGE : ", ex.getMessage());
        }
        if (parts != null) {
            try {
                for (int idx = 1; idx < parts.length; idx = idx + 1) {
                    // Each record is exactly 9 characters: a button digit, then start x, start y,
                    // end x and end y as two digits each. "102030503" is digit 1 from (2,3) to
                    // (5,3). A wrong-length record is logged and skipped.
                    if (parts[idx].length() != 9) {
                        Gdx.app.error("WOODBRIDGES", "ERROR PARSING SAVED BRIDGE.");
                    } else {
                        addElement(elementTypeForButton(Integer.parseInt(parts[idx].substring(0, 1))), new Vector2(Float.parseFloat(parts[idx].substring(1, 3)), Float.parseFloat(parts[idx].substring(3, 5))), new Vector2(Float.parseFloat(parts[idx].substring(5, 7)), Float.parseFloat(parts[idx].substring(7, 9))), false);
                    }
                }
            } catch (Exception ex) {
                Gdx.app.error("ERROR LOADING BRIDGE : ", ex.getMessage());
            }
            // Once MAIN has been parsed, even with bad records, the older format is not read.
            return;
        }
        // older saves keep one "CONN_<n>" entry per connection
        for (connectionIndex = 0; connectionIndex >= 0; ) {
            // getString returns "" for a missing key, so the loop stops at the first absent index
            // or at the first entry without exactly five comma fields. Entries after a gap are not
            // read.
            String con_def = coord_prefs.getString("CONN_" + connectionIndex);
            if (con_def.length() > 2) {
                String[] defParts = con_def.split(",");
                if (defParts.length == 5) {
                    addElement(elementTypeForButton(Integer.parseInt(defParts[0])), new Vector2(Float.parseFloat(defParts[1]), Float.parseFloat(defParts[2])), new Vector2(Float.parseFloat(defParts[3]), Float.parseFloat(defParts[4])), false);
                    connectionIndex = connectionIndex + 1;
                    continue;
                }
            }
            connectionIndex = -1;
        }
    }

    /**
     * Returns the list index of the first button with that kind, or -1 when there is none. Callers
     * that index buttons with the result need that kind to be present.
     */
    public final int findButtonIndex(int kind) {
        int found = -1;
        for (int index = 0; index < buttons.size; index++) {
            if (kind == buttons.get(index).kind) {
                found = index;
                break;
            }

        }
        return found;
    }

    /**
     * The stage's name from the strings file, key "stage_name_<i>".
     */
    public final String getNameOfStage(int i) {
        return textLoader.get("stage_name_" + i);
    }

    /**
     * Sums the start-to-end lengths of members that are not dynamic and whose type equals desired.
     * Three wood beams of type 1 with length 3 give 9.
     */
    public final float totalLengthOfType(int desired) {
        float temp = 0.0f;
        for (int index = 0; index < members.size; index++) {
            if (!members.get(index).isDynamic() && members.get(index).type == desired) {
                temp = temp + members.get(index).start.dst(members.get(index).end);
            }
        }
        return temp;
    }

    /**
     * Looks up the base joint strength for a pair of material codes from buttonForElement and
     * scales it by scoreScale. The table is symmetric, so (1,2) and (2,1) both give 6020. A code
     * of 0 in either argument throws. A first code above 6, or a second code above 7, gives 0.
     */
    public final float materialStrength(int temp, int temp2) {
        if (temp == 0) {
            throw null;
        }
        float baseForce = 0.0f;
        switch (temp - 1) {
            case 0:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 4300.0f;
                        break;
                    case 1:
                        baseForce = 6020.0f;
                        break;
                    case 2:
                        baseForce = 4730.0f;
                        break;
                    case 3:
                        baseForce = 5160.0f;
                        break;
                    case 4:
                        baseForce = 3870.0f;
                        break;
                    // Codes 6 and 7 share a value as the second argument. As the first argument,
                    // code 6 has the row used for anchors, and that row gives 0 when the second
                    // code is 6 or 7.
                    case 5:
                    case 6:
                        baseForce = 6450.0f;
                        break;
                }
                break;
            case 1:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 6020.0f;
                        break;
                    case 1:
                        baseForce = 7740.0f;
                        break;
                    case 2:
                        baseForce = 6450.0f;
                        break;
                    case 3:
                        baseForce = 6879.9995f;
                        break;
                    case 4:
                        baseForce = 5590.0f;
                        break;
                    case 5:
                    case 6:
                        baseForce = 8170.0f;
                        break;
                }
                break;
            case 2:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 4730.0f;
                        break;
                    case 1:
                        baseForce = 6450.0f;
                        break;
                    case 2:
                        baseForce = 5160.0f;
                        break;
                    case 3:
                        baseForce = 5590.0f;
                        break;
                    case 4:
                        baseForce = 4300.0f;
                        break;
                    case 5:
                    case 6:
                        baseForce = 6880.0f;
                        break;
                }
                break;
            case 3:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 5160.0f;
                        break;
                    case 1:
                        baseForce = 6879.9995f;
                        break;
                    case 2:
                        baseForce = 5590.0f;
                        break;
                    case 3:
                        baseForce = 6020.0f;
                        break;
                    case 4:
                        baseForce = 4730.0f;
                        break;
                    case 5:
                    case 6:
                        baseForce = 7310.0f;
                        break;
                }
                break;
            case 4:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 3870.0f;
                        break;
                    case 1:
                        baseForce = 5590.0f;
                        break;
                    case 2:
                        baseForce = 4300.0f;
                        break;
                    case 3:
                        baseForce = 4730.0f;
                        break;
                    case 4:
                        baseForce = 3440.0f;
                        break;
                    case 5:
                    case 6:
                        baseForce = 6020.0f;
                        break;
                }
                break;
            case 5:
                if (temp2 == 0) {
                    throw null;
                }
                switch (temp2 - 1) {
                    case 0:
                        baseForce = 6450.0f;
                        break;
                    case 1:
                        baseForce = 8170.0f;
                        break;
                    case 2:
                        baseForce = 6880.0f;
                        break;
                    case 3:
                        baseForce = 7310.0f;
                        break;
                    case 4:
                        baseForce = 6020.0f;
                        break;
                }
                break;
        }
        // Anchors pass 6 as the first argument. An anchor holding material code 1 gets 6450 times
        // scoreScale.
        return baseForce * scoreScale;
    }

    /**
     * Starts from the stage's maximum cost and, for each material, subtracts a per-member cost
     * plus the same cost times total length over 50. It relies on counts that are current from
     * updateCounts. Stage 1 with one road beam of length 3 and two wood beams of length 3: 4338 -
     * (1000+60) - (500+30) = 2748.
     */
    public final long computeScore() {
        long score = computeLimit(stageId);
        score -= 1000L * (long) roadBeamCount;
        float total_length = totalLengthOfType(4);
        // The product is done in float and then truncated to long, so each length term loses its
        // fraction separately.
        long weighted_length = (long) (((float) 1000 * total_length) / 50.0f);
        score -= weighted_length;
        score -= 1000L * (long) railBeamCount;
        total_length = totalLengthOfType(3);
        weighted_length = (long) (((float) 1000 * total_length) / 50.0f);
        score -= weighted_length;
        score -= 700L * (long) steelBeamCount;
        total_length = totalLengthOfType(2);
        weighted_length = (long) (((float) 700 * total_length) / 50.0f);
        score -= weighted_length;
        score -= 500L * (long) ropeCount;
        total_length = totalLengthOfType(5);
        weighted_length = (long) (((float) 500 * total_length) / 50.0f);
        score -= weighted_length;
        score -= 250L * (long) woodBeamCount;
        total_length = totalLengthOfType(1);
        weighted_length = (long) (((float) 250 * total_length) / 50.0f);
        return score - weighted_length;
    }

    /**
     * Worst-case cost: each allowed member priced at full count plus the longest span, using √18
     * (3 by 3) for beams and √200 (10 by 10) for ropes, the same per-axis reach addElement allows.
     * Stage 1 with 2 road and 8 wood: 2000+169+2000+169 = 4338.
     */
    public final long computeLimit(int index) {
        float diagonal = (float) Math.sqrt(18.0f);
        float ropeDiagonal = (float) Math.sqrt(200.0f);
        long max = getRoadLimit(index) * 1000L;
        max += (long) (getRoadLimit(index) * diagonal * 1000.0f / 50.0f);
        max += getRailLimit(index) * 1000L;
        max += (long) (getRailLimit(index) * diagonal * 1000.0f / 50.0f);
        max += getSteelLimit(index) * 700L;
        max += (long) (getSteelLimit(index) * diagonal * 700L / 50.0f);
        max += getRopeLimit(index) * 500L;
        max += (long) (ropeDiagonal * getRopeLimit(index) * 500L / 50.0f);
        max += getWoodLimit(index) * 250L;
        max += (long) (diagonal * getWoodLimit(index) * 250L / 50.0f);
        return max;
    }

    /**
     * Stage limits by one-based id. Ids outside 1..stageCount, and stages with no case, allow 0 of
     * that material. The other get*Limit methods below follow the same rule.
     */
    public final int getWoodLimit(int index) {
        if (index > 0 && index <= stageCount) {
            switch (index) {
                case 1:
                    return 8;
                case 2:
                case 25:
                    return 11;
                case 3:
                    return 48;
                case 4:
                case 24:
                    return 13;
                case 5:
                    return 33;
                case 6:
                    return 42;
                case 7:
                case 14:
                    return 14;
                case 8:
                    return 12;
                case 9:
                    return 34;
                case 10:
                case 28:
                    return 9;
                case 11:
                    return 5;
                case 12:
                    return 28;
                case 13:
                    return 1;
                case 15:
                case 32:
                    return 24;
                case 16:
                    return 91;
                case 17:
                    return 25;
                case 18:
                    return 35;
                case 19:
                    return 10;
                case 20:
                case 23:
                    return 18;
                case 21:
                case 37:
                    return 23;
                case 22:
                    return 15;
                case 26:
                    return 88;
                case 27:
                    return 38;
                case 29:
                    return 75;
                case 30:
                    return 22;
                case 31:
                    return 158;
                case 33:
                    return 16;
                case 34:
                    return 60;
                case 35:
                case 38:
                    return 95;
                case 36:
                    return 99;
                case 39:
                case 40:
                    return 46;
                case 41:
                    return 50;
                case 42:
                    return 32;
                case 43:
                    return 29;
            }
        }
        return 0;
    }

    /**
     * Only the listed stages allow steel. For every other id this returns 0, so no steel button is
     * created.
     */
    public final int getSteelLimit(int index) {
        if (index > 0 && index <= stageCount) {
            switch (index) {
                case 9:
                case 21:
                    return 4;
                case 13:
                    return 1;
                case 25:
                    return 3;
                case 26:
                    return 2;
                case 33:
                    return 5;
                case 35:
                    return 10;
                case 36:
                    return 40;
                case 41:
                    return 25;
            }
        }
        return 0;
    }

    /**
     * Ropes are allowed on only four stages; any other id gives 0.
     */
    public final int getRopeLimit(int index) {
        if (index > 0 && index <= stageCount) {
            switch (index) {
                case 10:
                case 33:
                    return 4;
                case 13:
                    return 2;
                case 22:
                    return 1;
            }
        }
        return 0;
    }

    /**
     * Nearly every stage allows roadway. loadStage creates the road button in preference to the
     * rail button when both limits are above zero.
     */
    public final int getRoadLimit(int index) {
        if (index > 0 && index <= stageCount) {
            switch (index) {
                case 1:
                case 4:
                case 11:
                case 19:
                case 38:
                    return 2;
                case 2:
                case 8:
                case 10:
                case 21:
                case 25:
                    return 4;
                case 5:
                case 27:
                case 43:
                    return 7;
                case 6:
                    return 14;
                case 7:
                case 13:
                case 20:
                    return 3;
                case 12:
                case 24:
                case 28:
                case 42:
                    return 6;
                case 14:
                    return 12;
                case 15:
                case 34:
                case 37:
                    return 9;
                case 17:
                case 30:
                    return 1;
                case 18:
                case 32:
                case 33:
                    return 5;
                case 22:
                case 29:
                case 35:
                    return 10;
                case 23:
                    return 18;
                case 39:
                    return 8;
                case 40:
                    return 32;
                case 41:
                    return 24;
            }
        }
        return 0;
    }

    /**
     * Rail limits cover only the listed stages, which are the same ids loadStage gives levelKind
     * 2.
     */
    public final int getRailLimit(int index) {
        if (index > 0 && index <= stageCount) {
            switch (index) {
                case 3:
                    return 6;
                case 9:
                    return 9;
                case 16:
                case 36:
                    return 16;
                case 26:
                    return 10;
                case 31:
                    return 21;
            }
        }
        return 0;
    }

    /**
     * Returns false when the point lies inside any blocked polygon and true otherwise, including
     * when there are no blocked areas. The loop stops at the first polygon that contains the
     * point.
     */
    public final boolean isPlaceable(Vector2 temp) {
        boolean is_blocked = true;
        for (int index = 0; index < blockedAreas.size; index++) {
            if (this.blockedAreas.get(index).containsPoint(temp)) {
                is_blocked = false;
                break;
            }
        }
        return is_blocked;
    }

    /**
     * Handles one touch at screen position (x,y). It returns 0 normally, -1 after the menu button
     * saves and clears the stage, and -2 when the message button is used in mode 2. A matching
     * button press is handled first; otherwise the touch goes to the active tool or to panning.
     */
    public final int handleTouch(int x, int y) {
        mousePos.set(x, y, 0.0f);
        camera.unproject(mousePos);
        // The unprojected point is in world units, the same space the buttons are laid out in by
        // loadStage.
        int clicked = findButtonAt(new Vector2(mousePos.x, mousePos.y), false);
        int index2 = 0;
        // Every button's hit flag is cleared whether or not a button was hit, so no button stays
        // highlighted after the touch.
        while (index2 < this.buttons.size) {
            Player obj = this.buttons.get(index2);
            index2 = index2 + 1;
            obj.hit = false;
        }
        // The action runs only when the touch lands on the same kind that was pressed, so a press
        // dragged off a button does nothing.
        if (pressedButton >= 0 && pressedButton == clicked) {
            int node_check_index;
            int temp;
            switch (pressedButton) {
                // Kind 0 starts the simulation. It rebuilds the world from the current lists,
                // spawns vehicles, removes old joints, then joins anchors to members and members
                // to each other at exactly equal end points.
                case 0:
                    resetWorld();
                    createLoads();
                    physicsWorld.clearForces();
                    final int stop = vehicles.size;
                    for (int i = 0; i < stop; i = i + 1) {
                        final Vehicle v2 = vehicles.get(i);
                        v2.resetPhysics(true);
                    }
                    destroyJoints();
                    // join every anchor to the members ending on it
                    for (int i = 0; i < anchors.size; i = i + 1) {
                        final Body a2 = anchors.get(i).body;
                        final Vector2 p = a2.getPosition();
                        for (int j = 0; j < members.size; j = j + 1) {
                            final PhysicsPart part = members.get(j);
                            // For a rope, only the first and last segments can meet an anchor. A
                            // joint made there is kept as the rope's startJoint or endJoint.
                            if (part.type != 5) {
                                if (!part.isDynamic()) {
                                    Vector2 o = part.start;
                                    Vector2 pos1 = part.end;
                                    if ((p.x == o.x && p.y == o.y) || (p.x == pos1.x && p.y == pos1.y)) {
                                        createJoint(a2, part.body, p, materialStrength(6, buttonForElement(part)));
                                    }
                                }
                            } else {
                                Vector2 o = part.segments.get(0).start;
                                Vector2 pos1 = part.segments.get(0).end;
                                if ((p.x == o.x && p.y == o.y) || (p.x == pos1.x && p.y == pos1.y)) {
                                    RevoluteJoint temp_joint = createJoint(a2, part.segments.get(0).body, p, materialStrength(6, buttonForElement(part)));
                                    if (temp_joint != null) {
                                        part.startJoint = temp_joint;
                                    }
                                }
                                if (part.segments.size > 1) {
                                    o = part.segments.get(part.segments.size - 1).start;
                                    pos1 = part.segments.get(part.segments.size - 1).end;
                                    if ((p.x == o.x && p.y == o.y) || (p.x == pos1.x && p.y == pos1.y)) {
                                        final RevoluteJoint j2 = createJoint(a2, part.segments.get(part.segments.size - 1).body, p, materialStrength(6, buttonForElement(part)));
                                        if (j2 != null) {
                                            part.endJoint = j2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // join the members to each other where their ends meet
                    for (int k = 0; k < members.size; k = k + 1) {
                        if (!members.get(k).isDynamic()) {
                            final PhysicsPart part = members.get(k);
                            Body ropeStart = null;
                            Body a;
                            Body ropeEnd;
                            Vector2 _pos1, _pos2;
                            // A rope joins through its first segment at _pos1 and its last segment
                            // at _pos2. Any other member joins through its single body at its
                            // start and end.
                            if (part.type != 5) {
                                a = part.body;
                                _pos1 = part.start;
                                _pos2 = part.end;
                                ropeEnd = null;
                            } else {
                                ropeStart = part.segments.get(0).body;
                                ropeEnd = part.segments.get(part.segments.size - 1).body;
                                _pos1 = part.segments.get(0).start;
                                _pos2 = part.segments.get(part.segments.size - 1).end;
                                a = null;
                            }
                            // Each pair is visited from both sides, k to l and then l to k.
                            // createJoint returns null for the second visit, so two members
                            // meeting at a point share one joint, whose strength comes from the
                            // first visit.
                            for (int l = 0; l < members.size; l = l + 1) {
                                if (l != k) {
                                    final PhysicsPart other = members.get(l);
                                    if (other.type != 5) {
                                        if (!other.isDynamic()) {
                                            final Vector2 o = other.start;
                                            final Vector2 p = other.end;
                                            if ((_pos1.x == o.x && _pos1.y == o.y) || (_pos1.x == p.x && _pos1.y == p.y)) {
                                                final Body _a = part.type != 5 ? a : ropeStart;
                                                final RevoluteJoint j = createJoint(_a, other.body, _pos1, materialStrength(buttonForElement(other), buttonForElement(part)));
                                                if (j != null && part.type == 5) {
                                                    part.startJoint = j;
                                                }
                                            }
                                            if ((_pos2.x == o.x && _pos2.y == o.y) || (_pos2.x == p.x && _pos2.y == p.y)) {
                                                final Body _a = part.type != 5 ? a : ropeEnd;
                                                final RevoluteJoint j2 = createJoint(_a, other.body, _pos2, materialStrength(buttonForElement(other), buttonForElement(part)));
                                                if (j2 != null && part.type == 5) {
                                                    part.endJoint = j2;
                                                }
                                            }
                                        }
                                    } else {
                                        // When the other member is a rope, only its first
                                        // segment's start and its last segment's end are matched.
                                        // This branch does not check isDynamic.
                                        final Vector2 o = other.segments.get(0).start;
                                        final Vector2 p = other.segments.get(other.segments.size - 1).end;
                                        if (_pos1.x == o.x && _pos1.y == o.y) {
                                            final RevoluteJoint j = createJoint(part.type != 5 ? a : ropeStart, other.segments.get(0).body, _pos1, materialStrength(buttonForElement(other), buttonForElement(part)));
                                            if (j != null && part.type == 5) {
                                                part.startJoint = j;
                                            }
                                        }
                                        if (_pos1.x == p.x && _pos1.y == p.y) {
                                            final RevoluteJoint j2 = createJoint(part.type != 5 ? a : ropeStart, other.segments.get(other.segments.size - 1).body, _pos1, materialStrength(buttonForElement(other), buttonForElement(part)));
                                            if (j2 != null && part.type == 5) {
                                                part.startJoint = j2;
                                            }
                                        }
                                        if (_pos2.x == o.x && _pos2.y == o.y) {
                                            final RevoluteJoint j = createJoint(part.type != 5 ? a : ropeEnd, other.segments.get(0).body, _pos2, materialStrength(buttonForElement(other), buttonForElement(part)));
                                            if (j != null && part.type == 5) {
                                                part.endJoint = j;
                                            }
                                        }
                                        if (_pos2.x == p.x && _pos2.y == p.y) {
                                            final RevoluteJoint j2 = createJoint(part.type != 5 ? a : ropeEnd, other.segments.get(other.segments.size - 1).body, _pos2, materialStrength(buttonForElement(other), buttonForElement(part)));
                                            if (j2 != null && part.type == 5) {
                                                part.endJoint = j2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The clock restarts at 0 and forces are cleared so the first step begins from
                    // rest.
                    simTime = 0.0F;
                    physicsWorld.clearForces();
                    // While the simulation runs, every button is disabled except kind 11.
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).enabled = false;
                    }
                    buttons.get(findButtonIndex(11)).enabled = true;
                    mode = 0;
                    return 0;
                // Zoom buttons change the zoom by 0.1 each press. moveCamera then pulls the view
                // back inside the stage, and the tool goes idle.
                case 1:
                    moveCamera(-0.1F);
                    toolState = 0;
                    return 0;
                case 2:
                    moveCamera(0.1F);
                    toolState = 0;
                    return 0;
                // Switches to the delete tool. The anchor is moved to the last snapped point, and
                // only the delete button blinks.
                case 3:
                    anchorPoint.set(snappedPoint);
                    toolState = 3;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }

                    node_check_index = findButtonIndex(3);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                // Undo removes the member with the highest state above 0, which is the most recent
                // one addElement added with undoable true, and only when it is not dynamic. The
                // wood tool is selected afterwards, even when nothing was removed.
                case 4:
                    int to_undo = -1;
                    int max_state = 0;
                    for (int k = 0; k < members.size; k = k + 1) {
                        if (members.get(k).state > max_state) {
                            max_state = members.get(k).state;
                            to_undo = k;
                        }
                    }
                    if (to_undo >= 0 && to_undo >= 0 && to_undo < members.size && !members.get(to_undo).isDynamic()) {
                        members.get(to_undo).destroy(physicsWorld);
                        members.get(to_undo).clear();
                        members.removeIndex(to_undo);
                        rebuildNodes();
                        updateCounts();
                    }
                    toolState = 0;
                    for (int k = 0; k < buttons.size; k = k + 1) {
                        buttons.get(k).blinking = false;
                    }
                    node_check_index = findButtonIndex(7);
                    buttons.get(node_check_index).blinking = true;
                    selectedTool = 1;
                    return 0;
                // The menu button saves the bridge and empties every stage list. -1 tells the
                // caller to leave the stage.
                case 5:
                    saveBridge();
                    clearAll();
                    return -1;
                // Kinds 6 to 10 select tools 2, 1, 3, 4 and 5 (steel, wood, rail, road, rope) and
                // make only their own button blink.
                case 6:
                    toolState = 0;
                    selectedTool = 2;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }
                    node_check_index = findButtonIndex(6);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                case 7:
                    toolState = 0;
                    selectedTool = 1;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }
                    node_check_index = findButtonIndex(7);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                case 8:
                    toolState = 0;
                    selectedTool = 3;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }
                    node_check_index = findButtonIndex(8);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                case 9:
                    toolState = 0;
                    selectedTool = 4;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }
                    node_check_index = findButtonIndex(9);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                case 10:
                    toolState = 0;
                    selectedTool = 5;
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).blinking = false;
                    }
                    node_check_index = findButtonIndex(10);
                    buttons.get(node_check_index).blinking = true;
                    return 0;
                // Cancel returns to editing. Bodies go back to their build positions, all buttons
                // are enabled except cancel and the message, and mode becomes 1.
                case 11:
                    resetSimulation();
                    for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                        buttons.get(node_check_index).enabled = true;
                    }
                    buttons.get(findButtonIndex(11)).enabled = false;
                    buttons.get(findButtonIndex(13)).enabled = false;
                    mode = 1;
                    return 0;
                // In mode 3 the message button returns to editing. In mode 2 it also saves and
                // clears the stage and returns -2. In both cases, and in any other mode, the
                // message button is then disabled and its tint reset to white.
                case 13:
                    if (mode == 3) {
                        resetSimulation();
                        for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                            buttons.get(node_check_index).enabled = true;
                        }
                        buttons.get(findButtonIndex(11)).enabled = false;
                        mode = 1;
                        temp = 0;
                    } else if (mode == 2) {
                        resetSimulation();
                        for (node_check_index = 0; node_check_index < buttons.size; node_check_index = node_check_index + 1) {
                            buttons.get(node_check_index).enabled = true;
                        }
                        buttons.get(findButtonIndex(11)).enabled = false;
                        mode = 1;
                        saveBridge();
                        clearAll();
                        temp = -2;
                    } else {
                        temp = 0;
                    }
                    buttons.get(findButtonIndex(13)).enabled = false;
                    buttons.get(findButtonIndex(13)).tint = Color.WHITE;
                    return temp;
                default:
                    return 0;
            }
        }
        // Tools respond only in mode 1. Mode 0 and an idle tool fall through to panning. Any other
        // mode, or a tool state other than 0, 2 or 3, returns without acting.
        if (mode != 0) {
            if (mode != 1) {
                return 0;
            }
            if (toolState != 0) {
                if (toolState != 2) {
                    if (toolState != 3) {
                        return 0;
                    }
                    // In delete mode, a drag shorter than 1 unit counts as a tap. A longer drag
                    // removes by rectangle.
                    if (anchorPoint.dst(snappedPoint) < 1.0f) {
                        // a tap removes the member closest to it
                        int node_index = -1;
                        Vector2 nearest_point = new Vector2();
                        float shortest_distance = Float.MAX_VALUE;
                        for (int i = 0; i < members.size; i = i + 1) {
                            if (!members.get(i).isDynamic()) {
                                Vector2 pos1 = members.get(i).end;
                                Vector2 pos2 = members.get(i).start;
                                float temp2 = pos1.x - pos2.x;
                                float temp3 = pos1.y - pos2.y;
                                if (temp2 == 0.0f && temp3 == 0.0f) {
                                    nearest_point.x = pos2.x;
                                    nearest_point.y = pos2.y;
                                } else {
                                    // Projects the tap onto the member and clamps the result to
                                    // its ends. For a member from (0,0) to (4,0) and a tap at
                                    // (1,0.5): s = 4/16 = 0.25, the nearest point is (1,0) at
                                    // distance 0.5.
                                    float s = ((anchorPoint.x - pos2.x) * temp2 + (anchorPoint.y - pos2.y) * temp3) / (temp2 * temp2 + temp3 * temp3);
                                    if (s < 0.0f) {
                                        nearest_point.x = pos2.x;
                                        nearest_point.y = pos2.y;
                                    } else {
                                        if (s > 1.0f) {
                                            nearest_point.x = pos1.x;
                                            nearest_point.y = pos1.y;
                                        } else {
                                            nearest_point.x = pos2.x + s * temp2;
                                            nearest_point.y = pos2.y + s * temp3;
                                        }
                                    }
                                }
                                if (nearest_point.dst(anchorPoint) < shortest_distance) {
                                    shortest_distance = nearest_point.dst(anchorPoint);
                                    node_index = i;
                                }
                            }
                        }
                        // The closest member is removed only when it lies within 1 unit of the
                        // tap. A tap far from every member removes nothing.
                        if (node_index >= 0 && shortest_distance < 1.0f) {
                            members.get(node_index).destroy(physicsWorld);
                            members.get(node_index).clear();
                            members.removeIndex(node_index);
                        }
                    } else {
                        // a drag removes every member inside or crossing the dragged rectangle
                        final Polygon invalid = new Polygon();
                        invalid.points.add(new Vector2(anchorPoint.x, anchorPoint.y));
                        invalid.points.add(new Vector2(snappedPoint.x, anchorPoint.y));
                        invalid.points.add(new Vector2(snappedPoint.x, snappedPoint.y));
                        invalid.points.add(new Vector2(anchorPoint.x, snappedPoint.y));
                        invalid.points.add(new Vector2(anchorPoint.x, anchorPoint.y));
                        for (int i = 0; i < members.size; i = i + 1) {
                            if (!members.get(i).isDynamic()) {
                                final Vector2 pos1 = members.get(i).start;
                                Vector2 pos2 = members.get(i).end;
                                boolean intersects = true;
                                // A member is removed when either end is inside the rectangle, or
                                // when it crosses one of the four edges. Here s is the parameter
                                // along the member and t along the edge. Both must lie in [0,1],
                                // and parallel edges, where the denominator is 0, are skipped.
                                if (!invalid.containsPoint(pos1) && !invalid.containsPoint(pos2)) {
                                    intersects = false;
                                    for (int j = 0; j < invalid.points.size - 1; j = j + 1) {
                                        final Vector2 line1 = invalid.points.get(j);
                                        final Vector2 line2 = invalid.points.get(j + 1);
                                        final float temp2 = line2.y - line1.y;
                                        final float temp3 = pos2.x - pos1.x;
                                        final float temp4 = line2.x - line1.x;
                                        final float temp5 = pos2.y - pos1.y;
                                        final float denom = temp3 * temp2 - temp5 * temp4;
                                        if (denom != 0.0f) {
                                            final float s = (temp4 * (pos1.y - line1.y) - temp2 * (pos1.x - line1.x)) / denom;
                                            final float t = (temp3 * (pos1.y - line1.y) - temp5 * (pos1.x - line1.x)) / denom;
                                            if (s >= 0.0f && s <= 1.0f && t >= 0.0f && t <= 1.0f) {
                                                intersects = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (intersects) {
                                    members.get(i).destroy(physicsWorld);
                                    members.get(i).clear();
                                    members.removeIndex(i);
                                    // After a removal, i is set to -1 so the scan restarts from
                                    // the first member, because removeIndex shifted the later
                                    // members down by one.
                                    i = -1;
                                }

                            }
                        }
                    }
                    // Node points and counters are rebuilt after any deletion. Moving the anchor
                    // to the snapped point makes the next drag start from where this one ended.
                    rebuildNodes();
                    updateCounts();
                    anchorPoint.x = snappedPoint.x;
                    anchorPoint.y = (snappedPoint.y);
                    return 0;
                }
                // In drawing state, the end is snapped first so addElement gets a rounded, clamped
                // end point. addElement may still refuse and log. The tool goes idle either way.
                snapTarget(mousePos);
                addElement(selectedTool, anchorPoint, snappedPoint, true);
                toolState = 0;
                return 0;
            }
        }
        panCamera(cameraTarget.x - dragOrigin.x, cameraTarget.y - dragOrigin.y);
        return 0;
    }

    /**
     * Destroys every recorded joint in the current world and empties the list. It must run before
     * the world holding those joints is disposed.
     */
    public final void destroyJoints() {
        for (int index2 = 0; index2 < joints.size; index2 = index2 + 1) {
            final RevoluteJoint j2 = joints.get(index2).joint;
            physicsWorld.destroyJoint(j2);
        }
        joints.clear();
    }

    /**
     * Writes every member that is not dynamic as one 9-character record followed by ':', with the
     * total length put in front. One member with code 1 from (2,3) to (5,3) gives ":102030503:",
     * 11 characters, so the result is "11:102030503:".
     */
    public final String serializeBridge() {
        String output = ":";
        for (int i = 0; i < members.size; i = i + 1) {
            PhysicsPart mem = members.get(i);
            if (!mem.isDynamic()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(output);
                // The type goes through ModeMapper to a save digit: mapped 1 gives 1, 2 gives 3, 3
                // gives 2, 4 gives 4, and anything else gives 0. elementTypeForButton turns that
                // digit back into a type on load.
                int button = 0;
                int temp = ModeMapper.map(mem.type);
                if (temp == 1) {
                    button = 1;
                } else if (temp == 2) {
                    button = 3;
                } else if (temp == 3) {
                    button = 2;
                } else if (temp == 4) {
                    button = 4;
                }
                sb2.append(button);
                // Coordinates are cut to int and padded to two digits only below 10. A value of
                // 100 or more makes the record longer than 9 characters, and loadBridge then skips
                // that record.
                sb2.append(mem.start.x < 10.0f ? "0" : "");
                sb2.append((int) mem.start.x);
                sb2.append(mem.start.y < 10.0f ? "0" : "");
                sb2.append((int) mem.start.y);
                sb2.append(mem.end.x < 10.0f ? "0" : "");
                sb2.append((int) mem.end.x);
                sb2.append(mem.end.y < 10.0f ? "0" : "");
                sb2.append((int) mem.end.y);
                sb2.append(":");
                output = sb2.toString();
            }
        }
        // With no members, the output is "1:", which is too short for loadBridge to accept, so an
        // empty bridge loads as nothing.
        output = output.length() + output;
        return output;
    }

    /**
     * Empties all stage lists. Vehicles and foreground textures are disposed. Bodies are left
     * to the next resetWorld().
     */
    public final void clearAll() {
        joints.clear();
        members.clear();
        groundSegments.clear();
        anchors.clear();
        blockedAreas.clear();
        for (int index2 = 0; index2 < vehicles.size; index2 = index2 + 1) {
            final Vehicle v3 = vehicles.get(index2);
            v3.dispose();
        }

        vehicles.clear();
        startPoints.clear();
        finishPoints.clear();
        for (int i = 0; i < foregrounds.size; i = i + 1) {
            // The sprite is null when the foreground image was missing, so only loaded textures
            // are disposed.
            if (foregrounds.get(i).sprite != null) foregrounds.get(i).sprite.getTexture().dispose();
        }
        foregrounds.clear();
    }

    /**
     * Clearing first removes any older CONN_ entries, so later loads read only the MAIN string
     * written here.
     */
    public final void saveBridge() {
        Preferences coord_prefs = Gdx.app.getPreferences("edba.woodbridges.stage." + stageId);
        coord_prefs.clear();
        coord_prefs.putString("MAIN", serializeBridge());
        coord_prefs.flush();
    }

    /**
     * Loads stage index in this order: reset counters and settings, rebuild the world, read the
     * SVG into anchors, points, foregrounds, ground, way members and blocked areas, spawn
     * vehicles, set up the camera, limits and buttons, load the background, start the hint timer,
     * then restore the saved bridge and rebuild nodes.
     */
    public final void loadStage(int index) {
        int gid;
        this.stageId = index;
        woodBeamCount = 0;
        steelBeamCount = 0;
        railBeamCount = 0;
        roadBeamCount = 0;
        ropeCount = 0;
        soundOn = Gdx.app.getPreferences("edba.woodbridges.common").getBoolean("SOUND", true);
        startPoints.clear();
        finishPoints.clear();
        // resetWorld rebuilds bodies for whatever the lists still hold, so entries left over from
        // an earlier stage are carried into the new world unless clearAll ran first.
        resetWorld();
        // Ids not listed leave levelKind at its previous value.
        switch (stageId) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                levelKind = 1;
                break;
            case 3:
            case 9:
            case 16:
            case 26:
            case 31:
            case 36:
                levelKind = 2;
                break;
        }
        final FileHandle f5 = Gdx.files.internal("data/stages/" + stageId + "/drawing.svg");
        SvgLevel geom = new SvgLevel(f5);
        stageWidth = geom.width;
        stageHeight = geom.height;
        gridTop = 0.0f;
        gridBottom = stageHeight;
        // Circle labels are matched in order: "anchor" ignoring case, then the start_ and finish_
        // prefixes, then grid_on and grid_off ignoring case. Other labels are ignored.
        for (int i = 0; i < geom.circles.size; i = i + 1) {
            if ((geom.circles.get(i).label.compareToIgnoreCase("anchor") == 0)) {

                Ball a = new Ball(geom.circles.get(i).center);
                a.createBody(physicsWorld);
                anchors.add(a);

            } else if ((geom.circles.get(i).label.startsWith("start_"))) {

                gid = Integer.parseInt(geom.circles.get(i).label.replace("start_", ""));
                // The list grows until index gid exists, so "start_2" on an empty list adds three
                // zero vectors and then fills index 2. Indices the SVG never names stay at (0,0).
                while (gid + 1 > startPoints.size) {
                    startPoints.add(new Vector2());
                }
                startPoints.get(gid).set(geom.circles.get(i).center);
                Gdx.app.error("STAGE", "Start " + gid + ": " + geom.circles.get(i).center.x + " " + geom.circles.get(i).center.y);

            } else if ((geom.circles.get(i).label.startsWith("finish_"))) {

                gid = Integer.parseInt(geom.circles.get(i).label.replace("finish_", ""));
                while (gid + 1 > finishPoints.size) {
                    finishPoints.add(new Vector2());
                }
                finishPoints.get(gid).set(geom.circles.get(i).center);

            } else if ((geom.circles.get(i).label.compareToIgnoreCase("grid_on") == 0)) {

                gridTop = geom.circles.get(i).center.y;

            } else if ((geom.circles.get(i).label.compareToIgnoreCase("grid_off") == 0)) {

                gridBottom = geom.circles.get(i).center.y;

            }
        }
        // Each "foreground_<name>" rectangle becomes a placement. Its image is taken from
        // foreground_<name>.png in the stage folder.
        for (int i = 0; i < geom.rects.size; i = i + 1) {
            if ((geom.rects.get(i).label.startsWith("foreground_"))) {

                Placement p = new Placement();
                String fgName = geom.rects
                        .get(i)
                        .label
                        .replace("foreground_", "");
                if ((Gdx.files.internal("data/stages/" + this.stageId + "/" + "foreground_" + fgName + ".png").exists())) {
                    p.sprite = new TextureRegion(new Texture(Gdx.files.internal("data/stages/" + stageId + "/" + "foreground_" + fgName + ".png")));
                } else {
                    Gdx.app.error("STAGE", "foreground ERROR: data/stages/" + stageId + "/" + "foreground_" + fgName + ".png NOT found");
                }
                // The SVG rectangle position is its center, so half the size is subtracted to get
                // the lower-left corner. A 4 by 2 rectangle at (10,5) gives x 8 and y 4.
                p.x = geom.rects.get(i).position.x - geom.rects.get(i).size.x / 2.0f;
                p.y = geom.rects.get(i).position.y - geom.rects.get(i).size.y / 2.0f;
                p.width = geom.rects.get(i).size.x;
                p.height = geom.rects.get(i).size.y;
                foregrounds.add(p);

            }
        }
        // Path labels are compared ignoring case. "ground" makes static terrain, "way" makes
        // members and "invalid" makes a blocked polygon.
        for (int i = 0; i < geom.paths.size; i = i + 1) {
            if ((geom.paths.get(i).label.compareToIgnoreCase("ground") == 0)) {
                // k is advanced by the ++k in the constructor argument, so a path of n points
                // gives n-1 segments from each point to the next.
                for (int k = 0; k < geom.paths.get(i).points.size - 1; ) {
                    TerrainSegment g = new TerrainSegment(geom.paths.get(i).points.get(k), geom.paths.get(i).points.get(++k));
                    g.addToWorld(physicsWorld);
                    groundSegments.add(g);
                }
            } else if ((geom.paths.get(i).label.compareToIgnoreCase("way") == 0)) {
                for (int k = 0; k < geom.paths.get(i).points.size - 1; ) {
                    // Way members are created with their bodies and added to members, but they get
                    // no state from addElement and do not pass through its limit checks.
                    PhysicsPart temphysicsWorld = new PhysicsPart(levelKind == 1 ? 6 : 7, geom.paths.get(i).points.get(k), geom.paths.get(i).points.get(++k), stageWidth);
                    temphysicsWorld.createBodies(physicsWorld);
                    members.add(temphysicsWorld);
                }
            } else if ((geom.paths.get(i).label.compareToIgnoreCase("invalid") == 0)) {
                final Polygon invalid = new Polygon();
                for (int k = 0; k < geom.paths.get(i).points.size; k = k + 1) {
                    invalid.points.add(new Vector2(geom.paths.get(i).points.get(k)));
                }
                // The first point is added again to close the polygon.
                invalid.points.add(new Vector2(geom.paths.get(i).points.get(0)));
                blockedAreas.add(invalid);
            }
        }
        // Vehicles are spawned only after every start_ and finish_ circle has been read, because
        // createLoads indexes those lists.
        createLoads();
        // The viewport shows the full stage width at zoom 1, with its height set by zoomScale. A
        // 40-wide stage with zoomScale 1.6 gives a 40 by 25 view centered at (20, 12.5).
        camera.viewportWidth = stageWidth;
        camera.viewportHeight = stageWidth / zoomScale;
        camera.position.set(stageWidth / 2.0F, stageWidth / zoomScale / 2.0F, 0.0F);
        // One sixth of the viewport height is the base unit for button sizes and positions: about
        // 4.17 for a 25-unit view.
        final float temp = camera.viewportHeight / 6.0f;
        if (stageId > 0 && stageId <= stageCount) {
            scoreScale = 1.0f;
        }
        maxWoodBeams = getWoodLimit(stageId);
        maxSteelBeams = getSteelLimit(stageId);
        maxRailBeams = getRailLimit(stageId);
        maxRoadBeams = getRoadLimit(stageId);
        maxRopes = getRopeLimit(stageId);
        // Button textures from the previous stage are disposed before the list is rebuilt, but
        // only for buttons whose loaded flag is set.
        for (int i = 0; i < buttons.size; i = i + 1) {
            if (buttons.get(i).loaded) buttons.get(i).sprite.getTexture().dispose();
        }
        buttons.clear();
        buttons.add(new Player("data/common/button_play.png", 0, new Vector2(0.0f, stageWidth / zoomScale - (temp * 1.5f)), new Vector2(temp * 1.5f, temp * 1.5f), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(0.0f, 0.0f), new Vector2(0.75f, 0.25f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), false, false));
        buttons.add(new Player("data/common/button_cancel.png", 11, new Vector2(0.0f, stageWidth / zoomScale - (temp * 1.5f)), new Vector2(temp * 1.5f, temp * 1.5f), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, false, new Vector2(0.0f, 0.0f), new Vector2(0.75f, 0.25f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), false, false));
        buttons.add(new Player("data/common/button_zoomin.png", 1, new Vector2(0.0f, 0.0f), new Vector2(1.6f * temp, 1.6f * temp), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(0.0f, 0.0f), new Vector2(0.75f, 0.75f), new Vector2(0.4f, 0.95f), new Vector2(0.0f, 1.0f), false, false));
        buttons.add(new Player("data/common/button_zoomout.png", 2, new Vector2(0.0f, 0.0f), new Vector2(1.6f * temp, 1.6f * temp), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.95f, 0.4f), new Vector2(0.75f, 0.75f), false, false));
        buttons.add(new Player("data/common/button_delete.png", 3, new Vector2(1.6f * temp, 0.0f), new Vector2(temp, temp), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
        buttons.add(new Player("data/common/button_undo.png", 4, new Vector2(2.6f * temp, 0.0f), new Vector2(temp, temp), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, false));
        buttons.add(new Player("data/common/button_menu.png", 5, new Vector2(stageWidth - 1.5f * temp, stageWidth / zoomScale - 1.5f * temp), new Vector2(1.5f * temp, 1.5f * temp), false, "", new Vector2(0.5f, 0.3f), 6, temp * 0.25f, true, new Vector2(1.0f, 0.0f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), new Vector2(0.25f, 0.25f), false, false));
        buttons.add(new Player("data/common/button_score.png", 12, new Vector2(stageWidth - 3.5f * temp, stageWidth / zoomScale - 0.8f * temp), new Vector2(2.0f * temp, 0.8f * temp), true, "0", new Vector2(0.5f, 0.9f), 4, temp * 0.2f, true, new Vector2(1.0f, 0.0f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), new Vector2(0.25f, 0.25f), false, false));
        // Material buttons are placed from the right edge leftwards, one unit apart, in this
        // order: road or rail, then rope, steel and wood. Only materials with a limit above zero
        // take a slot.
        float button_slot = stageWidth - temp;
        // Road and rail are exclusive: when both limits are above zero, only the road button is
        // made. The default tool becomes road (4) or rail (3); if neither exists, selectedTool
        // keeps its old value.
        if (maxRoadBeams > 0) {
            buttons.add(new Player("data/common/button_roadway.png", 9, new Vector2(button_slot, 0.0f), new Vector2(temp, temp), true, "" + maxRoadBeams, new Vector2(0.5f, 0.34f), 6, temp * 0.2f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
            button_slot = button_slot - temp;
            selectedTool = 4;
        } else if (maxRailBeams > 0) {
            buttons.add(new Player("data/common/button_railway.png", 8, new Vector2(button_slot, 0.0f), new Vector2(temp, temp), true, "" + maxRailBeams, new Vector2(0.5f, 0.34f), 6, temp * 0.2f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
            button_slot = button_slot - temp;
            selectedTool = 3;
        }
        if (maxRopes > 0) {
            buttons.add(new Player("data/common/button_rope.png", 10, new Vector2(button_slot, 0.0f), new Vector2(temp, temp), true, "" + maxRopes, new Vector2(0.5f, 0.34f), 6, temp * 0.2f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
            button_slot = button_slot - temp;
        }
        if (maxSteelBeams > 0) {
            buttons.add(new Player("data/common/button_beamsteel.png", 6, new Vector2(button_slot, 0.0f), new Vector2(temp, temp), true, "" + maxSteelBeams, new Vector2(0.5f, 0.34f), 6, temp * 0.2f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
            button_slot = button_slot - temp;
        }
        if (maxWoodBeams > 0) {
            buttons.add(new Player("data/common/button_beamwood.png", 7, new Vector2(button_slot, 0.0f), new Vector2(temp, temp), true, "" + maxWoodBeams, new Vector2(0.5f, 0.34f), 6, temp * 0.2f, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
        }
        // The message button spans the full width at 40% of the height. Its label is the stage's
        // "stage_msg_<id>" string.
        buttons.add(new Player("data/common/button_msg.png", 13, new Vector2(stageWidth * 0.0f, stageHeight * 0.4f / zoomScale), new Vector2(stageWidth, stageHeight * 0.2f / zoomScale), true, "", new Vector2(0.5f, 0.5f), 5, stageWidth * 0.04f / zoomScale, true, new Vector2(0.0f, 0.0f), new Vector2(1.0f, 0.0f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), false, false));
        buttons.get(findButtonIndex(13)).label = textLoader.get("stage_msg_" + stageId);
        for (int i = 0; i < buttons.size; i = i + 1) {
            buttons.get(i).blinking = false;
        }

        // Of the material buttons, only the rail button (kind 8) or the road button (kind 9) can
        // start blinking, depending on the mapped value of the default tool.
        final int temp2 = ModeMapper.map(selectedTool);
        if (temp2 == 2) {
            buttons.get(findButtonIndex(8)).blinking = true;
        } else if (temp2 == 3) {
            buttons.get(findButtonIndex(9)).blinking = true;
        }

        // The stage background is loaded from background.jpg when that file exists, and from
        // background.png otherwise.
        if (backgroundSprite != null) backgroundSprite.getTexture().dispose();
        if ((Gdx.files.internal("data/stages/" + stageId + "/background.jpg").exists())) {
            backgroundSprite = new TextureRegion(new Texture(Gdx.files.internal("data/stages/" + stageId + "/background.jpg")));
        } else {
            backgroundSprite = new TextureRegion(new Texture(Gdx.files.internal("data/stages/" + stageId + "/background.png")));
        }
        // hide the stage message after a while
        if (hintTimer != null) hintTimer.cancel();
        // After 2500 ms the timer thread disables the message button. Any exception there is
        // swallowed, for example when kind 13 is missing and the index is -1.
        hintTimer = new Timer();
        hintTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                BridgeStage stage = BridgeStage.this;
                try {
                    stage.buttons.get(stage.findButtonIndex(13)).enabled = false;
                } catch (Exception ex) {
                }
                stage.hintTimer = null;
            }
        }, 2500L);
        // handleSize works out to the viewport height over 128: a 25-unit view gives about 0.195.
        unitSize = camera.viewportHeight / 6.0f;
        handleSize = camera.viewportHeight / 12.0f * 12.0f / 128.0f;
        // The stage opens in editing mode with the tool idle, so the first touch pans or presses a
        // button.
        mode = 1;
        toolState = 0;
        // The saved bridge is added only after the limits are set, because addElement checks each
        // member against them. rebuildNodes then adds the restored members' ends to the node list.
        loadBridge();
        rebuildNodes();    
    }
}
