/*
 * Runs a bridge-building game as a libGDX application. create builds the shared camera and
 * batches, the localized strings, the splash, menu and stage screens and a background score
 * sender, then installs one input processor. The int state field routes both input and drawing: 0
 * is the splash, 1 is a bridge stage, and 2 or 3 is the menu. Inside a stage, BridgeStage.mode
 * selects editing (1) or simulation (0); render steps Box2D, breaks overloaded joints, drives each
 * vehicle, and switches to mode 2 on success or 3 on a crash. The input handlers and render share
 * the stage's scratch vectors and toolState, so touchDown must set them before touchDragged and
 * render read them.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

import java.util.Locale;
import java.util.Timer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.utils.Array;
import core.ObjectList;
import com.badlogic.gdx.utils.I18NBundle;
import common.WorkerThread;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import math.Dimensions;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import shapes.ShapeRenderer;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Owns every screen plus the shared camera, SpriteBatch and ShapeRenderer. dispose frees menu and
 * stage resources through these fields, so create must have built all of them first.
 */
public final class WoodBridges extends ApplicationAdapter {
    /**
     * Localized strings picked in create from the device language; passed to both BridgeStage and
     * MenuScreen.
     */
    public I18NBundle strings;
    /**
     * Set once by the constructor and handed to MenuScreen when the menu is built.
     */
    public final Net links;
    /**
     * Screen width in pixels at create time; also the camera's viewport width.
     */
    public int width;
    /**
     * Width divided by height at create time, e.g. 1920x1080 gives about 1.778.
     */
    public float aspectRatio;
    /**
     * Screen-space camera with one world unit per pixel; updated at the start of every render and
     * given to all three screens.
     */
    public OrthographicCamera camera;
    public SpriteBatch batch;
    public ShapeRenderer shapes;
    /**
     * Built only when the heap is at least 32 MB. Otherwise it stays null, and state never starts
     * at 0.
     */
    public SplashScreen intro;
    /**
     * Menu drawn in states 2 and 3; setMode(1) is called on it each time play returns to the menu.
     */
    public MenuScreen board;
    /**
     * Bridge stage used in state 1 for both editing and simulation.
     */
    public BridgeStage vehicles;
    /**
     * Score manager whose sender thread is started in create; also passed to the stage and the
     * menu.
     */
    public ScoreManager loop;
    /** 0 splash, 1 stage, 2 menu, 3 menu opened from a stage. */
    public int state;

    /**
     * Only stores the handle used for opening URIs from the menu; nothing else is built until
     * create runs.
     */
    public WoodBridges(Net links2) {
        this.links = links2;
    }

    /**
     * Runs once at startup, and the order matters. The camera and strings must exist before the
     * screens that take them, and BridgeStage must exist before MenuScreen, which receives it as
     * an argument.
     */
    @Override
    public final void create() {
        // Max heap in megabytes, e.g. 268435456 bytes gives 256. If the query throws, 32 is kept,
        // so the splash is still shown.
        int heapSize = 32;
        try {
            heapSize = (int) (Runtime.getRuntime().maxMemory() / 1024L / 1024L);
        } catch (Exception e) {
        }
        Gdx.app.log("WoodBridges", "Heap maxMemory:" + Long.toString(heapSize));
        this.width = Gdx.graphics.getWidth();
        this.aspectRatio = ((float) this.width) / ((float) Gdx.graphics.getHeight());
        this.camera = new OrthographicCamera();
        this.camera.zoom = 1.0f;
        this.camera.viewportWidth = (float) this.width;
        // Dividing the width by the aspect ratio gives back the screen height, e.g. 1920 / 1.778
        // is 1080, so one unit maps to one pixel on both axes.
        this.camera.viewportHeight = ((float) this.width) / this.aspectRatio;
        // Centring the camera on half the viewport puts world (0,0) at the bottom-left corner of
        // the screen.
        this.camera.position.set(((float) this.width) / 2.0f, this.camera.viewportHeight / 2.0f, 0.0f);
        this.batch = new SpriteBatch();
        ShapeRenderer shapeRenderer = new ShapeRenderer(false, true, 0);
        this.shapes = shapeRenderer;
        // Base path of the properties bundle; I18NBundle adds the locale suffix when it looks for
        // a variant.
        FileHandle langFile = Gdx.files.internal("lang/lang");
        try {
            // Only English, Portuguese, Spanish and French map to a bundle locale, each with one
            // fixed country. Any other language, e.g. de, falls back to en_GB.
            String language = Locale.getDefault().getLanguage();
            this.strings = I18NBundle.createBundle(langFile,
                    language.compareToIgnoreCase("en") == 0 ? new Locale("en", "GB")
                    : language.compareToIgnoreCase("pt") == 0 ? new Locale("pt", "PT")
                    : language.compareToIgnoreCase("es") == 0 ? new Locale("es", "ES")
                    : language.compareToIgnoreCase("fr") == 0 ? new Locale("fr", "FR") : new Locale("en", "GB"));
        } catch (Exception e2) {
            // If loading throws, the bundle is built again with en_GB; a failure on this second
            // attempt is not caught.
            Gdx.app.log("LOC", "Locale [" + Locale.getDefault().toString() + "] not found. Using 'en_GB'.");
            this.strings = I18NBundle.createBundle(langFile, new Locale("en", "GB"));
        }
        try {
            // The splash screen is skipped on devices with a small heap.
            if (heapSize >= 32) {
                this.intro = new SplashScreen(this.camera, this.aspectRatio, this.width);
                this.state = 0;
            } else {
                this.state = 2;
            }
            ScoreManager scoreManager = new ScoreManager();
            this.loop = scoreManager;
            // lastRequest and state are set before start(), so by Java's Thread.start ordering the
            // new thread sees both values.
            scoreManager.lastRequest = System.currentTimeMillis();
            scoreManager.state = 1;
            Thread sender = scoreManager.pending;
            // A sender thread is created only when none exists; an existing one, alive or not, is
            // left as it is.
            if (sender == null) {
                scoreManager.pending = new WorkerThread(new ScoreSender(scoreManager));
                scoreManager.pending.start();
            } else if (sender.isAlive()) {
                // The sender is already running.
            }
            // The stage is built before the menu because MenuScreen takes it as an argument.
            this.vehicles = new BridgeStage(this.camera, this.aspectRatio, this.loop, this.strings);
            this.board = new MenuScreen(this.camera, this.aspectRatio, this.width, this.vehicles, this.loop, this.strings, this.links);
            // Mode 1 is the same menu mode that touchUp and the back key set whenever the menu is
            // shown again.
            this.board.setMode(1);
        } catch (Exception e3) {
            e3.printStackTrace();
            System.exit(0);
        }
        // One processor serves every screen. Each handler reads state first, so the same touch
        // means different things on the splash, the menu and a stage.
        InputAdapter listener = new InputAdapter() {

            @Override
            public final boolean keyTyped(char key) { handleKeyTyped(key); return true; }
            // Works only in a stage. '+' and '-' change the music volume by 0.1, clamped to
            // 0.1..1.0; e.g. 0.95 plus 0.1 gives 1.05, which is stored as 1.0. Any other typed key
            // still writes the same clamped value to preferences and applies it again.
            public final void handleKeyTyped(char key) {
                WoodBridges screen = WoodBridges.this;
                if (screen.state == 1) {
                    BridgeStage bridgeStage = screen.vehicles;
                    if (key == '+') {
                        bridgeStage.musicVolume += 0.1f;
                    }
                    if (key == '-') {
                        bridgeStage.musicVolume -= 0.1f;
                    }
                    float volume = bridgeStage.musicVolume;
                    if (volume > 1.0f) {
                        bridgeStage.musicVolume = 1.0f;
                    } else if (volume < 0.1f) {
                        bridgeStage.musicVolume = 0.1f;
                    }
                    // Saved under the shared preferences name so the volume lasts across runs;
                    // flush writes it out at once.
                    Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
                    float value = bridgeStage.musicVolume;
                    prefs.putFloat("VEHICLES_MUSIC_VOLUME", value);
                    prefs.flush();
                    bridgeStage.applyMusicVolume();
                }
            }

            @Override
            public final boolean keyUp(int keyCode) { handleKeyUp(keyCode); return true; }
            // Back on the splash (0) or the menu (2) exits the app. In a stage, the first press
            // leaves simulation for editing, and only a press made while editing saves the bridge
            // and returns to the menu. From the menu opened over a stage (3) it drops to the plain
            // menu. Stage modes other than 0 and 1 ignore it.
            public final void handleKeyUp(int keyCode) {
                // Android back key
                if (keyCode == 4) {
                    WoodBridges screen = WoodBridges.this;
                    int state = screen.state;
                    if (state != 2 && state != 0) {
                        if (state == 1) {
                            BridgeStage bridgeStage = screen.vehicles;
                            int mode = bridgeStage.mode;
                            if (mode == 0) {
                                // Leaving simulation: the physics is reset and all stage buttons
                                // are enabled again except 11 and 13, which stay disabled while
                                // editing.
                                bridgeStage.resetSimulation();
                                Array<Player> buttons = bridgeStage.buttons;
                                for (int i = 0; i < buttons.size; i++) {
                                    buttons.get(i).enabled = true;
                                }
                                buttons.get(bridgeStage.findButtonIndex(11)).enabled = false;
                                buttons.get(bridgeStage.findButtonIndex(13)).enabled = false;
                                bridgeStage.mode = 1;
                                return;
                            }
                            if (mode != 1) {
                                return;
                            }
                            // The bridge is saved before clearAll so the design is kept when the
                            // stage is left.
                            bridgeStage.saveBridge();
                            bridgeStage.clearAll();
                            screen.state = 2;
                        } else {
                            if (state != 3) {
                                return;
                            }
                            screen.state = 2;
                        }
                        // Reached from both the stage path and the state 3 path; the early returns
                        // above skip it.
                        screen.board.setMode(1);
                    } else {
                        Gdx.app.exit();
                    }
                }
            }

            @Override
            public final boolean touchDown(int x, int y, int pointer, int button) { touchDown(x, y); return true; }
            // On the menu, the touch is unprojected and the button under it is stored in
            // selectedIndex, which touchUp compares against. In a stage, two fingers record both
            // start points for a pinch. One finger records the pressed button and, while editing,
            // begins a beam, a selection box or a drag.
            public final void touchDown(int x, int y) {
                WoodBridges screen = WoodBridges.this;
                int state = screen.state;
                // On the splash (state 0) touchDown does nothing; only the release leaves it.
                if (state != 1) {
                    if (state == 2 || state == 3) {
                        MenuScreen menuScreen = screen.board;
                        Dimensions touch = menuScreen.jointFront;
                        touch.set(x, y, 0.0f);
                        menuScreen.viewport.unproject(touch);
                        menuScreen.jointBack.set(touch);
                        menuScreen.selectedIndex = menuScreen.buttonAt(new Vector2(touch.x, touch.y), true);
                    }
                } else {
                    BridgeStage bridgeStage = screen.vehicles;
                    Input view = Gdx.input;
                    boolean twoFingers;
                    synchronized (view) {
                        twoFingers = view.isTouched(1);
                    }
                    OrthographicCamera stageCamera = bridgeStage.camera;
                    Vector3 target = bridgeStage.cameraTarget;
                    // cameraTarget and touchStart hold the world positions of both fingers when
                    // the pinch starts, and touchDragged compares their distance with the current
                    // one. toolState 1 blocks one-finger editing until a new one-finger touch
                    // resets it.
                    if (twoFingers) {
                        target.set(Gdx.input.getX(0), Gdx.input.getY(0), 0.0f);
                        stageCamera.unproject(target);
                        float x2 = Gdx.input.getX(1);
                        float y2 = Gdx.input.getY(1);
                        Vector3 second = bridgeStage.touchStart;
                        second.set(x2, y2, 0.0f);
                        stageCamera.unproject(second);
                        bridgeStage.toolState = 1;
                    } else {
                        target.set(x, y, 0.0f);
                        stageCamera.unproject(target);
                        // a release without a drag pans by nothing, in editing too
                        bridgeStage.dragOrigin.set(target);
                        // pressedButton is the index of the stage button under the finger, or -1.
                        // touchDragged clears it if the finger slides off.
                        int pressed = bridgeStage.pressedButton = bridgeStage.findButtonAt(new Vector2(target.x, target.y), true);
                        int mode = bridgeStage.mode;
                        if (mode != 0) {
                            // While editing, a touch on no button starts a beam. Unless toolState
                            // is 3, the touch snaps to an existing point.
                            if (mode == 1 && pressed == -1) {
                                Vector2 anchorPoint = bridgeStage.anchorPoint;
                                Vector2 snappedPoint = bridgeStage.snappedPoint;
                                if (bridgeStage.toolState != 3) {
                                    bridgeStage.hasTarget = false;
                                    // Snap reach grows with zoom and never drops below 1 unit,
                                    // e.g. zoom 0.2 gives 0.6, raised to 1.0, while zoom 2 gives
                                    // 6.
                                    float reach = 3.0f * stageCamera.zoom;
                                    if (!(reach > 1.0f)) {
                                        reach = 1.0f;
                                    }
                                    // Rounded to whole units, so distances are measured from the
                                    // nearest grid point, e.g. (4.6, 2.3) is measured as (5, 2).
                                    Vector2 vector2 = new Vector2(Math.round(target.x), Math.round(target.y));
                                    // Snap to the nearest anchor or member end within reach.
                                    float nearest = reach;
                                    // Anchors are searched first and member ends after. A later
                                    // point wins only when strictly closer, so on a tie the first
                                    // point found is kept.
                                    for (int i = 0; i < bridgeStage.anchors.size; i++) {
                                        Vector2 point = bridgeStage.anchors.get(i).startPosition;
                                        if (point.dst(vector2) < nearest) {
                                            nearest = point.dst(vector2);
                                            anchorPoint.x = point.x;
                                            anchorPoint.y = point.y;
                                            snappedPoint.x = point.x;
                                            snappedPoint.y = point.y;
                                        }
                                    }
                                    for (int i2 = 0; i2 < bridgeStage.members.size; i2++) {
                                        Vector2 start = bridgeStage.members.get(i2).start;
                                        if (start.dst(vector2) < nearest) {
                                            nearest = start.dst(vector2);
                                            anchorPoint.x = start.x;
                                            anchorPoint.y = start.y;
                                            snappedPoint.x = start.x;
                                            snappedPoint.y = start.y;
                                        }
                                        Vector2 end = bridgeStage.members.get(i2).end;
                                        if (end.dst(vector2) < nearest) {
                                            nearest = end.dst(vector2);
                                            anchorPoint.x = end.x;
                                            anchorPoint.y = end.y;
                                            snappedPoint.x = end.x;
                                            snappedPoint.y = end.y;
                                        }
                                    }
                                    // If a point was closer than reach, both points are placed on
                                    // it and toolState 2 starts a beam from there. Otherwise
                                    // toolState 0 lets the drag pan the camera.
                                    if (nearest < reach) {
                                        bridgeStage.snapTarget(target);
                                        bridgeStage.toolState = 2;
                                        return;
                                    }
                                    bridgeStage.toolState = 0;
                                    return;
                                }
                                // With toolState 3 there is no snapping. Both corners start at the
                                // raw touch, and the drag then moves snappedPoint to span the box
                                // drawn in render.
                                float targetX = target.x;
                                float targetY = target.y;
                                anchorPoint.x = targetX;
                                anchorPoint.y = targetY;
                                snappedPoint.x = targetX;
                                snappedPoint.y = targetY;
                            }
                        } else {
                            // In simulation only the drag origin is recorded, so any drag pans the
                            // camera.
                            bridgeStage.dragOrigin.set(target);
                        }
                    }
                }
            }

            @Override
            public final boolean touchDragged(int x, int y, int pointer) { touchDragged(x, y); return true; }
            // On the menu it only refreshes the button under the finger. In a stage, two fingers
            // zoom. One finger first drops the pressed button if the finger has left it, then
            // moves the beam end, moves the box corner, or pans.
            public final void touchDragged(int x, int y) {
                WoodBridges screen = WoodBridges.this;
                int state = screen.state;
                // The splash ignores drags.
                if (state != 1) {
                    if (state == 2 || state == 3) {
                        MenuScreen menuScreen = screen.board;
                        Dimensions vector3 = new Dimensions();
                        vector3.set(x, y, 0.0f);
                        menuScreen.viewport.unproject(vector3);
                        Dimensions back = menuScreen.jointBack;
                        back.set(vector3);
                        menuScreen.buttonAt(new Vector2(back.x, back.y), false);
                    }
                } else {
                    BridgeStage bridgeStage = screen.vehicles;
                    Input view = Gdx.input;
                    boolean twoFingers;
                    synchronized (view) {
                        twoFingers = view.isTouched(1);
                    }
                    Vector3 target = bridgeStage.cameraTarget;
                    OrthographicCamera stageCamera = bridgeStage.camera;
                    Vector3 origin = bridgeStage.dragOrigin;
                    if (twoFingers) {
                        origin.set(Gdx.input.getX(0), Gdx.input.getY(0), 0.0f);
                        stageCamera.unproject(origin);
                        float x2 = Gdx.input.getX(1);
                        float y2 = Gdx.input.getY(1);
                        Vector3 panOffset = bridgeStage.panOffset;
                        panOffset.set(x2, y2, 0.0f);
                        stageCamera.unproject(panOffset);
                        bridgeStage.toolState = 1;
                        // The pinch amount is the start distance minus the current distance,
                        // scaled by 0.1 over the visible width. E.g. fingers spreading from 4 to 6
                        // units apart, with viewport 20 at zoom 1, give (4-6)*0.1/20 = -0.01. The
                        // start points are not updated, so each call measures from the original
                        // touch.
                        bridgeStage.moveCamera((target.dst(bridgeStage.touchStart) - origin.dst(panOffset)) * 0.1f / (stageCamera.viewportWidth * stageCamera.zoom));
                    } else {
                        origin.set(x, y, 0.0f);
                        stageCamera.unproject(origin);
                        // Sliding off the pressed button cancels it and clears every hit flag, so
                        // releasing there fires nothing.
                        if (bridgeStage.pressedButton != bridgeStage.findButtonAt(new Vector2(origin.x, origin.y), false)) {
                            bridgeStage.pressedButton = -1;
                            for (int i = 0; i < bridgeStage.buttons.size; i++) {
                                bridgeStage.buttons.get(i).hit = false;
                            }
                        }
                        int mode = bridgeStage.mode;
                        if (mode != 0) {
                            // Drags that began on a button, and modes 2 and 3, stop here. Mode 0
                            // falls through to the pan below.
                            if (mode != 1 || bridgeStage.pressedButton != -1) {
                                return;
                            }
                            int toolState = bridgeStage.toolState;
                            // toolState 0 pans, 2 snaps the beam end to the finger, and 3 moves
                            // the free box corner. Value 1, left by a pinch, does nothing.
                            if (toolState != 0) {
                                if (toolState != 2) {
                                    if (toolState != 3) {
                                        return;
                                    }
                                    Vector2 snappedPoint = bridgeStage.snappedPoint;
                                    snappedPoint.x = origin.x;
                                    snappedPoint.y = origin.y;
                                    return;
                                }
                                bridgeStage.snapTarget(origin);
                                return;
                            }
                        }
                        // Pans by the gap between the touch-down point and the current point, both
                        // in world units. target is never moved during a drag, so the gap is the
                        // total since touch-down.
                        bridgeStage.panCamera(target.x - origin.x, target.y - origin.y);
                    }
                }
            }

            @Override
            public final boolean touchUp(int x, int y, int pointer, int button) { handleTouchUp(x, y, pointer, button); return true; }
            // A release on the splash goes to the menu. On the menu a button fires only if it was
            // both pressed and released on. In a stage the release goes to
            // BridgeStage.handleTouch, whose result picks the next state.
            public final void handleTouchUp(int x, int y, int pointer, int button) {
                WoodBridges screen = WoodBridges.this;
                int state = screen.state;
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2 && state != 3) {
                            return;
                        }
                        MenuScreen menuScreen = screen.board;
                        // jointMiddle is a separate scratch vector from the jointFront and
                        // jointBack used by touchDown and touchDragged.
                        Dimensions touch = menuScreen.jointMiddle;
                        touch.set(x, y, 0.0f);
                        menuScreen.viewport.unproject(touch);
                        int buttonAt = menuScreen.buttonAt(new Vector2(touch.x, touch.y), false);
                        // Hit highlights are cleared on every release, whether or not an action
                        // runs.
                        for (int i = 0; i < menuScreen.buttons.size; i++) {
                            menuScreen.buttons.get(i).hit = false;
                        }
                        // 0 starts the selected stage, 3 exits, -1 does nothing more.
                        int action = -1;
                        int selected = menuScreen.selectedIndex;
                        // The release must land on the same button chosen at touch-down; e.g.
                        // pressing 4 and releasing on 5 does nothing.
                        if (selected >= 0 && selected == buttonAt) {
                            boolean googlePlay = menuScreen.active;
                            // The menu field named camera is typed Net here. When it is null,
                            // cases 11 to 13 do nothing.
                            Net links = menuScreen.camera;
                            boolean checkLocked = false;
                            switch (selected) {
                                // 0 and 9 start the current stage, subject to the lock check
                                // below.
                                case 0:
                                case 9:
                                    checkLocked = true;
                                    break;
                                // Case 1 switches to screenMode 2, leaving only buttons 6 and 11
                                // enabled.
                                case 1:
                                    menuScreen.screenMode = 2;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(0)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(2)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(7)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(1)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(3)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(4)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(5)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(6)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(8)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(9)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(10)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(11)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(12)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(13)).enabled = false;
                                    break;
                                // 2 and 7 both toggle sound. Cases 6 and 8 enable 2 when sound is
                                // on and 7 when it is off, so only one of the pair is enabled at a
                                // time.
                                case 2:
                                case 7:
                                    menuScreen.setSoundEnabled(!menuScreen.soundEnabled);
                                    break;
                                case 3:
                                    action = 3;
                                    break;
                                // 4 and 5 move the stage number up or down by one; any limit is up
                                // to setStage.
                                case 4:
                                    menuScreen.setStage(menuScreen.currentStage + 1);
                                    break;
                                case 5:
                                    menuScreen.setStage(menuScreen.currentStage - 1);
                                    break;
                                // 6 and 8 return to screenMode 1, the main layout, with 0, 1, 3,
                                // 4, 5 and one sound button enabled.
                                case 6:
                                case 8:
                                    menuScreen.screenMode = 1;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(0)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(2)).enabled = menuScreen.soundEnabled;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(7)).enabled = !menuScreen.soundEnabled;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(1)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(3)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(4)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(5)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(6)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(8)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(9)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(10)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(11)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(12)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(13)).enabled = false;
                                    break;
                                // 10 moves to the next stage and then tries to start it through
                                // the same lock check.
                                case 10:
                                    menuScreen.setStage(menuScreen.currentStage + 1);
                                    checkLocked = true;
                                    break;
                                case 11:
                                    if (links != null) {
                                        links.openURI("http://www.studio.example");
                                    }
                                    break;
                                // 12 and 13 open store pages; active chooses between the two store
                                // URI schemes.
                                case 12:
                                    if (links != null) {
                                        links.openURI(googlePlay ? "market://details?id=YOUR_APP_ID"
                                                : "amzn://apps/android?p=YOUR_APP_ID");
                                    }
                                    break;
                                case 13:
                                    if (links != null) {
                                        links.openURI(googlePlay ? "market://details?id=YOUR_PRO_APP_ID"
                                                : "amzn://apps/android?p=YOUR_PRO_APP_ID");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Stages above 10 are blocked only while highlightEnabled is true. In
                            // that case screenMode 3 enables buttons 6, 12 and 13 instead of
                            // starting; e.g. currentStage 11 with the flag set stays on the menu.
                            if (checkLocked) {
                                if (!menuScreen.highlightEnabled || menuScreen.currentStage <= 10) {
                                    action = 0;
                                } else {
                                    menuScreen.screenMode = 3;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(0)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(2)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(7)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(1)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(3)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(4)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(5)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(6)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(8)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(9)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(10)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(11)).enabled = false;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(12)).enabled = true;
                                    menuScreen.buttons.get(menuScreen.indexOfButton(13)).enabled = true;
                                }
                            }
                        }
                        // action 3 exits, 0 starts the stage, and -1 leaves the menu as it is.
                        if (action != 0) {
                            if (action != 3) {
                                return;
                            }
                            Gdx.app.exit();
                            return;
                        }
                        // state is switched before loadStage, so if loading throws, the trace is
                        // printed and state stays 1.
                        screen.state = 1;
                        try {
                            screen.vehicles.loadStage(screen.board.currentStage);
                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return;
                        }
                    }
                    // handleTouch returns -1 to leave for the menu and -2 to open the menu over
                    // the stage in mode 4 (state 3). Any other value keeps the stage.
                    int result = screen.vehicles.handleTouch(x, y);
                    if (result != -1) {
                        if (result == -2) {
                            screen.state = 3;
                            screen.board.setMode(4);
                        }
                        return;
                    }
                    screen.state = 2;
                } else {
                    // A release on the splash ends it.
                    screen.state = 2;
                }
                // Reached after leaving the splash, or the stage with -1. The -2 path returns
                // earlier, so its mode 4 is kept.
                screen.board.setMode(1);
            }
        };
        // The processor is installed last, so no event can reach a screen before every field above
        // is set.
        Input view = Gdx.input;
        synchronized (view) {
            view.setInputProcessor(listener);
        }
        // Catching the back key stops the platform from handling it itself, so keyUp can route it
        // by state.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }

    /**
     * Frees the menu and stage textures and fonts, then the stage's Box2D world, its vehicles, the
     * batch and the shape renderer. Each font's page texture is disposed before the font, and the
     * fields are set to null afterwards.
     */
    @Override
    public final void dispose() {
        MenuScreen menuScreen = this.board;
        menuScreen.buttonLeftSprite.getTexture().dispose();
        menuScreen.buttonRightSprite.getTexture().dispose();
        for (int i = 0; i < menuScreen.buttons.size; i++) {
            Player menuButton = menuScreen.buttons.get(i);
            // Only buttons flagged loaded have a texture to free.
            if (menuButton.loaded) {
                menuButton.sprite.getTexture().dispose();
            }
        }
        // Replaced with an empty list so later menu code cannot reach the freed button textures.
        menuScreen.buttons = new ObjectList<>();
        menuScreen.backgroundSprite.getTexture().dispose();
        menuScreen.boardSprite.getTexture().dispose();
        menuScreen.materialsSprite.getTexture().dispose();
        menuScreen.pillarSprite.getTexture().dispose();
        menuScreen.woodbridgesSprite.getTexture().dispose();
        menuScreen.playButtonSprite.getTexture().dispose();
        menuScreen.grassSprite.getTexture().dispose();
        menuScreen.titleFont.getRegion().getTexture().dispose();
        menuScreen.titleFont.dispose();
        menuScreen.titleFont = null;
        menuScreen.font48.getRegion().getTexture().dispose();
        menuScreen.font48.dispose();
        menuScreen.font48 = null;
        menuScreen.boldFont48.getRegion().getTexture().dispose();
        menuScreen.boldFont48.dispose();
        menuScreen.boldFont48 = null;
        BridgeStage bridgeStage = this.vehicles;
        World physicsWorld = bridgeStage.physicsWorld;
        // The world is disposed only if present and then set to null, so it is never disposed
        // twice.
        if (physicsWorld != null) {
            physicsWorld.dispose();
            bridgeStage.physicsWorld = null;
        }
        bridgeStage.groundSegments.clear();
        bridgeStage.groundSegments = null;
        bridgeStage.anchors.clear();
        bridgeStage.anchors = null;
        // Each vehicle is disposed before the list is cleared, since clearing drops the references
        // held here.
        for (int i2 = 0; i2 < bridgeStage.vehicles.size; i2++) {
            bridgeStage.vehicles.get(i2).dispose();
        }
        bridgeStage.vehicles.clear();
        bridgeStage.startPoints.clear();
        bridgeStage.finishPoints.clear();
        bridgeStage.members.clear();
        bridgeStage.members = null;
        bridgeStage.font.getRegion().getTexture().dispose();
        bridgeStage.font.dispose();
        bridgeStage.font = null;
        this.batch.dispose();
        ShapeRenderer shapeRenderer = this.shapes;
        shapeRenderer.dispose();
        Gdx.app.log("DISPOSE", "DISPOSE");
    }

    public final void hide() {
    }

    /**
     * Saves the bridge only while a stage is active, so pausing mid-edit keeps the design.
     */
    @Override
    public final void pause() {
        if (this.state == 1) {
            this.vehicles.saveBridge();
        }
    }

    @Override
    public final void render() {
        Gdx.gl.glClear(16384);
        this.camera.update();
        int state = this.state;
        if (state == 0) {
            SplashScreen splashScreen = this.intro;
            float delta = Gdx.graphics.getDeltaTime();
            SpriteBatch spriteBatch = this.batch;
            // The splash camera is rebuilt every frame: scale wide, scale divided by delay tall,
            // and centred on half of each. Logo position and size are fractions of a 1024-unit
            // layout, e.g. scale 512 puts a 24-unit logo at about (471.6, 164.2).
            OrthographicCamera splashCamera = splashScreen.renderer;
            splashCamera.zoom = 1.0f;
            float size = splashScreen.scale;
            splashCamera.viewportWidth = size;
            float viewportHeight = splashCamera.viewportHeight = size / splashScreen.delay;
            splashCamera.position.set(size / 2.0f, viewportHeight / 2.0f, 0.0f);
            spriteBatch.setProjectionMatrix(splashCamera.combined);
            spriteBatch.begin();
            float imageSize = splashScreen.scale;
            // Drawn scale by scale from the origin, with no rotation and unit scale.
            spriteBatch.draw(splashScreen.splashImage, 0.0f, 0.0f, 0.0f, 0.0f, imageSize, imageSize, 1.0f, 1.0f, 0.0f);
            float logoSize = size * 48.0f / 1024.0f;
            spriteBatch.draw(splashScreen.splashImageFree, 943.198f * size / 1024.0f, 328.433f * size / 1024.0f, 0.0f, 0.0f, logoSize, logoSize, 1.0f, 1.0f, 0.0f);
            spriteBatch.end();
        } else if (state == 1) {
            BridgeStage bridgeStage = this.vehicles;
            float delta = Gdx.graphics.getDeltaTime();
            SpriteBatch spriteBatch2 = this.batch;
            ShapeRenderer shapeRenderer = this.shapes;
            OrthographicCamera stageCamera = bridgeStage.camera;
            spriteBatch2.setProjectionMatrix(stageCamera.combined);
            Array<Vehicle> vehicles = bridgeStage.vehicles;
            Array<Player> buttons = bridgeStage.buttons;
            // Physics and rules advance only in mode 0; modes 1, 2 and 3 only draw.
            if (bridgeStage.mode == 0) {
                float timeStep = bridgeStage.timeStep;
                // Uses the stage's fixed timeStep, not the frame delta, with 8 velocity and 3
                // position iterations, so a slow frame slows the simulation instead of taking a
                // larger step.
                bridgeStage.physicsWorld.step(timeStep, 8, 3);
                // Break overloaded joints.
                bridgeStage.jointIndex = 0;
                // A joint breaks when its reaction force (getReactionForce with 1/timeStep)
                // exceeds its maxAngle limit, or when its two anchors drift more than 0.5 apart.
                // After a removal the scan restarts at 0, because removeIndex shifts the later
                // joints down.
                while (bridgeStage.jointIndex < bridgeStage.joints.size) {
                    Array<JointHolder> joints = bridgeStage.joints;
                    JointHolder breakable = joints.get(bridgeStage.jointIndex);
                    // zoomLevel holds the latest force as scratch. simTime keeps the largest force
                    // seen so far, e.g. forces 12, 40, 25 leave 40.
                    if ((bridgeStage.zoomLevel = breakable.joint.getReactionForce(1 / timeStep).len()) > breakable.maxAngle
                            || breakable.joint.getAnchorA().dst(breakable.joint.getAnchorB()) > 0.5f) {
                        bridgeStage.connectionIndex = 0;
                        // Type 5 members keep start and end joint references; these are set to
                        // null before destroyJoint so no member points at the destroyed joint.
                        while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                            PhysicsPart member = bridgeStage.members.get(bridgeStage.connectionIndex);
                            if (member.type == 5) {
                                if (joints.get(bridgeStage.jointIndex).joint == member.startJoint) {
                                    member.startJoint = null;
                                }
                                if (joints.get(bridgeStage.jointIndex).joint == member.endJoint) {
                                    member.endJoint = null;
                                }
                            }
                            bridgeStage.connectionIndex++;
                        }
                        bridgeStage.physicsWorld.destroyJoint(joints.get(bridgeStage.jointIndex).joint);
                        joints.removeIndex(bridgeStage.jointIndex);
                        bridgeStage.jointIndex = 0;
                    } else {
                        bridgeStage.jointIndex++;
                    }
                    float load = bridgeStage.zoomLevel;
                    if (load > bridgeStage.simTime) {
                        bridgeStage.simTime = load;
                    }
                }
                // Type 5 members also own a jointList with its own limits. A joint breaks above
                // maxTorque, or when anchor A is more than 1 unit from body B's position. Setting
                // i to size ends the loop, so at most one joint per member breaks each step.
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type == 5) {
                        PhysicsPart physicsPart = bridgeStage.members.get(bridgeStage.connectionIndex);
                        World physicsWorld = bridgeStage.physicsWorld;
                        int i = 0;
                        while (true) {
                            ObjectList<MotorJoint> memberJoints = physicsPart.jointList;
                            if (i >= memberJoints.size) {
                                break;
                            }
                            Joint joint = memberJoints.get(i).joint;
                            if (!(joint.getReactionForce(1 / timeStep).len() > memberJoints.get(i).maxTorque) && !(joint.getAnchorA().dst(joint.getBodyB().getPosition()) > 1.0f)) {
                                i++;
                                continue;
                            }
                            physicsWorld.destroyJoint(memberJoints.get(i).joint);
                            memberJoints.removeAt(i);
                            i = memberJoints.size;
                        }
                    }
                    bridgeStage.connectionIndex++;
                }
                // crashState and frameCount are recomputed from zero every step; frameCount counts
                // the vehicles that are in their winning state.
                bridgeStage.crashState = 0;
                bridgeStage.frameCount = 0;
                bridgeStage.connectionIndex = 0;
                int vehicleCount;
                while (true) {
                    int index = bridgeStage.connectionIndex;
                    vehicleCount = vehicles.size;
                    if (index >= vehicleCount) {
                        break;
                    }
                    Vehicle vehicle = vehicles.get(index);
                    int i2 = 0;
                    while (i2 < vehicle.joints.size) {
                        // A vehicle joint over maxSpeed breaks. Body B first loses 10% of its x
                        // velocity (e.g. 5 becomes 4.5), and the scan restarts from the first
                        // joint.
                        if (vehicle.joints.get(i2).getReactionForce(1 / timeStep).len() > vehicle.maxSpeed) {
                            Gdx.app.log("JOINT BREAK MAX = ", "" + vehicle.joints.get(i2).getReactionForce(1 / timeStep).len());
                            Joint joint2 = vehicle.joints.get(i2);
                            vehicle.joints.get(i2).getBodyB().setLinearVelocity(new Vector2(vehicle.joints.get(i2).getBodyB().getLinearVelocity().x * 0.9f, vehicle.joints.get(i2).getBodyB().getLinearVelocity().y));
                            vehicle.world.destroyJoint(joint2);
                            vehicle.joints.removeAt(i2);
                            i2 = 0;
                            continue;
                        }
                        i2++;
                    }
                    // parts.get(0) is the main body, and its speed drives the rules below.
                    Body body = vehicle.parts.get(0).body;
                    float speed = body.getLinearVelocity().len();
                    float minSpeed = vehicle.scale;
                    boolean facingRight = vehicle.facingRight;
                    // Driving applies only while the body moves faster than scale and ready is
                    // set. Otherwise the sound stops and ready is cleared, and this code never
                    // sets ready back to true.
                    if (!(speed <= minSpeed) && vehicle.ready) {
                        float massScale = vehicle.massScale;
                        float spawnHeight = vehicle.spawnHeight;
                        Vector2 velocity = vehicle.velocity;
                        if (facingRight) {
                            // Facing right, moving left or slower than spawnHeight sets crashed.
                            // While crashed and tilted less than about 0.94 rad either way, the
                            // body is pushed forward; e.g. spawnHeight 2, massScale 6, timeStep
                            // 1/60 gives boost 0.1 and velocity (2.1, vy+0.1). A steeper tilt
                            // clears crashed instead.
                            if (body.getLinearVelocity().x < 0.0f || body.getLinearVelocity().len() < spawnHeight) {
                                vehicle.crashed = true;
                            }
                            if (vehicle.crashed) {
                                Vector2 push = new Vector2();
                                if (body.getAngle() > -0.9424779f && body.getAngle() < 0.9424779f) {
                                    // When the speed already exceeds spawnHeight, the push starts
                                    // from the current |vx| instead, so a body sliding left at vx
                                    // -3 is sent right at 3 plus the boost.
                                    if (Math.abs(body.getLinearVelocity().len()) > spawnHeight) {
                                        spawnHeight = Math.abs(body.getLinearVelocity().x);
                                    }
                                    float boost = massScale * timeStep;
                                    float pushX = spawnHeight + boost;
                                    float pushY = boost + body.getLinearVelocity().y;
                                    push.x = pushX;
                                    push.y = pushY;
                                    body.setLinearVelocity(push);
                                } else {
                                    vehicle.crashed = false;
                                }
                                // After the push, x is capped at velocity.x and y at velocity.y,
                                // e.g. (3.5, 1) against a cap of (3, 0.5) becomes (3, 0.5).
                                push.set(body.getLinearVelocity());
                                float currentX = body.getLinearVelocity().x;
                                float maxX = velocity.x;
                                if (currentX > maxX) {
                                    float currentY = body.getLinearVelocity().y;
                                    push.x = maxX;
                                    push.y = currentY;
                                }
                                if (body.getLinearVelocity().y > velocity.y) {
                                    float clampedX = push.x;
                                    float maxY = velocity.y;
                                    push.x = clampedX;
                                    push.y = maxY;
                                }
                                body.setLinearVelocity(push);
                            }
                            // Once the body outruns velocity.x, crashed is cleared and pushing
                            // stops until the next slowdown.
                            if (vehicle.parts.get(0).body.getLinearVelocity().x > velocity.x) {
                                vehicle.crashed = false;
                            }
                        } else {
                            // Mirror of the right-facing case: moving right or too slowly sets
                            // crashed, and pushes go toward negative x. The tilt test accepts
                            // angles beyond about ±2.2 rad, and velocity.x acts as a floor on x
                            // instead of a cap.
                            if (body.getLinearVelocity().x > 0.0f || body.getLinearVelocity().len() < spawnHeight) {
                                vehicle.crashed = true;
                            }
                            if (vehicle.crashed) {
                                Vector2 vector22 = new Vector2();
                                if (body.getAngle() < -2.1991148f || body.getAngle() > 2.1991148f) {
                                    if (Math.abs(body.getLinearVelocity().len()) > spawnHeight) {
                                        spawnHeight = Math.abs(body.getLinearVelocity().x);
                                    }
                                    float boost = massScale * timeStep;
                                    float pushX = -spawnHeight - boost;
                                    float pushY = boost + body.getLinearVelocity().y;
                                    vector22.x = pushX;
                                    vector22.y = pushY;
                                    body.setLinearVelocity(vector22);
                                } else {
                                    vehicle.crashed = false;
                                }
                                vector22.set(body.getLinearVelocity());
                                float currentX = body.getLinearVelocity().x;
                                float minX = velocity.x;
                                if (currentX < minX) {
                                    float currentY = body.getLinearVelocity().y;
                                    vector22.x = minX;
                                    vector22.y = currentY;
                                }
                                if (body.getLinearVelocity().y > velocity.y) {
                                    float clampedX = vector22.x;
                                    float maxY = velocity.y;
                                    vector22.x = clampedX;
                                    vector22.y = maxY;
                                }
                                body.setLinearVelocity(vector22);
                            }
                            if (vehicle.parts.get(0).body.getLinearVelocity().x < velocity.x) {
                                vehicle.crashed = false;
                            }
                        }
                    } else {
                        if (vehicle.soundEnabled && vehicle.sound.isPlaying()) {
                            Music sound = vehicle.sound;
                            Music player = sound;
                            if (player != null) {
                                player.stop();
                            }
                        }
                        vehicle.ready = false;
                    }
                    // Smoke trail: every 250 ms each puff copies the one before it, and puff 0
                    // restarts at scale 1 on the exhaust point. The loop runs downward, ending at
                    // index 1, so each copy reads a value not yet overwritten.
                    if (vehicle.exhaustPoint != null) {
                        long nextSpawn = vehicle.spawnTime + 250L;
                        long currentTimeMillis = System.currentTimeMillis();
                        Array<Transform> smokes = vehicle.smokes;
                        if (nextSpawn < currentTimeMillis) {
                            vehicle.spawnTime = System.currentTimeMillis();
                            for (int i3 = smokes.size - 1; i3 > 0; i3--) {
                                Transform current = smokes.get(i3);
                                Transform previous = smokes.get(i3 - 1);
                                current.scale = previous.scale;
                                current.rotation = previous.rotation;
                                current.position.set(previous.position);
                            }
                            smokes.get(0).scale = 1.0f;
                            smokes.get(0).rotation = 1.0f;
                            Vector2 exhaustPoint = vehicle.exhaustPoint;
                            float f5 = exhaustPoint.x;
                            float f6 = exhaustPoint.y;
                            // Facing left, the exhaust offset is shifted by smokeSize along x
                            // before it is rotated.
                            if (!facingRight) {
                                f5 += vehicle.smokeSize;
                            }
                            double d = vehicle.parts.get(0).body.getAngle() * 180.0f / 3.1415927f * 0.017453292f;
                            float cos = (float) Math.cos(d);
                            float sin = (float) Math.sin(d);
                            Vector2 bodyPosition = vehicle.parts.get(0).body.getPosition();
                            // The local offset is rotated by the body angle and added to the body
                            // position; e.g. offset (1, 0) at angle pi/2 lands one unit above the
                            // body.
                            float smokeX = f5 * cos - f6 * sin + bodyPosition.x;
                            float smokeY = f6 * cos + f5 * sin + bodyPosition.y;
                            Vector2 smokePosition = smokes.get(0).position;
                            smokePosition.x = smokeX;
                            smokePosition.y = smokeY;
                        }
                        // Each step, every puff shrinks by 4*timeStep down to 0, so with timeStep
                        // 1/60 a new puff lasts 15 steps. Its rotation grows by 16*timeStep, and
                        // it drifts left by 2*timeStep.
                        for (int i4 = 0; i4 < smokes.size; i4++) {
                            Transform smoke = smokes.get(i4);
                            if ((smoke.scale -= 4.0f * timeStep) < 0.0f) {
                                smoke.scale = 0.0f;
                            }
                            smoke.rotation = 16.0f * timeStep + smoke.rotation;
                            Vector2 position = smoke.position;
                            position.x = position.x - 2.0f * timeStep;
                        }
                    }
                    // A vehicle counts toward success when finished differs from reverse: a normal
                    // vehicle that can finish, or a reverse one that cannot. Only the first
                    // nonzero checkCrash in a step is kept.
                    bridgeStage.vehicleFinished = vehicle.canFinish();
                    if (bridgeStage.crashState == 0) {
                        bridgeStage.crashState = vehicle.checkCrash();
                    }
                    boolean finished = bridgeStage.vehicleFinished;
                    boolean reverse = vehicle.reverse;
                    if ((finished && !reverse) || (!finished && reverse)) {
                        bridgeStage.frameCount++;
                    }
                    bridgeStage.connectionIndex++;
                }
                // Success needs every vehicle counted and at least one vehicle. Mode 2 then stops
                // the physics, shows button 13 as a green banner and enables button 5.
                if (bridgeStage.frameCount == vehicleCount && vehicleCount > 0) {
                    bridgeStage.mode = 2;
                    buttons.get(bridgeStage.findButtonIndex(13)).enabled = true;
                    buttons.get(bridgeStage.findButtonIndex(13)).tint = Color.GREEN.cpy();
                    buttons.get(bridgeStage.findButtonIndex(13)).tint.a = 0.75f;
                    Player banner = buttons.get(bridgeStage.findButtonIndex(13));
                    I18NBundle textLoader = bridgeStage.textLoader;
                    banner.label = textLoader.get("stage_great_job");
                    // A score above the stored best opens the text input prompt with playerName
                    // prefilled; GameListener receives the answer.
                    if (bridgeStage.stageData.getBestScore(bridgeStage.stageId, true) < bridgeStage.computeScore()) {
                        GameListener gameListener = new GameListener(bridgeStage);
                        String message = textLoader.get("stage_new_hiscore");
                        String playerName = bridgeStage.playerName;
                        Gdx.input.getTextInput(gameListener, message, playerName, "");
                        buttons.get(bridgeStage.findButtonIndex(13)).label = textLoader.get("stage_best_builder");
                    }
                    buttons.get(bridgeStage.findButtonIndex(5)).enabled = true;
                    bridgeStage.connectionIndex = 0;
                    while (bridgeStage.connectionIndex < vehicles.size) {
                        Vehicle vehicle2 = vehicles.get(bridgeStage.connectionIndex);
                        // All engine sounds are stopped once the stage is won.
                        if (vehicle2.soundEnabled && vehicle2.sound.isPlaying()) {
                            Music sound2 = vehicle2.sound;
                            Music player2 = sound2;
                            if (player2 != null) {
                                player2.stop();
                            }
                        }
                        bridgeStage.connectionIndex++;
                    }
                } else if (bridgeStage.crashState < 0 && bridgeStage.hintTimer == null) {
                    bridgeStage.mode = 3;
                    bridgeStage.hintTimer = new Timer();
                    bridgeStage.hintTimer.schedule(new ResetTask(bridgeStage), 1500L);
                }
            }
            spriteBatch2.begin();
            // The background covers the whole stage from world (0,0).
            spriteBatch2.draw(bridgeStage.backgroundSprite, 0.0f, 0.0f, 0.0f, 0.0f, bridgeStage.stageWidth, bridgeStage.stageHeight, 1.0f, 1.0f, 0.0f);
            Array<TextureRegion> beamSprites = bridgeStage.beamSprites;
            Array<Placement> foregrounds = bridgeStage.foregrounds;
            // Editing layout, back to front: foregrounds, grid, beams, anchors, then the beam
            // preview or selection box, then the buttons with the live score.
            if (bridgeStage.mode == 1) {
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < foregrounds.size) {
                    Placement placement = foregrounds.get(bridgeStage.connectionIndex);
                    spriteBatch2.draw(placement.sprite, placement.x, placement.y, 0.0f, 0.0f, placement.width, placement.height, 1.0f, 1.0f, 0.0f);
                    bridgeStage.connectionIndex++;
                }
                if (bridgeStage.showJoints) {
                    // Grid marks sit at every whole x from 1 up to just below stageWidth and every
                    // whole y from gridTop to gridBottom. Size unitSize/zoom scaled by zoom comes
                    // out at unitSize world units, and the half offset centres each mark on its
                    // point.
                    for (float f9 = 1.0f; f9 < bridgeStage.stageWidth; f9 += 1.0f) {
                        for (float f10 = bridgeStage.gridTop; f10 <= bridgeStage.gridBottom; f10 += 1.0f) {
                            TextureRegion gridSprite = bridgeStage.gridSprite;
                            float unitSize = bridgeStage.unitSize;
                            float half = unitSize / 2.0f;
                            float zoom = stageCamera.zoom;
                            float cellSize = unitSize / zoom;
                            spriteBatch2.draw(gridSprite, f9 - half, f10 - half, 0.0f, 0.0f, cellSize, cellSize, zoom, zoom, 0.0f);
                        }
                    }
                }
                // Pulses between 0.5 and 1.0 for the highlighted parts.
                bridgeStage.zoomFactor = (delta * 0.5f + bridgeStage.zoomFactor) % 0.5f + 0.5f;
                // zoomFactor rises by half the frame delta and wraps from 1.0 back to 0.5, a
                // one-second sawtooth; e.g. 0.99 with delta 0.04 becomes 0.51. Members other than
                // type 5 are drawn first, so type 5 lies on top.
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type != 5) {
                        bridgeStage.members.get(bridgeStage.connectionIndex).draw(spriteBatch2, beamSprites, true, bridgeStage.zoomFactor, false);
                    }
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type == 5) {
                        bridgeStage.members.get(bridgeStage.connectionIndex).draw(spriteBatch2, beamSprites, true, bridgeStage.zoomFactor, false);
                    }
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.anchors.size) {
                    // Anchors use beam sprite 7 and the same pulse value.
                    bridgeStage.anchors.get(bridgeStage.connectionIndex).render(spriteBatch2, beamSprites.get(7), bridgeStage.zoomFactor);
                    bridgeStage.connectionIndex++;
                }
                int toolState = bridgeStage.toolState;
                Vector2 vector23 = bridgeStage.anchorPoint;
                Vector2 vector24 = bridgeStage.snappedPoint;
                // toolState 2 previews the beam: gray when canPlace is false, green when hasTarget
                // is set, otherwise the batch's current color. White is restored afterwards so
                // later sprites are not tinted.
                if (toolState == 2) {
                    if (!bridgeStage.canPlace) {
                        spriteBatch2.setColor(Color.GRAY);
                    } else if (bridgeStage.hasTarget) {
                        spriteBatch2.setColor(Color.GREEN);
                    }
                    // Origin (0, 0.1) is the middle of the 0.2-thick bar, so it rotates about the
                    // start point. atan2 gives radians, and 57.295776 converts them to the degrees
                    // draw expects.
                    spriteBatch2.draw(bridgeStage.cursorSprite, vector23.x, vector23.y - 0.1f, 0.0f, 0.1f, vector23.dst(vector24), 0.2f, 1.0f, 1.0f,
                            MathUtils.atan2(vector24.y - vector23.y, vector24.x - vector23.x) * 57.295776f);
                    TextureRegion beamDrawSprite = bridgeStage.beamDrawSprite;
                    float handleX = vector24.x;
                    float handleSize = bridgeStage.handleSize;
                    float zoom = stageCamera.zoom;
                    // The handle is drawn handleSize*zoom wide, so offsetting by half of that
                    // centres it on the beam end at any zoom.
                    float half = handleSize * zoom / 2.0f;
                    spriteBatch2.draw(beamDrawSprite, handleX - half, vector24.y - half, 0.0f, 0.0f, handleSize, handleSize, zoom, zoom, 0.0f);
                    spriteBatch2.setColor(Color.WHITE);
                } else if (toolState == 3 && vector23.dst(vector24) > 1.0f) {
                    spriteBatch2.end();
                    Gdx.gl.glBlendFunc(770, 771);
                    Gdx.gl.glEnable(3042);
                    Matrix4 matrix4 = stageCamera.combined;
                    shapeRenderer.begin(matrix4, 6);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 0.4f);
                    shapeRenderer.vertex(vector23.x, vector23.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 0.4f);
                    shapeRenderer.vertex(vector24.x, vector23.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 0.4f);
                    shapeRenderer.vertex(vector24.x, vector24.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 0.4f);
                    shapeRenderer.vertex(vector23.x, vector24.y, 0.0f);
                    shapeRenderer.end();
                    shapeRenderer.begin(matrix4, 2);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    shapeRenderer.vertex(vector23.x, vector23.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    shapeRenderer.vertex(vector24.x, vector23.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    shapeRenderer.vertex(vector24.x, vector24.y, 0.0f);
                    shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    shapeRenderer.vertex(vector23.x, vector24.y, 0.0f);
                    // White is set last so the renderer is not left with red as its current color.
                    shapeRenderer.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    shapeRenderer.end();
                    // The batch is restarted so the buttons below can still be drawn in it.
                    spriteBatch2.begin();
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < buttons.size) {
                    // Button kind 12 shows computeScore, recomputed every editing frame.
                    if (buttons.get(bridgeStage.connectionIndex).kind == 12) {
                        buttons.get(bridgeStage.connectionIndex).label = "" + bridgeStage.computeScore();
                    }
                    buttons.get(bridgeStage.connectionIndex).render(spriteBatch2, stageCamera, bridgeStage.font);
                    bridgeStage.connectionIndex++;
                }
            } else {
                // Simulation layout, back to front: vehicles, members of type 3 and 4, other
                // members except type 5, type 5 members, anchors at a fixed 0.5, foregrounds over
                // the structure, then buttons.
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < vehicles.size) {
                    vehicles.get(bridgeStage.connectionIndex).render(spriteBatch2);
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type == 4 || bridgeStage.members.get(bridgeStage.connectionIndex).type == 3) {
                        bridgeStage.members.get(bridgeStage.connectionIndex).draw(spriteBatch2, beamSprites, false, 0.0f, true);
                    }
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type != 4 && bridgeStage.members.get(bridgeStage.connectionIndex).type != 3 && bridgeStage.members.get(bridgeStage.connectionIndex).type != 5) {
                        bridgeStage.members.get(bridgeStage.connectionIndex).draw(spriteBatch2, beamSprites, false, 0.0f, true);
                    }
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.members.size) {
                    if (bridgeStage.members.get(bridgeStage.connectionIndex).type == 5) {
                        bridgeStage.members.get(bridgeStage.connectionIndex).draw(spriteBatch2, beamSprites, false, 0.0f, true);
                    }
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < bridgeStage.anchors.size) {
                    bridgeStage.anchors.get(bridgeStage.connectionIndex).render(spriteBatch2, beamSprites.get(7), 0.5f);
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < foregrounds.size) {
                    Placement placement2 = foregrounds.get(bridgeStage.connectionIndex);
                    spriteBatch2.draw(placement2.sprite, placement2.x, placement2.y, 0.0f, 0.0f, placement2.width, placement2.height, 1.0f, 1.0f, 0.0f);
                    bridgeStage.connectionIndex++;
                }
                bridgeStage.connectionIndex = 0;
                while (bridgeStage.connectionIndex < buttons.size) {
                    buttons.get(bridgeStage.connectionIndex).render(spriteBatch2, stageCamera, bridgeStage.font);
                    bridgeStage.connectionIndex++;
                }
            }
            spriteBatch2.end();
        } else if (state == 2 || state == 3) {
            MenuScreen menuScreen = this.board;
            float delta = Gdx.graphics.getDeltaTime();
            menuScreen.draw(this.batch);
        }
    }

    @Override
    public final void resume() {
    }
}
