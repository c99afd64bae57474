/*
 * Runs the whole game on one full-screen canvas. A background thread ticks about every 50 ms,
 * feeds key state into a numeric state machine kept in the static state and subState fields, and
 * requests repaints that paint() dispatches on the same state. Shared resources are streamed once
 * from the bundled /r file in a fixed order. Each level is parsed from /d into a tile grid plus
 * pools of hotspots, items and enemies, which drawWorldTiles updates and draws. Logic and drawing
 * take turns through the dirty flag, and progress, settings and a loss counter persist in a record
 * store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the device's full-screen canvas and implements Runnable, so one object both paints and
 * drives the loop thread created in startThread. Nearly all state is static, which lets static
 * helpers such as collectKey, startDeath, hitTestTile and saveRecord change it without a canvas
 * reference.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    static { SoundKeyManager.resetInput(); }
    /**
     * Sizes of the filled arc and ellipse that paint draws in state 16; the arc is centred
     * horizontally and starts 10 px above the top of the screen.
     */
    public static int arcWidth = 110, arcHeight = 280, innerArcWidth = 32, innerArcHeight = 14;
    /**
     * Number of frames the soft-key labels stay visible; bonusLeft is reset to this when play
     * starts or the map is shown, and drawGameFrame counts it down.
     */
    public static int startCount = 50;
    /**
     * Set from a negative levelFlags entry when a map entry is chosen, and cleared by resetToMap.
     */
    public static boolean tutorial;
    private BalloonHeadedBoy midlet;
    public long lastFrameTime;
    /**
     * Air gauge slide: phase 0 is hidden, 1 slides in through gaugeSlide[0..4], 2 holds for
     * phaseWait frames, and 3 slides out through the remaining entries. blinkIndex cycles 0 to 5
     * for coin tones and is -1 when idle; blinkTimer counts down the frames until it goes idle.
     */
    public static int phase, phaseTick, phaseWait, blinkIndex, blinkTimer;
    /**
     * bufferImage is an off-screen 20 by 48 panel holding the air gauge. drawAirGauge redraws it
     * through bufferGraphics, and drawGauge blits it.
     */
    public static Image bufferImage, buttonOffImage, buttonOnImage, buttonDisabledImage, quitAnswerImage, stayAnswerImage;
    public static Image backgroundImage, timeUpImage, leftLabelImage, rightLabelImage, coinImage, menuImageA, menuImageB;
    public static Image upIconImage, downIconImage, leftIconImage, rightIconImage;
    /**
     * Frame arrays filled in loadResources in the order /r stores them; numberImages holds digits
     * 0 to 9 at their own index plus an extra image at 10 that drawSpeechBubble uses.
     */
    public static Image[] digitImages, cellImages, arrowImages, numberImages, markerImages;
    /**
     * Open only while loadResources runs. Every read helper consumes the next entry from it, so
     * their call order must match the file layout.
     */
    public static DataInputStream dataStream;
    public static Graphics bufferGraphics;
    /**
     * Loop exit flag read by run; requestStop sets it, and run clears it when it starts.
     */
    private boolean stopped = true;
    /**
     * randomBytes is the table cycled by nextRandom; levelCoins holds the coin target of each of
     * the saveSize map entries.
     */
    public static byte[] randomBytes, levelCoins;
    /**
     * state selects both the run-loop branch and the paint branch; subState refines states 4, 13
     * and 14. inputCooldown is a number of calls during which handleInput returns at once.
     * stateTimer is reused: a two-pass divider for slides, the key-repeat delay on the map, and a
     * 150-pass timer in state 6.
     */
    public static int state, subState, levelIndex, inputCooldown, stateTimer, cursorIndex;
    /**
     * Camera top-left in level pixels, clamped to 0..maxCameraX and 0..maxCameraY; loadLevelData
     * leaves those limits as the level size minus the screen size, while mapPixelWidth and
     * mapPixelHeight keep the full size.
     */
    public static int cameraX, cameraY, maxCameraX, maxCameraY, mapPixelWidth, mapPixelHeight;
    /**
     * targetCameraX and targetCameraY are where easeCamera moves the camera while scrolling is
     * set, and cameraPause delays that move by 20 frames. cursorX and cursorY are the selected map
     * entry in map pixels; viewX and viewY are the map scroll, clamped to viewMaxX and viewMaxY.
     */
    public static int targetCameraX, targetCameraY, cameraPause, cursorX, cursorY, viewX, viewY, viewMaxX, viewMaxY;
    /**
     * backgroundMode records which background is loaded so loadLevel can skip reloading it; -1
     * forces a reload. animCounter is a frame counter reused by the title, map, death and splash
     * states.
     */
    public static int backgroundMode, animCounter;
    public int bgOffsetX, bgOffsetY;
    /**
     * pendingAction is -1 when nothing is offered, 1000 at the goal, and otherwise a level index
     * that handleInput passes with pendingIndex to startLevel.
     */
    public static int pendingAction, pendingIndex;
    /**
     * slideX is the vertical offset of the screen slide, and slideVelocity its change per step.
     * frameCounter and frameStep animate the bobbing key buttons, and menuIcon is one more than
     * the digit drawn on the hint button. menuSelection is -1, or 0 or 1 for the title option
     * under the player.
     */
    public int slideX, slideVelocity, frameCounter, frameStep, menuIcon, bobCounter, menuSelection;
    /**
     * stepCount counts gameplay steps in the current level and is compared with timeLimit and with
     * the script steps. lostCount is saved with the progress record. scriptIndex walks the pairs
     * of scriptData[scriptBank].
     */
    public static int randomPos, lostCount, bonusLeft, stepCount, scriptIndex, scriptBank;
    /**
     * Death effect: shakeX is a growing horizontal spread, and shakeOffsetX and shakeOffsetY move
     * the player toward the screen centre; see updateDeath.
     */
    public static int shakeTimer, shakeX, shakeOffsetX, shakeOffsetY, animFrameCount;
    /**
     * dirty is the handshake between drawing and logic. drawGameFrame and the paused paint set it
     * after drawing, and the run loop clears it once the frame's logic step has run. saving stays
     * true when the last saveRecord did not finish.
     */
    public static boolean scrolling, blinkFlag, saving, soundOn, vibrationOn, loaded, dirty, paused, pressedLast;
    public static int pickupCount;
    public static int footX, footY, headX, headY, playerTileX, playerTileY;
    public static Player player;
    public static Image[] titleImages;
    /**
     * Title-screen option spots in title-background pixels; drawTitle matches the player's
     * position against them using optionHitRange.
     */
    public static final int optionLeftX = 50, optionLeftY = 224, optionRightX = 98, optionRightY = 224;
    /**
     * The screen is 176 by 208 px; slideStart is the size of the upward velocity a slide-in starts
     * with.
     */
    public static final int slideStart = 58, scrollMargin = 16, screenWidth = 176, screenHeight = 208;
    /**
     * Map and title backgrounds are treated as 300 by 300 px. Slides start at velocity -17 and
     * gain slideStep per step.
     */
    public static final int worldWidth = 300, worldHeight = 300, slideInitVelocity = -17;
    public static final int coinIconX = 14, coinIconY = 12, labelPadX = 6, labelPadY = 4;
    public static final int scoreLabelX = 22, scoreLabelY = 72, coinLabelX = 128, coinLabelY = 119;
    public static final int digitSpacing = 8, progressBarHeight = 8, markerOffsetX = 4, bubblePad = 4, bubbleBorder = 2;
    public static final int iconOffsetX = 4, iconOffsetY = 0, digitWidth = 14, menuPadX = 16;
    public static final int bubbleIconX = 30, bubbleTextX = 44, bubbleIconY = 16, bubbleTextY = 4, bubbleNumY = 26;
    public static final int dialogWidth = 128, dialogHeight = 64, bufferWidth = 20, bufferHeight = 48;
    public static final int gaugeX = 10, gaugeY = 6, gaugeWidth = 4, gaugeHeight = 36, infoY = 141;
    public static final int markerBaseY = 18, markerExtraY = 0, iconRightOffset = 16, iconRightY = 8, idleLimit = 10;
    public static final int pipLength = 24, menuOptionX = 60, soundIconX = 106, soundIconY = 87, vibrationIconY = 123;
    public static final int dialogPanelWidth = 80, dialogPanelHeight = 80, optionMarkerOffset = 30, slideStep = 4;
    public static final int firstOptionY = 76, secondOptionY = 112, cursorSize = 24, scrollStep = 2, scrollShift = 3;
    public static final int titleOffsetX = 14, repeatDelay = 10, dialogMargin = 4, buttonMargin = 8;
    /**
     * frameDelay is the target loop period in ms; the loop sleeps only when more than
     * frameSleepMin ms of it remain.
     */
    public static final int timeUpIconOffsetX = 5, timeUpIconOffsetY = 4, optionHitRange = 28, frameDelay = 50, frameSleepMin = 10;
    public static final int titleHeight = 300, introDelay = 50, infoX = 128, buttonWidthOffset = 24, buttonHeightOffset = 24;
    /**
     * saveSize is the number of map entries and of bytes in coinTable. Tiles are 1 << 4 = 16 px
     * square, so a tile coordinate shifted left by tileShift is a pixel coordinate.
     */
    public static final int saveSize = 33, tileShift = 4, maxSpeed = 10, tileRows = 8, tileCols = 8, tileSize = 1 << tileShift;
    public static final int pickupRangeX = 20, pickupRangeY = 24, jumpPadding = 4, groundOffset = 10, jumpLimit = 6;
    public static final int cloudStep = 2, walkerSpeed = 4, walkerProbe = 2, riseStep = 2, sinkStep = 2, maxLevel = 11;
    /**
     * When false, the second title and pause option and its icons are neither shown nor
     * selectable, and vibrate does nothing.
     */
    public static boolean hasSecondOption = true;
    /**
     * When true, several images are neither read from /r nor drawn, and coloured rectangles and
     * lines stand in for them. The /r entries read must match this setting.
     */
    public static boolean lowMemory = false;
    public static final int gridSize = 1 << tileShift;
    /**
     * With the 176 by 208 screen and a 16 px grid these are (11 + 5) * 16 = 256 and (13 + 5) * 16
     * = 288.
     */
    public static final int paddedWidth = (screenWidth / gridSize + 5) * gridSize;
    public static final int paddedHeight = (screenHeight / gridSize + 5) * gridSize;
    /**
     * Counts requestRepaint calls. paint in state -1 draws one progress segment per count, and the
     * run loop calls loadResources only while it is still zero.
     */
    public int loadTicks;
    /**
     * Set while a background image is being swapped, so drawLevelMap, drawTitle and the score
     * screen skip drawing the image meanwhile.
     */
    public static boolean loadingScreen;
    /**
     * Script cursor: pendingStep is the step at which the next pair takes over. pendingEvent is
     * the current pair's event; a non-negative value plays on its own and a negative one waits for
     * key -pendingEvent.
     */
    public int pendingStep, pendingEvent;
    /**
     * Whether gameplay logic runs this frame. Outside scripted levels run sets it on every counted
     * frame; in scripted levels runScriptEvent decides.
     */
    public boolean tickActive;
    public Thread runnerThread;
    /**
     * Screen centre minus 6, that is 88 - 6 = 82, the x of the hint button in drawGameFrame.
     */
    public static final int hudX = (screenWidth >> 1) - 6;
    /**
     * Two script banks read from /r, each a flat array of (step, event) pairs. Bank 0 serves map
     * entry 0, and bank 1 serves every other scripted entry.
     */
    public int[][] scriptData;
    /**
     * coordinates holds two bytes per map entry, each half the map pixel position. levelFlags
     * holds each entry's level index, negative for a scripted level. gaugeSlide lists gauge x
     * offsets. coinTable holds the best coin count per entry, or -1 for an entry never finished.
     */
    public static byte[] coordinates, levelFlags, gaugeSlide, coinTable;
    static { System.gc(); }
    /**
     * CRC-32 lookup table, built on first use by initCrcTable.
     */
    private static long[] crcTable = new long[256];
    private static boolean crcReady = false;
    /**
     * Adler-32 modulus, the largest prime below 65536.
     */
    private static int adlerModulus = 65521;
    /**
     * exitX and exitY are where the player spawns in the loaded level. The four counts tell how
     * many pool entries loadLevelData filled. scrollY is the world y of the rising cloud line.
     */
    public static int exitX, exitY, hotspotCount, itemCount, enemyCount, fxCount, scrollY, scrollTick;
    /**
     * waveIndex and waveTimer animate the cloud offset, and keyCount is the number of keys still
     * to collect. timeLimit is the step count after which the cloud starts rising, or -1 for none.
     * scrollRate adds steps between cloud rises.
     */
    public static int waveIndex, waveTimer, keyCount, timeLimit, scrollRate, reserveX, reserveY;
    /**
     * Position of the goal item and its index in items, set when loadLevelData reads a kind 0
     * item.
     */
    public static int landingX, landingY, spareX, spareY, spareW, spareH, goalX, goalY, goalIndex;
    /**
     * autoScroll is set once the cloud starts rising, and goalOpen once every key is collected.
     * walkerInView is set when a hotspot in state 5 was drawn this frame.
     */
    public static boolean autoScroll, landedHard, goalOpen, walkerInView;
    public long stateStartTime;
    public Image cloudImage, tileImage, sparkImage, hiddenMarkImage, exclaimImage;
    public Image[] tileImages;
    /**
     * One image array per hotspot state, sized by slotCounts.
     */
    public Image[][] hotspotImages;
    public static Image[][] itemImages;
    public Image[] enemyImages, smokeImages, projectileImages, badgeImages;
    /**
     * Four smoke effect slots, each [tileX, tileY, frame]; frame -1 marks a free slot.
     */
    public static byte[][] effectSlots;
    /**
     * Fixed pool of 32 items; only the first itemCount of them are live in the current level.
     */
    public static Walker[] items;
    /**
     * Fixed pool of 12 hotspots; only the first hotspotCount of them are live.
     */
    public static Monster[] hotspots;
    public Enemy[] enemies;
    /**
     * Level grid indexed [column][row], 65 by 94 cells. -1 is empty, a tile kind marks a covered
     * cell, and kind | 0x80 marks the top-left cell of a placed tile.
     */
    public static byte[][] tileMap;
    /**
     * tileCount is how many level ids are held in tileKeys and slots; slotIndex is the slot of the
     * current level.
     */
    public static int tileCount, slotIndex;
    public byte[] tileKeys;
    /**
     * State of each visited level: stored item ids, plus the cloud, goal and step values saved by
     * loadLevelData when the player moves to another level.
     */
    public static ByteStack[] slots;
    public long totalTime;
    /**
     * Extra margins for inView. Both are zero, so an object counts as visible only when its box
     * touches the screen rectangle.
     */
    public static int viewPadX = 0 << tileShift, viewPadY = 0 << tileShift;
    /**
     * (width, height) pairs per kind read from /r: tileSizes per tile kind and hotspotSizes per
     * hotspot state. slotCounts and itemCounts give the number of images per hotspot state and per
     * item kind.
     */
    public static byte[] tileSizes, hotspotSizes, slotCounts;
    /**
     * itemSizes holds (width, height) per item kind; cloudOffsets holds an (x, y) pair per cloud
     * wave step.
     */
    public static byte[] itemSizes, itemCounts, cloudOffsets;
    /**
     * (x, y) draw offsets per enemy pose image.
     */
    public static byte[] enemyImageOffsets;

    /**
     * Shows the loading image first when it can: with state -1, the run thread later calls
     * loadResources and paint draws the progress bar over /l.png.
     */
    public GameCanvas(BalloonHeadedBoy midlet)
    {
        this.midlet = midlet;
        try
        {
            backgroundImage = Image.createImage("/l.png");
            state = -1;
            repaint();
        }
        catch(Exception exception1)
        {
            // Without the loading image, everything is loaded right here on the thread that builds
            // the canvas.
            loadResources();
        }
    }

    /**
     * Redraws the gauge fill into the off-screen panel and makes sure the panel is on screen. The
     * dark part covers what charge has not filled: the fill height is charge * 36 >> 5, so charge
     * 16 leaves 36 - 18 = 18 px dark and charge 32 leaves none.
     */
    public static void drawAirGauge()
    {
        bufferGraphics.setColor(0xccff66);
        bufferGraphics.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        bufferGraphics.setColor(0);
        int i = gaugeHeight - (player.charge * gaugeHeight >> 5);
        bufferGraphics.fillRect(gaugeX, gaugeY, gaugeWidth, i);
        // A hidden or departing panel is turned around to slide in, and capping phaseTick at 4
        // keeps the index inside the slide-in entries. A panel already held just gets a fresh
        // 32-frame hold.
        if((phase == 0) || (phase == 3))
        {
            phase = 1;
            if(phaseTick > 4) phaseTick = 4;
        } else
        if(phase == 2)
        {
            phaseWait = 32;
        }
    }

    /**
     * Moves the gauge panel one frame per call. It slides in through gaugeSlide[0..4], holds at x
     * = -2 while phaseWait counts down from 32, then slides out through the later entries and
     * returns to phase 0. drawGameFrame calls it only when phase is not 0.
     */
    public void drawGauge(Graphics graphics)
    {
        switch(phase)
        {
        case 1: // '\001'
            graphics.drawImage(bufferImage, -gaugeSlide[phaseTick], 8, 20);
            phaseTick++;
            if(phaseTick > 4)
            {
                phaseTick = 0;
                phase = 2;
                phaseWait = 32;
            }
            break;

        case 2: // '\002'
            graphics.drawImage(bufferImage, -2, 8, 20);
            if(phaseWait > 0)
            {
                phaseWait--;
            } else
            {
                phase = 3;
            }
            break;

        case 3: // '\003'
            graphics.drawImage(bufferImage, -gaugeSlide[phaseTick + 5], 8, 20);
            phaseTick++;
            // phaseTick + 5 indexes the slide-out entries, so stopping when phaseTick equals
            // length - 5 uses each of indices 5 to length - 1 once.
            if(phaseTick == gaugeSlide.length - 5)
            {
                phaseTick = 0;
                phase = 0;
            }
            break;
        }
    }

    /**
     * Vibrates only when vibration is offered and enabled; an exception from the device call is
     * swallowed instead of reaching the caller.
     */
    public static void vibrate()
    {
        try
        {
            if(hasSecondOption && vibrationOn)
            {
                SoundKeyManager.vibrate(0, 7);
            }
        }
        catch(Exception exception) {}
    }

    /**
     * Plays sound i through SoundKeyManager when sound is on, swallowing exceptions the same way.
     */
    public static void playTone(int i, int j)
    {
        try
        {
            if(soundOn)
            {
                SoundKeyManager.playSound(i, j);
            }
        }
        catch(Exception exception) {}
    }

    /**
     * Maps direction 2 to 3, and every other value, 3 included, to 2.
     */
    public static int opposite(int i)
    {
        switch(i)
        {
        case 2: // '\002'
            return 3;
        }
        return 2;
    }

    /**
     * Advances the progress count and paints synchronously. serviceRepaints returns only after
     * paint has run, so the bar updates even while the caller keeps the thread busy loading.
     */
    public void requestRepaint()
    {
        loadTicks++;
        repaint();
        serviceRepaints();
    }

    /**
     * Reads every shared resource from /r in one pass, builds the player, the enemy pool and the
     * save data, then shows the title. Each read helper consumes the next length-prefixed entry,
     * so inserting, dropping or reordering one read shifts every later entry. An exception aborts
     * the rest of the load and is only printed.
     */
    private void loadResources()
    {
        try
        {
            // Calling requestRepaint first makes loadTicks non-zero, so the run loop's state -1
            // branch cannot start a second load while this one runs.
            requestRepaint();
            resetState();
            dataStream = new DataInputStream(getClass().getResourceAsStream("/r"));
            titleImages = new Image[3];
            for(int j = 0; j < 3; j++)
            {
                titleImages[j] = readImage();
                requestRepaint();
            }

            // Two map marker frames, then three map cell images that drawLevelMap picks by
            // progress.
            markerImages = loadImages(2);
            cellImages = loadImages(3);
            // The gauge panel is composed once here; afterwards drawAirGauge redraws only the
            // gauge inside it.
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            if(lowMemory)
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                bufferGraphics.setColor(0xff99cc);
                bufferGraphics.fillRect(0, 1, bufferWidth - 1, bufferHeight - 2);
            } else
            {
                bufferGraphics.drawImage(readImage(), 0, 0, 20);
            }
            bufferGraphics.setColor(0);
            // A black frame one pixel wider on each side than the rectangle drawAirGauge fills.
            bufferGraphics.fillRect(gaugeX - 1, gaugeY - 1, gaugeWidth + 2, gaugeHeight + 2);
            if(!lowMemory)
            {
                buttonOffImage = readImage();
            }
            if(!lowMemory)
            {
                buttonDisabledImage = readImage();
            }
            requestRepaint();
            timeUpImage = readImage();
            leftLabelImage = readImage();
            rightLabelImage = readImage();
            coinImage = readImage();
            requestRepaint();
            menuImageA = readImage();
            menuImageB = readImage();
            quitAnswerImage = readImage();
            stayAnswerImage = readImage();
            numberImages = loadImages(11);
            arrowImages = loadImages(3);
            requestRepaint();
            // loadTables reads the level sprite tables and creates the object pools, including the
            // empty enemies array that the loop below fills, so it must run before that loop.
            loadTables();
            requestRepaint();
            // Two sets of five frames are read as raw PNG bytes and each frame is also mirrored,
            // giving a flipped variant at index + 5.
            Image aimage[] = new Image[10];
            Image aimage1[] = new Image[Player.IMAGE_COUNT];
            for(int k = 0; k < 5; k++)
            {
                byte abyte0[] = readByteArray();
                aimage[k] = Image.createImage(abyte0, 0, abyte0.length);
                aimage[k + 5] = mirrorImage(abyte0);
            }

            for(int l = 0; l < 5; l++)
            {
                byte abyte1[] = readByteArray();
                aimage1[l] = Image.createImage(abyte1, 0, abyte1.length);
                aimage1[l + 5] = mirrorImage(abyte1);
            }

            // Frames from index 10 up to Player.IMAGE_COUNT are read as ready images without
            // mirrored copies.
            for(int i1 = 10; i1 < Player.IMAGE_COUNT; i1++)
            {
                aimage1[i1] = readImage();
            }

            requestRepaint();
            Image aimage2[] = loadImages(6);
            player = new Player(aimage, aimage1, aimage2);
            digitImages = loadImages(5);
            // Fills all eight enemy slots, indices 7 down to 0, each built with the player.
            int j1 = 8;
            do{
            	if(--j1 < 0) break;
	           	Enemy enemy = new Enemy(player);
	            enemies[j1] = enemy;
            }while(true);
            
            // Per-level tables that follow the images in /r; their order is fixed by the file.
            levelFlags = readByteArray();
            coordinates = readByteArray();
            player.phaseHeights = readByteArray();
            gaugeSlide = readByteArray();
            randomBytes = readByteArray();
            player.frameOffsets = readByteArray();
            levelCoins = readByteArray();
            requestRepaint();
            // Two script banks: bank 0 for the first map entry and bank 1 for the other scripted
            // entries; see startScript.
            scriptData = new int[2][];
            for(int k1 = 0; k1 < 2; k1++)
            {
                scriptData[k1] = readIntArray();
            }

            // The last entry is a list of strings handed to SoundKeyManager.
            SoundKeyManager.loadSounds(readStrings());
            requestRepaint();
            dataStream.close();
            System.gc();
            // coinTable must exist before loadRecord fills it. When no record exists, resetRecords
            // marks every entry unplayed and creates the record.
            coinTable = new byte[saveSize];
            try
            {
               	if(!loadRecord())
               	{
               		resetRecords();
               	}
            }
            catch(Exception exception) {}
            requestRepaint();
            showTitle();
            // saving is true here only if a saveRecord call during this load did not complete, and
            // then the canvas enters state 19 instead of the title intro.
            if(!saving)
            {
            	state = 0;
            } else
            {
            	state = 19;
            }
            refreshFrame();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears transient state before a level or map change. In a scripted level randomPos returns
     * to 0, so nextRandom repeats the same sequence on every run of that level.
     */
    private void resetState()
    {
        if(tutorial)
        {
            randomPos = 0;
        }
        phase = 0;
        animCounter = -1;
        loaded = false;
        paused = false;
        pendingAction = -1;
        SoundKeyManager.clearKeys();
        SoundKeyManager.stopAll();
    }

    /**
     * Enters level i at entry point j. When j is not -1, loadLevel first stores the outgoing
     * level's state in its slot. The camera is centred before the state switches to play.
     */
    public void startLevel(int i, int j)
    {
        levelIndex = i;
        loadLevel(j);
        player.update(false);
        SoundKeyManager.clearQueue();
        SoundKeyManager.resetInput();
        centerCamera();
        state = 4;
        subState = 0;
    }

    /**
     * Counts a collected coin and plays a rising tone. blinkIndex cycles 0 to 5, so six pickups in
     * a row play tones 12 to 17, and the seventh starts at 12 again. After 60 play frames without
     * a pickup, run sets blinkIndex to -1, so the next pickup also starts at 12.
     */
    public static void flashCoin()
    {
        pickupCount++;
        blinkIndex++;
        if(blinkIndex > 5)
        {
            blinkIndex = 0;
        }
        playTone(12 + blinkIndex, 1);
        blinkTimer = 60;
        
    }

    /**
     * Main loop on the runner thread. Each pass waits out the rest of a 50 ms frame, runs one
     * gameplay step if the last frame was drawn, handles input, then advances the current state.
     * States that only animate or wait end their pass with continue; states 4, 6 and 7 break out
     * of the switch to reach the shared logic below it.
     */
    public void run()
    {
        for(stopped = false; !stopped;)
        {
        	try
            {
                // l is the time since the previous pass, and totalTime adds it only while
                // unpaused. A pass that already took 40 ms or more does not sleep at all.
                long l = System.currentTimeMillis() - lastFrameTime;
                if(!paused)
                {
                    totalTime += l;
                }
                long l1 = frameDelay - l;
                if(l1 > frameSleepMin)
                {
                    Thread.sleep(l1);
                }
                lastFrameTime = System.currentTimeMillis();
            }
            catch(Exception exception) {}
            // A gameplay step counts only after a frame was drawn (dirty is set) and while the
            // camera is not panning. In a scripted level runScriptEvent decides whether the step
            // runs; otherwise every such frame runs one.
            if((state == 4) && !paused && dirty && !scrolling)
            {
                if(tutorial)
                {
                    tickActive = false;
                    runScriptEvent();
                } else
                {
                    tickActive = true;
                    stepCount++;                
                }
            }
            // During play, input is read only once per drawn frame, which keeps input in step with
            // logic.
            if((state != 4) || (dirty))
            {
                handleInput();
            }
            try
            {
                switch(state)
                {
                case -1:
                	// Starts loading only once; the first requestRepaint inside loadResources
                	// makes loadTicks non-zero.
                	if(loadTicks == 0)
                	{
                		loadResources();
                	}
                	continue;

                case 0: // '\0'
                case 9: // '\t'
                	refreshFrame();
                	continue;

                case 4: // '\004'
                case 6: // '\006'
                	break;

                case 7: // '\007'
                	updateDeath();
                	Thread.sleep(100L);
                	dirty = false;
                	break;
                     
                // Slide-out: on every second pass slideX grows by a velocity that starts at -17
                // and gains 4 per step, so the screen first rises (-17, -30, -39, ...) and then
                // falls. Past 416 px, twice the screen height, the next screen is prepared and the
                // slide-in begins at velocity -58.
                case 13: // '\r'
                	stateTimer++;
                	if(stateTimer > 1)
                	{
	                    stateTimer = 0;
	                    slideX += slideVelocity;
	                    slideVelocity += slideStep;
	                    if(slideX > screenHeight << 1)
	                    {
	                        // subState 0 leads back to the map; subState 1 loads the chosen level
	                        // from its own start, entry -1.
	                        if(subState == 0)
	                        {
	                            resetToMap();
	                            state = 14;
	                        } else
	                        {
	                            loadLevel(-1);
	                            player.update(false);
	                            centerCamera();
	                            state = 14;
	                            refreshFrame();
	                        }
	                        slideVelocity = -slideStart;
	                        playTone(20, 1);
	                    } else
	                    {
	                        refreshFrame();
	                    }
                	}
               		continue;

                // Slide-in: the velocity starts at -58 and gains 4 per step, so slideX drops
                // through 0, turns around, and the slide ends at the first step where slideX is at
                // least 0 while increasing. Play then starts for subState 1, or the map takes over
                // for subState 0.
                case 14: // '\016'
                	stateTimer++;
                	if(stateTimer > 1)
                	{
	                    stateTimer = 0;
	                    slideX += slideVelocity;
	                    slideVelocity += slideStep;
	                    if((slideX > -1) && (slideVelocity > 0))
	                    {
	                        if(subState == 0)
	                        {
	                            state = 15;
	                        } else
	                        {
	                            state = 4;
	                            // Entering play shows the soft-key labels for startCount frames
	                            // and restarts the timing values.
	                            bonusLeft = startCount;
	                            stateStartTime = System.currentTimeMillis();
	                            totalTime = stateStartTime;
	                        }
	                        subState = 0;
	                    } else
	                    {
	                        refreshFrame();
	                    }
                	}
                	continue;

				// stateTimer is the map cursor's key-repeat delay, counted down here and in
				// moveCursor.
				case 15: // '\017'
	                if(stateTimer > 0) stateTimer--;
	                refreshFrame();
	                continue;

				case 16: // '\020'
	                player.updateAnimation();
	                refreshFrame();
	                continue;

                // Repaints every 46 passes; handleInput has no branch that leaves this state.
                case 19: // '\023'
	                animCounter++;
	                if(animCounter > 45)
	                {
	                    animCounter = 0;
	                    refreshFrame();
	                }
                	continue;

                // Splash timeout: after 200 passes the title is loaded and its intro starts.
                case 20: // '\024'
               		animCounter++;
                	if(animCounter > 200) {
                		showTitle();
                   		state = 0;
                	}
                	continue;

                default:
                	continue;
                }
                // State 7 reaches this point too, skips both blocks, and just repaints because its
                // case cleared dirty.
                if(state == 4)
                {
                    // While the camera pans, each drawn frame moves it one easing step and no
                    // gameplay step runs.
                    if(scrolling)
                    {
                        if(dirty)
                        {
                            easeCamera();
                            dirty = false;
                        }
                    } else
                    {
                        // subState 0 is normal play. Values 1 to 3 run the short camera sequences
                        // started by collectKey and by pressing fire at a goal that is still
                        // locked.
                        switch(subState)
                        {
                        case 0: // '\0'
                            if(blinkTimer > 0)
                            {
                                blinkTimer--;
                                if(blinkTimer == 0)
                                {
                                    blinkIndex = -1;
                                }
                            }
                         	if(dirty && !paused)
                            {
                        		// One gameplay step: the camera follows the player, pendingAction
                        		// and landedHard are cleared before player.update runs, and
                        		// updateScroll advances the cloud timer.
                        		if(tickActive)
                                {
                                    centerCamera();
                                    pendingAction = -1;
                                    landedHard = false;
                                    player.update(false);
                                    dirty = false;
                                    updateScroll();
                           		} else
                            	{
                            		dirty = false;
                            	}
                           	}
							break;
						// Last key collected: collectKey aimed the camera at the goal. Once that
						// pan ends, the goal item switches to frame 1 and the camera is aimed back
						// at the player.
						case 1:
							items[goalIndex].frame = 1;
                            playTone(6, 1);
                            setCameraTarget(Player.pixelX + (Player.PIVOT_X << 1), player.getScreenY() + (Player.PIVOT_Y << 1));
                            subState = 2;
                            break;
                           
						// Back to normal play; after a pan to a remaining key, the player shows
						// bubble 2.
						case 2:
							subState = 0;
	                        if(keyCount > 0)
	                        {
	                            player.showBubble(2);	
	                        }
                            break;

                        // Pans back to the player after showing a remaining key (see handleInput
                        // state 4).
                        case 3:
                            setCameraTarget(Player.pixelX + (Player.PIVOT_X << 1), player.getScreenY() + (Player.PIVOT_Y << 1));
                            subState = 2;
                            break;
                        }
                    }
                } else
                if(state == 6)
                {
                    // State 6 waits 150 passes and then resets transient state; it does not leave
                    // state 6 here.
                    stateTimer++;
                    if(stateTimer > 150)
                    {
                        stateTimer = 0;
                        resetState();
                    }
                }
                // Paints when no drawn frame is waiting for its logic, or when paused, so the
                // pause menu keeps updating.
                if(!dirty || paused)
                {
                    refreshFrame();
                }
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }

    }

    /**
     * Synchronous repaint: returns after paint has run.
     */
    private void refreshFrame()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the level map shifted down by i px, used at rest (i = 0) and during slides. Each of
     * the saveSize entries gets a cell image by progress: 2 when the best coin count equals the
     * target, 1 when the entry was finished at all, 0 otherwise. Entry positions are stored
     * halved, so a stored 60 becomes pixel 120.
     */
    public void drawLevelMap(Graphics graphics, int i)
    {
        graphics.translate(0, i);
        try
        {
            if(!loadingScreen)
            {
                graphics.setColor(0x445599);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(worldWidth <= screenWidth)
                {
                    graphics.drawImage(backgroundImage, screenWidth - worldWidth >> 1, screenHeight - worldHeight >> 1, 20);
                } else
                {
                    graphics.drawImage(backgroundImage, -viewX, -viewY, 20);
                }
            }
        }
        catch(NullPointerException _ex) { }
        // Every 9 calls the marker switches frames and animFrameCount grows. The speech bubble
        // appears once that count passes 4, about 45 calls after moveCursor reset it.
        if(++animCounter > 8)
        {
            animCounter = 0;
            blinkFlag = !blinkFlag;
            animFrameCount++;
        }
        int k = saveSize;
        do
        {
            if(--k < 0)
            {
                break;
            }
            int i1 = 0;
            if(coinTable[k] == levelCoins[k])
            {
                i1 = 2;
            } else
            if(coinTable[k] > -1)
            {
                i1 = 1;
            }
            int l = coordinates[k << 1] & 0xff;
            int i2 = coordinates[(k << 1) + 1] & 0xff;
            l <<= 1;
            i2 <<= 1;
            if(worldWidth <= screenWidth)
            {
                graphics.drawImage(cellImages[i1], l, i2, 20);
            } else
            {
                graphics.drawImage(cellImages[i1], l - viewX, i2 - viewY, 20);
            }
        } while(true);
        if(worldWidth <= screenWidth)
        {
            graphics.drawImage(markerImages[blinkFlag ? 0 : 1], cursorX - markerOffsetX, cursorY - (blinkFlag ? markerBaseY : markerBaseY + markerExtraY), 20);
            // No bubble on the last entry, which starts the ending; an unfinished entry shows 0 as
            // its best count.
            if((animFrameCount > 4) && (cursorIndex < saveSize - 1))
            {
                byte byte0 = coinTable[cursorIndex];
                if(byte0 < 0)
                {
                    byte0 = 0;
                }
                // The bubble is placed left (2) of the marker in the right half of the screen and
                // right (3) otherwise, showing best and target coins.
                drawSpeechBubble(graphics, cursorX > screenWidth >> 1 ? 2 : 3, cursorX - 5, cursorY - 16, Player.HIT_BOX_W, Player.HIT_BOX_H, worldWidth, 12, 12, 3, byte0);
            }
        } else
        {
            graphics.drawImage(markerImages[blinkFlag ? 0 : 1], (cursorX - viewX) - markerOffsetX, (cursorY - viewY) - (blinkFlag ? markerBaseY : markerBaseY + markerExtraY), 20);
            if((animFrameCount > 4) && (cursorIndex < saveSize - 1))
            {
                byte byte1 = coinTable[cursorIndex];
                if(byte1 < 0)
                {
                    byte1 = 0;
                }
                drawSpeechBubble(graphics, cursorX - viewX > screenWidth >> 1 ? 2 : 3, (cursorX - viewX) - 5, (cursorY - viewY) - 16, Player.HIT_BOX_W, Player.HIT_BOX_H, backgroundImage.getWidth(), 12, 12, 3, byte1);
            }
        }
    }

    /**
     * Loads the title background and puts the player at its bottom centre, (88, 284), for the
     * walk-around menu. The old image is dropped and collected first so it can be freed before the
     * new one is decoded, and loadingScreen keeps paint away from the image meanwhile.
     */
    public void showTitle()
    {
        try
        {
            cameraX = 0;
            loaded = true;
            loadingScreen = true;
            menuSelection = -1;
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/t.png");
            player.spawn(screenWidth >> 1, titleHeight - scrollMargin);
            loadingScreen = false;
            playTone(18, 0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Switches to the score screen, state 17, with the third title image as background.
     */
    public void showEnding()
    {
        try
        {
            loadingScreen = true;
            backgroundImage = null;
            System.gc();
            backgroundImage = titleImages[2];
            backgroundMode = -1;
            state = 17;
            loadingScreen = false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns to the level map from anywhere: clears tutorial and every visited-level slot, loads
     * the map background, and recentres the view on the selected entry. The view can scroll 300 -
     * 176 = 124 px horizontally and 300 - 208 = 92 px vertically.
     */
    public static void resetToMap()
    {
        try
        {
            loadingScreen = true;
            tutorial = false;
            backgroundImage = null;
            System.gc();
            backgroundImage = titleImages[1];
            backgroundMode = -1;
            animFrameCount = 0;
            // Visited-level state lasts only while the player stays inside levels; going back to
            // the map forgets it.
            resetSlots();
            viewMaxX = worldWidth - screenWidth;
            viewMaxY = worldHeight - screenHeight;
            bonusLeft = startCount;
            cursorX = coordinates[cursorIndex << 1] & 0xff;
            cursorY = coordinates[(cursorIndex << 1) + 1] & 0xff;
            cursorX <<= 1;
            cursorY <<= 1;
            updateViewBounds();
            SoundKeyManager.clearQueue();  
            state = 15;
            loadingScreen = false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads level levelIndex at entry point i (-1 for the level's own start) and spawns the player
     * there. Coins collected so far are kept when moving between entry points and reset only on a
     * fresh start.
     */
    public void loadLevel(int i)
    {
        try
        {
            resetState();
            if(i == -1)
            {
                pickupCount = 0;
            }
            loadLevelData(levelIndex, i);
            int j;
            // j is computed and then overridden, and the reload below happens only when
            // backgroundMode differs, for example after the map set it to -1.
            if(slotIndex == 0)
            	j = currentSection();
            else
            	j = 4;
            // every level uses the first background
            j = 1;
            if(j != backgroundMode)
            {            	
               	backgroundImage = null;
               	System.gc();
                backgroundImage = titleImages[j - 1];
            }
          	scrolling = false;
            backgroundMode = j;
            // Background scroll range: 124 by 92 px for the 300 px images.
            bgOffsetX = worldWidth - screenWidth;
            bgOffsetY = worldHeight - screenHeight;
            player.spawn(exitX, exitY);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Groups map entries in eights: entry 17 is in section 2.
     */
    public int currentSection()
    {
        return cursorIndex >> 3;
    }

    /**
     * Moves the map cursor one entry, with a 10-call repeat delay; calls during the delay only
     * count it down. Direction 2 goes back and 3 goes forward, but from entry 19 on the two are
     * swapped, so at entry 20 direction 2 moves forward. Forward moves happen only from a finished
     * entry (coinTable above -1), so the cursor cannot pass the first unfinished entry.
     */
    public void moveCursor(int i)
    {
        if(stateTimer > 0)
        {
            stateTimer--;
            return;
        }
        stateTimer = 10;
        playTone(4, 1);
        animFrameCount = 0;
        if(cursorIndex > 18)
        {
            if(i == 2)
            {
                i = 3;
            } else
            {
                i = 2;
            }
        }
        if(i == 2)
        {
            cursorIndex--;
            if(cursorIndex < 0)
            {
                cursorIndex = 0;
            }
        } else
        if(coinTable[cursorIndex] > -1)
        {
            cursorIndex++;
            if(cursorIndex > saveSize - 1)
            {
                cursorIndex = saveSize - 1;
            }
        }
        cursorX = coordinates[cursorIndex << 1] & 0xff;
        cursorY = coordinates[(cursorIndex << 1) + 1] & 0xff;
        cursorX <<= 1;
        cursorY <<= 1;
        updateViewBounds();
    }

    /**
     * Starts a slide-out; subState 0 leads to the map and 1 into the level.
     */
    public void beginSlide(int i)
    {
        slideX = 0;
        slideVelocity = slideInitVelocity;
        state = 13;
        subState = i;
        playTone(3, 1);
    }

    /**
     * Keeps the best coin count per map entry: with 3 stored, finishing with 5 saves 5 and
     * finishing with 2 leaves 3. The first finish always stores a value, since even 0 is above the
     * unplayed -1.
     */
    public void finishLevel()
    {
        if(pickupCount > coinTable[cursorIndex])
        {
            coinTable[cursorIndex] = (byte)pickupCount;
        }
        saveRecord(false);
        beginSlide(0);
    }

    /**
     * Moves to the next script pair. A bank of length 6 holds 3 pairs, so after pairs 0, 1 and 2
     * the next call reaches index 3 and finishes the level.
     */
    public void advanceScript()
    {
        scriptIndex++;
        if(scriptIndex == scriptData[scriptBank].length / 2)
        {
            finishLevel();
        } else
        {
            pendingEvent = scriptData[scriptBank][(scriptIndex << 1) + 1];
            pendingStep = scriptData[scriptBank][scriptIndex << 1];
        }
    }

    /**
     * Runs once per drawn frame in a scripted level, after run has cleared tickActive. A
     * non-negative event plays on its own. A negative one holds the level until key -pendingEvent
     * is down, then clears every other key so only that one acts. When the step runs and stepCount
     * reaches the pair's step, the script advances.
     */
    public void runScriptEvent()
    {
        if(pendingEvent >= 0)
        {
            SoundKeyManager.clearKeys();
            tickActive = true;
        } else
        if(SoundKeyManager.keyPressed[-pendingEvent])
        {
            SoundKeyManager.clearKeys();
            SoundKeyManager.keyPressed[-pendingEvent] = true;
            tickActive = true;
        }
        if(tickActive)
        {
            stepCount++;
            if(stepCount == pendingStep)
            {
                advanceScript();
            }
        }
    }

    /**
     * Chooses the bank and primes the script: with scriptIndex at -1, advanceScript loads pair 0.
     */
    public void startScript()
    {
        if(cursorIndex == 0)
        {
            scriptBank = 0;
        } else
        {
            scriptBank = 1;
        }
        scriptIndex = -1;
        pendingEvent = -1;
        advanceScript();
    }

    /**
     * Returns true while the script waits for a key, setting menuIcon for key codes 10 to 14 so
     * that drawKeyButton shows menuIcon - 1; event -12, for example, gives menuIcon 5 and digit 4.
     * Other codes leave menuIcon unchanged but still return true. No hint is shown while the
     * camera pans.
     */
    public boolean pickEvent()
    {
        if(scrolling)
        {
            return false;
        }
        if(pendingEvent < 0)
        {
            switch(-pendingEvent)
            {
            case 10: // '\n'
                menuIcon = 3;
                break;

            case 11: // '\013'
                menuIcon = 9;
                break;

            case 12: // '\f'
                menuIcon = 5;
                break;

            case 13: // '\r'
                menuIcon = 7;
                break;

            case 14: // '\016'
                menuIcon = 6;
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads keys for the current state. While inputCooldown runs, every call is dropped, which
     * keeps toggles from repeating while a key is held.
     */
    public void handleInput()
    {
        try
        {
            if(inputCooldown > 0)
            {
                inputCooldown--;
                return;
            }
            switch(state)
            {
            // Key 16 abandons the level by sliding back to the map, and key 15 or a pending
            // pressedLast toggles pause. In a scripted level pause can be left but not entered.
            case 4: // '\004'
                if(SoundKeyManager.isKeyPressed(16) && !paused)
                {
                	beginSlide(0);
                } else
                if(SoundKeyManager.isKeyPressed(15) || (!paused && pressedLast))
                {
                	if(!paused && tutorial)
                	{
                		return;
                	}
                    paused = !paused;
                    pressedLast = false;
                    inputCooldown = repeatDelay;                		
            		SoundKeyManager.clearKeys();
            		SoundKeyManager.clearQueue();
                }
                // While paused, keys 10 and 11 toggle sound and vibration and save at once.
                if(paused)
                {
                    int k = SoundKeyManager.pollKey();
                    if(k == 10)
                    {
                        soundOn = !soundOn;
                        saveRecord(false);
                    } else
                    if(k == 11)
                    {
                        vibrationOn = !vibrationOn;
                        saveRecord(false);
                    }
                } else
                if(tickActive)
                {
                    if(!scrolling)
                    {
                        if(SoundKeyManager.isKeyPressed(10))
                        {
                            player.inflate();
                        } else
                        if(SoundKeyManager.isKeyPressed(11))
                        {
                            player.deflate();
                        } else
                        if(SoundKeyManager.isKeyPressed(12))
                        {
                            player.setKey(2);
                        } else
                        if(SoundKeyManager.isKeyPressed(13))
                        {
                            player.setKey(3);
                        }
                        // Fire key: at the goal it finishes the level when every key is collected,
                        // and otherwise pans once to an uncollected key (subState 3). At any other
                        // offer it enters that level; with nothing offered the player blows.
                        if(SoundKeyManager.isKeyPressed(14))
                        {
                            if(pendingAction == 1000)
                            {
                                if(keyCount == 0)
                                {
                                    finishLevel();
                                } else
                                if(subState == 0)
                                {
                                    subState = 3;
                                    // Searches items from the last one down and pans to the first
                                    // live key not yet on its final frame. If none is found,
                                    // subState still becomes 3, and run then pans back to the
                                    // player.
                                    int j = itemCount;
                                    do
                                    {
                                        if(--j < 0)
                                        {
                                            return;
                                        }
                                        Walker walker = items[j];
                                        if((walker.state == 1) && (walker.frame < itemCounts[1] - 1))
                                        {
                                            setCameraTarget(walker.x + 8, walker.y + 8);
                                            return;
                                        }
                                    } while(true);
                                }
                            } else
                            if(pendingAction != -1)
                            {
                                startLevel(pendingAction, pendingIndex);
                            } else
                            {
                                player.blow();
                            }
                        }
                    }
                }
                break;

            // Exit question: keys 16, 15 or 10 return to the map, and key 11 ends the application.
            case 18: // '\022'
                int i = SoundKeyManager.pollKey();
                if((i == 16) || (i == 15) || (i == 10))
                {
                    state = 15;
                    refreshFrame();
                } else
                if(SoundKeyManager.isKeyPressed(11))
                {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
                break;

            // Map: keys 12 and 13 move the cursor. Key 14 saves and then starts the chosen level,
            // or shows the ending on the last entry. Keys 16 or 15 open the exit question.
            case 15: // '\017'
                int j1 = SoundKeyManager.pollKey();
                if(j1 == 12)
                {
                    moveCursor(2);
                } else
                if(j1 == 13)
                {
                    moveCursor(3);
                }
                if(j1 == 14)
                {
                	saveRecord(false);
                	if(cursorIndex < saveSize - 1)
                   	{
                   		// A negative levelFlags value marks a scripted level, and its absolute
                   		// value is the level index in /d.
                   		byte next = levelFlags[cursorIndex];
                   		if(next < 0)
                   		{
                   			tutorial = true;
                   		} else
                   		{
                   			tutorial = false;
                   		}
                   		if(tutorial)
                      	{
                       		startScript();
                       	}
                   		levelIndex = Math.abs(next);
                      	player.resetForLevel();
                      	beginSlide(1);
                   		playTone(3, 1);
                    }
                   	else
                  	{
                    	showEnding();
                    	refreshFrame();
                   	}
                	return;
                }
                if((j1 == 16) || (j1 == 15))
                {
                    state = 18;
                    refreshFrame();
                }
                break;

            // Score screen: any value other than -66 from pollKey goes back to the map.
            case 17: // '\021'
                if(SoundKeyManager.pollKey() != -66)
                {
                    resetToMap();
                }
                break;

            // Title: keys 12 and 13 walk the player. Key 14 toggles the option the player stands
            // on, then input is ignored for 20 calls.
            case 9: // '\t'
                if(SoundKeyManager.isKeyPressed(12))
                {
                    player.setKey(2);
                    break;
                }
                if(SoundKeyManager.isKeyPressed(13))
                {
                    player.setKey(3);
                    break;
                }
                if(SoundKeyManager.isKeyPressed(14))
                {
                    switch(menuSelection)
                    {
                    case 0: // '\0'
                        soundOn = !soundOn;
                        if(soundOn)
                        {
                            playTone(18, 1);
                        } else
                        {
	                        SoundKeyManager.stopSound();
                        }
                        saveRecord(false);
                        break;

                    case 1: // '\001'
                        vibrationOn = !vibrationOn;
                        vibrate();
                        saveRecord(false);
                        break;
                    }
                    inputCooldown = repeatDelay << 1;
                }
                break;

            // After a death, a key is accepted only once animCounter has passed idleLimit.
            case 16: // '\020'
            case 7: // '\007'
                if(SoundKeyManager.pollKey() != -66)
                {
                    if(animCounter > idleLimit)
                    {
                        resetToMap();
                        state = 15;
                    }
                }
                break;

            default:
            	break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void stopLoop()
    {
        requestStop();
    }

    /**
     * Pre-increments, so index 0 of the table is read only after a wrap: from randomPos 0 the
     * first call returns randomBytes[1].
     */
    public static byte nextRandom()
    {
        randomPos++;
        
        if(randomPos >= randomBytes.length)
        {
            randomPos = 0;
        }
        
        return randomBytes[randomPos];
        
    }

    /**
     * Creates the loop thread only once. Outside play it also unpauses, while during play a pause
     * such as the one showNotify sets is kept.
     */
    public void startThread()
    {
        if(runnerThread == null)
        {
            runnerThread = new Thread(this);
            runnerThread.start();
        }
        if(state != 4)
        {
            paused = false;
        }
    }

    public void requestStop()
    {
        stopped = true;
    }

    /**
     * Repeats read until the array is full or the stream ends, since one read may return fewer
     * bytes than asked.
     */
    public static void readFully(DataInputStream datainputstream, byte abyte0[])
    {
        try
        {
            int offset = 0;
            int read;
            do
            {
                read = datainputstream.read(abyte0, offset, abyte0.length - offset);
                offset += read;
            } while(read != -1 && offset < abyte0.length);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Reads a 4-byte length and then that many bytes; returns null on any failure.
     */
    public static byte[] readByteArray()
    {
        try
        {
            byte abyte0[] = new byte[dataStream.readInt()];
            readFully(dataStream, abyte0);
            return abyte0;
        }
        catch(Exception _ex)
        {
        }
        return null;
    }

    /**
     * The length prefix counts bytes, so it is divided by 4: a prefix of 40 gives 10 ints.
     */
    public int[] readIntArray()
    {
        try
        {
            int i = dataStream.readInt() >> 2;
            int ai[] = new int[i];
            for(int j = 0; j < ai.length; j++)
            {
                ai[j] = dataStream.readInt();
            }

            return ai;
        }
        catch(Exception _ex)
        {
        }
        return null;
    }

    public Image[] loadImages(int i) throws IOException
    {
        Image aimage[] = new Image[i];
        for(int j = 0; j < i; j++)
        {
            aimage[j] = readImage();
        }

        return aimage;
    }

    /**
     * Reads a length-prefixed PNG and decodes it; on failure it returns null, so one bad entry
     * leaves a null image instead of aborting the load.
     */
    public Image readImage()
    {
        try
        {
            int i = dataStream.readInt();
            byte abyte0[] = new byte[i];
            readFully(dataStream, abyte0);
            return Image.createImage(abyte0, 0, i);
        }
        catch(Exception exception)
        {
        }
        return null;
    }

    /**
     * A 4-byte count followed by that many modified-UTF-8 strings.
     */
    public String[] readStrings() throws IOException
    {
        int i = dataStream.readInt();
        String strings[] = new String[i];
        for(int j = 0; j < i; j++)
        {
            strings[j] = dataStream.readUTF();
        }
        return strings;
    }

    /**
     * Turns the backlight on at each press. In a scripted level, keys mapped to actions 15 and 16
     * always pass, and other mapped keys pass only while paused or while the script waits for a
     * key. Unmapped keys are dropped there.
     */
    public void keyPressed(int i)
    {
        DeviceControl.setLights(0, 100);
        if(tutorial)
        {
            int aint[] = SoundKeyManager.getKeyActions(i);
            if(aint != null)
            {
                if((aint[0] == 15) || (aint[0] == 16) || paused)
                {
                    SoundKeyManager.pressKey(i);
                } else
                if(pendingEvent < 0)
                {
                    SoundKeyManager.pressKey(i);
                }
            }
        } else
        {
            SoundKeyManager.pressKey(i);
        }
    }

    public void keyReleased(int i)
    {
        SoundKeyManager.releaseKey(i);
    }

    /**
     * Advances the button bob: frameStep goes 0, 1, 2, 3, changing every second call, and
     * resetting frameCounter to -1 makes step 0 last three calls instead of two.
     */
    public void advanceBlinkFrame()
    {
        frameCounter++;
        if(frameCounter > 1)
        {
            frameCounter = 0;
            frameStep++;
            if(frameStep == 4)
            {
                frameStep = 0;
                frameCounter = -1;
            }
        }
    }

    /**
     * Death animation step. The first 10 passes only wait with queued input cleared, and the next
     * plays the fall tone. shakeX then grows by 4 per pass while under 16 px, and afterwards by 2
     * plus an eighth of itself, while the player offsets move 2 px per pass toward the screen
     * centre. When shakeX exceeds both the remaining camera range and 300 px, state 16 starts and
     * the camera jumps to centre the player.
     */
    public void updateDeath()
    {
        if(animCounter < idleLimit)
        {
            animCounter++;
            SoundKeyManager.clearQueue();
            return;
        }
        if(animCounter == idleLimit)
        {
            animCounter++;
            playTone(2, 1);
        }
        shakeX += scrollStep;
        if(shakeX < tileSize)
        {
            shakeX += scrollStep;
        } else
        {
            shakeX += shakeX >> scrollShift;
        }
        // i and j are how far the player's centre is from the screen centre; the offsets stop
        // within 2 px of them.
        int i = (screenWidth >> 1) - ((Player.pixelX + (Player.BODY_WIDTH >> 1)) - cameraX);
        int j = (screenHeight >> 1) - ((player.getScreenY() + (Player.BODY_WIDTH >> 1)) - cameraY);
        if((shakeOffsetX < i) && (i - shakeOffsetX > scrollStep))
        {
            shakeOffsetX += scrollStep;
        } else
        if((shakeOffsetX > i) && (shakeOffsetX - i > scrollStep))
        {
            shakeOffsetX -= scrollStep;
        }
        if((shakeOffsetY < j) && (j - shakeOffsetY > scrollStep))
        {
            shakeOffsetY += scrollStep;
        } else
        if((shakeOffsetY > j) && (shakeOffsetY - j > scrollStep))
        {
            shakeOffsetY -= scrollStep;
        }
        if((shakeX > maxCameraX - cameraX) && (shakeX > worldWidth))
        {
            playTone(6, 1);
            state = 16;
            int k = (screenWidth >> 1) - ((Player.pixelX + (Player.BODY_WIDTH >> 1)) - cameraX);
            int l = (screenHeight >> 1) - ((player.getScreenY() + (Player.BODY_WIDTH >> 1)) - cameraY);
            cameraX -= k;
            cameraY -= l;
        }
    }

    /**
     * Starts the death sequence and counts and saves the loss right away.
     */
    public static void startDeath()
    {
        state = 7;
        shakeX = 0;
        shakeTimer = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        animCounter = 0;
        countLostLevel();
        SoundKeyManager.clearQueue();
    }

    public static void countLostLevel()
    {
        lostCount++;
        saveRecord(false);
    }

    /**
     * Draws i with one image per decimal digit, 14 px apart. With flag set, a single-digit value
     * is shifted half a digit right so it sits centred in a two-digit space.
     */
    public static void drawNumber(Graphics graphics, int i, int j, int k, boolean flag)
    {
        String s = "" + i;
        for(int l = 0; l < s.length(); l++)
        {
            int i1 = Integer.parseInt(s.substring(l, l + 1));
            int j1 = 0;
            if(flag && (i < 10))
            {
                j1 = digitWidth >> 1;
            }
            graphics.drawImage(numberImages[i1], j + (l * digitWidth) + j1, k, 20);
        }

    }

    /**
     * Draws a bordered l by i1 box beside an anchor at (j, k) of size k1 by l1, on side i (2 for
     * left, 3 for right), unless that side lacks room within width j1. The box bottom lines up
     * with the anchor's bottom, clamped to the top edge. i2 picks the icon; j2 >= 0 shows best and
     * target coins, and -1 shows an arrow instead.
     */
    public static void drawSpeechBubble(Graphics graphics, int i, int j, int k, int l, int i1, 
            int j1, int k1, int l1, int i2, int j2)
    {   int direction = i;
        int x = j;
        // Example: box width l = 40 and anchor x j = 30 asked for the left side. Since 30 is less
        // than 44 the box flips right, and x becomes 30 + k1 + 4 + 2.
        if(i == 2)
        {
            if(j < l + bubblePad)
            {
                direction = 3;
            }
        } else
        if((j1 - (j + k1)) < l + bubblePad)
        {
            direction = 2;
        }
        if(direction == 2)
        {
            x = j - (l + bubblePad);
        } else
        {
            x = j + (k1 + bubblePad + bubbleBorder);
        }
        int y = (k + l1) - i1;
        if(y < 0)
        {
            y = 0;
        }
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, l, i1, 3, 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(x + bubbleBorder, y + bubbleBorder, l - (bubbleBorder << 1), i1 - (bubbleBorder << 1));
        if(direction == 2)
        {
            graphics.drawImage(arrowImages[1], x + l - 2, y + (i1 >> 1), 20);
        } else
        {
            graphics.drawImage(arrowImages[0], x - bubblePad - 2, y + (i1 >> 1), 20);
        }
      
        switch(i2)
        {
        case 0: // '\0'
            graphics.drawImage(itemImages[3][lowMemory ? 1 : 2], x + iconOffsetX, y + iconOffsetY, 20);
            break;

        case 1: // '\001'
            graphics.drawImage(timeUpImage, x + iconOffsetX + timeUpIconOffsetX, y + iconOffsetY + timeUpIconOffsetY + 2, 20);
            break;

        case 2: // '\002'
            graphics.drawImage(itemImages[1][1], x + iconOffsetX, y + iconOffsetY, 20);
            break;

        case 3: // '\003'
            graphics.drawImage(itemImages[2][0], x + iconOffsetX - 1, y + iconOffsetY, 20);
            break;
        }
        
        if(j2 != -1)
        {
            graphics.drawImage(numberImages[10], x + bubbleIconX, y + bubbleIconY, 20);
            drawNumber(graphics, j2, x + bubbleTextX, y + bubbleTextY, true);
            // The target is always read for cursorIndex, whichever caller drew the bubble.
            drawNumber(graphics, levelCoins[cursorIndex], x + bubbleTextX, y + bubbleNumY, true);
            graphics.setColor(0xff0000);
            graphics.drawLine((x + bubbleTextX) + 1, (y + bubbleNumY) - 2, (x + bubbleTextX) + pipLength, (y + bubbleNumY) - 2);
        } else
        {
            graphics.drawImage(arrowImages[2], (x + l) - iconRightOffset, y + iconRightY, 20);
        }
    }

    /**
     * Draws key button digit i at (j, k) pressing in and out. The step offset l runs 0, 1, 2, 1;
     * the shadow moves by +l and the face by -l.
     */
    public void drawKeyButton(Graphics graphics, int i, int j, int k)
    {
        advanceBlinkFrame();
        int l = frameStep;
        if(l == 3)
        {
            l = 1;
        }
        graphics.setColor(0x195b54);
        int selected = 0;
        graphics.fillRect(j + l, k + l, selected != 0 ? cursorSize << 1 : cursorSize, cursorSize);
        if(lowMemory)
        {
            int i1 = j - l;
            int j1 = k - l;
            graphics.setColor(0);
            graphics.fillRect(i1, j1, 12, 12);
            graphics.setColor(0xcc99ff);
            graphics.fillRect(i1 + 1, j1 + 1, 10, 10);
        } else
        {
            graphics.drawImage(selected != 0 ? buttonOnImage : buttonOffImage, j - l, k - l, 20);
        }
        drawNumber(graphics, i, (j + labelPadX) - l, (k + labelPadY) - l, false);
        if(selected != 0)
        {
            switch(i)
            {
            case 2: // '\002'
                graphics.drawImage(upIconImage, ((j + labelPadX) - l) + cursorSize, ((k + 2) + labelPadY) - l, 20);
                break;

            case 4: // '\004'
                graphics.drawImage(leftIconImage, ((j + labelPadX) - l) + cursorSize, ((k + 2) + labelPadY) - l, 20);
                break;

            case 6: // '\006'
                graphics.drawImage(rightIconImage, ((j + labelPadX) - l) + cursorSize, ((k + 2) + labelPadY) - l, 20);
                break;

            case 8: // '\b'
                graphics.drawImage(downIconImage, ((j + labelPadX) - l) + cursorSize, ((k + 2) + labelPadY) - l, 20);
                break;
            }
        }
    }

    /**
     * Sum of every entry's coin target.
     */
    public int totalTargetCoins()
    {
        int i = 0;
        int j = saveSize;
        do
        {
            if(--j < 0)
            {
                break;
            }
            i += levelCoins[j];
        } while(true);
        return i;
    }

    /**
     * Sum of the best counts, skipping the -1 of unplayed entries.
     */
    public int totalCollectedCoins()
    {
        int i = 0;
        int j = saveSize;
        do
        {
            if(--j < 0)
            {
                break;
            }
            byte byte0 = coinTable[j];
            if(byte0 > 0)
            {
                i += byte0;
            }
        } while(true);
        return i;
    }

    /**
     * Packs collected coins and losses with a check value. 10 coins and 3 losses give ((10 << 12)
     * + 3) << 8 = 10486528, whose remainder by 251 is 250, so the score is 10486778.
     */
    public int computeScore()
    {
        int i = (totalCollectedCoins() << 12) + lostCount;
        i <<= 8;
        i += i % 251;
        return i;
    }

    /**
     * Level banner: a 128 by 64 box at (24, 72) with the entry number counted from 1.
     */
    public void drawTitleBox(Graphics graphics)
    {
        int i = (screenWidth - dialogWidth) >> 1;
        int j = (screenHeight - dialogHeight) >> 1;
        graphics.setColor(0xffffff);
        graphics.fillRect(i, j, dialogWidth, dialogHeight);
        graphics.setColor(0x99ff);
        graphics.fillRect(i + 1, j + 1, dialogWidth - 2, dialogHeight - 2);
        drawNumber(graphics, cursorIndex + 1, (screenWidth >> 1) - titleOffsetX, j + 6, true);
        if(!tutorial)
        {
            graphics.drawImage(itemImages[1][0], i + buttonMargin, j + 2, 20);
           	graphics.drawImage(itemImages[1][lowMemory ? 0 : 2], (i + dialogWidth) - buttonMargin, j + 2, 24);
        } else
        {
        	graphics.drawImage(player.headImages[2], i + 4, j + 5, 20);
           	graphics.drawImage(player.headImages[7], (i + dialogWidth) - 4, j + 5, 24);
        	graphics.drawImage(coinImage, i + dialogMargin, j + 2, 20);
           	graphics.drawImage(coinImage, (i + dialogWidth) - dialogMargin, j + 2, 24);
        }
    }

    /**
     * Exit dialog: an 80 by 80 panel at (48, 64) with key buttons 2 and 8 beside the two answer
     * images. bonusLeft is zeroed so no soft-key labels are drawn afterwards.
     */
    public void drawExitQuestion(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect((screenWidth - dialogPanelWidth) >> 1, (screenHeight - dialogPanelHeight) >> 1, dialogPanelWidth, dialogPanelHeight);
        graphics.setColor(0x3399);
        graphics.fillRect(((screenWidth - dialogPanelWidth) >> 1) + 1, ((screenHeight - dialogPanelHeight) >> 1) + 1, dialogPanelWidth - 2, dialogPanelHeight - 2);
        drawKeyButton(graphics, 2, menuOptionX, firstOptionY);
        drawKeyButton(graphics, 8, menuOptionX, secondOptionY);
        bonusLeft = 0;
        graphics.drawImage(leftLabelImage, 0, screenHeight - buttonHeightOffset, 20);
        graphics.drawImage(stayAnswerImage, soundIconX, soundIconY, 3);
        graphics.drawImage(quitAnswerImage, soundIconX, vibrationIconY, 3);
    }
    
    /**
     * The same panel with the sound option and, if offered, vibration. A disabled option gets an
     * overlay image, or a red cross in lowMemory mode.
     */
    public void drawPauseMenu(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect((screenWidth - dialogPanelWidth) >> 1, (screenHeight - dialogPanelHeight) >> 1, dialogPanelWidth, dialogPanelHeight);
        graphics.setColor(0x3399);
        graphics.fillRect(((screenWidth - dialogPanelWidth) >> 1) + 1, ((screenHeight - dialogPanelHeight) >> 1) + 1, dialogPanelWidth - 2, dialogPanelHeight - 2);
        drawKeyButton(graphics, 2, menuOptionX, firstOptionY);
        if(hasSecondOption)
        {
	        drawKeyButton(graphics, 8, menuOptionX, secondOptionY);
        }
        bonusLeft = 0;
        graphics.drawImage(leftLabelImage, 0, screenHeight - buttonHeightOffset, 20);
        graphics.drawImage(menuImageA, soundIconX, soundIconY, 3);
        if(hasSecondOption)
        {
	        graphics.drawImage(menuImageB, soundIconX, vibrationIconY, 3);
        }
        if(lowMemory)
        {
            graphics.setColor(0xff0000);
            if(!soundOn)
            {
                graphics.drawLine(soundIconX - 6, soundIconY - 6, soundIconX + 6, soundIconY + 6);
                graphics.drawLine(soundIconX + 6, soundIconY - 6, soundIconX - 6, soundIconY + 6);
            }
            if(hasSecondOption && !vibrationOn)
            {
                graphics.drawLine(soundIconX - 6, vibrationIconY - 6, soundIconX + 6, vibrationIconY + 6);
                graphics.drawLine(soundIconX + 6, vibrationIconY - 6, soundIconX - 6, vibrationIconY + 6);
            }
        } else
        {
            if(!soundOn)
            {
                graphics.drawImage(buttonDisabledImage, soundIconX, soundIconY, 3);
            }
            if(hasSecondOption && !vibrationOn)
            {
                graphics.drawImage(buttonDisabledImage, soundIconX, vibrationIconY, 3);
            }
        }
    }

    /**
     * Draws one play frame shifted down by i px. It returns without drawing while a drawn frame
     * still waits for its logic step, and sets dirty at the end so the run loop knows the frame is
     * shown. Hotspots and enemies update inside drawWorldTiles only when flag is true, so they
     * freeze while the camera pans or between scripted steps.
     */
    public void drawGameFrame(Graphics graphics, int i)
    {
        try
        {
            if((state == 4) && (subState == 0) && dirty)
            {
                return;
            }
            boolean flag = (state == 4) && (subState == 0) && !scrolling;
            if(tutorial && !tickActive)
            {
                flag = false;
            }
            if(i != 0)
            {
                graphics.translate(0, i);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if(state == 7)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Death spread: the background moves by +shakeX and the world by -shakeX; the
                // player is then drawn at its own offset toward the centre.
                graphics.translate(shakeX, 0);
            }
            int k = (cameraX * bgOffsetX) / (maxCameraX + screenWidth);
            int l = (cameraY * bgOffsetY) / (maxCameraY + screenHeight);
            if(backgroundMode == 1)
            {
                graphics.setColor(0xbbffff);
            } else
            {
                graphics.setColor(0x665555);
            }
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, (screenWidth - worldWidth) >> 1, (screenWidth - worldWidth) >> 1, 20);
            if(state == 7)
            {
                graphics.translate(-(shakeX << 1), 0);
            }
            graphics.translate(-cameraX, -cameraY);
            drawWorldTiles(graphics, cameraX, cameraY, flag);
            if(state == 7)
            {
                graphics.translate(shakeX + shakeOffsetX, shakeOffsetY);
                player.draw(graphics, cameraX, cameraY);
            } else
            {
                player.draw(graphics, cameraX, cameraY);
            }
            graphics.translate(cameraX, cameraY);
            if(state != 7)
            {
                if(autoScroll)
                {
                    drawClouds(graphics, cameraX, cameraY, (player.state == 3) && player.showEffect);
                }
                if(phase != 0)
                {
                    drawGauge(graphics);
                }
                if(++bobCounter > 40)
                {
                    bobCounter = 0;
                }
                // bobCounter cycles 0 to 40, so digit strikes shows for 10 of every 41 frames and
                // strikes + 1 for the rest.
                int i1 = bobCounter >= 10 ? player.strikes + 1 : player.strikes;
                graphics.drawImage(digitImages[i1], screenWidth - coinIconX, coinIconY, 3);
                boolean flag1 = false;
                // Outside scripts, an offer shows the fire button (digit 5); in scripts the hint
                // follows pickEvent.
                if((pendingAction != -1) && (subState == 0) && !tutorial)
                {
                    menuIcon = 6;
                    flag1 = true;
                } else
                if(tutorial)
                {
                    flag1 = pickEvent();
                }
                if(flag1)
                {
                    drawKeyButton(graphics, menuIcon - 1, hudX, 16);
                }
                if(bonusLeft > 0)
                {
                    bonusLeft--;
                    if(!tutorial)
                	{
                		graphics.drawImage(leftLabelImage, 0, screenHeight - buttonHeightOffset, 20);
                	}
                    graphics.drawImage(rightLabelImage, screenWidth - buttonWidthOffset, screenHeight - buttonHeightOffset, 20);
                }
            }
            dirty = true;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Back in the foreground during play: paints one game frame, then pauses and paints the pause
     * menu over it.
     */
    public void showNotify()
    {
        SoundKeyManager.clearKeys();
        SoundKeyManager.clearQueue();
        if((state == 4) && !tutorial)
        {
            paused = false;
            refreshFrame();
            paused = true;
            refreshFrame();
        }
    }

    /**
     * While paused, only the pause menu is drawn, and dirty is set so the loop counts the frame as
     * shown.
     */
    public void paint(Graphics graphics)
    {
        if(paused)
        {
            drawPauseMenu(graphics);
            dirty = true;
            return;
        }
        switch(state)
        {
        case 0: // '\0'
            // Title intro: after 50 frames the camera scrolls down 1 px per frame until it reaches
            // 300 - 208 = 92, and then the menu (state 9) takes over.
            stateTimer++;
            if(stateTimer > introDelay)
            {
                int i = titleHeight;
                boolean flag = false;
                if(i > screenHeight)
                {
                    cameraY++;
                } else
                {
                    flag = true;
                }
                if(flag || (cameraY >= i - screenHeight))
                {
                    stateTimer = 0;
                    state = 9;
                }
            }
            drawTitle(graphics);
            break;

        case 9: // '\t'
            drawTitle(graphics);
            break;

        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
            drawGameFrame(graphics, 0);
            break;

        // Slides draw on black with the moving screen offset by slideX; in subState 1 the level
        // banner stays behind the map as it slides away.
        case 13: // '\r'
        	graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if(backgroundImage != null)
            {
                switch(subState)
                {
                case 0: // '\0'
                	drawGameFrame(graphics, slideX);
	                break;

                case 1: // '\001'
                    drawTitleBox(graphics);
                    drawLevelMap(graphics, slideX);
                    break;
                }
            }
            break;

        case 14: // '\016'
        	graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if(backgroundImage == null) break;
            switch(subState)
            {
            case 0: // '\0'
                drawLevelMap(graphics, slideX);
                break;

            case 1: // '\001'
                drawTitleBox(graphics);
                drawGameFrame(graphics, slideX);
                break;
            }
            break;

        case 15: // '\017'
        	drawLevelMap(graphics, 0);
        	break;

        case 16: // '\020'
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xcccc33);
            graphics.fillArc((screenWidth >> 1) - (arcWidth >> 1), -((arcHeight >> 1) + 10), arcWidth, arcHeight, -105, 30);
            graphics.setColor(0xffff33);
            graphics.fillArc((screenWidth >> 1) - (innerArcWidth >> 1), ((arcHeight >> 1) - (innerArcHeight >> 1)) - 10, innerArcWidth, innerArcHeight, 0, 360);
            graphics.translate(-cameraX, -cameraY);
            player.draw(graphics, cameraX, cameraY);
            graphics.translate(cameraX, cameraY);
            break;
            
        // Loading screen: the /l.png image plus one 7 px segment per loadTicks, placed 8 px apart
        // along the bottom.
        case -1:
        	graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.setColor(0xff99cc);
            for(int j = 0; j < loadTicks; j++)
            {
                graphics.fillRect((j * digitSpacing) + 1, (screenHeight - progressBarHeight) - 2, digitSpacing - 1, progressBarHeight);
            }

            break;

        // Score screen: score, collected coins and total target.
        case 17: // '\021'
            if(!loadingScreen)
            {
                graphics.setColor(0xff9966);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, (screenWidth - worldWidth) >> 1, (screenHeight - worldHeight) >> 1, 20);
            }
            drawNumber(graphics, computeScore(), scoreLabelX, scoreLabelY, false);
            drawNumber(graphics, totalCollectedCoins(), coinLabelX, coinLabelY, true);
            drawNumber(graphics, totalTargetCoins(), infoX, infoY, false);
            break;

        case 18: // '\022'
            drawExitQuestion(graphics);
            break;
                      	
        case 20: // '\024'
        	graphics.drawImage(backgroundImage, 0, 0, 20);
        	break;

        default:
        	break;
        }
    }

    /**
     * Title frame: updates the player, finds the option it stands on, and draws the background
     * scrolled by cameraY, the disabled overlays, the player and the fire hint. Walking off the
     * right edge opens the map, and walking left past x 16 ends the application.
     */
    public void drawTitle(Graphics graphics)
    {
        player.update(true);
        menuSelection = -1;
        // The option spots are 28 wide, so option 0 covers 50 to 78 and option 1 covers 98 to 126
        // of the shifted value.
        int i = player.posX >> 3;
        if((i >= optionLeftX) && (i <= optionLeftX + optionHitRange))
        {
            menuSelection = 0;
        } else
        if((i >= optionRightX) && (i <= optionRightX + optionHitRange) && hasSecondOption)
        {
            menuSelection = 1;
        }
        try
        {
            if(!loadingScreen)
            {
                graphics.setColor(0x11cc);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(worldWidth <= screenWidth)
                {
                    graphics.drawImage(backgroundImage, (screenWidth - worldWidth) >> 1, -cameraY, 20);
                } else
                {
                    graphics.drawImage(backgroundImage, 0, -cameraY, 20);
                }
            }
        }
        catch(Exception _ex) { }
        if(lowMemory)
        {
            graphics.setColor(0xff0000);
            if(!soundOn)
            {
                graphics.drawLine(optionLeftX, optionLeftY - cameraY, optionLeftX + 11, (optionLeftY + 11) - cameraY);
                graphics.drawLine(optionLeftX + 11, optionLeftY - cameraY, optionLeftX, (optionLeftY + 11) - cameraY);
            }
            if(hasSecondOption && !vibrationOn)
            {
                graphics.drawLine(optionRightX, optionRightY - cameraY, optionRightX + 11, (optionRightY + 11) - cameraY);
                graphics.drawLine(optionRightX + 11, optionRightY - cameraY, optionRightX, (optionRightY + 11) - cameraY);
            }
        } else
        {
            if(!soundOn)
            {
                graphics.drawImage(buttonDisabledImage, optionLeftX, optionLeftY - cameraY, 20);
            }
            if(!vibrationOn && hasSecondOption)
            {
                graphics.drawImage(buttonDisabledImage, optionRightX, optionRightY - cameraY, 20);
            }
        }
        graphics.translate(-cameraX, -cameraY);
        player.draw(graphics, 0, cameraY);
        graphics.translate(cameraX, cameraY);
        
        if((state == 9) && (menuSelection != -1))
        {
            menuIcon = 6;
            drawKeyButton(graphics, menuIcon - 1, menuSelection == 0 ? optionLeftX : optionRightX, (optionLeftY - cameraY) - optionMarkerOffset);
        }
        int j = Player.pixelX;
        if(j > screenWidth - (Player.BODY_WIDTH + 4))
        {
        	SoundKeyManager.stopSound();
            resetToMap();
        } else
        if(j < tileSize)
        {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Centres the camera on a point 8 px into the player and clamps it: pixelX 40 gives 48 - 88 =
     * -40, clamped to 0.
     */
    public void centerCamera()
    {
        cameraX = (Player.pixelX + 8) - (screenWidth >> 1);
        cameraY = (player.getScreenY() + 8) - (screenHeight >> 1);
        cameraX = cameraX < 0 ? 0 : cameraX > maxCameraX ? maxCameraX : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY > maxCameraY ? maxCameraY : cameraY;
    }

    public static void updateViewBounds()
    {
        viewX = cursorX - (screenWidth >> 1);
        viewY = cursorY - (screenHeight >> 1);
        viewX = viewX < 0 ? 0 : viewX > viewMaxX ? viewMaxX : viewX;
        viewY = viewY < 0 ? 0 : viewY > viewMaxY ? viewMaxY : viewY;
    }

    /**
     * Aims the camera so (i, j) is centred, clamped to the limits, and starts the pan; run calls
     * easeCamera once per drawn frame until it arrives.
     */
    public static void setCameraTarget(int i, int j)
    {
        scrolling = true;
        targetCameraX = i - (screenWidth >> 1);
        targetCameraY = j - (screenHeight >> 1);
        targetCameraX = targetCameraX < 0 ? 0 : targetCameraX > maxCameraX ? maxCameraX : targetCameraX;
        targetCameraY = targetCameraY < 0 ? 0 : targetCameraY > maxCameraY ? maxCameraY : targetCameraY;
    }

    /**
     * Waits 20 frames, then closes a quarter of the gap each frame and stops within 8 px. From 0
     * toward 100 it goes 25, 43, 57, 67, 75, 81, 85, 88, 91, 93, and the gap of 7 ends the pan.
     * The camera stays where it stopped and is not snapped to the target.
     */
    public void easeCamera()
    {
        if(cameraPause < 20)
        {
            cameraPause++;
            return;
        }
        cameraX += (targetCameraX - cameraX) >> 2;
        cameraY += (targetCameraY - cameraY) >> 2;
        if((Math.abs(cameraX - targetCameraX) < 8) && (Math.abs(cameraY - targetCameraY) < 8))
        {
            cameraPause = 0;
            scrolling = false;
        }
    }

    /**
     * Writes progress to record 1 of store s: 33 coin bytes, one byte of cursorIndex, the sound
     * and vibration flags, and the 4-byte lostCount. flag true appends the record, as resetRecords
     * does; false overwrites record 1. Nothing is written when under 600 bytes are free, and
     * saving then stays true, as it does on any exception.
     */
    public static void saveRecord(boolean flag)
    {
        try
        {
            saving = true;
            RecordStore recordstore = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if(recordstore.getSizeAvailable() >= 600)
            {
                for(int i = 0; i < saveSize; i++)
                {
                    dataoutputstream.writeByte(coinTable[i]);
                }

                // write keeps only the low byte, which holds every index below saveSize.
                dataoutputstream.write(cursorIndex);
                dataoutputstream.writeBoolean(soundOn);
                dataoutputstream.writeBoolean(vibrationOn);
                dataoutputstream.writeInt(lostCount);
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                if(flag)
                {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                } else
                {
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                }
                saving = false;
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();      
            bytearrayoutputstream.close();
        }
        catch(Exception _ex)
        {
            saving = true;
        }
    }

    /**
     * Fresh progress: every entry unplayed, cursor at 0, sound and vibration on. The record is
     * appended, so in an empty store it becomes record 1, which later saves overwrite.
     */
    public void resetRecords()
    {
        int i = saveSize;
        do
        {
            if(--i < 0)
            {
                break;
            }
            coinTable[i] = -1;
        } while(true);
        lostCount = 0;
        cursorIndex = 0;
        soundOn = true;
        vibrationOn = true;
        saveRecord(true);
    }

    /**
     * Reads back the layout saveRecord writes, in the same order. Returns false when the store
     * holds no records or reading fails, leaving the caller to reset. backgroundMode is set from
     * the saved cursor's section.
     */
    public boolean loadRecord()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("s", true);
            if(recordstore.getNumRecords() > 0)
            {
                byte abyte0[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream); 
                for(int i = 0; i < saveSize; i++)
                {
                    coinTable[i] = datainputstream.readByte();
                }

                cursorIndex = datainputstream.read();
                backgroundMode = currentSection();
                soundOn = datainputstream.readBoolean();
                vibrationOn = datainputstream.readBoolean();
                lostCount = datainputstream.readInt();
                recordstore.closeRecordStore();
                return true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return false;
    }

    /**
     * Mirrors a copy of the PNG bytes and decodes it, leaving the source array unchanged for the
     * unmirrored image.
     */
    public static Image mirrorImage(byte abyte0[])
    {
        byte abyte1[] = new byte[abyte0.length];
        System.arraycopy(abyte0, 0, abyte1, 0, abyte1.length);
        mirrorRows(abyte1);
        return Image.createImage(abyte1, 0, abyte1.length);
    }

    // Mirrors every row of the PNG image data horizontally, then rewrites
    // the zlib Adler-32 checksum and the chunk CRC to match.
    private static void mirrorRows(byte abyte0[])
    {
        // k and l come from the first two 4-byte fields of the first chunk's data; k is used as
        // the number of bytes per row and l as the row count.
        int i = 0x49484452;
        int j = findChunk(abyte0, i);
        j += 8;
        int k = ((abyte0[j] & 255) << 24) + ((abyte0[j + 1] & 255) << 16) + ((abyte0[j + 2] & 255) << 8) + (abyte0[j + 3] & 255);
        int l = ((abyte0[j + 4] & 255) << 24) + ((abyte0[j + 5] & 255) << 16) + ((abyte0[j + 6] & 255) << 8) + (abyte0[j + 7] & 255);
        // In the second chunk, j skips the length field, the type field and 7 more bytes. Rows
        // follow, each a filter byte plus k bytes, so the stride is k + 1 and i1 starts at the
        // first pixel byte of row 0.
        i = 0x49444154;
        j = findChunk(abyte0, i);
        j += 4;
        j += 4;
        j += 7;
        int i1 = j + 1;
        // j1 is the last byte of row 0, and column pairs are swapped from the outside in, down
        // every row. For k = 4 and l = 2 the stride is 5: columns 0 and 3 swap in both rows, then
        // columns 1 and 2.
        int j1 = (i1 + k) - 1;
        int k1 = k + 1;
        int l1 = k1 * l;
        for(int i2 = k >> 1; --i2 >= 0;)
        {
            int k2 = l;
            while(--k2 >= 0) 
            {
                byte byte0 = abyte0[i1];
                abyte0[i1] = abyte0[j1];
                abyte0[j1] = byte0;
                i1 += k1;
                j1 += k1;
            }
            // Returns to row 0 after l rows, then moves one column inward from each side.
            i1 -= l1;
            j1 -= l1;
            i1++;
            j1--;
        }

        i = 0x49444154;
        // The checksummed area is the chunk length minus the 11 bytes before the rows; the
        // Adler-32 of those bytes is written right after them.
        int j2 = findChunkLength(abyte0, i);
        j2 -= 7;
        j2 -= 4;
        byte abyte1[] = new byte[j2];
        System.arraycopy(abyte0, j, abyte1, 0, abyte1.length);
        long l2 = computeAdler(abyte1, abyte1.length);
        int k3 = j + j2;
        abyte0[k3] = (byte)(l2 >> 24);
        abyte0[k3 + 1] = (byte)(l2 >> 16);
        abyte0[k3 + 2] = (byte)(l2 >> 8);
        abyte0[k3 + 3] = (byte)l2;
        // Steps back to the chunk's type field. The CRC covers type, the 7 header bytes, the rows
        // and the new Adler value, 11 + j2 + 4 bytes, and is stored right after them.
        k3 = k3 - j2;
        k3 -= 7;
        k3 -= 4;
        l2 = computeCrc(abyte0, k3, 11 + j2 + 4);
        k3 += 11 + j2 + 4;
        abyte0[k3] = (byte)(l2 >> 24);
        abyte0[k3 + 1] = (byte)(l2 >> 16);
        abyte0[k3 + 2] = (byte)(l2 >> 8);
        abyte0[k3 + 3] = (byte)l2;
    }

    /**
     * Walks chunks from offset 8, past the signature; each chunk takes 4 length bytes, 4 type
     * bytes, its data and a 4-byte CRC. Returns the offset of the matching chunk's length field,
     * or -1.
     */
    public static int findChunk(byte abyte0[], int i)
    {
        int j = 8;
        boolean flag = false;
        do
        {
            int l = ((abyte0[j] & 255) << 24) + ((abyte0[j + 1] & 255) << 16) + ((abyte0[j + 2] & 255) << 8) + (abyte0[j + 3] & 255);
            int l1 = ((abyte0[j + 4] & 255) << 24) + ((abyte0[j + 5] & 255) << 16) + ((abyte0[j + 6] & 255) << 8) + (abyte0[j + 7] & 255);
            if(l1 == i)
            {
                flag = true;
            } else
            {
                j += 8;
                j += l;
                j += 4;
            }
        } while(!flag && (j < abyte0.length));
        if(j < abyte0.length)
        {
            return j;
        } else
        {
            return -1;
        }
    }

    /**
     * Same walk as findChunk, returning the matching chunk's data length instead.
     */
    public static int findChunkLength(byte abyte0[], int i)
    {
        int j = 8;
        boolean flag = false;
        int l;
        do
        {
            l = ((abyte0[j] & 255) << 24) + ((abyte0[j + 1] & 255) << 16) + ((abyte0[j + 2] & 255) << 8) + (abyte0[j + 3] & 255);
            int i1 = ((abyte0[j + 4] & 255) << 24) + ((abyte0[j + 5] & 255) << 16) + ((abyte0[j + 6] & 255) << 8) + (abyte0[j + 7] & 255);
            if(i1 == i)
            {
                flag = true;
            } else
            {
                j += 8;
                j += l;
                j += 4;
            }
        } while(!flag && (j < abyte0.length));
        if(j < abyte0.length)
        {
            return l;
        } else
        {
            return -1;
        }
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xedb88320, one entry per byte value.
     */
    private static void initCrcTable()
    {
        int i = 256;
        do
        {
            if(--i < 0)
            {
                break;
            }
            long l = i;
            for(int j = 0; j < 8; j++)
            {
                if((l & 1L) > 0L)
                {
                    l = 0xedb88320L ^ (l >> 1);
                } else
                {
                    l >>= 1;
                }
            }

            crcTable[i] = l;
        } while(true);
        crcReady = true;
    }

    /**
     * Byte-at-a-time table update; every table entry and the right shift stay within 32 bits, so
     * the long never grows past them.
     */
    private static long updateCrc(long l, byte abyte0[], int i, int j)
    {
        long l1 = l;
        if(!crcReady)
        {
            initCrcTable();
        }
        for(int k = 0; k < j; k++)
        {
            byte byte0 = abyte0[i + k];
            l1 = crcTable[(int)((l1 ^ byte0 & 255) & 255L)] ^ l1 >> 8;
        }

        return l1;
    }

    /**
     * Standard CRC-32: starts from all ones and inverts the result.
     */
    public static long computeCrc(byte abyte0[], int i, int j)
    {
        return updateCrc(0xffffffffL, abyte0, i, j) ^ 0xffffffffL;
    }

    /**
     * Adler-32 sums: the low 16 bits hold a, 1 plus the byte sum, and the high bits hold b, the
     * sum of the a values, both mod 65521. For bytes 1 and 2 from the start value 1, a goes 2, 4
     * and b goes 2, 6, giving (6 << 16) + 4.
     */
    private static long updateAdler(long l, byte abyte0[], int i)
    {
        long l1 = l & 65535L;
        long l2 = (l >> 16) & 65535L;
        for(int j = 0; j < i; j++)
        {
            byte byte0 = abyte0[j];
            l1 = (l1 + (byte0 & 255)) % adlerModulus;
            l2 = (l2 + l1) % adlerModulus;
        }

        l = (l2 << 16) + l1;
        return l;
    }

    private static long computeAdler(byte abyte0[], int i)
    {
        return updateAdler(1L, abyte0, i);
    }

    /**
     * Allocates the 65 by 94 level grid, then reads the sprite tables.
     */
    public void loadTables()
    {
        tileMap = new byte[65][94];
        loadSprites();
    }

    /**
     * Second part of the /r read sequence, called from loadResources: tables, level images, then
     * the object pools. The enemies array is created here empty, and loadResources fills it.
     */
    public void loadSprites()
    {
        try
        {
            tileSizes = readByteArray();
            hotspotSizes = readByteArray();
            slotCounts = readByteArray();
            itemSizes = readByteArray();
            itemCounts = readByteArray();
            cloudOffsets = readByteArray();
            Enemy.markOffsets = readByteArray();
            Enemy.hiddenMarkOffsets = readByteArray();
            Walker.bobOffsets = readByteArray();
            enemyImageOffsets = readByteArray();
            cloudImage = readImage();
            if(!lowMemory)
            {
                tileImage = readImage();
            }
            requestRepaint();
            tileImages = new Image[9];
            for(int i = 0; i < 9; i++)
            {
                tileImages[i] = readImage();
            }

            requestRepaint();
            hotspotImages = new Image[7][];
            for(int j = 0; j < 7; j++)
            {
                // Each hotspot state gets as many frames as its slotCounts entry lists.
                byte byte0 = slotCounts[j];
                hotspotImages[j] = new Image[byte0];
                for(int i1 = 0; i1 < byte0; i1++)
                {
                    hotspotImages[j][i1] = readImage();
                }

            }

            requestRepaint();
            itemImages = new Image[5][];
            for(int k = 0; k < 5; k++)
            {
                byte byte1 = itemCounts[k];
                itemImages[k] = new Image[byte1];
                for(int j1 = 0; j1 < byte1; j1++)
                {
                    itemImages[k][j1] = readImage();
                }

            }

            requestRepaint();
            // Six enemy frames with mirrored copies at index + 6, then four unmirrored frames at
            // 12 to 15.
            enemyImages = new Image[16];
            for(int l = 0; l < 6; l++)
            {
                byte abyte0[] = readByteArray();
                enemyImages[l] = Image.createImage(abyte0, 0, abyte0.length);
                enemyImages[l + 6] = mirrorImage(abyte0);
            }

            for(int k1 = 12; k1 < 16; k1++)
            {
                enemyImages[k1] = readImage();
            }

            requestRepaint();
            smokeImages = new Image[3];
            for(int i2 = 0; i2 < 3; i2++)
            {
                smokeImages[i2] = readImage();
            }

            projectileImages = new Image[6];
            for(int j2 = 0; j2 < 3; j2++)
            {
                byte abyte1[] = readByteArray();
                projectileImages[j2] = Image.createImage(abyte1, 0, abyte1.length);
                projectileImages[j2 + 3] = mirrorImage(abyte1);
            }

            hiddenMarkImage = readImage();
            exclaimImage = readImage();
            badgeImages = new Image[2];
            for(int k2 = 0; k2 < 2; k2++)
            {
                badgeImages[k2] = readImage();
            }
            requestRepaint();
            sparkImage = readImage();
            // Every effect slot starts free.
            effectSlots = new byte[4][3];
            for(int l2 = 4; --l2 >= 0;)
            {
                effectSlots[l2][2] = -1;
            }

            hotspots = new Monster[12];
            for(int i3 = 12; --i3 >= 0;)
            {
                hotspots[i3] = new Monster();
            }

            items = new Walker[32];
            for(int j3 = 32; --j3 >= 0;)
            {
                items[j3] = new Walker(j3);
            }
            enemies = new Enemy[8];
            tileKeys = new byte[4];
            slots = new ByteStack[4];
            for(int k3 = 4; --k3 >= 0;)
            {
                slots[k3] = new ByteStack();
            }
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Index of level id byte0 among the remembered levels, or -1.
     */
    public int findSlot(byte byte0)
    {
        int i = tileCount;
        do
        {
            if(--i < 0)
            {
                break;
            }
            if(tileKeys[i] == byte0)
            {
                return i;
            }
        } while(true);
        return -1;
    }

    /**
     * Selects the slot for level byte0 and returns true if the level was seen before, so its
     * stored state applies. A new level is appended at tileCount and returns false.
     */
    public boolean acquireSlot(byte byte0)
    {
        int i = findSlot(byte0);
        if(i != -1)
        {
            slotIndex = i;
            return true;
        } else
        {
            tileKeys[tileCount] = byte0;
            slotIndex = tileCount;
            tileCount++;
            return false;
        }
    }

    public static void resetSlots()
    {
        goalOpen = false;
        tileCount = 0;
        for(int i = 4; --i >= 0;)
        {
            slots[i].reset();
        }

    }

    /**
     * True when a k by l box at (i, j) touches the camera rectangle.
     */
    public static boolean inView(int i, int j, int k, int l)
    {
        return (i >= (cameraX - k) - viewPadX) && (i <= (cameraX + screenWidth) + viewPadX) && (j >= (cameraY - l) - viewPadY) && (j <= (cameraY + screenHeight) + viewPadY);
    }
    
    /**
     * Draws the level at camera (i, j) and updates its objects in drawing order: tiles, hotspots,
     * items, the player's spark, enemies and smoke, so later ones appear on top. flag allows
     * hotspot and enemy updates. stage records how far drawing got and is printed if an exception
     * occurs.
     */
    public void drawWorldTiles(Graphics graphics, int i, int j, boolean flag)
    {
        
        int stage = 0;
        try
        {
            int i1 = i >> tileShift;
            int j1 = j >> tileShift;
            // 2 ^ tileShift is a bitwise XOR, 2 ^ 4 = 6, so k1 and l1 are 32 / 6 = 5 tiles of
            // margin before the camera tile. That margin lets tiles whose anchor lies left of or
            // above the screen still be drawn.
            int k1 = 32 / (2 ^ tileShift);
            int l1 = 32 / (2 ^ tileShift);
            int i2 = i1 - k1;
            int j2 = j1 - l1;
            // Near the top or left edge the margin shrinks instead of reaching below index 0.
            if(i2 < 0)
            {
                k1 += i2;
                i2 = 0;
            }
            if(j2 < 0)
            {
                l1 += j2;
                j2 = 0;
            }
            int k2 = j2 + (screenHeight >> tileShift) + l1;
            int l2 = i2 + (screenWidth >> tileShift) + k1;
            for(int i3 = j2; i3 <= k2; i3++)
            {
                for(int l3 = i2; l3 <= l2; l3++)
                {
                    // Only anchor cells are drawn. -1 also has bit 7 set, hence the explicit
                    // check. After drawing, the column loop skips the cells the tile covers; a 48
                    // px wide tile skips 2 more columns.
                    byte byte0 = tileMap[l3][i3];
                    if(byte0 != -1 && (byte0 & 0x80) != 0)
                    {
                        int j4 = byte0 & 0x7f;
                        graphics.drawImage(tileImages[j4], l3 << tileShift, i3 << tileShift, 20);
                        l3 += (tileSizes[j4 << 1] >> tileShift) - 1;
                    }
                }

            }
            stage = 1;
            walkerInView = false;
            int j3 = hotspotCount;
            do
            {
                if(--j3 < 0)
                {
                    break;
                }
                Monster monster = hotspots[j3];
                if(flag)
                {
                    monster.update();
                }
                // Visibility uses the size of the hotspot's current state, so it changes as the
                // state changes.
                monster.visible = inView(monster.x, monster.y, hotspotSizes[monster.state << 1], hotspotSizes[(monster.state << 1) + 1]);
                if(monster.visible)
                {
                    if(monster.state == 5)
                    {
                        walkerInView = true;
                    }
                    graphics.drawImage(hotspotImages[monster.state][monster.frame], monster.x, monster.y, 20);
                }
            } while(true);
            stage = 2;
            int k3 = itemCount;
            do
            {
                if(--k3 < 0)
                {
                    break;
                }
                Walker walker = items[k3];
                walker.visible = inView(walker.x, walker.y, itemSizes[walker.state << 1], itemSizes[(walker.state << 1) + 1]);
                // Off-screen items are not updated, except a key on its final frame, which updates
                // wherever it is.
                if(walker.visible || (walker.state == 1) && (walker.frame == itemCounts[1] - 1))
                {
                    walker.update();
                    if(walker.active)
                    {
                        int i5 = walker.state;
                        graphics.drawImage(itemImages[i5][walker.frame], walker.x, walker.y, 20);
                    }
                }
            } while(true);
            stage = 3;
            if(player.sparkTimer > 0)
            {
                graphics.drawImage(sparkImage, player.sparkX, player.sparkY, 20);
                player.sparkTimer--;
            }
            int l3 = enemyCount;
            do
            {
                if(--l3 < 0)
                {
                    break;
                }
                Enemy enemy = enemies[l3];
                if(flag)
                {
                    enemy.update();
                }
                if(enemy.active && enemy.visible)
                {
                    enemy.awake = true;
                    int k4 = enemy.getLeftX();
                    int l4 = enemy.getTopY();
                    int k5 = enemy.getPose();
                    if(k5 != -1)
                    {
                        switch(enemy.state)
                        {
                        // Attack phases 1 and 2 nudge the drawn pose 1 px in the facing direction,
                        // and phase 2 also moves it 1 px down.
                        case 8: // '\b'
                        	switch(enemy.attackPhase)
                            {
                            case 1: // '\001'
                                if(enemy.facing == 2)
                                {
                                    k4++;
                                } else
                                {
                                    k4--;
                                }
                            	break;

                            case 2: // '\002'
                                if(enemy.facing == 2)
                                {
                                    k4++;
                                } else
                                {
                                    k4--;
                                }
                                l4++;
                            	break;
                            }
                        	break;
                        }
                        graphics.drawImage(enemyImages[k5], k4 + enemyImageOffsets[k5 << 1], l4 + enemyImageOffsets[(k5 << 1) + 1], 20);
                        if((enemy.state == 11) && (enemy.attackPhase != -1))
                        {
                            int hitFrame = enemy.getHitFrame();
                            graphics.drawImage(projectileImages[hitFrame], enemy.attackTargetX, enemy.attackTargetY, 20);
                        }
                    }
                    if(enemy.hidden)
                    {
                        byte byte1 = 0;
                        byte byte2 = 0;
                        if((enemy.state != 8) && (enemy.state != 7))
                        {
                            if(k5 != -1)
                            {
                                byte1 = Enemy.markOffsets[k5 << 1];
                                byte2 = Enemy.markOffsets[(k5 << 1) + 1];
                            }
                        } else
                        {
                            byte1 = Enemy.hiddenMarkOffsets[enemy.attackPhase << 1];
                            byte2 = Enemy.hiddenMarkOffsets[(enemy.attackPhase << 1) + 1];
                        }
                        if(k5 == -1 && enemy.attackPhase != 0){
                        	paused = true;
                        }
                        graphics.drawImage(hiddenMarkImage, k4 + byte1, l4 + byte2, 20);
                    } else
                    if(enemy.ducking)
                    {
                        int markX = Enemy.markOffsets[k5 << 1] + 1;
                        int markY = Enemy.markOffsets[(k5 << 1) + 1] - 3;
                        graphics.drawImage(exclaimImage, k4 + markX, l4 + markY, 20);
                    }
                    // Switches the badge frame every 4 ticks of hurtTimer.
                    if(enemy.state == 6)
                    {
                        graphics.drawImage(badgeImages[(enemy.hurtTimer & 4) >> 2], k4, l4, 20);
                    }
                }
            } while(true);
            stage = 4;
            // Smoke frames 0 to 5 show image frame >> 1, so each of the 3 images lasts two frames;
            // reaching 6 frees the slot.
            int effect = 4;
            do
            {
                if(--effect < 0)
                {
                    break;
                }
                byte byte5 = effectSlots[effect][2];
                if(byte5 != -1)
                {
                    graphics.drawImage(smokeImages[byte5 >> 1], effectSlots[effect][0] << tileShift, effectSlots[effect][1] << tileShift, 20);
                    byte5++;
                    if(byte5 == 6)
                    {
                        byte5 = -1;
                    }
                    effectSlots[effect][2] = byte5;
                }
            } while(true);
            stage = 5;
        }
        catch(Exception _ex)
        {
        System.out.println("reached  = " + stage); 
        _ex.printStackTrace();
        }
  	}

    /**
     * Starts a smoke effect at a tile position in the first free slot counting down from 3. With
     * all four busy, the effect is dropped.
     */
    public static void addEffect(byte byte0, byte byte1)
    {
        for(int i = 4; --i >= 0;)
        {
            if(effectSlots[i][2] == -1)
            {
                effectSlots[i][0] = byte0;
                effectSlots[i][1] = byte1;
                effectSlots[i][2] = 0;
                return;
            }
        }

    }

    /**
     * Pushes id byte0 onto the current level's slot; loadLevelData leaves out kind 1 and 2 items
     * whose ids are stored there.
     */
    public static void storeSlotByte(byte byte0)
    {
        slots[slotIndex].push(byte0);
    }

    public boolean slotHas(byte byte0)
    {
        return slots[slotIndex].contains(byte0);
    }

    /**
     * Records where a hard landing happened and plays a tone and vibration; run clears landedHard
     * before each gameplay step.
     */
    public static void landHard(int x, int y)
    {
        landedHard = true;
        landingX = x;
        landingY = y;
        playTone(4, 1);
        vibrate();
    }

    /**
     * Draws the cloud line at world y scrollY plus the wave offset, an optional effect on it at
     * the player's x, and fills everything below it. The wave steps 1 to 6 advance one per frame,
     * then step 0 holds for 5 frames.
     */
    public void drawClouds(Graphics graphics, int i, int j, boolean flag)
    {
        int k = scrollY - j + cloudOffsets[(waveIndex << 1) + 1];
        graphics.drawImage(cloudImage, cloudOffsets[waveIndex << 1], k, 20);
        if(flag)
        {
            graphics.drawImage(player.effectImages[player.effectFrame], Player.pixelX - i, k - 6, 20);
        }
        if(lowMemory)
        {
            graphics.setColor(0x6666cc);
            int l = k + groundOffset;
            graphics.fillRect(0, l, screenWidth, screenHeight - l);
        } else
        {
            for(int i1 = k + groundOffset; i1 < screenHeight; i1 += 16)
            {
                graphics.drawImage(tileImage, cloudOffsets[waveIndex << 1], i1, 20);
            }

        }
        if(waveTimer == 0)
        {
            waveIndex++;
            if(waveIndex == 7)
            {
                waveIndex = 0;
                waveTimer = 4;
            }
        } else
        {
            waveTimer--;
        }
    }

    /**
     * Counts a key. The last one opens the goal and starts a pan to it, and subState 1 later
     * brings the camera back in run.
     */
    public static void collectKey()
    {
        keyCount--;
        if(keyCount == 0)
        {
            goalOpen = true;
            setCameraTarget(goalX, goalY + 16);
            subState = 1;
        }
    }

    /**
     * Runs once per gameplay step. Before the cloud rises, passing timeLimit starts it with a
     * bubble and a tone. After that the cloud climbs 2 px every scrollRate + 1 steps, and the
     * level is lost when player.getScreenY() exceeds scrollY by more than CLOUD_MARGIN.
     */
    public void updateScroll()
    {
        if(autoScroll)
        {
            scrollTick++;
            if(scrollTick > scrollRate)
            {
                scrollTick = 0;
                scrollY -= cloudStep;
                if((player.getScreenY() - scrollY) > Player.CLOUD_MARGIN)
                {
                    beginSlide(0);
                    countLostLevel();
                }
            }
        } else
        if((timeLimit != -1) && (stepCount > timeLimit))
        {
            autoScroll = true;
            player.showBubble(1);
            playTone(2, 1);
        }
        player.forcedFall = false;
    }

    /**
     * Parses level i of /d into the grid and pools, entering at entry point j (-1 for the level's
     * start). The sections, in order, are tiles, hotspots, enemies, items and entry data, each a
     * list of (kind, count, positions) groups in tile units. Coming from another level (j != -1),
     * the outgoing level's cloud, goal and step values are stored first, and a revisited level
     * gets its own back at the end.
     */
    public void loadLevelData(int i, int j)
    {
        try
        {
            if(j != -1)
            {
                slots[slotIndex].cloudRising = autoScroll;
                slots[slotIndex].cloudY = scrollY;
                slots[slotIndex].goalOpen = goalOpen;
                slots[slotIndex].steps = stepCount;
            }
            stepCount = 0;
            // flag is true when this level was visited before.
            boolean flag = acquireSlot((byte)i);
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/d"));
            // each level holds five length-prefixed sections
            for(int k = 0; k < i; k++)
            {
                int j1 = 5;
                do
                {
                    if(--j1 < 0)
                    {
                        break;
                    }
                    datainputstream.skip(datainputstream.readInt());
                } while(true);
            }

            // Tile section: each group is a kind, a count, then that many (column, row) pairs.
            int l = datainputstream.readInt();
            byte abyte2[] = new byte[l];
            readFully(datainputstream, abyte2);
            autoScroll = false;
            hotspotCount = 0;
            itemCount = 0;
            enemyCount = 0;
            fxCount = 0;
            keyCount = 0;
            maxCameraX = 0;
            maxCameraY = 0;
            for(int l2 = 65; --l2 >= 0;)
            {
                for(int j3 = 94; --j3 >= 0;)
                {
                    tileMap[l2][j3] = -1;
                }

            }

            byte byte1 = 0;
            int k2 = 0;
            while(k2 < l)
            {
                byte byte2 = abyte2[k2++];
                int j3 = abyte2[k2++];
                for(; --j3 >= 0;)
                {
                    byte byte3 = abyte2[k2++];
                    byte byte4 = abyte2[k2++];
                    // Every covered cell gets the kind, then the top-left cell is marked with bit
                    // 7. A 32 by 48 tile at (3, 5) fills columns 3 to 4 and rows 5 to 7.
                    for(int k3 = byte3; k3 < byte3 + (tileSizes[byte2 << 1] >> tileShift); k3++)
                    {
                        for(int l3 = byte4; l3 < byte4 + (tileSizes[(byte2 << 1) + 1] >> tileShift); l3++)
                        {
                            tileMap[k3][l3] = byte2;
                        }

                    }

                    tileMap[byte3][byte4] = (byte)(0x80 | byte2);
                    // maxCameraX ends up as the right edge, in pixels, of the rightmost tile; the
                    // lowest anchor row sets the height below.
                    int i4 = (byte3 << tileShift) + tileSizes[byte2 << 1];
                    if(i4 > maxCameraX)
                    {
                        maxCameraX = i4;
                    }
                    if(byte4 > byte1)
                    {
                        byte1 = byte4;
                    }
                }

            }

            // (byte1 + 2) << 4: a lowest anchor row of 20 gives 352 px. Both limits lose the
            // screen size at the end.
            maxCameraY = byte1 + 2 << tileShift;
            mapPixelWidth = maxCameraX;
            mapPixelHeight = maxCameraY;
            l = datainputstream.readInt();
            byte abyte3[] = new byte[l];
            readFully(datainputstream, abyte3);
            
            for(int l3 = 0; l3 < abyte3.length;)
            {
                byte byte5 = abyte3[l3++];
                int k4 = abyte3[l3++];
                while(--k4 >= 0) 
                {
                    int i5 = abyte3[l3++] << tileShift;
                    int l5 = abyte3[l3++] << tileShift;
                    hotspots[hotspotCount].state = byte5;
                    hotspots[hotspotCount].x = i5;
                    hotspots[hotspotCount].y = l5;
                    hotspots[hotspotCount].phase = 0;
                    hotspots[hotspotCount].frame = 0;
                    hotspots[hotspotCount].grounded = 0;
                    // State 1 hotspots keep their start position in phase and layer.
                    if(byte5 == 1)
                    {
                        hotspots[hotspotCount].phase = i5;
                        hotspots[hotspotCount].layer = l5;
                    }
                    hotspotCount++;
                }
            }

            l = datainputstream.readInt();
            byte abyte4[] = new byte[l];
            readFully(datainputstream, abyte4);
            
            // Enemy section: every enemy starts with super jump and attack on and dive, hidden and
            // ducking off, and its kind then changes some of those flags.
            int j5 = 0;
            do
            {
                if(j5 >= abyte4.length)
                {
                    break;
                }
                byte byte7 = abyte4[j5++];
                int i6 = abyte4[j5++];
                do
                {
                    if(--i6 < 0)
                    {
                        break;
                    }
                    int j6 = abyte4[j5++] << tileShift;
                    int i7 = abyte4[j5++] << tileShift;
                    enemies[enemyCount].canSuperJump = true;
                    enemies[enemyCount].canDive = false;
                    enemies[enemyCount].canAttack = true;
                    enemies[enemyCount].hidden = false;
                    enemies[enemyCount].ducking = false;
                    switch(byte7)
                    {
                    case 0: // '\0'
                        enemies[enemyCount].canSuperJump = false;
                        enemies[enemyCount].canAttack = false;
                        break;

                    case 2: // '\002'
                        enemies[enemyCount].canDive = true;
                        break;

                    case 3: // '\003'
                        enemies[enemyCount].hidden = true;
                        break;

                    case 4: // '\004'
                        enemies[enemyCount].canDive = true;
                        enemies[enemyCount].hidden = true;
                        break;

                    case 5: // '\005'
                        enemies[enemyCount].ducking = true;
                        break;

                    case 6: // '\006'
                        enemies[enemyCount].canDive = true;
                        enemies[enemyCount].ducking = true;
                        break;
                    }
                    enemies[enemyCount].spawn(j6, i7);
                    enemyCount++;
                } while(true);
            } while(true);
            l = datainputstream.readInt();
            byte abyte5[] = new byte[l];
            readFully(datainputstream, abyte5);
            
            byte byte8 = 0;
            int k6 = 0;
            do
            {
                if(k6 >= abyte5.length)
                {
                    break;
                }
                // Item section: kinds are stored one higher than item states. Keys and kind 2
                // items get an id equal to their place in the section, with skipped ones counted
                // through byte8, and are left out when that id is in the level's slot. With three
                // keys and the second one stored, ids 0 and 2 are loaded and keyCount is 2.
                int j7 = abyte5[k6++] - 1;
                int i8 = abyte5[k6++];
                do
                {
                    if(--i8 < 0)
                    {
                        break;
                    }
                    int k7 = abyte5[k6++] << tileShift;
                    int j8 = abyte5[k6++] << tileShift;
                    items[itemCount].state = j7;
                    items[itemCount].x = k7;
                    items[itemCount].y = j8;
                    items[itemCount].frame = 0;
                    items[itemCount].timer = 0;
                    items[itemCount].active = true;
                    if(j7 == 0)
                    {
                        if(flag && slots[slotIndex].goalOpen)
                        {
                            items[itemCount].frame = 1;
                        }
                        goalX = k7 + 1;
                        goalY = j8;
                        goalIndex = itemCount;
                    }
                    if(j7 == 3)
                    {
                        items[itemCount].timer = 2;
                    }
                    if(j7 == 2)
                    {
                        // A kind 2 item rises when hitTestTile finds nothing one pixel below its
                        // bottom edge.
                        items[itemCount].rising = hitTestTile(k7, j8 + itemSizes[(j7 << 1) + 1], 1, 1) == -1;
                        if(!slotHas((byte)(itemCount + byte8)))
                        {
                            items[itemCount].tileIndex = itemCount + byte8;
                            itemCount++;
                        } else
                        {
                            byte8++;
                        }
                    } else
                    if(j7 == 1)
                    {
                        if(!slotHas((byte)(itemCount + byte8)))
                        {
                            items[itemCount].rising = false;
                            items[itemCount].tileIndex = itemCount + byte8;
                            itemCount++;
                            keyCount++;
                        } else
                        {
                            byte8++;
                        }
                    } else
                    {
                        itemCount++;
                    }
                } while(true);
            } while(true);
            l = datainputstream.readInt();
            byte abyte6[] = new byte[l];
            readFully(datainputstream, abyte6);
            
            byte byte9 = 0;
            int l3 = 0;
            do
            {
                if(l3 >= abyte6.length)
                {
                    break;
                }
                // Entry section: each record holds a position plus two extra bytes. Kind -1 holds
                // the level's start (used when j is -1), the time limit and the cloud rate. Kind 4
                // adds entry-point items numbered in file order, and the one numbered j becomes
                // the spawn, 8 px in from its corner.
                int l7 = abyte6[l3++] - 1;
                int k8 = abyte6[l3++];
                do
                {
                    if(--k8 < 0)
                    {
                        break;
                    }
                    int i9 = abyte6[l3++] << tileShift;
                    int l9 = abyte6[l3++] << tileShift;
                    byte byte10 = abyte6[l3++];
                    byte byte11 = abyte6[l3++];
                    switch(l7)
                    {
                    case -1: 
                        if(j == -1)
                        {
                            exitX = i9;
                            exitY = l9;
                        }
                        // byte10 * 1000 >> 5: a value of 30 gives 30000 >> 5 = 937 steps. A value
                        // of -1 stays -1, because the arithmetic shift keeps it.
                        timeLimit = byte10;
                        if(timeLimit != -1)
                        {
                            timeLimit *= 1000;
                        }
                        timeLimit >>= 5;
                        scrollRate = byte11;
                        break;

                    case 4: // '\004'
                        if(j == byte9)
                        {
                            exitX = i9 + 8;
                            exitY = l9 + 8;
                        }
                        byte9++;
                        items[itemCount].state = l7;
                        items[itemCount].x = i9;
                        items[itemCount].y = l9;
                        items[itemCount].frame = 0;
                        items[itemCount].active = true;
                        items[itemCount].value = byte10;
                        items[itemCount].timer = byte11;
                        itemCount++;
                        break;
                    }
                } while(true);
            } while(true);
            scrollY = mapPixelHeight;
            if(flag)
            {
                autoScroll = slots[slotIndex].cloudRising;
                scrollY = slots[slotIndex].cloudY;
                stepCount = slots[slotIndex].steps;
            }
            // Turns the level extents into camera limits.
            maxCameraX -= screenWidth;
            maxCameraY -= screenHeight;
        }
        catch(Exception _ex)
        {
           _ex.printStackTrace();
        }
    }

    /**
     * Tests point (i, j) against the live hotspots from the last one down and reacts to the first
     * box that contains it. With k == 1 it returns the depth below the hotspot's top, with other k
     * the distance to its bottom, and -1 when no box contains the point. Most reactions happen
     * only when l is 0.
     */
    public static int hitTestHotspot(int i, int j, int k, int l)
    {
        int i1 = hotspotCount;
        do
        {
            if(--i1 < 0)
            {
                break;
            }
            Monster monster = hotspots[i1];
            int j1 = monster.x + hotspotSizes[monster.state << 1];
            int k1;
            // A state 4 box is always two tiles, 32 px, tall.
            if(monster.state == 4)
            {
                k1 = monster.y + (tileSize << 1);
            } else
            {
                k1 = monster.y + hotspotSizes[(monster.state << 1) + 1];
            }
            if((i >= monster.x) && (i <= j1) && (j >= monster.y) && (j <= k1))
            {
                switch(monster.state)
                {
                // Each contact counts in grounded. From the second one the hotspot sinks, speeding
                // up by 2 per contact up to 10 px, with a tone whenever its y is a multiple of 4.
                case 1: // '\001'
                    if((k == 1) && (l == 0))
                    {
                        player.spinning = true;
                        monster.jumped = true;
                        monster.grounded++;
                        if(monster.grounded > 1)
                        {
                            monster.fallSpeed += sinkStep;
                            if(monster.fallSpeed > maxSpeed)
                            {
                                monster.fallSpeed = maxSpeed;
                            }
                            monster.y += monster.fallSpeed;
                            if(monster.y % 4 == 0)
                            {
                                playTone(4, 1);
                            }
                        }
                    }
                    break;

                case 4: // '\004'
                    if((k == 1) && (l == 0))
                    {
                        monster.phase = 1;
                    }
                    break;

                case 5: // '\005'
                    if(l == 0)
                    {
                        if(k == 1)
                        {
                            monster.layer = 1;
                            break;
                        }
                        if(k != 0)
                        {
                            player.hurt(-8);                           
                        }
                    }
                    break;

                // Hurts the player and adds 16 << 3 = 128 to posY.
                case 6: // '\006'
                    if((l == 0) && (k == 0))
                    {
                        player.hurt(-4);
                        player.posY += tileSize << 3;
                    }
                    break;

                case 2: // '\002'
                    if((monster.frame == 0) && (l == 0) && (k == 1) && (monster.phase != 1))
                    {
                        monster.phase = 1;
                        playTone(1, 1);
                    }
                    break;

                case 0: // '\0'
                    if((k == 1) && (l == 0) && (player.phase == 4))
                    {
                        player.phase = 0;
                        player.frame = 1;
                        player.state = 0;
                    }
                    break;

                case 3: // '\003'
                default:
                    break;
                }
                // With l == 0, a depth over 16 px lifts the player by that depth << 3, the same
                // scale this file uses for posY elsewhere.
                if(k == 1)
                {
                    int l1 = j - monster.y;
                    if((l == 0) && (l1 > tileSize))
                    {
                        player.posY -= l1 << 3;
                    }
                    
                    return l1;
                } else
                {
                    return k1 - j;
                }
            }
        } while(true);
        return -1;
    }

    /**
     * Probes the grid cell under (i, j); an empty cell falls back to the hotspot test, except when
     * l == 3. With k == 1, an occupied cell with an empty cell above gives the depth into it, so j
     * = 100 gives 100 % 16 = 4. One filled cell above topped by an empty one gives 8, and a taller
     * stack gives 32 unless a hotspot answers first when l is 0. Other k return the distance to
     * the cell's bottom, 16 - 4 = 12 for j = 100.
     */
    public static int hitTestTile(int i, int j, int k, int l)
    {
        int i1 = i >> tileShift;
        int j1 = j >> tileShift;
        if(tileMap[i1][j1] == -1)
        {
            if(l == 3){            
               return -1;            
            }
            return hitTestHotspot(i, j, k, l);
        }
        if(k == 1)
        {
            if(tileMap[i1][j1 - 1] != -1)
            {
                if(tileMap[i1][j1 - 2] == -1)
                {
                    return 8;
                }
                if(l == 0)
                {
                    int k1 = hitTestHotspot(i, j, k, l);
                    if(k1 != -1)
                    {
                        return k1;
                    }
                }
                return tileSize << 1;
            } else
            {
                return j % tileSize;
            }
        } else
        {
            return tileSize - j % tileSize;
        }
    }
}
