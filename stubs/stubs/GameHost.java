// Stand-in for the host device: Robolectric gives the activity no GL surface, so this plays the
// part of Android's GL thread (onSurfaceChanged once, then onDrawFrame for every frame on a
// thread of its own) and hands the game touches and keys as the screen and keyboard would.
package stubs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import app.bridge.Player;
import app.bridge.WoodBridges;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.Array;
import com.fenrotor.woodbridgesfree.WoodBridgesFreeActivity;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public final class GameHost {
    public static final int WIDTH = 800, HEIGHT = 480;

    public final ActivityController<WoodBridgesFreeActivity> controller;
    public final WoodBridgesFreeActivity activity;
    public final AndroidGraphics graphics;
    public final WoodBridges game;
    private final GL10 gl10 = GlStub.gl10();
    private volatile boolean running = true;
    private final Thread glThread;
    public volatile long frames;

    public GameHost() {
        // a device plays any media file: give every data source a duration
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(WoodBridgesFreeActivity.class).setup();
        activity = controller.get();
        Gdx.gl = Gdx.gl20 = GlStub.gl20();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        game = (WoodBridges) activity.getApplicationListener();
        glThread = new Thread(() -> {
            while (running) {
                graphics.onDrawFrame(gl10);
                frames++;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread");
        glThread.setDaemon(true);
        glThread.start();
    }

    /** Lets the game run for ms milliseconds, running the Android work it posts meanwhile. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /**
     * Waits until the GL thread has drawn n more frames. After an input, 3: the frame that handles
     * it, and the next, whose render updates the camera to a screen that the input opened.
     */
    public void frames(int n) {
        long target = frames + n;
        while (frames < target && glThread.isAlive()) waitMs(5);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
        frames(3);
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void drag(float x1, float y1, float x2, float y2, int steps) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    public void key(int keyCode) {
        View view = graphics.getView();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(3);
    }

    public void type(String characters) {
        graphics.getView().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), characters, 0, 0));
        frames(3);
    }

    /** Answers the open text dialog: types text and presses OK, or presses Cancel when text is null. */
    public boolean answerDialog(String text) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (text != null) {
            EditText field = findEditText(dialog.getWindow().getDecorView());
            field.setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        idle();
        frames(3);
        return true;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Screen pixels (y from the top) of the centre of the enabled button of this kind. */
    public float[] buttonCentre(Array<Player> buttons, int kind, com.badlogic.gdx.graphics.OrthographicCamera camera) {
        for (Player b : buttons) {
            if (b.kind == kind && b.enabled) {
                float cx = b.position.x + b.size.x * (b.upperLeft.x + b.upperRight.x + b.lowerRight.x + b.lowerLeft.x) / 4;
                float cy = b.position.y + b.size.y * (b.upperLeft.y + b.upperRight.y + b.lowerRight.y + b.lowerLeft.y) / 4;
                // the inverse of Player.checkHit's mapping, then world to screen pixels
                float wx = cx * camera.zoom + camera.position.x - camera.viewportWidth / 2 + (camera.viewportWidth - camera.viewportWidth * camera.zoom) / 2;
                float wy = cy * camera.zoom + camera.position.y - camera.viewportHeight / 2 + (camera.viewportHeight - camera.viewportHeight * camera.zoom) / 2;
                com.badlogic.gdx.math.Vector3 screen = camera.project(new com.badlogic.gdx.math.Vector3(wx, wy, 0), 0, 0, WIDTH, HEIGHT);
                return new float[] {screen.x, HEIGHT - screen.y};
            }
        }
        return null;
    }

    /** Screen pixels of the enabled button of this kind on the screen that shows, or null. */
    public float[] buttonAt(int kind) {
        if (game.state == 1) return buttonCentre(game.vehicles.buttons, kind, game.camera);
        return buttonCentre(game.board.buttons, kind, game.camera);
    }

    /** Which screen shows, with the kinds and labels of the enabled buttons. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Array<Player> buttons;
        switch (game.state) {
            case 0:
                return "splash";
            case 1:
                out.append("stage ").append(game.vehicles.stageId).append(" mode ").append(game.vehicles.mode);
                buttons = game.vehicles.buttons;
                break;
            default:
                out.append("menu mode ").append(game.board.screenMode).append(" stage ").append(game.board.currentStage);
                buttons = game.board.buttons;
        }
        out.append(" buttons:");
        for (Player b : buttons) {
            if (b.enabled) out.append(" [").append(b.kind).append(b.hasLabel || !b.label.isEmpty() ? " " + b.label : "").append("]");
        }
        return out.toString();
    }

    public void stop() {
        running = false;
        try {
            glThread.join(2000);
        } catch (InterruptedException e) {
        }
    }
}
