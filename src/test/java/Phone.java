import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Hosts the real MIDlet in MicroEmulator, in-process and without a window, and plays it
 * by pressing keys on its canvas, as the phone does.
 */
public final class Phone {
    public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int TITLE = 9, LEVEL = 4, MAP = 15, SLIDE_OUT = 13, ENDING = 17, EXIT_QUESTION = 18;

    public static BalloonHeadedBoy midlet;
    public static GameCanvas canvas;
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /**
     * Starts the MIDlet as the phone does (record store in memory unless options say) and
     * waits for the title; while it runs, returns the running one.
     */
    public static GameCanvas start(String... options) {
        if (canvas == null) {
            System.setErr(new PrintStream(errors, true));
        } else if (canvas.runnerThread.isAlive()) {
            return canvas;
        }
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "BalloonHeadedBoy";
        Headless.main(args);
        await("the title", () -> GameCanvas.state == TITLE);
        midlet = (BalloonHeadedBoy) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        return canvas;
    }

    public static void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    public static void frames(int count) {
        sleep(50L * count);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key for two frames, so that play, which reads held keys once a frame, sees it. */
    public static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Presses a key once the level's input delay after a pause toggle is over. */
    public static void pressWhenReady(int key) {
        await("the input delay", () -> GameCanvas.inputCooldown == 0);
        press(key);
    }

    /** Holds a key until the game shows what is awaited. */
    public static void holdUntil(int key, String what, BooleanSupplier done) {
        canvas.keyPressed(key);
        try {
            await(what, done);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Goes to the level map: off the title's right edge, or out of a level by the right soft key. */
    public static void toMap() {
        if (GameCanvas.state == TITLE) {
            holdUntil(KEY_6, "the level map", () -> GameCanvas.state == MAP);
        } else if (GameCanvas.state == LEVEL) {
            pressWhenReady(RIGHT_SOFT);
        }
        await("the level map", () -> GameCanvas.state == MAP);
    }

    /** On the level map, opens the spots before this one as played and moves the cursor there, a press a step. */
    public static void moveTo(int spot) {
        for (int i = 0; i < spot; i++) {
            if (GameCanvas.coinTable[i] < 0) GameCanvas.coinTable[i] = 0;
        }
        while (GameCanvas.cursorIndex != spot) {
            int from = GameCanvas.cursorIndex;
            await("the cursor's repeat delay", () -> GameCanvas.stateTimer == 0);
            press(from < spot == from < 19 ? KEY_6 : KEY_4);
            await("the cursor to move", () -> GameCanvas.cursorIndex != from);
        }
    }

    /** Starts a map spot's level from wherever the game is. */
    public static void play(int spot) {
        toMap();
        moveTo(spot);
        press(KEY_5);
        await("the level", () -> GameCanvas.state == LEVEL);
    }

    /** Puts the boy at (x, y) px in the level, his feet at y. */
    public static void teleport(int x, int y) {
        GameCanvas.player.posX = x << 3;
        GameCanvas.player.posY = y << 3;
        Player.velocityX = Player.velocityY = 0;
    }

    /** Keeps the boy at (x, y) px until he takes a strike. */
    public static void awaitStrike(String what, IntSupplier x, int y) {
        int before = GameCanvas.player.strikes;
        await(what, () -> {
            teleport(x.getAsInt(), y);
            return GameCanvas.player.strikes > before;
        });
    }

    /** The saved progress, record 1 of the record store "s". */
    public static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("s", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void assertNothingThrown() {
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }
}
