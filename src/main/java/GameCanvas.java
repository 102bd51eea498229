/*
 * Runs a game canvas. The constructor decrypts an embedded byte array, checks its SHA-1 digest and
 * keeps the image inside it. run() then shows that image for a fixed number of ticks, sets
 * startedFlag and hands control to the MIDlet's startup. From that point init() reads the config,
 * string, animation and sound resources. Each call to update(Graphics) draws one frame and steps a
 * state machine keyed on the static state field: intro, main menu, loading, field play with talks
 * and battles, menus, shop and prompts. Almost all data is static and shared, including the
 * scratch rectangles that each draw call overwrites.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Extends the platform canvas so that super.paint takes over drawing once startup has finished. It
 * implements Runnable for the logo thread that startThread launches.
 */
public final class GameCanvas extends CanvasPlus implements Runnable {

    /**
     * Index of the current row in stages. After the last stage is cleared it becomes
     * stages.length, and state 14 treats that value as the end: it hides its continue caption and
     * ignores the continue keys.
     */
    static int stage;
    /**
     * Command passed to advanceStage: -3 starts a new game, -2 continues from the save, -1 enters
     * the stage named by stage. advanceStage sets it to -1 whenever it resets the game.
     */
    static int nextCommand;
    static final short[][] stages;
    /**
     * Chooses the branch that update runs. It is written only in setState, after that state's
     * setup has run and just before pending keys are cleared.
     */
    static int state;
    /**
     * Starts at -1 from the static block. The loading step sets it after a level file is read.
     * advanceStage, the level-exit branch and state 6 set it before loading starts.
     */
    static int currentLevel;
    static int imageCount;
    /**
     * Indexed by image number. loadImage fills entries on demand from /res/i<n>.png. unloadImage
     * and the intro teardown set entries back to null so they can be loaded again later.
     */
    static Image[] images;
    /**
     * Bit set of imageCount * levelCount bits that says which images each level needs. runLoadStep
     * reads it, one image per step, during the loading screen.
     */
    static int[] mapData;
    static Sprite[] sprites;
    /**
     * Filled by loadStrings. Screens look text up by fixed index, for example 13 to 18 for the
     * main menu entries and 483 onward for stage titles.
     */
    static String[] strings;
    static int levelCount;
    static Sprite mainSprite;
    /**
     * Has several uses. During a battle action it is the offset of a row in Unit.itemData, a
     * multiple of 9, with 0 meaning a plain attack. In battle states 7 and 8 it is reused as a
     * frame counter.
     */
    static int selectedItem;
    /**
     * Picks the unit group a battle action aims at: true is group 1, the enemies, and false is
     * group 0, the party.
     */
    static boolean targetsEnemies;
    /**
     * Set by setBattleMode. While it is true, the field state 7 also runs the battleState machine
     * each frame.
     */
    static boolean inBattle;
    /**
     * True while a box opened by openDialog is showing. The menu and battle states skip their own
     * input, and drawDialogBox handles the keys until closeDialog clears the flag.
     */
    static boolean dialogOpen;

    private static String[] menuTexts;
    /**
     * Touch-area tables that each state assigns to Device.touchLayout. Every row's length is a
     * multiple of six, and every sixth value is one of the key codes that update tests, such as
     * 16389 and 16390. Rows 0 to 4 are used by the prompts, main menu, menus, field and talk
     * panel.
     */
    private static final short[][] touchLayouts = new short[][]{new short[]{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390}, new short[]{12850, -65, -23, -35, 0, 16386, 12850, 35, -23, 65, 0, 16387, 12850, -35, -23, 35, 0, 16388}, new short[]{0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390}, new short[]{514, 0, -30, 30, 0, 16389}, new short[]{4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};
    /**
     * Holds the encrypted blob from the static block. loadPayload replaces it with the decrypted
     * bytes, then sets it to null once the image and verifyStrings have been taken from it.
     */
    private static byte[] payload;

    /**
     * How many verifyStrings entries paint has run through decodeString. paint handles one per
     * call while startup is pending and stops at 20, the array's size.
     */
    private int paintCount = 0;
    /**
     * Minimum length in milliseconds of one pass of the logo loop in run. Each pass sleeps for
     * whatever is left of it and then adds it to elapsedTicks.
     */
    private int blockSize;
    /**
     * The value elapsedTicks must reach before run starts the game. 2048 / 64 gives 32 passes,
     * about two seconds of logo.
     */
    private long maxTicks;
    /**
     * Static so that checkKey0 to checkKey2 can subtract it. Once run's loop has ended it holds at
     * least 2048.
     */
    private static long elapsedTicks;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * The first byte of an encrypted blob must equal this value, or decryptPayload throws.
     */
    private byte keyIndex = 2;
    /**
     * RC4 permutation. initKeystream sets it up and xorCrypt keeps swapping its entries. rc4I and
     * rc4J hold the stream position between xorCrypt calls.
     */
    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * The five SHA-1 chaining words. resetDigest loads their start values, transformBlock adds
     * each block's result to them, and finishDigest writes them out big-endian.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * transformBlock adds 512 per block, so despite the name this counts the message bits already
     * hashed in full blocks. finishDigest adds the buffered bytes times 8.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in blockBuffer for the next 64-byte block, from 0 to 63.
     */
    private int bufferLen;
    /**
     * Allocated by resetDigest and set to null by finishDigest, together with blockWords.
     * resetDigest must therefore run before each new hash.
     */
    private byte[] blockBuffer;
    private int[] blockWords;
    /**
     * Stays 0 until run finishes the logo and calls markStarted. While it is below 1, getTime
     * returns 0, openResource and currentDisplayable return null, and paint draws the logo instead
     * of the game.
     */
    private static int startedFlag = 0;
    /**
     * checkKey2, checkKey0 and checkKey1 compare against checkSeed0, checkSeed4 and checkSeed12
     * respectively.
     */
    private static int checkSeed0 = -1867857405;
    private static long checkSeed1 = 1610905478;
    private static int checkSeed2 = 19546;
    private static long checkSeed3 = -1634563036;
    private static int checkSeed4 = -1814324598;
    private static long checkSeed5 = -282501177;
    private static int checkSeed6 = -1634563036;
    private static long checkSeed7 = -1867857405;
    private static int checkSeed8 = 162494330;
    private static long checkSeed9 = 333655046;
    private static int checkSeed10 = 466737406;
    private static long checkSeed11 = 19526;
    private static int checkSeed12 = -956485776;
    private static long checkSeed13 = 285017570;
    private static int checkSeed14 = -1938690742;
    private static long checkSeed15 = -779149751;
    private static int checkSeed16 = 2041162680;
    private static long checkSeed17 = 183730398;
    private static int checkSeed18 = 19526;
    private static long checkSeed19 = -500986963;

    private static int spriteCount;
    /**
     * Scratch buffer for loadStrings, which reads characters straight into it. Every string in
     * /res/t must therefore be at most 512 characters long.
     */
    private static char[] charBuffer;
    /**
     * Highest level reached. State 11 raises it and stores it in the first byte of saveBuffer
     * through Device.transferData.
     */
    private static int bestLevel;
    /**
     * Read by loadGroups. Index 0 draws list values, index 1 titles and menu text, and index 2
     * hero names in the status views.
     */
    private static TextRenderer[] textRenderers;
    private static MenuPanel menuList;
    private static ItemList itemList;
    /**
     * Set by setState for the prompt states, so that drawTextBox rebuilds menuList on the first
     * frame only and not on every frame.
     */
    private static boolean dialogPending;
    /**
     * One entity reused for several jobs. During the intro it is the type 26 animation. setState
     * then creates a type 28 entity whose sprite becomes uiSprite. The same entity draws the page
     * arrows in drawMenu and the battle cursor.
     */
    private static Entity menuScene;
    private static Sprite uiSprite;
    private static Sprite arrowSprite;
    /**
     * arrowSprite and cursorSprite supply the talk portraits, chosen by bit 1 of a dialogue
     * entry's flags. arrowSprite also draws the hero picture on the status page.
     */
    private static Sprite cursorSprite;
    private static Image splashImage;
    /**
     * Four-byte buffer. Only its first byte, bestLevel, is written here.
     */
    private static byte[] saveBuffer;
    /**
     * Shared six-int rectangle: x, y, width and height, plus slots 4 and 5, which drawPanel and
     * drawFrame read. Almost every drawing step overwrites it, so a value must be used before the
     * next draw call.
     */
    private static int[] menuRect;
    private static int[] rectTemp;
    /**
     * rectTemp receives the inner area from drawPanel, drawFrame and drawCell. rectTemp2 holds one
     * tab cell in drawMenu. textRect receives the description box that the scrolling caption is
     * clipped to.
     */
    private static int[] rectTemp2;
    private static int[] textRect;
    /**
     * Pixel width of caption, summed by updateHint. drawMenu uses it to decide whether the
     * description needs to scroll.
     */
    private static int captionWidth;
    private static String dialogTitle;
    /**
     * Up to eight lines for the open dialog. dialogTypes holds each line's action type, and
     * lineCount says how many lines are in use.
     */
    private static String[] dialogLines;
    private static boolean dialogHasPicker;
    private static byte[] dialogTypes;
    /**
     * Offset of the item row in Unit.itemData that the open item dialog acts on. Divided by 9 it
     * gives the item index used by Unit.addItem.
     */
    private static int itemBase;
    private static int lineCount;
    /**
     * Dialog rectangle. openDialog centres it for item and message boxes. openTalk makes it cover
     * the whole screen and stores the text panel's height in slot 5.
     */
    private static int[] dialogRect;
    /**
     * Highlighted line of the open dialog, or -1 when the box only shows a message and any tap or
     * confirm closes it.
     */
    private static int selectedLine;
    /**
     * Party index that equip and use apply to. drawDialogBox steps it through the living heroes
     * with the horizontal keys.
     */
    private static int pickedHero;
    /**
     * Action type of the last confirmed dialog line, or -1 while a dialog is open. Battle state 1
     * reads it once dialogOpen turns false.
     */
    private static int lastAction;
    private static boolean talkVisible;
    /**
     * talkIndex picks a row of Unit.dialogues, and talkLine is the offset of its current (flags,
     * portrait, string) triple. portraitLeft comes from bit 0x400 of that triple's flags.
     */
    private static int talkIndex;
    private static int talkLine;
    private static boolean portraitLeft;
    /**
     * Pixels the screen wipe moves per frame. startWipe sets it to a sixteenth of the screen
     * width.
     */
    private static int wipeStep;
    /**
     * Progress through the reward screens: the hero index while experience is shown, then the
     * offset of the current (item, count) pair in Unit.rewards.
     */
    private static int menuCursor;
    /**
     * Battle step run by update: 0 waits for a command, 1 shows the command dialog, 2 picks a
     * target, 3 applies the action and 4 shows the hero's result. 5 and 6 run an enemy's action
     * and show its result, 7 shows rewards, and 8 plays the victory animation before leaving.
     */
    private static int battleState;
    /**
     * Index within the targeted group, with targetUnit the unit it names. The two are always
     * updated together so the cursor and the action agree.
     */
    private static int targetIndex;
    private static Unit targetUnit;
    /**
     * playSound does nothing while this is false. The sound prompt in state 15 and both menus
     * change it.
     */
    private static boolean soundOn;
    private static Player[] players;
    /**
     * Raw sound files read by loadSounds. players[i] is created from soundData[i] when needed, and
     * currentSound is the sound last started, or -1.
     */
    private static byte[][] soundData;
    private static int currentSound;
    /**
     * Increased once per update call. setState sets it to -1 before loading, so the loading screen
     * begins at step 0. For scrolling text screens it is set to 0 and drives the auto-scroll and
     * the caption scroll.
     */
    private static int frame;
    /**
     * State that opened a text page or the stage screen, saved by setState so that states 9 and 10
     * can go back to it.
     */
    private static int returnState;
    /**
     * Page shown by drawMenu: 0 to 3 in the field menu, 4 and 5 in the shop, 6 and 7 for battle
     * skills and items. In battle states 5 and 6 it instead holds the index of the acting enemy.
     */
    private static int menuSelection;
    /**
     * redraw asks drawMenu or state 14 to rebuild itemList on the next frame. forceMove makes that
     * rebuild select the first entry instead of keeping the old selection.
     */
    private static boolean redraw;
    private static boolean forceMove;
    /**
     * Party member shown in the menus, or acting in battle.
     */
    private static int heroIndex;
    /**
     * Cursor in the simple menus, moved by moveCursor within 0 to maxMenuIndex - 1. setState also
     * sets it from its second argument.
     */
    private static int menuIndex;
    private static int maxMenuIndex;
    /**
     * Pairs passed to Device.mapKey. The first values are the character codes of the digits 2, 8,
     * 4, 6 and 5, each paired with a code from 16384 to 16388.
     */
    private static int[][] keyMap;
    /**
     * Description of the selected list entry. drawMenu scrolls it when it is wider than its box.
     */
    private static String caption;

    /**
     * Byte length of each sound file, in file order. loadSounds reads exactly this many bytes per
     * sound, so /res/snd must hold no more sounds than there are entries here.
     */
    private static final int[] soundSizes = new int[]{18447, 6814};
    /**
     * Rows of sprite part numbers passed to uiSprite's panel, frame, cell and bar calls. For
     * example, row 12 is the status panel, with slots 3 and 4 holding its two bars, and row 13 is
     * the loading bar.
     */
    static final int[][] layouts;
    /**
     * Title of each drawMenu page, indexed by page number 0 to 9.
     */
    private static String[] menuLabels;
    /**
     * Option rows for showItemMenu, stored as (string id, action type) pairs. Row 5 holds the
     * battle commands with types 6 to 9, and the last pair of every row has type 0, which closes
     * the box.
     */
    private static short[][] dialogRows;
    /**
     * Row 0 supplies the label that getItemStats writes before each of an item's first four
     * values.
     */
    private static String[][] optionLabels;
    /**
     * -1 while no wipe is running. Otherwise it is the wipe position in pixels, from 0 up to twice
     * the screen width.
     */
    static int wipePos = -1;
    /**
     * Twenty strings. loadPayload fills them with the decimal forms of the first twenty big-endian
     * ints of the decrypted data, 80 bytes in all, and paint then runs decodeString over each one.
     */
    private static String[] verifyStrings;

    public GameCanvas()
    {
    }

    /**
     * Sets up input, the camera and 40 entity slots, then reads the resource files in a fixed
     * order. The fields of /res/cfg must be read in the order they are stored. Text renderers get
     * their sprites only after loadAnimations has created them. An exception is printed and skips
     * the rest of the loading. Resources come through openResource, so this has to run after
     * startup has set startedFlag.
     */
    public final void init()
    {
        int i;
        Device.initTouchAreas(touchLayouts);
        Camera.setViewport(Device.width, Device.height);
        // Entity table with 40 slots, each given its own new Unit here.
        Entity.allocate(40, 10);
        for(i = 0; i < 40; i++)
            Entity.setUnit(i, new Unit());

        for(i = 0; i < keyMap.length; i++)
            Device.mapKey(i, keyMap[i]);

        try
        {
            DataInputStream in = new DataInputStream(openResource(getClass(), "/res/cfg"));
            // Only the array is created here. loadGroups reads the text renderers against it while
            // it still holds nulls, which is why they are attached to their sprites only after
            // loadAnimations.
            sprites = new Sprite[spriteCount = in.readByte()];

            int l;
            l=in.readByte();
            imageCount=l;
            images = new Image[l];

            levelCount = in.readByte();
            // One bit per image and level; the read size scales with imageCount * levelCount.
            mapData = Geometry.readInts(in, imageCount * levelCount);
            // Templates, geometry and text renderer groups follow the bit set inside /res/cfg, so
            // this order must match the file layout.
            Entity.loadTemplates(in);
            Geometry.load(in);
            loadGroups(in);
            in.close();
            // Strings, animations and sounds each come from their own resource file.
            loadStrings();
            loadAnimations();
            loadSounds();
            for(i = 0; i < textRenderers.length; i++)
            {
                // Each renderer takes the sprite named by its first sprite id, and that sprite's
                // image is loaded at once.
                textRenderers[i].setSprite(sprites[textRenderers[i].spriteIds[0]]);
                loadImage(textRenderers[i].sprite.imageIndex);
            }

        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Reads /res/t: an unsigned 16-bit string count, then each string as an unsigned 16-bit length
     * followed by that many UTF-16 characters read with readChar.
     */
    private void loadStrings()
        throws IOException
    {
        DataInputStream in = new DataInputStream(openResource(getClass(), "/res/t"));
        int i = (strings = new String[in.readShort() & 0xffff]).length;
        for(int j = 0; j < i; j++)
        {
            int k = in.readShort() & 0xffff;
            for(int k1 = 0; k1 < k; k1++)
                charBuffer[k1] = in.readChar();

            strings[j] = new String(charBuffer, 0, k);
        }

        in.close();
    }

    /**
     * Creates one Sprite per slot of sprites from /res/a, in index order. spriteCount comes from
     * /res/cfg, so the two files must agree on it.
     */
    private void loadAnimations()
        throws IOException
    {
        DataInputStream in = new DataInputStream(openResource(getClass(), "/res/a"));
        for(int i = 0; i < spriteCount; i++)
        {
            sprites[i] = new Sprite();
            sprites[i].load(in);
        }

        in.close();
    }

    /**
     * Reads an unsigned byte count of text renderers, then reads each with TextRenderer.read. A
     * count of 0 leaves textRenderers unassigned.
     */
    private static void loadGroups(DataInputStream in)
        throws IOException
    {
        int j;
        if((j=in.readByte() & 0xff) > 0)
        {
            textRenderers = new TextRenderer[j];
            for(int i = 0; i < j; i++)
                textRenderers[i] = TextRenderer.read(in, sprites);

        }
    }

    /**
     * Loads an image the first time it is needed and leaves a cached entry alone. Image 0 is never
     * loaded from a file here.
     */
    public static void loadImage(int i)
    {
        if(images[i] == null && i != 0)
        {
            images[i] = Device.createImage("/res/i" + i + ".png");
        }
    }

    public static void unloadImage(int i)
    {
        images[i] = null;
    }

    /**
     * Runs loading step l for level i and returns the step reached; update adds one to it each
     * frame. Step 0 resets the selection and returns 9. Steps 10 to 9 + imageCount each load one
     * image the level needs. The next step reads /res/l<i> and returns 100, which ends loading, so
     * with 20 images the level file is read at step 30. An exception returns 0, which starts over.
     * Passing -1 runs every step at once.
     */
    private static int runLoadStep(int i, int l)
    {
        try
        {
            if(l == -1)
            {
                // The loop's j++ stands in for update's frame++, so the steps run 0, 10, 11 and so
                // on until 100.
                for(int j = 0; j <= 100; j++)
                    j = runLoadStep(i, j);

                return 100;
            }
            if(l == 0)
            {
                Unit.resetSelection();
                return 9;
            }
            if(l >= 10 && l < 10 + imageCount)
            {
                // Step 10 is image 0, step 11 is image 1, and so on.
                int img = l - 10;
                // mapData is a bit set of imageCount rows by levelCount levels. Image 3 on level 2
                // with levelCount 8 tests bit 3 * 8 + 2 = 26.
                if(Geometry.testBit(mapData, img * levelCount + i))
                    loadImage(img);
                return l;
            }
            if(l >= 10 + imageCount)
            {
                DataInputStream in = new DataInputStream(openResource(GameCanvas.class, "/res/l" + i));
                Camera.loadLevel(in);
                in.close();
                currentLevel = i;
                return 100;
            }
            else
            {
                return l;
            }
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    /**
     * Draws one frame for the current state, reads the keys pressed in it, and returns true. Every
     * case both paints and handles input. Transitions go through setState so that the next state
     * starts with no pending keys.
     */
    public final boolean update(Graphics graphics)
    {
        frame++;
        switch(state)
        {
            // Intro: a type 26 animation entity is placed at the centre of the screen.
            case 0:
                menuScene = Entity.create(26, 0, 0, 0);
                menuScene.placeAt(Device.centerX, Device.centerY, false);
                state = 1;
                break;
            case 1:
                Device.clearScreen(0xffffff);
                menuScene.draw(graphics, 0, 0);
                // Once the entity's alive flag is set, it switches to motion 1 and is centred
                // again, and state 2 waits for the flag once more.
                if(menuScene.alive)
                {
                    menuScene.setMotion(1, 15);
                    menuScene.placeAt(Device.centerX, Device.centerY, false);
                    state = 2;
                }
                break;
            case 2:
                Device.clearScreen(0xffffff);
                menuScene.draw(graphics, 0, 0);
                if(menuScene.alive)
                {
                    // Frees the intro image and entity before the sound prompt in state 15, so the
                    // memory is available for the menu assets.
                    images[menuScene.sprite.imageIndex] = null;
                    menuScene.halt(true);
                    menuScene = null;
                    System.gc();
                    setState(15, 0);
                }
                break;
            // Main menu with six entries, set by maxMenuIndex 6. moveCursor(3) accepts both
            // vertical and horizontal keys. Labels come from strings 13 to 18, and entry 2 has the
            // on or off word for sound appended.
            case 4:
            {
                moveCursor(3);
                Device.clearScreen(0);
                graphics.drawImage(splashImage, Device.centerX, 0, 17);
                String s = strings[13 + menuIndex];
                if(menuIndex == 2)
                    s += strings[soundOn ? 19 : 20];
                menuRect[0] = 0;
                menuRect[1] = Device.height - 25;
                menuRect[2] = Device.width;
                menuRect[3] = 25;
                menuRect[4] = 120;
                menuRect[5] = 0;
                // Screens taller than 160 pixels get a sprite panel for the label bar, and smaller
                // screens a flat bar 20 pixels high.
                if(Device.height > 160)
                    uiSprite.drawPanel(graphics, menuRect, layouts[4], 0, 17, null, menuRect, false, true);
                else
                {
                    graphics.setColor(0xe5d2c1);
                    graphics.fillRect(0, menuRect[1], Device.width, 20);
                }
                textRenderers[1].drawString(s, graphics, Device.centerX, menuRect[1] + 4, 17);
                // On confirm: 0 starts a new game, 1 continues from the save, and 2 toggles sound,
                // stopping or starting the menu music at once. 3 and 4 open the two text pages,
                // and 5 opens the exit prompt.
                if(Device.isPressed(32772))
                    switch(menuIndex)
                    {
                        case 0:
                            advanceStage(-3);
                            break;

                        case 1:
                            advanceStage(-2);
                            break;

                        case 2:
                            if(!(soundOn = !soundOn))
                                stopSound();
                            else
                                playSound(0, -1);
                            break;

                        case 3:
                            setState(9, 0);
                            break;

                        case 4:
                            setState(10, 0);
                            break;

                        case 5:
                            setState(13, 0);
                            break;
                    }
                break;
            }
            // Loading screen. Each frame runs one runLoadStep and shows frame as a percentage bar,
            // and the screen ends when a step returns 100.
            case 5:
                frame = runLoadStep(currentLevel, frame);
                Device.clearScreen(0);
                menuRect[0] = 0;
                menuRect[1] = Device.centerY;
                menuRect[2] = Device.width;
                menuRect[3] = 100;
                menuRect[4] = 100;
                menuRect[5] = 0;
                uiSprite.drawPanel(graphics, menuRect, layouts[13], 0, 17, null, menuRect, false, true);
                // The bar width grows with progress. On a 240-pixel screen at step 30 it is 240 *
                // 30 / 100 = 72 pixels.
                menuRect[2] = (menuRect[2] * frame) / 100;
                menuRect[1] += 2;
                menuRect[0]--;
                uiSprite.drawBar(graphics, layouts[13][3], menuRect, true, false, true);
                if(frame == 100)
                {
                    // Loading is done: the focus is reset, the level is started and the field
                    // state begins.
                    Unit.focusIndex = -1;
                    Camera.startLevel();
                    setState(7, 0);
                }
                break;
            // Level picker: confirm takes menuIndex as the level and shows the stage screen, and
            // 16389 goes back to the main menu.
            case 6:
                if(Device.isPressed(32772) || Device.isPressed(16390))
                {
                    currentLevel = menuIndex;
                    setState(14, 0);
                }
                else if(Device.isPressed(16389))
                    setState(4, 0);
                break;

            // Field: the camera draws the level, then the talk panel, battle interface, dialogs
            // and screen wipe are drawn on top in that order.
            case 7:
                // Keys are thrown away while the wipe runs, so nothing moves during the
                // transition.
                if(wipePos >= 0)
                    Device.clearKeys();
                Camera.draw(graphics);
                if(talkVisible)
                {
                    uiSprite.drawFrame(graphics, dialogRect, layouts[1], 36, null, rectTemp, -1);
                    graphics.setColor(0x6c3607);
                    menuList.paint(graphics);
                    Device.resetClip(graphics);
                    drawCaption("\u8df3\u8fc7", graphics, rectTemp, 40);
                    // A negative flags value means the line has no portrait. Otherwise bit 1 picks
                    // cursorSprite instead of arrowSprite, and the next value is the part to draw,
                    // either at the left edge or mirrored at the right edge.
                    if(Unit.dialogues[talkIndex][talkLine] >= 0)
                    {
                        Sprite sprite = (Unit.dialogues[talkIndex][talkLine] & 1) != 0 ? cursorSprite : arrowSprite;
                        if(portraitLeft)
                            sprite.drawPart(graphics, Unit.dialogues[talkIndex][talkLine + 1], 0, dialogRect[3] - dialogRect[5], false);
                        else
                            sprite.drawPart(graphics, Unit.dialogues[talkIndex][talkLine + 1], Device.width, dialogRect[3] - dialogRect[5], true);
                    }
                    // The more-text marker shows while text is still hidden or later triples
                    // remain. A talkLine of length - 3 is the last triple.
                    if(!menuList.isComplete() || talkLine < Unit.dialogues[talkIndex].length - 3)
                        uiSprite.drawPart(graphics, 85, Device.centerX, Device.height - 10, false);
                    // If text is still hidden, confirm reveals the next part. Once all of it is
                    // shown, confirm moves to the next triple, or ends the talk after the last
                    // one.
                    if(Device.isPressed(32769) || Device.isPressed(32772))
                        if(menuList.isComplete())
                            if(talkLine == Unit.dialogues[talkIndex].length - 3)
                                endTalk();
                            else
                            {
                                talkLine += 3;
                                menuList.clear();
                                // Two lines are revealed at a time, which matches the panel height
                                // set in openTalk.
                                menuList.revealLimit = menuList.lineHeight << 1;
                                menuList.showScrollbar = false;
                                menuList.addLine(strings[Unit.dialogues[talkIndex][talkLine + 2]]);
                                portraitLeft = (Unit.dialogues[talkIndex][talkLine] & 0x400) == 0;
                            }
                        else
                        {
                            menuList.scrollTo(menuList.scrollOffset + menuList.revealLimit);
                        }
                    // 16390 ends the talk at once and skips any remaining lines.
                    if(Device.isPressed(16390))
                        endTalk();
                }
                if(inBattle)
                {
                    Unit hero = Unit.getUnit(0, heroIndex);
                    switch(battleState)
                    {
                        // Confirm or input 63 opens the battle command box, row 5 of dialogRows,
                        // titled with the string id in the hero's stat 6.
                        case 0:
                            if(Device.isPressed(32772) || Device.isPressed(63))
                            {
                                showItemMenu(5, heroIndex, hero.getStat(6));
                                battleState = 1;
                            }
                            break;

                        case 1:
                            // Acts only after the dialog has closed, on the type of the chosen
                            // line. 0 returns to waiting, and 6 attacks an enemy. 7 and 8 open the
                            // skill or item list, which is state 17 on page 6 or 7. 9 defends and
                            // passes the turn to the next hero.
                            if(!dialogOpen)
                                switch(lastAction)
                                {
                                    case 0:
                                        battleState = 0;
                                        break;

                                    case 6:
                                        battleState = 2;
                                        targetsEnemies = true;
                                        targetIndex = Unit.firstAlive(1, false);
                                        targetUnit = Unit.getUnit(1, targetIndex);
                                        break;

                                    case 7:
                                    case 8:
                                        setState(17, 0);
                                        menuSelection = lastAction != 7 ? 7 : 6;
                                        battleState = 0;
                                        break;

                                    case 9:
                                        hero.defending = true;
                                        hero = nextHero(false);
                                        break;

                                    default:
                                        break;
                                }
                            break;

                        case 2:
                        {
                            // cycleSelection starts from 0 here, so a nonzero result only means an
                            // arrow key was pressed. The target then moves to the next living unit
                            // in that direction.
                            int i1 = cycleSelection(0, -2, 2, 3);
                            int k1 = targetsEnemies ? 1 : 0;
                            if(i1 != 0)
                            {
                                targetIndex = Unit.nextAlive(k1, targetIndex, i1, false);
                                targetUnit = Unit.getUnit(k1, targetIndex);
                            }
                            else
                            {
                                int l1;
                                // When input 63 is held and Unit.firstMovableIndex finds a unit,
                                // the first hit moves the target to that unit, and a hit on the
                                // current target confirms it.
                                if(Device.isHeld(63) && (l1 = Unit.firstMovableIndex(k1, false)) >= 0)
                                    if(targetIndex == l1)
                                        battleState = 3;
                                    else
                                    {
                                        targetIndex = l1;
                                        targetUnit = Unit.getUnit(k1, targetIndex);
                                    }
                            }
                            // Confirm or 16389 applies the action, and 16390 goes back to choosing
                            // a command.
                            if(Device.isPressed(32772) || Device.isPressed(16389))
                                battleState = 3;
                            else
                            if(Device.isPressed(16390))
                                battleState = 0;
                            break;
                        }

                        // Applies the chosen action once, then moves to state 4 to show its
                        // effect.
                        case 3:
                            hero.partner = targetUnit;
                            switch(lastAction)
                            {
                                // Attack: selectedItem 0 points the later itemData lookups at row
                                // 0.
                                case 6:
                                    selectedItem = 0;
                                    hero.hpDelta = 0;
                                    hero.executeCommand(3);
                                    break;

                                case 7:
                                    // Skill: the cost in slot 7 is taken from stat 13, and slot 0
                                    // becomes the HP change.
                                    hero.addStat(13, -Unit.itemData[selectedItem + 7]);
                                    hero.hpDelta = Unit.itemData[selectedItem];
                                    hero.executeCommand(2);
                                    break;

                                // Item: one is used up. Slot 0 is added to stat 8 and slot 1 to
                                // stat 13. A slot 6 value of -2 applies the item to every living
                                // member of the target group, and any other value only to the
                                // chosen target. A 25-frame timer drives the floating numbers.
                                case 8:
                                    if(lastAction == 8)
                                        Unit.addItem(selectedItem / 9, -1);
                                    hero.executeCommand(1);
                                    hero.actionTimer = 25;
                                    if(Unit.itemData[selectedItem + 6] == -2)
                                    {
                                        int l = targetsEnemies ? 1 : 0;
                                        for(int l4 = 0; l4 < Unit.unitCounts[l]; l4++)
                                        {
                                            Unit member = Unit.unitGroups[l][l4];
                                            if(member.getStat(8) > 0)
                                            {
                                                if(member != hero)
                                                    member.executeCommand(8);
                                                member.actionTimer = 25;
                                                member.hpDelta = Unit.itemData[selectedItem];
                                                member.lastOp = Unit.itemData[selectedItem + 1];
                                                member.addStat(8, member.hpDelta);
                                                member.addStat(13, member.lastOp);
                                            }
                                        }

                                    }
                                    else
                                    {
                                        if(targetUnit != hero)
                                            targetUnit.executeCommand(8);
                                        targetUnit.actionTimer = 25;
                                        targetUnit.hpDelta = Unit.itemData[selectedItem];
                                        targetUnit.lastOp = Unit.itemData[selectedItem + 1];
                                        targetUnit.addStat(8, targetUnit.hpDelta);
                                        targetUnit.addStat(13, targetUnit.lastOp);
                                    }
                                    break;
                            }
                            battleState = 4;
                            break;

                        case 4:
                            // The floating numbers follow the timer of the unit being changed: the
                            // target's when the action hurts, meaning an attack or a negative HP
                            // change, and the acting hero's otherwise.
                            if(Unit.itemData[selectedItem + 6] == -2)
                            {
                                int l2 = targetsEnemies ? 1 : 0;
                                for(int i3 = 0; i3 < Unit.unitCounts[l2]; i3++)
                                    if(Unit.unitGroups[l2][i3].getStat(8) > 0)
                                        drawStatChanges(graphics, Unit.unitGroups[l2][i3], lastAction != 8 && Unit.itemData[selectedItem] < 0 ? hero.partner.actionTimer : hero.actionTimer);

                            }
                            else
                            {
                                drawStatChanges(graphics, hero.partner, lastAction != 8 && (Unit.itemData[selectedItem] < 0 || selectedItem <= 0) ? hero.partner.actionTimer : hero.actionTimer);
                            }
                            // When the hero's action ends and every enemy is defeated, the reward
                            // screens open from the first hero. Otherwise the next hero acts, or
                            // the enemy turn begins.
                            if(hero.isActionDone())
                                if(Unit.isDefeated(1))
                                {
                                    battleState = 7;
                                    targetIndex = 0;
                                    selectedItem = 0;
                                    menuCursor = 0;
                                    Unit.setPartyAction(0, 7);
                                    Unit.collectRewards();
                                    showBattleResult(menuCursor, 0);
                                }
                                else
                                {
                                    hero = nextHero(false);
                                }
                            break;

                        // Enemy turn: the enemy at menuSelection starts command 3 against a random
                        // living party member.
                        case 5:
                        {
                            Unit enemy = Unit.getUnit(1, menuSelection);
                            enemy.executeCommand(3);
                            enemy.partner = Unit.randomUnit(0, false);
                            battleState = 6;
                            break;
                        }

                        case 6:
                        {
                            Unit enemy = Unit.getUnit(1, menuSelection);
                            // A slot 6 value of -2 shows numbers over every living party member,
                            // otherwise only over the enemy's partner.
                            if(Unit.itemData[selectedItem + 6] == -2)
                            {
                                int k3 = 0;
                                for(int k4 = 0; k4 < Unit.unitCounts[k3]; k4++)
                                    if(Unit.unitGroups[k3][k4].getStat(8) > 0)
                                        drawStatChanges(graphics, Unit.unitGroups[k3][k4], enemy.partner.actionTimer);

                            }
                            else
                            {
                                drawStatChanges(graphics, enemy.partner, enemy.partner.actionTimer);
                            }
                            // When the enemy is done and the whole party is defeated, the battle
                            // ends and Camera.exitTo gets -2, the same value that the
                            // finished-level branch below sends to state 12.
                            if(enemy.isActionDone())
                                if(Unit.isDefeated(0))
                                {
                                    Unit.leaveBattle(true);
                                    Camera.exitTo(-2);
                                }
                                else
                                {
                                    int j1 = Unit.nextAlive(1, menuSelection, 1, false);
                                    // A result not above menuSelection means nextAlive wrapped
                                    // around, so every enemy has acted. The party's turn then
                                    // starts from its first living hero.
                                    if(menuSelection < j1)
                                    {
                                        menuSelection = j1;
                                        battleState = 5;
                                    }
                                    else
                                    {
                                        battleState = 0;
                                        heroIndex = Unit.firstAlive(0, false);
                                        hero = Unit.getUnit(0, heroIndex);
                                        Unit.startTurn(0);
                                    }
                                    Unit.refreshParty(0);
                                    Unit.refreshParty(1);
                                }
                            break;
                        }

                        case 7:
                        {
                            // Each reward screen moves on after 30 frames or on confirm, counted
                            // in selectedItem. flag marks that the current screen is done.
                            boolean flag = false;
                            selectedItem++;
                            if(selectedItem > 30 || Device.isPressed(32772))
                            {
                                flag = true;
                                selectedItem = 0;
                            }
                            // targetIndex is reused as the reward phase: 0 for each hero's
                            // experience, 1 for money, 2 for item pairs, 3 to close and leave.
                            switch(targetIndex)
                            {
                                case 0:
                                    if(flag)
                                    {
                                        int j2;
                                        // Shows each living hero's experience in turn. After the
                                        // last hero the money screen opens and flag stays set,
                                        // which moves on to phase 1.
                                        if((j2 = Unit.nextAlive(0, menuCursor, 1, true)) > menuCursor)
                                        {
                                            menuCursor = j2;
                                            showBattleResult(j2, 0);
                                            flag = false;
                                        }
                                        else
                                        {
                                            showBattleResult(menuCursor, 1);
                                        }
                                    }
                                    break;

                                case 1:
                                    if(flag)
                                    {
                                        // With no item rewards, phase 1 adds one here and flag
                                        // adds another, so it goes straight from 1 to 3.
                                        if(Unit.rewardCount > 0)
                                        {
                                            menuCursor = 2;
                                            showBattleResult(2, 2);
                                        }
                                        else
                                        {
                                            targetIndex++;
                                        }
                                    }
                                    break;

                                case 2:
                                    if(flag)
                                    {
                                        // Item rewards are (id, count) pairs starting at index 2,
                                        // so the cursor steps by 2 while a pair is left.
                                        menuCursor += 2;
                                        // Pairs sit at offsets 2 and 3, 4 and 5, and so on. With
                                        // rewardCount 2 the cursor goes 2, then 4, then 6, which
                                        // fails 6 < 2 * 2 + 2. flag therefore stays set and phase
                                        // 3 follows.
                                        if(menuCursor < (Unit.rewardCount << 1) + 2)
                                        {
                                            showBattleResult(menuCursor, 2);
                                            flag = false;
                                        }
                                    }
                                    break;

                                case 3:
                                    // Closes the last box and starts the victory animation.
                                    closeDialog();
                                    battleState = 8;
                                    break;
                            }
                            if(flag)
                                targetIndex++;
                            break;
                        }

                        case 8:
                            Unit.playPartyAnimation(0, 8, 0);
                            // The party animation plays every frame, and the battle is left once
                            // selectedItem passes 15.
                            if(++selectedItem > 15)
                                Unit.leaveBattle(true);
                            break;
                    }
                    if(battleState < 3)
                    {
                        // While a command or target is being chosen, the cursor entity hovers 60
                        // pixels above the hero or the target.
                        if(battleState == 0 || battleState == 1)
                            menuScene.placeAt(hero.posX, hero.posY, false);
                        else
                            menuScene.placeAt(targetUnit.posX, targetUnit.posY, false);
                        menuScene.draw(graphics, -Camera.viewX, -Camera.viewY - 60);
                    }
                    // A status strip 50 pixels high across the top, split into thirds with one
                    // column per party member.
                    menuRect[0] = 0;
                    menuRect[1] = 0;
                    menuRect[2] = Device.width;
                    menuRect[3] = 50;
                    menuRect[4] = 0;
                    menuRect[5] = 0;
                    uiSprite.drawFrame(graphics, menuRect, layouts[11], 20, null, menuRect, -1);
                    // Column width, with l3 as the right edge of the current column. On a
                    // 240-pixel screen the columns are 0 to 80, 80 to 160 and 160 to 240.
                    int i2 = menuRect[2] / 3;
                    int l3 = menuRect[0] + i2;
                    for(int j3 = 0; j3 < Unit.unitCounts[0]; j3++)
                    {
                        Unit member = Unit.unitGroups[0][j3];
                        // A portrait cell is drawn only on screens at least 240 pixels wide, and
                        // the name moves right by the cell's width.
                        if(Device.width >= 240)
                        {
                            uiSprite.drawCell(graphics, member.getStat(7), menuRect, 20, null);
                            menuRect[0] += menuRect[4];
                        }
                        textRenderers[2].drawString(strings[member.getStat(6)], graphics, menuRect[0], menuRect[1], 20);
                        int i4 = menuRect[1];
                        menuRect[1] += textRenderers[2].getHeight();
                        menuRect[4] = l3 - menuRect[0];
                        menuRect[5] = 0;
                        uiSprite.drawPanel(graphics, menuRect, layouts[12], 0, 20, null, rectTemp, false, true);
                        int j4 = rectTemp[2];
                        rectTemp[1] += 2;
                        // The HP bar is stat 8 over stat 9 of the inner width, so 30 of 60 on a
                        // 70-pixel bar gives 35. The second bar does the same with stats 13 and
                        // 14.
                        rectTemp[2] = (member.getStat(8) * j4) / member.getStat(9);
                        rectTemp[1] += uiSprite.drawBar(graphics, layouts[12][3], rectTemp, true, false, true);
                        rectTemp[1] += 4;
                        rectTemp[2] = (member.getStat(13) * j4) / member.getStat(14);
                        uiSprite.drawBar(graphics, layouts[12][4], rectTemp, true, false, true);
                        // Puts back x, slot 4 and y for the next column, because the panel calls
                        // moved them.
                        menuRect[0] = l3;
                        menuRect[4] = 0;
                        menuRect[1] = i4;
                        l3 += i2;
                    }

                }
                if(dialogOpen)
                    drawDialogBox(graphics);
                if(wipePos >= 0)
                {
                    // screen wipe: alternating 8-pixel stripes slide in from both sides
                    wipePos += wipeStep;
                    Device.resetClip(graphics);
                    graphics.setColor(0);
                    // Enough 8-pixel rows to cover the height. A height of 220 gives (220 + 8) / 8
                    // = 28 rows, or 224 pixels.
                    int rows = (Device.height + 8) / 8;
                    // Even rows grow from the left and odd rows from the right until they meet at
                    // wipePos = width. After that the same rectangles keep sliding and uncover the
                    // screen.
                    for(int row = 0; row < rows; row++)
                        if((row & 1) == 0)
                            graphics.fillRect(wipePos - Device.width, row << 3, Device.width + wipeStep, 8);
                        else
                            graphics.fillRect(Device.width - wipePos, row << 3, Device.width + wipeStep, 8);

                    // The battle starts on the single frame where wipePos first reaches the width,
                    // and the wipe ends at twice the width. With width 240 and step 15, that is
                    // frame 16 and frame 32.
                    if(wipePos >= Device.width)
                        if(wipePos < Device.width + wipeStep)
                            Unit.trigger.startBattle();
                        else
                        if(wipePos >= Device.width << 1)
                        {
                            wipePos = -1;
                            Camera.active = true;
                        }
                }
                // An exit target inside 0..levelCount-1 loads that level directly. -2 goes to state
                // 12. Anything else ends the stage.
                if(Camera.finished)
                {
                    Camera.endLevel();
                    if(Camera.exitTarget >= 0 && Camera.exitTarget < levelCount)
                    {
                        currentLevel = Camera.exitTarget;
                        setState(5, 0);
                    }
                    else
                    if(Camera.exitTarget == -2)
                        setState(12, 0);
                    else
                    if(stage == stages.length - 1)
                    {
                        // Clearing the last stage moves stage past the end, so state 14 shows the
                        // closing text with no continue option.
                        stage++;
                        setState(14, 0);
                    }
                    else
                    {
                        // Any other stage moves on and enters the next stage through
                        // advanceStage(-1).
                        stage++;
                        advanceStage(-1);
                    }
                    break;
                }
                // Field input runs only when no battle, dialog or unit motion is active: 16389
                // opens the field menu, and confirm acts on Unit.interactTarget.
                if(!inBattle && !dialogOpen && !Unit.inMotion)
                {
                    if(Device.isPressed(16389))
                        setState(8, 0);
                    else if(Device.isPressed(32772) && Unit.interactTarget != null)
                        switch(Unit.interactTarget.type)
                        {
                            // Type 9 opens the shop, type 38 hands out a reward, and any other
                            // type starts the talk chosen by getKind.
                            case 9:
                            {
                                Unit.player.faceTo(Unit.interactTarget);
                                setState(16, 0);
                                break;
                            }
                            case 38:
                                Unit.rewardUnit(Unit.interactTarget);
                                break;
                            default:
                                Unit.player.faceTo(Unit.interactTarget);
                                openTalk(Unit.interactTarget.getKind());
                                break;
                        }
                }
                break;
            case 8:
                // Field menu with four pages, 0 to 3. Page 2 is plain text, scrolled with held
                // keys.
                drawMenu(graphics, menuSelection, 0, 3, true);
                if(menuSelection == 2)
                    handleSelectInput(itemList);
                // An open item dialog takes all input, so the page keys below are skipped that
                // frame.
                if(dialogOpen)
                {
                    drawDialogBox(graphics);
                    break;
                }
                switch(menuSelection)
                {
                    case 0:
                    case 1:
                        // Confirm on page 0 or 1 opens a dialog for the selected item offset when
                        // it is above 0. Page 0 offers unequip (row 0). Page 1 offers equip (row
                        // 1) when slot 6 is at least 1, and use (row 2) otherwise. The break
                        // leaves the switch before handleMenuInput runs.
                        if(Device.isPressed(32772))
                        {
                            int k2;
                            if((k2 = itemList.getSelectedValue(0)) > 0)
                            {
                                if(menuSelection == 0)
                                {
                                    showItemMenu(0, k2, Unit.itemData[k2 + 4]);
                                    break;
                                }
                                showItemMenu(Unit.itemData[k2 + 6] < 1 ? 2 : 1, k2, Unit.itemData[k2 + 4]);
                                break;
                            }
                        }
                        else if(Device.isPressed(16390) && Unit.unitCounts[0] > 1)
                        {
                            redraw = true;
                            forceMove = false;
                            heroIndex = Geometry.wrap(++heroIndex, Unit.unitCounts[0]);
                        }
                        handleMenuInput(itemList);
                        break;

                    // System page: 0 saves to record "zy1" and returns to the field with a
                    // message, and 1 opens the load prompt in state 19. 2 toggles soundOn, 3 opens
                    // text page state 9, and 4 opens the quit prompt in state 18.
                    case 3:
                        moveCursor(1);
                        if(Device.isPressed(32772))
                            switch(menuIndex)
                            {
                                case 0:
                                    Unit.saveGame("zy1", 2);
                                    setState(7, 0);
                                    showMessage("\u5df2\u4fdd\u5b58\u5f53\u524d\u6e38\u620f");
                                    break;

                                case 1:
                                    setState(19, 0);
                                    break;

                                case 2:
                                    soundOn = !soundOn;
                                    break;

                                case 3:
                                    setState(9, 0);
                                    break;

                                case 4:
                                    setState(18, 0);
                                    break;
                            }
                        break;
                }
                // 32771 and 32770 move a page forward or back, wrapping over the four pages.
                if(Device.isPressed(32771))
                {
                    menuSelection = Geometry.wrap(++menuSelection, 4);
                    redraw = true;
                    forceMove = true;
                }
                else if(Device.isPressed(32770))
                {
                    menuSelection = Geometry.wrap(--menuSelection, 4);
                    redraw = true;
                    forceMove = true;
                }
                else if(Device.isPressed(16389))
                    setState(7, 0);
                break;
            case 9:
            case 10:
                handleSelectInput(itemList);
                // State 9 shows page 8 and state 10 page 9. Back or confirm returns to the field
                // menu's system page, or to the main menu with the cursor on entry 3 or 4,
                // whichever opened the page.
                drawMenu(graphics, state != 9 ? 9 : 8, 0, 0, false);
                if(Device.isPressed(16389) || Device.isPressed(32772))
                    if(returnState == 8)
                    {
                        setState(returnState, 3);
                        menuSelection = 3;
                    }
                    else
                    {
                        setState(returnState, state != 9 ? 4 : 3);
                    }
                break;

            case 12:
                // Prompt over strings[31]: 16390 goes to the main menu, and 16389 reloads the
                // save.
                drawTextBox(graphics, strings[31], strings[35], strings[36]);
                if(Device.isPressed(16390))
                    setState(4, 0);
                else if(Device.isPressed(16389))
                    advanceStage(-2);
                break;

            case 13:
                // Exit prompt: 16389 clears Device.running.
                drawTextBox(graphics, strings[29], strings[35], strings[36]);
                if(Device.isPressed(16390))
                    setState(4, 0);
                else
                if(Device.isPressed(16389))
                    Device.running = false;
                break;

            case 14:
            {
                Device.clearScreen(0);
                // Stage screen: the titles come from strings 483 and 487 plus stage, and the body
                // from 479 plus stage. After the last stage, stage equals stages.length, so the
                // continue caption and keys are turned off.
                String s1 = strings[483 + stage];
                int k = 0;
                textRenderers[1].drawString(s1, graphics, Device.centerX, 8 + k, 17);
                s1 = strings[487 + stage];
                textRenderers[1].drawString(s1, graphics, Device.centerX, 24 + k, 17);
                if(Device.height > 160)
                {
                    uiSprite.drawPart(graphics, 87, Device.centerX - 60, 2, false);
                    uiSprite.drawPart(graphics, 87, Device.centerX + 60, 2, true);
                    k += 50;
                }
                else
                {
                    k += 30;
                }
                // The body starts 60 pixels down on tall screens and 40 on short ones.
                k += 10;
                menuRect[0] = 0;
                menuRect[1] = k;
                menuRect[2] = Device.width;
                menuRect[3] = Device.height - k;
                menuRect[4] = 0;
                menuRect[5] = 0;
                Device.resetClip(graphics);
                drawCaption("\u8fd4\u56de", graphics, menuRect, 36);
                if(stage != stages.length)
                    drawCaption("\u7ee7\u7eed", graphics, menuRect, 40);
                menuRect[4] = 0;
                menuRect[5] = 0;
                menuRect[3] -= 20;
                menuRect[2] -= 8;
                if(redraw)
                {
                    redraw = false;
                    layoutMenu(menuRect, 10);
                }
                // Auto-scroll: after a five-frame pause it scrolls one pixel per frame until
                // maxScroll. After that, held up or down keys scroll 4 pixels per frame.
                int word1 = frame < 5 ? 0 : frame - 5;
                if(word1 >= 0 && word1 <= itemList.maxScroll)
                    itemList.scrollTo(word1);
                else
                if(Device.isHeld(32768))
                    itemList.scroll(-4);
                else
                if(Device.isHeld(32769))
                    itemList.scroll(4);
                graphics.setColor(0xcc9534);
                itemList.paint(graphics);
                // Back goes to the main menu, and continue loads the level set by advanceStage.
                if(Device.isPressed(16389))
                    setState(4, 0);
                else if((Device.isPressed(16390) || Device.isPressed(32772)) && stage != stages.length)
                    setState(5, 0);
                break;
            }

            case 15:
                // Sound prompt at start: 16390 or confirm turns sound off, and 16389 turns it on.
                // Both go to the main menu, which starts the music only when sound is on.
                drawTextBox(graphics, strings[40], strings[35], strings[36]);
                if(Device.isPressed(16390) || Device.isPressed(32772))
                {
                    soundOn = false;
                    setState(4, 0);
                }
                else
                if(Device.isPressed(16389))
                {
                    soundOn = true;
                    setState(4, 0);
                }
                break;

            case 16:
                // Shop: page 4 lists the shop's stock and page 5 the inventory. Confirm on page 5
                // opens the sell row (row 4). On page 4 it opens the buy row (row 3) only when the
                // price in slot 7 is at most the gold.
                drawMenu(graphics, menuSelection, 4, 5, false);
                if(dialogOpen)
                {
                    drawDialogBox(graphics);
                    break;
                }
                switch(menuSelection)
                {
                    default:
                        break;

                    case 4:
                    case 5:
                        if(Device.isPressed(32772))
                        {
                            int i2;
                            if((i2 = itemList.getSelectedValue(0)) > 0)
                            {
                                if(menuSelection == 5)
                                {
                                    showItemMenu(4, i2, Unit.itemData[i2 + 4]);
                                    break;
                                }
                                if(Unit.itemData[i2 + 7] <= Unit.gold)
                                {
                                    showItemMenu(3, i2, Unit.itemData[i2 + 4]);
                                    break;
                                }
                            }
                        }
                        handleMenuInput(itemList);
                        break;
                }
                if(Device.isPressed(32771) || Device.isPressed(32770))
                {
                    // wrapRange with an upper bound of 6 keeps the page in 4 to 5, so either
                    // horizontal key switches page.
                    menuSelection = Geometry.wrapRange(++menuSelection, 4, 6);
                    redraw = true;
                    forceMove = true;
                }
                else if(Device.isPressed(16389))
                    setState(7, 0);
                break;

            case 17:
                // Battle list of skills (page 6) or usable items (page 7), opened from battle
                // state 1.
                drawMenu(graphics, menuSelection, menuSelection, menuSelection, false);
                handleMenuInput(itemList);
                if(Device.isPressed(32772) || Device.isPressed(16390))
                {
                    selectedItem = itemList.getSelectedValue(0);
                    Unit hero = Unit.getUnit(0, heroIndex);
                    // A skill needs stat 13 to be at least its cost, and items have no such check.
                    // On success, battleState 2 aims at the enemies for harmful choices and at the
                    // current hero otherwise.
                    if(menuSelection != 6 || hero.getStat(13) >= Unit.itemData[selectedItem + 7])
                    {
                        battleState = 2;
                        targetsEnemies = lastAction != 8 && (Unit.itemData[selectedItem] < 0 || selectedItem <= 0);
                        if(targetsEnemies)
                        {
                            targetIndex = Unit.firstAlive(1, false);
                            targetUnit = Unit.getUnit(1, targetIndex);
                        }
                        else
                        {
                            targetIndex = heroIndex;
                            targetUnit = Unit.getUnit(0, targetIndex);
                        }
                        setState(7, 0);
                    }
                }
                else
                if(Device.isPressed(16389))
                    setState(7, 0);
                break;

            case 18:
                // Quit prompt: 16389 ends the level and goes to the main menu, and 16390 returns
                // to the system page.
                drawTextBox(graphics, strings[32], strings[35], strings[36]);
                if(Device.isPressed(16389))
                {
                    Camera.endLevel();
                    setState(4, 0);
                }
                else if(Device.isPressed(16390))
                {
                    setState(8, 0);
                    menuSelection = 3;
                    menuIndex = 4;
                }
                break;

            case 19:
                // Load prompt: 16389 reloads the save, and 16390 returns to the system page.
                drawTextBox(graphics, strings[33], strings[35], strings[36]);
                if(Device.isPressed(16389))
                    advanceStage(-2);
                else
                if(Device.isPressed(16390))
                {
                    setState(8, 0);
                    menuSelection = 3;
                    menuIndex = 4;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Example traces. With -3, or with -2 when no save loads, the quest and flags are reset and
     * stage becomes 0. nextCommand is then set to -1 so the last branch also runs and shows the
     * stage screen for level stages[0][0]. With -2 and a save, the game goes straight to loading.
     * With -1 the current stage's first level is shown.
     */
    private static void advanceStage(int i)
    {
        nextCommand = i;
        // The save is read for every command, but its result only matters for -2.
        boolean flag = Unit.loadGame("zy1", 2, 1, null);
        if(nextCommand == -3 || nextCommand == -2 && !flag)
        {
            Unit.setQuest(-1, false);
            Unit.clearFlags();
            stage = 0;
            nextCommand = -1;
        }
        else if(nextCommand == -2)
        {
            // A loaded save supplies the stage and level from Unit.saveBuffer[1] and [2] and goes
            // straight to loading, skipping the stage intro.
            stage = Unit.saveBuffer[1];
            currentLevel = Unit.saveBuffer[2];
            setState(5, 0);
        }
        if(nextCommand == -1)
        {
            // Column 0 of each stages row is the level where that stage starts.
            currentLevel = stages[stage][0];
            setState(14, 0);
        }
    }

    /**
     * setState: the first time the main menu is entered, the shared interface objects are built.
     * Every call sets menuIndex from arg. The new state is stored only after the switch, so the
     * cases can still read the old one. Keys are cleared last, so the press that caused the change
     * is not seen again.
     */
    private static void setState(int newState, int arg) {
        if(newState == 4)
        {
            // Built once: the type 28 entity with its sprite as uiSprite, three more sprites with
            // their images, and itemList and menuList.
            if(menuScene == null)
            {
                menuScene = Entity.create(28, -1, 0, 0);
                uiSprite = menuScene.sprite;
                arrowSprite = sprites[Entity.spriteIndex(32)];
                loadImage(arrowSprite.imageIndex);
                cursorSprite = sprites[Entity.spriteIndex(33)];
                loadImage(cursorSprite.imageIndex);
                mainSprite = sprites[Entity.spriteIndex(36)];
                loadImage(mainSprite.imageIndex);
                itemList = new ItemList(128, uiSprite, textRenderers[0], Device.font);
                if(menuList == null)
                    menuList = new MenuPanel(20, 0, Device.font);
            }
        }
        menuIndex = arg;
        switch(newState)
        {
            default:
                break;

            // Main menu: frame is reset, six entries are set, the splash image is loaded once, and
            // the music is started.
            case 4:
                frame = 0;
                maxMenuIndex = 6;
                if(splashImage == null)
                    splashImage = Device.createImage("/res/splash.png");
                playSound(0, -1);
                Device.touchLayout = touchLayouts[1];
                break;

            case 12:
            case 13:
            case 15:
            case 18:
            case 19:
                // The prompt states rebuild their text on the next draw and use the confirmation
                // touch layout.
                dialogPending = true;
                Device.touchLayout = touchLayouts[0];
                break;

            case 6:
                maxMenuIndex = levelCount;
                break;

            case 7:
                Device.touchLayout = touchLayouts[3];
                break;

            case 8:
                menuSelection = 0;
                redraw = true;
                forceMove = true;
                heroIndex = 0;
                maxMenuIndex = 5;
                Device.touchLayout = touchLayouts[2];
                break;

            case 5:
                // Entering the loading screen stops the music and drops the splash image. frame
                // becomes -1, so the first update runs step 0.
                stopSound();
                splashImage = null;
                System.gc();
                frame = -1;
                break;

            case 11:
                if(bestLevel < currentLevel)
                {
                    bestLevel = currentLevel;
                    saveBuffer[0] = (byte)bestLevel;
                    Device.transferData("zy1", true, 1, saveBuffer, 0, 1);
                }
                break;

            case 9:
            case 10:
            case 14:
                redraw = true;
                // state still holds the previous value here, which is the screen to return to.
                returnState = state;
                frame = 0;
                Device.touchLayout = touchLayouts[2];
                break;

            case 17:
            case 16:
                // The shop and the battle list start on page 4. Battle state 1 overwrites this
                // with page 6 or 7 right after calling setState.
                menuSelection = 4;
                redraw = true;
                forceMove = true;
                break;
        }
        state = newState;
        Device.clearKeys();
    }

    /**
     * Mode bit 1 enables the vertical keys and bit 2 the horizontal keys. The cursor wraps over
     * maxMenuIndex entries.
     */
    private static void moveCursor(int i)
    {
        menuIndex = cycleSelection(menuIndex, 0, maxMenuIndex, i);
    }

    private void loadSounds()
    {
        try
        {
            currentSound = -1;
            // /res/snd holds an unsigned 16-bit sound count, one int that is read and ignored, and
            // then the sound bytes back to back.
            DataInputStream in = new DataInputStream(openResource(getClass(), "/res/snd"));
            int j = (players = new Player[in.readShort() & 0xffff]).length;
            soundData = new byte[j][];
            in.readInt();
            for(int i = 0; i < j; i++)
            {
                soundData[i] = new byte[soundSizes[i]];
                in.readFully(soundData[i]);
            }

            in.close();
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Plays sound i on a loop (loop count -1). j is not used. If the same sound is requested
     * again, its player is reused and restarted only if it has stopped. Otherwise the current
     * player is stopped and closed, and a new one is built from the stored bytes. Sounds 0 and 1
     * play as MIDI and the rest as WAV. Errors are printed and ignored.
     */
    public static void playSound(int i, int j)
    {
        int loopCnt = -1;
        if(soundOn)
        {
            try
            {
                // When the same sound is requested, its player is reused. It is only restarted when
                // it is not already playing.
                if(i == currentSound && players[i] != null)
                {
                    if(players[i].getState() != Player.STARTED)
                    {
                        players[i].setLoopCount(loopCnt);
                        players[i].start();
                    }
                    return;
                }
                stopSound();
                if(currentSound >= 0 && players[currentSound] != null)
                    players[currentSound].close();
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
                players[i] = Manager.createPlayer(bytearrayinputstream, i <= 1 ? "audio/midi" : "audio/x-wav");
                players[i].realize();
                players[i].setLoopCount(loopCnt);
                players[i].start();
                currentSound = i;
                bytearrayinputstream.close();
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the current player but keeps it and currentSound, so playSound can restart the same
     * sound without creating a new player. Errors are ignored.
     */
    public static void stopSound()
    {
        if(currentSound < 0)
            return;
        try
        {
            players[currentSound].stop();
        }
        catch(Exception _ex)
        {
        }
    }

    /**
     * Draws a full-screen menu for page i with a title, and arrows when the page range firstPage
     * to lastPage allows paging. When visible is true it also draws a row of four tabs. It then
     * fills in the page's content and paints itemList. Screens at most 220 pixels tall use a
     * compact title bar.
     */
    private static void drawMenu(Graphics g, int i, int firstPage, int lastPage, boolean visible)
    {
        int i1;
        boolean flag = Device.height <= 220;
        menuRect[0] = 0;
        menuRect[1] = 0;
        menuRect[2] = Device.width;
        menuRect[3] = Device.height;
        menuRect[4] = 0;
        menuRect[5] = 0;
        uiSprite.drawFrame(g, menuRect, layouts[5], 20, null, menuRect, -1);
        // After the full-screen frame, 2 pixels are kept free at the bottom.
        menuRect[3] -= 2;
        if(flag)
        {
            if(Device.height > 160)
            {
                menuRect[1] = -3;
                menuRect[3] += 3;
                menuRect[4] = 116;
                uiSprite.drawPanel(g, menuRect, layouts[4], 0, 17, null, null, false, true);
                menuRect[1] += 20;
                menuRect[3] -= 20;
                textRenderers[1].drawString(menuLabels[i], g, Device.centerX, 2, 17);
            }
            else
            {
                menuRect[1] += 16;
                menuRect[3] -= 16;
                textRenderers[1].drawString(menuLabels[i], g, Device.centerX, 2, 17);
            }
            i1 = menuRect[1];
        }
        else
        {
            uiSprite.drawPanel(g, menuRect, layouts[6], 0, 20, null, null, true, true);
            i1 = menuRect[1];
            menuRect[1] = 5;
            menuRect[4] = 116;
            uiSprite.drawPanel(g, menuRect, layouts[4], 0, 17, null, null, false, true);
            textRenderers[1].drawString(menuLabels[i], g, Device.centerX, 10, 17);
        }
        menuRect[1] = i1;
        if(firstPage < lastPage)
        {
            // page arrows on either side of the title
            menuScene.setMotion(35, 1024);
            // The left arrow shows when there is an earlier page, and the mirrored right arrow
            // when there is a later one.
            if(i > firstPage)
            {
                menuScene.setFlip(false, 0);
                menuScene.paintFrame(g, 4, flag ? -1 : 2);
            }
            if(i < lastPage)
            {
                menuScene.setFlip(true, 0);
                menuScene.paintFrame(g, Device.width - 4, flag ? -1 : 2);
            }
            menuScene.advance();
        }
        drawCaption("\u8fd4\u56de", g, menuRect, 36);
        if(i < 8)
        {
            // The bottom-right caption has text only on page 0 with more than one party member,
            // which matches the hero switch there.
            drawCaption(Unit.unitCounts[0] > 1 && i == 0 ? "\u89d2\u8272" : "", g, menuRect, 40);
            if(Device.height > 160)
            {
                menuRect[5] = 0;
                // The tab strip width leaves twice (slot 4 + 2) pixels free.
                menuRect[4] = menuRect[2] - ((menuRect[4] + 2) << 1);
                uiSprite.drawPanel(g, menuRect, layouts[2], 0, 33, null, rectTemp, true, true);
            }
            else
            {
                menuRect[3] -= menuRect[5];
            }
        }
        else
        {
            menuRect[3] -= menuRect[5];
        }
        if(Device.height > 160)
        {
            if(visible)
            {
                for(int i2 = 0; i2 < 4; i2++)
                {
                    // Each tab is a quarter of the strip, so a 200-pixel strip gives tabs at
                    // offsets 0, 50, 100 and 150. The selected tab is drawn with the part one
                    // lower.
                    rectTemp2[0] = rectTemp[0] + ((i2 * rectTemp[2]) >> 2);
                    rectTemp2[1] = rectTemp[1];
                    rectTemp2[2] = rectTemp[2] >> 2;
                    rectTemp2[3] = rectTemp[3];
                    uiSprite.drawCell(g, layouts[7][i2] + (i != i2 ? 0 : -1), rectTemp2, 3, null);
                    rectTemp2[2] += rectTemp2[0];
                    rectTemp2[3] += rectTemp2[1];
                    // rectTemp2 now holds the right and bottom edges instead of the size, ready
                    // for the hit test with isPointerIn.
                    if(!dialogOpen && Device.isPointerIn(rectTemp2) && i2 != i)
                    {
                        menuSelection = i2;
                        redraw = true;
                        forceMove = true;
                        // A tap on another tab switches page and draws the menu again from the
                        // start. The return stops this pass from drawing with rectangles that the
                        // new pass has already changed.
                        drawMenu(g, menuSelection, firstPage, lastPage, visible);
                        return;
                    }
                }
                // The description box is drawn on pages 0 and 1.
                if(i < 2)
                {
                    menuRect[4] = 0;
                    menuRect[5] = 0;
                    uiSprite.drawPanel(g, menuRect, layouts[3], 0, 36, null, textRect, true, true);
                }
            }
            else if(i < 8)
            {
                rectTemp[4] = 0;
                rectTemp[5] = 0;
                uiSprite.drawPanel(g, rectTemp, layouts[3], 0, 6, null, textRect, false, true);
            }
        }
        Unit hero = Unit.getUnit(0, heroIndex);
        switch(i)
        {
            default:
                break;

            // Status page: portrait, name and level. Taller screens also get stats 8 over 9, 13
            // over 14, 18, 23, and experience (stat 1) against expTable at the hero's level.
            case 0:
            {
                menuRect[4] = 0;
                menuRect[5] = flag ? 87 : 95;
                if(Device.height <= 160)
                    menuRect[5] = 25;
                uiSprite.drawFrame(g, menuRect, layouts[0], 20, null, rectTemp, 1);
                int i3;
                if(flag)
                {
                    i3 = 30;
                    if(Device.height <= 160)
                        i3 = 10;
                    rectTemp[1] -= 5;
                }
                else
                {
                    int j = rectTemp[0];
                    int j4 = rectTemp[1];
                    int i5 = rectTemp[2];
                    arrowSprite.drawPart(g, hero.getStat(5), j, j4 + rectTemp[3], false);
                    i3 = j + (i5 >> 1) - 10;
                    uiSprite.drawPart(g, 39, i3 + 18, rectTemp[1] + 25, false);
                }
                int k2 = i3 + 50;
                int j5 = rectTemp[1];
                textRenderers[2].drawString(strings[hero.getStat(6)], g, i3 + 18, j5 + 22, 33);
                int k5 = hero.getStat(0);
                textRenderers[1].drawString((new StringBuffer()).append("\u7b49\u7ea7 ").append(k5).toString(), g, k2, j5 + 20, 36);
                if(Device.height > 160)
                {
                    j5 += 27;
                    k2 = i3;
                    textRenderers[1].drawString((new StringBuffer()).append("\u5175\u529b : ").append(hero.getStat(8)).append("|").append(hero.getStat(9)).toString(), g, k2, j5, 20);
                    j5 += 13;
                    textRenderers[1].drawString((new StringBuffer()).append("\u7b56\u529b : ").append(hero.getStat(13)).append("|").append(hero.getStat(14)).toString(), g, k2, j5, 20);
                    j5 += 13;
                    textRenderers[1].drawString((new StringBuffer()).append("\u6b66\u529b : ").append(hero.getStat(18)).toString(), g, k2, j5, 20);
                    j5 += 13;
                    textRenderers[1].drawString((new StringBuffer()).append("\u9632\u5fa1 : ").append(hero.getStat(23)).toString(), g, k2, j5, 20);
                    j5 += 13;
                    // At a level past the end of expTable, the next-level value shows as 0.
                    textRenderers[1].drawString((new StringBuffer()).append("\u7ecf\u9a8c : ").append(hero.getStat(1)).append("|").append(k5 < Unit.expTable.length ? (int) Unit.expTable[k5] : 0).toString(), g, k2, j5, 20);
                    if(!flag)
                    {
                        uiSprite.drawPart(g, 83, rectTemp[0] - 20, rectTemp[1], false);
                        uiSprite.drawPart(g, 83, rectTemp[0] + rectTemp[2] + 20, rectTemp[1], true);
                    }
                }
                break;
            }

            case 1:
            case 4:
            case 5:
            case 6:
                menuRect[4] = 0;
                menuRect[5] = 25;
                uiSprite.drawFrame(g, menuRect, layouts[0], 20, null, rectTemp, 1);
                if(!flag)
                {
                    uiSprite.drawPart(g, 83, rectTemp[0] - 20, rectTemp[1], false);
                    uiSprite.drawPart(g, 83, rectTemp[0] + rectTemp[2] + 20, rectTemp[1], true);
                }
                // Page 6 shows the hero's stat 13 over 14, and the other pages in this group show
                // the gold.
                if(i == 6)
                {
                    textRenderers[1].drawString("\u7b56\u529b: ", g, rectTemp[0] + 15, rectTemp[1] + 6, 20);
                    textRenderers[0].drawString((new StringBuffer()).append(hero.getStat(13)).append("|").append(hero.getStat(14)).toString(), g, rectTemp[0] + 55, rectTemp[1] + 6, 20);
                }
                else
                {
                    textRenderers[1].drawString("\u91d1\u94b1: ", g, rectTemp[0] + 15, rectTemp[1] + 6, 20);
                    textRenderers[0].drawString((new StringBuffer()).append(Unit.gold).append(" $").toString(), g, rectTemp[0] + 55, rectTemp[1] + 6, 20);
                }
                break;

            case 2:
            case 8:
            case 9:
                menuRect[4] = 0;
                menuRect[5] = 0;
                uiSprite.drawFrame(g, menuRect, layouts[0], 20, null, menuRect, -1);
                g.setColor(0x6c3607);
                break;

            case 3:
            {
                menuRect[4] = 0;
                menuRect[5] = 0;
                uiSprite.drawFrame(g, menuRect, layouts[0], 20, null, menuRect, -1);
                int height = menuRect[3];
                int lineHeight = textRenderers[1].getHeight();
                int k3 = 6;
                // The five entries, strings 22 to 26, are centred as a block. With a height of 200
                // and a line height of 14, (14 + 6) * 5 = 100, so the first entry starts 50 pixels
                // below the top.
                int l3 = height - ((lineHeight + k3) * 5);
                int l4 = menuRect[1] + (l3 >> 1);
                for(int l5 = 0; l5 < 5; l5++)
                {
                    String s = strings[l5 + 22];
                    if(l5 == 2)
                        s += strings[soundOn ? 19 : 20];
                    textRenderers[1].drawString(s, g, Device.centerX, l4, 17);
                    if(menuIndex == l5)
                    {
                        int i6 = lineHeight >> 1;
                        uiSprite.drawPart(g, 86, Device.centerX - 50, l4 + i6, false);
                    }
                    // A tap on a row selects it, and a tap on the row already selected posts
                    // confirm, 16388.
                    if(!dialogOpen && Device.isPointerInBox(Device.centerX - 60, l4, Device.centerX + 60, l4 + 20))
                    {
                        if(menuIndex == l5)
                            Device.postKey(2, 16388);
                        menuIndex = l5;
                    }
                    l4 += textRenderers[1].getHeight() + 6;
                }

                break;
            }
        }
        // The item list is rebuilt only here, once the content rectangle is final.
        if(redraw)
        {
            redraw = false;
            layoutMenu(menuRect, i);
        }
        itemList.paint(g);
        // Input 63 confirms on text pages 8 and 9. On the list pages other than 2 and 3 it
        // confirms only when the pointer is on a list entry.
        if(!dialogOpen && Device.isPressed(63))
            if(i == 8 || i == 9)
                Device.postKey(2, 16388);
            else
            if(i != 2 && i != 3 && itemList.hitTest(Device.pointerX, Device.pointerY))
                Device.postKey(2, 16388);
        if(Device.height > 160 && i < 8 && i != 2 && i != 3)
        {
            // scrolling description of the selected entry
            g.setClip(textRect[0], textRect[1], textRect[2], textRect[3]);
            g.setColor(0x6c3607);
            int k = textRect[2];
            // The scroll offset is 0 when the caption fits. Otherwise it counts down from the box
            // width to minus the caption width, repeating every captionWidth + box width frames. A
            // 100-pixel box and a 250-pixel caption give a 350-frame cycle running from 100 down
            // to -249.
            int l1 = captionWidth <= k ? 0 : k - (frame % (captionWidth + k));

            g.drawString(caption, textRect[0] + l1, textRect[1] + 4, 20);
        }
    }

    /**
     * Shrinks the rectangle by 2 pixels on each side and refills itemList for page i. Entry values
     * are item index * 9. The second value is the count for inventory items, -2 for skills, -1 for
     * shop stock and 0 for equipment.
     */
    private static void layoutMenu(int ai[], int i)
    {
        ai[0] += 2;
        ai[2] -= 4;
        ai[1] += 2;
        ai[3] -= 4;
        itemList.spacing = 16;
        itemList.left = ai[0];
        itemList.top = ai[1];
        itemList.width = ai[2];
        itemList.height = ai[3];
        itemList.clear();
        itemList.textMode = false;
        Unit hero = Unit.getUnit(0, heroIndex);
        switch(i)
        {
            case 0:
                itemList.addItem(hero.equippedItem(2), 0);
                itemList.addItem(hero.equippedItem(3), 0);
                itemList.addItem(hero.equippedItem(4), 0);
                break;
            case 2:
                itemList.textMode = true;
                int j2;
                if((j2 = Unit.currentQuest()) == -1)
                {
                    itemList.anchor = 17;
                    itemList.addLine(strings[450]);
                }
                else
                {
                    // Quest q uses strings 451 + 2q and 452 + 2q, with a blank line between them,
                    // so quest 3 uses 457 and 458. Quest -1 shows strings[450].
                    itemList.addLine(strings[451 + (j2 << 1)]);
                    itemList.addLine("");
                    itemList.addLine(strings[452 + (j2 << 1)]);
                }
                break;

            case 10:
                itemList.textMode = true;
                itemList.anchor = 17;
                itemList.addLine(strings[479 + stage]);
                break;

            case 1:
            case 5:
                itemList.showScrollbar = false;
                for(int k = 0; k < Unit.inventory.length; k++)
                    if(Unit.inventory[k] > 0)
                        itemList.addItem(k * 9, Unit.inventory[k]);

                break;

            case 6:
                itemList.showScrollbar = false;
                for(int l = 0; l < hero.attributes[29]; l++)
                    itemList.addItem(hero.attributes[l + 30] * 9, -2);

                break;

            case 4:
                itemList.showScrollbar = false;
                for(int i1 = 0; i1 < Unit.shopItems.length; i1++)
                    itemList.addItem(Unit.shopItems[i1] * 9, -1);

                break;

            case 7:
                itemList.showScrollbar = false;
                // The battle item list shows only owned items whose slot 6 is 0.
                for(int j1 = 0; j1 < Unit.inventory.length; j1++)
                    if(Unit.inventory[j1] > 0 && Unit.itemData[j1 * 9 + 6] == 0)
                        itemList.addItem(j1 * 9, Unit.inventory[j1]);

                break;

            case 8:
            case 9:
                itemList.textMode = true;
                itemList.anchor = 17;
                itemList.addLine(menuTexts[i - 8]);
                break;
        }
        itemList.layout();
        // List pages 0 to 7 either select the first entry or keep the previous selection, then
        // refresh the description. Text pages 8 to 10 have no selection and start at the top.
        if(i < 8 || i > 10)
        {
            int i3;
            if(forceMove)
                i3 = 0;
            else
                i3 = itemList.selectedIndex;
            itemList.select(i3, false);
            updateHint(itemList);
        }
        else
        {
            itemList.selectedIndex = -1;
            itemList.scrollTo(0);
        }
    }

    private static void drawCaption(String s, Graphics g, int ai[], int i)
    {
        // 36 and 40 equal the standard Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT, which are
        // used for the left and right captions. The text is centred in the returned cell with
        // anchor 3, HCENTER|VCENTER.
        uiSprite.drawCell(g, 12, ai, i, rectTemp);
        textRenderers[1].drawString(s, g, rectTemp[0] + (rectTemp[2] >> 1), rectTemp[1] + (rectTemp[3] >> 1), 3);
    }

    /**
     * Moves one entry per press and refreshes the description. The early return means that if both
     * keys are pressed in the same frame, only up counts.
     */
    private static void handleMenuInput(MenuPanel panel)
    {
        if(Device.isPressed(32768))
        {
            panel.moveSelection(-1);
            updateHint(panel);
            return;
        }
        if(Device.isPressed(32769))
        {
            panel.moveSelection(1);
            updateHint(panel);
        }
    }

    /**
     * Scrolls 4 pixels per frame while a key is held, for text pages that have no selection.
     */
    private static void handleSelectInput(MenuPanel panel)
    {
        if(Device.isHeld(32768))
        {
            panel.scroll(-4);
            return;
        }
        if(Device.isHeld(32769))
            panel.scroll(4);
    }

    private static void updateHint(MenuPanel panel)
    {
        int i = panel.selectedIndex;
        short word0;
        // The description string id is in slot 5 of the selected entry's item row. A missing
        // selection or an id of -1 gives an empty caption.
        caption = i == -1 ? "" : (word0 = Unit.itemData[panel.getValue(i, 0) + 5]) == -1 ? "" : strings[word0];
        int j = caption.length();
        captionWidth = 0;
        // The width is summed character by character with Device.font, for the scroll cycle in
        // drawMenu.
        for(i = 0; i < j; i++)
            captionWidth += Device.font.charWidth(caption.charAt(i));

    }

    /**
     * Opens option row i for the item at offset j, titled by string k, or untitled when k is
     * negative. Rows 1 and 2, equip and use, get the hero picker. Passing selection 0 makes a
     * narrow, selectable box.
     */
    private static void showItemMenu(int i, int j, int k)
    {
        itemBase = j;
        int i2;
        // Each dialogRows row is (string id, action type) pairs, so the line count is half its
        // length. It must not exceed 8, the size of dialogLines.
        for(i2 = 0; i2 < dialogRows[i].length; i2 += 2)
        {
            dialogLines[i2 >> 1] = strings[dialogRows[i][i2]];
            dialogTypes[i2 >> 1] = (byte)dialogRows[i][i2 + 1];
        }

        // i2 has stepped past the last pair, so i2 >> 1 is the line count.
        openDialog(i2 >> 1, k >= 0 ? strings[k] : null, 0, i == 1 || i == 2);
    }

    /**
     * Sets up and opens a dialog of n lines with an optional title. It pauses the camera and
     * resets lastAction to -1 and pickedHero to 0.
     */
    private static void openDialog(int n, String titleStr, int selection, boolean heroPicker)
    {
        // Keys are cleared so that the press that opened the box cannot also confirm it.
        Device.clearKeys();
        dialogTitle = titleStr;
        lineCount = n;
        dialogHasPicker = heroPicker;
        // The height is one line per text line plus the title, plus 15. Three lines with a title
        // at line height 16 give 4 * 16 + 15 = 79.
        dialogRect[3] = (lineCount + (titleStr==null ? 0 : 1)) * itemList.lineHeight + 15;
        // Selectable boxes are 128 pixels wide, and message boxes (selection -1) span the full
        // screen width.
        dialogRect[2] = selection >= 0 ? 128 : Device.width;
        dialogRect[0] = Device.centerX - (dialogRect[2] >> 1);
        dialogRect[1] = Device.centerY - (dialogRect[3] >> 1);
        dialogRect[4] = 0;
        dialogRect[5] = 0;
        dialogOpen = true;
        selectedLine = selection;
        lastAction = -1;
        pickedHero = 0;
        Camera.active = false;
    }

    /**
     * Builds a reward message of kind k: 0 is hero i's experience, 1 the money, and 2 the item
     * pair at Unit.rewards[i] and [i + 1]. The reward is applied as it is shown, and the message
     * always opens as a plain box.
     */
    private static void showBattleResult(int i, int k)
    {
        int n;
        switch(k)
        {
            default:
                n = 0;
                break;

            case 0:
                Unit hero = Unit.unitGroups[0][i];
                dialogTitle = strings[hero.getStat(6)];
                // Experience is split by integer division over Unit.unitCounts[0], so 100 over 3
                // gives 33 each.
                n = Unit.rewards[0] / Unit.unitCounts[0];
                byte i1 = 0;
                dialogLines[i1++] = (new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c").append(n).append("\u70b9").toString();
                // k is reused: a positive value is the new level, and then the skill for that
                // level, where -1 means none.
                if((k = hero.addExperience(n)) > 0)
                {
                    dialogLines[i1++] = (new StringBuffer()).append("\u5347\u7ea7\u5230").append(k).append("\u7ea7").toString();
                    if((k = hero.skillForLevel(k)) >= 0)
                    {
                        hero.addSkill(k);
                        dialogLines[i1++] = (new StringBuffer()).append("\u5b66\u4f1a\u6280\u80fd:").append(getItemName(k * 9)).toString();
                    }
                }
                n = i1;
                break;

            case 1:
                dialogTitle = null;
                n = 1;
                dialogLines[0] = (new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1").append(Unit.rewards[1]).append("\u4e24").toString();
                // Gold is added when this screen is shown.
                Unit.gold += Unit.rewards[1];
                break;

            case 2:
                dialogTitle = null;
                n = 1;
                dialogLines[0] = (new StringBuffer()).append("\u83b7\u5f97:").append(getItemName(Unit.rewards[i] * 9)).append("x").append(Unit.rewards[i + 1]).toString();
                // The item pair is added to the inventory when this screen is shown.
                Unit.addItem(Unit.rewards[i], Unit.rewards[i + 1]);
                break;
        }
        openDialog(n, dialogTitle, -1, false);
    }

    public static void showTaskUpdate(int i)
    {
        dialogTitle = "\u4efb\u52a1\u66f4\u65b0";
        dialogLines[0] = strings[451 + (i << 1)];
        openDialog(1, dialogTitle, -1, false);
    }

    public static void showMessage(String s)
    {
        dialogLines[0] = s;
        openDialog(1, null, -1, false);
    }

    /**
     * Draws the open dialog each frame and handles its input. Touch input posts key codes, the
     * horizontal keys step the hero picker, and confirm applies the selected line's action type
     * and closes the box.
     */
    private static void drawDialogBox(Graphics g)
    {
        boolean flag = false;
        Device.resetClip(g);
        uiSprite.drawFrame(g, dialogRect, layouts[10], 20, null, rectTemp, -1);
        int j = rectTemp[0] + (rectTemp[2] >> 1);
        int k = rectTemp[1] + 2;
        if(dialogTitle != null)
            if(Device.height < 128)
            {
                // On screens below 128 pixels tall the title is not drawn, and only a 10-pixel gap
                // is left.
                k += 10;
            }
            else
            {
                g.setColor(0);
                g.drawString(dialogTitle, j, k, 17);
                k += itemList.lineHeight;
            }
        g.setColor(0x6c3607);
        for(int i = 0; i < lineCount; i++)
        {
            // Plain boxes centre their lines. Picker boxes align lines to the left and add "<",
            // the picked hero's name and ">".
            if(!dialogHasPicker)
            {
                g.drawString(dialogLines[i], j, k, 17);
            }
            else
            {
                g.drawString(dialogLines[i], rectTemp[0] + 10, k, 20);
                byte byte1;
                // Line types 1 (equip) and 3 (use) carry the hero picker; pickedHero cycles through
                // heroes.
                if((byte1 = dialogTypes[i]) == 1 || byte1 == 3)
                {
                    g.drawString("<", rectTemp[0] + 60, k, 24);
                    g.drawString(">", rectTemp[0] + 100, k, 20);
                    g.drawString(strings[Unit.getUnit(0, pickedHero).getStat(6)], rectTemp[0] + 80, k, 17);
                    if(selectedLine == i)
                    {
                        flag = true;
                        // A tap on "<" or ">" steps the picker; only a tap left of them confirms.
                        if(Device.isPointerInBox(rectTemp[0] + 40, k, rectTemp[0] + 62, k + 20))
                            Device.postKey(2, 16386);
                        else if(Device.isPointerInBox(rectTemp[0] + 98, k, rectTemp[0] + 120, k + 20))
                            Device.postKey(2, 16387);
                    }
                }
            }
            if(selectedLine == i)
            {
                int il = itemList.lineHeight >> 1;
                uiSprite.drawPart(g, 86, rectTemp[0], k + il, false);
            }
            // A message box with no selection closes on a tap anywhere inside it.
            if(selectedLine < 0)
            {
                if(Device.isTappedIn(dialogRect))
                    Device.postKey(2, 16388);
            }
            else
            if(Device.isPointerInBox(rectTemp[0], k, rectTemp[0] + rectTemp[2], k + 20))
            {
                // A tap on the selected row confirms it. On a picker row, only a tap left of x +
                // 40 confirms, because the arrow areas step the picker.
                if(selectedLine == i && (!flag || Device.pointerX < rectTemp[0] + 40))
                    Device.postKey(2, 16388);
                selectedLine = i;
            }
            k += itemList.lineHeight;
        }

        // The vertical keys move the selection and wrap over lineCount lines.
        if(selectedLine >= 0)
            selectedLine = cycleSelection(selectedLine, 0, lineCount, 1);
        // The picker steps through living heroes only, in both directions.
        if(flag)
            if(Device.isPressed(32771))
                pickedHero = Unit.nextAlive(0, pickedHero, 1, true);
            else
            if(Device.isPressed(32770))
                pickedHero = Unit.nextAlive(0, pickedHero, -1, true);
        // Confirm applies the selected line's type and closes the box. A message box just closes.
        if(Device.isPressed(32772))
        {
            if(selectedLine >= 0)
            {
                byte byte0 = dialogTypes[selectedLine];
                Unit hero = Unit.getUnit(0, heroIndex);
                lastAction = byte0;
                short word0;
                switch(byte0)
                {
                    default:
                        break;

                    // Equip: the slot is the item's slot 6 value plus 1, so slot 1 maps to stat 2.
                    // Any item already in that stat goes back to the inventory, the new item index
                    // is stored, one copy is removed, and the stats are recalculated.
                    case 1:
                        Unit wearer = Unit.getUnit(0, pickedHero);
                        word0 = Unit.itemData[itemBase + 6];
                        int equipped;
                        if((equipped = wearer.getStat((word0 + 2) - 1)) != 0)
                            Unit.addItem(equipped, 1);
                        wearer.setStat((word0 + 2) - 1, itemBase / 9);
                        Unit.addItem(itemBase / 9, -1);
                        wearer.recalcStats(false, true);
                        break;

                    // Unequip works on the hero shown in the menu, not on the picked hero, and
                    // returns the item to the inventory.
                    case 2:
                        hero.setStat((Unit.itemData[itemBase + 6] + 2) - 1, 0);
                        Unit.addItem(itemBase / 9, 1);
                        hero.recalcStats(false, true);
                        break;

                    // Use: only positive HP (slot 0) or stat 13 (slot 1) amounts are applied, and
                    // one copy is used up.
                    case 3:
                        Unit user = Unit.getUnit(0, pickedHero);
                        if((word0 = Unit.itemData[itemBase]) > 0)
                            user.addStat(8, word0);
                        if((word0 = Unit.itemData[itemBase + 1]) > 0)
                            user.addStat(13, word0);
                        Unit.addItem(itemBase / 9, -1);
                        break;

                    // Buy: pays the price in slot 7 only when the gold covers it.
                    case 4:
                        if((word0 = Unit.itemData[itemBase + 7]) <= Unit.gold)
                        {
                            Unit.gold -= word0;
                            Unit.addItem(itemBase / 9, 1);
                        }
                        break;

                    // Sell: returns half the price with integer division, so a price of 25 pays
                    // 12.
                    case 5:
                        word0 = Unit.itemData[itemBase + 7];
                        Unit.gold += word0 / 2;
                        Unit.addItem(itemBase / 9, -1);
                        break;
                }
                // Every action type except 0 rebuilds the list but keeps its selection.
                if(byte0 != 0)
                {
                    redraw = true;
                    forceMove = false;
                }
            }
            closeDialog();
        }
    }

    /**
     * Returns i moved one step by the keys selected in mode l: bit 1 for up and down, bit 2 for
     * left and right. When keys of both kinds are pressed in one frame, the horizontal key
     * decides.
     */
    private static int cycleSelection(int i, int j, int k, int l)
    {
        int i1;
        i1 = 0;
        if((l & 1) != 0)
            if(Device.isPressed(32768))
                i1 = -1;
            else
            if(Device.isPressed(32769))
                i1 = 1;
        if((l & 2) != 0)
            if(Device.isPressed(32770))
                i1 = -1;
            else
            if(Device.isPressed(32771))
                i1 = 1;
        // wrapRange wraps into j to k, the same bounds moveCursor passes as 0 and the entry count.
        if(i1 != 0)
            i = Geometry.wrapRange(i + i1, j, k);
        return i;
    }

    /**
     * Starts dialogue row dialogue with its first triple and pauses the camera. It then swaps in
     * the talk touch layout, which endTalk restores.
     */
    public static void openTalk(int dialogue)
    {
        talkVisible = true;
        Camera.active = false;
        talkIndex = dialogue;
        talkLine = 0;
        dialogRect[0] = 0;
        dialogRect[1] = 0;
        dialogRect[2] = Device.width;
        dialogRect[3] = Device.height;
        dialogRect[4] = 0;
        // The text panel at the bottom is two lines plus 30 pixels high.
        dialogRect[5] = (itemList.lineHeight << 1) + 30;
        // The text area is inset 8 pixels from the sides, starts 6 pixels into the panel and is
        // two lines tall.
        menuList.setBounds(dialogRect[0] + 8, (dialogRect[3] - dialogRect[5]) + 6, dialogRect[2] - 16, itemList.lineHeight << 1, 0);
        menuList.clear();
        menuList.revealLimit = menuList.lineHeight << 1;
        menuList.showScrollbar = false;
        menuList.addLine(strings[Unit.dialogues[talkIndex][2]]);
        portraitLeft = (Unit.dialogues[talkIndex][0] & 0x400) == 0;
        // The field's touch layout is saved here and restored by endTalk. A second openTalk
        // before endTalk would overwrite the saved one.
        Device.savedTouchLayout = Device.touchLayout;
        Device.touchLayout = touchLayouts[4];
    }

    private static void endTalk()
    {
        talkVisible = false;
        Camera.active = true;
        Device.touchLayout = Device.savedTouchLayout;
    }

    /**
     * Enters or leaves battle mode. The second argument is not used. The turn, reward cursor and
     * hero index start at 0, and the cursor entity switches to motion 82.
     */
    public static void setBattleMode(boolean on, int unused)
    {
        inBattle = on;
        menuCursor = 0;
        battleState = 0;
        heroIndex = 0;
        menuScene.setMotion(82, 0);
    }

    private static void closeDialog()
    {
        dialogOpen = false;
        Camera.active = true;
    }

    /**
     * Draws the floating HP change (green for a gain, red for a loss) and the stat 13 change in
     * blue, 30 pixels below it. Each is drawn twice, one pixel apart, to look bold. The text sits
     * lower by the timer value i, so a falling timer lifts it, and nothing is drawn once i is 0.
     */
    private static void drawStatChanges(Graphics g, Unit unit, int i)
    {
        if(unit == null || i <= 0)
        {
            return;
        }
        else
        {
            // Units with myTurn set get their text 25 pixels left of their x position, and others
            // 10 pixels.
            int i1 = unit.posX - Camera.viewX + (unit.myTurn ? -25 : -10);
            int j = (unit.posY - Camera.viewY) - 25 - 30 + i;
            if(unit.hpDelta != 0)
            {
                g.setColor(unit.hpDelta >= 0 ? 65280 : 0xff0000);
                String s = (unit.hpDelta >= 0 ? "+" : "") + unit.hpDelta;
                g.drawString(s, i1, j, 20);
                g.drawString(s, i1 + 1, j, 20);
            }
            if(unit.lastOp != 0)
            {
                g.setColor(0xff);
                String s1 = (unit.lastOp >= 0 ? "+" : "") + unit.lastOp;
                g.drawString(s1, i1, j + 30, 20);
                g.drawString(s1, i1 + 1, j + 30, 20);
            }
            return;
        }
    }

    /**
     * Passes the turn to the next living hero, or when nextAlive wraps, starts the enemy turn with
     * the first living enemy. The argument is not used. Both groups are refreshed before the
     * current hero is returned.
     */
    private static Unit nextHero(boolean flag)
    {
        int i;
        if((i = Unit.nextAlive(0, heroIndex, 1, false)) <= heroIndex)
        {
            heroIndex = 0;
            menuSelection = Unit.firstAlive(1, false);
            battleState = 5;
        }
        else
        {
            battleState = 0;
            heroIndex = i;
        }
        Unit.refreshParty(1);
        Unit.refreshParty(0);
        return Unit.getUnit(0, heroIndex);
    }

    /**
     * Draws a prompt screen: the title text in menuList and the two soft-key labels in the bottom
     * corners. The text is rebuilt only when setState has set dialogPending.
     */
    private static void drawTextBox(Graphics g, String title, String leftText, String rightText)
    {
        if(dialogPending)
        {
            dialogPending = false;
            if(menuList == null)
                menuList = new MenuPanel(20, 0, Device.font);
            menuList.setBounds(10, 10, Device.width - 20, (Device.height - menuList.lineHeight) - 20, 10);
            menuList.clear();
            menuList.anchor = 17;
            menuList.addLine(title);
        }
        Device.clearScreen(0);
        g.setColor(0xffffff);
        menuList.paint(g);
        Device.resetClip(g);
        if(leftText != null)
            g.drawString(leftText, 2, Device.height - menuList.lineHeight, 20);
        if(rightText != null)
            g.drawString(rightText, Device.width - 2, Device.height - menuList.lineHeight, 24);
    }

    /**
     * i is an item row offset. Slot 4 holds the name string id, and -1 gives an empty name.
     */
    public static String getItemName(int i)
    {
        short word0;
        if((word0 = Unit.itemData[i + 4]) == -1)
        {
            return "";
        }
        else
        {
            return strings[word0];
        }
    }

    /**
     * Lists an item's non-zero first four values, each after its label. Values 5, 0, -2, 0 give "[
     * +5  { -2  ".
     */
    public static String getItemStats(int i)
    {
        StringBuffer stringbuffer = new StringBuffer(30);
        for(int j = 0; j < 4; j++)
        {
            short word0;
            if((word0 = Unit.itemData[i + j]) != 0)
            {
                stringbuffer.append(optionLabels[0][j]);
                if(word0 > 0)
                    stringbuffer.append("+");
                stringbuffer.append(word0);
                stringbuffer.append("  ");
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Starts the wipe and pauses the camera. The step is width / 16, so a 240-pixel screen moves
     * 15 pixels per frame over 32 frames.
     */
    public static void startWipe()
    {
        wipePos = 0;
        wipeStep = Device.width >> 4;
        Camera.active = false;
    }

    // RC4 key schedule
    private void initKeystream(byte[] abyte0)
    {

        // Starts from the identity permutation, then mixes in the key bytes, repeating the key as
        // needed.
        for(int i = 0; i < 256; i++)
            rc4Box[i] = (byte)i;

        int i1 = 0;
        for(int j = 0; j < 256; j++)
        {
            // Box and key bytes are signed. The & 0xff keeps the sum modulo 256, so it is always a
            // valid index.
            i1 = (i1 + rc4Box[j] + abyte0[j % abyte0.length]) & 0xff;
            byte byte0 = rc4Box[j];
            rc4Box[j] = rc4Box[i1];
            rc4Box[i1] = byte0;
        }

        // Resets the stream position so that xorCrypt starts from the first keystream byte.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hash starting at 147. Bytes from the platform's default encoding are taken from last to
     * first, each step multiplying by 147 and XORing in the signed byte with wrapping int
     * arithmetic. An empty string gives 147.
     */
    private static final int hashString(String s)
    {
        byte abyte0[] = s.getBytes();
        int i = 147;
        try
        {
            int j = abyte0.length;
            while(j > 0)
                i = (i * 147) ^ abyte0[--j];
            return i;
        }
        catch(Exception _ex)
        {
            return i;
        }
    }

    /**
     * Returns 0 until startup has finished, and the system clock after that.
     */
    public static long getTime()
    {
        if(startedFlag >= 1)
            return System.currentTimeMillis();
        else
            return 0L;
    }

    /**
     * Returns null until startup has finished. With no class given, it resolves the name through
     * the String class and adds a leading "/" if it is missing.
     */
    public static InputStream openResource(Class cls, String res)
    {
        if(startedFlag >= 1)
            if(cls != null)
                return cls.getResourceAsStream(res);
            else
            if(res.startsWith("/"))
                return "".getClass().getResourceAsStream(res);
            else
                return "".getClass().getResourceAsStream((new StringBuffer()).append("/").append(res).toString());
        else
            return null;
    }

    /**
     * Each character has 1 subtracted and is then XORed with its index. A character code of 100 at
     * index 3 gives 99 ^ 3 = 96.
     */
    private String decodeString(String input)
    {
        char[] buffer= new char[input.length()];
        input.getChars(0, input.length(), buffer, 0);
        int counter = (char)0;
        int total = buffer.length;


        int i = 0;
        while(i < total)
        {
            // Subtraction binds tighter than ^, so 1 is removed before the XOR.
            buffer[i] = ((char)(buffer[i] - 1 ^ counter));
            counter++;
            i++;
        }
        return new String(buffer);
    }

    /**
     * Standard RC4 output: for each byte it swaps two box entries and XORs the input with the
     * entry at their sum. State carries over between calls, so consecutive calls continue one
     * stream.
     */
    private void xorCrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
    {
        int i = rc4I,
                j = rc4J,
                k1;

        for(k1 = 0; k1 < length; k1++)
        {
            i = (i + 1) & 0xff;
            j = (j + rc4Box[i]) & 0xff;
            byte byte0 = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = byte0;
            output[outputOffset + k1] = ((byte)(input[inputOffset + k1] ^ rc4Box[(rc4Box[i] + rc4Box[j]) & 0xff]));
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the standard SHA-1 start values, clears the counters, and allocates new buffers
     * because finishDigest sets them to null.
     */
    private final void resetDigest()
    {
        digestA = 0x67452301;
        digestB = 0xefcdab89;
        digestC = 0x98badcfe;
        digestD = 0x10325476;
        digestE = 0;
        byteCount = 0L;
        bufferLen = 0;
        digestE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        blockWords = new int[80];
    }

    /**
     * Writes value big-endian, high byte first.
     */
    private static void writeInt32(byte[] dest, int destOffset, int value)
    {
        dest[destOffset] = ((byte)(value >>> 24));
        dest[destOffset + 1] = (byte)(value >>> 16);
        dest[destOffset + 2] = (byte)(value >>> 8);
        dest[destOffset + 3] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void transformBlock(byte data[], int offset)
    {
        int[] w = blockWords;
        int t = 0;
        while (t < 16)
        {
            // Block words are read big-endian. The first byte needs no mask because shifting it by
            // 24 discards the sign bits.
            w[t] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
            offset += 4;
            t++;
        }


        // Expands to 80 words, each the XOR of four earlier words rotated left by 1.
        for (t = 16; t < 80; t++)
        {
            int j = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = j << 1 | j >>> 31;
        }

        int i = digestA;
        int k = digestB;
        int l = digestC;
        int i1 = digestD;
        int j1 = digestE;
        // The four groups of 20 rounds use the choose, parity, majority and parity functions.
        // Their constants are written as negatives in two's complement, so -0x70e44324 is
        // 0x8f1bbcdc and -0x359d3e2a is 0xca62c1d6.
        for (t = 0; t < 20; t++)
        {
            int k1 = (i << 5 | i >>> 27) + (k & l | ~k & i1) + j1 + w[t] + 0x5a827999;
            j1 = i1;
            i1 = l;
            l = k << 30 | k >>> 2;
            k = i;
            i = k1;
        }

        for (; t < 40; t++)
        {
            int l1 = (i << 5 | i >>> 27) + (k ^ l ^ i1) + j1 + w[t] + 0x6ed9eba1;
            j1 = i1;
            i1 = l;
            l = k << 30 | k >>> 2;
            k = i;
            i = l1;
        }

        for (; t < 60; t++)
        {
            int i2 = (i << 5 | i >>> 27) + (k & l | k & i1 | l & i1) + j1 + w[t] - 0x70e44324;
            j1 = i1;
            i1 = l;
            l = k << 30 | k >>> 2;
            k = i;
            i = i2;
        }

        for (; t < 80; t++)
        {
            int j2 = (i << 5 | i >>> 27) + (k ^ l ^ i1) + j1 + w[t] - 0x359d3e2a;
            j1 = i1;
            i1 = l;
            l = k << 30 | k >>> 2;
            k = i;
            i = j2;
        }

        // Adds the block's result to the chaining values.
        digestA += i;
        digestB += k;
        digestC += l;
        digestD += i1;
        digestE += j1;
        byteCount += 512L;
    }

    /**
     * Pads the buffered bytes with 0x80, zeros and the 64-bit bit length, hashes them, then writes
     * the 20-byte digest at destOffset. With 60 bytes buffered, the 0x80 leaves no room for the
     * length, so a zero-filled extra block is hashed first.
     */
    private final void finishDigest(byte[] dest, int destOffset) {
        if (blockBuffer != null) {
            int pos = bufferLen;
            // The total is taken before padding, because each padding block adds 512 more to
            // byteCount.
            long bitCount = byteCount + (pos << 3);
            blockBuffer[pos++] = ((byte)128);
            if (pos > 56) {
                while (pos < 64)
                    blockBuffer[pos++] = 0;

                transformBlock(blockBuffer, 0);
                pos = 0;
            }
            while (pos < 56)
                blockBuffer[pos++] = ((byte)0);

            writeInt32(blockBuffer, 56, (int)(bitCount >> 32));
            writeInt32(blockBuffer, 60, (int)bitCount);
            transformBlock(blockBuffer, 0);
            // The buffers are cleared, so a later call writes the same digest again without
            // padding a second time.
            blockBuffer = null;
            blockWords = null;
        }

        writeInt32(dest, destOffset, digestA);
        writeInt32(dest, destOffset + 4, digestB);
        writeInt32(dest, destOffset + 8, digestC);
        writeInt32(dest, destOffset + 12, digestD);
        writeInt32(dest, destOffset + 16, digestE);
    }

    private final byte[] digestBytes()
    {
        byte[] res=new byte[20];
        finishDigest(res, 0);
        return res;
    }

    /**
     * First tops up a partly filled block and hashes it if the input completes it. Whole 64-byte
     * blocks are hashed straight from src, and the remainder is kept for later.
     */
    private final void updateDigest(byte[] src, int srcOff, int srcLen)
    {
        if (bufferLen > 0)
        {
            int l = 64 - bufferLen;
            if (srcLen >= l)
            {
                System.arraycopy(src, srcOff, blockBuffer, bufferLen, l);
                transformBlock(blockBuffer, 0);
                bufferLen = 0;
                srcOff += l;
                srcLen -= l;
            }
        }
        while (srcLen >= 64)
        {
            transformBlock(src, srcOff);
            srcOff += 64;
            srcLen -= 64;
        }
        System.arraycopy(src, srcOff, blockBuffer, bufferLen, srcLen);
        bufferLen += srcLen;
    }

    public static Displayable currentDisplayable()
    {
        // Returns null while nothing is current or before startup has finished.
        return Display.getDisplay(midlet).getCurrent() == null ? null : startedFlag < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted()
    {

        startedFlag++;
    }

    /**
     * Reads a big-endian int, the reverse of writeInt32.
     */
    private static int readInt32(byte[] data, int offset)
    {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    // RC4-decrypts the embedded payload and verifies its trailing SHA-1 digest
    private byte[] decryptPayload(byte[] secret, byte[] encrypted)
    {
        // The smallest valid blob is 36 bytes: an 8-byte header, 8 bytes of length fields and a
        // 20-byte digest.
        int outLen = encrypted.length;
        if (outLen < 36 || encrypted[0] != keyIndex)
        {
            throw new IllegalArgumentException();
        }

        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by secret.
        resetDigest();
        updateDigest(encrypted, 1, 7);
        updateDigest(secret, 0, secret.length);
        initKeystream(digestBytes());
        // Everything after the 8-byte header is decrypted. A 1000-byte blob gives 992 plain bytes.
        byte[] plain = new byte[outLen - 8];
        xorCrypt(encrypted, 8, plain, 0, plain.length);
        // The check digest covers the whole 8-byte header plus all plain bytes except the final
        // 20, which hold the stored digest. For 1000 bytes, the digest covers plain 0 to 971 and
        // is stored at 972 to 991.
        resetDigest();
        updateDigest(encrypted, 0, 8);
        updateDigest(plain, 0, outLen - 28);
        byte[] digest = digestBytes();
        for (int i = 0; i < 20; i++)
        {
            if (digest[i] != plain[outLen - 28 + i])
            {
                throw new IllegalArgumentException();
            }
        }

        // Plain text begins with the output length, then a word that must be -1. The data follows
        // from offset 8, outLen - 36 bytes in all.
        int totalLen = readInt32(plain, 0);
        int pad = readInt32(plain, 4);
        byte[] out = new byte[totalLen];
        if (pad == -1)
        {
            System.arraycopy(plain, 8, out, 0, outLen - 28 - 8);
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return out;
    }

    /**
     * Returns the decrypted embedded data, or null on any error. The 16-byte secret is the first 8
     * bytes of each of two decoded strings.
     */
    private byte[] loadPayloadKey()
    {
        try
        {
            byte[] secret = new byte[16];
            System.arraycopy(decodeString("8eag47e7").getBytes(), 0, secret, 0, 8);
            System.arraycopy(decodeString("4a371g@@").getBytes(), 0, secret, 8, 8);

            return decryptPayload(secret, payload);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Decrypts the embedded data, takes verifyStrings and the logo image from it, and releases the
     * buffer. If anything fails, including a null result, the MIDlet is destroyed.
     */
    private void loadPayload()
    {
        try
        {
            payload = loadPayloadKey();
            int i = 0;
            // Twenty ints use the first 80 bytes, which is why the image is read from offset 80.
            for (int j = 0; j < verifyStrings.length; j++)
            {
                verifyStrings[j] = (new StringBuffer()).append("").append((payload[i] & 0xff) << 24 | (payload[i + 1] & 0xff) << 16 | (payload[i + 2] & 0xff) << 8 | payload[i + 3] & 0xff).toString();
                i += 4;
            }

            logoImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            // If the logo image is missing, the MIDlet is destroyed before it starts.
            if (logoImage == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception e)
        {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlined(Graphics g, String s, int i, int j)
    {

        // Black copies one pixel up, left, right and down, then white on top, give an outlined
        // string.
        g.setColor(0);
        g.drawString(s, i, j - 1, 20);
        g.drawString(s, i - 1, j, 20);
        g.drawString(s, i + 1, j, 20);
        g.drawString(s, i, j + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, i, j, 20);
    }

    /**
     * The MIDlet passed to the constructor must be a CMidlet. run catches the exception if this
     * call throws.
     */
    public void startMidlet()
            throws Exception
    {

        ((CMidlet) GameCanvas.midlet).initGame();
        ((CMidlet) GameCanvas.midlet).startGame();
    }

    private void tickEmpty()
    {
    }

    /**
     * Decrypts the embedded data and shows this canvas full screen. startThread must be called
     * separately to start the logo timing.
     */
    public GameCanvas(MIDlet m)
    {
        blockSize = 64;
        maxTicks = 2048L;
        elapsedTicks = 0L;
        midlet = m;
        loadPayload();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    // shows the logo for a fixed number of ticks, then starts the MIDlet
    public void run()
    {
        // Only passes in which the canvas is shown are counted, so time spent hidden does not
        // shorten the logo.
        while (GameCanvas.elapsedTicks < maxTicks)
        {
            if (!this.isShown())
            {
                continue;
            }

            long startTimeMillis = System.currentTimeMillis();
            tickEmpty();
            repaint();
            serviceRepaints();
            // Each pass is padded to blockSize. A frame that takes 20 ms sleeps for 44.
            int i1 = (int) (System.currentTimeMillis() - startTimeMillis);
            if (i1 < blockSize)
                try
                {
                    Thread.sleep(blockSize - i1);
                }
                catch (Exception interrupted)
                {
                }
            // Each counted pass adds 64 whatever its real length, so 32 passes end the loop.
            GameCanvas.elapsedTicks += blockSize;
        }

        // startedFlag is set before the game starts, so openResource works inside initGame.
        markStarted();
        try
        {
            startMidlet();
        }
        catch (Exception e)
        {
        }
    }

    public void startThread()
    {
        new Thread(this).start();
    }

    public void paint(Graphics g)
    {

        // Until startup has finished, paint clears to black, draws the logo at the centre, and
        // decodes one verifyStrings entry per call.
        if(startedFlag < 1)
        {
            if(paintCount < 20)
            {
                verifyStrings[paintCount] = decodeString(verifyStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if(logoImage != null)
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }

        // After startup, painting is left to the platform canvas.
        super.paint(g);
    }

    public static boolean checkKey0()
    {
        // Returns true when the seed differs from the hash of its verify string minus
        // elapsedTicks, with the int seed widened to long for the comparison.
        return checkSeed4 != hashString(verifyStrings[4]) - elapsedTicks;
    }

    public static boolean checkKey1()
    {
        return checkSeed12 != hashString(verifyStrings[12]) - elapsedTicks;
    }

    public static boolean checkKey2()
    {
        return checkSeed0 != hashString(verifyStrings[0]) - elapsedTicks;
    }

    static
    {
        // Twenty entries, matching paint's limit and the 80 bytes that loadPayload reads.
        verifyStrings = new String[20];
        menuTexts = (new String[] {
            "\u79FB\u52A8: \u6570\u5B572/4/6/8\u952E\u548C\u65B9\u5411\u952E\n\u786E\u5B9A: \u6570\u5B575\u952E\u548C\u786E\u5B9A\u952E\n\u547C\u51FA\u83DC\u5355: \u5DE6\u8F6F\u952E\n\u5207\u6362\u89D2\u8272\u663E\u793A\uFF1A\u53F3\u8F6F\u952E", "\u6E38\u620F\u540D\u79F0\n\u4E09\u56FD\u4E4B\u5468\u90CE\u8D64\u58C1\n\u6E38\u620F\u7248\u672C\nV1.0.0\n\n\u670D\u52A1\u63D0\u4F9B\u5546\n\u793A\u4F8B\u516C\u53F8\n\u5BA2\u670D\u7535\u8BDD\n 000-00000000 \n\u5BA2\u670DEMAIL\n service@support.example"
        });
        charBuffer = new char[512];
        // Three stages, whose first column gives the starting levels 0, 4 and 7.
        stages = (new short[][] {
            new short[] {
                0, 0, 3, 440, 245
            }, new short[] {
                4, 0, 0, 440, 245
            }, new short[] {
                7, 0, 0, 1115, 355
            }
        });
        currentLevel = -1;
        saveBuffer = new byte[4];
        menuRect = new int[6];
        rectTemp = new int[6];
        rectTemp2 = new int[6];
        textRect = new int[4];
        // Dialogs hold at most eight lines, so no option row may have more than eight pairs.
        dialogLines = new String[8];
        dialogTypes = new byte[8];
        dialogRect = new int[6];
        keyMap = (new int[][] {
            new int[] {
                50, 16384
            }, new int[] {
                56, 16385
            }, new int[] {
                52, 16386
            }, new int[] {
                54, 16387
            }, new int[] {
                53, 16388
            }
        });
        layouts = (new int[][] {
            new int[] {
                5, 7, 6, 8, 10, 9, 37, 38, 11
            }, new int[] {
                18, 20, 24, 16, 21, 22, 19, 23, 11, 17
            }, new int[] {
                29, 31, 30
            }, new int[] {
                26, 28, 27
            }, new int[] {
                13, 15, 14
            }, new int[] {
                -1, -1, -1, -1, -1, -1, 0, 1, 4
            }, new int[] {
                2, -1, 3
            }, new int[] {
                47, 43, 45, 41
            }, new int[] {
                34, 33, 32, 25
            }, new int[] {
                48, 54, 51, 50, 55, 53, 49, 52, 11, 17
            }, new int[] {
                56, 62, 59, 58, 63, 61, 57, 60, 64
            }, new int[] {
                68, 74, 71, 70, 75, 73, 69, 72, 76
            }, new int[] {
                77, 79, 78, 80, 81
            }, new int[] {
                93, 95, 94, 96
            }
        });
        menuLabels = (new String[] {
            "\u72B6\u6001", "\u7269\u54C1", "\u4EFB\u52A1", "\u7CFB\u7EDF", "\u8D2D\u5165", "\u5356\u51FA", "\u6280\u80FD", "\u4F7F\u7528", "\u5E2E\u52A9", "\u5173\u4E8E"
        });
        dialogRows = (new short[][] {
            new short[] {
                92, 2, 34, 0
            }, new short[] {
                93, 1, 34, 0
            }, new short[] {
                94, 3, 34, 0
            }, new short[] {
                95, 4, 34, 0
            }, new short[] {
                96, 5, 34, 0
            }, new short[] {
                102, 6, 103, 7, 104, 8, 105, 9, 34, 0
            }
        });
        optionLabels = (new String[][] {
            new String[] {
                "[ ", "] ", "{ ", "} "
            }, new String[] {
                "\u6B66\u5668", "\u76D4\u7532", "\u5750\u9A91"
            }
        });
        // The encrypted blob that the constructor decrypts through loadPayload.
        payload = (new byte[] {
            2, -57, 47, 2, 42, 112, 52, 46, -45, -19, 
            -126, 70, -40, 126, 26, 27, -31, -19, -77, -116, 
            -63, 78, 2, -36, -41, 124, 110, 39, 93, 55, 
            10, -95, -39, 112, 96, -39, 105, 83, -100, -74, 
            87, 21, -25, 86, 3, -65, -70, -1, 24, 24, 
            77, 102, -45, 113, -35, -126, -128, 54, 95, 35, 
            28, 73, 9, 87, -25, 63, 20, -115, 23, -34, 
            98, 53, -27, -68, 63, 14, 25, -80, -91, -2, 
            -32, 31, -28, -28, 18, -122, -91, -53, 6, 49, 
            -78, -46, -85, 103, 52, -35, -54, 93, 86, 25, 
            85, 89, 61, 21, -54, 50, -42, 93, 68, 58, 
            108, -42, -106, 58, 109, -79, 122, -69, -106, -37, 
            -118, -96, -76, -59, -61, -95, 93, 96, 97, -107, 
            97, 96, -60, 100, -25, 82, 49, -32, 34, 22, 
            -95, -66, 99, 7, -9, 84, -37, 100, -80, -111, 
            -79, -95, -84, 101, 85, -54, -125, 101, -68, -84, 
            -85, -105, 5, 15, -128, -29, 50, -100, -67, 64, 
            51, -4, 96, 61, 55, 104, 103, -127, -41, -76, 
            -100, 85, 35, 30, 35, -82, 38, -104, -71, 81, 
            91, 9, 111, -93, 26, -71, 53, 77, -36, -24, 
            -111, 2, 59, 83, 38, -3, 94, 39, -100, 29, 
            -37, 78, 71, 114, -108, -83, -95, 113, -106, 65, 
            4, 116, 47, -24, -31, 91, 4, -38, 53, -24, 
            -70, -111, 125, 69, 45, -70, -52, 67, -115, -113, 
            65, -92, -22, 74, -80, 54, -62, -64, 13, 78, 
            -53, -77, 54, -63, 62, -94, -94, -40, 94, 11, 
            62, 48, -112, 56, -108, 115, 99, 56, 103, -114, 
            37, -116, 15, 23, -32, 75, -96, 35, 90, 51, 
            91, -120, 90, -27, 98, -127, 114, 74, 57, -118, 
            113, 21, -10, 112, -115, -60, 96, -71, -60, -119, 
            19, 34, -96, -90, 105, -41, -81, 1, -69, -119, 
            -3, 22, 71, 65, -68, -36, -95, 30, -16, -1, 
            11, 20, 69, 104, 25, 73, -48, -57, 71, -23, 
            -121, 41, 107, 81, 4, 113, 59, 0, -57, -15, 
            11, -14, -82, -65, -67, 80, -65, -63, 7, -55, 
            51, -48, -84, -94, -58, 123, -29, 30, 73, 35, 
            -2, -98, -3, 86, -107, -94, -7, -54, 17, 72, 
            118, 84, 17, -71, -72, -39, -1, -22, 9, -88, 
            -26, 28, 59, 42, -88, 50, -12, -41, 109, 109, 
            -103, -108, -89, -96, 108, 94, 118, 39, -57, 43, 
            -55, 43, 28, 52, 81, 71, 2, 19, -65, 124, 
            -12, -21, 67, 57, 63, 89, 80, -52, -103, 62, 
            -14, -37, 47, -60, 71, -111, 2, 112, -57, -10, 
            -63, -79, 85, -114, -114, -22, -109, -46, -56, -108, 
            -57, 93, -23, -29, 27, 12, -113, 123, 8, 79, 
            -107, -120, 31, 115, -115, -124, -123, 5, 108, 12, 
            12, -63, 17, 26, 59, 29, -36, -105, 123, 73, 
            79, -4, -108, -58, -26, -98, -128, 46, -54, -57, 
            115, -28, -40, -40, -70, -113, -75, -3, 47, 125, 
            101, -38, 81, 34, 43, -40, -83, -12, -12, -48, 
            -7, 46, -45, -28, -3, 107, 54, 48, 47, 9, 
            -63, -12, 1, 96, 88, 101, -82, -127, 96, -105, 
            -82, 113, 87, -27, 41, 10, -72, -124, -18, -126, 
            -36, 49, -53, 19, 93, -117, -91, -47, -37, -127, 
            32, -38, 72, 89, 4, 5, -107, -39, -42, -78, 
            42, 74, 4, -32, 22, -38, 99, -39, 32, 87, 
            -43, 89, 15, -47, -109, -120, -4, -110, -57, -49, 
            59, -46, 96, 98, 49, 81, 120, 116, -35, -29, 
            -22, 47, -30, -88, 69, -38, 51, -85, 105, 124, 
            -110, 52, 95, -75, -87, -56, -109, 43, -125, -72, 
            85, 121, -7, 101, -48, -14, 32, -19, 98, 54, 
            -46, 40, -3, -54, -19, -77, -14, -127, -90, -1, 
            -43, 88, 97, 126, -35, 121, 34, 34, -47, -110, 
            30, -67, 103, 92, -67, 69, 109, 37, 112, -44, 
            -69, 81, -115, -20, -59, -97, 52, -65, 65, 68, 
            -118, -90, 83, 111, 71, 10, -71, -120, 110, 88, 
            -96, -37, -123, 87, -116, 121, 106, -70, -64, 63, 
            -32, -55, -104, -75, 90, -60, -119, -90, -36, -52, 
            -46, -27, 21, 25, -38, 35, 111, -104, -57, -58, 
            31, 82, 13, 6, 27, 97, 85, 45, -17, -112, 
            -13, 101, 35, 84, -53, 0, -31, 3, -117, -107, 
            116, -72, 123, 119, -86, -8, -119, -22, 29, 115, 
            -43, 70, 21, 66, 32, 7, -29, -62, -56, 52, 
            -23, -88, -78, 118, -48, 41, -3, 41, -51, 27, 
            123, 72, -2, 116, -37, -41, -7, 11, 14, -103, 
            -72, -106, -46, 83, 106, 114, 88, -53, -24, 62, 
            -112, 25, 53, 73, -80, 102, 44, 44, -42, 50, 
            -21, 23, 77, -12, -53, 7, -36, -47, -19, 101, 
            16, -70, -80, 79, 104, 11, 120, -57, 0, -107, 
            83, 54, 95, -123, -108, 126, 110, 60, 11, 18, 
            44, -82, 111, -94, -21, -94, 81, 81, -4, -116, 
            -109, -122, -1, 99, 29, -62, 52, 122, 122, -103, 
            -67, 103, 63, -97, 83, 13, 104, 101, 104, 45, 
            75, -11, 9, -38, -57, 35, 21, -29, 107, -14, 
            -20, -22, -44, 33, 23, -35, 69, 45, 92, 14, 
            42, -124, 61, 61, 98, 21, -88, -109, 17, -77, 
            -108, 77, 105, -33, 16, -26, 35, 38, 24, -33, 
            32, -2, -58, -121, 109, 54, 74, 3, -35, 36, 
            67, 119, 63, 53, 95, 98, 91, 122, 120, 26, 
            27, 62, -113, -44, 105, -98, -42, -126, 6, 27, 
            -94, 4, -10, 66, 39, 77, 18, 32, 51, -22, 
            -85, -65, 48, -96, -66, 105, -89, -65, -13, -46, 
            127, 20, -114, -29, 90, 115, 61, -58, -16, 92, 
            -20, -3, -59, 33, 122, 57, -120, 104, -50, -33, 
            84, 46, -53, 11, 83, -66, 81, -65, -63, -51, 
            -121, 44, 79, 119, -43, 5, -109, 44, -62, 116, 
            -35, -120, 110, -83, 117, -38, -89, -87, 14, 61, 
            102, -93, -128, 47, 77, 106, -44, -121, -64, 39, 
            98, -52, 108, -29, -59, -60, -59, -92, -125, 16, 
            124, 15, 33, -107, 78, -77, -98, 118, -75, 58, 
            78, -87, 88, -125, -61, 24, 38, 101, -106, 6, 
            73, -90, 118, -28, -97, 10, -99, -41, 117, 61, 
            28, 74, -53, -53, 78, -105, -4, 41, -66, 33, 
            50, 26, 21, -122, 123, 51, 88, -91, 118, -4, 
            -21, -28, -97, 99, 67, 80, 76, 90, 101, -25, 
            -57, -111, 36, 64, -13, 127, -65, 39, 15, -58, 
            -2, -84, 108, 59, 58, 17, 81, -6, 76, 125, 
            -61, 125, -96, -6, -120, 97, -18, -115, -64, -21, 
            66, 80, 127
        });
    }
}
