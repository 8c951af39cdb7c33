/*
 * Draws and drives the menu screens. The constructor reads the saved stage and sound settings,
 * builds a list of Player buttons, each identified by its kind number, and loads the textures and
 * fonts. setMode stores screenMode and enables the buttons for that mode. draw renders the
 * background, the art and text for the mode, every button and a strip of grass, through a camera
 * sized to the layout, and buttonAt maps a touch to a button kind. setStage and setSoundEnabled
 * write their value straight back to the same Preferences file, so the choice survives restarts.
 */
package app.bridge;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import math.Dimensions;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.Gdx;
import core.ObjectList;
import com.badlogic.gdx.utils.I18NBundle;

/*
 * Screen shown in menu
 */
public final class MenuScreen {

    /**
     * The Preferences file name and keys are shared by the constructor, setStage and
     * setSoundEnabled; changing them drops previously saved settings.
     */
    private static final String PREFS_FILE = "edba.woodbridges.common";
    private static final String STARTUP_STAGE_KEY = "STARTUP_STAGE";
    private static final String SOUND_FLAG_KEY = "SOUND";

    /**
     * Chooses what draw renders and which buttons setMode enables: 1 shows the stage board with
     * limits and scores, 2 the help texts, 3 the free_ texts and 4 three pillars with kinds 8 to
     * 10; it starts at 1.
     */
    public int screenMode;

    public final float width;
    public final float height;
    /**
     * The divisor taken from height_; width / scale gives height, and draw uses the same quotient
     * for the camera's viewport height.
     */
    public final float scale;

    /**
     * Buttons in hit-test and draw order; code finds each one by its kind number through
     * indexOfButton, not by its position in the list.
     */
    public ObjectList<Player> buttons;

    public final int stageCount;

    /**
     * One-based stage number shown on the board and also used as the scores index currentStage -
     * 1; setStage keeps it within 1..stageCount.
     */
    public int currentStage;
    public final I18NBundle localizer;
    public final TextureRegion buttonLeftSprite;
    public final TextureRegion buttonRightSprite;
    public final TextureRegion backgroundSprite;
    public final TextureRegion boardSprite;
    public final TextureRegion materialsSprite;
    public final TextureRegion pillarSprite;
    public final TextureRegion woodbridgesSprite;
    public final TextureRegion playButtonSprite;
    public final TextureRegion grassSprite;

    public BitmapFont titleFont;
    public BitmapFont font48;
    public BitmapFont boldFont48;

    public final OrthographicCamera viewport;

    /**
     * Mirrors the saved sound flag and decides which one of the kind 2 and kind 7 buttons is
     * enabled.
     */
    public boolean soundEnabled;
    public final boolean highlightEnabled;

    public final ScoreManager scoreboard;

    public final BridgeStage stageData;

    public final Net camera;

    public final boolean active;

    public final Dimensions jointFront = new Dimensions();
    public final Dimensions jointMiddle = new Dimensions();
    public final Dimensions jointBack = new Dimensions();

    public int selectedIndex;

    /**
     * Takes the camera first, then the divisor height_, the layout width x, the stage data y, the
     * scores z, the text bundle out and c, which is stored in the field named camera. It throws
     * when y has no stages, before any texture or font is loaded.
     */
    public MenuScreen(OrthographicCamera width_, float height_, float x, BridgeStage y, ScoreManager z, I18NBundle out, Net c) throws Exception {
        camera = c;
        screenMode = 1;
        width = x;
        // Example: x = 800 and height_ = 1.6 give a height of 500.
        height = x / height_;
        viewport = width_;
        scale = height_;
        stageData = y;
        localizer = out;
        highlightEnabled = true;
        active = true;

        Preferences prefs = Gdx.app.getPreferences(PREFS_FILE);
        currentStage = prefs.getInteger(STARTUP_STAGE_KEY, 1);
        // A saved stage beyond the current stage count falls back to 1; for example, a saved 25
        // with 20 stages becomes 1.
        if (currentStage > y.stageCount) currentStage = 1;
        soundEnabled = prefs.getBoolean(SOUND_FLAG_KEY, true);

        stageCount = y.stageCount;
        scoreboard = z;

        if (stageCount < 1){
            throw new Exception("Menu : no stages found!");
        }

        buttons = new ObjectList<Player>();
        buttonLeftSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/button_left.png")));
        buttonLeftSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        buttonRightSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/button_right.png")));
        buttonRightSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        // The first two vectors of every button are scaled from width and height, so the layout
        // follows the screen size; with width 800 and height 500 this play button gets (576, 285)
        // and (160, 65). Labels come from the text bundle.
        buttons.add(new Player(buttonRightSprite, 0, new Vector2(x * 0.72F, height * 0.57F), new Vector2(x * 0.2F, height * .13F), localizer.get("menu_play"), new Vector2(0.45F, 0.5F), height * 0.044F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonRightSprite, 2, new Vector2(x * 0.69F, height * 0.42F), new Vector2(x * 0.26F, height * .13F), localizer.get("menu_sound"), new Vector2(0.45F, 0.5F), height * 0.044F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonLeftSprite, 7, new Vector2(x * 0.67F, height * 0.42F), new Vector2(x * 0.26F, height * .13F), localizer.get("menu_no_sound"), new Vector2(0.5F, 0.5F), height * 0.044F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonRightSprite, 1, new Vector2(x * 0.72F, height * 0.27F), new Vector2(x * 0.2F, height * .13F), localizer.get("menu_help"), new Vector2(0.45F, 0.5F), height * 0.044F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonLeftSprite, 3, new Vector2(x * 0.7F, height * 0.12F), new Vector2(x * 0.2F, height * .13F), localizer.get("menu_exit"), new Vector2(0.52F, 0.5F), height * 0.044F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonLeftSprite, 6, new Vector2(x * 0.7F, height * 0.57F), new Vector2(x * 0.2F, height * .13F), localizer.get("menu_back"), new Vector2(0.52F, 0.5F), height * 0.044F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        // Image buttons are built from a file path instead of a shared sprite; their second vector
        // uses width for both axes, for example 144 by 72 at width 800.
        buttons.add(new Player("data/menu/next.png", 4, new Vector2(x * 0.47F, height * 0.10F), new Vector2(x * 0.18F, x * .09F), false, "", new Vector2(0.5F, 0.5F), 6, 1F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F), true, false));
        buttons.add(new Player("data/menu/prev.png", 5, new Vector2(x * 0.016F, height * 0.10F), new Vector2(x * 0.18F, x * .09F), false, "", new Vector2(0F, 0F), 6, 1F, true, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F), true, false));
        buttons.add(new Player(buttonLeftSprite, 8, new Vector2(x * 0.1F, height * 0.5F), new Vector2(x * 0.26F, height * .13F), localizer.get("menu_mainmenu"), new Vector2(0.5F, 0.5F), height * 0.044F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonLeftSprite, 9, new Vector2(x * 0.37F, height * 0.5F), new Vector2(x * 0.26F, height * .13F), localizer.get("menu_currbridge"), new Vector2(0.5F, 0.5F), height * 0.044F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        buttons.add(new Player(buttonRightSprite, 10, new Vector2(x * 0.64F, height * 0.5F), new Vector2(x * 0.26F, height * .13F), localizer.get("menu_nextbridge"), new Vector2(0.45F, 0.5F), height * 0.044F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F)));
        // setMode turns kinds 11, 12 and 13 off in modes 1 and 4.
        buttons.add(new Player("data/menu/edba.png", 11, new Vector2(x * 0.24F, height * 0.17F), new Vector2(x * 0.18F, x * .18F), false, "", new Vector2(0.5F, 0.5F), 5, 1F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F), true, false));
        buttons.add(new Player("data/menu/wb_icon.png", 12, new Vector2(x * 0.16F, height * 0.26F), new Vector2(height * 0.20F, height * 0.20F), false, "", new Vector2(0.5F, 0.5F), 5, 1F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F), true, false));
        buttons.add(new Player("data/menu/wbpro_icon.png", 13, new Vector2(x * 0.4F, height * 0.26F), new Vector2(height * 0.20F, height * 0.20F), false, "", new Vector2(0.45F, 0.5F), 5, 1F, false, new Vector2(0F, 0F), new Vector2(1F, 0F), new Vector2(1F, 1F), new Vector2(0F, 1F), true, false));

        // This call must come after the buttons exist, because it looks up kinds 2 and 7. It also
        // writes the loaded flag back and enables only the matching sound button.
        setSoundEnabled(soundEnabled);

        // Background and grass keep the default texture filter; the other sprites use linear
        // filtering so they look smooth when scaled.
        backgroundSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/background.png")));
        boardSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/board.png")));
        boardSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        materialsSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/materials.png")));
        materialsSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pillarSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/pillar.png")));
        pillarSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        woodbridgesSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/woodbridges.png")));
        woodbridgesSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        playButtonSprite = new TextureRegion(new Texture(Gdx.files.internal("data/common/button_play.png")));
        playButtonSprite.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        grassSprite = new TextureRegion(new Texture(Gdx.files.internal("data/menu/grass.png")));

        // Each font is loaded from a .fnt file and a page image; linear filtering keeps the glyphs
        // smooth when they are drawn at other sizes.
        titleFont = new BitmapFont(Gdx.files.internal("data/menu/texgyrepagella-regular-64.fnt"), Gdx.files.internal("data/menu/texgyrepagella-regular-64.png"), false);
        titleFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        font48 = new BitmapFont(Gdx.files.internal("data/menu/texgyrepagella-regular-48.fnt"), Gdx.files.internal("data/menu/texgyrepagella-regular-48.png"), false);
        font48.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        boldFont48 = new BitmapFont(Gdx.files.internal("data/common/texgyrepagella-bold-48.fnt"), Gdx.files.internal("data/common/texgyrepagella-bold-48.png"), false);
        boldFont48.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);

        GameUtils.logMemoryUsage();
    }

    /**
     * Returns the kind of the first button, in list order, whose checkHit accepts v2 with the
     * viewport camera, or -1 when none does; def is passed through unchanged, and list order
     * settles which button wins where buttons overlap.
     */
    public final int buttonAt(Vector2 v2, boolean def){
        for (int rr = 0; rr < buttons.size; rr++){
            if (buttons.get(rr).checkHit(v2, viewport, def)) return buttons.get(rr).kind;
        }
        return -1;
    }

    /**
     * A linear search that returns the list index of the first button with this kind, or -1;
     * setMode and setSoundEnabled pass the result straight to get, so every kind they use must be
     * in the list.
     */
    public final int indexOfButton(int what){
        for (int rr = 0; rr < buttons.size; rr++){
            if (buttons.get(rr).kind == what) return rr;
        }
        return -1;
    }

    public final void draw(SpriteBatch out){

        // The camera passed to the constructor is reset on every draw so that it shows exactly the
        // layout: width across and width / scale, which equals height, down, centred on the
        // layout.
        viewport.zoom = 1.0F;
        viewport.viewportHeight = (viewport.viewportWidth = width) / scale;
        viewport.position.set(width / 2F, viewport.viewportHeight / 2F, 0.0F);

        out.setProjectionMatrix(viewport.combined);
        out.begin();
        // The background fills the whole layout first and everything else draws over it; the grass
        // drawn last covers the bottom 16.4% of the height, over any buttons or text there.
        out.draw(backgroundSprite, 0.0F, 0.0F, 0.0F, 0.0F, this.width, this.height, 1.0F, 1.0F, 0.0F);

        switch(screenMode){
        case 1:
        case 2:
        case 3:
            // In mode 1, stages above 10 tint the board light grey; setting the colour back to
            // white right after keeps the tint off every later sprite.
            if (screenMode == 1 && highlightEnabled && currentStage > 10) out.setColor(0.8F, 0.8F, 0.8F, 1.0F);
            out.draw(boardSprite, width * 0.02F, 0.0F, width * 0.66F, height * 0.96F);
            out.setColor(Color.WHITE);
            out.draw(pillarSprite, width * 0.77F, 0.0F, width * 0.1F, height * 0.8F);
            out.draw(woodbridgesSprite, width * 0.655F, height * 0.71F, width * 0.3F, height * 0.24F);
            break;

        case 4:
            // Mode 4 draws three pillars in place of the board, the title and the single pillar.
            out.draw(pillarSprite, width * 0.21F, 0.0F, width * 0.1F, height * 0.6F);
            out.draw(pillarSprite, width * 0.46F, 0.0F, width * 0.1F, height * 0.6F);
            out.draw(pillarSprite, width * 0.72F, 0.0F, width * 0.1F, height * 0.6F);
            break;

        }

        // Buttons are drawn after the art so they sit on top of it, and each one renders itself
        // with the bold font.
        for (int rr = 0; rr < buttons.size; rr++){
            buttons.get(rr).render(out, viewport, boldFont48);
        }

        switch(screenMode){
        case 1:

            // The stage number is drawn large, then the stage name in quotes, both for
            // currentStage.
            GameUtils.drawAlignedText(out, titleFont, "" + currentStage, height * 0.08F, width * 0.068F, height * 0.88F, 1, 4);
            GameUtils.drawAlignedText(out, titleFont, "\"" + stageData.getNameOfStage(currentStage) + "\"", height * 0.052F, width * 0.375F, height * 0.86F, 2, 4);

            out.draw(materialsSprite, width * 0.24F, height * 0.7F, width * 0.34F, height * 0.06F);
            GameUtils.drawAlignedText(out, font48, localizer.get("max_score"), height * 0.035F, width * 0.064F, height * 0.716F, 1, 6);

            // The limits for currentStage come from the stage data, one value per column under the
            // materials strip drawn just above.
            GameUtils.drawAlignedText(out, font48, "" + stageData.computeLimit(currentStage), height * 0.042F, width * 0.13F, height * 0.66F, 2, 6);
            GameUtils.drawAlignedText(out, font48, "" + stageData.getWoodLimit(currentStage), height * 0.042F, width * 0.276F, height * 0.66F, 2, 6);
            GameUtils.drawAlignedText(out, font48, "" + stageData.getSteelLimit(currentStage), height * 0.042F, width * 0.342F, height * 0.66F, 2, 6);
            GameUtils.drawAlignedText(out, font48, "" + stageData.getRopeLimit(currentStage), height * 0.042F, width * 0.412F, height * 0.66F, 2, 6);
            GameUtils.drawAlignedText(out, font48, "" + stageData.getRoadLimit(currentStage), height * 0.042F, width * 0.478F, height * 0.66F, 2, 6);
            GameUtils.drawAlignedText(out, font48, "" + stageData.getRailLimit(currentStage), height * 0.042F, width * 0.542F, height * 0.66F, 2, 6);

            GameUtils.drawAlignedText(out, font48, localizer.get("local_scores"), height * 0.035F, width * 0.064F, height * 0.57F, 1, 6);
            // The thread is read once into a local so the null check and isAlive test the same
            // object; while that thread is alive the global scores title gets a trailing asterisk.
            Thread thread = scoreboard.pending;
            GameUtils.drawAlignedText(out, font48, localizer.get("global_scores") + ((thread != null && thread.isAlive()) ? " *" : ""), height * 0.035F, width * 0.348F, height * 0.57F, 1, 6);

            // Always draws six rows for the stage at zero-based index currentStage - 1, so the
            // entries of every stage must hold at least six items. Rows step down by 4.8% of
            // height from 50%, so row 5 sits at 26%.
            for (int rr = 0; rr < 6; rr++){
                GameUtils.drawAlignedText(out, font48, scoreboard.stages.get(currentStage - 1).entries.get(rr).name, height * 0.033F, width * 0.064F, height * (0.5F - rr * 0.048F), 1, 6);
                GameUtils.drawAlignedText(out, font48, "" + scoreboard.stages.get(currentStage - 1).entries.get(rr).value, height * 0.033F, width * 0.310F, height * (0.5F - rr * 0.048F), 3, 6);
                GameUtils.drawAlignedText(out, font48, scoreboard.stages.get(currentStage - 1).entries.get(rr).data, height * 0.033F, width * 0.358F, height * (0.5F - rr * 0.048F), 1, 6);
                GameUtils.drawAlignedText(out, font48, "" + (scoreboard.stages.get(currentStage - 1).entries.get(rr).stamp), height * 0.033F, width * 0.604F, height * (0.5F - rr * 0.048F), 3, 6);
            }

            break;

        case 2:
            GameUtils.drawAlignedText(out, font48, localizer.get("help_1"), height * 0.025F, width * 0.335F, height * 0.9F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_2"), height * 0.025F, width * 0.335F, height * 0.85F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_3"), height * 0.025F, width * 0.335F, height * 0.8F, 2, 4);
            // These draws copy pixel areas of the materials texture: 101 by 32 starting at x 154
            // here, and 154 by 32 starting at x 0 further down.
            out.draw(materialsSprite.getTexture(), width * 0.26F, height * 0.7F, 0.0F, 0.0F, width * 0.128F, width * 0.032F, 1, 1, 0.0F, 154, 0, 101, 32, false, false);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_4"), height * 0.025F, width * 0.335F, height * 0.68F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_5"), height * 0.025F, width * 0.335F, height * 0.63F, 2, 4);
            out.draw(materialsSprite.getTexture(), width * 0.22F, height * 0.53F, 0.0F, 0.0F, width * 0.192F, width * 0.032F, 1, 1, 0.0F, 0, 0, 154, 32, false, false);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_6"), height * 0.025F, width * 0.335F, height * 0.5F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_7"), height * 0.025F, width * 0.335F, height * 0.45F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_8"), height * 0.025F, width * 0.335F, height * 0.4F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("help_9"), height * 0.028F, width * 0.335F, height * 0.13F, 2, 6);
            break;

        case 3:
            // Mode 3 draws four free_ texts in the centre column, the third one a little smaller.
            GameUtils.drawAlignedText(out, font48, localizer.get("free_1"), height * 0.04F, width * 0.34F, height * 0.84F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("free_2"), height * 0.04F, width * 0.34F, height * 0.74F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("free_3"), height * 0.032F, width * 0.34F, height * 0.6F, 2, 4);
            GameUtils.drawAlignedText(out, font48, localizer.get("free_4"), height * 0.04F, width * 0.34F, height * 0.2F, 2, 4);
            break;

        // Any other mode draws only the background, the buttons and the grass.
        case 4: break;
        default: break;
        }

        out.draw(grassSprite, 0.0F, 0.0F, this.width, height * 0.164F);

        out.end();
    }

    /**
     * Stores the mode, then sets enabled on fixed button kinds for modes 1 and 4; for any other
     * mode it returns right after storing it and leaves every button as it was.
     */
    public final void setMode(int what){

        screenMode = what;

        switch(screenMode){
        case 1:
            buttons.get(indexOfButton(0)).enabled = true;
            // Only one of the two sound buttons is enabled, the one matching soundEnabled.
            buttons.get(indexOfButton(2)).enabled = soundEnabled;
            buttons.get(indexOfButton(7)).enabled = !soundEnabled;
            buttons.get(indexOfButton(1)).enabled = true;
            buttons.get(indexOfButton(3)).enabled = true;
            buttons.get(indexOfButton(4)).enabled = true;
            buttons.get(indexOfButton(5)).enabled = true;
            buttons.get(indexOfButton(6)).enabled = false;
            buttons.get(indexOfButton(8)).enabled = false;
            buttons.get(indexOfButton(9)).enabled = false;
            buttons.get(indexOfButton(10)).enabled = false;
            break;

        case 4:
            buttons.get(indexOfButton(0)).enabled = false;
            buttons.get(indexOfButton(2)).enabled = false;
            buttons.get(indexOfButton(7)).enabled = false;
            buttons.get(indexOfButton(1)).enabled = false;
            buttons.get(indexOfButton(3)).enabled = false;
            buttons.get(indexOfButton(4)).enabled = false;
            buttons.get(indexOfButton(5)).enabled = false;
            buttons.get(indexOfButton(6)).enabled = false;
            // Mode 4 turns every listed kind off except 8, 9 and 10.
            buttons.get(indexOfButton(8)).enabled = true;
            buttons.get(indexOfButton(9)).enabled = true;
            buttons.get(indexOfButton(10)).enabled = true;
            break;

        // Modes 2 and 3 leave here, before kinds 11 to 13 are turned off.
        default: return;
        }

        buttons.get(indexOfButton(11)).enabled = false;
        buttons.get(indexOfButton(12)).enabled = false;
        buttons.get(indexOfButton(13)).enabled = false;

    }

    /**
     * Wraps the stage number only once: with 20 stages, 21 and 25 both become 1, and 0 and -3 both
     * become 20. The result is then saved as the startup stage.
     */
    public final void setStage(int y){

        currentStage = y;
        if (currentStage > stageCount) currentStage = 1;
        if (currentStage < 1) currentStage = stageCount;

        Preferences prefs = Gdx.app.getPreferences(PREFS_FILE);
        prefs.putInteger(STARTUP_STAGE_KEY, currentStage);
        // flush writes the change out at once, so the stage is kept even if the app closes right
        // after.
        prefs.flush();

    }

    /**
     * Stores and saves the flag, then enables exactly one of kinds 2 and 7, whatever the current
     * screenMode is.
     */
    public final void setSoundEnabled(boolean x){

        soundEnabled = x;

        Preferences prefs = Gdx.app.getPreferences(PREFS_FILE);
        prefs.putBoolean(SOUND_FLAG_KEY, soundEnabled);
        prefs.flush();

        buttons.get(indexOfButton(2)).enabled = soundEnabled;
        buttons.get(indexOfButton(7)).enabled = !soundEnabled;

    }

}
